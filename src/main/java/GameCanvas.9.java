import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MIDP MAIN GAME CANVAS
public final class GameCanvas extends Canvas implements Runnable  {

	public static Random random = new Random( System.currentTimeMillis() );
	public static long clockMillis;
	public int cursorX2;
	public int cursor;
	public boolean inGame = false;
	public int selectedIndex = -1;
	public int menuIndex = 0;
	public int stage = 1;
	public int cursorIndex = 0;

	// System variables
	public long lastTick;
	public long lastTime;
	public short bonusScore;
	public Image[] frames;
	public Image glyphSheet;
	public Image backImage;
	public Image buttonImage;
	public Image iconImage;
	public Image buttonImage2;
	public Image overlayImage;

	private InputStream resourceStream;
	public byte difficulty = 1;

	public short keysPrev;

	// Players
	public PlayerController[] sides;
	public int currentSquad;

	// Menus
	public Menu gameMenu;
	public Menu confirmMenu2;
	public Menu battleMenu;

	public int fadeStep = 0;
	public int activeMenuTop;
	public int angle;

	// Server data
	private String[][] menuLabels = new String[15][3];
	private String[][] levelLabels = new String[15][2];
	private long[] detailStamps = new long[15];
	private long[] durations = new long[15];
	private int[] detailKinds = new int[15];

	public Piece[] pieces = null;
	public int pieceCount;
	public boolean demoMode;
	public String playerName = "";
	public String currentTitle = "";
	public String scoreText;
	public int currentLevel;
	public int currentLevel2;
	public String labelA;
	public String labelB;
	public String hintText;
	public String goldText;
	public String helpText;
	public String creditsText;
	public String extraValue;
	public long baseTime;
	public int selectedLevel;

	public boolean debugMode = false;

	public short choice;
	public byte bitIndex = 0;
	public int flags;
	public boolean dead;
	public boolean firstRun;
	public byte battlePhase;
	public long baseIndex;
	public int comboTimer;
	public long endStamp;
	public long deadline;
	public long nextHintTime;
	public int duration;
	public byte axisX;
	public HttpPostThread audio;

	public long elapsedTime;

	public boolean dirtyFlag;

	private static String currentPath; // Resource path of the font text data
	private Image backBuffer2;  // The font glyph image
	public int cursorX;  // Number of text entries in the font data
	public byte[][] glyphData;
	public char[] charTable; // UNICODE ( text - UTF16 )
	private int columns;  // Glyph columns in the font image

	private int charTotal;  // Number of glyphs in the font image
	public int camX;  // Glyph width
	public int camY;  // Glyph height

	public int currentLine; // Index of the laid out text
	public int panelWidth; // for Wrap
	public int labelWidth;
	public int maxProgress;
	public int clock = 0;
	private int linesPerPage;
	private short[][] collisionMap;

