import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas class extending the Canvas class and implementing the Runnable
 * interface. This class is responsible for the game's main loop, updating the
 * game state, and drawing the game graphics.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Instance field
    public static GameCanvas instance;
    public static Random random = new Random(System.currentTimeMillis());
    public static long clockMillis;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public boolean initialized;
    public boolean loaded = false;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int dragStartX = -1;
    public int currentLevel = 1;
    public int levelProgress = 0;
    public int frameCounter;
    public int tickCounter;
    public boolean paused = false;

    // Thread for the game loop
    public Thread gameThread = null;

    // Timestamp of the next game tick
    public long lastTick;
    public long lastRepaintTime;

    // Current screen state
    public int screenState;
    public int menuIndex2;
    public int previousScreenState;

    // Offsets and lengths of images within resources.pak
    private long[][] loadSegments;

    // Number of images in resources.pak
    public short bonusScore;

    // Images loaded from resources.pak
    public Image[] frames;
    public Image splashImage;
    public Image logoImage;
    public Image menuImage;
    public Image fontImage;
    public Image iconImage;
    public Image arrowImage;
    public Image cursorImage;
    public Image frameImage;
    private InputStream resourceStream;
    public int loadIndex;

    // Total size of all images in resources.pak
    public int pageSize;
    public int scrollOffset = 0;
    public boolean musicEnabled = true;
    public boolean playerTurn = true;
    /**
     * Must stay declared before delayMs, whose initializer reads it: 25 * 1000 = 25000 ms.
     * Declared after, it would still be 0 there, giving 15000. Valid values are 0..2 to index
     * turnDurations.
     */
    public byte difficulty = 1;

    // Turn durations in seconds, indexed by difficulty
    public static byte[] turnDurations = {15, 25, 40};
    public short keyMask;
    public short keysPrev;
    public Sprite[] sprites;
    public Sprite activeSprite;
    public Level level;
    public int viewX;
    public int viewY;
    public Widget menuWidget;
    public Widget optionsWidget;
    public Widget helpWidget;
    public Widget aboutWidget;
    public Widget highScoreWidget;
    public Widget pauseWidget;
    public Widget confirmWidget;
    public Widget levelSelectWidget;
    public Widget nameEntryWidget;
    public Widget messageWidget;
    public Widget resultWidget;
    public Widget difficultyWidget;
    public Widget soundWidget;
    public Widget titleWidget;
    public Widget statusWidget;
    public Widget hintWidget;
    public Widget creditsWidget;
    public Widget gameOverWidget;
    public Widget softKeyWidget;
    public int textOffset = 0;
    public int textX;
    public int textY;
    public Image bufferImage;
    private String[][] highScoreEntries = new String[15][3];
    private String[][] highScoreNames = new String[15][2];
    private String[][] highScoreTable;
    private long[] highScoreTimes = new long[15];
    private long[] highScoreValues = new long[15];
    private int[] highScoreRanks = new int[15];
    public byte[] scratchBytes = new byte[10];
    public int boardWidth;
    public int boardX;
    public int boardY;
    public int boardHeight;
    public int cellWidth;
    public int cellHeight;
    public short moveCount;
    public int targetX;
    public int targetY;
    public short keysHandled = 0;
    public int columnCount;
    public int rowCount;
    public int originX;
    public int originY;
    public byte[][] cellTypes;
    public byte[][] cellCosts;
    public long levelStartTime = 0L;
    public int selectedColumn;
    public int selectedRow;
    public byte currentPlayer = 1;
    public int movesMade = 0;
    public int pairsFound = 0;
    public Piece[] pieces = null;
    public int pieceCount;
    public int maxParticles;
    public byte[][] pathPoints = new byte[20][2];
    public int selectedPiece = -1;
    public int pathLength;
    public int[][] particles = new int[25][3];
    private int scrollX;
    private int scrollY;
    public int shakeX;
    public int shakeY;
    public boolean animating;
    public boolean levelCompleted;
    public boolean gameOver;
    public boolean hintShown;
    public int fadeAlpha;

    // Key codes and the bits they set in keyMask, matched by index
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -8, -11};
    /**
     * Matches keyCodes by index, so both arrays must keep the same length. Digit codes 48-57 are
     * the standard number keys. Corner digits set two direction bits: 49 -> 5 = 1|4, 51 -> 6 =
     * 2|4, 55 -> 9 = 1|8, 57 -> 10 = 2|8.
     */
    public int[] keyBits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024, 2048};
    public static final int[] keyCodes2 = {512, 5, 4, 6, 1, 16, 2, 9, 8, 10};

    // Rotation angle for some images or sprites
    public int angle;
    public int[] pathDirections = {2, 6, 10, 8};
    public int[] bonusPoints = {10, 5, 5};
    public int announcerPhase = 0;
    public String playerName = "";
    public String statusText;
    public String currentTitle = "";
    public String messageText;
    public int messageX;
    public int messageY;
    public String titleText;
    public String subtitleText;
    public String leftSoftKeyText;
    public String rightSoftKeyText;
    public int textWidth;
    public String hintText;
    public String scoreText;
    public String timeText;
    public long gameStartTime;
    public int remainingTime;
    public boolean needsUpdate = false;
    public short levelIndex;
    public byte gamePhase = 0;
    public int combo;
    public boolean comboActive;
    public boolean timeUp;
    public byte countdown;
    public long comboTime;
    public int comboTimer;
    public long lifeTime;
    public int lifeTimer;

    // Turn delay in milliseconds
    public int delayMs = turnDurations[difficulty] * 1000;
    public long deadline;
    public long nextHintTime;
    public long lastPromptTime;
    public int duration;
    public byte hintCount;
    public byte shuffleCount;

    // Thread for audio playback
    public HttpPostThread audio;
    public long elapsedTime;
    public boolean demo;
    public long pauseStart;

    // Flag to indicate whether the application is terminating
    public boolean exiting;
    public int frameIndex = 0;

    // Temporary buffer for reading images from resources.pak
    private byte[] decodeBuffer;
    public boolean needsRedraw;
    public boolean needsLayout;

    // Flag to indicate whether the Canvas is busy
    public boolean busy2;
    public int loadingProgress;
    public int loadingSteps = 4;
    public long loadingStart;
    public boolean soundPending;
    public boolean vibrating;
    public int spawnedBombs = 0;
    public boolean bombActive;
    public boolean movedThisFrame = false;
    public byte enemyCount;
    public byte enemyX;
    public byte enemyY;
    public Piece[] enemies = new Piece[20];
    public byte enemyKind;
    public byte enemySpeed;
    public byte bulletKind;
    public byte bulletSpeed;
    public byte bossPhase;
    public byte bossHp;
    public byte group2Size;
    public Piece[] bullets = new Piece[20];
    public byte group2X;
    public byte ammo;
    public byte fuel;
    public byte group2H;
    public byte[] inventory = new byte[20];
    public byte[] dirtyFlags = new byte[12];
    public Piece currentPiece;
    public Piece lastMovedPiece;
    public int attackIndex = -1;
    public int bonusActive = -1;
    public int bonusValue = 0;
    public static int assetStart = 17;
    public boolean updatedThisFrame;
    public int currentMenu = 0;
    public Player[] sounds = new Player[12];
    private static String resourcePath;
    private Image cachedImage;
    public int textLength;
    public byte[][] fontWidths;
    public char[] textChars;
    private int caretX;
    private int caretY;
    public int inputX;
    public int inputY;
    public int inputWidth;
    public int inputHeight;
    public int caretPosition;
    public int caretBlink;
    public int keyRepeatCount = 0;
    private int lastKeyIndex;
    private short[][] lineBreaks;

    // Characters cycled through by each numeric key during text entry
    public static final String[] KEY_CHARS_0 = {"0"};
    public static final String[] KEY_CHARS_1 = {"-", "1"};
    public static final String[] KEY_CHARS_2 = {"a", "b", "c", "2"};
    public static final String[] KEY_CHARS_3 = {"d", "e", "f", "3"};
    public static final String[] KEY_CHARS_4 = {"g", "h", "i", "4"};
    public static final String[] KEY_CHARS_5 = {"j", "k", "l", "5"};
    public static final String[] KEY_CHARS_6 = {"m", "n", "o", "6"};
    public static final String[] KEY_CHARS_7 = {"p", "q", "r", "s", "7"};
    public static final String[] KEY_CHARS_8 = {"t", "u", "v", "8"};
    public static final String[] KEY_CHARS_9 = {"w", "x", "y", "z", "9"};
    /**
     * Indexed by digit. Each list ends with the digit itself.
     */
    public static final String[][] KEY_CHARS = {KEY_CHARS_0, KEY_CHARS_1, KEY_CHARS_2, KEY_CHARS_3,
            KEY_CHARS_4, KEY_CHARS_5, KEY_CHARS_6, KEY_CHARS_7, KEY_CHARS_8, KEY_CHARS_9};
    public StringBuffer inputText = new StringBuffer();
    public int lastInputKey;
    public int charIndex;
    public long lastInputTime;
    public long caretTime;
    public int inputMode = 1;

    /**
     * Constructor that initializes the canvas and sets the menu index and screen state.
     */
    public GameCanvas() {

        // The static instance always refers to the most recently constructed canvas.
        instance = this;
        menuIndex2 = 0;

        // Set the screen state to SPLASH
        screenState = 0;

    }

    /**
     * Returns 0 when length <= 0. Otherwise the result lies in 0..length inclusive, not
     * 0..length-1. For example, length 10 gives a divisor of 214748364, and nextInt() = 2147483647
     * divides to 10. Both signs of nextInt() fold onto the same values through Math.abs.
     */
    public static final int random(int length) {
        if (length > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / length));
        }
        return 0;
    }

    public static final int signum(int i) {
        if (i < 0) {
            return -1;
        } else if (i > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    // Integer square root by Newton's method, starting from a guess chosen by magnitude
    private static int intSqrt(int value) {
        // Returns 0 for value <= 0. The starting guess depends on the highest set bits: 16383
        // above 24 bits, 1023 above 16 bits, 63 for bits 8-15, otherwise 7 (or value itself when
        // value <= 4).
        int result = value;
        if (value <= 0) {
            return 0;
        }
        int guess;
        if ((value & ~0xffff) > 0) {
            if ((value & ~0xffffff) > 0) {
                guess = 16383;
            } else {
                guess = 1023;
            }
        } else if ((value & 0xff00) > 0) {
            guess = 63;
        } else {
            guess = value > 4 ? 7 : value;
        }
        while (true) {
            int sum = value / guess + guess;
            // This is the average of value/guess and guess, rounded up. The loop stops once the
            // guess no longer decreases.
            guess = (sum >> 1) + (sum & 1);
            if (result <= guess) {
                break;
            }
            result = guess;
        }
        // Rounding up can leave result one too high when value = result*(result-1). For example,
        // 12 converges to 4; 12/4 == 3 with remainder 0, so the result becomes 3. For 16 the loop
        // ends at 4 and no step down happens.
        if (value / result == result - 1 && value % result == 0) {
            result--;
        }
        return result;
    }

    /**
     * Starts the application: switches to the initial state, creates and starts the
     * game loop thread and the audio thread, and shows this canvas in full screen mode.
     */
    public final void start2() {

        try {

            // The state is switched before the loop thread starts, so the first tick already sees
            // state 19. Any exception in start2 is swallowed.
            switchState(19);

            // Create the main game loop thread
            gameThread = new Thread(this);

            // Create the audio thread
            audio = new HttpPostThread();
            gameThread.start();
            audio.start();

            // Set a flag indicating the application is not exiting and set the display mode to full screen
            exiting = false;
            this.setFullScreenMode(true);
            GameMIDlet.display.setCurrent(this);

        } catch (Exception e) {
        }

    }

    /**
     * Canvas calls hideNotify when the screen is hidden. pause stores clockMillis, the time of the
     * last loop pass, not the exact current time.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * resume moves lastPromptTime forward by the hidden interval. For example, hidden at 10000 and
     * shown at 14000 adds 4000. No other timestamp is shifted.
     */
    public final void showNotify() {
        resume();
    }

    /**
     * Pauses the game by recording the clock time when the game is paused, stopping the current sound, and
     * setting a flag indicating the game is paused.
     */
    public final void pause() {

        // Record the clock time when the game is paused
        pauseStart = clockMillis;

        // Stop the current sound
        stopSound(currentMenu);

        // Set a flag indicating the game is paused
        paused = true;

    }

    /**
     * Resumes the game by adjusting the lastPromptTime variable to account for the time the game was paused,
     * setting flags indicating the game needs to be laid out and redrawn, and clearing the paused flag.
     */
    public final void resume() {

        // Adjust lastPromptTime to account for the time the game was paused
        lastPromptTime += System.currentTimeMillis() - pauseStart;

        // Set flags indicating the game needs to be redrawn
        needsRedraw = true;
        needsLayout = true;

        // Set a flag indicating the game is no longer paused
        paused = false;
    }

    /**
     * The main game loop. This method runs continuously while the game is active
     * and checks whether it's time to tick the game state and repaint the screen.
     *
     * It uses the system's current time to determine if a new tick is required, and
     * skips ticks if the game is paused or busy drawing. After each tick, the game
     * repaints the screen after sleeping for 50ms to reduce CPU usage.
     *
     * If the game is in the finishing screen state, the method closes any resources
     * and stops the audio thread before exiting.
     */
    public final void run() {

        exiting = false;

        // A tick is due 62 ms after the previous one, and every pass sleeps 50 ms, so the real gap
        // between ticks can stretch toward 100 ms. No ticks run while paused or while busy2 is
        // set.
        for (; !exiting;) {

            // Get the current system time
            clockMillis = System.currentTimeMillis();

            // Check if enough time has elapsed for the next frame
            if (clockMillis >= lastTick && !paused && !busy2) {

                // Set the next tick time
                lastTick = clockMillis + 62L;

                updatedThisFrame = false;

                // If the game is finished, close all resources and exit the game loop
                if (screenState == 38) {

                    // Exit the game loop
                    exiting = true;

                    // closeResources throws when no stream is open. Catching here lets audio stop
                    // and notifyDestroyed still run.
                    try {

                        // Close all resources
                        closeResources();

                    } catch (Exception e) {
                    }

                    audio.stop();

                    // Reset the game thread
                    gameThread = null;

                    // Notify the MIDlet that the game has been destroyed
                    ((MIDlet) GameMIDlet.app).notifyDestroyed();

                } else {

                    // Handle key changes and tick the game
                    updateKeys();
                    tick();

                    // busy2 is set before repainting and blocks further ticks until it is cleared
                    // elsewhere. Leaving it true stops the game from ticking.
                    busy2 = true;
                    // Repaint the screen
                    repaint();

                    // serviceRepaints runs after the sleep and blocks until the pending paint has
                    // finished, so the next tick never overlaps drawing.
                    try {

                        // Sleep for 50ms to reduce CPU usage
                        Thread.sleep(50L);

                    } catch (Exception e) {
                    }

                    // Flush any pending repaint requests
                    serviceRepaints();

                }

            } else {

                try {

                    // Sleep for 50ms to reduce CPU usage
                    Thread.sleep(50L);

                } catch (Exception e) {
                }

            }

        }

    }

    /**
     * Closes the stream, and resets the stream, loadSegments and the counters.
     * 
     * @throws Exception if an error occurs while closing the stream.
     */
    private void closeResources() throws Exception {

        // Throws NullPointerException when no stream is open. openResources checks first and run
        // catches it.
        resourceStream.close();

        // Clear the stream and loadSegments variable
        resourceStream = null;
        loadSegments = null;
        bonusScore = 0;
        loadIndex = 0;

    }

    /**
     * Opens the stream to the resources.pak file and initializes the pageSize
     * and loadSegments variables. If a stream is already open, closes that stream
     * before opening a new one.
     *
     * @throws Exception if an error occurs while opening the resources.pak file.
     */
    private void openResources() throws Exception {

        // If a stream is already open, close it before opening a new one
        if (resourceStream != null) {
            closeResources();
        }

        // Open the resources.pak file as an input stream
        resourceStream = this.getClass().getResourceAsStream("/resources.pak");

        // Create a DataInputStream to read the input stream
        DataInputStream inputStream = new DataInputStream(resourceStream);

        // Read the number of images in the resources.pak file
        bonusScore = inputStream.readShort();

        // Initialize the pageSize variable to 0
        pageSize = 0;

        // Initialize the loadSegments array
        loadSegments = new long[bonusScore][2];

        // Loop through each image in the resources.pak file and record its address and length
        for (int i = 0; i < bonusScore; i++) {
            // Offsets are counted from the start of the file, since loadImages skips to them on a
            // freshly opened stream. The header is a short count followed by 16 bytes per image,
            // so 3 images take 2 + 48 = 50 bytes.
            loadSegments[i][0] = inputStream.readLong(); // Address of the image in the resources.pak file
            loadSegments[i][1] = inputStream.readLong(); // Length of the image
            // The compound assignment narrows the long sum back to int.
            pageSize += loadSegments[i][1]; // Add the length of the image to the pageSize variable
        }

    }

    /**
     * Reads images from resources.pak into the frames array.
     *
     * @param startIndex Index of the first image to load.
     * @param count Number of images to load.
     * @return Index of the next image to load.
     */
    private int loadImages(int startIndex, int count) {

        try {

            // If the input stream is not open, open it
            if (resourceStream == null) {
                // A stream opened here has no header read. loadSegments must already be filled by
                // openResources.
                resourceStream = this.getClass().getResourceAsStream("/resources.pak");
            }

            // If the current index is not equal to the starting index, adjust the stream
            if (loadIndex != startIndex) {

                // If the current index is greater than the starting index, close the stream and reopen it.
                if (loadIndex > startIndex) {
                    if (resourceStream != null) {
                        resourceStream.close();
                    }
                    // InputStream cannot seek backwards, so going back means reopening and
                    // skipping the absolute offset.
                    resourceStream = this.getClass().getResourceAsStream("/resources.pak");
                    resourceStream.skip(loadSegments[startIndex][0]);

                    // If the current index is less than the starting index, skip by the difference
                } else {
                    // This assumes the stream sits at the start of image loadIndex, which holds
                    // only if images are stored back to back in index order. For example, offsets
                    // 100 and 340 give a skip of 240.
                    resourceStream.skip(loadSegments[startIndex][0] - loadSegments[loadIndex][0]);
                }
            }

            // If the decodeBuffer has not been initialized, initialize it
            if (decodeBuffer == null) {
                // The buffer starts at the first requested image's length, grows below for larger
                // images, and is kept for later calls.
                decodeBuffer = new byte[(int) loadSegments[startIndex][1]];
            }

            // If the starting index plus the count is greater than the total number of images, adjust the count
            if ((startIndex + count) > bonusScore) {
                // The batch is clipped at the image count. For example, 10 images with start 8 and
                // count 5 load only 2.
                count = bonusScore - startIndex;
            }

            int length;

            // Load images from the input stream
            this.loadIndex = startIndex + count;
            // loadIndex already points past the batch, so if a read throws, the return value and
            // later skips count the whole batch as read. Failures are swallowed, and the caller
            // sees only the returned index.
            for (int i = startIndex; i < loadIndex; i++) {

                length = (int) loadSegments[i][1];

                if (decodeBuffer.length < length) {
                    decodeBuffer = new byte[length];
                }

                int bytesRead = 0;
                int bytesReadThisTime;

                // read may return fewer bytes than asked for, so reading repeats until length
                // bytes arrive or the stream ends.
                do {
                    bytesReadThisTime = resourceStream.read(decodeBuffer, bytesRead, length - bytesRead);
                    bytesRead += bytesReadThisTime;
                } while ((bytesReadThisTime != -1) && (bytesRead < length));

                // frames must already hold at least loadIndex entries.
                frames[i] = Image.createImage(decodeBuffer, 0, length);
            }

        } catch (Exception e) {
        }

        return loadIndex;

    }

    /**
     * Loads the game options from the record store.
     */
    private void loadOptions() {

        try {

            // Open the record store
            RecordStore recordStore = null;
            // Opening with true creates the store. On first run it is empty, so nextRecord throws
            // and every field keeps its default.
            recordStore = RecordStore.openRecordStore("options", true);

            // Enumerate the records in the record store
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // Get the next record
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            // Read the game options from the record store
            musicEnabled = dataInputStream.readBoolean();
            // The read order must mirror the write order in saveOptions exactly.
            playerTurn = dataInputStream.readBoolean();
            selectedIndex = dataInputStream.readInt();
            menuIndex = dataInputStream.readInt();
            playerName = dataInputStream.readUTF();
            currentTitle = dataInputStream.readUTF();
            dragStartX = dataInputStream.readInt();
            difficulty = dataInputStream.readByte();
            // A stored difficulty outside 0..2 throws here, and the exception is swallowed.
            delayMs = turnDurations[difficulty] * 1000;

            // Close the record store
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }

    }

    /**
     * Saves the game options to the record store.
     */
    private void saveOptions() {

        try {

            // Open the record store
            RecordStore recordStore = null;
            // Opening with false throws if loadOptions never created the store, and nothing is
            // saved.
            recordStore = RecordStore.openRecordStore("options", false);

            // Enumerate the records in the record store
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // Delete all existing records in the record store
            while (recordEnumeration.hasNextElement()) {
                // All old records are removed so that only one remains, the one loadOptions reads
                // first.
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }

            // Create a new record to store the game options
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Write the game options to the record
            dataOutputStream.writeBoolean(musicEnabled);
            // The write order must mirror loadOptions; a new field goes in the same position in
            // both.
            dataOutputStream.writeBoolean(playerTurn);
            dataOutputStream.writeInt(selectedIndex);
            dataOutputStream.writeInt(menuIndex);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeUTF(currentTitle);
            dataOutputStream.writeInt(dragStartX);
            dataOutputStream.writeByte(difficulty);

            // Add the new record to the record store
            recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);

            // Close the record store
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }

    }

    // Key event handler function
    public final void keyPressed(int key) {

        // Iterate through keyCodes in descending order
        for (int keyIndex = keyCodes.length - 1; keyIndex >= 0; keyIndex--) {

            // Check if key is in keyCodes
            if (key == keyCodes[keyIndex]) {

                // Set corresponding bits in keyMask for pressed key
                keyMask |= keyBits[keyIndex];

                // The first match from the end wins. Every code appears once, so search order only
                // matters if a duplicate is added.
                return;
            }
        }

    }

    // Key event handler function
    public final void keyReleased(int key) {

        // Iterate through keyCodes in descending order
        for (int keyIndex = keyCodes.length - 1; keyIndex >= 0; keyIndex--) {

            // Check if key is in keyCodes
            if (key == keyCodes[keyIndex]) {

                // Unset the corresponding bits in keyMask for released key
                keyMask &= ~keyBits[keyIndex];

                // Clears every bit of the entry. Releasing 49 clears 5 = 1|4, which also drops bit
                // 1 while key 52 is still held.
                return;
            }
        }

    }

}
