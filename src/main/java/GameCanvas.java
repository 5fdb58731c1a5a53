import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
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
    public int offsetX;
    public int offsetY;
    public int cursor;
    public int cameraY;
    public boolean paused;
    public boolean inGame = false;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int dragStartX = -1;
    public int stage = 1;
    public int cursorIndex = 0;
    public int loadedSize;
    public int loadTotal;
    public boolean paused2 = false;

    // Thread for the game loop
    public Thread gameThread = null;

    // Timestamp of the next game tick
    public long lastTick;
    public long splashEndTime;

    // Current screen state
    public int screenState;
    public int nextState;
    public int loadCount;

    // Offsets and lengths of images within resources.pak
    private long[][] loadSegments;

    // Number of images in resources.pak
    public short imageCount;

    // Images loaded from resources.pak
    public Image[] frames;
    public Image splashImage;
    public Image background;
    public Image backImage;
    public Image buttonImage;
    public Image iconImage;
    public Image buttonImage2;
    public Image overlayImage;
    public Image timerIcon;
    private InputStream resourceStream;
    public int loadIndex;

    // Total size of all images in resources.pak
    public int resourceTotal;
    public int frameIndex = 0;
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
    public PlayerController[] sides;
    public PlayerController enemySquad;
    public UnitAi gameData;
    public int activeBuffer;
    public int currentSquad;
    public Menu boardPanel;
    public Menu gameMenu;
    public Menu boardOption;
    public Menu footerPanel;
    public Menu aboutMenu;
    public Menu helpMenu;
    public Menu backOption;
    public Menu boardFrame;
    public Menu gameOverMenu;
    public Menu confirmMenu;
    public Menu infoPanel;
    public Menu buttonPanel;
    public Menu confirmMenu2;
    public Menu battleMenu;
    public Menu helpOption;
    public Menu dialogMenu;
    public Menu aboutOption;
    public Menu creditsMenu;
    public Menu activeMenu;
    public int fadeStep = 0;
    public int slideOffset;
    public int angle;
    public Image backBuffer;
    private String[][] menuLabels = new String[15][3];
    private String[][] levelLabels = new String[15][2];
    private String[][] currentLabels;
    private long[] detailStamps = new long[15];
    private long[] durations = new long[15];
    private int[] detailKinds = new int[15];
    public byte[] keyBuffer = new byte[10];
    public int mapRows;
    public int mapCols;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int boardWidth;
    public int boardHeight;
    public short moveDirs;
    public int lives;
    public int maxViewY;
    public short inputFlags = 0;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public byte[][] cellTypes;
    public byte[][] cellCosts;
    public long nextRepeatTime = 0L;
    public int cellWidth;
    public int cellHeight;
    public byte cursorMode = 1;
    public int cursorPulse = 0;
    public int effectFrame = 0;
    public Piece[] pieces = null;
    public int pieceCount;
    public int maxParticles;
    public byte[][] pathBuffer = new byte[20][2];
    public int pathLength = -1;
    public int nextSpawn;
    public int[][] doorTable = new int[25][3];
    private int cachedWidth;
    private int cachedHeight;
    public int actionCode;
    public int rightSoftKey;
    public boolean fadingOut;
    public boolean aiTurn;
    public boolean busy;
    public boolean demoMode;
    public int walkFrame;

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
    public int unlockStep;
    public int[] spawnTable = {2, 6, 10, 8};
    public int[] altUnlockCodes = {10, 5, 5};
    public int hits = 0;
    public String playerName = "";
    public String levelTitle;
    public String currentTitle = "";
    public String scoreText;
    public int currentLevel;
    public int currentLevel2;
    public String labelA;
    public String labelB;
    public String hintText;
    public String goldText;
    public int spentPoints;
    public String remainingText;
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
    public int lifeTimer;

    // Turn delay in milliseconds
    public int delayMs = turnDurations[difficulty] * 1000;
    public long lastPollTime;
    public long lastSyncTime;
    public long waitStartTime;
    public int returnState;
    public byte axisX;
    public byte axisY;

    // Thread for audio playback
    public HttpPostThread audio;
    public long elapsedTime;
    public boolean timeExpired;
    public long pauseStart;

    // Flag to indicate whether the application is terminating
    public boolean exiting;
    public int loadStep = 0;

    // Temporary buffer for reading images from resources.pak
    private byte[] decodeBuffer;
    public boolean needsRedraw;
    public boolean needsLayout;

    // Flag to indicate whether the Canvas is busy
    public boolean repaintRequested;
    public int animFrame;
    public int blinkFrame = 4;
    public long nextAnimTime;
    public boolean exitRequested;
    public boolean keepSelection;
    public int resultTextId = 0;
    public boolean blink;
    public boolean accepting = false;
    public byte gemCount;
    public byte group1Count;
    public byte group1Size;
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
    public byte[] loadedUnitTypes = new byte[12];
    public Piece currentPiece;
    public Piece lastMovedPiece;
    public int attackIndex = -1;
    public int bonusActive = -1;
    public int bonusValue = 0;
    public static int assetStart = 17;
    public boolean redraw;
    public int currentMenu = 0;
    public Player[] sounds = new Player[12];
    private static String currentPath;
    private Image backBuffer2;
    public int textLength;
    public byte[][] glyphData;
    public char[] charTable;
    private int columns;
    private int charTotal;
    public int camX;
    public int camY;
    public int currentLine;
    public int panelWidth;
    public int labelWidth;
    public int maxProgress;
    public int clock = 0;
    private int linesPerPage;
    private short[][] collisionMap;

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
    public static final String[][] keypadTable = {KEY_CHARS_0, KEY_CHARS_1, KEY_CHARS_2, KEY_CHARS_3,
            KEY_CHARS_4, KEY_CHARS_5, KEY_CHARS_6, KEY_CHARS_7, KEY_CHARS_8, KEY_CHARS_9};
    public StringBuffer inputBuffer = new StringBuffer();
    public int menuCursor2;
    public int menuSelected;
    public long lastNanos;
    public long frameNanos;
    public int inputState = 1;

    /**
     * Constructor that initializes the canvas and sets the menu index and screen state.
     */
    public GameCanvas() {

        // The static instance always refers to the most recently constructed canvas.
        instance = this;
        nextState = 0;

        // Set the screen state to SPLASH
        screenState = 0;

    }

    /**
     * Returns 0 when length <= 0. Otherwise the result lies in 0..length inclusive, not
     * 0..length-1. For example, length 10 gives a divisor of 214748364, and nextInt() = 2147483647
     * divides to 10. Both signs of nextInt() fold onto the same values through Math.abs.
     */
    public static final int randomInt(int length) {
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
     * resume moves waitStartTime forward by the hidden interval. For example, hidden at 10000 and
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
        paused2 = true;

    }

    /**
     * Resumes the game by adjusting the waitStartTime variable to account for the time the game was paused,
     * setting flags indicating the game needs to be laid out and redrawn, and clearing the paused flag.
     */
    public final void resume() {

        // Adjust waitStartTime to account for the time the game was paused
        waitStartTime += System.currentTimeMillis() - pauseStart;

        // Set flags indicating the game needs to be redrawn
        needsRedraw = true;
        needsLayout = true;

        // Set a flag indicating the game is no longer paused
        paused2 = false;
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
        // between ticks can stretch toward 100 ms. No ticks run while paused or while repaintRequested is
        // set.
        for (; !exiting;) {

            // Get the current system time
            clockMillis = System.currentTimeMillis();

            // Check if enough time has elapsed for the next frame
            if (clockMillis >= lastTick && !paused2 && !repaintRequested) {

                // Set the next tick time
                lastTick = clockMillis + 62L;

                redraw = false;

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

                    audio.halt();

                    // Reset the game thread
                    gameThread = null;

                    // Notify the MIDlet that the game has been destroyed
                    ((MIDlet) GameMIDlet.instance).notifyDestroyed();

                } else {

                    // Handle key changes and tick the game
                    handleKeyChanges();
                    tick();

                    // repaintRequested is set before repainting and blocks further ticks until it is cleared
                    // elsewhere. Leaving it true stops the game from ticking.
                    repaintRequested = true;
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
        imageCount = 0;
        loadIndex = 0;

    }

    /**
     * Opens the stream to the resources.pak file and initializes the resourceTotal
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
        imageCount = inputStream.readShort();

        // Initialize the resourceTotal variable to 0
        resourceTotal = 0;

        // Initialize the loadSegments array
        loadSegments = new long[imageCount][2];

        // Loop through each image in the resources.pak file and record its address and length
        for (int i = 0; i < imageCount; i++) {
            // Offsets are counted from the start of the file, since loadImages skips to them on a
            // freshly opened stream. The header is a short count followed by 16 bytes per image,
            // so 3 images take 2 + 48 = 50 bytes.
            loadSegments[i][0] = inputStream.readLong(); // Address of the image in the resources.pak file
            loadSegments[i][1] = inputStream.readLong(); // Length of the image
            // The compound assignment narrows the long sum back to int.
            resourceTotal += loadSegments[i][1]; // Add the length of the image to the resourceTotal variable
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
            if ((startIndex + count) > imageCount) {
                // The batch is clipped at the image count. For example, 10 images with start 8 and
                // count 5 load only 2.
                count = imageCount - startIndex;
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

        // Open the record store
        RecordStore recordStore = null;

        try {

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
            // A failed read still closes the store.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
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

    public final void paint(Graphics graphics) {
        // The clip is reset to the full 240x320 screen on every paint, because helper draws can
        // leave a narrower clip. Cases that draw directly after such helpers set it again first.
        graphics.setClip(0, 0, 240, 320);
        // Each state paints its own screen. Menu screens repaint only when needsRedraw is set, and
        // layout-heavy screens only when needsLayout is set. Both flags are cleared after the
        // switch.
        switch (screenState) {
            case 1:
            case 30:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    // slideOffset pushes the main menu right of its resting place. At 0 the menu's
                    // right edge meets the screen edge.
                    drawMenu(graphics, boardPanel, 240 - boardPanel.posX + slideOffset, 120, false);
                }
                break;
            case 2:
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 3 is HCENTER|VCENTER, so the splash is centred on the 240x320 screen.
                graphics.drawImage(splashImage, 120, 160, 3);
                // State 19 shows only the splash. State 2 also draws the loading progress below
                // it.
                if (screenState != 2) {
                    break;
                }
                // loading progress text and bar
                graphics.setColor(0);
                // loadTotal must be non-zero here. For example, 30 of 120 reads "25%".
                graphics.drawString(frameIndex * 100 / loadTotal + "%", 107, 266, 0);
                graphics.drawRect(58, 240, 123, 7);
                graphics.setColor(187);
                // Multiplying before dividing keeps precision. The bar is 120 px wide when
                // frameIndex equals loadTotal, which fits inside the 123-px frame.
                graphics.fillRect(60, 242, 120 * frameIndex / loadTotal, 4);
                break;
            case 3:
                graphics.drawImage(background, 0, 0, 20);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawLabel(graphics, 162, 120, 160);
                break;
            case 5:
                drawMap(graphics);
                sides[activeBuffer].draw(graphics, frames);
                if (demoMode) {
                    if (battlePhase == 2) {
                        drawFrame(graphics, 0, 0, 240, 30);
                        drawGlyph(graphics, 149, 120, 9, 1);
                        break;
                    }
                    if (battlePhase == 1) {
                        // remaining session time as m:ss
                        graphics.setClip(0, 0, 240, 320);
                        // Anchor 24 is TOP|RIGHT, so the icon's right edge sits at x 208.
                        graphics.drawImage(timerIcon, 208, 0, 24);
                        int timeLeftSec;
                        // The cast to int applies before the division by 1000. For example, 238500
                        // ms left gives 238 s, which is 3 minutes and 58 seconds.
                        int minutes = (timeLeftSec = (int) (300000L - (clockMillis - elapsedTime)) / 1000) / 60;
                        int spare = 0;
                        int secsOnly = timeLeftSec - minutes * 60;
                        drawNumber(graphics, minutes, 167, 4, 4);
                        drawText(graphics, ":", 167 + camX - 2, 3, 4);
                        // Seconds below 10 are drawn as a "0" followed by the digit, so 3:07 keeps
                        // two second digits.
                        if (secsOnly > 9) {
                            drawNumber(graphics, secsOnly, 167 + camX * 2 - 6, 4, 4);
                            break;
                        }
                        drawNumber(graphics, 0L, 167 + camX * 2 - 6, 4, 4);
                        drawNumber(graphics, secsOnly, 167 + camX * 3 - 7, 4, 4);
                    }
                }
                break;
            case 6:
            case 7:
            case 98:
                graphics.drawImage(background, 0, 0, 20);
                drawPanel(graphics, 0, 0, 240, 320, 1);
                break;
            case 11:
            case 47:
            case 48:
                {
                    if (needsLayout) {
                        graphics.drawImage(background, 0, 0, 20);
                    }
                    // gauge needle following the loading progress
                    int needle = frameIndex * 32 / loadTotal - 16;
                    // Anchor 33 is HCENTER|BOTTOM, so the gauge sits on the bottom edge.
                    graphics.drawImage(frames[15], 120, 320, 33);
                    graphics.setColor(0);
                    // The needle's tip lies on a circle of radius sqrt(360) around the gauge
                    // centre, and its inner end is at half that offset. At the extremes, 360 -
                    // 16*16 = 104, so the root's argument stays positive.
                    graphics.drawLine(120 + needle / 2, 320 - (intSqrt(360 - needle * needle) >> 1) - 21, 120 + needle, 320 - intSqrt(360 - needle * needle) - 21);
                    if (needsLayout) {
                        drawPanel(graphics, 0, 0, 240, 270);
                    }
                    if (screenState == 47) {
                        drawLabel(graphics, 162, 120, 160);
                    }
                    break;
                }
            case 20:
                if (needsRedraw) {
                    drawMap(graphics);
                    drawMenu(graphics, boardOption, 10, 10, false);
                }
                break;
            case 21:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, helpMenu, 240 - helpMenu.posX, 120, false);
                }
                break;
            case 22:
                if (needsRedraw) {
                    drawMap(graphics);
                    drawMenu(graphics, gameMenu, 10, 10, false);
                }
                break;
            case 23:
            case 101:
            case 102:
                if (needsRedraw) {
                    drawMenu(graphics, activeMenu, 40, 40, false);
                }
                break;
            case 24:
            case 36:
            case 45:
            case 49:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                }
                break;
            case 25:
                graphics.drawImage(background, 0, 0, 20);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 26:
                drawMap(graphics);
                drawLabel(graphics, 161, 120, 160);
                break;
            case 28:
                drawBoard(graphics, 10, 8 + offsetX, 9 + offsetY);
                graphics.setColor(16777215);
                // World view coordinates are scaled by 10/32 onto the board. For example, boardWidth 64
                // puts the frame 20 px right of the board origin.
                graphics.drawRect(8 + offsetX + boardWidth * 10 / 32, 9 + offsetY + boardHeight * 10 / 32, 74, 99);
                break;
            case 29:
            case 40:
            case 41:
                if (needsLayout) {
                    drawMap(graphics);
                    drawStatusBar(graphics);
                }
                break;
            case 31:
                drawMap(graphics);
                drawLabel(graphics, 183, 120, 160);
                break;
            case 32:
                {
                    int x = 8 + offsetX;
                    int y = 9 + offsetY;
                    drawBoard(graphics, 10, x, y);
                    graphics.setColor(16777215);
                    graphics.drawRect(x + cellWidth * 10 / 32, y + cellHeight * 10 / 32, 9, 9);
                    break;
                }
            case 33:
            case 103:
                if (needsLayout) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawPanel(graphics, 0, 0, 240, 310);
                }
                break;
            case 34:
                {
                    // attackIndex must point at a valid piece while state 34 is shown. Its default
                    // of -1 would throw here.
                    Piece thisPiece = pieces[attackIndex];
                    drawFrame(graphics, 0, 0, 240, 320);
                    int y = 25 + textHeight();
                    int x = 240 - camX * 2 - 22;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(15, y - 7, 210, 1);
                    graphics.drawLine(x, y - 2 + camY, x + 5, y);
                    graphics.setColor(65280);
                    // maxHealth must be non-zero. For example, 30 of 60 gives a green bar 103
                    // px wide.
                    graphics.fillRect(17, y + 17, 207 * thisPiece.health / thisPiece.maxHealth, 4);
                    graphics.setColor(0);
                    graphics.drawRect(15, y + 15, 210, 7);
                    graphics.fillRect(15, y + 27, 210, 1);
                    drawLines(graphics, 120, 15, 1);
                    drawGlyph(graphics, 80, 22, y, 4);
                    drawNumber(graphics, thisPiece.health, x, y, 8);
                    drawNumber(graphics, thisPiece.maxHealth, x + 5, y, 4);
                    y += 32;
                    // There are eight stat labels, glyphs 72 to 79, on 12-px rows. They match the
                    // eight numbers drawn below in the same order.
                    for (int row = 0; row < 8; row++) {
                        drawGlyph(graphics, 72 + row, 160, y + row * 12, 8);
                    }
                    drawNumber(graphics, thisPiece.maxAttack, 158, y + 0, 4);
                    drawNumber(graphics, thisPiece.attackBase, 158, y + 12, 4);
                    drawNumber(graphics, thisPiece.defense, 158, y + 24, 4);
                    drawNumber(graphics, thisPiece.range, 158, y + 36, 4);
                    drawNumber(graphics, thisPiece.weapons[0], 158, y + 48, 4);
                    drawNumber(graphics, thisPiece.weapons[1], 158, y + 60, 4);
                    drawNumber(graphics, thisPiece.weapons[2], 158, y + 72, 4);
                    drawNumber(graphics, thisPiece.cost, 158, y + 84, 4);
                    break;
                }
            case 35:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 39:
            case 42:
            case 46:
                drawMap(graphics);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 43:
                drawMap(graphics);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 44:
                if (needsLayout) {
                    int height = backImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The backdrop starts 9 px above the bottom of backImage, so the image, drawn
                    // afterwards, covers that overlap.
                    drawPanel(graphics, 0, height - 9, 240, 320 - height + 9);
                    // Clipping to the top half keeps a tall backImage from spilling over the
                    // backdrop.
                    graphics.setClip(0, 0, 240, 160);
                    graphics.drawImage(backImage, 120, 0, 17);
                }
                break;
            case 50:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                    if (playerName.length() > 0) {
                        drawFrame(graphics, 20, 0, 200, 30);
                        drawText(graphics, playerName, 120, 9, 1);
                    }
                }
                break;
            case 51:
                if (needsRedraw) {
                    paintMenu(graphics);
                }
                break;
            case 52:
                if (needsRedraw) {
                    paintMenu(graphics);
                    drawMenu(graphics, helpOption, 120 - helpOption.posX / 2, 160 - helpOption.posY / 2, true);
                }
                break;
            case 53:
                if (needsRedraw) {
                    drawOptionMenu(graphics, activeMenu, 2, true, 18, 1);
                    drawText(graphics, labelB, 120, 13, 1);
                    drawText(graphics, playerName, 15, 275, 4);
                    drawText(graphics, scoreText, 225, 275, 8);
                    drawGlyph(graphics, 132, 15, 275 + camY, 4);
                    drawNumber(graphics, endStamp, 15 + lineWidth(132), 275 + camY, 4);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawLine(22, 28, 218, 28);
                    graphics.drawLine(22, 271, 218, 271);
                }
                break;
            case 54:
                if (needsRedraw) {
                    paintMain(graphics);
                }
                break;
            case 55:
                drawPanel(graphics, 0, 0, 240, 320);
                break;
            case 57:
            case 63:
            case 65:
                drawFrame(graphics, 0, 0, 240, 320);
                drawWrappedLines(graphics, 120, 120, 0, labelWidth, 1);
                if (screenState == 57) {
                    // moving marker showing that the game is waiting
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(16, 296, 208, 8);
                    // The marker sweeps the bar once every 1500 ms. For example, a remainder of
                    // 750 ms puts it 100 px in, at x 116.
                    graphics.fillRect(16 + 200 * (int) (clockMillis - clockMillis / 1500L * 1500L) / 1500, 296, 8, 8);
                }
                break;
            case 58:
                drawFrame(graphics, 0, 0, 240, 320);
                drawWrappedLines(graphics, 120, 160 - textHeight() / 2, 0, labelWidth, 1);
                break;
            case 59:
            case 60:
                drawNameEntry(graphics);
                break;
            case 61:
                drawFrame(graphics, 0, 0, 240, 320);
                drawGlyph(graphics, 127, 120, 125, 1);
                drawText(graphics, labelA, 120, 140, 1);
                drawGlyph(graphics, 128, 120, 160, 1);
                drawText(graphics, labelB, 120, 175, 1);
                break;
            case 62:
                if (needsRedraw) {
                    drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                }
                break;
            case 64:
                {
                    drawFrame(graphics, 0, 0, 240, 320);
                    int offset = 0;
                    drawWrappedLines(graphics, 120, 120, 0, labelWidth, 1);
                    int y = 120 + (textHeight() + 2);
                    drawText(graphics, creditsText, 120, y, 1);
                    drawGlyph(graphics, 142, 120, y + 15, 1);
                    drawText(graphics, extraValue, 120, y + 30, 1);
                    break;
                }
            case 67:
                {
                    drawMap(graphics);
                    int boxW = this.panelWidth;
                    // The box holds the wrapped text plus one line for the title. The frame adds 5
                    // px on each side and 12 px above and below.
                    int boxH = textHeight() + camY + 0;
                    drawFrame(graphics, 120 - boxW / 2 - 5, 160 - boxH / 2 - 12, boxW + 10, boxH + 24);
                    drawText(graphics, creditsText, 120, 160 - boxH / 2, 1);
                    drawWrappedLines(graphics, 120, 160 - boxH / 2 + camY + 0, 0, labelWidth, 1);
                    break;
                }
            case 68:
                drawPieceInfo(graphics, 120, 160);
                break;
            case 69:
                drawFrame(graphics, 0, 0, 240, 320);
                drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                break;
            case 70:
                if (needsRedraw) {
                    paintMain(graphics);
                    drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                }
                break;
            case 71:
                if (needsRedraw) {
                    drawOptionMenu(graphics, activeMenu, 1, true, 130, 4);
                    drawLines(graphics, 120, 10, 1);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawLine(20, 10 + camY + camY + 1, 220, 10 + camY + camY + 1);
                }
                break;
            case 72:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                }
                break;
            case 111:
                drawFrame(graphics, 0, 0, 240, 320);
                drawGlyph(graphics, 83, 120, 30, 1);
                drawGlyph(graphics, 93, 120, 65, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16776960);
                graphics.fillRect(20, 80, 200, 20);
                graphics.setColor(0);
                graphics.drawRect(20, 80, 200, 20);
                // The text starts four character widths left of the field centre.
                drawText(graphics, levelTitle, 120 - 4 * (camX + 0), 85, 4);
                break;
            default:
                break;
        }
        // Clearing these flags makes the conditional screens skip their redraw until something
        // requests one again.
        needsRedraw = false;
        needsLayout = false;
        // The overlay is drawn last so it lies over every screen.
        drawCardIcons(graphics);
        repaintRequested = false;
    }

    /**
     * Runs one step of the current state, then sends the periodic online requests. While online
     * with battlePhase 0, only the pending update runs.
     */
    private void tick() {
        if (debugMode) {
            // The pending update is applied before the online check, so it still runs while play
            // is held at phase 0.
            handleMessage();
        }
        if (demoMode && battlePhase == 0) {
            return;
        }
        switch (screenState) {
            case 1:
                // slide the main menu into place
                if (slideOffset != 0) {
                    needsRedraw = true;
                    // The offset shrinks to a quarter each tick and must not be negative. For
                    // example, 480 becomes 120, 30, 7, 1 and then 0.
                    slideOffset >>= 2;
                }
                break;
            case 2:
                loadStep = runLoadStep(loadStep);
                break;
            case 3:
                // The main menu is entered only after splashEndTime has passed.
                if (splashEndTime < clockMillis) {
                    switchState(1);
                }
                break;
            case 4:
                {
                    // A pending briefing takes priority over returning to play. When online, the
                    // final switchState(5) overrides either choice.
                    if (fadingOut) {
                        switchState(35);
                    } else if (inGame) {
                        switchState(5);
                    } else {
                        switchState(29);
                    }
                    inGame = false;
                    PlayerController side = sides[selectedLevel].opponent();
                    if (demoMode) {
                        if (battlePhase == 0) {
                            side.sendEndTurn();
                            battlePhase = 2;
                        }
                        // Restarting the poll clock makes the first move request wait a full
                        // delayMs. It also starts the 20-second briefing limit of state 35.
                        lastPollTime = clockMillis;
                        side.recording = false;
                        side.replaying = true;
                        switchState(5);
                    }
                    break;
                }
            case 5:
                {
                    // Animations advance every 150 ms. animFrame cycles through 0..3 and
                    // blinkFrame through 4..6.
                    if (clockMillis > nextAnimTime) {
                        if (++animFrame > 3) {
                            animFrame = 0;
                        }
                        if (++blinkFrame > 6) {
                            blinkFrame = 4;
                        }
                        nextAnimTime = clockMillis + 150L;
                    }
                    PlayerController side;
                    if ((side = sides[activeBuffer]).replaying) {
                        updateCursorScroll();
                    } else {
                        updateCursorScroll();
                    }
                    side.update();
                    // The first update may change screenState. The second runs only if play is
                    // still on screen.
                    if (screenState == 5) {
                        side.update();
                    }
                    break;
                }
            case 11:
                {
                    // One resource is loaded per tick, adding its table weight to frameIndex.
                    // loadIndex is not advanced here, so the step ends only once loadImages moves
                    // it on.
                    if (loadIndex < loadCount) {
                        frameIndex = (int) (frameIndex + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        break;
                    }
                    switchState(47);
                    break;
                }
            case 19:
                {
                    switchState(2);
                    break;
                }
            case 26:
                {
                    switchState(5);
                    break;
                }
            case 28:
            case 32:
                if (sides[activeBuffer].replaying) {
                    updateCursorScroll();
                    break;
                }
                updateCursorScroll();
                break;
            case 30:
                // slide the menu out, then go on
                needsRedraw = true;
                slideOffset <<= 2;
                if (slideOffset > 480) {
                    switchState(nextState);
                }
                break;
            case 33:
                if (demoMode && clockMillis - elapsedTime > 90000L) {
                    audio.clearRequest();
                    audio.signalSend();
                }
                break;
            case 35:
                if (demoMode && clockMillis - lastPollTime > 20000L) {
                    switchState(5);
                }
                break;
            case 47:
                loadLevel();
                // If entry 251 is still empty, the remaining resources are loaded in state 48.
                // loadCount is raised to 252 so that loading continues through index 251.
                if (frames[251] == null) {
                    switchState(48);
                } else {
                    switchState(33);
                }
                loadCount = 252;
                break;
            case 48:
                {
                    if (loadIndex < loadCount) {
                        frameIndex = (int) (frameIndex + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        break;
                    }
                    try {
                        // Once every resource is in, the stream is closed and dropped, and a
                        // collection is requested. The sleep then blocks this thread for 300 ms.
                        resourceStream.close();
                        resourceStream = null;
                    } catch (Exception ignored) {}
                    System.gc();
                    try {
                        Thread.sleep(300L);
                    } catch (Exception ignored) {}
                    switchState(33);
                    break;
                }
            case 57:
                // The wait is aborted only once: after 120000 ms, while a request is running, and
                // only if no abort is already under way.
                if (clockMillis - waitStartTime > 120000L && audio.pending && !audio.aborted) {
                    audio.abort(false);
                }
                break;
            case 59:
            case 60:
                updateClock(clockMillis);
                break;
            case 63:
                if (clockMillis - lastPollTime > delayMs) {
                    audio.sendCode7();
                    audio.signalSend();
                }
                break;
            case 65:
                if (clockMillis - lastPollTime > delayMs) {
                    audio.sendCode14();
                    audio.signalSend();
                }
                break;
            default:
                break;
        }
        // periodic online requests while a game screen is shown
        if (demoMode && !paused && (screenState == 5 || screenState == 35 || screenState == 22 || screenState == 23 || screenState == 101 || screenState == 20 || screenState == 102 || screenState == 34
                || screenState == 28 || screenState == 55 || screenState == 54 || screenState == 70)) {
            if ((battlePhase == 1 || battlePhase == 3) && clockMillis - lastSyncTime > delayMs && !audio.pending) {
                // Pushing lastSyncTime one interval ahead spaces syncs about two intervals apart.
                // For example, with an interval of 5000 and a send at 10000, the next sync comes
                // after 20001.
                lastSyncTime = clockMillis + delayMs + 1L;
                audio.sendCode20();
                audio.wake();
            }
            // Move polling and the session time limit are skipped while the briefing is shown.
            if (screenState != 35) {
                if (battlePhase == 2) {
                    if (clockMillis - lastPollTime > delayMs && !audio.pending) {
                        // This uses the same forward push as the sync, so move requests are also
                        // spaced about two intervals apart.
                        lastPollTime = clockMillis + delayMs + 1L;
                        audio.sendCode16();
                        audio.wake();
                        return;
                    }
                } else if (battlePhase == 1 && clockMillis - elapsedTime > 300000L) {
                    // session time is up: stop any running request and report it
                    elapsedTime = clockMillis + delayMs + 1L;
                    timeExpired = true;
                    // The connection takes one request at a time, so a running one is aborted.
                    // This thread then waits in 200 ms steps until pending clears before the timeout
                    // is sent. An interruption ends the wait silently.
                    if (audio.pending) {
                        audio.abort(true);
                        try {
                            while (audio.pending) {
                                Thread.sleep(200L);
                            }
                        } catch (Exception ignored) {}
                    }
                    audio.sendCode17();
                    audio.signalSend();
                }
            }
        }
    }

    /**
     * Returns to the main menu when allowed, suspending the periodic online requests. Otherwise it
     * flags an exit and moves to the next stage.
     */
    private void goBack() {
        if (aiTurn) {
            paused = true;
            switchState(1);
            return;
        }
        exitRequested = true;
        nextStage();
    }

    /**
     * Compares keyMask with keysPrev. On a change it handles newly pressed keys according to
     * screenState, or passes them to the menu, then notes releases. With no change, it repeats
     * actions for held keys.
     */
    private void handleKeyChanges() {
        if (keysPrev != keyMask) {
            // keys that went down since the last call
            short pressed = (short) ((keysPrev ^ keyMask) & keyMask);
            if (pressed != 0) {
                // While a menu is open it receives every press and the screen states are bypassed.
                if (activeMenu != null) {
                    handleKey(pressed);
                } else {
                    switch (screenState) {
                    case 3:
                        switchState(1);
                        break;
                    case 5: {
                        PlayerController player;
                        (player = sides[activeBuffer]).deadline = 0L;
                        if (fadingOut || player.team == 0) {
                            // Input state is updated here only while fadingOut or for team 0.
                            setHeldKeys(keyMask);
                        }
                        player.onKey(keyMask);
                        // 0x20, 0x40 and the actionCode actions apply only when the active side is
                        // currentSquad and in state 10.
                        if ((pressed & 0x20) != 0 && activeBuffer == currentSquad && player.state == 10) {
                            switchState(22);
                            break;
                        }
                        if ((pressed & 0x40) != 0 && activeBuffer == currentSquad && player.state == 10) {
                            switch (actionCode) {
                            case 58:
                                player.chooseNextUnit();
                                break;
                            case 59:
                                bonusActive = findNextPiece(bonusActive - 1);
                                cursorMode = 2;
                                player.busy = true;
                                player.state = 25;
                                break;
                            case 65:
                                player.sendEndTurn();
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        if ((pressed & 0x100) != 0 && currentSquad == activeBuffer) {
                            switchState(28);
                            break;
                        }
                        if ((pressed & 0x200) != 0 && currentSquad == activeBuffer
                                && (attackIndex >= 0 || sides[currentSquad].selectedIndex >= 0)) {
                            switchState(34);
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 98:
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 8) != 0) {
                                scrollDown(1);
                            } else if ((pressed & 4) != 0) {
                                scrollUp(1);
                            }
                            nextRepeatTime = 0L;
                            break;
                        }
                        if (demoMode) {
                            switchState(50);
                            break;
                        }
                        switchState(1);
                        break;
                    case 44:
                        if ((pressed & 0x10) != 0) {
                            switchState(1);
                            break;
                        }
                        if ((pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            break;
                        }
                        // otherwise scrolls like the text screens below
                    case 103:
                        // Coming from 44, none of 0x10, 0x20 or 0x40 can be set. So this test and
                        // the one in 33 are passed over and only the scrolling below runs.
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            switchState(11);
                            break;
                        }
                    // Coming from 103, none of these bits can be set, so control falls through to
                    // the scrolling in 11.
                    case 33:
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            if (demoMode) {
                                audio.clearRequest();
                                audio.signalSend();
                                break;
                            }
                            switchState(4);
                            break;
                        }
                    case 11:
                    case 47:
                    case 48:
                        if ((pressed & 8) != 0) {
                            scrollDown(2);
                            needsLayout = true;
                        } else if ((pressed & 4) != 0) {
                            scrollUp(2);
                            needsLayout = true;
                        }
                        nextRepeatTime = 0L;
                        break;
                    case 25:
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                switchState(36);
                            }
                            break;
                        }
                        switchState(1);
                        break;
                    case 28:
                        if ((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x40) == 0
                                && (pressed & 0x800) == 0) {
                            break;
                        }
                        switchState(5);
                        break;
                    case 41:
                        if ((pressed & 0x40) != 0) {
                            paused = true;
                            switchState(39);
                            break;
                        }
                        if ((pressed & 8) == 0 && (pressed & 4) == 0) {
                            break;
                        }
                        // scrolling keys are handled like the door screen
                    case 29:
                        if ((pressed & 8) != 0) {
                            scrollDown(1);
                            needsLayout = true;
                        } else if ((pressed & 4) != 0) {
                            scrollUp(1);
                            needsLayout = true;
                        }
                        nextRepeatTime = 0L;
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                            if ((pressed & 0x20) != 0) {
                                if (cachedHeight < 0) {
                                    // This loop has no bound of its own, so it relies on a later
                                    // row whose first column is nonzero and differs from angle >>
                                    // 1. For example, with angle 6 it skips rows holding 0 or 3
                                    // there.
                                    while (doorTable[cachedWidth][0] == 0 || angle >> 1 == doorTable[cachedWidth][0]) {
                                        cachedWidth++;
                                    }
                                } else {
                                    // A pending door overrides the search and is used only once.
                                    cachedWidth = cachedHeight;
                                    cachedHeight = -1;
                                }
                                switchState(5);
                            }
                            break;
                        }
                        // 0x10 or 0x40 steps to the next row. A usable row, or a waiting
                        // cachedHeight, returns to state 5. Otherwise the row's text is shown,
                        // with id column 2 + 224, e.g. 3 gives 227.
                        cachedWidth++;
                        needsLayout = true;
                        if (doorTable[cachedWidth][0] != 0
                                && (cachedHeight >= 0 || angle >> 1 != doorTable[cachedWidth][0])) {
                            if (cachedHeight >= 0) {
                                cachedWidth = cachedHeight;
                                cachedHeight = -1;
                            }
                            switchState(5);
                            break;
                        }
                        // The third column is an offset added to 224 to pick the text to lay out.
                        layoutText(doorTable[cachedWidth][2] + 224, 220, 50, true);
                        break;
                    case 31:
                        if ((pressed & 0x40) != 0) {
                            switchState(5);
                            break;
                        }
                        if ((pressed & 0x20) != 0) {
                            switchState(38);
                        }
                        break;
                    case 32:
                        setHeldKeys(keyMask);
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                if (sides[activeBuffer].direction < 0) {
                                    sides[activeBuffer].beginMoveTo(cellWidth, cellHeight, fadeStep);
                                }
                                switchState(5);
                            }
                            break;
                        }
                        switchState(22);
                        break;
                    case 34:
                        // There is no break here, so after switching to 5 the same press still
                        // runs through the code checks below.
                        if ((pressed & 0x200) != 0 && currentSquad == activeBuffer) {
                            switchState(5);
                        }
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            // Both code tables share unlockStep, so a press matching either table
                            // at the current step advances it, and any other press resets it to 0.
                            // The press must equal the whole mask exactly, so 10 needs 8 and 2 to
                            // go down together. 2, 6, 10, 8 in turn reaches step 4 and opens state
                            // 40.
                            if (!fadingOut && unlockStep < spawnTable.length && pressed == spawnTable[unlockStep]) {
                                unlockStep++;
                                if (unlockStep == spawnTable.length) {
                                    switchState(40);
                                }
                                break;
                            }
                            if (!fadingOut && unlockStep < altUnlockCodes.length
                                    && pressed == altUnlockCodes[unlockStep]) {
                                unlockStep++;
                                if (altUnlockCodes.length == unlockStep) {
                                    // visited is indexed by column first, then row.
                                    for (int col = 0; col < mapCols; col++) {
                                        for (int row = 0; row < mapRows; row++) {
                                            sides[activeBuffer].visited[col][row] = 0;
                                        }
                                    }
                                    PlayerController opponent = sides[activeBuffer].opponent();
                                    // This expects reachable to hold at least 20 entries.
                                    for (int i = 0; i < 20; i++) {
                                        opponent.reachable[i] = true;
                                    }
                                    switchState(5);
                                }
                                break;
                            }
                            unlockStep = 0;
                            break;
                        }
                        unlockStep = 0;
                        switchState(5);
                        break;
                    case 35:
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                            break;
                        }
                        switchState(5);
                        break;
                    case 39:
                        if ((pressed & 0x20) != 0) {
                            blink = false;
                            switchState(33);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            paused = true;
                            switchState(1);
                        }
                        break;
                    case 40:
                        if ((pressed & 8) != 0) {
                            scrollDown(1);
                            needsLayout = true;
                        } else if ((pressed & 4) != 0) {
                            scrollUp(1);
                            needsLayout = true;
                        }
                        nextRepeatTime = 0L;
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                            if ((pressed & 0x20) != 0) {
                                goBack();
                            }
                            break;
                        }
                        cachedWidth++;
                        needsLayout = true;
                        // Rows below nextSpawn are shown one by one; past the last one, goBack
                        // leaves the screen.
                        if (cachedWidth < nextSpawn) {
                            layoutText(doorTable[cachedWidth][2] + 224, 220, 50, true);
                            break;
                        }
                        goBack();
                        break;
                    case 42:
                        if ((pressed & 0x20) != 0) {
                            paused = true;
                            if (demoMode) {
                                if (audio.pending) {
                                    audio.abort(true);
                                    try {
                                        // wait for the running request to stop
                                        while (audio.pending) {
                                            Thread.sleep(200L);
                                        }
                                    } catch (Exception e1) {}
                                }
                                if (battlePhase == 1) {
                                    // The value 14 is appended to the side's output before its
                                    // bytes are sent with type 3.
                                    sides[selectedLevel].output.write(14);
                                    audio.sendBytes(sides[selectedLevel].output.toByteArray(), (byte) 3);
                                } else {
                                    audio.sendCode17();
                                }
                                audio.signalSend();
                                break;
                            }
                            if (fadingOut) {
                                switchState(43);
                                break;
                            }
                            switchState(41);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            switchState(5);
                        }
                        break;
                    case 43:
                    case 67:
                        if ((pressed & 0x40) != 0) {
                            switchState(1);
                        }
                        break;
                    case 46:
                        if ((pressed & 0x20) != 0) {
                            inGame = true;
                            if (!fadingOut) {
                                // Outside fadingOut the stage comes from selectedIndex; otherwise
                                // it comes from dragStartX.
                                stage = selectedIndex;
                            } else {
                                stage = dragStartX;
                            }
                            blink = false;
                            switchState(11);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            switchState(5);
                        }
                        break;
                    case 55:
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            break;
                        }
                        keepSelection = true;
                        switchState(54);
                        break;
                    case 57:
                        // Acts only on 0x40 or 0x800 while a request is pending and not aborted.
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0 || !audio.pending || audio.aborted) {
                            break;
                        }
                        layoutText(163, 220, 0, true);
                        actionCode = 57;
                        // Puts the prompt time 120000 ms, that is two minutes, before the current
                        // clock.
                        waitStartTime = clockMillis - 120000L;
                        break;
                    case 58:
                        if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                            break;
                        }
                        switchState(returnState);
                        break;
                    case 59:
                        if ((pressed & 0x20) != 0) {
                            // axisY 1 or 2 stores the text as labelA; any other value stores it as
                            // levelTitle.
                            if (axisY != 2 && axisY != 1) {
                                levelTitle = inputBuffer.toString();
                                switchState(111);
                                break;
                            }
                            keepSelection = true;
                            labelA = inputBuffer.toString();
                            switchState(71);
                            break;
                        }
                        // other keys are handled like the text entry screen
                    case 60:
                        if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            if ((pressed & 0x20) != 0) {
                                keepSelection = true;
                                labelB = inputBuffer.toString();
                                switchState(71);
                                break;
                            }
                            // Only an exact mask match selects an option; the index 0 to 9 in
                            // keyCodes2 is what gets passed on.
                            for (int i = 0; i < keyCodes2.length; i++) {
                                if (keyCodes2[i] == pressed) {
                                    selectOption(i);
                                    break;
                                }
                            }
                            break;
                        }
                        // 0x40 or 0x400 removes the last entered character instead of leaving the
                        // screen.
                        deleteLastChar();
                        break;
                    case 61:
                        if ((pressed & 0x20) != 0) {
                            if (axisY == 2) {
                                audio.sendSecondPair(labelA, labelB);
                            } else {
                                audio.sendFirstPair(labelA, labelB);
                            }
                            audio.signalSend();
                            break;
                        }
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            break;
                        }
                        keepSelection = true;
                        switchState(71);
                        break;
                    case 63:
                        if ((pressed & 0x40) != 0) {
                            audio.sendCode10();
                            audio.signalSend();
                        }
                        break;
                    case 64:
                        if ((pressed & 0x40) != 0) {
                            audio.sendCode9();
                            audio.signalSend();
                            break;
                        }
                        if ((pressed & 0x20) != 0) {
                            switchState(69);
                        }
                        break;
                    case 65:
                        if ((pressed & 0x40) != 0) {
                            audio.sendCode13();
                            audio.signalSend();
                        }
                        break;
                    case 68:
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                if (demoMode) {
                                    audio.sendByte(bitIndex);
                                    audio.signalSend();
                                } else {
                                    // Sets one bit, e.g. bitIndex 3 adds 8. The short cast keeps
                                    // only bits 0 to 15 in flagBits.
                                    flags |= 1 << bitIndex;
                                    sides[0].flagBits = (short) flags;
                                    keepSelection = true;
                                    switchState(54);
                                }
                            }
                            break;
                        }
                        switchState(70);
                        break;
                    case 111:
                        if ((pressed & 0x20) != 0) {
                            // axisX is set to 50 before the title is sent.
                            axisX = 50;
                            audio.sendString(levelTitle);
                            audio.signalSend();
                        }
                        if ((pressed & 0x40) != 0 || (pressed & 0x800) != 0) {
                            keepSelection = true;
                            switchState(50);
                        }
                        if ((pressed & 0x10) != 0) {
                            switchState(59);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            // keys that were let go; only the low byte is looked at
            short released = (short) (byte) ((keysPrev ^ keyMask) & keysPrev);
            // In states 32, 28 and 5, a release copies the keys still held into inputFlags.
            if (released != 0 && (screenState == 32 || screenState == 28 || screenState == 5)) {
                inputFlags = keyMask;
            }
            // This must be stored so the next call sees no change and takes the held-key branch.
            // Without it, every call would count the same keys as newly pressed.
            keysPrev = keyMask;
            return;
        }
        // keys held down: repeat scrolling and cursor movement
        switch (screenState) {
        case 6:
        case 7:
        case 29:
        case 40:
        case 41:
        case 98:
            // While keys stay held, scrolling repeats every 150 ms, e.g. at 1000, 1150, 1300. Each
            // fresh press sets nextRepeatTime to 0, so the first repeat comes on the very next
            // call.
            if (clockMillis >= nextRepeatTime) {
                nextRepeatTime = clockMillis + 150L;
                if ((keyMask & 8) != 0) {
                    scrollDown(1);
                    // When both are held, down wins and the rest is skipped.
                    return;
                }
                if ((keyMask & 4) != 0) {
                    scrollUp(1);
                }
            }
            break;
        case 11:
        case 33:
        case 55:
        case 103:
            if (clockMillis >= nextRepeatTime) {
                nextRepeatTime = clockMillis + 150L;
                if ((keyMask & 8) != 0) {
                    scrollDown(2);
                    needsLayout = true;
                    return;
                }
                if ((keyMask & 4) != 0) {
                    scrollUp(2);
                    needsLayout = true;
                    return;
                }
            }
            break;
        case 28:
            // The cursor moves 10 pixels on every call while a key is held, with no repeat timer.
            // Left wins over right and up wins over down.
            if ((keyMask & 1) != 0) {
                boardWidth -= 10;
            } else if ((keyMask & 2) != 0) {
                boardWidth += 10;
            }
            if ((keyMask & 4) != 0) {
                boardHeight -= 10;
            } else if ((keyMask & 8) != 0) {
                boardHeight += 10;
            }
            boardWidth = clampScrollX(boardWidth);
            boardHeight = clampScrollY(boardHeight);
            // Snaps to the tile under the box centre. For example, marginLeft 100 and marginRight 20
            // add (100 + 20) >> 1 = 60 pixels to boardWidth.
            cellWidth = tileToPixelX(pixelToTileX(boardWidth + (marginLeft + marginRight >> 1)));
            cellHeight = tileToPixelY(pixelToTileY(boardHeight + (marginTop + marginBottom >> 1)));
        // Reached from 28 after the cursor moves, so the board is laid out again on each held-key
        // call in either state.
        case 32:
            layoutBoard();
            return;
        default:
            break;
        }
    }

    public final int switchState(int state) {
        // While demoMode is on and battlePhase is 0, every transition is refused and the current
        // screen is returned unchanged, with no leave or enter work done.
        if (demoMode && battlePhase == 0) {
            return screenState;
        }
        activeMenu = null;
        // Leave the current screen.
        switch (screenState) {
            case 1:
                // Leaving screen 1 parks the requested state in screenState and enters screen 30
                // instead. The closing assignments then copy the requested state into
                // nextState, so screen 30 can still move on to the screen that was asked for.
                screenState = state;
                state = 30;
                break;
            case 2:
                currentMenu = 1;
                playSound(0);
                break;
            case 4:
                paused = false;
                if (!blink) {
                    loadLevel();
                }
                busy = false;
                activeBuffer = 0;
                currentSquad = 0;
                gameMenu.setSlot(12, demoMode);
                gameMenu.setSlot(13, demoMode);
                confirmMenu.setSlot(24, demoMode);
                confirmMenu.setSlot(22, demoMode);
                gameMenu.setSlot(10, demoMode);
                angle = 0;
                if (demoMode) {
                    timeExpired = false;
                    choice = 0;
                    // In demo mode the local side is forced to be a local human player.
                    // battlePhase starts at 1 unless the local side is 1.
                    sides[selectedLevel].replaying = false;
                    sides[selectedLevel].recording = true;
                    if (selectedLevel == 1) {
                        battlePhase = 0;
                    } else {
                        battlePhase = 1;
                    }
                    currentSquad = selectedLevel;
                }
                if (inGame) {
                    if (!paused) {
                        if (fadingOut) {
                            loadGame("MultiPlLevel");
                        } else {
                            loadGame("CompanyLevel");
                        }
                    }
                    if (!fadingOut && angle == 0) {
                        // cachedWidth moves forward to the next entry whose column 0 is non-zero.
                        while (doorTable[cachedWidth][0] == 0 || doorTable[cachedWidth][0] == 0) {
                            cachedWidth++;
                        }
                    }
                    sides[activeBuffer].finishMove(sides[activeBuffer].startIndex);
                } else {
                    int slot;
                    // If the slot returned by beginTurn holds a phase-3 piece, the unit in the
                    // following slot is selected instead.
                    if ((slot = sides[activeBuffer].beginTurn()) >= 0 && pieces[slot].phase == 3) {
                        slot++;
                        sides[activeBuffer].selectUnitAt(slot);
                    }
                    if (demoMode && battlePhase == 1) {
                        battlePhase = 3;
                        runPhase();
                    }
                    if (stage != 1 && !aiTurn && !demoMode && exitRequested) {
                        saveLevel();
                        exitRequested = false;
                    }
                }
                if (!demoMode) {
                    hintText = readText(129);
                    goldText = String.valueOf(sides[0].gold);
                }
                if (!fadingOut) {
                    // The intro text id is 224 plus column 2 of the current entry, so a column-2
                    // value of 3 shows text 227. Screen 40 uses the same formula.
                    layoutText(doorTable[cachedWidth][2] + 224, 220, 50, true);
                }
                break;
            case 11:
            case 48:
                // On leaving screens 11 and 48, decodeBuffer is dropped and a collection is
                // requested, which frees memory before the next screen loads.
                decodeBuffer = null;
                System.gc();
                break;
            case 21:
                saveOptions();
                break;
            case 26:
                saveLevel();
                break;
            case 29:
                actionCode = 62;
                updateSelection();
                break;
            case 39:
            case 40:
                stopSound(currentMenu);
                break;
            case 44:
                try {
                    backImage = null;
                    System.gc();
                    background = Image.createImage("/splash.png");
                    decodeBuffer = null;
                    break;
                } catch (Exception e1) {
                    break;
                }
            default:
                break;
        }
        // Every new screen starts with both soft keys at 57, and the cases below override them
        // where needed.
        rightSoftKey = 57;
        actionCode = 57;
        // Enter the new screen.
        switch (state) {
            case 1:
                activeMenu = boardPanel;
                slideOffset = boardPanel.posX;
                boardPanel.setSlot(26, paused);
                boardPanel.setSlot(28, selectedIndex < 0 && dragStartX < 0);
                break;
            case 2:
                loadStep = 0;
                backBuffer = Image.createImage(200, 200);
                cellTypes = new byte[20][20];
                cellCosts = new byte[20][20];
                pieces = new Piece[30];
                for (int i = 0; i < 30; i++) {
                    pieces[i] = new Piece();
                }
                sides = new PlayerController[2];
                sides[0] = new PlayerController();
                enemySquad = new PlayerController();
                gameData = new UnitAi();
                break;
            case 3:
                splashImage = null;
                break;
            case 5:
                if (activeBuffer == currentSquad) {
                    actionCode = 62;
                }
                screenState = 5;
                updateSelection();
                if (activeBuffer == 1 && !fadingOut || demoMode && battlePhase == 3) {
                    rightSoftKey = 60;
                }
                break;
            case 6:
                if (demoMode) {
                    layoutText(179, 228, 290, true);
                } else {
                    layoutText(180, 228, 290, true);
                }
                rightSoftKey = 66;
                break;
            case 7:
                layoutText(182, 228, 290, true);
                rightSoftKey = 66;
                break;
            case 11:
                layoutText(cursorIndex, 220, 234 - camY, true);
                frameIndex = 0;
                // The player in sounds[0] is stopped and released. A failing stop is ignored, so
                // the slot is still cleared.
                if (sounds[0] != null) {
                    try {
                        sounds[0].stop();
                    } catch (Exception e1) {}
                    sounds[0] = null;
                }
                currentMenu = 1;
                System.gc();
                // A null frames[assetStart] means the assets from assetStart on are not loaded
                // yet. loadCount is set to 135 and loadTotal to the bytes still missing;
                // resourceTotal 90000 with loadedSize 30000 gives 60000.
                if (frames[assetStart] == null) {
                    loadCount = 135;
                    loadTotal = resourceTotal - loadedSize;
                    break;
                }
                loadCount = 0;
                for (int idx = assetStart; idx < 135; idx++) {
                    frameIndex = (int) (frameIndex + loadSegments[idx][1]);
                }
                // The assets are already present, so the entry is redirected to screen 47.
                // frameIndex is reused here as the sum of column 1 of loadSegments for indexes
                // assetStart to 134.
                state = 47;
                break;
            case 19:
                try {
                    openResources();
                    frames = new Image[imageCount];
                    splashImage = Image.createImage("/logo.png");
                } catch (Exception e1) {}
                loadedSize = 0;
                // loadedSize becomes the sum of column 1 for segments 0 to assetStart - 1, which
                // is the first 17 at the default assetStart. loadTotal allows 6400 more than
                // that.
                for (int i = 0; i < assetStart; i++) {
                    loadedSize = (int) (loadedSize + loadSegments[i][1]);
                }
                loadTotal = loadedSize + 6400;
                break;
            case 20:
                activeMenu = boardOption;
                rightSoftKey = 58;
                break;
            case 21:
                activeMenu = helpMenu;
                break;
            case 22:
                activeMenu = gameMenu;
                if (currentSquad != activeBuffer) {
                    break;
                }
                gameOverMenu.setSlot(20, fadingOut);
                gameOverMenu.setSlot(18, fadingOut && !demoMode);
                gameMenu.setSlot(13, !fadingOut && selectedIndex < 0 || demoMode || fadingOut && dragStartX < 0);
                gameOverMenu.setSlot(17, attackIndex < 0);
                gameOverMenu.setSlot(19, !demoMode);
                if (demoMode && battlePhase != 1 || sides[activeBuffer].direction >= 0 || sides[activeBuffer].cooldown > 0
                        || !sides[activeBuffer].passives[0] && !sides[activeBuffer].passives[1] && !sides[activeBuffer].passives[2]) {
                    gameMenu.setSlot(14, true);
                } else {
                    gameMenu.setSlot(14, false);
                    footerPanel.setSlot(39, !sides[activeBuffer].passives[0]);
                    footerPanel.setSlot(40, !sides[activeBuffer].passives[1]);
                    footerPanel.setSlot(41, !sides[activeBuffer].passives[2]);
                }
                rightSoftKey = 68;
                break;
            case 23:
                activeMenu = footerPanel;
                rightSoftKey = 64;
                break;
            case 24:
                activeMenu = aboutMenu;
                demoMode = false;
                aboutMenu.setSlot(43, false);
                aboutMenu.setSlot(45, false);
                aboutMenu.setSlot(44, false);
                aboutMenu.setSlot(46, menuIndex <= 0);
                break;
            case 25:
                actionCode = 63;
                rightSoftKey = 64;
                layoutText(184, 200, 0, true);
                break;
            case 27:
                activeMenu = aboutMenu;
                inGame = true;
                // Screen 27 is entered as screen 24 with inGame set and its own choice of enabled
                // items. The demoMode reset from case 24 does not run on this path.
                state = 24;
                aboutMenu.setSlot(46, true);
                aboutMenu.setSlot(44, true);
                aboutMenu.setSlot(43, selectedIndex < 0);
                aboutMenu.setSlot(45, dragStartX < 0);
                break;
            case 32:
                actionCode = 66;
                // falls through
            case 28:
                // On a 20 by 20 map, cursor is 224 - 200 = 24 and cameraY is 292 - 200 = 92.
                cursor = 224 - 10 * mapCols;
                cameraY = 292 - 10 * mapRows;
                layoutBoard();
                rightSoftKey = 67;
                break;
            case 29:
                actionCode = 60;
                rightSoftKey = 61;
                break;
            case 30:
                slideOffset = 1;
                break;
            case 42:
                layoutText(164, 200, 0, true);
                // falls through
            case 31:
                actionCode = 63;
                rightSoftKey = 64;
                break;
            case 33:
                rightSoftKey = 66;
                layoutText(cursorIndex, 220, 273, false);
                break;
            case 34:
                // pieces is indexed directly below, so attackIndex or the side's selectedIndex must
                // be non-negative by this point.
                if (attackIndex < 0 && sides[currentSquad].selectedIndex >= 0) {
                    attackIndex = sides[currentSquad].selectedIndex;
                }
                layoutText(185 + pieces[attackIndex].typeId, 220, 40, true);
                rightSoftKey = 68;
                break;
            case 35:
                if (demoMode) {
                    if (sides[activeBuffer].team == selectedLevel) {
                        layoutText(154, 210, 1, true);
                    } else {
                        layoutText(155, 210, 1, true);
                    }
                    lastPollTime = clockMillis;
                } else if (sides[activeBuffer].team == 0) {
                    layoutText(167, 210, 1, true);
                } else {
                    layoutText(168, 210, 1, true);
                }
                rightSoftKey = 61;
                break;
            case 36:
                activeMenu = backOption;
                break;
            case 38:
                if (paused) {
                    saveOptions();
                }
                stopSound(currentMenu);
                break;
            case 39:
                layoutText(166, 200, 0, true);
                actionCode = 63;
                rightSoftKey = 64;
                break;
            case 40:
                playSound(1);
                // This searches forward from the current cachedWidth for a row whose column 0 is
                // -2. Such a row must exist within the 25 rows of doorTable.
                while (doorTable[cachedWidth][0] != -2) {
                    cachedWidth++;
                }
                sides[0].applyIdleCost();
                layoutText(doorTable[cachedWidth][2] + 224, 220, 50, true);
                actionCode = 60;
                rightSoftKey = 61;
                // menuIndex only ever grows here and keeps the highest stage reached. Screens 24
                // and 45 use it to decide which entries are enabled.
                if (menuIndex < stage) {
                    menuIndex = stage;
                }
                break;
            case 41:
                playSound(2);
                cachedWidth = 0;
                layoutText(223, 220, 50, true);
                rightSoftKey = 61;
                break;
            case 43:
                if (demoMode) {
                    if (choice == 3) {
                        if (timeExpired) {
                            resultTextId = 136;
                        } else {
                            resultTextId = 152;
                        }
                    } else {
                        resultTextId = 150;
                    }
                } else if ((activeBuffer == 0) == isObjectiveMet()) {
                    // The side to move won if it met the objective; it lost if it has no units left
                    // or surrendered.
                    resultTextId = 170;
                } else {
                    resultTextId = 169;
                }
                paused = true;
                rightSoftKey = 61;
                layoutText(resultTextId, 160, 0, true);
                break;
            case 44:
                try {
                    background = null;
                    decodeBuffer = null;
                    gameData.resetStates();
                    System.gc();
                    backImage = Image.createImage("/wsplash.png");
                } catch (Exception e1) {}
                // A 100-pixel-high image puts the text at 320 - 100 - 22 + 9 = 207.
                layoutText(209, 220, 320 - backImage.getHeight() - 22 + 9, true);
                break;
            case 45:
                activeMenu = boardFrame;
                // The last boardFrame entry is left untouched. The others are enabled only below
                // menuIndex; for example, menuIndex 3 enables entries 0 to 2.
                for (int i = 0; i < boardFrame.size - 1; i++) {
                    boardFrame.disabled[i] = i >= menuIndex;
                }
                break;
            case 46:
                layoutText(165, 200, 0, true);
                actionCode = 63;
                rightSoftKey = 64;
                break;
            case 49:
                activeMenu = infoPanel;
                break;
            case 50:
                {
                    activeMenu = buttonPanel;
                    // These three items are disabled while the player name is empty.
                    boolean empty = playerName.length() == 0;
                    buttonPanel.setSlot(81, empty);
                    buttonPanel.setSlot(82, empty);
                    buttonPanel.setSlot(83, empty);
                    battlePhase = -1;
                    demoMode = true;
                    fadingOut = true;
                    aiTurn = false;
                    break;
                }
            case 51:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                actionCode = 62;
                rightSoftKey = 68;
                break;
            case 52:
                {
                    activeMenu = helpOption;
                    currentLabels = menuLabels;
                    boolean firstItem = confirmMenu2.isSlot(0);
                    activeMenu.setSlot(98, firstItem);
                    activeMenu.setSlot(100, firstItem);
                    break;
                }
            case 53:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                actionCode = 63;
                rightSoftKey = 68;
                break;
            case 54:
                activeMenu = battleMenu;
                currentLabels = levelLabels;
                actionCode = 62;
                if (flags == 0 && firstRun) {
                    layoutText(157, 220, 320, true);
                    actionCode = 57;
                }
                spentPoints = sumOptionWeights(flags);
                // goldText must hold a decimal integer here, or parseInt throws. It is only
                // refreshed from sides[0].gold when leaving screen 4 outside demo mode.
                remainingText = String.valueOf(Integer.parseInt(goldText) - spentPoints);
                fillOptions(flags);
                // An upgrade is available when already owned, or affordable with its prerequisite owned.
                for (int i = 0; i < 10; i++) {
                    // For example, with spentPoints 40, a cost of 30 and currentLevel2 60, total is 70 >
                    // 60, so entry i is marked 0 unless bit i is already set in flags.
                    // keyBuffer holds one flag for each of the 10 upgrades.
                    int total = spentPoints + PlayerController.priceTable[i];
                    if ((flags >> i & 1) != 1 && (total > currentLevel2 || PlayerController.slots[i] != -1
                            && (flags >> PlayerController.slots[i] & 1) == 0)) {
                        keyBuffer[i] = 0;
                    } else {
                        keyBuffer[i] = 1;
                    }
                }
                rightSoftKey = 68;
                break;
            case 55:
                layoutText(115 + bitIndex, 220, 284, true);
                actionCode = 57;
                rightSoftKey = 68;
                break;
            case 57:
                waitStartTime = clockMillis;
                layoutText(162, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 58:
                actionCode = 63;
                break;
            case 59:
                if (screenState == 71) {
                    setInput(labelA);
                } else {
                    setInput(levelTitle);
                }
                lifeTimer = 125;
                actionCode = 66;
                rightSoftKey = 70;
                break;
            case 60:
                if (screenState == 71) {
                    setInput(labelB);
                } else {
                    setInput(currentTitle);
                }
                lifeTimer = 126;
                actionCode = 66;
                rightSoftKey = 70;
                break;
            case 61:
                actionCode = 66;
                rightSoftKey = 67;
                break;
            case 62:
                infoPanel.posX = 220;
                infoPanel.posY = 300;
                infoPanel.reset();
                activeMenu = infoPanel;
                break;
            case 63:
                lastPollTime = clockMillis;
                waitStartTime = clockMillis;
                layoutText(140, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 64:
                layoutText(141, 220, 0, true);
                actionCode = 62;
                rightSoftKey = 67;
                break;
            case 65:
                lastPollTime = clockMillis;
                waitStartTime = clockMillis;
                layoutText(147, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 67:
                if (choice == 3) {
                    resultTextId = 153;
                } else {
                    resultTextId = 151;
                }
                paused = true;
                rightSoftKey = 61;
                layoutText(resultTextId, 160, 0, true);
                break;
            case 68:
                layoutText(159, 200, 0, true);
                actionCode = 63;
                rightSoftKey = 64;
                break;
            case 69:
                activeMenu = dialogMenu;
                break;
            case 70:
                activeMenu = aboutOption;
                // Item 95 is offered only when dead is set, upgrade bitIndex is not owned yet, and
                // the screen-54 loop marked it available.
                aboutOption.setSlot(95, !dead || (flags >> bitIndex & 1) != 0 || keyBuffer[bitIndex] == 0);
                break;
            case 71:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                activeMenu.page = 2;
                menuLabels[0][0] = new StringBuffer().append(readText(127)).append(labelA).toString();
                menuLabels[1][0] = new StringBuffer().append(readText(128)).append(labelB).toString();
                activeMenu.setSlot(0, false);
                activeMenu.setSlot(1, false);
                // Only the name and password rows stay enabled; rows 2 to 14 of the 15 label rows
                // are disabled.
                for (int i = 2; i < 15; i++) {
                    activeMenu.setSlot(i, true);
                }
                layoutText(160, 228, 1000, true);
                rightSoftKey = 64;
                actionCode = 63;
                break;
            case 72:
                activeMenu = creditsMenu;
                break;
            case 98:
                layoutText(181, 228, 290, true);
                rightSoftKey = 66;
                break;
            case 101:
                activeMenu = gameOverMenu;
                rightSoftKey = 64;
                break;
            case 102:
                activeMenu = confirmMenu;
                rightSoftKey = 64;
                break;
            case 103:
                rightSoftKey = 66;
                layoutText(207, 220, 273, true);
                break;
            case 111:
                actionCode = 66;
                rightSoftKey = 67;
                break;
            default:
                break;
        }
        // Layout runs after the cases have set their disabled flags, because the menu's width and
        // row count depend on which entries are enabled.
        if (activeMenu != null) {
            layoutMenu(activeMenu);
        }
        // keepSelection lasts for one transition only. It must be set before calling switchState
        // if the menu should keep its current selection.
        keepSelection = false;
        needsRedraw = true;
        needsLayout = true;
        nextState = screenState;
        screenState = state;
        return screenState;
    }

    /**
     * Sizes the menu from its enabled entries only. The width is the widest enabled line plus 10,
     * and the height is 15 pixels per row plus 5, with rows capped at page; four rows give
     * a height of 65.
     */
    private void layoutMenu(Menu menu) {
        int rows;
        if ((rows = menu.countFree(0, menu.size - 1)) > menu.page) {
            rows = menu.page;
        }
        int widest = 0;
        for (int k = 0; k < menu.size; k++) {
            int width;
            if (!menu.disabled[k] && (width = lineWidth(menu.title + k)) > widest) {
                widest = width;
            }
        }
        menu.posX = widest + 10;
        menu.posY = rows * 15 + 5;
        if (!keepSelection) {
            menu.reset();
        }
    }

    /**
     * Disabled entries take no row. Enabled rows past page are counted but not drawn, and
     * that count decides whether the scroll arrows appear.
     */
    private void drawMenu(Graphics g, Menu menu, int x, int y, boolean centered) {
        int width = menu.posX;
        int height = menu.posY;
        int top = y + 5;

        drawFrame(g, x - 10, y - 10, width + 20, height + 20);
        int founded = menu.cursor;
        int x4 = 0;
        // 0xFFFF00 is the colour of the selection bar.
        g.setColor(16776960);
        // This is a do-while loop, so menu.cursor must be a valid index below size.
        do {
            if (!menu.disabled[founded]) {
                if (founded == menu.index) {
                    // The clip is reset to the full 240 by 320 screen before each fill and each
                    // image.
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(x + 5, top - 2, width - 10, 15);
                }
                if (x4 < menu.page) {
                    if (centered) {
                        drawGlyph(g, (menu.title + founded), x + menu.posX / 2, top, 1);
                    } else {
                        drawGlyph(g, (menu.title + founded), x + 5, top, 4);
                    }
                    top += 15;
                }
                x4++;
            }
            founded++;
        } while (founded < menu.size);
        if (x4 + menu.cursor > menu.page) {
            g.setClip(0, 0, 240, 320);
            // Anchors 24 and 40 are Graphics TOP|RIGHT and BOTTOM|RIGHT, which pin the arrows to
            // the frame's top-right and bottom-right corners.
            g.drawImage(frames[1], x + width, y, 24);
            g.drawImage(frames[0], x + width, y + height, 40);
        }
    }

    /**
     * padCount selects the row layout. 1 draws one label, centred when align is 1; 2 draws left
     * and right labels; 3 adds a centred third line underneath. currentLabels must have at least
     * padCount columns.
     */
    private void drawOptionMenu(Graphics g, Menu menu, int padCount, boolean drawHeader, int y, int align) {
        int startY = 10 + y;
        int y2 = startY + 5 + 3;
        // Three-label rows span two text lines, so their highlight is 30 pixels tall. Each row
        // steps down 18 pixels, plus 15 more for the third line.
        int lineHeight = padCount == 3 ? 30 : 15;
        if (drawHeader) {
            drawFrame(g, 0, 0, 240, 320);
        }
        int j = menu.cursor;
        int x = 0;
        int k = menu.countFree(0, menu.size - 1);
        do {
            if (!menu.disabled[j]) {
                if (x < menu.page) {
                    g.setClip(0, 0, 240, 320);
                    // On screens 54 and 70 while dead is set, upgrades marked 0 in keyBuffer get a
                    // grey band and a paler selection colour. keyBuffer has 10 entries, so these
                    // menus can list at most 10 items.
                    if ((screenState == 54 || screenState == 70) && dead && keyBuffer[j] == 0) {
                        g.setColor(12303274);
                        g.fillRect(14, y2 - 2 - 1, 212, lineHeight + 2);
                    }
                    if (j == menu.index) {
                        if (screenState != 54 && screenState != 70 || !dead || keyBuffer[j] != 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(15658564);
                        }
                        g.fillRect(15, y2 - 2, 210, lineHeight);
                    }
                    // Separators are drawn only between rows, never above the first one, and are
                    // left out on screens 54, 70, 71 and 53.
                    if (x > 0 && x < k && screenState != 54 && screenState != 70 && screenState != 71 && screenState != 53) {
                        g.setColor(0);
                        g.drawLine(15, y2 - 4, 225, y2 - 4);
                    }
                    switch (padCount) {
                    case 1:
                        if (align == 1) {
                            drawText(g, currentLabels[j][0], 120, y2, 1);
                            break;
                        }
                        drawText(g, currentLabels[j][0], 15, y2, 4);
                        break;

                    case 2:
                        drawText(g, currentLabels[j][0], 15, y2, 4);
                        drawText(g, currentLabels[j][1], 225, y2, 8);
                        break;

                    case 3:
                        drawText(g, currentLabels[j][0], 15, y2, 4);
                        drawText(g, currentLabels[j][1], 225, y2, 8);
                        y2 += 15;
                        drawText(g, currentLabels[j][2], 120, y2, 1);
                        break;

                    default:
                        break;
                    }
                    y2 += 18;
                }
                x++;
            }
            j++;
        } while (j < menu.size);
        // The arrows appear when rows overflow page, always on screen 53, and on screen 51
        // when activeMenu.isSlot(0) is false.
        if ((x + menu.cursor > menu.page) || (screenState == 53) || (screenState == 51 && !activeMenu.isSlot(0))) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(frames[1], 230, startY, 24);
            g.drawImage(frames[0], 230, y2, 40);
        }
    }

    /**
     * gemCount selects the goal for the current squad. 0 needs every opposing unit defeated. 1
     * needs at least group1Count of the first group1Size enemies defeated. 2 needs that many of
     * them inside a rectangle. 3 needs any of the squad's 20 positions inside the rectangle where
     * the opponent's available flag is false. Any other value never succeeds.
     */
    private boolean isObjectiveMet() {
        PlayerController opponent = sides[currentSquad].opponent();
        int actual = 0;
        switch (gemCount) {
        case 0:
            for (int k = opponent.startIndex; k < opponent.startIndex + opponent.unitCount; k++) {
                if (!pieces[k].dead) {
                    return false;
                }
            }

            // An opponent with unitCount 0 counts as fully defeated.
            return true;

        case 1:
            for (int k = 0; k < group1Size; k++) {
                if (enemies[k].dead) {
                    actual++;
                }
            }

            // A group1Count of 0 is met at once.
            if (actual >= group1Count) {
                return true;
            }
            break;

        case 2:
            for (int k = 0; k < group1Size; k++) {
                int x = enemies[k].tileX;
                int y = enemies[k].tileY;
                // These fields act as inclusive rectangle bounds: columns enemyKind to bulletKind
                // and rows enemySpeed to bulletSpeed. With bounds 2 to 5 and 3 to 4, an enemy at
                // (5,4) counts and one at (6,4) does not.
                if (x >= enemyKind && x <= bulletKind && y >= enemySpeed && y <= bulletSpeed) {
                    actual++;
                }
            }

            if (actual >= group1Count) {
                return true;
            }
            break;

        case 3:
            for (int k = 0; k < 20; k++) {
                byte[] p = sides[currentSquad].positions[k];
                if (opponent.available[k] || p[0] < enemyKind || p[0] > bulletKind || p[1] < enemySpeed || p[1] > bulletSpeed) {
                    continue;
                }
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * The bossPhase goals are checked only while fadingOut is false. Phase 1 needs bossHp of the
     * first group2Size bullets defeated; phase 2 needs that many inside columns group2X to fuel
     * and rows ammo to group2H. Whether or not that goal is met, the method also returns true once
     * every unit of the current squad is defeated.
     */
    private boolean isPhaseComplete() {
        int actual = 0;

        if (!fadingOut) {
            switch (bossPhase) {

            case 1:
                for (int k = 0; k < group2Size; k++) {
                    if (bullets[k].dead) {
                        actual++;
                    }
                }

                if (actual >= bossHp) {
                    return true;
                }
                break;

            case 2:
                for (int k = 0; k < group2Size; k++) {
                    int x = bullets[k].tileX;
                    int y = bullets[k].tileY;
                    if ((x >= group2X) && (x <= fuel) && (y >= ammo) && (y <= group2H)) {
                        actual++;
                    }
                }

                if (actual >= bossHp) {
                    return true;
                }
                break;

            default:
                break;
            }

        }

        PlayerController active = sides[currentSquad];
        // A squad with unitCount 0 makes this return true.
        for (int k = active.startIndex; k < active.startIndex + active.unitCount; k++) {
            if (!pieces[k].dead) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs one turn step. It checks for a win or phase end, hands the turn to the other side,
     * moves the piece that side picks, and then chooses the next screen.
     */
    public final void update() {
        // In demo mode a false result from runPhase skips the whole update.
        if (this.demoMode == true) {
            if (runPhase() == false) {
                return;
            }
        }
        // End conditions are checked before the turn advances. When one is met, the update stops
        // here without flipping the side or moving a piece.
        if (isObjectiveMet() == true) {
            if (fadingOut == true) {
                switchState(43);
            } else {
                switchState(40);
            }
            return;
        }
        if (isPhaseComplete() == true) {
            if (fadingOut == true) {
                switchState(43);
            } else {
                switchState(41);
            }
            return;
        }
        // activeBuffer alternates between 0 and 1, so sides is indexed only by those two values
        // here.
        this.activeBuffer = (this.activeBuffer + 1) % 2;
        resetMarks();
        if (this.demoMode == false) {
            if (fadingOut == true) {
                this.currentSquad = this.sides[this.activeBuffer].team;
            } else {
                this.currentSquad = 0;
            }
        }
        this.angle++;
        int pieceIndex;
        if ((pieceIndex = this.sides[this.activeBuffer].beginTurn()) >= 0) {
            // In demo mode the chosen piece moves only once battlePhase is nonzero.
            if ((this.demoMode == false) || (this.battlePhase != 0)) {
                movePiece(pieces[pieceIndex]);
            }
        }
        if (fadingOut == false) {
            // every second turn may trigger the next story entry
            if (((angle >> 1) == doorTable[cachedWidth][0]) && (doorTable[cachedWidth][0] >= 0)) {
                layoutText(doorTable[cachedWidth][2] + 224, 220, 50, true);
                switchState(29);
            } else {
                switchState(5);
            }
        } else {
            switchState(35);
        }
    }

    /**
     * Keys arrive as single bit values (1, 2, 4 ... 2048). Some are remapped per screen or menu
     * before the switch acts on them. A null activeMenu ignores all keys.
     */
    private void handleKey(short key) {
        if (activeMenu == null) {
            return;
        }
        int prevIndex = activeMenu.index;
        // On screens 53 and 54, key 32 acts as select (16) and never reaches the case 32 branch.
        if (key == 32) {
            if ((screenState == 54) || (screenState == 53)) {
                key = 16;
            }
        }
        // Both checks run in order. A "back" menu listed below overrides the remap to 64 and
        // becomes a select (16) of its last entry, even on the screens listed here.
        if (key == 2048) {
            if ((screenState == 22) || (screenState == 23) || (screenState == 101) || (screenState == 102) || (screenState == 51) || (screenState == 53) || (screenState == 54) || (screenState == 71)) {
                key = 64;
            }
            // menus whose last entry acts as "back"
            if ((activeMenu == helpMenu) || (activeMenu == boardFrame) || (activeMenu == aboutMenu) || (activeMenu == infoPanel) || (activeMenu == buttonPanel) || (activeMenu == helpOption) || (activeMenu == aboutOption) || (activeMenu == backOption) || (activeMenu == creditsMenu)) {
                activeMenu.index = activeMenu.size - 1;
                key = 16;
            }
        }
        switch (key) {
            case 1: {
                if ((screenState == 102) || (screenState == 101) || (screenState == 23)) {
                    this.keepSelection = true;
                    switchState(22);
                    return;
                }
                break;
            }
            case 2: {
                if (screenState == 22) {
                    // Only the sums 14 to 16 change the screen. Any other entry is ignored, but
                    // the key is still consumed.
                    switch (gameMenu.title + gameMenu.index) {
                        case 14: {
                            switchState(23);
                            break;
                        }
                        case 15: {
                            switchState(101);
                            break;
                        }
                        case 16: {
                            switchState(102);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 4:
                activeMenu.move(true);
                // move(true) left the index the same or higher, so the selection could
                // not move up. The list is paged back instead. On screen 51, baseIndex 9 becomes
                // 5, and 2 becomes -2, which is clamped to 0. Only a baseIndex already at 0 is
                // sent as -4 (or -13 on screen 53).
                if (activeMenu.index >= prevIndex) {
                    if ((screenState == 51)) {
                        if (this.baseIndex == 0) {
                            this.baseIndex = -4;
                        } else {
                            this.baseIndex -= 4;
                            if (this.baseIndex < 0) {
                                this.baseIndex = 0;
                            }
                        }
                        this.audio.sendLongByteFlagged(this.baseIndex, (byte)4);
                        this.audio.signalSend();
                    } else if ((screenState == 53)) {
                        if (this.baseIndex == 0) {
                            this.baseIndex = -13;
                        } else {
                            this.baseIndex -= 13;
                            if (this.baseIndex < 0) {
                                this.baseIndex = 0;
                            }
                        }
                        this.audio.sendLongAndByte(this.baseIndex, (byte)13);
                        this.audio.signalSend();
                    }
                }
                this.needsRedraw = true;
                return;
            case 8:
                activeMenu.move(false);
                // Moving down without the index growing pages forward by the same step, 4 on
                // screen 51 and 13 on screen 53. No upper bound is applied here.
                if (activeMenu.index <= prevIndex) {
                    if ((screenState == 51)) {
                        this.baseIndex += 4;
                        this.audio.sendLongByteFlagged(this.baseIndex, (byte)4);
                        this.audio.signalSend();
                    } else if ((screenState == 53)) {
                        this.baseIndex += 13;
                        this.audio.sendLongAndByte(this.baseIndex, (byte)13);
                        this.audio.signalSend();
                    }
                }
                this.needsRedraw = true;
                return;
            case 16: {
                ensureMusic();
                this.needsRedraw = true;
                switch (screenState) {
                    case 20: {
                        int moved = 0;
                        int newState = 0;
                        // Option 34 keeps the existing marks. Every other option clears them
                        // before new marks are set.
                        if ((boardOption.title + boardOption.index != 34)) {
                            resetMarks();
                        }
                        int hitCellX = 0;
                        int hitCellY = 0;
                        int hitCount = 0;
                        switch (boardOption.title + boardOption.index) {
                            case 35: {
                                // Only even offset indices are visited, counting down from length
                                // - 2. Each cell that passes the test is marked with the piece's
                                // side, and the hit recorded last is the one with the lowest
                                // index.
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canHealTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        moved = 1;
                                        setCell(cx, cy, (byte) currentPiece.side);
                                    }
                                }
                                newState = 20;
                                break;
                            }
                            case 36: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canAttackTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        moved = 1;
                                        setCell(cx, cy, (byte) currentPiece.side);
                                    }
                                }
                                newState = 19;
                                break;
                            }
                            case 37: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canUseSkillTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        moved = 1;
                                        setCell(cx, cy, (byte) currentPiece.side);
                                    }
                                }
                                newState = 17;
                                break;
                            }
                            case 38: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canCaptureTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        moved = 1;
                                        setCell(cx, cy, (byte) currentPiece.side);
                                    }
                                }
                                newState = 18;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // With no passable cell, the side's state is left alone but the screen
                        // still returns to 5. The view scrolls only when exactly one cell
                        // qualified. With several, it stays where it is.
                        if (moved != 0) {
                            if (hitCount == 1) {
                                scrollTo(tileToPixelX(hitCellX), tileToPixelY(hitCellY));
                            }
                            sides[activeBuffer].setState(currentPiece, newState);
                        }
                        switchState(5);
                        return;
                    }
                    case 36: {
                        if (backOption.title + backOption.index == 51) {
                            switchState(24);
                            return;
                        }
                        hits = backOption.index;
                        if (aiTurn == false) {
                            this.cursorIndex = 210;
                            switchState(103);
                        } else {
                            // cursorIndex is 210 plus the 1-based stage minus one, so stage 1
                            // gives 210 and stage 3 gives 212.
                            this.cursorIndex = 210 + stage - 1;
                            switchState(11);
                        }
                        return;
                    }
                    case 45: {
                        if (activeMenu.index == activeMenu.size - 1) {
                            switchState(24);
                        } else {
                            // Entries map to 1-based stages, so boardFrame index 0 gives stage 1.
                            stage = boardFrame.index + 1;
                            switchState(36);
                        }
                        return;
                    }
                    case 49: {
                        if (infoPanel.title + infoPanel.index == 288) {
                            switchState(24);
                        } else {
                            fadingOut = true;
                            aiTurn = false;
                            // These stages start at 9, so infoPanel index 0 gives stage 9 and
                            // cursorIndex 218.
                            stage = 9 + infoPanel.index;
                            this.cursorIndex = 210 + stage - 1;
                            switchState(11);
                        }
                        return;
                    }
                    case 51: {
                        switchState(52);
                        return;
                    }
                    case 53: {
                        axisX = 53;
                        audio.sendString(currentLabels[activeMenu.index][0]);
                        audio.signalSend();
                        return;
                    }
                    case 54: {
                        // On a first run with no flag bits set, select does nothing.
                        if ((flags == 0) && (firstRun == true)) {
                            return;
                        }
                        bitIndex = (byte) activeMenu.index;
                        switchState(70);
                        return;
                    }
                    case 62: {
                        if (infoPanel.title + infoPanel.index == 288) {
                            keepSelection = true;
                            switchState(51);
                        } else {
                            // baseTime is 1-based: panel index 0 sends 1.
                            this.baseTime = infoPanel.index + 1;
                            this.audio.sendLong(this.baseTime);
                            this.audio.signalSend();
                        }
                        return;
                    }
                    case 71: {
                        switch (activeMenu.index) {
                            case 0: {
                                switchState(59);
                                break;
                            }
                            case 1: {
                                switchState(60);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 72: {
                        if ((activeMenu.title + activeMenu.index) == 92) {
                            switchState(50);
                            return;
                        }
                        this.activeMenu.index++;
                        this.difficulty = (byte) this.activeMenu.index;
                        // The difficulty cycles 0, 1, 2, 0. A menu index of 2 becomes 3 here and
                        // wraps to 0, which keeps the lookup in turnDurations in range.
                        if (this.difficulty > 2) {
                            this.difficulty = 0;
                        }
                        for (int j = 0; j < 3; j++) {
                            this.creditsMenu.setSlot(89 + j, (this.difficulty != j));
                        }
                        // The delay is rebuilt from the new difficulty. Difficulty 2 gives 40 *
                        // 1000 = 40000.
                        this.delayMs = GameCanvas.turnDurations[this.difficulty] * 1000;
                        layoutMenu(creditsMenu);
                        return;
                    }
                    default: {
                        // Every branch below returns, so select never falls through into the case
                        // 32 handling.
                        switch (activeMenu.title + activeMenu.index) {
                            case 9:
                            case 26: {
                                switchState(5);
                                return;
                            }
                            case 10: {
                                this.sides[this.activeBuffer].sendEndTurn();
                                return;
                            }
                            case 11: {
                                switchState(28);
                                return;
                            }
                            case 12: {
                                switchState(26);
                                return;
                            }
                            case 13: {
                                switchState(46);
                                return;
                            }
                            case 14: {
                                switchState(23);
                                return;
                            }
                            case 15: {
                                switchState(101);
                                return;
                            }
                            case 16: {
                                switchState(102);
                                return;
                            }
                            case 17: {
                                switchState(34);
                                return;
                            }
                            case 18: {
                                this.dead = false;
                                this.firstRun = true;
                                if (this.demoMode == true) {
                                    hintText = playerName;
                                    goldText = scoreText;
                                }
                                if (this.demoMode == true) {
                                    // In demo mode the flags come from the side at selectedLevel.
                                    // Otherwise they come from the side whose turn it is.
                                    this.flags = this.sides[this.selectedLevel].flagBits;
                                } else {
                                    this.flags = this.sides[this.activeBuffer].flagBits;
                                }
                                this.axisX = 5;
                                switchState(54);
                                return;
                            }
                            case 19: {
                                this.dead = false;
                                this.firstRun = true;
                                this.hintText = this.creditsText;
                                this.goldText = this.extraValue;
                                this.flags = this.sides[this.selectedLevel].opponent().flagBits;
                                this.axisX = 5;
                                switchState(54);
                                return;
                            }
                            case 20: {
                                // The current entry index is saved in cachedHeight before it is
                                // replaced with entry 1.
                                this.cachedHeight = this.cachedWidth;
                                this.cachedWidth = 1;
                                layoutText(this.doorTable[this.cachedWidth][2] + 224, 220, 50, true);
                                switchState(29);
                                return;
                            }
                            case 21:
                            case 25:
                            case 42: {
                                switchState(22);
                                return;
                            }
                            case 22:
                            case 56: {
                                switchState(1);
                                return;
                            }
                            case 23: {
                                switchState(42);
                                return;
                            }
                            case 24: {
                                switchState(31);
                                return;
                            }
                            case 27:
                            case 88: {
                                switchState(24);
                                return;
                            }
                            case 28: {
                                switchState(27);
                                return;
                            }
                            case 29:
                            case 86: {
                                switchState(6);
                                return;
                            }
                            case 30: {
                                switchState(21);
                                return;
                            }
                            case 31: {
                                switchState(7);
                                return;
                            }
                            case 32: {
                                switchState(98);
                                return;
                            }
                            case 33: {
                                switchState(38);
                                return;
                            }
                            case 39: {
                                this.fadeStep = 0;
                                switchState(32);
                                return;
                            }
                            case 40: {
                                this.fadeStep = 1;
                                switchState(32);
                                return;
                            }
                            case 41: {
                                this.fadeStep = 2;
                                switchState(32);
                                return;
                            }
                            case 43: {
                                this.fadingOut = false;
                                this.aiTurn = false;
                                if (inGame) {
                                    // A negative selectedIndex means none was chosen yet, and
                                    // stage 1 is used.
                                    if (selectedIndex < 0) {
                                        selectedIndex = 1;
                                    }
                                    stage = selectedIndex;
                                    this.cursorIndex = 210 + stage - 1;
                                    this.busy = false;
                                    switchState(11);
                                } else {
                                    stage = 1;
                                    this.busy = true;
                                    switchState(36);
                                }
                                return;
                            }
                            case 44: {
                                if (this.playerName.length() == 0) {
                                    switchState(50);
                                    return;
                                }
                                this.labelA = this.playerName;
                                this.labelB = this.currentTitle;
                                this.audio.sendSecondPair(this.playerName, this.currentTitle);
                                this.audio.signalSend();
                                return;
                            }
                            case 45: {
                                this.fadingOut = true;
                                this.aiTurn = false;
                                if (inGame) {
                                    // A negative dragStartX means no stage was chosen yet, and
                                    // stage 1 is used.
                                    if (dragStartX < 0) {
                                        dragStartX = 1;
                                    }
                                    stage = dragStartX;
                                    this.cursorIndex = 210 + stage - 1;
                                    switchState(11);
                                } else {
                                    switchState(49);
                                }
                                return;
                            }
                            case 46: {
                                this.fadingOut = false;
                                this.aiTurn = true;
                                switchState(45);
                                return;
                            }
                            case 47: {
                                this.inGame = false;
                                switchState(1);
                                return;
                            }
                            case 52:
                            case 53: {
                                // The entry for the old setting is updated first, the flag is
                                // flipped, and then the entry for the new one is updated. The
                                // selection then shifts by one between the two adjacent entries.
                                this.helpMenu.setSlot(52, this.musicEnabled);
                                musicEnabled = !this.musicEnabled;
                                // This runs after the flag has flipped, so it sees the new music
                                // setting.
                                stopSound(currentMenu);
                                this.helpMenu.setSlot(53, this.musicEnabled);
                                if (musicEnabled == true) {
                                    this.helpMenu.index--;
                                } else {
                                    this.helpMenu.index++;
                                }
                                layoutMenu(helpMenu);
                                return;
                            }
                            case 54:
                            case 55: {
                                this.helpMenu.setSlot(54, this.playerTurn);
                                playerTurn = !this.playerTurn;
                                this.helpMenu.setSlot(55, this.playerTurn);
                                if (playerTurn == true) {
                                    this.helpMenu.index--;
                                } else {
                                    this.helpMenu.index++;
                                }
                                layoutMenu(helpMenu);
                                return;
                            }
                            case 81: {
                                this.baseIndex = 0;
                                this.audio.sendLongByteFlagged(this.baseIndex, (byte)4);
                                this.audio.signalSend();
                                return;
                            }
                            case 82: {
                                this.baseIndex = 0;
                                this.audio.sendLongAndByte(this.baseIndex, (byte)13);
                                this.audio.signalSend();
                                return;
                            }
                            case 83: {
                                this.axisY = 5;
                                this.levelTitle = this.playerName;
                                this.switchState(111);
                                return;
                            }
                            case 84: {
                                this.labelA = this.playerName;
                                this.labelB = this.currentTitle;
                                this.axisY = 1;
                                this.switchState(71);
                                return;
                            }
                            case 85: {
                                this.labelA = this.playerName;
                                this.labelB = this.currentTitle;
                                this.axisY = 2;
                                this.switchState(71);
                                return;
                            }
                            case 87: {
                                this.switchState(72);
                                return;
                            }
                            case 94: {
                                this.switchState(55);
                                return;
                            }
                            case 95: {
                                this.switchState(68);
                                return;
                            }
                            case 96: {
                                this.keepSelection = true;
                                this.switchState(54);
                                return;
                            }
                            case 97: {
                                this.audio.sendLongByteFlagged(this.baseIndex, (byte)4);
                                this.audio.signalSend();
                                return;
                            }
                            case 98: {
                                // The same confirmMenu2 index reads all three parallel tables, so
                                // it must stay below 15.
                                this.baseTime = this.detailKinds[confirmMenu2.index];
                                this.creditsText = this.menuLabels[confirmMenu2.index][0];
                                this.extraValue = this.menuLabels[confirmMenu2.index][1];
                                this.audio.sendLongCode12(this.durations[confirmMenu2.index]);
                                this.audio.signalSend();
                                return;
                            }
                            case 99: {
                                this.switchState(62);
                                return;
                            }
                            case 100: {
                                this.axisX = 51;
                                this.audio.sendString(this.menuLabels[confirmMenu2.index][0]);
                                this.audio.signalSend();
                                return;
                            }
                            case 101: {
                                this.keepSelection = true;
                                this.switchState(51);
                                return;
                            }
                            case 102: {
                                this.audio.sendCode8();
                                this.audio.signalSend();
                                return;
                            }
                            case 103: {
                                this.dead = false;
                                this.firstRun = true;
                                this.hintText = this.creditsText;
                                this.goldText = this.extraValue;
                                this.axisX = 69;
                                this.switchState(54);
                                return;
                            }
                            case 104: {
                                this.switchState(64);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
            case 32: {
                if (screenState == 22) {
                    this.switchState(5);
                    return;
                }
                if (screenState == 51) {
                    this.switchState(52);
                    return;
                }
                if (screenState == 71) {
                    // Names shorter than 3 characters are rejected with a message and the screen
                    // does not change.
                    if (this.labelA.length() < 3) {
                        startTransition(139, 71);
                        return;
                    }
                    this.switchState(61);
                    return;
                }
                break;
            }
            case 64: {
                if (screenState == 22) {
                    this.switchState(5);
                } else if ((screenState == 23) || (screenState == 101) || (screenState == 102)) {
                    this.switchState(22);
                }
                // Screens 51 and 53 leave through state 50. Leaving screen 20 also cancels the
                // active side's selection.
                if ((screenState != 51) && (screenState != 53)) {
                    if (screenState == 20) {
                        this.switchState(5);
                        this.sides[this.activeBuffer].deselect();
                        return;
                    }
                    if (screenState == 54) {
                        this.keepSelection = true;
                        this.switchState(this.axisX);
                        return;
                    }
                    if (screenState == 71) {
                        this.switchState(50);
                        return;
                    }
                    break;
                }
                this.switchState(50);
                return;
            }
            default: {
                break;
            }
        }
    }

    private void loadLevel() {
        // The resource path is built from the stage number, so stage 3 loads "/level3".
        loadLevel(new StringBuffer().append("/level").append(this.stage).toString());
        this.blink = true;
        this.mapPixelWidth = this.mapCols * 32;
        this.mapPixelHeight = this.mapRows * 32;
        // This is the map width in pixels less 240. A 10-column map gives 320 - 240 = 80, and any
        // map under 8 columns gives a negative value.
        this.lives = this.mapPixelWidth - 240;
        // This is the map height in pixels less 320. A 12-row map gives 384 - 320 = 64, and it
        // goes negative under 10 rows.
        this.maxViewY = this.mapPixelHeight - 320;
        this.marginTop = 32;
        this.marginLeft = 32;
        this.marginRight = 112;
        this.marginBottom = 144;
        this.cellWidth = 96;
        this.cellHeight = 96;
    }

    /**
     * Draws one map cell at pixel x, y. It draws an optional animated base, then the cell's own
     * tile image.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int tile = this.cellTypes[col][row];
        int frame = this.animFrame;
        // A negative cell value stores the tile id with its sign flipped and pins it to the
        // blinkFrame frame instead of the running animFrame. Tile 74 is pinned the same way.
        if (tile < 0) {
            tile = -tile;
            frame = this.blinkFrame;
        }
        if (tile == 74) {
            frame = this.blinkFrame;
        }
        int terrain;
        // The base layer is drawn first so the tile image sits on top of it. With frame 2 it uses
        // frames[72], and with the default blinkFrame of 4 it uses frames[74]. The frames array
        // therefore needs entries from 70 up to 70 plus the largest frame.
        if (((terrain = terrainClass(col, row)) == 3) || (terrain == 5) || (terrain == 4)) {
            graphics.drawImage(frames[70 + frame], x, y, (Graphics.TOP) | (Graphics.LEFT));
        }
        // Tiles 70 and 74 have no image of their own drawn. They show only through the base layer
        // above, when the terrain class allows it.
        if ((tile != 70) && (tile != 74)) {
            graphics.drawImage(frames[tile], x, y, (Graphics.TOP) | (Graphics.LEFT));
        }
    }

    private void drawMap(Graphics graphics) {
        // 9 columns by 12 rows of 32 px tiles, one more than fits, to cover the partial tile left
        // by the scroll offset. Near the map edge the count shrinks: with 20 columns and boardWidth
        // 400, firstColumn is 12 and columns is 8.
        int firstColumn = boardWidth / 32;
        int firstRow = boardHeight / 32;
        int columns = 9;
        int rows = 12;
        int offsetX = boardWidth % 32;
        int offsetY = boardHeight % 32;
        if (firstColumn + 9 >= mapCols) {
            columns = mapCols - firstColumn;
        }
        if (firstRow + 12 >= mapRows) {
            rows = mapRows - firstRow;
        }
        int tileY = 0;
        int tileX = 0;
        PlayerController player = sides[currentSquad];
        PlayerController active = sides[activeBuffer];
        // terrain and the outline of the selected unit's reach
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                drawTile(graphics, firstColumn + column, firstRow + row, tileX - offsetX, tileY - offsetY);
                // Both branches must advance tileY by one tile, or later rows land in the wrong
                // place.
                if (active.selectedIndex < 0) {
                    tileY += 32;
                } else {
                    // Reach outlines show only on the player's own turn. Red edges separate tiles
                    // below readyThreshold from unreached ones (limit 0 accepts any value of -1). Green
                    // edges separate tiles at or beyond readyThreshold from those below it. markAt
                    // returns -1 off the map, so the map border also gets an edge.
                    if (cellCosts[firstColumn + column][firstRow + row] > -1 && activeBuffer == currentSquad) {
                        int limit;
                        if (cellCosts[firstColumn + column][firstRow + row] < pieces[sides[activeBuffer].selectedIndex].readyThreshold) {
                            graphics.setColor(16711680);
                            limit = 0;
                        } else {
                            graphics.setColor(24576);
                            limit = pieces[sides[activeBuffer].selectedIndex].readyThreshold;
                        }
                        if (markAt(firstColumn + column - 1, firstRow + row) < limit) {
                            graphics.drawLine(tileX - offsetX, tileY - offsetY, tileX - offsetX, tileY - offsetY + 32 - 1);
                        }
                        if (markAt(firstColumn + column + 1, firstRow + row) < limit) {
                            graphics.drawLine(tileX + 32 - offsetX - 1, tileY - offsetY, tileX + 32 - offsetX - 1, tileY - offsetY + 32 - 1);
                        }
                        if (markAt(firstColumn + column, firstRow + row - 1) < limit) {
                            graphics.drawLine(tileX - offsetX, tileY - offsetY, tileX + 32 - offsetX - 1, tileY - offsetY);
                        }
                        if (markAt(firstColumn + column, firstRow + row + 1) < limit) {
                            graphics.drawLine(tileX - offsetX, tileY - offsetY + 32 - 1, tileX - offsetX + 32 - 1, tileY - offsetY + 32 - 1);
                        }
                    }
                    tileY += 32;
                }
            }
            // tileY is left at 0 after this loop, so the fog pass can reuse it.
            tileY = 0;
            tileX += 32;
        }
        // fog of war
        int fogX = 0;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (player.visited[firstColumn + column][firstRow + row] != 0) {
                    // Anchor 20 is TOP|LEFT. The fog image starts 4 px up and left, so
                    // neighbouring fog images overlap.
                    graphics.drawImage(frames[127], fogX - offsetX - 4, tileY - offsetY - 4, 20);
                }
                tileY += 32;
            }
            tileY = 0;
            fogX += 32;
        }
        // fallen units
        for (int index = pieceCount - 1; index >= 0; index--) {
            Piece unit;
            if (index != active.selectedIndex && (unit = pieces[index]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                int imageIndex = 115;
                if (unit.phase == 0) {
                    imageIndex = 207;
                }
                graphics.drawImage(frames[imageIndex], unit.pixelX - boardWidth + 16, unit.pixelY - boardHeight + 16, 3);
            }
        }
        PlayerController opponent = player.opponent();
        for (int marker = 19; marker >= 0; marker--) {
            drawMarker(graphics, player, marker, firstColumn, firstRow, columns, rows);
            if (opponent.reachable[marker]) {
                drawMarker(graphics, opponent, marker, firstColumn, firstRow, columns, rows);
            }
        }
        // living units
        for (int index = pieceCount - 1; index >= 0; index--) {
            Piece unit;
            if (!(unit = pieces[index]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                if (unit.phase == 0) {
                    if (unit.doing) {
                        graphics.drawImage(frames[unit.reloadTicks + Piece.directionFrames[unit.direction]], unit.pixelX - boardWidth + 16, unit.pixelY - boardHeight + 16, 3);
                    } else if (unit.moving) {
                        // walkFrame is shared and advances once per moving unit drawn, so several
                        // walkers in one frame step the cycle faster.
                        if (++walkFrame > 3) {
                            walkFrame = 0;
                        }
                        graphics.drawImage(frames[unit.reloadTicks + Piece.frameStarts[unit.direction >> 1] + walkFrame], unit.pixelX - boardWidth + 16, unit.pixelY - boardHeight + 16, 3);
                    } else {
                        graphics.drawImage(frames[unit.reloadTicks + unit.facing], unit.pixelX - boardWidth + 16, unit.pixelY - boardHeight + 16, 3);
                    }
                } else {
                    graphics.drawImage(frames[unit.reloadTicks + unit.facing], unit.pixelX - boardWidth + 16, unit.pixelY - boardHeight + 16, 3);
                }
                if (activeBuffer == currentSquad && unit.side == currentSquad && !unit.moving) {
                    if (unit.active && index != player.selectedIndex) {
                        graphics.drawImage(frames[114], unit.pixelX - boardWidth + 32, unit.pixelY - boardHeight, 24);
                    }
                    // The selected unit blinks: drawn when cursorPulse is 0 or 2, hidden on 1.
                    if (index == player.selectedIndex && cursorPulse % 2 == 0) {
                        graphics.drawImage(frames[113], unit.pixelX - boardWidth + 32, unit.pixelY - boardHeight, 24);
                    }
                }
            }
        }
        // health bars: background, then each side's colour
        graphics.setColor(0);
        for (int index = pieceCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, 31);
        }
        graphics.setColor(172);
        // Side 0 units fill indices 0 up to its unitCount, side 1 starts at its startIndex, and
        // units from maxParticles up to pieceCount get the grey colour.
        for (int index = sides[0].unitCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11272192);
        for (int index = sides[1].startIndex; index < sides[1].startIndex + sides[1].unitCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11184810);
        for (int index = maxParticles; index < pieceCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        for (int sideIndex = 0; sideIndex <= 1; sideIndex++) {
            PlayerController side;
            if ((side = sides[sideIndex]).direction >= 0) {
                int screenX = side.pixelX + 16 - boardWidth;
                int screenY = side.pixelY + 16 - boardHeight;
                if (side.step > 0) {
                    if (side.direction == 1) {
                        graphics.drawImage(frames[123], screenX, screenY, 3);
                    } else {
                        graphics.drawImage(frames[122], screenX + 1, screenY, 3);
                    }
                } else if (side.direction == 1) {
                    graphics.drawImage(frames[126], screenX, screenY, 3);
                } else {
                    graphics.drawImage(frames[125], screenX, screenY, 3);
                }
            }
        }
        // attack range of the highlighted or selected unit
        if ((keyMask & 0x80) != 0 && activeBuffer == currentSquad) {
            int unitIndex;
            if ((unitIndex = this.attackIndex) < 0) {
                unitIndex = sides[activeBuffer].selectedIndex;
            }
            Piece unit;
            if (unitIndex >= 0 && !(unit = pieces[unitIndex]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                int range = unit.range;
                graphics.setColor(16711680);
                for (int index = 0; index < maxParticles; index++) {
                    Piece target;
                    if (index != unitIndex && !(target = pieces[index]).dead && unit.side != target.side && player.visited[target.tileX][target.tileY] == 0
                            && unit.canAttack(target)) {
                        drawTargetMark(graphics, target.pixelX, target.pixelY);
                    }
                }
                // The circle is centred on the unit's tile centre: range 2 gives a radius of 64
                // px.
                int radius = range * 32;
                graphics.drawArc(unit.pixelX - boardWidth + 16 - radius, unit.pixelY - boardHeight + 16 - radius, radius + radius, radius + radius, 0, 360);
            }
        }
        graphics.setColor(16777215);
        // The target mark of mode 2 shows even on the opponent's turn; the other modes only on the
        // player's turn.
        if (activeBuffer == currentSquad || cursorMode == 2) {
            switch (cursorMode) {
                case 0:
                    break;
                case 2:
                    graphics.setColor(16711680);
                    drawTargetMark(graphics, cellWidth, cellHeight);
                    break;
                case 3:
                    if (++effectFrame > 3) {
                        effectFrame = 0;
                    }
                    // effectFrame runs 0 to 3, so each of images 131 and 132 shows for two frames.
                    graphics.drawImage(frames[131 + effectFrame / 2], cellWidth - boardWidth + 16, cellHeight - boardHeight + 16, 3);
                    break;
                default:
                    {
                        // four pulsing corner brackets around the cursor tile
                        int screenX = cellWidth - boardWidth;
                        int screenY = cellHeight - boardHeight;
                        graphics.drawLine(screenX - cursorPulse, screenY - cursorPulse, screenX + 8 - cursorPulse, screenY - cursorPulse);
                        graphics.drawLine(screenX - cursorPulse, screenY - cursorPulse, screenX - cursorPulse, screenY - cursorPulse + 8);
                        graphics.drawLine(screenX - cursorPulse, screenY + cursorPulse + 32, screenX + 8 - cursorPulse, screenY + cursorPulse + 32);
                        graphics.drawLine(screenX - cursorPulse, screenY + cursorPulse + 32, screenX - cursorPulse, screenY + cursorPulse - 8 + 32);
                        graphics.drawLine(screenX + cursorPulse + 32, screenY - cursorPulse, screenX + 32 - 8 + cursorPulse, screenY - cursorPulse);
                        graphics.drawLine(screenX + cursorPulse + 32, screenY - cursorPulse, screenX + 32 + cursorPulse, screenY - cursorPulse + 8);
                        graphics.drawLine(screenX + cursorPulse + 32, screenY + cursorPulse + 32, screenX + 32 - 8 + cursorPulse, screenY + 32 + cursorPulse);
                        graphics.drawLine(screenX + cursorPulse + 32, screenY + cursorPulse + 32, screenX + 32 + cursorPulse, screenY + cursorPulse + 32 - 8);
                        break;
                    }
            }
        }
        if (bonusActive >= 0 && activeBuffer == currentSquad) {
            graphics.drawImage(overlayImage, 240, 280, 24);
            // Two digits, ones then tens: 27 shows 7 at x 227 and 2 at x 215.
            drawNumber(graphics, (long) (bonusValue % 10), 227, 284, 4);
            drawNumber(graphics, (long) (bonusValue / 10), 215, 284, 4);
        }
    }

    private void drawMarker(Graphics graphics, PlayerController side, int index, int firstColumn, int firstRow, int columns, int rows) {
        if (!side.available[index]) {
            byte column = side.positions[index][0];
            byte row = side.positions[index][1];
            // Markers outside the drawn tile window are skipped.
            if (column >= firstColumn && column < firstColumn + columns && row >= firstRow && row < firstRow + rows) {
                graphics.drawImage(frames[124], tileToPixelX(column) - boardWidth + 16, tileToPixelY(row) - boardHeight + 16, 3);
            }
        }
    }

    private void drawHealthBar(Graphics graphics, PlayerController viewer, int index, int width) {
        Piece unit;
        if (!(unit = pieces[index]).dead && viewer.visited[unit.tileX][unit.tileY] == 0) {
            if (width < 0) {
                // Scales health to 31 px: 5 of 10 health gives 15 px.
                width = 31 * unit.health / unit.maxHealth;
            }
            graphics.fillRect(unit.pixelX - boardWidth + 1, unit.pixelY - boardHeight - 3, width, 3);
        }
    }

    private void drawTargetMark(Graphics graphics, int x, int y) {
        graphics.drawImage(frames[134], x - boardWidth + 16, y - boardHeight + 16, 3);
    }

    private void setHeldKeys(short keys) {
        // The XOR holds every key that changed, released ones included, so a direction just let go
        // stays in moveDirs until updateCursorScroll snaps it to a tile.
        addScrollKeys((short) (this.inputFlags ^ keys));
        // A value of 15 or less holds only the four direction bits, which puts the cursor back
        // into bracket mode.
        if (keys <= 15) {
            cursorMode = 1;
        }
        this.inputFlags = keys;
    }

    private void updateCursorScroll() {
        // Cycles 0, 1, 2, changing every 150 ms; at time 1000 it gives 1000 / 150 = 6, and 6 % 3 =
        // 0.
        cursorPulse = (int) (clockMillis / 150L % 3L);
        if ((moveDirs & 0xf) != 0) {
            if ((moveDirs & 1) != 0) {
                cellWidth -= 10;
            } else if ((moveDirs & 2) != 0) {
                cellWidth += 10;
            }
            if ((moveDirs & 4) != 0) {
                cellHeight -= 10;
            } else if ((moveDirs & 8) != 0) {
                cellHeight += 10;
            }
            scrollTo(cellWidth, cellHeight);
            // once the keys are released, stop near a tile edge and snap to it
            if (moveDirs != inputFlags) {
                if (cellWidth % 32 < 10 && moveDirs != 0) {
                    moveDirs &= ~1;
                    moveDirs &= ~2;
                    cellWidth = tileToPixelX(pixelToTileX(cellWidth));
                }
                if (cellHeight % 32 < 10 && moveDirs != 0) {
                    moveDirs &= ~4;
                    moveDirs &= ~8;
                    cellHeight = tileToPixelY(pixelToTileY(cellHeight));
                }
            }
            if (moveDirs == 0) {
                // Called only once both axes have stopped.
                updateSelection();
            }
        }
    }

    private void addScrollKeys(short keys) {
        moveDirs |= (short) (keys & 0xf);
        // Opposite directions exclude each other; the newest press wins. The early return skips
        // the down check exactly as an else would.
        if ((keys & 1) != 0) {
            moveDirs &= ~2;
        } else if ((keys & 2) != 0) {
            moveDirs &= ~1;
        }
        if ((keys & 4) != 0) {
            moveDirs &= ~8;
            return;
        }
        if ((keys & 8) != 0) {
            moveDirs &= ~4;
        }
    }

    public final void scrollTo(int x, int y) {
        cellWidth = x;
        cellHeight = y;
        // The cursor is clamped first, then the view scrolls to keep it inside the margins, then
        // the scroll is clamped.
        cellWidth = clampCursorX(cellWidth);
        cellHeight = clampCursorY(cellHeight);
        if (cellWidth - boardWidth < marginLeft) {
            boardWidth = cellWidth - marginLeft;
        }
        if (cellWidth > boardWidth + marginRight) {
            boardWidth = cellWidth - marginRight;
        }
        if (cellHeight - boardHeight < marginTop) {
            boardHeight = cellHeight - marginTop;
        }
        if (cellHeight > boardHeight + marginBottom) {
            boardHeight = cellHeight - marginBottom;
        }
        boardWidth = clampScrollX(boardWidth);
        boardHeight = clampScrollY(boardHeight);
    }

    /**
     * Moves at most step px per axis toward the tile and lands on it once within step. With cursor
     * 0, target 64 and step 24 it goes 24, 48, then 64. Returns true on arrival.
     */
    public final boolean stepToward(int column, int row, int step) {
        int targetX = tileToPixelX(column);
        int targetY = tileToPixelY(row);
        int directionX = signum(targetX - cellWidth);
        int directionY = signum(targetY - cellHeight);
        int x = cellWidth + step * directionX;
        int y = cellHeight + step * directionY;
        if (Math.abs(targetX - x) <= step) {
            x = targetX;
        }
        if (Math.abs(targetY - y) <= step) {
            y = targetY;
        }
        scrollTo(x, y);
        if (targetX == x && targetY == y) {
            return true;
        }
        return false;
    }

    private int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
        // Keeps the whole 32 px cursor tile on the map.
        if (x > mapPixelWidth - 32) {
            return mapPixelWidth - 32;
        }
        return x;
    }

    private int clampCursorY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > mapPixelHeight - 32) {
            return mapPixelHeight - 32;
        }
        return y;
    }

    private int clampScrollX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > lives) {
            return lives;
        }
        // In-range values are rounded up to even: 33 becomes 34.
        return x + x % 2;
    }

    private int clampScrollY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxViewY) {
            return maxViewY;
        }
        return y + y % 2;
    }

    public final int clampCol(int column) {
        if (column < 0) {
            return 0;
        }
        if (column >= mapCols) {
            return mapCols - 1;
        }
        return column;
    }

    public final int clampRow(int row) {
        if (row < 0) {
            return 0;
        }
        if (row >= mapRows) {
            return mapRows - 1;
        }
        return row;
    }

    public static int tileToPixelX(int column) {
        return column * 32;
    }

    public static int tileToPixelY(int row) {
        return row * 32;
    }

    public static int pixelToTileX(int x) {
        return x / 32;
    }

    public static int pixelToTileY(int y) {
        return y / 32;
    }

    public final int tileToScreenX(int column) {
        return column * 32 - boardWidth;
    }

    public final int tileToScreenY(int row) {
        return row * 32 - boardHeight;
    }

    public static int snapToTileX(int x) {
        return x / 32 * 32;
    }

    public static int snapToTileY(int y) {
        return y / 32 * 32;
    }

    public final int cursorColumn() {
        return cellWidth / 32;
    }

    public final int cursorRow() {
        return cellHeight / 32;
    }

    public final boolean inBounds(int column, int row) {
        if (column >= 0 && column < mapCols && row >= 0 && row < mapRows) {
            return true;
        }
        return false;
    }

    // flood fill: turns connected water tiles into their frozen variants
    public final void fillLit(int column, int row) {
        if (terrainClass(column, row) != 5) {
            return;
        }
        switch (cellTypes[column][row]) {
            case 17:
                cellTypes[column][row] = 20;
                break;
            case 18:
                cellTypes[column][row] = 21;
                break;
            case 19:
                cellTypes[column][row] = 22;
                break;
            default:
                break;
        }
        fillLit(column + 1, row);
        fillLit(column - 1, row);
        fillLit(column, row - 1);
        fillLit(column, row + 1);
    }

    // thaws the ice, then removes units and markers left standing on water
    public final void refreshTile(int column, int row) {
        // Thawing must come first so units and markers on the now-open water are found. Every
        // drowned unit goes through the active side's killUnit, whoever owns it.
        thawIce(column, row);
        for (int index = 0; index < pieceCount; index++) {
            if (terrainClass(pieces[index].tileX, pieces[index].tileY) == 5) {
                sides[activeBuffer].killUnit(pieces[index]);
            }
        }
        for (int sideIndex = 0; sideIndex < sides.length; sideIndex++) {
            for (int marker = 0; marker < 20; marker++) {
                if (!sides[sideIndex].available[marker] && terrainClass(sides[sideIndex].positions[marker][0], sides[sideIndex].positions[marker][1]) == 5) {
                    sides[sideIndex].available[marker] = true;
                }
            }
        }
    }

    private void thawIce(int column, int row) {
        if (terrainClass(column, row) != 4) {
            return;
        }
        switch (cellTypes[column][row]) {
            case 20:
                cellTypes[column][row] = 17;
                break;
            case 21:
                cellTypes[column][row] = 18;
                break;
            case 22:
                cellTypes[column][row] = 19;
                break;
            default:
                break;
        }
        thawIce(column - 1, row);
        thawIce(column + 1, row);
        thawIce(column, row - 1);
        thawIce(column, row + 1);
    }

    // terrain type for the active side; 6 when the tile is off the map or blocked
    public final int cellStatus(int column, int row, boolean checkUnits) {
        if (inBounds(column, row)) {
            if (sides[activeBuffer].isReachable(column, row)) {
                return 6;
            }
            if (sides[activeBuffer].opponent().isReachableWith(column, row, sides[activeBuffer].team)) {
                return 6;
            }
            if (checkUnits && pieceAt(column, row) != null) {
                return 6;
            }
            return terrainClass(column, row);
        }
        return 6;
    }

    private int terrainClass(int column, int row) {
        if (!inBounds(column, row)) {
            return 6;
        }
        int tile;
        // Math.abs makes negative tile codes map like positive ones. Codes outside 17 to 100 give
        // 6.
        if ((tile = Math.abs(cellTypes[column][row])) >= 17 && tile <= 19) {
            return 5;
        }
        if (tile >= 20 && tile <= 22) {
            return 4;
        }
        if (tile >= 23 && tile <= 32) {
            return 0;
        }
        if (tile >= 33 && tile <= 34) {
            return 0;
        }
        if (tile >= 35 && tile <= 38) {
            return 7;
        }
        if (tile >= 39 && tile <= 49) {
            return 1;
        }
        if (tile >= 50 && tile <= 76) {
            return 3;
        }
        if (tile >= 77 && tile <= 87) {
            return 2;
        }
        if (tile >= 88 && tile <= 95) {
            return 9;
        }
        if (tile >= 96 && tile <= 100) {
            return 10;
        }
        return 6;
    }

    public final Piece pieceAt(int column, int row) {
        for (int index = 0; index < pieceCount; index++) {
            Piece unit;
            // With accepting, units under the active side's fog are not found. The lowest live
            // index wins.
            if (!(unit = pieces[index]).dead && column == unit.tileX && row == unit.tileY && (!accepting || sides[activeBuffer].visited[column][row] == 0)) {
                return unit;
            }
        }
        return null;
    }

    public final void resetMarks() {
        for (int column = mapCols - 1; column >= 0; column--) {
            for (int row = mapRows - 1; row >= 0; row--) {
                // -1 marks a tile as unreached; drawMap treats anything above -1 as reachable.
                cellCosts[column][row] = -1;
            }
        }
    }

    public final byte markAt(int column, int row) {
        if (inBounds(column, row)) {
            return cellCosts[column][row];
        }
        return -1;
    }

    /**
     * Reads five bytes: type, column, row, facing, id (place takes them in that order). Owner 2 is not registered with a side.
     */
    private void readUnit(DataInputStream stream, int index, byte owner) throws Exception {
        byte unitType = stream.readByte();
        byte column = stream.readByte();
        byte row = stream.readByte();
        byte health = stream.readByte();
        byte facing = stream.readByte();
        pieces[index].place(column, row, unitType, health, owner, facing);
        if (owner != 2) {
            sides[owner].floodFill(column, row, pieces[index].attackBase);
        }
        // Flags each type used on the map; the array holds 12 stepIndex values.
        loadedUnitTypes[pieces[index].stepIndex] = 1;
    }

		private void loadLevel(String filename)
		{
			// init data
			for (int i = loadedUnitTypes.length - 1; i >= 0; i--)
			{
				loadedUnitTypes[i] = 0;
			}
			gameData.resetStates();

			try
			{
				// read from map
				InputStream inputstream = getClass().getResourceAsStream(filename);
				DataInputStream datainputstream = new DataInputStream(inputstream);
				mapCols = datainputstream.readByte();
				mapRows = datainputstream.readByte();
				{
					// draw background tiles
					Graphics offscreengraphics = backBuffer.getGraphics();
					offscreengraphics.setColor(0x6A6652);
					offscreengraphics.fillRect(0, 0, 200, 200);
					for (int y = 0; y < mapRows; y++)
					{
						for (int x = 0; x < mapCols; x++)
						{
							// tile codes are stored shifted by assetStart
							cellTypes[x][y] = datainputstream.readByte();
							// A stored code keeps its sign and moves away from zero by assetStart:
							// with assetStart 17, 3 becomes 20, -3 becomes -20 and 0 becomes 17.
							// The compound assignment narrows to byte, so stored codes above 110
							// wrap negative.
							if (cellTypes[x][y] < 0)
							{
								cellTypes[x][y] -= assetStart;
							}
							else
							{
								cellTypes[x][y] += assetStart;
							}
							// -1 marks a cell as not reached. spreadCost only writes into -1 cells
							// or cells holding less, and selectCell refuses -1 cells.
							cellCosts[x][y] = -1;

							int type = terrainClass(x, y);
							int drawingTile;
							switch (type)
							{
								default:
								case 0:
									drawingTile = 103;
									break;
								case 7:
									drawingTile = 104;
									break;
								case 2:
									drawingTile = 102;
									break;
								case 5:
									drawingTile = 112;
									break;
								case 1:
									drawingTile = 109;
									break;
								case 3:
									drawingTile = 111;
									break;
								case 10:
									drawingTile = 110;
									break;
								case 4:
									drawingTile = 101;
									break;
							}
							// Tiles are 10 pixels square, so the 200 by 200 fill covers a map of
							// up to 20 by 20 cells.
							offscreengraphics.drawImage(frames[drawingTile], x * 10, y * 10, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// read units
				pieceCount = datainputstream.readByte();
				// The piece array is laid out by side: [0, side2Count) belongs to side 0, the next
				// side3Count to side 1, and the rest up to pieceCount are neutral side 2. The byte
				// after the counts is read and ignored.
				byte selfSide2Count = datainputstream.readByte();
				byte selfSide3Count = datainputstream.readByte();
				datainputstream.readByte();
				sides[0].start(0, selfSide2Count, (short) 0, busy || fadingOut);
				if (fadingOut)
				{
					enemySquad.start(selfSide2Count, selfSide3Count, (short) 1, true);
					sides[1] = enemySquad;
				}
				else
				{
					gameData.start(selfSide2Count, selfSide3Count, (short) 1);
					sides[1] = gameData;
					if (!aiTurn && busy)
					{
						sides[0].gold = 0;
					}
				}
				// config demo unit
				if (demoMode)
				{
					sides[selectedLevel].flagBits = (short) currentLevel;
					sides[selectedLevel].gold = Integer.parseInt(scoreText);
					sides[selectedLevel].opponent().flagBits = (short) flags;
				}
				exchangeSlots();
				// read config for each unit
				int ally = 0;
				for (; ally < selfSide2Count; ally++)
				{
					readUnit(datainputstream, ally, (byte) 0);
				}
				UnitAi units1 = null;
				if (!fadingOut)
				{
					units1 = (UnitAi) sides[1];
				}
				for (; ally < selfSide2Count + selfSide3Count; ally++)
				{
					readUnit(datainputstream, ally, (byte) 1);
					// sides[1] was started at selfSide2Count, so slot counts from 0 for the second
					// side's units.
					int slot = ally - sides[1].startIndex;
					if (!fadingOut)
					{
						units1.units[slot] = pieces[ally];
					}
					// The ten state bytes are read even when fadingOut, so the record layout does
					// not depend on that mode.
					for (int variable = 0; variable < 10; variable++)
					{
						gameData.states[slot][variable] = datainputstream.readByte();
					}
				}
				// maxParticles counts only the two playing sides; neutral pieces read below are
				// never scanned by findNextPiece.
				maxParticles = ally;
				if (!fadingOut)
				{
					// This runs only after every unit of the second side has been stored in
					// units1.units.
					units1.loadUnits();
				}
				for (; ally < pieceCount; ally++)
				{
					readUnit(datainputstream, ally, (byte) 2);
				}
				byte deployableSpaces = datainputstream.readByte();
				for (int i = 0; i < deployableSpaces; i++)
				{
					sides[1].positions[i][0] = datainputstream.readByte();
					sides[1].positions[i][1] = datainputstream.readByte();
					sides[1].available[i] = false;
				}
				// passive flags of the first side
				for (int i = 0; i < 3; i++)
				{
					if (datainputstream.readByte() != 0)
					{
						sides[0].passives[i] = true;
					}
					else
					{
						sides[0].passives[i] = false;
					}
				}
				// passive flags of the second side
				for (int i = 0; i < 3; i++)
				{
					if (datainputstream.readByte() != 0)
					{
						sides[1].passives[i] = true;
					}
					else
					{
						sides[1].passives[i] = false;
					}
				}
				if (!fadingOut)
				{
					// The two cursor bytes are read only when the second side has passive 1 or 2
					// set.
					if (sides[1].passives[1] || sides[1].passives[2])
					{
						units1.cursorX = (byte) datainputstream.readByte();
						units1.cursorY = (byte) datainputstream.readByte();
					}
				}
				gemCount = datainputstream.readByte();
				group1Size = group1Count = 0;
				// 1 reads a piece-id list, 2 reads the list and four more bytes, 3 reads only the
				// four bytes. Any other value reads nothing and leaves both groups empty.
				switch (gemCount)
				{
					case 1:
					{
						group1Count = datainputstream.readByte();
						group1Size = datainputstream.readByte();
						for (int i = 0; i < group1Size; i++)
						{
							inventory[i] = datainputstream.readByte();
						}
						break;
					}
					case 2:
					{
						group1Count = datainputstream.readByte();
						group1Size = datainputstream.readByte();
						for (int i = 0; i < group1Size; i++)
						{
							inventory[i] = datainputstream.readByte();
						}
						enemyKind = datainputstream.readByte();
						enemySpeed = datainputstream.readByte();
						bulletKind = datainputstream.readByte();
						bulletSpeed = datainputstream.readByte();
						break;
					}
					case 3:
					{
						enemyKind = datainputstream.readByte();
						enemySpeed = datainputstream.readByte();
						bulletKind = datainputstream.readByte();
						bulletSpeed = datainputstream.readByte();
						break;
					}
				}
				// An id with no matching piece gives index -1, and the lookup throws. These ids
				// must be resolved before the second group reuses inventory.
				for (int i = 0; i < group1Size; i++)
				{
					enemies[i] = pieces[findPieceIndex(inventory[i])];
				}
				bossPhase = datainputstream.readByte();
				group2Size = bossHp = 0;
				switch (bossPhase)
				{
					case 1:
					{
						bossHp = datainputstream.readByte();
						group2Size = datainputstream.readByte();
						for (int i = 0; i < group2Size; i++)
						{
							inventory[i] = datainputstream.readByte();
						}
						break;
					}
					case 2:
					{
						bossHp = datainputstream.readByte();
						group2Size = datainputstream.readByte();
						for (int i = 0; i < group2Size; i++)
						{
							inventory[i] = datainputstream.readByte();
						}
						group2X = datainputstream.readByte();
						ammo = datainputstream.readByte();
						fuel = datainputstream.readByte();
						group2H = datainputstream.readByte();
						break;
					}
				}
				for (int i = 0; i < group2Size; i++)
				{
					bullets[i] = pieces[findPieceIndex(inventory[i])];
				}
				// Entry 0 is a fixed entry written here, so the file count is one less than
				// nextSpawn. With 25 rows, the file may list at most 24 entries.
				nextSpawn = datainputstream.readByte() + 1;
				doorTable[0][0] = -1;
				doorTable[0][1] = 1;
				doorTable[0][2] = 223;
				for (int i = 1; i < nextSpawn; i++)
				{
					doorTable[i][0] = datainputstream.readByte();
					doorTable[i][1] = datainputstream.readByte();
					doorTable[i][2] = datainputstream.readByte();
				}
				// Index 1 is the first entry read from the file. drawStatusBar chooses its icon
				// from this row.
				cachedWidth = 1;
				cachedHeight = -1;
				inputstream.close();
			}
			catch (Exception exception)
			{
			}
			return;
		}

		/**
		 * Scans from the end, so a duplicated id resolves to its highest index. Returns -1 when no
		 * piece matches.
		 */
		public final int findPieceIndex(byte id)
		{
			for (int i = pieceCount - 1; i >= 0; i--)
			{
				if (pieces[i].owner == id) return i;
			}
			return -1;
		}

		public final boolean selectCell(int x, int y)
		{
			// -1 means the path is empty. The path starts at the chosen cell and climbs toward the
			// moving piece's own cell, which holds the largest remaining cost.
			pathLength = -1;
			if (cellCosts[x][y] != -1)
			{
				pathLength++;
				pathBuffer[pathLength][0] = (byte) x;
				pathBuffer[pathLength][1] = (byte) y;
				return extendPath(pathBuffer[pathLength]);
			}
			return false;
		}

		/**
		 * Steps to the neighbour with the highest remaining cost above this cell's and continues from there.
		 */
		private boolean extendPath(byte[] cell)
		{
			byte directionMode = -1;
			int nextScreenState = 0;
			byte cellZ = cellCosts[cell[0]][cell[1]];
			// Only the even-indexed entries of Piece.directionOffsets are tried. A neighbour must beat
			// this cell strictly, so the walk stops at the top cell. On a tie the higher offset
			// wins.
			for (int offset = Piece.directionOffsets.length - 2; offset >= 0; offset -= 2)
			{
				byte cellValue;
				if ((cellValue = markAt(cell[0] + Piece.directionOffsets[offset][0], cell[1] + Piece.directionOffsets[offset][1])) > directionMode && cellValue > cellZ)
				{
					directionMode = cellValue;
					nextScreenState = offset;
				}
			}
			if (directionMode != -1)
			{
				pathLength++;
				pathBuffer[pathLength][0] = (byte) (cell[0] + Piece.directionOffsets[nextScreenState][0]);
				pathBuffer[pathLength][1] = (byte) (cell[1] + Piece.directionOffsets[nextScreenState][1]);
				return extendPath(pathBuffer[pathLength]);
			}
			return false;
		}

		/**
		 * Spreads the remaining movement points of lastMovedPiece from (x, y) into cellCosts.
		 */
		private void spreadCost(int x, int y)
		{
			// Flood fill of remaining movement points. A cell is revisited only when a strictly
			// larger remainder reaches it, so the recursion ends. For example, reach 30 over cells
			// costing 10 leaves 20, 10 and then 0.
			short initialCost = cellCosts[x][y];
			for (int direction = Piece.directionOffsets.length - 2; direction >= 0; direction -= 2)
			{
				int nx = x + Piece.directionOffsets[direction][0];
				int ny = y + Piece.directionOffsets[direction][1];
				int value;
				byte orig;
				if (inBounds(nx, ny) && (value = initialCost - cellCost(lastMovedPiece, nx, ny)) >= 0 &&
						((orig = cellCosts[nx][ny]) == -1 || orig < value))
				{
					cellCosts[nx][ny] = (byte) value;
					spreadCost(nx, ny);
				}
			}
		}

		/**
		 * Opens the action menu for the piece when it can act, then marks the cells it can reach.
		 * 
		 * @param currentUnit
		 */
		public final void movePiece(Piece currentUnit)
		{
			if (demoMode && battlePhase == 2) return;
			// Menu items 35 to 38 are disabled for each missing ability. The menu opens only when
			// at least one ability is present.
			if (activeBuffer == currentSquad && !sides[activeBuffer].inputReceived)
			{
				boolean canDo = false;
				boolean tempBoolean2 = currentUnit.canMoveAny();
				boardOption.setSlot(38, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.canUseSkillAny();
				boardOption.setSlot(37, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.canHealAny();
				boardOption.setSlot(35, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.canAttackAny();
				boardOption.setSlot(36, !tempBoolean2);
				if (tempBoolean2) canDo = true;

				if (canDo)
				{
					this.currentPiece = currentUnit;
					layoutMenu(boardOption);
					switchState(20);
				}
			}
			int tx = pixelToTileX(currentUnit.pixelX);
			int ty = pixelToTileY(currentUnit.pixelY);
			// The piece's cell starts with the full reach. Earlier values left in cellCosts are
			// not cleared here and can block overwriting where they are equal or higher.
			cellCosts[tx][ty] = (byte) currentUnit.actionPoints;
			accepting = true;
			lastMovedPiece = currentUnit;
			spreadCost(tx, ty);
			accepting = false;
		}

		private void setCell(int x, int y, byte value)
		{
			if (inBounds(x, y))
			{
				cellCosts[x][y] = value;
			}
		}

		public final int getCost(int x, int y)
		{
			return getCostAt(x, y, true);
		}

		public final int getCostAt(int x, int y, boolean flag)
		{
			// Terrain classes not listed keep the default of 10. 1000 marks a cell that cannot be
			// entered.
			int costValue = 10;
			switch (cellStatus(x, y, flag))
			{
				case 0:
				{
					costValue = 10;
					break;
				}
				case 1:
				{
					costValue = 0;
					break;
				}
				case 2:
				{
					costValue = 20;
					break;
				}
				case 4:
				{
					costValue = 5;
					break;
				}
				case 3:
				case 5:
				case 10:
				{
					costValue = 100;
					break;
				}
				case 6:
				case 7:
				case 8:
				case 9:
				{
					costValue = 1000;
					break;
				}
			}
			return costValue;
		}

		private int cellCost(Piece piece, int x, int y)
		{
			return applyCost(piece, getCost(x, y));
		}

		public static int applyCost(Piece piece, int cellCost)
		{
			if (cellCost == 1000)
			{
				return 1000;
			}
			int value;
			// A piece.cost of 10 leaves the cost unchanged, and the result never drops below 10. For
			// example, cost 20 with piece.cost 5 gives 25, and cost 0 with piece.cost 15 gives 10.
			if ((value = 10 + cellCost - piece.cost) < 10)
			{
				return 10;
			}
			return value;
		}

		private void drawStatusBar(Graphics graphics)
		{
			drawPanel(graphics, 0, 220, 240, 90, 4);
			if (doorTable[cachedWidth][1] == 1)
			{
				graphics.drawImage(buttonImage2, 10, 227,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage(iconImage, 230, 227,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		private void drawGridFrame(Graphics graphics, int x, int y, int width, int height)
		{
			int realWidth = width - 10;
			for (int k = 10; k < realWidth; k += 50)
			{
				graphics.drawImage(frames[9], x + k, y, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(frames[6], x, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(frames[8], x + width, y, Graphics.TOP | Graphics.RIGHT);
			int realHeight = height - 19;
			for (int k = 9; k < realHeight; k += 50)
			{
				graphics.drawImage(frames[4], x, y + k, Graphics.TOP | Graphics.LEFT);
			}
			realHeight = height - 19;
			for (int k = 9; k < realHeight; k += 50)
			{
				graphics.drawImage(frames[4], x + width, y + k, Graphics.TOP
						| Graphics.RIGHT);
			}

			graphics.drawImage(buttonImage, 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
			// This clip is the board area inside the frame. layoutBoard centres maps in the same
			// 224 by 292 area.
			graphics.setClip(8, 9, 224, 292);
		}

		private void drawFrame(Graphics graphics, int x, int y, int width, int height)
		{
			// reset the clip to the whole screen
			graphics.setClip(0, 0, 240, 320);
			// border corners
			graphics.drawImage(frames[6], x, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(frames[5], x, y + height + 0, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(frames[8], x + width + 0, y, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(frames[7], x + width + 0, y + height + 0, Graphics.BOTTOM | Graphics.RIGHT);
			// border top/bottom
			int realWidth;
			int realHeight;
			// Each edge is clipped to its own strip so that the 50-pixel edge tiles cannot paint
			// over the corners. The interior below is tiled in 22-pixel steps.
			graphics.setClip(x + 10, y + 0, width - 20, 9);
			realWidth = width - 10;
			for (int k = 10; k < realWidth; k += 50)
			{
				graphics.drawImage(frames[9], x + k, y, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(x + 10, y + height - 9, width - 20, 9);
			realWidth = width - 10;
			for (int k = 10; k < realWidth; k += 50)
			{
				graphics.drawImage(frames[2], x + k, y + height + 0, Graphics.BOTTOM | Graphics.LEFT);
			}
			// border left/right
			graphics.setClip(x + 0, y + 9, 8, height - 18);
			realHeight = height - 9;
			for (int k = 9; k < realHeight; k += 50)
			{
				graphics.drawImage(frames[4], x, y + k, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(x + width - 8, y + 9, 8, height - 18);
			realHeight = height - 9;
			for (int k = 9; k < realHeight; k += 50)
			{
				graphics.drawImage(frames[4], x + width + 0, y + k, Graphics.TOP | Graphics.RIGHT);
			}
			// fill the interior
			graphics.setClip(x + 8, y + 9, width - 16, height - 18);
			int realX = x + width - 8;
			for (int px = x + 8; px < realX; px += 22)
			{
				int realY = y + height - 9;
				for (int py = y + 9; py < realY; py += 22)
				{
					graphics.drawImage(frames[3], px, py, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		private void drawPanel(Graphics graphics, int x, int y, int width, int height, int align)
		{
			drawFrame(graphics, x, y, width, height);
			if (align == 1)
			{
				drawLines(graphics, x + width / 2, y + 17, 1);
			}
			else
			{
				drawLines(graphics, x + 10, y + 17, 4);
			}
			// The clip is reset so the two markers can be drawn on the border. The top marker
			// shows while clock is above 0, and the bottom one while clock is below maxProgress.
			graphics.setClip(0, 0, 240, 320);
			if (clock > 0)
			{
				graphics.drawImage(frames[1], x + width - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
			}
			if (clock < maxProgress)
			{
				graphics.drawImage(frames[0], x + width - 10, (y + height - 10), Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		private void drawLabel(Graphics graphics, int unit, int centerX, int centerY)
		{
			int unitWidth = lineWidth(unit);
			int unitHeight = this.camY;
			drawFrame(graphics, centerX - unitWidth / 2 - 12, centerY - unitHeight / 2 - 12, unitWidth + 24, unitHeight + 24);
			drawGlyph(graphics, unit, centerX - unitWidth / 2, centerY - unitHeight / 2, 4);
		}

		public final void drawPieceInfo(Graphics graphics, int centerX, int centerY)
		{
			int realWidth = panelWidth;
			int realHeight = textHeight();
			drawFrame(graphics, centerX - realWidth / 2 - 10, centerY - realHeight / 2 - 12, realWidth + 20, realHeight + 24);
			drawWrappedLines(graphics, centerX, centerY - realHeight / 2, 0, labelWidth, 1);
		}

		public final void updateSelection()
		{
			int tileX = pixelToTileX(cellWidth);
			int tileY = pixelToTileY(cellHeight);
			PlayerController playerSet;
			int selectedIndex = (playerSet = sides[activeBuffer]).selectedIndex;
			attackIndex = -1;
			// Later checks override this: 65 when no unit is ready, and 59 whenever an attackable
			// target exists.
			int scanDirection = 58;
			for (int i = 0; i < pieceCount; i++)
			{
				Piece piece;
				// A piece on a cell where visited is nonzero for the current squad is ignored, as
				// if the cell were empty.
				if (!(piece = pieces[i]).dead && piece.tileX == tileX && piece.tileY == tileY && sides[currentSquad].visited[tileX][tileY] == 0)
				{
					attackIndex = i;
					break;
				}
			}
			if (selectedIndex >= 0)
			{
				if (attackIndex >= 0)
				{
					byte side;
					// side 2 is neutral
					if ((side = pieces[attackIndex].side) != activeBuffer && side != 2)
					{
						if (pieces[selectedIndex].canAttack(pieces[attackIndex])) // this is used to determine the cursor color
						{
							cursorMode = 2;
						}
						else
						{
							cursorMode = 3;
						}
					}
					else
					{
						cursorMode = 1;
					}
				}
				else
				{
					// When no piece is here and the cell is reached, cursorMode keeps its previous
					// value.
					if (markAt(tileX, tileY) == -1)
					{
						cursorMode = 3;
					}
				}
			}
			else
			{
				cursorMode = 1;
			}
			if (playerSet.nextReadyUnit(selectedIndex) < 0 && (!demoMode || battlePhase == 1))
			{
				scanDirection = 65;
			}
			// findNextPiece checks its start index first, so a target that is still valid stays
			// selected. The loop then counts the targets, wrapping once until it comes back to
			// bonusActive.
			bonusActive = findNextPiece(bonusActive);
			bonusValue = 0;
			int loopStartingIndex = bonusActive;
			if (bonusActive >= 0)
			{
				do
				{
					bonusValue++;
					loopStartingIndex = findNextPiece(loopStartingIndex - 1);
				}
				while (bonusActive != loopStartingIndex);
				if (!demoMode || battlePhase != 2)
				{
					scanDirection = 59;
				}
			}
			if (screenState == 5 && (activeBuffer != 1 || fadingOut) && !playerSet.replaying)
			{
				actionCode = scanDirection;
			}
		}

		private int findNextPiece(int startIndex)
		{
			int selectedIndex;
			if ((selectedIndex = sides[activeBuffer].selectedIndex) < 0)
			{
				return -1;
			}
			int i = 0;
			do
			{
				// The search walks backwards, wraps once to maxParticles - 1, and checks at most
				// maxParticles pieces.
				if (startIndex < 0)
				{
					startIndex = maxParticles - 1;
				}
				Piece nextPiece = pieces[startIndex];
				if (pieces[selectedIndex].side != nextPiece.side && !nextPiece.dead && sides[currentSquad].visited[nextPiece.tileX][nextPiece.tileY] == 0
						&& pieces[selectedIndex].canAttack(nextPiece))
				{
					return startIndex;
				}
				startIndex--;
				i++;
			}
			while (i < maxParticles);
			return -1;
		}

		private void drawBoard(Graphics graphics, int cellSize, int originX, int originY)
		{
			graphics.setColor(0x6A6652);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(backBuffer, originX, originY, Graphics.TOP | Graphics.LEFT);
			drawGridFrame(graphics, 0, 0, 240, 320);
			for (int side = 0; side <= 1; side++)
			{
				// A side's marker is skipped when its direction is negative. The other side's
				// marker is also skipped when it sits on a cell where visited is nonzero for the
				// current squad.
				if (sides[side].direction < 0 || side != currentSquad && sides[currentSquad].visited[sides[side].cellX][sides[side].cellY] != 0)
				{
					continue;
				}
				graphics.drawImage(frames[106 + sides[side].step + side], originX + cellSize * sides[side].cellX, originY + cellSize * sides[side].cellY, Graphics.TOP | Graphics.LEFT);
				if (side == currentSquad)
				{
					if (side == 0)
					{
						graphics.setColor(255);
					}
					else
					{
						graphics.setColor(0xFF0000);
					}
					int markX = originX + cellSize * pixelToTileX(sides[currentSquad].targetCellX);
					int markY = originY + cellSize * pixelToTileY(sides[currentSquad].targetCellY);
					graphics.drawLine(markX, markY, markX + cellSize, markY + cellSize);
					graphics.drawLine(markX + cellSize, markY, markX, markY + cellSize);
				}
			}

			for (int index = 0; index < pieceCount; index++)
			{
				if (sides[currentSquad].visited[pieces[index].tileX][pieces[index].tileY] != 0 || pieces[index].dead)
				{
					continue;
				}

				if (pieces[index].side == 0)
				{
					// 255 is pure blue: side 0 is blue, side 1 red and neutral pieces grey.
					graphics.setColor(255);
				}
				else if (pieces[index].side == 1)
				{
					graphics.setColor(0xFF0000);
				}
				else
				{
					graphics.setColor(0xBBBBBB);
				}
				if (index == sides[activeBuffer].selectedIndex)
				{
					// The selected piece grows by cursorPulse on every side around its cell.
					graphics.fillArc(originX + cellSize * pieces[index].tileX - cursorPulse, originY + cellSize * pieces[index].tileY - cursorPulse, (cellSize - 1) + cursorPulse + cursorPulse, (cellSize - 1)
							+ cursorPulse + cursorPulse, 0, 360);
				}
				else
				{
					graphics.fillArc(originX + cellSize * pieces[index].tileX, originY + cellSize * pieces[index].tileY, cellSize - 1, cellSize - 1, 0, 360);
				}
			}
		}

		private void layoutBoard()
		{
			if (cursor > 0)
			{
				// Centres the map in the 224-pixel board width. For example, 12 columns give (224
				// - 120) / 2 = 52.
				offsetX = (224 - 10 * mapCols) >> 1;
			}
			else
			{
				offsetX = boardWidth * cursor / lives;
			}
			if (cameraY > 0)
			{
				offsetY = (292 - 10 * mapRows) >> 1;
			}
			else
			{
				offsetY = boardHeight * cameraY / maxViewY;
			}
		}

    /**
     * Keeps exactly one record: every existing record is deleted before the new one is added. The
     * write order here must match loadGame field for field.
     */
    private void saveGame(String name) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(angle);
            out.writeInt(cachedWidth);
            out.writeInt(activeBuffer);
            out.writeInt(hits);

            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    int type;
                    // Only cells whose terrain class is 4 or 5 are stored, as (col, row, type).
                    // The list is ended by -666, which can never be a column index.
                    if ((type = this.terrainClass(col, row)) == 4 || type == 5) {
                        out.writeInt(col);
                        out.writeInt(row);
                        out.writeByte(cellTypes[col][row]);
                    }
                }
            }

            // end marker of the changed-cell list
            out.writeInt(-666);
            out.writeShort(sides[0].flagBits);
            out.writeShort(sides[1].flagBits);

            int side;
            for (side = 0; side < 2; side++) {
                out.writeInt(sides[side].startIndex);
                out.writeInt(sides[side].unitCount);
                out.writeInt(sides[side].selectedIndex);
                out.writeBoolean(sides[side].busy);
                int col;
                // Column-major order, the same order loadGame reads it in.
                for (col = 0; col < mapCols; col++) {
                    for (int row = 0; row < mapRows; row++) {
                        out.writeByte(sides[side].visited[col][row]);
                    }
                }

                // Always 20 position slots per side, whatever unitCount is.
                for (col = 0; col < 20; col++) {
                    out.writeByte(sides[side].positions[col][0]);
                    out.writeByte(sides[side].positions[col][1]);
                    out.writeBoolean(sides[side].available[col]);
                    out.writeBoolean(sides[side].reachable[col]);
                }

                out.writeInt(sides[side].moveSteps);
                out.writeInt(sides[side].direction);
                out.writeBoolean(sides[side].attackPending);
                out.writeInt(sides[side].cellX);
                out.writeInt(sides[side].cellY);
                out.writeInt(sides[side].pixelX);
                out.writeInt(sides[side].pixelY);
                out.writeInt(sides[side].targetCellX);
                out.writeInt(sides[side].targetCellY);
                out.writeInt(sides[side].step);
                out.writeInt(sides[side].cooldown);
                out.writeInt(sides[side].state);
                out.writeInt(sides[side].nextState);
            }

            // Pieces are written in their current array order. loadGame relies on each piece's
            // owner to put it back in the same slot.
            for (side = 0; side < pieceCount; side++) {
                out.writeByte(pieces[side].owner);
                out.writeInt(pieces[side].tileX);
                out.writeInt(pieces[side].tileY);
                out.writeInt(pieces[side].typeId);
                out.writeInt(pieces[side].health);
                out.writeInt(pieces[side].maxHealth);
                out.writeInt(pieces[side].side);
                out.writeInt(pieces[side].actionPoints);
                out.writeBoolean(pieces[side].active);
                out.writeByte(pieces[side].direction);
                out.writeBoolean(pieces[side].dead);
            }

            // The gold and AI-state block exists only when fadingOut is false. A save can only be
            // read back while fadingOut has the same value.
            if (!fadingOut) {
                out.writeInt(sides[0].gold);
                UnitAi ai;
                (ai = (UnitAi) sides[1]).resetAllStates();

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        out.writeByte(ai.states[unit][p]);
                    }
                }
            }

            out.writeInt(cellWidth);
            out.writeInt(cellHeight);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
            selectedIndex = -1;
            dragStartX = -1;
            return;
        }
    }

    /**
     * Reads the single record written by saveGame. If reading fails partway, the fields read so
     * far keep their new values, and the rest keep their old ones.
     */
    private void loadGame(String name) {
        gameData.resetStates();
        System.gc();

        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            angle = in.readInt();
            cachedWidth = in.readInt();
            activeBuffer = in.readInt();
            hits = in.readInt();

            int col;
            // -666 ends the changed-cell list. Other cells keep whatever cellTypes already holds.
            while ((col = in.readInt()) != -666) {
                int row = in.readInt();
                cellTypes[col][row] = in.readByte();
            }

            sides[0].flagBits = in.readShort();
            sides[1].flagBits = in.readShort();
            this.exchangeSlots();
            // Recomputed as the sum of both sides' unitCount, e.g. 7 + 9 = 16.
            maxParticles = 0;

            int side;
            for (side = 0; side < 2; side++) {
                sides[side].startIndex = in.readInt();
                sides[side].unitCount = in.readInt();
                maxParticles += sides[side].unitCount;
                sides[side].selectedIndex = in.readInt();
                sides[side].busy = in.readBoolean();

                for (int cellCol = 0; cellCol < mapCols; cellCol++) {
                    for (int cellRow = 0; cellRow < mapRows; cellRow++) {
                        sides[side].visited[cellCol][cellRow] = in.readByte();
                    }
                }

                for (int index = 0; index < 20; index++) {
                    sides[side].positions[index][0] = in.readByte();
                    sides[side].positions[index][1] = in.readByte();
                    sides[side].available[index] = in.readBoolean();
                    sides[side].reachable[index] = in.readBoolean();
                }

                sides[side].moveSteps = in.readInt();
                sides[side].direction = in.readInt();
                sides[side].attackPending = in.readBoolean();
                sides[side].cellX = in.readInt();
                sides[side].cellY = in.readInt();
                sides[side].pixelX = in.readInt();
                sides[side].pixelY = in.readInt();
                sides[side].targetCellX = in.readInt();
                sides[side].targetCellY = in.readInt();
                sides[side].step = in.readInt();
                sides[side].cooldown = in.readInt();
                sides[side].state = in.readInt();
                sides[side].nextState = in.readInt();
            }

            Object placeholder = null;

            for (side = 0; side < pieceCount; side++) {
                int slot;
                // move the saved piece into the slot it had when saved
                if ((slot = this.findPieceIndex(in.readByte())) != side) {
                    Piece tmp = pieces[side];
                    pieces[side] = pieces[slot];
                    pieces[slot] = tmp;
                    slot = side;
                }

                pieces[slot].tileX = in.readInt();
                pieces[slot].tileY = in.readInt();
                // Pixel positions are not stored. They are derived again from the cell.
                pieces[slot].pixelX = tileToPixelX(pieces[slot].tileX);
                pieces[slot].pixelY = tileToPixelY(pieces[slot].tileY);
                pieces[slot].typeId = in.readInt();
                pieces[slot].loadType(pieces[slot].typeId);
                pieces[slot].health = in.readInt();
                pieces[slot].maxHealth = in.readInt();
                pieces[slot].side = (byte) in.readInt();
                pieces[slot].actionPoints = in.readInt();
                pieces[slot].active = in.readBoolean();
                pieces[slot].setFacing(in.readByte());
                pieces[slot].dead = in.readBoolean();
            }

            if (!fadingOut) {
                sides[0].gold = in.readInt();

                UnitAi ai = (UnitAi) sides[1];

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        ai.states[unit][p] = in.readByte();
                    }
                }
            }

            cellWidth = in.readInt();
            cellHeight = in.readInt();
            resetMarks();
            if (fadingOut) {
                // With fadingOut set, the restored activeBuffer chooses the squad. Otherwise play
                // resumes with squad 0.
                currentSquad = activeBuffer;
            } else {
                currentSquad = 0;
            }

            scrollTo(cellWidth, cellHeight);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
            return;
        }
    }

    /**
     * The y argument is an anchor (8 RIGHT, 4 LEFT), and it is ORed with 32 (BOTTOM). The icon
     * therefore sits on y = 318, 2 px above the bottom of the 320-px screen. Code 69 and unknown
     * codes draw nothing.
     */
    private void drawCardIcon(Graphics graphics, int x, int y, int code) {
        switch (code) {
            case 58:
            case 59:
            case 61:
                graphics.drawImage(frames[16], x, 318, y | 32);
                return;
            case 60:
            case 64:
            case 67:
            case 68:
                graphics.drawImage(frames[13], x, 318, y | 32);
                return;
            case 62:
                graphics.drawImage(frames[12], x, 318, y | 32);
                return;
            case 63:
            case 66:
                graphics.drawImage(frames[14], x, 318, y | 32);
                return;
            case 69:
            default:
                return;
            case 65:
                graphics.drawImage(frames[11], x, 318, y | 32);
                return;
            case 70:
                graphics.drawImage(frames[10], x, 318, y | 32);
        }
    }

    private void drawCardIcons(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // 57 means no icon in that corner.
        if (rightSoftKey != 57) {
            this.drawCardIcon(graphics, 238, 8, rightSoftKey);
        }

        if (actionCode != 57) {
            this.drawCardIcon(graphics, 2, 4, actionCode);
        }

    }

    /**
     * Stages 2 to 8 continue to state 54, and stage 2 gets a transition first. Passing stage 8
     * goes to state 44.
     */
    private void nextStage() {
        ++stage;
        ++cursorIndex;
        blink = false;
        if (stage <= 8) {
            dead = true;
            firstRun = false;
            flags = sides[0].flagBits;
            currentLevel2 = sides[0].gold;
            goldText = String.valueOf(currentLevel2);
            hintText = readText(129);
            axisX = 11;
            if (stage == 2) {
                startTransition(158, 54);
                return;
            }

            this.switchState(54);
            return;
        }

        paused = true;
        this.switchState(44);
    }

    /**
     * Realizing and prefetching here keeps start() quick later. If creation itself fails, null is
     * returned. If a later step fails, the player is returned only partly prepared.
     */
    private Player createPlayer(String path, String type) {
        Player player = null;

        try {
            InputStream resourceAsStream;
            (player = Manager
                    .createPlayer(
                            resourceAsStream = this.getClass()
                                    .getResourceAsStream(path), type)).realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception ex) {
        }

        return player;
    }

    /**
     * Starts sound 7 unless sound 0 is the current sound and already playing. A slot whose
     * player could not be created is null and plays nothing.
     */
    private void ensureMusic() {
        if (currentMenu != 0 || sounds[currentMenu] == null
                || sounds[currentMenu].getState() != Player.STARTED) {
            playSound(7);
        }
    }

    /**
     * Indices of 12 or more play nothing. redraw is set on every call, so until something clears
     * it, later calls neither play nor vibrate.
     */
    public final void playSound(int soundIndex) {
        if (musicEnabled && !redraw
                && soundIndex < 12) {
            stopSound(this.currentMenu);
            this.currentMenu = soundIndex;

            try {
                sounds[this.currentMenu].setMediaTime(0L);
                sounds[this.currentMenu].setLoopCount(1);
            } catch (Exception ex) {
            }

            try {
                sounds[this.currentMenu].start();
            } catch (Exception ex) {
            }
        }

        // Vibration follows playerTurn, not musicEnabled, so it works with sound off.
        if (playerTurn && (soundIndex == 8) && !redraw) {
            try {
                GameMIDlet.display.vibrate(350);
            } catch (Exception ex) {
            }
        }

        redraw = true;
    }

    private void stopSound(int index) {
        try {
            // Slots whose player creation failed are null.
            if (sounds[index] != null) {
                sounds[index].stop();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The level marker is set before saving, so a failed save has already reset it to -1 by the
     * time saveOptions runs.
     */
    private void saveLevel() {
        if (this.fadingOut) {
            dragStartX = stage;
            this.saveGame("MultiPlLevel");
        } else {
            selectedIndex = stage;
            this.saveGame("CompanyLevel");
        }

        this.saveOptions();
    }

    /**
     * Runs one loading step per call and returns the step to run next. frameIndex accumulates as a
     * progress amount.
     */
    private int runLoadStep(int step) {
        switch (step) {
            case 0:
                // Step 0 loads images until the clock passes lastTick, so one call does not stall
                // the frame. The clock is refreshed after each image.
                while (clockMillis < lastTick) {
                    if (loadIndex < assetStart) {
                        frameIndex = (int) (frameIndex + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        clockMillis = System.currentTimeMillis();
                    } else {
                        try {
                            background = Image.createImage("/splash.png");
                            iconImage = Image.createImage("/face1.png");
                            buttonImage2 = Image.createImage("/face2.png");
                            buttonImage = Image.createImage("/panel.png");
                            timerIcon = Image.createImage("/tpanel.png");
                            overlayImage = Image.createImage("/epanel.png");
                        } catch (Exception ex) {
                        }

                        // The panel images are loaded at most once, because the step changes at
                        // the same moment.
                        step = 1;
                        frameIndex += 400;
                        break;
                    }
                }
                break;
            case 1:
                this.loadOptions();
                paused = true;

                // Any failure in this block skips the rest of it, but loading still advances to
                // step 2.
                try {
                    this.loadFont("/text.res",
                            Image.createImage("/font_image.png"), 30, "/chars.txt");

                    InputStream resourceAsStream = this.getClass()
                            .getResourceAsStream("/url.txt");
                    StringBuffer buffer = new StringBuffer();
                    // skip the byte-order mark, then read little-endian UTF-16 up to a line break or space
                    resourceAsStream.read();
                    resourceAsStream.read();

                    int first;
                    int second;
                    while (((first = resourceAsStream.read()) != -1)
                            && ((second = resourceAsStream.read()) != -1)) {
                        // Joins two bytes as little-endian, e.g. 0x41, 0x00 gives 0x0041 'A'. An
                        // odd trailing byte is dropped.
                        second = second << 8 | first & 0xFF;
                        if ((second == 10) || (second == 13) || (second == 32)) {
                            break;
                        }

                        buffer.append((char) second);
                    }

                    audio.url = buffer.toString();
                    resourceAsStream.close();
                    System.gc();
                    String appProperty = ((MIDlet) GameMIDlet.instance)
                            .getAppProperty("MIDlet-Version");
                    int temp = 0;
                    int length = appProperty.length();

                    int j;
                    // Finds the first zero in glyph line 181. If the line has no zero, the index
                    // runs past its end and the rest of the block is skipped.
                    for (j = 0; glyphData[181][temp] != 0; ++temp) {
                    }

                    // append the version as glyph indices after the existing text
                    for (int k = 0; k < length; ++k) {
                        char charAt = appProperty.charAt(k);

                        // A version character missing from charTable leaves its slot unchanged.
                        for (j = 0; j < charTotal; ++j) {
                            if (charTable[j] == charAt) {
                                glyphData[181][temp + k] = (byte) j;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                step = 2;
                frameIndex += 300;
                break;
            case 2:
                boardPanel = new Menu(8, 26);
                this.layoutMenu(boardPanel);
                step = 3;
                frameIndex += 400;
                break;
            case 3:
                boardOption = new Menu(5, 34);
                footerPanel = new Menu(4, 39);
                this.layoutMenu(footerPanel);
                aboutMenu = new Menu(5, 43);
                infoPanel = new Menu(6, 283);
                this.layoutMenu(infoPanel);
                boardFrame = new Menu(14, 275);
                helpMenu = new Menu(5, 52);
                // Each pair gets opposite flags, one from playerTurn and one from musicEnabled.
                helpMenu.setSlot(54, !playerTurn);
                helpMenu.setSlot(55, playerTurn);
                helpMenu.setSlot(52, !musicEnabled);
                helpMenu.setSlot(53, musicEnabled);
                this.layoutMenu(helpMenu);
                helpMenu.index = helpMenu.size - 1;
                creditsMenu = new Menu(4, 89);
                // Options 89 to 91 map to difficulty 0 to 2. Only the current difficulty gets
                // false.
                for (int option = 0; option < 3; option++) {
                    creditsMenu
                            .setSlot(89 + option, difficulty != option);
                }
                gameOverMenu = new Menu(5, 17);
                confirmMenu = new Menu(4, 22);
                backOption = new Menu(4, 48);
                this.layoutMenu(backOption);
                gameMenu = new Menu(8, 9);
                this.layoutMenu(gameMenu);
                buttonPanel = new Menu(8, 81);
                confirmMenu2 = new Menu(15, 0);
                battleMenu = new Menu(15, 0);
                helpOption = new Menu(5, 97);
                dialogMenu = new Menu(3, 102);
                aboutOption = new Menu(3, 94);
                step = 4;
                frameIndex += 400;
                break;
            case 4:
                // Loads one sound per call, so the loading screen keeps updating between files.
                if (currentMenu < 12) {
                    sounds[currentMenu] = this.createPlayer("/" + currentMenu
                            + (currentMenu < 3 ? ".mid" : ".wav"),
                            currentMenu < 3 ? "audio/midi" : "audio/x-wav");
                    ++currentMenu;
                    frameIndex += 400;
                } else {
                    // Sets a 5000 ms deadline, counted from when loading finishes.
                    splashEndTime = System.currentTimeMillis() + 5000L;
                    this.switchState(3);
                }
        }

        return step;
    }

    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        this.drawFrame(graphics, x, y, w, h);
        int labelY = y + 15 + camY;
        // State 44 has no title glyph, and its text is not shifted by camY.
        if (this.screenState != 44) {
            // The title glyph follows the stage, e.g. stage 3 uses glyph 277.
            int glyphX = 275 + stage - 1;
            if (this.screenState == 103) {
                glyphX = 208;
            } else if (this.screenState == 55) {
                glyphX = 105 + bitIndex;
            }

            this.drawGlyph(graphics, glyphX, 120, y + camY, 1);
        } else {
            labelY = y + 15;
        }

        this.drawLines(graphics, x + 10, labelY, 4);
        graphics.setClip(0, 0, 240, 320);
        if (this.screenState != 44) {
            graphics.drawLine(20, y + camY + camY + 1, 220, y + camY + camY + 1);
        }

        if (clock > 0) {
            // Anchor 24 is TOP|RIGHT and anchor 40 is BOTTOM|RIGHT. Both images sit 10 px inside
            // the panel corners.
            graphics.drawImage(frames[1], x + w - 10, y + 10, 24);
        }

        if (clock < maxProgress) {
            graphics.drawImage(frames[0], x + w - 10, y + h - 10, 40);
        }

    }

    private void drawNameEntry(Graphics graphics) {
        this.drawFrame(graphics, 0, 0, 240, 320);
        this.drawGlyph(graphics, lifeTimer, 120, 65, 1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(20, 80, 200, 20);
        graphics.setColor(12303291);
        // blinking cursor
        if ((clockMillis / 500L) % 2L == 0L) {
            // The text occupies 4 cells of camX width starting at 120 - 4*camX, and the cursor
            // sits just after the last character. For example, with camX 8 and one character, the
            // text starts at 88 and the cursor at 96.
            graphics.fillRect(120 - ((4 - inputBuffer.length()) * (0 + camX)),
                    85, camX, camY);
        }

        this.drawText(graphics, inputBuffer.toString(), 120 - (4 * (0 + camX)),
                85, 4);
        // In state 2 a row shows the choices for the selected key, 8 px apart. The entry at
        // menuCursor2 is highlighted.
        if (inputState == 2) {
            int set = menuSelected;

            for (int index = 0; index < keypadTable[set].length; index++) {
                if ((menuCursor2) == index) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(10 + (8 * index), 10, camX, camY);
                }

                this.drawText(graphics, keypadTable[set][index],
                        10 + (8 * index), 10, 4);
            }
        }

    }

	// Handles the response code read from the connection's buffer
	private void handleMessage()
	{
		debugMode = false;
		ByteBuffer buffer;
		(buffer = audio.readBuffer).position = 0;

		// The position is reset first, so the response code is always the first byte of the buffer
		// and each case reads its fields from byte 1 on.
		switch ( buffer.readByte() )
		{
			case  0:
			{
				if ( demoMode && battlePhase == 1 )
				{
					lastSyncTime = clockMillis;
				}

				// Sets a deadline 60 seconds after the current clock.
				lastPollTime = clockMillis + 60000L;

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
					confirmMenu2.setSlot( index, false );
					++index;
				}

				// The total and end stamp follow the rows, so the rows must be read first.
				long total = buffer.readLong( 8 );
				endStamp = buffer.readLong( 8 );
				// With baseIndex 20 and 10 rows, the range reads "21-30".
				labelB = new StringBuffer().append( String.valueOf( baseIndex + 1L ) ).append( "-" ).append( String.valueOf( baseIndex + (long) comboTimer ) ).append( readText( 131 ) ).append( total ).toString();

				for ( int emptySlot = comboTimer ; emptySlot < 15 ; emptySlot++ )
				{
					confirmMenu2.setSlot( emptySlot, true );
				}

				confirmMenu2.page = 13;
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
				lastPollTime = clockMillis;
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

					confirmMenu2.setSlot( index, false );
				}

				for ( int emptySlot = comboTimer ; emptySlot < 15 ; emptySlot++ )
				{
					confirmMenu2.setSlot( emptySlot, true );
				}

				confirmMenu2.page = 4;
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
					update();
				}

				break;
			}

			case 28:
			{
				lastPollTime = clockMillis;
				break;
			}

			case 29:
			{
				update();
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
				lastPollTime = clockMillis;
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

				keepSelection = true;
				switchState( 54 );

				break;
			}

			case 34:
			{
				lastSyncTime = clockMillis;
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

		returnState = lockId;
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

				gameMenu.setSlot( 10, true );

				for ( int index = pieceCount - 1 ; index >= 0 ; index-- )
				{
					Piece piece;
					if ( ! (piece = pieces[index]).dead )
					{
						piece.active = true;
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
				gameMenu.setSlot( 10, true );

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

				gameMenu.setSlot( 10, false );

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
			battleMenu.setSlot(index, false);
			// A clear bit shows the name with its price, or is hidden on a first run. A set bit
			// shows "+name" with "-", or a plain name on a first run.
			if ((mask >> index & 1) == 0) {
				if (!firstRun) {
					levelLabels[index][0] = new StringBuffer().append(" ")
						.append(readText(105 + index)).toString();
					levelLabels[index][1] = String.valueOf(PlayerController.priceTable[index]);
				} else {
					battleMenu.setSlot(index, true);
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
			battleMenu.setSlot(index, true);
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

		// Both sides decode before either is marked, so each applyModifiers gets the other side's
		// decoded flags.
		player.decodeFlags();
		other.decodeFlags();

		// Each side is updated with the other side's flags
		player.applyModifiers( other.flags );
		other.applyModifiers( player.flags );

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
		drawText( canvas, remainingText, 230, 52, 8 );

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
		textLength = stream.readShort();

		glyphData = new byte[textLength][];
		glyphSizes = new short[textLength][1];

		for ( int entry = 0; entry < textLength; entry++ )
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

		int entryCount = textLength;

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