	// Handles the response code read from the connection's buffer
	private void handleMessage()
	{
		debugMode = false;
		ByteBuffer buffer;
		(buffer = audio.responseBuffer).position = 0;

		// The position is reset first, so the response code is always the first byte of the buffer
		// and each case reads its fields from byte 1 on.
		switch ( buffer.readByte() )
		{
			case  0:
			{
				if ( demoMode && battlePhase == 1 )
				{
					nextHintTime = clockMillis;
				}

				// Sets a deadline 60 seconds after the current clock.
				deadline = clockMillis + 60000L;

				switchState( 4 );

				break;
			}

			case 1:
			case 2:
			{
				startTransition( 133, 24 );
				break;
			}

			case 3:
			{
				startTransition( 135, 24 );
				break;
			}

			case 4:
			{
				hintText = playerName = labelA;
				currentTitle = labelB;
				// The 4-byte value comes before the 2-byte value, the same layout as case 6.
				goldText = scoreText = String.valueOf( currentLevel2 = (int) buffer.readLong( 4 ) );

				currentLevel = (short) buffer.readLong( 2 );
				dead = true;
				firstRun = false;
				flags = currentLevel;
				axisX = 50;
				switchState( 54 );

				break;
			}

			case 5:
			{
				currentTitle = "";
				playerName = "";
				startTransition( 138, 50 );
				break;
			}

			case 6:
			{
				playerName = labelA;
				currentTitle = labelB;

				scoreText = String.valueOf( buffer.readLong( 4 ) );
				currentLevel = (short) buffer.readLong( 2 );
				switchState( 50 );
				break;
			}

			case 7:
			{
				currentTitle = "";
				playerName = "";
				startTransition( 137, 50 );
				break;
			}

			case 8:
			{
				break;
			}

			case 9:
			{
				// Clamps the row count to 0..15 so the loop never runs past the 15 label slots. A
				// negative byte gives no rows.
				comboTimer = rowCount( buffer.readByte() );
				baseIndex = buffer.readLong( 8 );

				// Update the menu options
				int index = 0;
				while ( index < comboTimer )
				{
					menuLabels[index][1] = String.valueOf( (int) buffer.readLong( 4 ) );
					menuLabels[index][0] = buffer.readString();
					confirmMenu2.setHidden( index, false );
					++index;
				}

				// The total and end stamp follow the rows, so the rows must be read first.
				long total = buffer.readLong( 8 );
				endStamp = buffer.readLong( 8 );
				// With baseIndex 20 and 10 rows, the range reads "21-30".
				labelB = new StringBuffer().append( String.valueOf( baseIndex + 1L ) ).append( "-" ).append( String.valueOf( baseIndex + (long) comboTimer ) ).append( readText( 131 ) ).append( total ).toString();

				for ( int emptySlot = comboTimer ; emptySlot < 15 ; emptySlot++ )
				{
					confirmMenu2.setHidden( emptySlot, true );
				}

				confirmMenu2.visibleCount = 13;
				switchState( 53 );

				break;
			}

			case 10:
			{
				break;
			}

			case 11:
			{
				flags = (int) (buffer.readLong( 2 ) & 0xffffL);

				currentLevel2 = (int) buffer.readLong( 4 );
				goldText = String.valueOf( currentLevel2 );

				hintText = buffer.readString();

				// Whether the received name is the logged in player's own
				if ( hintText.compareTo( playerName ) == 0 )
				{
					dead = true;
					firstRun = false;
				}
				else
				{
					dead = false;
					firstRun = true;
				}

				switchState( 54 );

				break;
			}

			case 12:
			{
				switchState( 63 );
				break;
			}

			case 13:
			{
				creditsText = buffer.readString();
				extraValue = String.valueOf( buffer.readLong( 4 ) );
				flags = (short) buffer.readLong( 2 );
				switchState( 64 );
				break;
			}

			case 14:
			{
				switchState( 63 );

				break;
			}

			case 15:
			{
				deadline = clockMillis;
				startTransition( 144, 63 );
				break;
			}

			case 16:
			{
				// With baseTime 1, this gives stage 9 and cursorIndex 218.
				stage = 9 + (int) baseTime - 1;
				cursorIndex = 210 + stage - 1;

				elapsedTime = clockMillis;
				switchState( 11 );
				selectedLevel = 0;

				break;
			}

			case 17:
			{
				switchState( 63 );
				break;
			}

			case 18:
			{
				switchState( 50 );
				break;
			}

			case 19:
			{
				comboTimer = rowCount( buffer.readByte() );
				baseIndex = buffer.readLong( 8 );

				int index = 0;

				for ( ; index < comboTimer ; index++ )
				{
					durations[index] = buffer.readLong( 8 );
					detailStamps[index] = buffer.readLong( 8 );
					menuLabels[index][0] = buffer.readString();
					menuLabels[index][1] = String.valueOf( buffer.readLong( 4 ) );
					detailKinds[index] = (int) buffer.readLong( 8 );
					// Kind 1 selects text 283, kind 2 text 284, and so on.
					menuLabels[index][2] = readText( 283 + detailKinds[index] - 1 );

					confirmMenu2.setHidden( index, false );
				}

				for ( int emptySlot = comboTimer ; emptySlot < 15 ; emptySlot++ )
				{
					confirmMenu2.setHidden( emptySlot, true );
				}

				confirmMenu2.visibleCount = 4;
				switchState( 51 );

				break;
			}

			case 20:
			{
				startTransition( 145, 50 );
				break;
			}

			case 21:
			{
				switchState( 65 );
				break;
			}

			case 22:
			{
				switchState( 50 );
				break;
			}

			case 23:
			case 25:
			{
				buffer.readLong( 4 );
				flags = (short) buffer.readLong( 2 );

				stage = 9 + (int) baseTime - 1;

				cursorIndex = 210 + stage - 1;
				elapsedTime = clockMillis;

				switchState( 11 );
				selectedLevel = 1;

				break;
			}

			case 24:
			{
				startTransition( 148, 50 );
				break;
			}

			case 26:
			{
				switchState( 65 );
				break;
			}

			case 27:
			{
				short eXtra = (short) buffer.readLong( 2 );
				// choice is stored even when eXtra is not 1, because phase 3 of runPhase reads it
				// later.
				choice = (short) buffer.readByte();

				if ( eXtra == 1 )
				{
					if ( choice == 1 )
					{
						switchState( 43 );
					}
					else
					{
						switchState( 67 );
					}
				}
				else
				{
					startEffect();
				}

				break;
			}

			case 28:
			{
				deadline = clockMillis;
				break;
			}

			case 29:
			{
				startEffect();
				break;
			}

			case 30:
			{
				choice = 3;
				switchState( 43 );
				break;
			}

			case 31:
			{
				deadline = clockMillis;
				switchState( 5 );
				break;
			}

			case 32:
			{
				startTransition( 156, 50 );
				break;
			}

			case 33:
			{
				flags |= ( 1 << bitIndex ); // Add the bit update
				// flagBits is a short, so bits 16 and above of flags do not reach the first
				// player.
				currentLevel = flags;

				// Applies the bits to the first player
				sides[0].flagBits = (short) flags;

				dirtyFlag = true;
				switchState( 54 );

				break;
			}

			case 34:
			{
				nextHintTime = clockMillis;
				break;
			}
		}
	}

