import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPostThread extends Thread
{
	public String url;
	
	private HttpConnection connection;
	
	public boolean running;
	
	public boolean aborted;
	
	private boolean quiet;
	
	public boolean pending;
	
	public ByteBuffer writeBuffer;
	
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
		// Unlike wake, this also switches the canvas state before waking the thread.
		GameCanvas.instance.switchState(57);
		this.notify();
	}
	
	public synchronized void wake()
	{
		this.pending = true;
		this.notify();
	}
	
	/**
	 * Not synchronized, so it can run while postBuffer holds the lock. Closing the connection
	 * makes that post's blocked I/O throw, and quiet suppresses the error transition.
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
		
		String temp = null;
		
		int readByte = 0;
		
		int writeIndex = 0;
		
		byte[] readBuffer = null;
		
		// The body length is however far the last send method advanced position.
		int requestLength = this.writeBuffer.position;
		
		try
		{
			this.connection = (HttpConnection)Connector.open(this.url);
			this.connection.setRequestMethod("POST");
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
			
			temp = this.connection.getHeaderField("Set-cookie");
			
			if(temp != null)
			{
				// A cookie with no attributes has no ';' and is kept whole.
				this.cookie = temp.indexOf(';') < 0 ? temp : temp.substring(0, temp.indexOf(';'));
			}
			
			writeIndex = 0;
			readBuffer = this.readBuffer.buffer;
			
			while((readByte = input.read()) != -1)
			{
				readBuffer[writeIndex++] = (byte)readByte;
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
				GameCanvas.instance.debugMode = true;
			}
			else if(!this.quiet)
			{
				GameCanvas.instance.paused = true;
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
				GameCanvas.instance.paused = true;
				GameCanvas.instance.startTransition(134, 24);
			}
		}
		finally
		{
			// Reset on every outcome, so the next request starts unaborted and non-quiet, and
			// pending clears even after a failure.
			this.aborted = false;
			this.quiet = false;
			this.pending = false;
		}
	}
	
	public void clearRequest()
	{
		// Leaves a one-byte request holding only code 0.
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)0);
	}
	
	public void sendFirstPair(String line1, String line2)
	{
		// The cookie is dropped so this request carries none; a Set-cookie in the reply is then
		// kept for later posts.
		this.cookie = null;
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)1);
		this.writeBuffer.writeString(line1);
		this.writeBuffer.writeString(line2);
	}
	
	public void sendSecondPair(String line1, String line2)
	{
		this.cookie = null;
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)2);
		this.writeBuffer.writeString(line1);
		this.writeBuffer.writeString(line2);
	}
	
	public void sendLongAndByte(long value, byte flag)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)18);
		this.writeBuffer.writeInt(value, 8);
		this.writeBuffer.writeByte(flag);
	}
	
	public void sendString(String text)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)5);
		this.writeBuffer.writeString(text);
	}
	
	public void sendLong(long value)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)6);
		this.writeBuffer.writeInt(value, 8);
	}
	
	public void sendCode7()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)7);
	}
	
	public void sendCode8()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)8);
	}
	
	public void sendCode9()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)9);
	}
	
	public void sendCode10()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)10);
	}
	
	public void sendLongByteFlagged(long value, byte flag)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)11);
		this.writeBuffer.writeInt(value, 8);
		this.writeBuffer.writeByte(flag);
		this.writeBuffer.writeByte((byte)1);
	}
	
	public void sendLongCode12(long value)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)12);
		this.writeBuffer.writeInt(value, 8);
	}
	
	public void sendCode13()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)13);
	}
	
	public void sendCode14()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)14);
	}
	
	public void sendBytes(byte[] data, byte flag)
	{
		int length = data.length;
		
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)15);
		// The length counts the flag byte plus the data; 10 data bytes give 11.
		this.writeBuffer.writeInt(length + 1, 2);
		this.writeBuffer.writeByte(flag);
		this.writeBuffer.writeBytes(data, length);
	}
	
	public void sendCode16()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)16);
	}
	
	public void sendCode17()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)17);
	}
	
	public void sendByte(byte value)
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)19);
		this.writeBuffer.writeByte(value);
	}
	
	public void sendCode20()
	{
		this.writeBuffer.position = 0;
		this.writeBuffer.writeByte((byte)20);
	}
}
