/*
 * Runs a background thread that waits for a signal, then posts the bytes prepared in writeBuffer
 * to url over HTTP and copies the response into readBuffer. Callers fill writeBuffer through
 * clearRequest or one of the send methods, each of which resets position to 0 and writes an opcode
 * byte followed by its fields, then call signalSend or wake. The loop in run then calls
 * postBuffer. Results reach the game through GameCanvas flags: responseReady on success, or
 * noGameToResume with a transition on failure unless the post was aborted quietly. A cookie taken
 * from Set-cookie is sent with later posts until registration or login clears it.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPostThread extends Thread
{
	/**
	 * Read when each post opens its connection, so a change takes effect from the next post.
	 */
	public String url;
	
	private HttpConnection connection;
	
	/**
	 * Cleared only by halt; run's loop ends at the next wakeup after that.
	 */
	public boolean running;
	
	/**
	 * Set by abort and cleared only in postBuffer's finally block, so it stays set until a post
	 * ends.
	 */
	public boolean aborted;
	
	/**
	 * Together with aborted, suppresses the failure transition on the canvas.
	 */
	private boolean quiet;
	
	/**
	 * True from signalSend or wake until postBuffer's finally block, so it marks a post as queued
	 * or in flight.
	 */
	public boolean pending;
	
	/**
	 * Its position after a send method is the request length that postBuffer sends.
	 */
	public ByteBuffer writeBuffer;
	
	/**
	 * The response is written from index 0, and no response length is stored on this object.
	 */
	public ByteBuffer readBuffer;
	
	public String cookie;
	
	public HttpPostThread()
	{
		this.running = true;
		this.aborted = false;
		this.quiet = false;
		this.pending = false;
		this.writeBuffer = new ByteBuffer(new byte[512]);
		this.readBuffer = new ByteBuffer(new byte[1024]);
		this.cookie = null;
	}
	
	/**
	 * The thread holds this monitor except inside wait, so posts run one at a time and block the
	 * synchronized callers while they last.
	 */
	public synchronized void run()
	{
		while(this.running)
		{
			try
			{
				// wait() releases the lock until signalSend, wake or halt calls notify. The lock
				// is held again through postBuffer, so those three calls block until a running
				// post ends.
				this.wait();
			}
			catch(InterruptedException ex)
			{
			}
			
			// halt clears running before notifying, so the loop exits without posting.
			if(this.running)
			{
				this.postBuffer();
			}
		}
	}
	
	public synchronized void signalSend()
	{
		this.pending = true;
		GameCanvas.instance.switchState(57);
		this.notify();
	}
	
	public synchronized void wake()
	{
		this.pending = true;
		this.notify();
	}
	
	/**
	 * Not synchronized, so it can run while postBuffer holds the monitor; closing the connection
	 * makes the blocked write or read throw, which ends the post in the catch block.
	 */
	public void abort(boolean quiet)
	{
		try
		{
			this.quiet = quiet;
			this.aborted = true;
			
			if(this.connection != null)
			{
				this.connection.close();
				this.connection = null;
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public synchronized void halt()
	{
		this.running = false;
		this.notify();
	}
	
	// Posts the pending request in writeBuffer and copies the response into readBuffer.
	private void postBuffer()
	{
		OutputStream output = null;
		InputStream input = null;
		
		String cookieHeader = null;
		
		int readByte = 0;
		
		int writeIndex = 0;
		
		byte[] responseBytes = null;
		
		// The number of bytes the last send method wrote after resetting position to 0.
		int requestLength = this.writeBuffer.position;
		
		try
		{
			// Kept in the field rather than a local so that abort can close it from another
			// thread.
			this.connection = (HttpConnection)Connector.open(this.url);
			this.connection.setRequestMethod(HttpConnection.POST);
			this.connection.setRequestProperty("Content-Length", "" + requestLength);
			this.connection.setRequestProperty("Content-Type", "image/jpeg");
			this.connection.setRequestProperty("Connection", "close");
			
			if(this.cookie != null)
			{
				this.connection.setRequestProperty("Cookie", this.cookie);
			}
			
			output = this.connection.openOutputStream();
			
			output.write(this.writeBuffer.buffer, 0, requestLength);
			output.close();
			output = null;
			
			input = this.connection.openInputStream();
			
			cookieHeader = this.connection.getHeaderField("Set-cookie");
			
			// Only the text before the first ';' is stored, so "sid=42; Path=/" is kept as
			// "sid=42".
			if(cookieHeader != null)
			{
				// A cookie with no attributes has no ';' and is kept whole.
				this.cookie = cookieHeader.indexOf(';') < 0 ? cookieHeader : cookieHeader.substring(0, cookieHeader.indexOf(';'));
			}
			
			writeIndex = 0;
			responseBytes = this.readBuffer.buffer;
			
			// A response longer than readBuffer's array throws an index exception, which the catch
			// block reports as a failed post.
			while((readByte = input.read()) != -1)
			{
				responseBytes[writeIndex++] = (byte)readByte;
			}
			
			input.close();
			input = null;
			
			this.connection.close();
			this.connection = null;
			
			// A quietly aborted post leaves the canvas unchanged even when reading completed. An
			// abort that came before the connection was open closed nothing, so a cancelled post
			// that completed shows the same failure as one that abort broke off.
			if(!this.aborted)
			{
				GameCanvas.instance.responseReady = true;
			}
			else if(!this.quiet)
			{
				GameCanvas.instance.noGameToResume = true;
				GameCanvas.instance.startTransition(134, 24);
			}
		}
		catch(Exception ex)
		{
			try
			{
				// abort closed only the connection, so the streams are closed here on every
				// path and the connection only when no abort closed it.
				if(output != null)
				{
					output.close();
				}
				
				if(input != null)
				{
					input.close();
				}
				
				if(!this.aborted)
				{
					if(this.connection != null)
					{
						this.connection.close();
						this.connection = null;
					}
				}
			}
			catch(Exception ex2)
			{
			}
			
			if(!this.quiet)
			{
				GameCanvas.instance.noGameToResume = true;
				GameCanvas.instance.startTransition(134, 24);
			}
		}
		finally
		{
			// Runs on every outcome, so the next post starts with no abort recorded and pending
			// drops only after the canvas flags are set.
			this.aborted = false;
			this.quiet = false;
			this.pending = false;
		}
	}
	
	/**
	 * Builds a request holding only the single opcode byte 0.
	 */
	public void clearRequest()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)0);
	}
	
	public void sendRegistration(String name, String password)
	{
		// Dropping the cookie makes the new session start without the previous one's cookie.
		this.cookie = null;
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)1);
		this.writeBuffer.writeString(name);
		this.writeBuffer.writeString(password);
	}
	
	public void sendLogin(String name, String password)
	{
		this.cookie = null;
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)2);
		this.writeBuffer.writeString(name);
		this.writeBuffer.writeString(password);
	}
	
	public void sendRankingRequest(long offset, byte pageSize)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)18);
		this.writeBuffer.writeInt(offset, 8);
		this.writeBuffer.writeByte(pageSize);
	}
	
	public void sendProfileRequest(String name)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)5);
		this.writeBuffer.writeString(name);
	}
	
	public void sendCreateGame(long mapNumber)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)6);
		this.writeBuffer.writeInt(mapNumber, 8);
	}
	
	public void sendHostPoll()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)7);
	}
	
	public void sendAccept()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)8);
	}
	
	public void sendDecline()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)9);
	}
	
	public void sendCancelGame()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)10);
	}
	
	public void sendGameListRequest(long offset, byte pageSize)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)11);
		this.writeBuffer.writeInt(offset, 8);
		this.writeBuffer.writeByte(pageSize);
		this.writeBuffer.writeByte((byte)1);
	}
	
	public void sendJoin(long gameId)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)12);
		this.writeBuffer.writeInt(gameId, 8);
	}
	
	public void sendCancelJoin()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)13);
	}
	
	public void sendJoinerPoll()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)14);
	}
	
	public void sendTurn(byte[] data, byte outcome)
	{
		int length = data.length;
		
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)15);
		// The length counts the outcome byte plus the data, so 10 data bytes give 11.
		this.writeBuffer.writeInt(length + 1, 2);
		this.writeBuffer.writeByte(outcome);
		this.writeBuffer.writeBytes(data, length);
	}
	
	public void sendMovePoll()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)16);
	}
	
	public void sendGiveUp()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)17);
	}
	
	public void sendBuyUpgrade(byte upgradeBit)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)19);
		this.writeBuffer.writeByte(upgradeBit);
	}
	
	public void sendKeepAlive()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)20);
	}
}