	/**
	 * Keeps a received row count within 0..menuLabels.length.
	 */
	private int rowCount( int count )
	{
		return count < 0 ? 0 : Math.min( count, menuLabels.length );
	}

	public final void startTransition( int textIndex, int lockId )
	{
		// Text is wrapped to 220 px with a height of 0, so one line shows per page, starting at
		// the top.
		layoutText( textIndex, 220, 0, true );

		duration = lockId;
		switchState( 58 );
	}

	private boolean runPhase()
	{
		switch ( battlePhase )
		{
			case 1:
			{
				// 0 means neither result. The objective is tested first, so it wins when both
				// hold.
				int outcome = 0;

				if ( isObjectiveMet() )
				{
					outcome = 1;
				}
				else
					if ( isPhaseComplete() )
					{
						outcome = 2;
					}

				gameMenu.setHidden( 10, true );

				for ( int index = pieceCount - 1 ; index >= 0 ; index-- )
				{
					Piece piece;
					if ( ! (piece = pieces[index]).captured )
					{
						piece.destroyed = true;
					}
				}

				resetMarks();

				updateSelection();

				// Stop a pending request and wait until it has ended
				if ( audio.pending )
				{
					// The request is aborted, then polled every 200 ms until it is no longer
					// pending. An interruption ends the wait silently.
					audio.abort( true );

					try
					{
						while ( audio.pending )
						{
							Thread.sleep( 200L );
						}
					}
					catch ( Exception _ex ) {}
				}

				// Sends the serialized state together with the outcome
				audio.sendBytes( sides[selectedLevel].output.toByteArray(), (byte) outcome );
				audio.signalSend();

				// Next state
				battlePhase = 2;
				// false tells the caller the round is not continuing this frame.
				return false;
			}

			case 2:
			{
				gameMenu.setHidden( 10, true );

				PlayerController player;
				(player = sides[selectedLevel].opponent()).input.reset();

				// Skip the first four bytes of the opponent's input
				player.input.read();
				player.input.read();
				player.input.read();
				player.input.read();

				battlePhase = 3;

				playSound( 7 );

				break;
			}

			case 3:
			{
				// 1 goes to state 43, any other nonzero value goes to state 67, and 0 starts a new
				// round.
				if ( choice == 1 )
				{
					switchState( 43 );
					return false;
				}

				if ( choice != 0 )
				{
					switchState( 67 );
					return false;
				}

				gameMenu.setHidden( 10, false );

				elapsedTime = clockMillis;
				battlePhase = 1;
				break;
			}
		}

		return true;
	}

	private void fillOptions(int mask) {
		final int itemCount = 10;
		int index;

		for (index = 0; index < itemCount; index++) {
			battleMenu.setHidden(index, false);
			// A clear bit shows the name with its price, or is hidden on a first run. A set bit
			// shows "+name" with "-", or a plain name on a first run.
			if ((mask >> index & 1) == 0) {
				if (!firstRun) {
					levelLabels[index][0] = new StringBuffer().append(" ")
						.append(readText(105 + index)).toString();
					levelLabels[index][1] = String.valueOf(PlayerController.priceTable[index]);
				} else {
					battleMenu.setHidden(index, true);
				}
			} else {
				if (!firstRun) {
					levelLabels[index][0] = new StringBuffer().append("+")
						.append(readText(105 + index)).toString();
					levelLabels[index][1] = "-";
				} else {
					levelLabels[index][0] = new StringBuffer().append(" ")
						.append(readText(105 + index)).toString();
					levelLabels[index][1] = "";
				}
			}
		}

		// Slots 10 to 14 are never used by this menu.
		for (index = itemCount; index < 15; index++) {
			battleMenu.setHidden(index, true);
		}
	}

	private static short sumOptionWeights(int mask) {
		// Only the low 10 bits count. The sum is a short and wraps above 32767.
		short total = 0;

		for (int bit = 0; bit < 10; bit++) {
			if ((mask >> bit & 1) != 0) {
				total += PlayerController.priceTable[bit];
			}
		}

		return total;
	}

	private void exchangeSlots() {
		PlayerController player = sides[0];
		PlayerController other = sides[1];

		// Both sides decode before either is marked, so each markReach gets the other side's
		// decoded flags.
		player.decodeFlags();
		other.decodeFlags();

		// Each side is updated with the other side's flags
		player.markReach( other.flags );
		other.markReach( player.flags );

	}

	private void paintMain( Graphics canvas )
	{
		drawFrame( canvas, 0, 0, 240, 320 );

		// The option menu shows unless this is a first run with no flags set. In that case the
		// laid-out text is centred around y 160.
		if ( flags != 0 || ! firstRun )
		{
			drawOptionMenu( canvas, battleMenu, 2, true, 60, 1 );
		}
		else // Displays the laid out text
		{
			drawLines( canvas, 120, 160 - textHeight() / 2, 1 );
		}

		// Displays the player name
		drawText( canvas, hintText, 120, 16, 1 );

		drawGlyph( canvas, 142, 10, 34, 4 );
		drawText( canvas, goldText, 230, 34, 8 );

		drawGlyph( canvas, 143, 10, 52, 4 );
		drawText( canvas, helpText, 230, 52, 8 );

		// Glyph drawing leaves the clip on the last cell drawn, so the clip must be widened before
		// the separator line is drawn.
		canvas.setClip( 0, 0, 240, 320 );
		canvas.setColor( 0 );

		canvas.drawLine( 20, 70, 220, 70 );

	}

	private void paintMenu( Graphics canvas )
	{
		// [MENU] line
		canvas.setColor( 0 );
		canvas.drawLine( 40, 28, 200, 28 );

		drawOptionMenu( canvas, confirmMenu2, 3, true, 18, 1 );

		// draw the title text
		drawGlyph( canvas, 130, 120, 13, 1 );
	}

	private void loadFont(String path, Image image, int i, String s1) throws Exception {
		currentPath = path;
		backBuffer2 = image;
		columns = i;

		camX = backBuffer2.getWidth() / columns;
		final InputStream textStream = getClass().getResourceAsStream( currentPath );
		final DataInputStream stream = new DataInputStream( textStream );

		short[][] glyphSizes;

		// The text file starts with two shorts, the glyph count and the entry count. A size table
		// follows, then the bytes of every entry.
		charTotal = stream.readShort();
		cursorX = stream.readShort();

		glyphData = new byte[cursorX][];
		glyphSizes = new short[cursorX][1];

		for ( int entry = 0; entry < cursorX; entry++ )
		{
			// The first short of each size record is read and dropped; only the second, the byte
			// length, is kept.
			stream.readShort();
			glyphSizes[entry][0] = stream.readShort();
			glyphData[entry] = null;
		}

		// The row count is charTotal/columns rounded up. With 100 glyphs in 16 columns that is 7
		// rows, and a 70 px image gives camY 10.
		if ( charTotal % columns == 0 )
		{
			camY = backBuffer2.getHeight() / ( charTotal / columns );
		}
		else
		{
			camY = backBuffer2.getHeight() / ( charTotal / columns + 1 );
		}

		int entryCount = cursorX;

		for ( int entry = 0; entry < entryCount; entry++ )
		{
			glyphData[entry] = new byte[glyphSizes[entry][0]];

			int size = glyphSizes[entry][0];

			for ( int b = 0; b < size; b++ )
			{
				glyphData[entry][b] = stream.readByte();
			}

			glyphSizes[entry] = null;
		}

		textStream.close();
		System.gc();
		final InputStream mapStream = getClass().getResourceAsStream( s1 );

		new DataInputStream( mapStream );
		charTable = new char[charTotal];

		// The map file opens with two bytes that are not part of any character.
		mapStream.read();
		mapStream.read();

		for ( int glyph = 0; glyph < charTotal; glyph++ )
		{
			int low = mapStream.read();
			int high = mapStream.read();
			// Map entries are little-endian UTF-16: the low byte comes first, so bytes 0x41 0x00
			// give 'A'.
			charTable[glyph] = (char) ( ( high & 0xff ) << 8 | low );
		}

		mapStream.close();
	}

	private void drawGlyph(Graphics canvas, int gly, int x, int y, int align) {
		// An entry that is not loaded draws nothing.
		if (glyphData[gly] == null) {
			return;
		}

		final int originX = x;
		final byte[] currentString = glyphData[gly];
		final int length = currentString.length;

		if (align == Graphics.HCENTER) {
			x = originX - (length * (camX + 0) - 0) / 2;
		} else if (align == Graphics.RIGHT) {
			x = originX - (length * (camX + 0) - 0);
		}

		for (int chr = 0, count = length; chr < count; chr++) {
			final byte c;
			// -1 advances one blank cell, and -2 returns to the start x one row lower.
			if ((c = currentString[chr]) == -1) {
				x += camX + 0;
			} else if (c == -2) {
				x = originX;
				y += camY + 0;
			} else {
				canvas.setClip(x, y, camX, camY);

				// Anchor 20 is TOP|LEFT, so the whole font image is shifted until the wanted cell
				// sits under the one-cell clip. With 16 columns, glyph 20 is column 4, row 1, so
				// the image moves 4*camX left and camY up.
				canvas.drawImage(backBuffer2, x - (c & 0xff) % columns * camX,
						y - (c & 0xff) / columns * camY, 20);
				x += camX + 0;
			}
		}
	}

	private void drawText(Graphics canvas, String text, int x, int y, int align) {
		final int originX = x;
		byte c = 0;
		final int count = text.length();

		if (align == Graphics.HCENTER) {
			x = originX - (count * (camX + 0) - 0) / 2;
		} else if (align == Graphics.RIGHT) {
			x = originX - (count * (camX + 0) - 0);
		}

		for (int chr = 0; chr < count; chr++) {
			final char d = text.charAt(chr);
			c = -1;

			// A linear search over the char table. A character with no glyph leaves a blank cell.
			for (int cid = 0; cid < charTotal; cid++) {
				if (charTable[cid] == d) {
					c = (byte) cid;
					break;
				}
			}

			if (c == -1) {
				x += camX + 0;
			} else if (c == -2) {
				x = originX;
				y += camY + 0;
			} else {
				canvas.setClip(x, y, camX, camY);

				canvas.drawImage(backBuffer2, x - (c & 0xff) % columns * camX,
						y - (c & 0xff) / columns * camY, 20);
				x += camX + 0;
			}
		}
	}

	private String readText(int idx)
	{
		final StringBuffer temp = new StringBuffer( 10 );

		byte c;

		final byte[] currentString = glyphData[idx];

		// Turns an encoded entry back into a string: -2 becomes a line feed, -1 a space, and other
		// bytes index charTable.
		for ( final byte element : currentString )
		{
			if ( (c = element) == -2 )
			{
				temp.append( '\n' );
			}
			else if ( c == -1 )
			{
				temp.append( ' ' );
			}
			else
			{
				temp.append( charTable[c & 0xff] );
			}
		}

		return temp.toString();
	}

	public final void layoutText(int idx, int w, int h, boolean setVis)
	{
		currentLine = idx;

		final int maxHeight = h;
		panelWidth = w;

		int pixelLength = 0;
		int charPos = 0;

		final byte[] currentString = glyphData[currentLine];
		labelWidth = 1;

		final int count = currentString.length;

		// Only on an empty line is an over-long word split. Otherwise the word moves to the next
		// line.
		boolean wordFit = true; // True while the current line holds no token yet

		int lineStart = 0; // First char of the current line
		final StringBuffer len = new StringBuffer( 10 );
		final StringBuffer pos = new StringBuffer( 10 );

		// Length and first char position of each line, copied into
		// the array "collisionMap" below and used for pagination
		len.append( '\0' );
		pos.append( '\0' );

		while ( charPos < count )
		{
			// Line feed
			if ( currentString[charPos] == -2 )
			{
				// Sets the previous line length char
				len.setCharAt( len.length() - 1, (char) ( charPos - lineStart ) );

				++charPos;
				++labelWidth;

				pixelLength = 0;
				wordFit = true;

				len.append( '\0' );
				pos.append( (char) charPos );
				lineStart = charPos;

				continue;
			}

			// Finds the end of the current token: a single space or a whole word
			int tokenEnd = charPos;

			if ( currentString[tokenEnd] == -1 )
			{
				tokenEnd++;
			}
			else
			{
				byte c;

				for ( ; tokenEnd < count ; tokenEnd++ )
				{
					if ( (c = currentString[tokenEnd]) == -2 || c == -1 )
					{
						break;
					}
				}
			}

			// Token length in chars
			final int tokenLength = tokenEnd - charPos;

			// If the token does not fit in the rest of the line
			if ( ( pixelLength + tokenLength * ( camX + 0 ) - 0 ) > panelWidth )
			{
				// The line is still empty: the token is wider than a line
				if ( wordFit )
				{
					// Break the word where the line is full
					charPos += ( panelWidth - pixelLength + 0 ) / ( camX + 0 );
					// The cut above fills the line exactly. With panelWidth 220 and camX 10, an
					// over-long word is split after 22 chars.
					++labelWidth;

					pixelLength = 0;
					wordFit = true;

					// Sets the previous line length char
					len.setCharAt( len.length() - 1, (char) ( charPos - lineStart ) );
					// Stores the new line
					len.append( '\0' );
					pos.append( (char) charPos );
					lineStart = charPos;

					continue;
				}

				// Start a new line, skipping a leading space or line feed
				if ( currentString[charPos] != (byte) -1 && currentString[charPos] != (byte) -2 )
				{
					// Stepping back cancels the increment below, so a word starts the next line. A
					// space at the break is skipped instead.
					--charPos;
				}

				// The stored length of the closed line stops one char short of the break. That
				// char is always a space here, either the skipped one or the one before the moved
				// word, so no line keeps a trailing space.
				pixelLength = 0;
				wordFit = true;
				++charPos;
				++labelWidth;

				// Update Length
				len.setCharAt( len.length() - 1, (char) ( charPos - lineStart - 1 ) );
				len.append( '\0' );
				pos.append( (char) charPos );
				lineStart = charPos;
			}
			else
			{
				// its all fine, next token
				charPos += tokenLength;
				wordFit = false;
				pixelLength += tokenLength * ( camX + 0 ); // Set width
			}

		}

		// Sets the previous line length char
		len.setCharAt( len.length() - 1, (char) ( charPos - lineStart ) );

		collisionMap = null;

		// Creates a 2 dimensional array containg TEXT LINES POSITION / LENGTH
		collisionMap = new short[len.length()][2];

		for ( int line = 0, lineCount = len.length(); line < lineCount; line++ )
		{
			// Starts and lengths travel as 16-bit chars and come back as shorts. Values above
			// 32767 would turn negative.
			collisionMap[line][0] = (short) pos.charAt( line );
			collisionMap[line][1] = (short) len.charAt( line );
		}

		linesPerPage = 1;
		int usedHeight = camY;

		int row = 1;

		// With camY 10 and maxHeight 45, four rows fit (10, 20, 30, 40), never more than there are
		// lines. A height of 0 leaves one line per page.
		while ( row < labelWidth && ( usedHeight += 0 + camY ) <= maxHeight )
		{
			++linesPerPage;
			++row;
		}

		// Max progress for pagination
		if ( labelWidth <= linesPerPage )
		{
			maxProgress = 0;
		}
		else
		{
			// 10 lines with 4 per page give a maximum scroll of 7.
			maxProgress = labelWidth - linesPerPage + 1;
		}

		if ( setVis )
		{
			setScroll( 0 );
		}

	}

	private int lineWidth(int i)
	{
		return glyphData[i].length * ( camX + 0 ) - 0;
	}

	private int textHeight()
	{
		return labelWidth * ( camY + 0 ) - 0;
	}

	private void drawLines(Graphics canvas, int originX, int originY, int align)
	{
		// Draws from the scroll line onward, at most one page.
		int lines2draw = labelWidth - clock;

		if ( lines2draw > linesPerPage )
		{
			lines2draw = linesPerPage;
		}

		drawWrappedLines( canvas, originX, originY, clock, lines2draw, align );

	}

	private void drawWrappedLines(Graphics canvas, int x, int y, int first, int count, int align)
	{
		if ( glyphData[currentLine] == null )
		{
			return;
		}

		int drawX;
		final byte[] currentString = glyphData[currentLine];
		final int count2 = first + count;

		for ( int row = first ; row < count2 ; row++ )
		{
			if ( align == Graphics.LEFT )
			{
				drawX = x;
			}
			else if ( align == Graphics.HCENTER )
			{
				drawX = x - ( collisionMap[row][1] * ( camX + 0 ) - 0 ) / 2;
			}
			else
			{
				drawX = x - ( collisionMap[row][1] * ( camX + 0 ) - 0 );
			}

			int s = collisionMap[row][0]; // char start
			final int stopIdx = s + collisionMap[row][1]; // char len

			while ( s < stopIdx )
			{
				canvas.setClip( drawX, y, camX, camY );

				canvas.drawImage( backBuffer2, drawX - ( currentString[s] & 0xff ) % columns * camX, y - ( currentString[s] & 0xff ) / columns * camY, 20 );

				drawX += camX + 0;
				++s;

			}

			y += camY + 0;
		}

	}

	private void scrollDown(int i)
	{
		clock += i;

		// The scroll position stays between 0 and maxProgress.
		if ( clock > maxProgress )
		{
			clock = maxProgress;
		}

	}

	private void scrollUp(int i)
	{
		clock -= i;

		if ( clock < 0 )
		{
			clock = 0;
		}

	}

	private void setScroll(int i)
	{
		clock = i;

		// Move the scroll view
		if ( clock > maxProgress )
		{
			clock = maxProgress;
		}
		else if ( clock < 0 )
		{
			clock = 0;
		}

	}

	private void drawNumber( Graphics canvas, long value, int x, int y, int align )
	{
		// Digits are drawn from the first row of the font image
		final String label = String.valueOf( value );

		if ( align == Graphics.RIGHT )
		{
			x -= label.length() * ( camX + 0 ) - 0;
		}
		else if ( align == Graphics.HCENTER )
		{
			x -= ( label.length() * ( camX + 0 ) - 0 ) / 2;
		}

		int digit = 0;
		final int count = label.length();

		// Displays the "-" sign
		if ( value < 0L )
		{
			// The label already contains '-', so digits start at index 1. The minus sign is cell
			// 10 of the first row.
			digit = 1;

			canvas.setClip( x, y, camX, camY );
			canvas.drawImage( backBuffer2, x - 10 * camX, y, 20 );
			x += camX + 0;

		}

		while ( digit < count )
		{
			canvas.setClip( x, y, camX, camY );
			// Digits 0-9 are cells 0-9 of the first row, so '7' shifts the image by 7*camX.
			canvas.drawImage( backBuffer2, x - ( label.charAt( digit ) - 48 ) * camX, y, 20 );
			x += camX + 0;
			digit++;
		}

	}

	public static final String[][] keypadTable =
	{
			keypad0, keypad1, keypad2, keypad3, keypad4, keypad5, keypad6,
			keypad7, keypad8, keypad9
	};

	public StringBuffer inputBuffer = new StringBuffer();

	public int menuCursor2;
	public int menuSelected;

	public long lastNanos;
	public long frameNanos;

	public int inputState = 1;

	private void selectOption(int i) {
		// Pressing the same key again while composing cycles through its characters, wrapping to
		// the first.
		if (inputState == 2 && i == menuSelected) {
			menuCursor2++;

			if (menuCursor2 >= keypadTable[menuSelected].length) {
				menuCursor2 = 0;
			}

			lastNanos = frameNanos;
			return;
		}

		if (i < 0 || i >= keypadTable.length) {
			return;
		}

		// A different key commits the pending character before the new key starts composing.
		if (inputState == 2) {
			appendOptionChar(menuSelected, menuCursor2);
		}

		menuSelected = i;
		menuCursor2 = 0;
		lastNanos = frameNanos;
		inputState = 2;
	}

	private void updateClock(long nanos) {
		frameNanos = nanos;

		// The pending character is committed once 800 clock units pass without a new press.
		if (inputState == 2 && frameNanos > lastNanos + 800L) {
			appendOptionChar(menuSelected, menuCursor2);
			inputState = 1;
		}
	}

	private char appendOptionChar(int block, int index) {
		char last = '\uffff';

		if ((block >= 0) && (block < keypadTable.length) && (index >= 0)
				&& (index < keypadTable[block].length)) {
			// The buffer holds at most 8 chars. At 8, the last char is replaced instead of one
			// being appended.
			if (inputBuffer.length() == 8) {
				inputBuffer.setCharAt(inputBuffer.length() - 1,
						keypadTable[block][index].charAt(0));
			} else {
				inputBuffer.append(keypadTable[block][index]);
			}
		}

		return last;
	}

	private void deleteLastChar() {
		if (inputBuffer.length() > 0) {
			inputBuffer.deleteCharAt(inputBuffer.length() - 1);
		}
	}

	/**
	 * Replaces the whole buffer contents with s. An empty s leaves it empty.
	 */
	private void setInput(String s) {
		int i;
		if ((i = inputBuffer.length()) > 0) {
			inputBuffer.delete(0, i);
		}

		if ((i = s.length()) > 0) {
			inputBuffer.append(s);
		}
	}

}
