/*
 * Runs a turn-based tile strategy game on a 240x320 canvas: a loop thread calls handleKeyChanges
 * and tick about every 62 ms, then repaints, and paint draws whatever screenState selects.
 * switchState is the gate for every screen change; it runs leave work for the old screen and enter
 * work for the new one, and sets soft keys and menus. Key callbacks fold key codes into the
 * keyMask bitmask, which handleKeyChanges compares with keysPrev to find presses. Levels, saves
 * and options come from resources and record stores; online replies from httpThread set
 * responseReady and are decoded by handleMessage at the next tick. Text is drawn from a glyph font
 * set up by loadFont.
 */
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
    /**
     * Seeded from the wall clock when the class loads, so each run gets a different sequence;
     * randomInt draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Static copy of the wall clock, refreshed at the top of each pass of run and after each image
     * in load step 0. Timing checks in tick, paint and the online logic read this value, so they
     * all see one time within a tick.
     */
    public static long clockMillis;
    /**
     * Board origin offsets for the minimap screens, computed by layoutBoard: centred when the
     * board fits, otherwise shifted in proportion to scrollX and scrollY.
     */
    public int minimapOffsetX;
    public int minimapOffsetY;
    /**
     * Room left beside the minimap board, which is drawn at 10 px per tile inside a 224 x 292
     * area; set on entering screens 28 and 32.
     */
    public int minimapSpareWidth;
    public int minimapSpareHeight;
    /**
     * While true, main menu entry 26 is disabled and tick sends no periodic online requests. It is
     * set when a game ends or is abandoned, and cleared when leaving screen 4.
     */
    public boolean noGameToResume;
    /**
     * Set when play should resume from a record store save instead of starting fresh; leaving
     * screen 4 loads the save and tick then goes straight to play and clears the flag.
     */
    public boolean continuingSavedGame = false;
    /**
     * Stage of the last single-player save, or -1 for none; a failed saveGame puts it back to -1,
     * and saveOptions persists it.
     */
    public int savedCampaignStage = -1;
    /**
     * Grows only in the enter work of screen 40; screen 24 needs it above 0 to enable entry 46,
     * and screen 45 enables that many stage entries.
     */
    public int highestStageWon = 0;
    public int savedMultiplayerStage = -1;
    /**
     * One-based stage number. loadLevel reads "/level" plus this number, and the briefing and
     * title text ids are derived from it as 210 + stage - 1 and 275 + stage - 1.
     */
    public int stage = 1;
    /**
     * Text id laid out as the briefing on screens 11 and 33; nextStage steps it along with stage.
     */
    public int briefingTextId = 0;
    /**
     * loadedSize is the byte total of the images below assetStart, loaded on screen 2; loadTotal
     * is the denominator of the progress bar and gauge needle, so it must be non-zero whenever
     * paint divides by it.
     */
    public int loadedSize;
    public int loadTotal;
    /**
     * Set by pause and cleared by resume; run does not tick while it is set.
     */
    public boolean loopPaused = false;

    // Thread for the game loop
    public Thread gameThread = null;

    // Timestamp of the next game tick
    public long nextTickTime;
    /**
     * Time at which the splash screen 3 gives way to the main menu: 5000 ms after the last sound
     * player is created.
     */
    public long splashEndTime;

    // Current screen state
    public int screenState;
    /**
     * Holds the screen that was current before the last switchState, except when leaving screen 1,
     * where it receives the requested screen; screen 30 moves on to it once the slide-out ends.
     */
    public int nextState;
    /**
     * Exclusive end index of the image range the loading screens pull from resources.pak, one
     * image per tick.
     */
    public int loadEndIndex;

    // Offsets and lengths of images within resources.pak
    private long[][] loadSegments;

    // Number of images in resources.pak
    public short imageCount;

    // Images loaded from resources.pak
    public Image[] frames;
    /**
     * splashImage is shown by screens 2 and 19 and dropped on entering 3; background is the
     * backdrop behind most menus, released on entering screen 44 and loaded again when leaving it.
     */
    public Image splashImage;
    public Image background;
    public Image campaignEndImage;
    public Image bottomPanelImage;
    public Image rightFaceImage;
    public Image leftFaceImage;
    public Image targetPanelImage;
    public Image timerIcon;
    /**
     * One shared stream into resources.pak; loadImages seeks on it forward by skipping and
     * backward by reopening, with loadIndex recording where it stands.
     */
    private InputStream resourceStream;
    /**
     * Index of the next image the stream would deliver; loadImages sets it to startIndex + count
     * before reading, so even a failed read moves it on.
     */
    public int loadIndex;

    // Total size of all images in resources.pak
    public int resourceTotal;
    /**
     * Running progress amount: image byte lengths plus fixed steps per load stage. After the
     * images, steps 0 to 4 add 400 + 300 + 400 + 400 + 12 * 400 = 6300, which stays within the
     * 6400 added to loadTotal.
     */
    public int loadProgress = 0;
    /**
     * Both flags live in the options record; playSound starts nothing while musicEnabled is false,
     * and vibration runs only while vibrationEnabled is true.
     */
    public boolean musicEnabled = true;
    public boolean vibrationEnabled = true;
    /**
     * Must stay declared before delayMs, whose initializer reads it: 25 * 1000 = 25000 ms.
     * Declared after, it would still be 0 there, giving 15000. Valid values are 0..2 to index
     * pollIntervalSeconds.
     */
    public byte pollIntervalIndex = 1;

    // Online poll intervals in seconds, indexed by pollIntervalIndex
    public static byte[] pollIntervalSeconds = {15, 25, 40};
    /**
     * Bitmask of keys held right now, built by keyPressed and keyReleased from keyBits. Bits 1, 2,
     * 4 and 8 are the four directions, the higher bits single keys; handleKeyChanges reads it once
     * per tick.
     */
    public short keyMask;
    /**
     * keyMask as it stood at the end of the last handleKeyChanges that saw a change; XOR with
     * keyMask gives the keys that changed since then.
     */
    public short keysPrev;
    /**
     * Two controllers indexed by side number. sides[0] is created on screen 2, and loadLevel puts
     * secondPlayerSide into sides[1] in multiplayer and aiSide otherwise.
     */
    public PlayerController[] sides;
    public PlayerController secondPlayerSide;
    public UnitAi aiSide;
    /**
     * activeSide is whose turn it is and flips in nextTurn; viewingSide is whose fog (visited) and
     * selection are drawn, so the two differ while the computer side moves in single player.
     */
    public int activeSide;
    public int viewingSide;
    /**
     * Menus are built in load steps 2 and 3 from a size and a first text id (title); switchState
     * assigns one to activeMenu and lays it out.
     */
    public Menu mainMenu;
    public Menu gameMenu;
    public Menu abilityMenu;
    public Menu specialMenu;
    public Menu gameTypeMenu;
    public Menu optionsMenu;
    public Menu aiLevelMenu;
    public Menu stageListMenu;
    public Menu infoMenu;
    public Menu quitMenu;
    public Menu mapListMenu;
    public Menu onlineMenu;
    public Menu onlineListMenu;
    public Menu upgradeMenu;
    public Menu gameListPopupMenu;
    public Menu challengerMenu;
    public Menu upgradePopupMenu;
    public Menu pollIntervalMenu;
    /**
     * While non-null, every key press goes to handleMenuKey instead of the screen handlers;
     * switchState sets it to null first and then to the new screen's menu, if any.
     */
    public Menu activeMenu;
    /**
     * Which special (0 to 2) was chosen from the special menu's items 39 to 41; screen 32 passes
     * it to launchSpecial.
     */
    public int selectedSpecial = 0;
    /**
     * Horizontal offset of the main menu. Screen 1 starts it at the menu width and shifts it right
     * by 2 each tick (e.g. 160, 40, 10, 2, 0); screen 30 starts it at 1 and shifts it left by 2
     * until it passes 480.
     */
    public int slideOffset;
    /**
     * Counts the turns that got past the end checks in nextTurn; turnCount >> 1 is compared with
     * column 0 of storyTable, so story triggers are counted in pairs of turns.
     */
    public int turnCount;
    /**
     * 200 x 200 offscreen image with one 10 px cell per tile, painted once per level in loadLevel
     * and drawn by drawBoard.
     */
    public Image minimapImage;
    /**
     * Rows for the online lists: up to 15 entries with up to three text columns, filled by replies
     * 9 and 19 and by screen 71.
     */
    private String[][] menuLabels = new String[15][3];
    /**
     * Name and price columns for the ten upgrade rows, filled by fillOptions.
     */
    private String[][] upgradeLabels = new String[15][2];
    /**
     * Points at whichever label table drawOptionMenu reads, menuLabels or upgradeLabels.
     */
    private String[][] currentLabels;
    /**
     * Values from reply 19 kept parallel to the menuLabels rows: detailIds is sent with a join
     * request, and detailKinds becomes onlineMapNumber and picks the map name text.
     */
    private long[] detailStamps = new long[15];
    private long[] detailIds = new long[15];
    private int[] detailKinds = new int[15];
    /**
     * One flag per upgrade, filled on entering screen 54; a 0 greys the row and disables the buy
     * item in the popup.
     */
    public byte[] upgradeAvailable = new byte[10];
    /**
     * Map size in tiles, read as signed bytes; cellTypes, cellCosts and the minimap image are
     * sized for 20, so a level must fit in 20 x 20.
     */
    public int mapRows;
    public int mapCols;
    /**
     * Map size in pixels at 32 px per tile, set by loadLevel.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * World pixel position of the top-left screen corner; clampScrollX and clampScrollY keep it
     * between 0 and maxScrollX or maxScrollY.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Direction bits (1 left, 2 right, 4 up, 8 down) that keep the cursor gliding 10 px per tick
     * until updateCursorScroll snaps it to a tile.
     */
    public short moveDirs;
    /**
     * How far the view can scroll: map pixel size minus the 240 x 320 screen.
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * Keys as last recorded by setHeldKeys or by a release on the map screens; updateCursorScroll
     * compares moveDirs with it to tell that keys were let go.
     */
    public short inputFlags = 0;
    /**
     * Cursor keep-in box relative to the view, in pixels; scrollTo scrolls when the cursor leaves
     * it. loadLevel sets left and top to 32, right to 112 and bottom to 144.
     */
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    /**
     * Tile ids per [column][row], shifted by assetStart so they index frames directly; a negative
     * value is the same tile pinned to blinkFrame.
     */
    public byte[][] cellTypes;
    /**
     * Remaining movement per cell from spreadCost, -1 where unreached; the ability menu reuses it
     * to mark target cells with the side number.
     */
    public byte[][] cellCosts;
    /**
     * Earliest time a held scroll key may repeat. A press sets it to 0, so the first repeat comes
     * on the next unchanged tick and then every 150 ms.
     */
    public long nextRepeatTime = 0L;
    /**
     * Cursor position in world pixels; at rest it sits on a multiple of 32, and cursorColumn and
     * cursorRow divide by 32.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Cursor look in drawMap: 0 none, 1 corner brackets, 2 red target mark, 3 the two animated
     * effect frames 131 and 132. updateSelection picks it from what lies under the cursor.
     */
    public byte cursorMode = 1;
    /**
     * 0, 1 or 2 from the clock in 150 ms steps; it widens the cursor brackets and the selected
     * unit's minimap dot, and the selection marker shows on even values.
     */
    public int cursorPulse = 0;
    /**
     * Counts 0..3 on each drawMap call while cursorMode is 3; halved to choose between two frames.
     */
    public int effectFrame = 0;
    /**
     * Thirty Piece objects allocated once on screen 2 and reused for every level; loadLevel fills
     * side 0 first, then side 1, then neutrals, and loadGame swaps them back into the saved order.
     */
    public Piece[] pieces = null;
    /**
     * pieceCount is how many slots the level uses; firstNeutralIndex is the end of the two playing
     * sides' range, where neutral side 2 begins.
     */
    public int pieceCount;
    public int firstNeutralIndex;
    /**
     * Cells of the path built by selectCell, the clicked cell first; pathLastIndex is the last
     * filled slot, -1 for none. The 20 slots bound the path length.
     */
    public byte[][] pathBuffer = new byte[20][2];
    public int pathLastIndex = -1;
    /**
     * Story rows: column 0 is the trigger (turn pair number, -1 for the fixed opening row, -2 for
     * the victory row, 0 for rows skipped by the searches), column 1 picks the portrait (1 the
     * left face) and column 2 plus 224 is the text id.
     */
    public int storyRowCount;
    public int[][] storyTable = new int[25][3];
    /**
     * storyRow is the current story entry; savedStoryRow holds the row to return to after game
     * menu entry 20 replays entry 1, or -1.
     */
    private int storyRow;
    private int savedStoryRow;
    /**
     * Codes for the soft key icons drawn by drawCardIcon, where 57 draws nothing; switchState
     * resets both to 57 before the enter work sets them.
     */
    public int leftSoftKey;
    public int rightSoftKey;
    /**
     * multiplayerMode means two human sides, local or online; singleStageMode a single chosen
     * stage with no progression; newCampaign zeroes side 0's gold on load; onlineMode routes turns
     * through httpThread.
     */
    public boolean multiplayerMode;
    public boolean singleStageMode;
    public boolean newCampaign;
    public boolean onlineMode;
    /**
     * Walking frame 0..3, advanced once for each moving soldier drawn, so all moving soldiers
     * share one counter.
     */
    public int walkFrame;

    // Key codes and the bits they set in keyMask, matched by index
    public int[] keyCodes = {KEY_NUM4, -3, KEY_NUM6, -4, KEY_NUM2, -1, KEY_NUM8, -2, KEY_NUM5, -5, KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9, -6, -7, KEY_POUND, KEY_STAR, KEY_NUM0, -8, -11};
    /**
     * Bit set for each keyCodes entry at the same index. Keypad 4, 6, 2 and 8 share 1, 2, 4 and 8
     * with other direction codes, so each direction has two keys; keypad 1, 3, 7 and 9 set two
     * bits at once, e.g. KEY_NUM1 gives 5, left plus up. KEY_NUM5 shares 16 with code -5.
     */
    public int[] keyBits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024, 2048};
    /**
     * Pressed-mask value for each keypad digit, indexed by the digit: entry 0 is 512 (KEY_NUM0),
     * entry 1 is 5 (KEY_NUM1), entry 5 is 16 (KEY_NUM5). Text entry compares the whole pressed
     * mask with these, so the 16 from code -5 also types digit 5's letters.
     */
    public static final int[] keyCodes2 = {512, 5, 4, 6, 1, 16, 2, 9, 8, 10};

    // Step reached in the cheat-code key sequences
    public int unlockStep;
    /**
     * Sequences of pressed masks checked on the unit details screen 34 outside multiplayer;
     * completing the first goes to the victory screen 40, completing the second clears the active
     * side's fog and reveals the opponent's markers.
     */
    public int[] winCheatCode = {2, 6, 10, 8};
    public int[] revealCheatCode = {10, 5, 5};
    /**
     * Index chosen in aiLevelMenu; saveGame and loadGame keep it with the game.
     */
    public int aiLevel = 0;
    /**
     * Account name and password of the logged-in player, kept in the options record; an empty name
     * disables online menu entries 81 to 83.
     */
    public String playerName = "";
    public String lookupName;
    public String playerPassword = "";
    /**
     * Score from the login replies; shown on screen 53 and parsed as the online side's gold in
     * loadLevel, so it must hold a decimal integer in online play.
     */
    public String scoreText;
    /**
     * Upgrade bits of the logged-in account, from the login replies and reply 33.
     */
    public int playerFlags;
    /**
     * Gold available in the shop; the enter work of screen 54 compares spentPoints plus each price
     * against it.
     */
    public int armyGold;
    /**
     * Name and password typed on the login screens. loginPassword is also reused as the range and
     * total line on the ranking screen 53.
     */
    public String loginName;
    public String loginPassword;
    /**
     * Strings shown at the top of the shop: owner name, gold and the gold left after spentPoints.
     */
    public String armyOwnerName;
    public String goldText;
    /**
     * Price total of the upgrades owned in flags, from sumUpgradePrices.
     */
    public int spentPoints;
    public String remainingText;
    /**
     * Opponent name and score, taken from challenge reply 13 or from a game list row.
     */
    public String opponentName;
    public String opponentScoreText;
    /**
     * One-based online map number; the stage becomes 9 + onlineMapNumber - 1.
     */
    public long onlineMapNumber;
    /**
     * 0 when this device created the game (reply 16), 1 when it joined (replies 23 and 25); online
     * play indexes sides with it.
     */
    public int onlineSide;
    /**
     * Set when httpThread has a reply in readBuffer; tick passes it to handleMessage, which clears
     * it first.
     */
    public boolean responseReady = false;
    /**
     * Result code read in reply 27; 1 leads to screen 43, any other non-zero value to screen 67,
     * and reply 30 sets 3 locally.
     */
    public short matchOutcome;
    /**
     * Upgrade index 0..9 picked in the shop; screens 55, 68 and 70 and reply 33 read it.
     */
    public byte bitIndex = 0;
    /**
     * Upgrade bitmask of the army shown in the shop; bit i is upgrade i.
     */
    public int flags;
    /**
     * shopEditable lets the popup offer buying; shopViewOnly hides unowned upgrades and, with no
     * bits at all, replaces the list with text 157.
     */
    public boolean shopEditable;
    public boolean shopViewOnly;
    /**
     * Online turn phase. runPhase moves 1 (local turn, the turn is sent) to 2 (waiting, polling
     * for moves) to 3 (replaying the opponent) and back to 1; 0 makes switchState refuse and tick
     * skip, and entering screen 50 sets -1.
     */
    public byte battlePhase;
    /**
     * First row of the current online list page; paging moves it by 4 for the game list and 13 for
     * the ranking, and each list reply replaces it.
     */
    public long baseIndex;
    /**
     * Rows in the last list reply, clamped by rowCount to 0..15.
     */
    public int listRowCount;
    public long playerRank;
    /**
     * Title text id of the text entry screens: 125 for the name, 126 for the password.
     */
    public int entryTitleTextId;

    // Online poll interval in milliseconds
    public int delayMs = pollIntervalSeconds[pollIntervalIndex] * 1000;
    /**
     * lastPollTime times move polls and host or joiner polls, lastSyncTime times keep-alives; each
     * is pushed into the future when its request goes out, so the next one waits an extra delay.
     */
    public long lastPollTime;
    public long lastSyncTime;
    /**
     * Start of the current wait on screens 57, 63 and 65; resume moves it by the hidden interval,
     * and screen 57 aborts a request after 120000 ms.
     */
    public long waitStartTime;
    /**
     * Screen that the message screen 58 goes back to, set by startTransition.
     */
    public int returnState;
    /**
     * Screen the shop returns to on back; 11 makes the shop continue into loading the next stage.
     */
    public byte shopReturnState;
    /**
     * Why the login screens were opened: 1 to register (menu entry 84), 2 to log in (entry 85), 5
     * for a profile lookup (entry 83).
     */
    public byte nameEntryMode;

    // Thread for the HTTP requests to the game server
    public HttpPostThread httpThread;
    /**
     * When the local online turn began; after 300000 ms the turn times out, and paint shows the
     * time left from it.
     */
    public long turnStartTime;
    /**
     * Set when the online turn ran out, so the result screen shows text 136 instead of 152.
     */
    public boolean timeExpired;
    /**
     * clockMillis at the last pause, used by resume.
     */
    public long pauseStart;

    // Flag to indicate whether the application is terminating
    public boolean exiting;
    /**
     * Next step of runLoadStep on screen 2.
     */
    public int loadStep = 0;

    // Temporary buffer for reading images from resources.pak
    private byte[] decodeBuffer;
    /**
     * Paint hints: several screens draw their menu or panel only when one is set, and paint clears
     * both at the end of each frame.
     */
    public boolean needsRedraw;
    public boolean needsLayout;

    // Set when a repaint is requested; paint clears it
    public boolean repaintRequested;
    /**
     * animFrame cycles 0..3 and blinkFrame 4..6 every 150 ms on screen 5; drawTile picks the
     * terrain base frame with them.
     */
    public int animFrame;
    public int blinkFrame = 4;
    /**
     * Time of the next animation step.
     */
    public long nextAnimTime;
    /**
     * Set by leaveVictoryScreen so that leaving screen 4 of the next stage writes one autosave.
     */
    public boolean autosavePending;
    /**
     * When set, layoutMenu keeps the menu's current selection instead of resetting it; switchState
     * clears it after each layout.
     */
    public boolean keepSelection;
    /**
     * Text id of the end-of-game message on screens 43 and 67.
     */
    public int resultTextId = 0;
    /**
     * True once the current stage's level has been read; leaving screen 4 calls loadLevel only
     * when it is false.
     */
    public boolean levelLoaded;
    /**
     * Set only while selectPiece runs spreadCost, so pieceAt ignores units under the active side's
     * fog while reach is measured.
     */
    public boolean hideFoggedUnits = false;
    /**
     * Win goal read from the level: kind, needed count, group size and group pieces, plus an
     * inclusive tile rectangle.
     */
    public byte objectiveKind;
    public byte objectiveCount;
    public byte objectiveGroupSize;
    public Piece[] objectiveGroup = new Piece[20];
    public byte objectiveAreaLeft;
    public byte objectiveAreaTop;
    public byte objectiveAreaRight;
    public byte objectiveAreaBottom;
    /**
     * Loss goal in the same shape as the win goal, checked by isMissionFailed.
     */
    public byte lossKind;
    public byte lossCount;
    public byte lossGroupSize;
    public Piece[] lossGroup = new Piece[20];
    public byte lossAreaLeft;
    public byte lossAreaTop;
    public byte lossAreaRight;
    public byte lossAreaBottom;
    /**
     * Scratch piece ids read from the level before they are resolved to pieces; the win group and
     * then the loss group use it in turn.
     */
    public byte[] groupPieceIds = new byte[20];
    /**
     * One flag per sprite set of the unit types placed by the current level.
     */
    public byte[] loadedUnitTypes = new byte[12];
    /**
     * Unit whose ability the ability menu applies.
     */
    public Piece currentPiece;
    /**
     * Unit whose movement spreadCost measures.
     */
    public Piece reachPiece;
    /**
     * Index of the live, visible unit under the cursor, or -1; screen 34 shows its details.
     */
    public int highlightedPieceIndex = -1;
    /**
     * Current attack target and how many targets the selected unit has; the count is drawn as two
     * digits on the target panel.
     */
    public int attackTargetIndex = -1;
    public int attackTargetCount = 0;
    /**
     * Images below this index load on screen 2, and level tile codes are shifted by it so they
     * index frames.
     */
    public static int assetStart = 17;
    public boolean soundPlayedThisTick;
    /**
     * Slot of the sound playing now; load step 4 reuses it as the counter of players created,
     * leaving it at 12.
     */
    public int currentSound = 0;
    /**
     * One player per sound slot, created in load step 4: slots 0..2 from MIDI files, the rest from
     * WAV files; a slot whose creation failed stays null.
     */
    public Player[] sounds = new Player[12];
    private static String currentPath;
    /**
     * Grid of glyph cells, columns wide; glyph n sits at column n % columns and row n / columns.
     */
    private Image fontImage;
    public int textCount;
    /**
     * One byte array per text id holding glyph indices, with -1 a space and -2 a line break.
     */
    public byte[][] glyphData;
    /**
     * Character for each glyph index, read from the char map file; drawText searches it to find a
     * glyph.
     */
    public char[] charTable;
    private int columns;
    private int charTotal;
    /**
     * Size of one glyph cell in pixels, derived from the font image and glyph count.
     */
    public int glyphWidth;
    public int glyphHeight;
    /**
     * Text most recently laid out by layoutText; drawWrappedLines draws it.
     */
    public int currentTextId;
    /**
     * Wrap width given to layoutText; message boxes also use it as their width.
     */
    public int panelWidth;
    /**
     * Lines in the laid-out text; topLine is the first line shown, linesPerPage how many fit,
     * maxTopLine the largest topLine.
     */
    public int textLineCount;
    public int maxTopLine;
    public int topLine = 0;
    private int linesPerPage;
    /**
     * Start index and length in glyphs of each laid-out line.
     */
    private short[][] lineSpans;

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
     * Indexed by digit, so keypadTable[7] lists p, q, r, s and 7; the digit comes from matching
     * keyCodes2.
     */
    public static final String[][] keypadTable = {KEY_CHARS_0, KEY_CHARS_1, KEY_CHARS_2, KEY_CHARS_3,
            KEY_CHARS_4, KEY_CHARS_5, KEY_CHARS_6, KEY_CHARS_7, KEY_CHARS_8, KEY_CHARS_9};
    /**
     * Text being typed, at most 8 characters: a ninth replaces the last one.
     */
    public StringBuffer inputBuffer = new StringBuffer();
    /**
     * While composing, composingKey is the digit being cycled and keyCharIndex the choice within
     * its list.
     */
    public int keyCharIndex;
    public int composingKey;
    /**
     * Time of the last keypad press and the clock last passed to updateClock; a pending character
     * is committed 800 ms after the last press.
     */
    public long lastKeyTime;
    public long inputTime;
    /**
     * 1 when idle, 2 while a character is being composed.
     */
    public int inputState = 1;

    /**
     * Constructor that initializes the canvas and sets the menu index and screen state.
     */
    public GameCanvas() {

        // Stores the canvas in the static instance; screenState 0 has no paint case, so nothing is
        // drawn until startGame switches to 19.
        instance = this;
        nextState = 0;

        // Set the screen state to SPLASH
        screenState = 0;

    }

    /**
     * Dividing by MAX_VALUE / length maps the random int onto -length..length, and the absolute
     * value lies in 0..length inclusive. For length 4 the divisor is 536870911. Non-positive
     * lengths give 0.
     */
    public static final int randomInt(int length) {
        if (length > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / length));
        }
        return 0;
    }

    /**
     * Sign of i as -1, 0 or 1; stepToward uses it to choose a direction on each axis.
     */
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
        int result = value;
        if (value <= 0) {
            return 0;
        }
        int guess;
        // The starting guess is picked by magnitude: values over 16 bits start at 1023 or 16383,
        // values of 9 to 16 bits at 63, and small values at 7 or the value itself.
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
        // Newton steps repeat until a guess no longer drops below the last result. For 360 the
        // guess 63 goes to 34, 22, 19 and 19, so 19 is returned; for 12 the guess 7 reaches 4, and
        // the check below turns that into 3.
        while (true) {
            int sum = value / guess + guess;
            // Halving the sum and rounding up keeps guesses from settling one below the root.
            guess = (sum >> 1) + (sum & 1);
            if (result <= guess) {
                break;
            }
            result = guess;
        }
        // When value equals result * (result - 1), as 12 = 4 * 3 does, the loop stops one above
        // the floor root, so one is taken off.
        if (value / result == result - 1 && value % result == 0) {
            result--;
        }
        return result;
    }

    /**
     * Starts the application: switches to the initial state, creates and starts the
     * game loop thread and the HTTP thread, and shows this canvas in full screen mode.
     */
    public final void startGame() {

        try {

            // The state is switched before the loop thread starts, so the first tick already sees
            // state 19. Any exception in startGame is swallowed.
            switchState(19);

            // Create the main game loop thread
            gameThread = new Thread(this);

            // Create the HTTP thread
            httpThread = new HttpPostThread();
            gameThread.start();
            httpThread.start();

            // Set a flag indicating the application is not exiting and set the display mode to full screen
            exiting = false;
            // Full screen mode gives paint the whole display; all drawing here assumes a 240 x 320
            // area.
            this.setFullScreenMode(true);
            GameMIDlet.display.setCurrent(this);

        } catch (Exception e) {
        }

    }

    /**
     * The platform calls this when the canvas is hidden; pause stops the sound and stops ticking
     * until showNotify resumes.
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
        stopSound(currentSound);

        // Set a flag indicating the game is paused
        loopPaused = true;

    }

    /**
     * Resumes the game by adjusting the waitStartTime variable to account for the time the game was paused,
     * setting flags indicating the game needs to be laid out and redrawn, and clearing the loopPaused flag.
     */
    public final void resume() {

        // Adjust waitStartTime to account for the time the game was paused
        waitStartTime += System.currentTimeMillis() - pauseStart;

        // Set flags indicating the game needs to be redrawn
        needsRedraw = true;
        // Both hints are set so screens that draw only on a hint repaint fully after the canvas
        // was hidden.
        needsLayout = true;

        // Set a flag indicating the game is no longer paused
        loopPaused = false;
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
     * and stops the HTTP thread before exiting.
     */
    public final void run() {

        // exiting is reset here as well; the loop runs until it turns true, and only screen 38
        // sets it.
        exiting = false;

        // A tick is due 62 ms after the previous one, and every pass sleeps 50 ms, so the real gap
        // between ticks can stretch toward 100 ms. No ticks run while paused or while repaintRequested is
        // set.
        for (; !exiting;) {

            // Get the current system time
            clockMillis = System.currentTimeMillis();

            // Check if enough time has elapsed for the next frame
            if (clockMillis >= nextTickTime && !loopPaused && !repaintRequested) {

                // Set the next tick time
                nextTickTime = clockMillis + 62L;

                // Cleared once per tick, so playSound starts at most one sound in each tick.
                soundPlayedThisTick = false;

                // If the game is finished, close all resources and exit the game loop
                if (screenState == 38) {

                    // Exit the game loop
                    exiting = true;

                    // closeResources throws when no stream is open. Catching here lets httpThread stop
                    // and notifyDestroyed still run.
                    try {

                        // Close all resources
                        closeResources();

                    } catch (Exception e) {
                    }

                    httpThread.halt();

                    // Reset the game thread
                    gameThread = null;

                    // Notify the MIDlet that the game has been destroyed
                    GameMIDlet.instance.notifyDestroyed();

                } else {

                    // Handle key changes and tick the game
                    handleKeyChanges();
                    // Key changes are handled before tick, so a press acts in the same tick it is
                    // seen.
                    tick();

                    // repaintRequested is set before repainting and blocks further ticks until it is cleared
                    // elsewhere. Leaving it true stops the game from ticking.
                    repaintRequested = true;
                    // Repaint the screen
                    repaint();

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

        // resourceStream must be non-null here; openResources calls this only when a stream
        // exists.
        resourceStream.close();

        // Clear the stream and loadSegments variable
        resourceStream = null;
        // The counters go back to zero to match a stream that will be reopened at byte 0.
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
            // Closing also resets imageCount and loadIndex, so the header below is read from a
            // fresh stream.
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
            // Header: a short image count, then for each image an absolute byte offset and a
            // length as two longs. loadIndex starts at 0 and loadImages skips nothing for image 0,
            // so image 0 must start right after this header, at byte 2 + 16 * imageCount.
            loadSegments[i][0] = inputStream.readLong(); // Address of the image in the resources.pak file
            loadSegments[i][1] = inputStream.readLong(); // Length of the image
            // resourceTotal is the sum of all lengths; screen 11 sets loadTotal to it minus
            // loadedSize.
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

        // Any failure inside is swallowed and the loop stops; frames entries it did not reach stay
        // null.
        try {

            // If the input stream is not open, open it
            if (resourceStream == null) {
                // A fresh stream starts at byte 0; this path runs after screen 48 closed and
                // dropped the stream.
                resourceStream = this.getClass().getResourceAsStream("/resources.pak");
            }

            // If the current index is not equal to the starting index, adjust the stream
            if (loadIndex != startIndex) {

                // If the current index is greater than the starting index, close the stream and reopen it.
                if (loadIndex > startIndex) {
                    if (resourceStream != null) {
                        resourceStream.close();
                    }
                    resourceStream = this.getClass().getResourceAsStream("/resources.pak");
                    // Going backwards needs a fresh stream, skipped to the absolute offset of
                    // startIndex.
                    resourceStream.skip(loadSegments[startIndex][0]);

                    // If the current index is less than the starting index, skip by the difference
                } else {
                    // Going forward skips the gap between the two offsets, which holds because the
                    // stream sits exactly at the offset of loadIndex after images are read in
                    // order.
                    resourceStream.skip(loadSegments[startIndex][0] - loadSegments[loadIndex][0]);
                }
            }

            // If the decodeBuffer has not been initialized, initialize it
            if (decodeBuffer == null) {
                // First use sizes the buffer to this image; it grows below whenever a larger image
                // comes, and screens 11, 44 and 48 drop it to free memory.
                decodeBuffer = new byte[(int) loadSegments[startIndex][1]];
            }

            // If the starting index plus the count is greater than the total number of images, adjust the count
            if ((startIndex + count) > imageCount) {
                // Clamps the count so the loop stays inside the table: startIndex 250 with count 5
                // and 252 images loads 2.
                count = imageCount - startIndex;
            }

            int length;

            // Load images from the input stream
            this.loadIndex = startIndex + count;
            for (int i = startIndex; i < loadIndex; i++) {

                length = (int) loadSegments[i][1];

                if (decodeBuffer.length < length) {
                    decodeBuffer = new byte[length];
                }

                int bytesRead = 0;
                int bytesReadThisTime;

                // A read may return fewer bytes than asked for, so it repeats until the image is
                // complete or the stream ends.
                do {
                    bytesReadThisTime = resourceStream.read(decodeBuffer, bytesRead, length - bytesRead);
                    bytesRead += bytesReadThisTime;
                } while ((bytesReadThisTime != -1) && (bytesRead < length));

                // Only the first length bytes are decoded, as the buffer may be larger than this
                // image.
                frames[i] = Image.createImage(decodeBuffer, 0, length);
            }

        } catch (Exception e) {
        }

        // Returns the index after the requested range even when loading stopped part way.
        return loadIndex;

    }

    /**
     * Loads the game options from the record store.
     */
    private void loadOptions() {

        // Open the record store
        RecordStore recordStore = null;

        // The record layout must match saveOptions field for field. On a missing or short record,
        // fields read before the failure keep their new values and the rest keep their defaults.
        try {

            // true creates the store on first run, so saveOptions, which does not create it, finds
            // it later.
            recordStore = RecordStore.openRecordStore("options", true);

            // Enumerate the records in the record store
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // Get the next record
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            // Read the game options from the record store
            musicEnabled = dataInputStream.readBoolean();
            vibrationEnabled = dataInputStream.readBoolean();
            savedCampaignStage = dataInputStream.readInt();
            highestStageWon = dataInputStream.readInt();
            playerName = dataInputStream.readUTF();
            playerPassword = dataInputStream.readUTF();
            savedMultiplayerStage = dataInputStream.readInt();
            pollIntervalIndex = dataInputStream.readByte();
            // A stored pollIntervalIndex outside 0..2 throws here, and the exception is swallowed.
            delayMs = pollIntervalSeconds[pollIntervalIndex] * 1000;

            // Close the record store
            recordStore.closeRecordStore();

        } catch (Exception e) {
            // A failed read still closes the store.
            try {
                // recordStore may still be null if opening failed; the inner catch absorbs that
                // too.
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Saves the game options to the record store.
     */
    private void saveOptions() {

        // Opening fails if the store does not exist yet, and then nothing is written; load step 1
        // runs loadOptions, which creates it.
        try {

            // Open the record store
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore("options", false);

            // Enumerate the records in the record store
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // Delete all existing records in the record store
            while (recordEnumeration.hasNextElement()) {
                // Every old record is deleted so the store holds only the record written below,
                // which loadOptions reads as the first record.
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }

            // Create a new record to store the game options
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Write the game options to the record
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeBoolean(vibrationEnabled);
            dataOutputStream.writeInt(savedCampaignStage);
            dataOutputStream.writeInt(highestStageWon);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeUTF(playerPassword);
            dataOutputStream.writeInt(savedMultiplayerStage);
            dataOutputStream.writeByte(pollIntervalIndex);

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

                // Each key code appears once in keyCodes, so the first match is the only one;
                // unknown codes leave keyMask unchanged.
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

                // Releasing a diagonal key clears both of its direction bits, even if a key for
                // one of those directions is still held.
                return;
            }
        }

    }

    /**
     * Draws the screen chosen by screenState, then the soft key icons, and finally clears
     * repaintRequested so run may tick again. Several screens draw only while needsRedraw or
     * needsLayout is set.
     */
    public final void paint(Graphics graphics) {
        // Glyph drawing leaves one-cell clips behind, so the clip is widened to the whole screen
        // first.
        graphics.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 1:
            case 30:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Adding slideOffset pushes the menu right while it slides in or out.
                    drawMenu(graphics, mainMenu, 240 - mainMenu.posX + slideOffset, 120, false);
                }
                break;
            case 2:
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // The splash is centred on the 240x320 screen.
                graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                if (screenState != 2) {
                    break;
                }
                // loading progress text and bar
                graphics.setColor(0);
                // loadProgress 3000 of loadTotal 12000 prints 25% and fills 30 px of the 120 px
                // bar.
                graphics.drawString(loadProgress * 100 / loadTotal + "%", 107, 266, 0);
                graphics.drawRect(58, 240, 123, 7);
                graphics.setColor(187);
                graphics.fillRect(60, 242, 120 * loadProgress / loadTotal, 4);
                break;
            case 3:
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawLabel(graphics, 162, 120, 160);
                break;
            case 5:
                drawMap(graphics);
                sides[activeSide].draw(graphics, frames);
                if (onlineMode) {
                    if (battlePhase == 2) {
                        drawFrame(graphics, 0, 0, 240, 30);
                        drawTextById(graphics, 149, 120, 9, 1);
                        break;
                    }
                    if (battlePhase == 1) {
                        // remaining session time as m:ss
                        graphics.setClip(0, 0, 240, 320);
                        // The icon's right edge sits at x 208.
                        graphics.drawImage(timerIcon, 208, 0, Graphics.TOP | Graphics.RIGHT);
                        int timeLeftSec;
                        // Time left is converted to whole seconds, then split: 100 s after
                        // turnStartTime, 200000 ms remain, giving 200 s, shown as 3 minutes and 20
                        // seconds.
                        int minutes = (timeLeftSec = (int) (300000L - (clockMillis - turnStartTime)) / 1000) / 60;
                        int secsOnly = timeLeftSec - minutes * 60;
                        drawNumber(graphics, minutes, 167, 4, 4);
                        drawText(graphics, ":", 167 + glyphWidth - 2, 3, 4);
                        if (secsOnly > 9) {
                            drawNumber(graphics, secsOnly, 167 + glyphWidth * 2 - 6, 4, 4);
                            break;
                        }
                        // Seconds below 10 get a leading 0 drawn in the first digit place, so 5
                        // seconds shows as 05.
                        drawNumber(graphics, 0L, 167 + glyphWidth * 2 - 6, 4, 4);
                        drawNumber(graphics, secsOnly, 167 + glyphWidth * 3 - 7, 4, 4);
                    }
                }
                break;
            case 6:
            case 7:
            case 98:
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanel(graphics, 0, 0, 240, 320, 1);
                break;
            case 11:
            case 47:
            case 48:
                {
                    if (needsLayout) {
                        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // gauge needle following the loading progress
                    int needle = loadProgress * 32 / loadTotal - 16;
                    // The gauge sits on the bottom edge.
                    graphics.drawImage(frames[15], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(0);
                    // The needle hangs from a centre 21 px above the screen bottom. For needle 0
                    // its inner end is intSqrt(360) >> 1 = 9 px and its tip intSqrt(360) = 19 px
                    // above the centre, both at x 120; for needle 16 the tip sits 16 px right and
                    // intSqrt(104) = 10 px up.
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
                    drawMenu(graphics, abilityMenu, 10, 10, false);
                }
                break;
            case 21:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(graphics, optionsMenu, 240 - optionsMenu.posX, 120, false);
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
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                }
                break;
            case 25:
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMessageBox(graphics, 120, 160);
                break;
            case 26:
                drawMap(graphics);
                drawLabel(graphics, 161, 120, 160);
                break;
            case 28:
                // The minimap board sits at 8 + minimapOffsetX, 9 + minimapOffsetY, inside the
                // border drawGridFrame draws.
                drawBoard(graphics, 10, 8 + minimapOffsetX, 9 + minimapOffsetY);
                graphics.setColor(16777215);
                // World view coordinates are scaled by 10/32 onto the board. For example, scrollX 64
                // puts the frame 20 px right of the board origin.
                graphics.drawRect(8 + minimapOffsetX + scrollX * 10 / 32, 9 + minimapOffsetY + scrollY * 10 / 32, 74, 99);
                break;
            case 29:
            case 40:
            case 41:
                if (needsLayout) {
                    drawMap(graphics);
                    drawDialoguePanel(graphics);
                }
                break;
            case 31:
                drawMap(graphics);
                drawLabel(graphics, 183, 120, 160);
                break;
            case 32:
                {
                    int x = 8 + minimapOffsetX;
                    int y = 9 + minimapOffsetY;
                    drawBoard(graphics, 10, x, y);
                    graphics.setColor(16777215);
                    // The cursor marker is a 9 px square on the 10 px minimap cell of the cursor
                    // tile.
                    graphics.drawRect(x + cursorX * 10 / 32, y + cursorY * 10 / 32, 9, 9);
                    break;
                }
            case 33:
            case 103:
                if (needsLayout) {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawPanel(graphics, 0, 0, 240, 310);
                }
                break;
            case 34:
                {
                    // highlightedPieceIndex must point at a valid piece while state 34 is shown. Its default
                    // of -1 would throw here.
                    Piece thisPiece = pieces[highlightedPieceIndex];
                    drawFrame(graphics, 0, 0, 240, 320);
                    // y is one text block below the description; x is two glyphs left of the right
                    // edge, where health is drawn right-aligned and maximum health left-aligned on
                    // either side of a short slash.
                    int y = 25 + textHeight();
                    int x = 240 - glyphWidth * 2 - 22;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(15, y - 7, 210, 1);
                    graphics.drawLine(x, y - 2 + glyphHeight, x + 5, y);
                    graphics.setColor(65280);
                    // maxHealth must be non-zero. For example, 30 of 60 gives a green bar 103
                    // px wide.
                    graphics.fillRect(17, y + 17, 207 * thisPiece.health / thisPiece.maxHealth, 4);
                    graphics.setColor(0);
                    graphics.drawRect(15, y + 15, 210, 7);
                    graphics.fillRect(15, y + 27, 210, 1);
                    drawLines(graphics, 120, 15, 1);
                    drawTextById(graphics, 80, 22, y, 4);
                    drawNumber(graphics, thisPiece.health, x, y, 8);
                    drawNumber(graphics, thisPiece.maxHealth, x + 5, y, 4);
                    y += 32;
                    // Eight label rows, text ids 72 to 79, are right-aligned at x 160, 12 px
                    // apart, with the stat values drawn left-aligned at x 158.
                    for (int row = 0; row < 8; row++) {
                        drawTextById(graphics, 72 + row, 160, y + row * 12, 8);
                    }
                    drawNumber(graphics, thisPiece.maxActionPoints, 158, y + 0, 4);
                    drawNumber(graphics, thisPiece.sightRange, 158, y + 12, 4);
                    drawNumber(graphics, thisPiece.firepower, 158, y + 24, 4);
                    drawNumber(graphics, thisPiece.range, 158, y + 36, 4);
                    drawNumber(graphics, thisPiece.armor[0], 158, y + 48, 4);
                    drawNumber(graphics, thisPiece.armor[1], 158, y + 60, 4);
                    drawNumber(graphics, thisPiece.armor[2], 158, y + 72, 4);
                    drawNumber(graphics, thisPiece.mobility, 158, y + 84, 4);
                    break;
                }
            case 35:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMessageBox(graphics, 120, 160);
                break;
            case 39:
            case 42:
            case 46:
                drawMap(graphics);
                drawMessageBox(graphics, 120, 160);
                break;
            case 43:
                drawMap(graphics);
                drawMessageBox(graphics, 120, 160);
                break;
            case 44:
                if (needsLayout) {
                    int height = campaignEndImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The backdrop starts 9 px above the bottom of campaignEndImage, so the image, drawn
                    // afterwards, covers that overlap.
                    drawPanel(graphics, 0, height - 9, 240, 320 - height + 9);
                    // Clipping to the top half keeps a tall campaignEndImage from spilling over the
                    // backdrop.
                    graphics.setClip(0, 0, 240, 160);
                    graphics.drawImage(campaignEndImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 50:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                    // The name bar appears only once a login has stored a player name.
                    if (playerName.length() > 0) {
                        drawFrame(graphics, 20, 0, 200, 30);
                        drawText(graphics, playerName, 120, 9, 1);
                    }
                }
                break;
            case 51:
                if (needsRedraw) {
                    drawGameList(graphics);
                }
                break;
            case 52:
                if (needsRedraw) {
                    drawGameList(graphics);
                    // Popups are centred by halving their laid-out width and height.
                    drawMenu(graphics, gameListPopupMenu, 120 - gameListPopupMenu.posX / 2, 160 - gameListPopupMenu.posY / 2, true);
                }
                break;
            case 53:
                if (needsRedraw) {
                    // The ranking list shows two columns per row, name and score, starting 18 px
                    // below y 10.
                    drawOptionMenu(graphics, activeMenu, 2, true, 18, 1);
                    drawText(graphics, loginPassword, 120, 13, 1);
                    drawText(graphics, playerName, 15, 275, 4);
                    drawText(graphics, scoreText, 225, 275, 8);
                    drawTextById(graphics, 132, 15, 275 + glyphHeight, 4);
                    // The rank number is placed right after the width of text 132.
                    drawNumber(graphics, playerRank, 15 + lineWidth(132), 275 + glyphHeight, 4);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawLine(22, 28, 218, 28);
                    graphics.drawLine(22, 271, 218, 271);
                }
                break;
            case 54:
                if (needsRedraw) {
                    drawShop(graphics);
                }
                break;
            case 55:
                drawPanel(graphics, 0, 0, 240, 320);
                break;
            case 57:
            case 63:
            case 65:
                drawFrame(graphics, 0, 0, 240, 320);
                drawWrappedLines(graphics, 120, 120, 0, textLineCount, 1);
                if (screenState == 57) {
                    // moving marker showing that the game is waiting
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(16, 296, 208, 8);
                    // The marker sweeps the 200 px track every 1500 ms: 750 ms into a cycle it
                    // sits at x 16 + 200 * 750 / 1500 = 116.
                    graphics.fillRect(16 + 200 * (int) (clockMillis - clockMillis / 1500L * 1500L) / 1500, 296, 8, 8);
                }
                break;
            case 58:
                drawFrame(graphics, 0, 0, 240, 320);
                // The text is centred around y 160 by subtracting half its height.
                drawWrappedLines(graphics, 120, 160 - textHeight() / 2, 0, textLineCount, 1);
                break;
            case 59:
            case 60:
                drawNameEntry(graphics);
                break;
            case 61:
                drawFrame(graphics, 0, 0, 240, 320);
                drawTextById(graphics, 127, 120, 125, 1);
                drawText(graphics, loginName, 120, 140, 1);
                drawTextById(graphics, 128, 120, 160, 1);
                drawText(graphics, loginPassword, 120, 175, 1);
                break;
            case 62:
                if (needsRedraw) {
                    drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                }
                break;
            case 64:
                {
                    drawFrame(graphics, 0, 0, 240, 320);
                    drawWrappedLines(graphics, 120, 120, 0, textLineCount, 1);
                    int y = 120 + (textHeight() + 2);
                    drawText(graphics, opponentName, 120, y, 1);
                    drawTextById(graphics, 142, 120, y + 15, 1);
                    drawText(graphics, opponentScoreText, 120, y + 30, 1);
                    break;
                }
            case 67:
                {
                    drawMap(graphics);
                    int boxW = this.panelWidth;
                    // The box holds the opponent's name line plus the wrapped message.
                    int boxH = textHeight() + glyphHeight + 0;
                    drawFrame(graphics, 120 - boxW / 2 - 5, 160 - boxH / 2 - 12, boxW + 10, boxH + 24);
                    drawText(graphics, opponentName, 120, 160 - boxH / 2, 1);
                    drawWrappedLines(graphics, 120, 160 - boxH / 2 + glyphHeight + 0, 0, textLineCount, 1);
                    break;
                }
            case 68:
                drawMessageBox(graphics, 120, 160);
                break;
            case 69:
                drawFrame(graphics, 0, 0, 240, 320);
                drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                break;
            case 70:
                if (needsRedraw) {
                    drawShop(graphics);
                    drawMenu(graphics, activeMenu, 120 - activeMenu.posX / 2, 160 - activeMenu.posY / 2, true);
                }
                break;
            case 71:
                if (needsRedraw) {
                    // The login rows are listed left-aligned from y 130, below the instruction
                    // text drawn from y 10.
                    drawOptionMenu(graphics, activeMenu, 1, true, 130, 4);
                    drawLines(graphics, 120, 10, 1);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    // A rule runs under the first two text lines.
                    graphics.drawLine(20, 10 + glyphHeight + glyphHeight + 1, 220, 10 + glyphHeight + glyphHeight + 1);
                }
                break;
            case 72:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.posX, 120, false);
                }
                break;
            case 111:
                drawFrame(graphics, 0, 0, 240, 320);
                drawTextById(graphics, 83, 120, 30, 1);
                drawTextById(graphics, 93, 120, 65, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16776960);
                graphics.fillRect(20, 80, 200, 20);
                graphics.setColor(0);
                graphics.drawRect(20, 80, 200, 20);
                // The lookup name starts 4 glyphs left of centre, the same place the name entry
                // screen uses.
                drawText(graphics, lookupName, 120 - 4 * (glyphWidth + 0), 85, 4);
                break;
            default:
                break;
        }
        // Clearing both hints here makes the hint-gated screens skip drawing on later frames until
        // something sets them again.
        needsRedraw = false;
        needsLayout = false;
        // Soft key icons are drawn after every screen so they stay on top.
        drawCardIcons(graphics);
        // This is the point that lets run tick again.
        repaintRequested = false;
    }

    /**
     * Runs one step of the current state, then sends the periodic online requests. While online
     * with battlePhase 0, only the pending update runs.
     */
    private void tick() {
        // Replies are handled before the screen step, so a reply's switchState takes effect in
        // this tick.
        if (responseReady) {
            handleMessage();
        }
        if (onlineMode && battlePhase == 0) {
            return;
        }
        switch (screenState) {
            case 1:
                // slide the main menu into place
                if (slideOffset != 0) {
                    needsRedraw = true;
                    // Each tick shifts the offset right by 2, e.g. 150, 37, 9, 2, 0, so the menu
                    // eases in over about five ticks.
                    slideOffset >>= 2;
                }
                break;
            case 2:
                // One load step per tick keeps the progress bar moving between steps.
                loadStep = runLoadStep(loadStep);
                break;
            case 3:
                // The splash stays until splashEndTime passes or a key press in handleKeyChanges
                // moves on.
                if (splashEndTime < clockMillis) {
                    switchState(1);
                }
                break;
            case 4:
                {
                    // Multiplayer first shows the whose-turn screen 35, a resumed save goes
                    // straight to play, and a new single-player game opens the story screen 29.
                    if (multiplayerMode) {
                        switchState(35);
                    } else if (continuingSavedGame) {
                        switchState(5);
                    } else {
                        switchState(29);
                    }
                    continuingSavedGame = false;
                    PlayerController side = sides[onlineSide].opponent();
                    if (onlineMode) {
                        // For onlineSide 1 the leave work of screen 4, run by the switchState
                        // above, set battlePhase to 0. The opponent's sendEndTurn and phase 2
                        // follow, so the switchState(5) below is accepted and the joining side
                        // starts by polling for moves.
                        if (battlePhase == 0) {
                            side.sendEndTurn();
                            battlePhase = 2;
                        }
                        // Restarting the poll clock makes the first move request wait a full
                        // delayMs. It also starts the 20-second briefing limit of state 35.
                        lastPollTime = clockMillis;
                        // The opponent's controller replays instead of recording, the reverse of
                        // the local controller set up in switchState.
                        side.recording = false;
                        side.replaying = true;
                        switchState(5);
                    }
                    break;
                }
            case 5:
                {
                    // Animation counters step every 150 ms, independent of the tick rate.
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
                    if ((side = sides[activeSide]).replaying) {
                        updateCursorScroll();
                    } else {
                        updateCursorScroll();
                    }
                    // update runs twice per tick while play stays on screen 5; if the first call
                    // changes screen, the second is skipped.
                    side.update();
                    if (screenState == 5) {
                        side.update();
                    }
                    break;
                }
            case 11:
                {
                    if (loadIndex < loadEndIndex) {
                        // Progress grows by the byte length of each image, one image per tick.
                        loadProgress = (int) (loadProgress + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        break;
                    }
                    // Once the range is loaded, screen 47 reads the level.
                    switchState(47);
                    break;
                }
            case 19:
                {
                    // First tick after startGame: screen 19 showed the splash, and loading now
                    // begins on screen 2.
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
                if (sides[activeSide].replaying) {
                    updateCursorScroll();
                    break;
                }
                updateCursorScroll();
                break;
            case 30:
                // slide the menu out, then go on
                needsRedraw = true;
                // Shifting left by 2 from 1 gives 4, 16, 64, 256 and 1024, so the switch happens
                // on the fifth tick.
                slideOffset <<= 2;
                if (slideOffset > 480) {
                    switchState(nextState);
                }
                break;
            case 33:
                // Online, once 90 s of the turn have passed on the briefing, the HTTP thread is
                // signalled with a cleared request.
                if (onlineMode && clockMillis - turnStartTime > 90000L) {
                    httpThread.clearRequest();
                    httpThread.signalSend();
                }
                break;
            case 35:
                // Online, the whose-turn screen closes by itself 20 s after lastPollTime.
                if (onlineMode && clockMillis - lastPollTime > 20000L) {
                    switchState(5);
                }
                break;
            case 47:
                loadLevel();
                // If entry 251 is still empty, the remaining resources are loaded in state 48.
                // loadEndIndex is raised to 252 so that loading continues through index 251.
                if (frames[251] == null) {
                    switchState(48);
                } else {
                    switchState(33);
                }
                // Setting 252 after the switch prepares the range that screen 48 loads.
                loadEndIndex = 252;
                break;
            case 48:
                {
                    if (loadIndex < loadEndIndex) {
                        loadProgress = (int) (loadProgress + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        break;
                    }
                    try {
                        // After the last image the stream is closed and memory reclaimed before
                        // the briefing screen 33.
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
                // A request still pending 120 s into screen 57 is aborted once; aborted keeps it
                // from repeating.
                if (clockMillis - waitStartTime > 120000L && httpThread.pending && !httpThread.aborted) {
                    httpThread.abort(false);
                }
                break;
            case 59:
            case 60:
                updateClock(clockMillis);
                break;
            case 63:
                // The host and joiner waiting screens send a poll every delayMs.
                if (clockMillis - lastPollTime > delayMs) {
                    httpThread.sendHostPoll();
                    httpThread.signalSend();
                }
                break;
            case 65:
                if (clockMillis - lastPollTime > delayMs) {
                    httpThread.sendJoinerPoll();
                    httpThread.signalSend();
                }
                break;
            default:
                break;
        }
        // periodic online requests while a game screen is shown
        if (onlineMode && !noGameToResume && (screenState == 5 || screenState == 35 || screenState == 22 || screenState == 23 || screenState == 101 || screenState == 20 || screenState == 102 || screenState == 34
                || screenState == 28 || screenState == 55 || screenState == 54 || screenState == 70)) {
            if ((battlePhase == 1 || battlePhase == 3) && clockMillis - lastSyncTime > delayMs && !httpThread.pending) {
                // Pushing lastSyncTime to now + delayMs + 1 means the next keep-alive waits until
                // more than 2 * delayMs + 1 ms have passed (over 50 s at 25000), unless reply 34
                // or 0 sets it back to the clock.
                lastSyncTime = clockMillis + delayMs + 1L;
                httpThread.sendKeepAlive();
                httpThread.wake();
            }
            if (screenState != 35) {
                if (battlePhase == 2) {
                    if (clockMillis - lastPollTime > delayMs && !httpThread.pending) {
                        // The same push applies to move polls; returning ends the tick right after
                        // the request goes out.
                        lastPollTime = clockMillis + delayMs + 1L;
                        httpThread.sendMovePoll();
                        httpThread.wake();
                        return;
                    }
                } else if (battlePhase == 1 && clockMillis - turnStartTime > 300000L) {
                    // session time is up: stop any running request and report it
                    turnStartTime = clockMillis + delayMs + 1L;
                    timeExpired = true;
                    // The connection takes one request at a time, so a running one is aborted.
                    // This thread then waits in 200 ms steps until pending clears before the timeout
                    // is sent. An interruption ends the wait silently.
                    if (httpThread.pending) {
                        httpThread.abort(true);
                        try {
                            while (httpThread.pending) {
                                Thread.sleep(200L);
                            }
                        } catch (Exception ignored) {}
                    }
                    httpThread.sendGiveUp();
                    httpThread.signalSend();
                }
            }
        }
    }

    /**
     * Returns to the main menu when allowed, suspending the periodic online requests. Otherwise it
     * flags an autosave and moves to the next stage.
     */
    private void leaveVictoryScreen() {
        // A single chosen stage ends at the main menu with nothing to resume.
        if (singleStageMode) {
            noGameToResume = true;
            switchState(1);
            return;
        }
        autosavePending = true;
        // nextStage opens the shop or the campaign end screen; the autosave happens later, when
        // the next level leaves screen 4.
        nextStage();
    }

    /**
     * Runs once per tick. When keyMask changed, new presses go to the open menu or to the current
     * screen; when it did not, held keys repeat scrolling or move the map view.
     */
    private void handleKeyChanges() {
        if (keysPrev != keyMask) {
            // keys that went down since the last call
            short pressed = (short) ((keysPrev ^ keyMask) & keyMask);
            if (pressed != 0) {
                // An open menu takes every press, so the screen cases below never see keys while a
                // menu is shown.
                if (activeMenu != null) {
                    handleMenuKey(pressed);
                } else {
                    switch (screenState) {
                    case 3:
                        switchState(1);
                        break;
                    case 5: {
                        PlayerController player;
                        (player = sides[activeSide]).deadline = 0L;
                        if (multiplayerMode || player.team == 0) {
                            // Input state is updated here only while multiplayerMode or for team 0.
                            setHeldKeys(keyMask);
                        }
                        // The controller gets the full held mask, not only the new presses.
                        player.onKey(keyMask);
                        // 0x20, 0x40 and the leftSoftKey actions apply only when the active side is
                        // viewingSide and in state 10.
                        if ((pressed & 0x20) != 0 && activeSide == viewingSide && player.state == 10) {
                            switchState(22);
                            break;
                        }
                        if ((pressed & 0x40) != 0 && activeSide == viewingSide && player.state == 10) {
                            switch (leftSoftKey) {
                            case 58:
                                player.chooseNextUnit();
                                break;
                            case 59:
                                attackTargetIndex = findNextPiece(attackTargetIndex - 1);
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
                        // 0x100 (KEY_STAR) opens the minimap screen 28 on the player's own turn.
                        if ((pressed & 0x100) != 0 && viewingSide == activeSide) {
                            switchState(28);
                            break;
                        }
                        // 0x200 (KEY_NUM0) opens unit details when a unit is under the cursor or
                        // selected.
                        if ((pressed & 0x200) != 0 && viewingSide == activeSide
                                && (highlightedPieceIndex >= 0 || sides[viewingSide].selectedIndex >= 0)) {
                            switchState(34);
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 98:
                        // 0x10, 0x40 or 0x800 leave these text screens; up and down scroll one
                        // line.
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 8) != 0) {
                                scrollDown(1);
                            } else if ((pressed & 4) != 0) {
                                scrollUp(1);
                            }
                            // nextRepeatTime 0 lets a held key repeat from the next tick.
                            nextRepeatTime = 0L;
                            break;
                        }
                        if (onlineMode) {
                            switchState(50);
                            break;
                        }
                        switchState(1);
                        break;
                    case 44:
                        // On the campaign end screen, 0x10 returns to the main menu, the two soft
                        // key bits do nothing, and other presses fall through to the scrolling
                        // below.
                        if ((pressed & 0x10) != 0) {
                            switchState(1);
                            break;
                        }
                        if ((pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            break;
                        }
                        // otherwise scrolls like the text screens below
                    case 103:
                        // On the stage text screen 103, select or a soft key continues to the
                        // loading screen 11; other presses fall through to scrolling.
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            switchState(11);
                            break;
                        }
                    case 33:
                        // On the briefing 33, select or a soft key starts the game; online it only
                        // signals the HTTP thread with a cleared request.
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            if (onlineMode) {
                                httpThread.clearRequest();
                                httpThread.signalSend();
                                break;
                            }
                            switchState(4);
                            break;
                        }
                    case 11:
                    case 47:
                    case 48:
                        // The loading and briefing screens scroll two lines per press.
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
                        // 0x40 or 0x800 go to the main menu; 0x20 opens the AI level menu 36.
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                switchState(36);
                            }
                            break;
                        }
                        switchState(1);
                        break;
                    case 28:
                        // The minimap closes on select, KEY_STAR or either soft key bit.
                        if ((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x40) == 0
                                && (pressed & 0x800) == 0) {
                            break;
                        }
                        switchState(5);
                        break;
                    case 41:
                        if ((pressed & 0x40) != 0) {
                            // 0x40 on the defeat screen abandons the game and asks about retrying
                            // on screen 39.
                            noGameToResume = true;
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
                                if (savedStoryRow < 0) {
                                    // This loop has no bound of its own, so it relies on a later
                                    // row whose first column is nonzero and differs from turnCount >>
                                    // 1. For example, with turnCount 6 it skips rows holding 0 or 3
                                    // there.
                                    while (storyTable[storyRow][0] == 0 || turnCount >> 1 == storyTable[storyRow][0]) {
                                        storyRow++;
                                    }
                                } else {
                                    storyRow = savedStoryRow;
                                    savedStoryRow = -1;
                                }
                                switchState(5);
                            }
                            break;
                        }
                        // 0x10 or 0x40 steps to the next row. A usable row, or a waiting
                        // savedStoryRow, returns to state 5. Otherwise the row's text is shown,
                        // with id column 2 + 224, e.g. 3 gives 227.
                        storyRow++;
                        needsLayout = true;
                        if (storyTable[storyRow][0] != 0
                                && (savedStoryRow >= 0 || turnCount >> 1 != storyTable[storyRow][0])) {
                            if (savedStoryRow >= 0) {
                                storyRow = savedStoryRow;
                                savedStoryRow = -1;
                            }
                            switchState(5);
                            break;
                        }
                        layoutText(storyTable[storyRow][2] + 224, 220, 50, true);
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
                        // The special's target cursor follows held keys like the map cursor.
                        setHeldKeys(keyMask);
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                // A special is launched only when none is running (specialType
                                // below 0).
                                if (sides[activeSide].specialType < 0) {
                                    sides[activeSide].launchSpecial(cursorX, cursorY, selectedSpecial);
                                }
                                switchState(5);
                            }
                            break;
                        }
                        switchState(22);
                        break;
                    case 34:
                        // KEY_NUM0 on the own turn closes the details screen, but the cheat checks
                        // below still run for the same press.
                        if ((pressed & 0x200) != 0 && viewingSide == activeSide) {
                            switchState(5);
                        }
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            // Both sequences share unlockStep, so a press advances whichever
                            // sequence has a matching value at the current step.
                            if (!multiplayerMode && unlockStep < winCheatCode.length && pressed == winCheatCode[unlockStep]) {
                                unlockStep++;
                                if (unlockStep == winCheatCode.length) {
                                    switchState(40);
                                }
                                break;
                            }
                            if (!multiplayerMode && unlockStep < revealCheatCode.length
                                    && pressed == revealCheatCode[unlockStep]) {
                                unlockStep++;
                                if (revealCheatCode.length == unlockStep) {
                                    for (int col = 0; col < mapCols; col++) {
                                        for (int row = 0; row < mapRows; row++) {
                                            sides[activeSide].visited[col][row] = 0;
                                        }
                                    }
                                    PlayerController opponent = sides[activeSide].opponent();
                                    // This expects revealed to hold at least 20 entries.
                                    for (int i = 0; i < 20; i++) {
                                        opponent.revealed[i] = true;
                                    }
                                    switchState(5);
                                }
                                break;
                            }
                            // A press matching neither sequence starts both over.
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
                            // 0x20 on the retry screen marks the level for reloading and shows the
                            // briefing again.
                            levelLoaded = false;
                            switchState(33);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            noGameToResume = true;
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
                                leaveVictoryScreen();
                            }
                            break;
                        }
                        storyRow++;
                        needsLayout = true;
                        // Rows below storyRowCount are shown one by one; past the last one, leaveVictoryScreen
                        // leaves the screen.
                        if (storyRow < storyRowCount) {
                            layoutText(storyTable[storyRow][2] + 224, 220, 50, true);
                            break;
                        }
                        leaveVictoryScreen();
                        break;
                    case 42:
                        if ((pressed & 0x20) != 0) {
                            noGameToResume = true;
                            if (onlineMode) {
                                if (httpThread.pending) {
                                    httpThread.abort(true);
                                    try {
                                        // wait for the running request to stop
                                        while (httpThread.pending) {
                                            Thread.sleep(200L);
                                        }
                                    } catch (Exception e1) {}
                                }
                                if (battlePhase == 1) {
                                    // Online, surrendering during the own turn writes 14 to the
                                    // side's output and sends that turn with outcome 3; in any
                                    // other phase a give-up request goes instead.
                                    sides[onlineSide].output.write(14);
                                    httpThread.sendTurn(sides[onlineSide].output.toByteArray(), (byte) 3);
                                } else {
                                    httpThread.sendGiveUp();
                                }
                                httpThread.signalSend();
                                break;
                            }
                            if (multiplayerMode) {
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
                            // Loading a save reuses the loading screen 11, with the stage taken
                            // from the save that matches the mode.
                            continuingSavedGame = true;
                            if (!multiplayerMode) {
                                // Outside multiplayerMode the stage comes from savedCampaignStage; otherwise
                                // it comes from savedMultiplayerStage.
                                stage = savedCampaignStage;
                            } else {
                                stage = savedMultiplayerStage;
                            }
                            levelLoaded = false;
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
                        // Back from the upgrade description returns to the shop with the same row
                        // selected.
                        keepSelection = true;
                        switchState(54);
                        break;
                    case 57:
                        // Cancel acts only while a request is pending and not already aborted.
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0 || !httpThread.pending || httpThread.aborted) {
                            break;
                        }
                        layoutText(163, 220, 0, true);
                        leftSoftKey = 57;
                        // Backdating waitStartTime by 120000 ms makes the next tick abort the
                        // request.
                        waitStartTime = clockMillis - 120000L;
                        break;
                    case 58:
                        if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                            break;
                        }
                        // The message screen returns to the screen chosen by startTransition.
                        switchState(returnState);
                        break;
                    case 59:
                        if ((pressed & 0x20) != 0) {
                            // nameEntryMode 1 or 2 stores the text as loginName; any other value stores it as
                            // lookupName.
                            if (nameEntryMode != 2 && nameEntryMode != 1) {
                                lookupName = inputBuffer.toString();
                                switchState(111);
                                break;
                            }
                            keepSelection = true;
                            loginName = inputBuffer.toString();
                            switchState(71);
                            break;
                        }
                        // other keys are handled like the text entry screen
                    case 60:
                        if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            if ((pressed & 0x20) != 0) {
                                keepSelection = true;
                                loginPassword = inputBuffer.toString();
                                switchState(71);
                                break;
                            }
                            // The pressed mask is matched whole against keyCodes2, so keys pressed
                            // together in one tick type nothing.
                            for (int i = 0; i < keyCodes2.length; i++) {
                                if (keyCodes2[i] == pressed) {
                                    pressKeypadKey(i);
                                    break;
                                }
                            }
                            break;
                        }
                        // 0x40 or 0x400 deletes the last character.
                        deleteLastChar();
                        break;
                    case 61:
                        if ((pressed & 0x20) != 0) {
                            if (nameEntryMode == 2) {
                                // nameEntryMode 2 logs in; any other mode registers.
                                httpThread.sendLogin(loginName, loginPassword);
                            } else {
                                httpThread.sendRegistration(loginName, loginPassword);
                            }
                            httpThread.signalSend();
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
                            httpThread.sendCancelGame();
                            httpThread.signalSend();
                        }
                        break;
                    case 64:
                        if ((pressed & 0x40) != 0) {
                            httpThread.sendDecline();
                            httpThread.signalSend();
                            break;
                        }
                        if ((pressed & 0x20) != 0) {
                            switchState(69);
                        }
                        break;
                    case 65:
                        if ((pressed & 0x40) != 0) {
                            httpThread.sendCancelJoin();
                            httpThread.signalSend();
                        }
                        break;
                    case 68:
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                            if ((pressed & 0x20) != 0) {
                                if (onlineMode) {
                                    // Online the purchase is sent and reply 33 sets the bit;
                                    // offline the bit is set at once and copied to sides[0].
                                    httpThread.sendBuyUpgrade(bitIndex);
                                    httpThread.signalSend();
                                } else {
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
                            // shopReturnState is set to 50 before the lookup name is sent.
                            shopReturnState = 50;
                            httpThread.sendProfileRequest(lookupName);
                            httpThread.signalSend();
                        }
                        if ((pressed & 0x40) != 0 || (pressed & 0x800) != 0) {
                            keepSelection = true;
                            switchState(50);
                        }
                        // 0x10 reopens the name entry to edit the lookup name.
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
            if (released != 0 && (screenState == 32 || screenState == 28 || screenState == 5)) {
                // A release on the map screens copies keyMask into inputFlags, so
                // updateCursorScroll sees moveDirs differ from it and snaps the cursor.
                inputFlags = keyMask;
            }
            // keysPrev is updated only here, so the held-key handling below runs only on ticks
            // with no change.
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
            // A held up or down key scrolls the text one line every 150 ms.
            if (clockMillis >= nextRepeatTime) {
                nextRepeatTime = clockMillis + 150L;
                if ((keyMask & 8) != 0) {
                    scrollDown(1);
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
            // These pages scroll two lines per step.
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
            if ((keyMask & 1) != 0) {
                // Held directions scroll the minimap view 10 px per tick, and the cursor follows
                // to the tile at the centre of the keep-in box.
                scrollX -= 10;
            } else if ((keyMask & 2) != 0) {
                scrollX += 10;
            }
            if ((keyMask & 4) != 0) {
                scrollY -= 10;
            } else if ((keyMask & 8) != 0) {
                scrollY += 10;
            }
            scrollX = clampScrollX(scrollX);
            scrollY = clampScrollY(scrollY);
            // Snaps to the tile under the box centre. For example, marginLeft 100 and marginRight 20
            // add (100 + 20) >> 1 = 60 pixels to scrollX.
            cursorX = tileToPixelX(pixelToTileX(scrollX + (marginLeft + marginRight >> 1)));
            cursorY = tileToPixelY(pixelToTileY(scrollY + (marginTop + marginBottom >> 1)));
        // Falls into case 32 so the board offset is recomputed after scrolling.
        case 32:
            layoutBoard();
            return;
        default:
            break;
        }
    }

    /**
     * Changes screen: it refuses during online battlePhase 0, clears the menu, runs leave work for
     * the old screen and enter work for the new one (which may redirect state), lays out any menu
     * and returns the screen entered. Two calls in a row also run the leave work of the screen in
     * between.
     */
    public final int switchState(int state) {
        // While onlineMode is on and battlePhase is 0, every transition is refused and the current
        // screen is returned unchanged, with no leave or enter work done.
        if (onlineMode && battlePhase == 0) {
            return screenState;
        }
        // Screens with a menu set one again below; all others end with no menu and get keys
        // directly.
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
                // Loading left currentSound at 12, so it is set to 1 before playSound stops that
                // slot and starts sound 0.
                currentSound = 1;
                playSound(0);
                break;
            case 4:
                // Leaving the intro screen 4 sets up the match: the level is loaded if needed,
                // menus are adjusted for online play, and a save or the first unit is applied.
                noGameToResume = false;
                if (!levelLoaded) {
                    loadLevel();
                }
                newCampaign = false;
                activeSide = 0;
                viewingSide = 0;
                // Online, game menu entries 12 and 13 (save and load, via screens 26 and 46) and
                // 10 (end turn), and quit menu entries 24 and 22 are disabled.
                gameMenu.setDisabled(12, onlineMode);
                gameMenu.setDisabled(13, onlineMode);
                quitMenu.setDisabled(24, onlineMode);
                quitMenu.setDisabled(22, onlineMode);
                gameMenu.setDisabled(10, onlineMode);
                turnCount = 0;
                if (onlineMode) {
                    timeExpired = false;
                    matchOutcome = 0;
                    // In online mode the local side is forced to be a local human player.
                    // battlePhase starts at 1 unless the local side is 1.
                    sides[onlineSide].replaying = false;
                    sides[onlineSide].recording = true;
                    if (onlineSide == 1) {
                        battlePhase = 0;
                    } else {
                        battlePhase = 1;
                    }
                    viewingSide = onlineSide;
                }
                if (continuingSavedGame) {
                    if (!noGameToResume) {
                        if (multiplayerMode) {
                            loadGame("MultiPlLevel");
                        } else {
                            loadGame("CompanyLevel");
                        }
                    }
                    if (!multiplayerMode && turnCount == 0) {
                        // storyRow moves forward to the next entry whose column 0 is non-zero.
                        while (storyTable[storyRow][0] == 0 || storyTable[storyRow][0] == 0) {
                            storyRow++;
                        }
                    }
                    // A resumed game restarts the active side's move from its first unit.
                    sides[activeSide].finishMove(sides[activeSide].startIndex);
                } else {
                    int slot;
                    // If the slot returned by beginTurn holds a category-3 piece, the unit in the
                    // following slot is selected instead.
                    if ((slot = sides[activeSide].beginTurn()) >= 0 && pieces[slot].category == 3) {
                        slot++;
                        sides[activeSide].selectUnitAt(slot);
                    }
                    if (onlineMode && battlePhase == 1) {
                        battlePhase = 3;
                        runPhase();
                    }
                    // Autosave happens only in campaign play after moving past stage 1, once per
                    // flag.
                    if (stage != 1 && !singleStageMode && !onlineMode && autosavePending) {
                        saveLevel();
                        autosavePending = false;
                    }
                }
                if (!onlineMode) {
                    // Offline the shop header shows the fixed army name, text 129, and side 0's
                    // gold.
                    armyOwnerName = readText(129);
                    goldText = String.valueOf(sides[0].gold);
                }
                if (!multiplayerMode) {
                    // In single player the current story entry's text is laid out for screen 29.
                    layoutText(storyTable[storyRow][2] + 224, 220, 50, true);
                }
                break;
            case 11:
            case 48:
                // The decode buffer is dropped once loading ends; loadImages creates it again when
                // needed.
                decodeBuffer = null;
                System.gc();
                break;
            case 21:
                // Leaving the options menu writes them to the record store.
                saveOptions();
                break;
            case 26:
                // Leaving the save notice screen 26 writes the save.
                saveLevel();
                break;
            case 29:
                // Leaving the story screen restores the left soft key and refreshes what the
                // cursor targets.
                leftSoftKey = 62;
                updateSelection();
                break;
            case 39:
            case 40:
                // The win or loss music stops when its screen closes.
                stopSound(currentSound);
                break;
            case 44:
                try {
                    campaignEndImage = null;
                    System.gc();
                    // The campaign end image is released and the menu backdrop loaded again.
                    background = Image.createImage("/splash.png");
                    decodeBuffer = null;
                    break;
                } catch (Exception e1) {
                    break;
                }
            default:
                break;
        }
        // Both soft keys start blank; the enter work sets those the new screen uses.
        rightSoftKey = 57;
        leftSoftKey = 57;
        // Enter the new screen.
        switch (state) {
            case 1:
                // The main menu slides in from its own width; entry 26 needs a game in progress
                // and entry 28 needs a save.
                activeMenu = mainMenu;
                slideOffset = mainMenu.posX;
                mainMenu.setDisabled(26, noGameToResume);
                mainMenu.setDisabled(28, savedCampaignStage < 0 && savedMultiplayerStage < 0);
                break;
            case 2:
                loadStep = 0;
                // Screen 2 allocates the per-game objects once: minimap image, 20 x 20 grids, 30
                // pieces and the controllers.
                minimapImage = Image.createImage(200, 200);
                cellTypes = new byte[20][20];
                cellCosts = new byte[20][20];
                pieces = new Piece[30];
                for (int i = 0; i < 30; i++) {
                    pieces[i] = new Piece();
                }
                sides = new PlayerController[2];
                sides[0] = new PlayerController();
                secondPlayerSide = new PlayerController();
                aiSide = new UnitAi();
                break;
            case 3:
                splashImage = null;
                break;
            case 5:
                // screenState is set to 5 early because updateSelection writes leftSoftKey only on
                // screen 5.
                if (activeSide == viewingSide) {
                    leftSoftKey = 62;
                }
                screenState = 5;
                updateSelection();
                // The right soft key shows icon 60 while the computer side moves or a replayed
                // online turn plays.
                if (activeSide == 1 && !multiplayerMode || onlineMode && battlePhase == 3) {
                    rightSoftKey = 60;
                }
                break;
            case 6:
                if (onlineMode) {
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
                // The briefing is wrapped to fit above the gauge.
                layoutText(briefingTextId, 220, 234 - glyphHeight, true);
                loadProgress = 0;
                // The intro music player is stopped and released to free memory for the images.
                if (sounds[0] != null) {
                    try {
                        sounds[0].stop();
                    } catch (Exception e1) {}
                    sounds[0] = null;
                }
                currentSound = 1;
                System.gc();
                // A null frames[assetStart] means the assets from assetStart on are not loaded
                // yet. loadEndIndex is set to 135 and loadTotal to the bytes still missing;
                // resourceTotal 90000 with loadedSize 30000 gives 60000.
                if (frames[assetStart] == null) {
                    loadEndIndex = 135;
                    loadTotal = resourceTotal - loadedSize;
                    break;
                }
                loadEndIndex = 0;
                for (int idx = assetStart; idx < 135; idx++) {
                    loadProgress = (int) (loadProgress + loadSegments[idx][1]);
                }
                // The assets are already present, so the entry is redirected to screen 47.
                // loadProgress is reused here as the sum of column 1 of loadSegments for indexes
                // assetStart to 134.
                state = 47;
                break;
            case 19:
                try {
                    openResources();
                    // frames is sized from the image count in the pak header.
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
                activeMenu = abilityMenu;
                rightSoftKey = 58;
                break;
            case 21:
                activeMenu = optionsMenu;
                break;
            case 22:
                activeMenu = gameMenu;
                if (viewingSide != activeSide) {
                    break;
                }
                // Info menu: entry 20 (story replay) is single player only, 18 (own army) is off
                // in local multiplayer, 17 (unit details) needs a highlighted unit, and 19
                // (opponent army) is online only. Entry 13 needs a save for the mode and is off
                // online.
                infoMenu.setDisabled(20, multiplayerMode);
                infoMenu.setDisabled(18, multiplayerMode && !onlineMode);
                gameMenu.setDisabled(13, !multiplayerMode && savedCampaignStage < 0 || onlineMode || multiplayerMode && savedMultiplayerStage < 0);
                infoMenu.setDisabled(17, highlightedPieceIndex < 0);
                infoMenu.setDisabled(19, !onlineMode);
                // The specials entry 14 needs the own online phase, no special running, no
                // cooldown and at least one special; then entries 39 to 41 follow each special's
                // availability.
                if (onlineMode && battlePhase != 1 || sides[activeSide].specialType >= 0 || sides[activeSide].cooldown > 0
                        || !sides[activeSide].specialsAvailable[0] && !sides[activeSide].specialsAvailable[1] && !sides[activeSide].specialsAvailable[2]) {
                    gameMenu.setDisabled(14, true);
                } else {
                    gameMenu.setDisabled(14, false);
                    specialMenu.setDisabled(39, !sides[activeSide].specialsAvailable[0]);
                    specialMenu.setDisabled(40, !sides[activeSide].specialsAvailable[1]);
                    specialMenu.setDisabled(41, !sides[activeSide].specialsAvailable[2]);
                }
                rightSoftKey = 68;
                break;
            case 23:
                activeMenu = specialMenu;
                rightSoftKey = 64;
                break;
            case 24:
                activeMenu = gameTypeMenu;
                // The game type menu resets onlineMode, and entry 46 (stage list) appears once a
                // stage was won.
                onlineMode = false;
                gameTypeMenu.setDisabled(43, false);
                gameTypeMenu.setDisabled(45, false);
                gameTypeMenu.setDisabled(44, false);
                gameTypeMenu.setDisabled(46, highestStageWon <= 0);
                break;
            case 25:
                leftSoftKey = 63;
                rightSoftKey = 64;
                layoutText(184, 200, 0, true);
                break;
            case 27:
                activeMenu = gameTypeMenu;
                continuingSavedGame = true;
                // Screen 27 is entered as screen 24 with continuingSavedGame set and its own choice of enabled
                // items. The onlineMode reset from case 24 does not run on this path.
                state = 24;
                gameTypeMenu.setDisabled(46, true);
                gameTypeMenu.setDisabled(44, true);
                gameTypeMenu.setDisabled(43, savedCampaignStage < 0);
                gameTypeMenu.setDisabled(45, savedMultiplayerStage < 0);
                break;
            case 32:
                leftSoftKey = 66;
                // falls through
            case 28:
                // On a 20 by 20 map, minimapSpareWidth is 224 - 200 = 24 and minimapSpareHeight is 292 - 200 = 92.
                minimapSpareWidth = 224 - 10 * mapCols;
                minimapSpareHeight = 292 - 10 * mapRows;
                layoutBoard();
                rightSoftKey = 67;
                break;
            case 29:
                leftSoftKey = 60;
                rightSoftKey = 61;
                break;
            case 30:
                // 1 is the seed that tick multiplies by 4 until it passes 480.
                slideOffset = 1;
                break;
            case 42:
                layoutText(164, 200, 0, true);
                // falls through
            case 31:
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 33:
                rightSoftKey = 66;
                layoutText(briefingTextId, 220, 273, false);
                break;
            case 34:
                // pieces is indexed directly below, so highlightedPieceIndex or the side's selectedIndex must
                // be non-negative by this point.
                if (highlightedPieceIndex < 0 && sides[viewingSide].selectedIndex >= 0) {
                    highlightedPieceIndex = sides[viewingSide].selectedIndex;
                }
                // Unit description text ids are 185 plus the unit's type id.
                layoutText(185 + pieces[highlightedPieceIndex].typeId, 220, 40, true);
                rightSoftKey = 68;
                break;
            case 35:
                if (onlineMode) {
                    if (sides[activeSide].team == onlineSide) {
                        layoutText(154, 210, 1, true);
                    } else {
                        layoutText(155, 210, 1, true);
                    }
                    // Online, the 20 s auto-close of screen 35 counts from here.
                    lastPollTime = clockMillis;
                } else if (sides[activeSide].team == 0) {
                    layoutText(167, 210, 1, true);
                } else {
                    layoutText(168, 210, 1, true);
                }
                rightSoftKey = 61;
                break;
            case 36:
                activeMenu = aiLevelMenu;
                break;
            case 38:
                if (noGameToResume) {
                    saveOptions();
                }
                stopSound(currentSound);
                break;
            case 39:
                layoutText(166, 200, 0, true);
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 40:
                playSound(1);
                // This searches forward from the current storyRow for a row whose column 0 is
                // -2. Such a row must exist within the 25 rows of storyTable.
                while (storyTable[storyRow][0] != -2) {
                    storyRow++;
                }
                // The stage prize is added to side 0 before the victory text shows.
                sides[0].addStagePrize();
                layoutText(storyTable[storyRow][2] + 224, 220, 50, true);
                leftSoftKey = 60;
                rightSoftKey = 61;
                // highestStageWon only ever grows here and keeps the highest stage reached. Screens 24
                // and 45 use it to decide which entries are enabled.
                if (highestStageWon < stage) {
                    highestStageWon = stage;
                }
                break;
            case 41:
                playSound(2);
                // Defeat resets the story to entry 0, whose text 223 is laid out here.
                storyRow = 0;
                layoutText(223, 220, 50, true);
                rightSoftKey = 61;
                break;
            case 43:
                if (onlineMode) {
                    if (matchOutcome == 3) {
                        if (timeExpired) {
                            resultTextId = 136;
                        } else {
                            resultTextId = 152;
                        }
                    } else {
                        resultTextId = 150;
                    }
                } else if ((activeSide == 0) == isObjectiveMet()) {
                    // The side to move won if it met the objective; it lost if it has no units left
                    // or surrendered.
                    resultTextId = 170;
                } else {
                    resultTextId = 169;
                }
                noGameToResume = true;
                rightSoftKey = 61;
                layoutText(resultTextId, 160, 0, true);
                break;
            case 44:
                try {
                    background = null;
                    decodeBuffer = null;
                    aiSide.resetStates();
                    System.gc();
                    campaignEndImage = Image.createImage("/wsplash.png");
                } catch (Exception e1) {}
                // The text fills the area below the image, allowing a 22 px margin and the 9 px
                // overlap.
                layoutText(209, 220, 320 - campaignEndImage.getHeight() - 22 + 9, true);
                break;
            case 45:
                activeMenu = stageListMenu;
                // The last stageListMenu entry is left untouched. The others are enabled only below
                // highestStageWon; for example, highestStageWon 3 enables entries 0 to 2.
                for (int i = 0; i < stageListMenu.size - 1; i++) {
                    stageListMenu.disabled[i] = i >= highestStageWon;
                }
                break;
            case 46:
                layoutText(165, 200, 0, true);
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 49:
                activeMenu = mapListMenu;
                break;
            case 50:
                {
                    activeMenu = onlineMenu;
                    boolean empty = playerName.length() == 0;
                    onlineMenu.setDisabled(81, empty);
                    onlineMenu.setDisabled(82, empty);
                    onlineMenu.setDisabled(83, empty);
                    // Entering the online menu sets phase -1 and marks the session as online and
                    // multiplayer.
                    battlePhase = -1;
                    onlineMode = true;
                    multiplayerMode = true;
                    singleStageMode = false;
                    break;
                }
            case 51:
                activeMenu = onlineListMenu;
                currentLabels = menuLabels;
                leftSoftKey = 62;
                rightSoftKey = 68;
                break;
            case 52:
                {
                    activeMenu = gameListPopupMenu;
                    currentLabels = menuLabels;
                    // A disabled first row means the game list is empty, so join (98) and profile
                    // (100) are disabled too.
                    boolean firstRowDisabled = onlineListMenu.isDisabled(0);
                    activeMenu.setDisabled(98, firstRowDisabled);
                    activeMenu.setDisabled(100, firstRowDisabled);
                    break;
                }
            case 53:
                activeMenu = onlineListMenu;
                currentLabels = menuLabels;
                leftSoftKey = 63;
                rightSoftKey = 68;
                break;
            case 54:
                activeMenu = upgradeMenu;
                currentLabels = upgradeLabels;
                leftSoftKey = 62;
                // A view-only shop with no upgrades shows text 157 instead of the list, with no
                // left soft key.
                if (flags == 0 && shopViewOnly) {
                    layoutText(157, 220, 320, true);
                    leftSoftKey = 57;
                }
                spentPoints = sumUpgradePrices(flags);
                // goldText must hold a decimal integer here, or parseInt throws. It is only
                // refreshed from sides[0].gold when leaving screen 4 outside online mode.
                remainingText = String.valueOf(Integer.parseInt(goldText) - spentPoints);
                fillOptions(flags);
                // An upgrade is available when already owned, or affordable with its prerequisite owned.
                for (int i = 0; i < 10; i++) {
                    // For example, with spentPoints 40, a cost of 30 and armyGold 60, total is 70 >
                    // 60, so entry i is marked 0 unless bit i is already set in flags.
                    // upgradeAvailable holds one flag for each of the 10 upgrades.
                    int total = spentPoints + PlayerController.priceTable[i];
                    if ((flags >> i & 1) != 1 && (total > armyGold || PlayerController.prerequisites[i] != -1
                            && (flags >> PlayerController.prerequisites[i] & 1) == 0)) {
                        upgradeAvailable[i] = 0;
                    } else {
                        upgradeAvailable[i] = 1;
                    }
                }
                rightSoftKey = 68;
                break;
            case 55:
                layoutText(115 + bitIndex, 220, 284, true);
                leftSoftKey = 57;
                rightSoftKey = 68;
                break;
            case 57:
                waitStartTime = clockMillis;
                layoutText(162, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 58:
                leftSoftKey = 63;
                break;
            case 59:
                // screenState still holds the previous screen here, so 71 means the login list
                // asked for the name; otherwise the lookup name is edited.
                if (screenState == 71) {
                    setInput(loginName);
                } else {
                    setInput(lookupName);
                }
                entryTitleTextId = 125;
                leftSoftKey = 66;
                rightSoftKey = 70;
                break;
            case 60:
                if (screenState == 71) {
                    setInput(loginPassword);
                } else {
                    setInput(playerPassword);
                }
                entryTitleTextId = 126;
                leftSoftKey = 66;
                rightSoftKey = 70;
                break;
            case 61:
                leftSoftKey = 66;
                rightSoftKey = 67;
                break;
            case 62:
                mapListMenu.posX = 220;
                mapListMenu.posY = 300;
                mapListMenu.reset();
                activeMenu = mapListMenu;
                break;
            case 63:
                lastPollTime = clockMillis;
                waitStartTime = clockMillis;
                layoutText(140, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 64:
                layoutText(141, 220, 0, true);
                leftSoftKey = 62;
                rightSoftKey = 67;
                break;
            case 65:
                lastPollTime = clockMillis;
                waitStartTime = clockMillis;
                layoutText(147, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 67:
                if (matchOutcome == 3) {
                    resultTextId = 153;
                } else {
                    resultTextId = 151;
                }
                noGameToResume = true;
                rightSoftKey = 61;
                layoutText(resultTextId, 160, 0, true);
                break;
            case 68:
                layoutText(159, 200, 0, true);
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 69:
                activeMenu = challengerMenu;
                break;
            case 70:
                activeMenu = upgradePopupMenu;
                // Item 95 is offered only when shopEditable is set, upgrade bitIndex is not owned yet, and
                // the screen-54 loop marked it available.
                upgradePopupMenu.setDisabled(95, !shopEditable || (flags >> bitIndex & 1) != 0 || upgradeAvailable[bitIndex] == 0);
                break;
            case 71:
                activeMenu = onlineListMenu;
                currentLabels = menuLabels;
                // Page 2 shows exactly the name and password rows; rows 2 to 14 are disabled.
                activeMenu.page = 2;
                menuLabels[0][0] = new StringBuffer().append(readText(127)).append(loginName).toString();
                menuLabels[1][0] = new StringBuffer().append(readText(128)).append(loginPassword).toString();
                activeMenu.setDisabled(0, false);
                activeMenu.setDisabled(1, false);
                for (int i = 2; i < 15; i++) {
                    activeMenu.setDisabled(i, true);
                }
                // A 1000 px height lets the whole instruction text fit on one page.
                layoutText(160, 228, 1000, true);
                rightSoftKey = 64;
                leftSoftKey = 63;
                break;
            case 72:
                activeMenu = pollIntervalMenu;
                break;
            case 98:
                layoutText(181, 228, 290, true);
                rightSoftKey = 66;
                break;
            case 101:
                activeMenu = infoMenu;
                rightSoftKey = 64;
                break;
            case 102:
                activeMenu = quitMenu;
                rightSoftKey = 64;
                break;
            case 103:
                rightSoftKey = 66;
                layoutText(207, 220, 273, true);
                break;
            case 111:
                leftSoftKey = 66;
                rightSoftKey = 67;
                break;
            default:
                break;
        }
        if (activeMenu != null) {
            // Layout comes after the enter work so the disabled flags set above decide the size.
            layoutMenu(activeMenu);
        }
        keepSelection = false;
        needsRedraw = true;
        needsLayout = true;
        // nextState records the screen being left, or the requested screen when leaving screen 1.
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
        // countFree over the whole menu gives the number of enabled rows.
        if ((rows = menu.countFree(0, menu.size - 1)) > menu.page) {
            rows = menu.page;
        }
        int widest = 0;
        for (int k = 0; k < menu.size; k++) {
            int width;
            // The text id of entry k is menu.title + k.
            if (!menu.disabled[k] && (width = lineWidth(menu.title + k)) > widest) {
                widest = width;
            }
        }
        menu.posX = widest + 10;
        menu.posY = rows * 15 + 5;
        if (!keepSelection) {
            // reset returns the selection to the start unless keepSelection is set.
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
        // Rows start 5 px below y and are 15 px apart.
        int top = y + 5;

        // The frame reaches 10 px beyond the menu area on each side.
        drawFrame(g, x - 10, y - 10, width + 20, height + 20);
        int entry = menu.firstVisible;
        int row = 0;
        g.setColor(16776960);
        // This is a do-while loop, so menu.firstVisible must be a valid index below size.
        do {
            if (!menu.disabled[entry]) {
                // The highlight bar is drawn before the text so the text stays on top.
                if (entry == menu.index) {
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(x + 5, top - 2, width - 10, 15);
                }
                if (row < menu.page) {
                    if (centered) {
                        drawTextById(g, (menu.title + entry), x + menu.posX / 2, top, 1);
                    } else {
                        drawTextById(g, (menu.title + entry), x + 5, top, 4);
                    }
                    top += 15;
                }
                row++;
            }
            entry++;
        } while (entry < menu.size);
        // Arrows show when more rows exist than fit on a page.
        if (row + menu.firstVisible > menu.page) {
            g.setClip(0, 0, 240, 320);
            // The TOP|RIGHT and BOTTOM|RIGHT anchors pin the arrows to
            // the frame's top-right and bottom-right corners.
            g.drawImage(frames[1], x + width, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(frames[0], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * labelCount selects the row layout. 1 draws one label, centred when align is 1; 2 draws left
     * and right labels; 3 adds a centred third line underneath. currentLabels must have at least
     * labelCount columns.
     */
    private void drawOptionMenu(Graphics g, Menu menu, int labelCount, boolean drawHeader, int y, int align) {
        // Rows start 18 px below y and advance 18 px, or 33 px with a third line.
        int startY = 10 + y;
        int rowY = startY + 5 + 3;
        int lineHeight = labelCount == 3 ? 30 : 15;
        if (drawHeader) {
            drawFrame(g, 0, 0, 240, 320);
        }
        int j = menu.firstVisible;
        int row = 0;
        int enabledCount = menu.countFree(0, menu.size - 1);
        do {
            if (!menu.disabled[j]) {
                if (row < menu.page) {
                    g.setClip(0, 0, 240, 320);
                    // On screens 54 and 70 while shopEditable is set, upgrades marked 0 in upgradeAvailable get a
                    // grey band and a paler selection colour. upgradeAvailable has 10 entries, so these
                    // menus can list at most 10 items.
                    if ((screenState == 54 || screenState == 70) && shopEditable && upgradeAvailable[j] == 0) {
                        g.setColor(12303274);
                        g.fillRect(14, rowY - 2 - 1, 212, lineHeight + 2);
                    }
                    if (j == menu.index) {
                        if (screenState != 54 && screenState != 70 || !shopEditable || upgradeAvailable[j] != 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(15658564);
                        }
                        g.fillRect(15, rowY - 2, 210, lineHeight);
                    }
                    // Divider lines separate rows except on the shop, login and ranking lists.
                    if (row > 0 && row < enabledCount && screenState != 54 && screenState != 70 && screenState != 71 && screenState != 53) {
                        g.setColor(0);
                        g.drawLine(15, rowY - 4, 225, rowY - 4);
                    }
                    switch (labelCount) {
                    case 1:
                        if (align == 1) {
                            drawText(g, currentLabels[j][0], 120, rowY, 1);
                            break;
                        }
                        drawText(g, currentLabels[j][0], 15, rowY, 4);
                        break;

                    case 2:
                        drawText(g, currentLabels[j][0], 15, rowY, 4);
                        drawText(g, currentLabels[j][1], 225, rowY, 8);
                        break;

                    case 3:
                        drawText(g, currentLabels[j][0], 15, rowY, 4);
                        drawText(g, currentLabels[j][1], 225, rowY, 8);
                        rowY += 15;
                        drawText(g, currentLabels[j][2], 120, rowY, 1);
                        break;

                    default:
                        break;
                    }
                    rowY += 18;
                }
                row++;
            }
            j++;
        } while (j < menu.size);
        // The arrows appear when rows overflow page, always on screen 53, and on screen 51
        // when activeMenu.isDisabled(0) is false.
        if ((row + menu.firstVisible > menu.page) || (screenState == 53) || (screenState == 51 && !activeMenu.isDisabled(0))) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(frames[1], 230, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(frames[0], 230, rowY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * objectiveKind selects the goal for the current squad. 0 needs every opposing unit defeated. 1
     * needs at least objectiveCount of the first objectiveGroupSize objectiveGroup pieces defeated. 2 needs that many of
     * them inside a rectangle. 3 needs any of the squad's 20 positions inside the rectangle where
     * the opponent's available flag is false. Any other value never succeeds.
     */
    private boolean isObjectiveMet() {
        // Goals are judged from viewingSide's point of view, against its opponent.
        PlayerController opponent = sides[viewingSide].opponent();
        int actual = 0;
        switch (objectiveKind) {
        case 0:
            // Kind 0 needs every unit in the opponent's range dead.
            for (int k = opponent.startIndex; k < opponent.startIndex + opponent.unitCount; k++) {
                if (!pieces[k].dead) {
                    return false;
                }
            }

            return true;

        case 1:
            for (int k = 0; k < objectiveGroupSize; k++) {
                if (objectiveGroup[k].dead) {
                    actual++;
                }
            }

            // An objectiveCount of 0 is met at once.
            if (actual >= objectiveCount) {
                return true;
            }
            break;

        case 2:
            for (int k = 0; k < objectiveGroupSize; k++) {
                int x = objectiveGroup[k].tileX;
                int y = objectiveGroup[k].tileY;
                // These fields act as inclusive rectangle bounds: columns objectiveAreaLeft to objectiveAreaRight
                // and rows objectiveAreaTop to objectiveAreaBottom. With bounds 2 to 5 and 3 to 4, an enemy at
                // (5,4) counts and one at (6,4) does not.
                if (x >= objectiveAreaLeft && x <= objectiveAreaRight && y >= objectiveAreaTop && y <= objectiveAreaBottom) {
                    actual++;
                }
            }

            if (actual >= objectiveCount) {
                return true;
            }
            break;

        case 3:
            for (int k = 0; k < 20; k++) {
                byte[] position = sides[viewingSide].positions[k];
                if (opponent.available[k] || position[0] < objectiveAreaLeft || position[0] > objectiveAreaRight || position[1] < objectiveAreaTop || position[1] > objectiveAreaBottom) {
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
     * The lossKind goals are checked only while multiplayerMode is false. Phase 1 needs lossCount of the
     * first lossGroupSize lossGroup pieces defeated; phase 2 needs that many inside columns lossAreaLeft to lossAreaRight
     * and rows lossAreaTop to lossAreaBottom. Whether or not that goal is met, the method also returns true once
     * every unit of the current squad is defeated.
     */
    private boolean isMissionFailed() {
        int actual = 0;

        if (!multiplayerMode) {
            switch (lossKind) {

            case 1:
                for (int k = 0; k < lossGroupSize; k++) {
                    if (lossGroup[k].dead) {
                        actual++;
                    }
                }

                if (actual >= lossCount) {
                    return true;
                }
                break;

            case 2:
                for (int k = 0; k < lossGroupSize; k++) {
                    int x = lossGroup[k].tileX;
                    int y = lossGroup[k].tileY;
                    if ((x >= lossAreaLeft) && (x <= lossAreaRight) && (y >= lossAreaTop) && (y <= lossAreaBottom)) {
                        actual++;
                    }
                }

                if (actual >= lossCount) {
                    return true;
                }
                break;

            default:
                break;
            }

        }

        PlayerController active = sides[viewingSide];
        // The squad check runs in every mode, after the lossKind check.
        for (int k = active.startIndex; k < active.startIndex + active.unitCount; k++) {
            if (!pieces[k].dead) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ends the current turn: online it first runs the phase machine, then checks win and loss,
     * flips sides, starts the new side's turn and picks the next screen.
     */
    public final void nextTurn() {
        // In online mode a false result from runPhase skips the whole turn step.
        if (this.onlineMode == true) {
            if (runPhase() == false) {
                return;
            }
        }
        // End conditions are checked before the turn advances. When one is met, the turn step stops
        // here without flipping the side or moving a piece.
        if (isObjectiveMet() == true) {
            if (multiplayerMode == true) {
                switchState(43);
            } else {
                switchState(40);
            }
            return;
        }
        if (isMissionFailed() == true) {
            if (multiplayerMode == true) {
                switchState(43);
            } else {
                switchState(41);
            }
            return;
        }
        // activeSide alternates between 0 and 1, so sides is indexed only by those two values
        // here.
        this.activeSide = (this.activeSide + 1) % 2;
        // The old side's reach marks are cleared.
        resetMarks();
        if (this.onlineMode == false) {
            if (multiplayerMode == true) {
                // Local multiplayer shows the side whose turn it is; single player always shows
                // side 0.
                this.viewingSide = this.sides[this.activeSide].team;
            } else {
                this.viewingSide = 0;
            }
        }
        this.turnCount++;
        int pieceIndex;
        if ((pieceIndex = this.sides[this.activeSide].beginTurn()) >= 0) {
            // In online mode the chosen piece moves only once battlePhase is nonzero.
            if ((this.onlineMode == false) || (this.battlePhase != 0)) {
                selectPiece(pieces[pieceIndex]);
            }
        }
        if (multiplayerMode == false) {
            // every second turn may trigger the next story entry
            if (((turnCount >> 1) == storyTable[storyRow][0]) && (storyTable[storyRow][0] >= 0)) {
                layoutText(storyTable[storyRow][2] + 224, 220, 50, true);
                switchState(29);
            } else {
                switchState(5);
            }
        } else {
            switchState(35);
        }
    }

    /**
     * Turns a press into menu actions: arrows move or page the selection, select runs the chosen
     * entry through screen-specific and text-id cases, and the soft key bits go back.
     */
    private void handleMenuKey(short key) {
        if (activeMenu == null) {
            return;
        }
        int prevIndex = activeMenu.index;
        // On the shop and ranking lists, 0x20 acts as select.
        if (key == 32) {
            if ((screenState == 54) || (screenState == 53)) {
                key = 16;
            }
        }
        // 0x800 acts as back: on the game menus and lists it becomes 0x40; on menus whose last
        // entry is back, the selection jumps there and it becomes select.
        if (key == 2048) {
            if ((screenState == 22) || (screenState == 23) || (screenState == 101) || (screenState == 102) || (screenState == 51) || (screenState == 53) || (screenState == 54) || (screenState == 71)) {
                key = 64;
            }
            // menus whose last entry acts as "back"
            if ((activeMenu == optionsMenu) || (activeMenu == stageListMenu) || (activeMenu == gameTypeMenu) || (activeMenu == mapListMenu) || (activeMenu == onlineMenu) || (activeMenu == gameListPopupMenu) || (activeMenu == upgradePopupMenu) || (activeMenu == aiLevelMenu) || (activeMenu == pollIntervalMenu)) {
                activeMenu.index = activeMenu.size - 1;
                key = 16;
            }
        }
        switch (key) {
            case 1: {
                // Left from a submenu returns to the game menu, keeping its selection.
                if ((screenState == 102) || (screenState == 101) || (screenState == 23)) {
                    this.keepSelection = true;
                    switchState(22);
                    return;
                }
                break;
            }
            case 2: {
                // Right on the game menu opens the submenu of entry 14, 15 or 16.
                if (screenState == 22) {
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
                        this.httpThread.sendGameListRequest(this.baseIndex, (byte)4);
                        this.httpThread.signalSend();
                    } else if ((screenState == 53)) {
                        if (this.baseIndex == 0) {
                            this.baseIndex = -13;
                        } else {
                            this.baseIndex -= 13;
                            if (this.baseIndex < 0) {
                                this.baseIndex = 0;
                            }
                        }
                        this.httpThread.sendRankingRequest(this.baseIndex, (byte)13);
                        this.httpThread.signalSend();
                    }
                }
                this.needsRedraw = true;
                return;
            case 8:
                activeMenu.move(false);
                // When down cannot move further, the online lists page forward by 4 or 13 rows.
                if (activeMenu.index <= prevIndex) {
                    if ((screenState == 51)) {
                        this.baseIndex += 4;
                        this.httpThread.sendGameListRequest(this.baseIndex, (byte)4);
                        this.httpThread.signalSend();
                    } else if ((screenState == 53)) {
                        this.baseIndex += 13;
                        this.httpThread.sendRankingRequest(this.baseIndex, (byte)13);
                        this.httpThread.signalSend();
                    }
                }
                this.needsRedraw = true;
                return;
            case 16: {
                // Any select also restarts music via ensureMusic.
                ensureMusic();
                this.needsRedraw = true;
                switch (screenState) {
                    case 20: {
                        int targetFound = 0;
                        int newState = 0;
                        // Entry 34 keeps the current reach marks; the others clear them so only
                        // ability targets show.
                        if ((abilityMenu.title + abilityMenu.index != 34)) {
                            resetMarks();
                        }
                        int hitCellX = 0;
                        int hitCellY = 0;
                        int hitCount = 0;
                        switch (abilityMenu.title + abilityMenu.index) {
                            case 35: {
                                // Only even-indexed direction offsets are tried, the same
                                // neighbours spreadCost uses.
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canHealTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        targetFound = 1;
                                        setCell(cx, cy, currentPiece.side);
                                    }
                                }
                                newState = 20;
                                break;
                            }
                            case 36: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canFreezeWaterTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        targetFound = 1;
                                        setCell(cx, cy, currentPiece.side);
                                    }
                                }
                                newState = 19;
                                break;
                            }
                            case 37: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canLayMineTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        targetFound = 1;
                                        setCell(cx, cy, currentPiece.side);
                                    }
                                }
                                newState = 17;
                                break;
                            }
                            case 38: {
                                for (int idx = Piece.directionOffsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.tileX + Piece.directionOffsets[idx][0];
                                    int cy = currentPiece.tileY + Piece.directionOffsets[idx][1];
                                    if (currentPiece.canClearMineTile(cx, cy)) {
                                        hitCellX = cx;
                                        hitCellY = cy;
                                        hitCount++;
                                        targetFound = 1;
                                        setCell(cx, cy, currentPiece.side);
                                    }
                                }
                                newState = 18;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // With exactly one target the view moves to it; the side then enters the
                        // ability's state for the unit.
                        if (targetFound != 0) {
                            if (hitCount == 1) {
                                scrollTo(tileToPixelX(hitCellX), tileToPixelY(hitCellY));
                            }
                            sides[activeSide].setState(currentPiece, newState);
                        }
                        switchState(5);
                        return;
                    }
                    case 36: {
                        if (aiLevelMenu.title + aiLevelMenu.index == 51) {
                            switchState(24);
                            return;
                        }
                        // aiLevel is the menu index; the last entry, 51, goes back.
                        aiLevel = aiLevelMenu.index;
                        if (singleStageMode == false) {
                            // A campaign starts with briefing 210 via screen 103; a single stage
                            // goes straight to loading.
                            this.briefingTextId = 210;
                            switchState(103);
                        } else {
                            // briefingTextId is 210 plus the 1-based stage minus one, so stage 1
                            // gives 210 and stage 3 gives 212.
                            this.briefingTextId = 210 + stage - 1;
                            switchState(11);
                        }
                        return;
                    }
                    case 45: {
                        if (activeMenu.index == activeMenu.size - 1) {
                            switchState(24);
                        } else {
                            // Entries map to 1-based stages, so stageListMenu index 0 gives stage 1.
                            stage = stageListMenu.index + 1;
                            switchState(36);
                        }
                        return;
                    }
                    case 49: {
                        if (mapListMenu.title + mapListMenu.index == 288) {
                            switchState(24);
                        } else {
                            multiplayerMode = true;
                            singleStageMode = false;
                            // These stages start at 9, so mapListMenu index 0 gives stage 9 and
                            // briefingTextId 218.
                            stage = 9 + mapListMenu.index;
                            this.briefingTextId = 210 + stage - 1;
                            switchState(11);
                        }
                        return;
                    }
                    case 51: {
                        switchState(52);
                        return;
                    }
                    case 53: {
                        shopReturnState = 53;
                        // Select on the ranking asks for the profile of the selected name.
                        httpThread.sendProfileRequest(currentLabels[activeMenu.index][0]);
                        httpThread.signalSend();
                        return;
                    }
                    case 54: {
                        // In view-only mode with no flag bits set, select does nothing.
                        if ((flags == 0) && (shopViewOnly == true)) {
                            return;
                        }
                        // Select in the shop remembers the upgrade index for the popup.
                        bitIndex = (byte) activeMenu.index;
                        switchState(70);
                        return;
                    }
                    case 62: {
                        if (mapListMenu.title + mapListMenu.index == 288) {
                            keepSelection = true;
                            switchState(51);
                        } else {
                            // onlineMapNumber is 1-based: panel index 0 sends 1.
                            this.onlineMapNumber = mapListMenu.index + 1;
                            this.httpThread.sendCreateGame(this.onlineMapNumber);
                            this.httpThread.signalSend();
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
                        this.pollIntervalIndex = (byte) this.activeMenu.index;
                        // The poll interval index cycles 0, 1, 2, 0. A menu index of 2 becomes 3 here and
                        // wraps to 0, which keeps the lookup in pollIntervalSeconds in range.
                        if (this.pollIntervalIndex > 2) {
                            this.pollIntervalIndex = 0;
                        }
                        for (int j = 0; j < 3; j++) {
                            // Only the chosen interval entry stays enabled, so the menu shows the
                            // current choice.
                            this.pollIntervalMenu.setDisabled(89 + j, (this.pollIntervalIndex != j));
                        }
                        // The delay is rebuilt from the new pollIntervalIndex. Index 2 gives 40 *
                        // 1000 = 40000.
                        this.delayMs = GameCanvas.pollIntervalSeconds[this.pollIntervalIndex] * 1000;
                        layoutMenu(pollIntervalMenu);
                        return;
                    }
                    default: {
                        switch (activeMenu.title + activeMenu.index) {
                            case 9:
                            case 26: {
                                switchState(5);
                                return;
                            }
                            case 10: {
                                this.sides[this.activeSide].sendEndTurn();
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
                                // The own army view online shows the logged-in account's name and
                                // score.
                                this.shopEditable = false;
                                this.shopViewOnly = true;
                                if (this.onlineMode == true) {
                                    armyOwnerName = playerName;
                                    goldText = scoreText;
                                }
                                if (this.onlineMode == true) {
                                    // In online mode the flags come from the side at onlineSide.
                                    // Otherwise they come from the side whose turn it is.
                                    this.flags = this.sides[this.onlineSide].flagBits;
                                } else {
                                    this.flags = this.sides[this.activeSide].flagBits;
                                }
                                this.shopReturnState = 5;
                                switchState(54);
                                return;
                            }
                            case 19: {
                                this.shopEditable = false;
                                this.shopViewOnly = true;
                                this.armyOwnerName = this.opponentName;
                                this.goldText = this.opponentScoreText;
                                this.flags = this.sides[this.onlineSide].opponent().flagBits;
                                this.shopReturnState = 5;
                                switchState(54);
                                return;
                            }
                            case 20: {
                                // The current entry index is saved in savedStoryRow before it is
                                // replaced with entry 1.
                                this.savedStoryRow = this.storyRow;
                                this.storyRow = 1;
                                layoutText(this.storyTable[this.storyRow][2] + 224, 220, 50, true);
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
                                this.selectedSpecial = 0;
                                switchState(32);
                                return;
                            }
                            case 40: {
                                this.selectedSpecial = 1;
                                switchState(32);
                                return;
                            }
                            case 41: {
                                this.selectedSpecial = 2;
                                switchState(32);
                                return;
                            }
                            case 43: {
                                this.multiplayerMode = false;
                                this.singleStageMode = false;
                                if (continuingSavedGame) {
                                    // A negative savedCampaignStage means none was chosen yet, and
                                    // stage 1 is used.
                                    if (savedCampaignStage < 0) {
                                        savedCampaignStage = 1;
                                    }
                                    stage = savedCampaignStage;
                                    this.briefingTextId = 210 + stage - 1;
                                    this.newCampaign = false;
                                    switchState(11);
                                } else {
                                    stage = 1;
                                    this.newCampaign = true;
                                    switchState(36);
                                }
                                return;
                            }
                            case 44: {
                                // Without a stored name the online menu opens, where the player
                                // can register or log in.
                                if (this.playerName.length() == 0) {
                                    switchState(50);
                                    return;
                                }
                                this.loginName = this.playerName;
                                this.loginPassword = this.playerPassword;
                                this.httpThread.sendLogin(this.playerName, this.playerPassword);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 45: {
                                this.multiplayerMode = true;
                                this.singleStageMode = false;
                                if (continuingSavedGame) {
                                    // A negative savedMultiplayerStage means no stage was chosen yet, and
                                    // stage 1 is used.
                                    if (savedMultiplayerStage < 0) {
                                        savedMultiplayerStage = 1;
                                    }
                                    stage = savedMultiplayerStage;
                                    this.briefingTextId = 210 + stage - 1;
                                    switchState(11);
                                } else {
                                    switchState(49);
                                }
                                return;
                            }
                            case 46: {
                                this.multiplayerMode = false;
                                this.singleStageMode = true;
                                switchState(45);
                                return;
                            }
                            case 47: {
                                this.continuingSavedGame = false;
                                switchState(1);
                                return;
                            }
                            case 52:
                            case 53: {
                                // Each setting has an on and an off entry, one disabled at a time.
                                // Selecting swaps them and moves the selection onto the entry now
                                // enabled: with music on, entry 52 shows; choosing it turns music
                                // off, enables 53 and moves the index down one.
                                this.optionsMenu.setDisabled(52, this.musicEnabled);
                                musicEnabled = !this.musicEnabled;
                                stopSound(currentSound);
                                this.optionsMenu.setDisabled(53, this.musicEnabled);
                                if (musicEnabled == true) {
                                    this.optionsMenu.index--;
                                } else {
                                    this.optionsMenu.index++;
                                }
                                layoutMenu(optionsMenu);
                                return;
                            }
                            case 54:
                            case 55: {
                                this.optionsMenu.setDisabled(54, this.vibrationEnabled);
                                vibrationEnabled = !this.vibrationEnabled;
                                this.optionsMenu.setDisabled(55, this.vibrationEnabled);
                                if (vibrationEnabled == true) {
                                    this.optionsMenu.index--;
                                } else {
                                    this.optionsMenu.index++;
                                }
                                layoutMenu(optionsMenu);
                                return;
                            }
                            case 81: {
                                // The list opens on its first page.
                                this.baseIndex = 0;
                                this.httpThread.sendGameListRequest(this.baseIndex, (byte)4);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 82: {
                                this.baseIndex = 0;
                                this.httpThread.sendRankingRequest(this.baseIndex, (byte)13);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 83: {
                                // Mode 5 marks a profile lookup of the player's own name.
                                this.nameEntryMode = 5;
                                this.lookupName = this.playerName;
                                this.switchState(111);
                                return;
                            }
                            case 84: {
                                this.loginName = this.playerName;
                                this.loginPassword = this.playerPassword;
                                this.nameEntryMode = 1;
                                this.switchState(71);
                                return;
                            }
                            case 85: {
                                this.loginName = this.playerName;
                                this.loginPassword = this.playerPassword;
                                this.nameEntryMode = 2;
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
                                // Refreshes the game list at the current page.
                                this.httpThread.sendGameListRequest(this.baseIndex, (byte)4);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 98: {
                                // The same onlineListMenu index reads all three parallel tables, so
                                // it must stay below 15.
                                this.onlineMapNumber = this.detailKinds[onlineListMenu.index];
                                this.opponentName = this.menuLabels[onlineListMenu.index][0];
                                this.opponentScoreText = this.menuLabels[onlineListMenu.index][1];
                                this.httpThread.sendJoin(this.detailIds[onlineListMenu.index]);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 99: {
                                this.switchState(62);
                                return;
                            }
                            case 100: {
                                this.shopReturnState = 51;
                                this.httpThread.sendProfileRequest(this.menuLabels[onlineListMenu.index][0]);
                                this.httpThread.signalSend();
                                return;
                            }
                            case 101: {
                                this.keepSelection = true;
                                this.switchState(51);
                                return;
                            }
                            case 102: {
                                this.httpThread.sendAccept();
                                this.httpThread.signalSend();
                                return;
                            }
                            case 103: {
                                this.shopEditable = false;
                                this.shopViewOnly = true;
                                this.armyOwnerName = this.opponentName;
                                this.goldText = this.opponentScoreText;
                                this.shopReturnState = 69;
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
                    // Names shorter than 3 characters show message 139 and come back to the login
                    // list.
                    if (this.loginName.length() < 3) {
                        startTransition(139, 71);
                        return;
                    }
                    this.switchState(61);
                    return;
                }
                break;
            }
            case 64: {
                // Back on the game menu resumes play; on a submenu it returns to the game menu.
                if (screenState == 22) {
                    this.switchState(5);
                } else if ((screenState == 23) || (screenState == 101) || (screenState == 102)) {
                    this.switchState(22);
                }
                // The checks below see the screen after any switch above; lists 51 and 53 return
                // to the online menu.
                if ((screenState != 51) && (screenState != 53)) {
                    if (screenState == 20) {
                        this.switchState(5);
                        // Cancelling the ability menu returns to play and drops the selection.
                        this.sides[this.activeSide].deselect();
                        return;
                    }
                    if (screenState == 54) {
                        this.keepSelection = true;
                        this.switchState(this.shopReturnState);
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

    /**
     * Loads the current stage's level and sets the scroll bounds: a 20-column map is 640 px wide,
     * giving maxScrollX 400.
     */
    private void loadLevel() {
        loadLevel(new StringBuffer().append("/level").append(this.stage).toString());
        this.levelLoaded = true;
        this.mapPixelWidth = this.mapCols * 32;
        this.mapPixelHeight = this.mapRows * 32;
        this.maxScrollX = this.mapPixelWidth - 240;
        this.maxScrollY = this.mapPixelHeight - 320;
        this.marginTop = 32;
        this.marginLeft = 32;
        this.marginRight = 112;
        this.marginBottom = 144;
        // The cursor starts on tile (3, 3).
        this.cursorX = 96;
        this.cursorY = 96;
    }

    /**
     * Draws one tile at screen x, y: a water, ice or class 3 base frame first, then the tile
     * image.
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
            graphics.drawImage(frames[70 + frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
        // Tiles 70 and 74 have no image of their own and show only the base frame.
        if ((tile != 70) && (tile != 74)) {
            graphics.drawImage(frames[tile], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the visible map in layers: terrain with reach outlines, fog, fallen units, markers,
     * living units, health bars, specials, attack range, cursor and target panel, each over the
     * same tile window.
     */
    private void drawMap(Graphics graphics) {
        int firstColumn = scrollX / 32;
        int firstRow = scrollY / 32;
        // 9 columns and 12 rows of 32 px cover the 240 x 320 screen plus a partial tile when
        // scrolled.
        int columns = 9;
        int rows = 12;
        int offsetX = scrollX % 32;
        int offsetY = scrollY % 32;
        // Near the map edge the window shrinks to the columns or rows that remain.
        if (firstColumn + 9 >= mapCols) {
            columns = mapCols - firstColumn;
        }
        if (firstRow + 12 >= mapRows) {
            rows = mapRows - firstRow;
        }
        int tileY = 0;
        int tileX = 0;
        PlayerController player = sides[viewingSide];
        PlayerController active = sides[activeSide];
        // terrain and the outline of the selected unit's reach
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                drawTile(graphics, firstColumn + column, firstRow + row, tileX - offsetX, tileY - offsetY);
                // With no unit selected, only the tile is drawn.
                if (active.selectedIndex < 0) {
                    tileY += 32;
                } else {
                    // Reach outlines show only on the player's own turn. Red edges separate tiles
                    // below readyThreshold from unreached ones (limit 0 accepts any value of -1). Green
                    // edges separate tiles at or beyond readyThreshold from those below it. markAt
                    // returns -1 off the map, so the map border also gets an edge.
                    if (cellCosts[firstColumn + column][firstRow + row] > -1 && activeSide == viewingSide) {
                        int limit;
                        if (cellCosts[firstColumn + column][firstRow + row] < pieces[sides[activeSide].selectedIndex].readyThreshold) {
                            graphics.setColor(16711680);
                            limit = 0;
                        } else {
                            graphics.setColor(24576);
                            limit = pieces[sides[activeSide].selectedIndex].readyThreshold;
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
            tileY = 0;
            tileX += 32;
        }
        // fog of war
        int fogX = 0;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (player.visited[firstColumn + column][firstRow + row] != 0) {
                    // The anchor is TOP|LEFT. The fog image starts 4 px up and left, so
                    // neighbouring fog images overlap.
                    graphics.drawImage(frames[127], fogX - offsetX - 4, tileY - offsetY - 4, Graphics.TOP | Graphics.LEFT);
                }
                tileY += 32;
            }
            tileY = 0;
            fogX += 32;
        }
        // fallen units
        for (int index = pieceCount - 1; index >= 0; index--) {
            Piece unit;
            // Dead units outside the fog are drawn, except the selected index.
            if (index != active.selectedIndex && (unit = pieces[index]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                int imageIndex = 115;
                if (unit.category == 0) {
                    imageIndex = 207;
                }
                graphics.drawImage(frames[imageIndex], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        PlayerController opponent = player.opponent();
        // Markers are walked from 19 down; the opponent's show only where revealed.
        for (int marker = 19; marker >= 0; marker--) {
            drawMarker(graphics, player, marker, firstColumn, firstRow, columns, rows);
            if (opponent.revealed[marker]) {
                drawMarker(graphics, opponent, marker, firstColumn, firstRow, columns, rows);
            }
        }
        // living units
        for (int index = pieceCount - 1; index >= 0; index--) {
            Piece unit;
            if (!(unit = pieces[index]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                // Soldiers (category 0) have firing, walking and facing frames; other units only
                // facing frames.
                if (unit.category == 0) {
                    if (unit.firing) {
                        graphics.drawImage(frames[unit.firstFrame + Piece.directionFrames[unit.direction]], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (unit.moving) {
                        if (++walkFrame > 3) {
                            walkFrame = 0;
                        }
                        graphics.drawImage(frames[unit.firstFrame + Piece.frameStarts[unit.direction >> 1] + walkFrame], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(frames[unit.firstFrame + unit.facing], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    graphics.drawImage(frames[unit.firstFrame + unit.facing], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                // On the own turn, own idle units get a ready marker (114) while active, and the
                // selected one a blinking marker (113).
                if (activeSide == viewingSide && unit.side == viewingSide && !unit.moving) {
                    if (unit.active && index != player.selectedIndex) {
                        graphics.drawImage(frames[114], unit.pixelX - scrollX + 32, unit.pixelY - scrollY, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (index == player.selectedIndex && cursorPulse % 2 == 0) {
                        graphics.drawImage(frames[113], unit.pixelX - scrollX + 32, unit.pixelY - scrollY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
        // health bars: background, then each side's colour
        graphics.setColor(0);
        // Black 31 px bars are drawn first; the coloured passes overdraw them by health.
        for (int index = pieceCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, 31);
        }
        graphics.setColor(172);
        // Side 0 units fill indices 0 up to its unitCount, side 1 starts at its startIndex, and
        // units from firstNeutralIndex up to pieceCount get the grey colour.
        for (int index = sides[0].unitCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11272192);
        for (int index = sides[1].startIndex; index < sides[1].startIndex + sides[1].unitCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11184810);
        for (int index = firstNeutralIndex; index < pieceCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        for (int sideIndex = 0; sideIndex <= 1; sideIndex++) {
            PlayerController side;
            if ((side = sides[sideIndex]).specialType >= 0) {
                int screenX = side.pixelX + 16 - scrollX;
                int screenY = side.pixelY + 16 - scrollY;
                if (side.step > 0) {
                    if (side.specialType == 1) {
                        graphics.drawImage(frames[123], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(frames[122], screenX + 1, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (side.specialType == 1) {
                    graphics.drawImage(frames[126], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(frames[125], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        // attack range of the highlighted or selected unit
        if ((keyMask & 0x80) != 0 && activeSide == viewingSide) {
            int unitIndex;
            if ((unitIndex = this.highlightedPieceIndex) < 0) {
                unitIndex = sides[activeSide].selectedIndex;
            }
            Piece unit;
            if (unitIndex >= 0 && !(unit = pieces[unitIndex]).dead && player.visited[unit.tileX][unit.tileY] == 0) {
                int range = unit.range;
                graphics.setColor(16711680);
                for (int index = 0; index < firstNeutralIndex; index++) {
                    Piece target;
                    if (index != unitIndex && !(target = pieces[index]).dead && unit.side != target.side && player.visited[target.tileX][target.tileY] == 0
                            && unit.canAttack(target)) {
                        drawTargetMark(graphics, target.pixelX, target.pixelY);
                    }
                }
                int radius = range * 32;
                graphics.drawArc(unit.pixelX - scrollX + 16 - radius, unit.pixelY - scrollY + 16 - radius, radius + radius, radius + radius, 0, 360);
            }
        }
        graphics.setColor(16777215);
        // The cursor shows on the own turn; the target mark shows on any turn.
        if (activeSide == viewingSide || cursorMode == 2) {
            switch (cursorMode) {
                case 0:
                    break;
                case 2:
                    graphics.setColor(16711680);
                    drawTargetMark(graphics, cursorX, cursorY);
                    break;
                case 3:
                    if (++effectFrame > 3) {
                        effectFrame = 0;
                    }
                    graphics.drawImage(frames[131 + effectFrame / 2], cursorX - scrollX + 16, cursorY - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    {
                        // four pulsing corner brackets around the cursor tile
                        int screenX = cursorX - scrollX;
                        int screenY = cursorY - scrollY;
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
        // The target count is drawn as two digits: 12 puts 1 at x 215 and 2 at x 227.
        if (attackTargetIndex >= 0 && activeSide == viewingSide) {
            graphics.drawImage(targetPanelImage, 240, 280, Graphics.TOP | Graphics.RIGHT);
            drawNumber(graphics, attackTargetCount % 10, 227, 284, 4);
            drawNumber(graphics, attackTargetCount / 10, 215, 284, 4);
        }
    }

    /**
     * Draws one marker of the side when it is placed (available false) and inside the tile window.
     */
    private void drawMarker(Graphics graphics, PlayerController side, int index, int firstColumn, int firstRow, int columns, int rows) {
        if (!side.available[index]) {
            byte column = side.positions[index][0];
            byte row = side.positions[index][1];
            if (column >= firstColumn && column < firstColumn + columns && row >= firstRow && row < firstRow + rows) {
                graphics.drawImage(frames[124], tileToPixelX(column) - scrollX + 16, tileToPixelY(row) - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * A negative width scales the bar by health: 20 of 40 gives 31 * 20 / 40 = 15 px.
     */
    private void drawHealthBar(Graphics graphics, PlayerController viewer, int index, int width) {
        Piece unit;
        if (!(unit = pieces[index]).dead && viewer.visited[unit.tileX][unit.tileY] == 0) {
            if (width < 0) {
                width = 31 * unit.health / unit.maxHealth;
            }
            graphics.fillRect(unit.pixelX - scrollX + 1, unit.pixelY - scrollY - 3, width, 3);
        }
    }

    /**
     * Draws the target image centred on the tile at world position x, y.
     */
    private void drawTargetMark(Graphics graphics, int x, int y) {
        graphics.drawImage(frames[134], x - scrollX + 16, y - scrollY + 16, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void setHeldKeys(short keys) {
        // The XOR holds every key that changed, released ones included, so a direction just let go
        // stays in moveDirs until updateCursorScroll snaps it to a tile.
        addScrollKeys((short) (this.inputFlags ^ keys));
        // Masks up to 15 hold only direction keys, so the cursor returns to bracket mode.
        if (keys <= 15) {
            cursorMode = 1;
        }
        this.inputFlags = keys;
    }

    private void updateCursorScroll() {
        // The cursor glides 10 px per tick on each held axis.
        cursorPulse = (int) (clockMillis / 150L % 3L);
        if ((moveDirs & 0xf) != 0) {
            // Left wins over right and up over down.
            if ((moveDirs & 1) != 0) {
                cursorX -= 10;
            } else if ((moveDirs & 2) != 0) {
                cursorX += 10;
            }
            if ((moveDirs & 4) != 0) {
                cursorY -= 10;
            } else if ((moveDirs & 8) != 0) {
                cursorY += 10;
            }
            scrollTo(cursorX, cursorY);
            // once the keys are released, stop near a tile edge and snap to it
            if (moveDirs != inputFlags) {
                // Snapping happens only within 10 px past a tile edge: cursorX 103 gives 103 % 32
                // = 7 and snaps to 96, while 118 keeps moving.
                if (cursorX % 32 < 10 && moveDirs != 0) {
                    moveDirs &= ~1;
                    moveDirs &= ~2;
                    cursorX = tileToPixelX(pixelToTileX(cursorX));
                }
                if (cursorY % 32 < 10 && moveDirs != 0) {
                    moveDirs &= ~4;
                    moveDirs &= ~8;
                    cursorY = tileToPixelY(pixelToTileY(cursorY));
                }
            }
            if (moveDirs == 0) {
                // When motion stops, updateSelection refreshes the target under the cursor.
                updateSelection();
            }
        }
    }

    private void addScrollKeys(short keys) {
        // Adds the new directions and clears each opposite one, so pressing right after left moves
        // right.
        moveDirs |= keys & 0xf;
        if ((keys & 1) != 0) {
            moveDirs &= ~2;
        } else if ((keys & 2) != 0) {
            moveDirs &= ~1;
        }
        if ((keys & 4) != 0) {
            moveDirs &= ~8;
            // Returning here skips the down check once up was handled.
            return;
        }
        if ((keys & 8) != 0) {
            moveDirs &= ~4;
        }
    }

    /**
     * Moves the cursor, then scrolls just enough to keep it inside the margins: cursorX 200 with
     * scrollX 0 and marginRight 112 scrolls to 88.
     */
    public final void scrollTo(int x, int y) {
        cursorX = x;
        cursorY = y;
        cursorX = clampCursorX(cursorX);
        cursorY = clampCursorY(cursorY);
        if (cursorX - scrollX < marginLeft) {
            scrollX = cursorX - marginLeft;
        }
        if (cursorX > scrollX + marginRight) {
            scrollX = cursorX - marginRight;
        }
        if (cursorY - scrollY < marginTop) {
            scrollY = cursorY - marginTop;
        }
        if (cursorY > scrollY + marginBottom) {
            scrollY = cursorY - marginBottom;
        }
        scrollX = clampScrollX(scrollX);
        scrollY = clampScrollY(scrollY);
    }

    /**
     * Moves the cursor up to step px toward a tile, landing exactly once within step: from 0
     * toward column 1 with step 10 it goes 10, 20, 30, then 32 and returns true.
     */
    public final boolean stepToward(int column, int row, int step) {
        int targetX = tileToPixelX(column);
        int targetY = tileToPixelY(row);
        int directionX = signum(targetX - cursorX);
        int directionY = signum(targetY - cursorY);
        int x = cursorX + step * directionX;
        int y = cursorY + step * directionY;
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

    /**
     * Keeps the cursor's 32 px tile inside the map.
     */
    private int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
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

    /**
     * Values inside the range are rounded up to even: 87 becomes 88.
     */
    private int clampScrollX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxScrollX) {
            return maxScrollX;
        }
        return x + x % 2;
    }

    private int clampScrollY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxScrollY) {
            return maxScrollY;
        }
        return y + y % 2;
    }

    /**
     * Clamps a column into 0..mapCols - 1.
     */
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

    /**
     * World pixel and tile conversions at 32 px per tile.
     */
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

    /**
     * Screen position of a tile, after subtracting the scroll.
     */
    public final int tileToScreenX(int column) {
        return column * 32 - scrollX;
    }

    public final int tileToScreenY(int row) {
        return row * 32 - scrollY;
    }

    /**
     * Rounds down to the tile's left edge: 70 becomes 64.
     */
    public static int snapToTileX(int x) {
        return x / 32 * 32;
    }

    public static int snapToTileY(int y) {
        return y / 32 * 32;
    }

    public final int cursorColumn() {
        return cursorX / 32;
    }

    public final int cursorRow() {
        return cursorY / 32;
    }

    /**
     * True for tiles inside the map.
     */
    public final boolean inBounds(int column, int row) {
        if (column >= 0 && column < mapCols && row >= 0 && row < mapRows) {
            return true;
        }
        return false;
    }

    // flood fill: turns connected water tiles into their frozen variants
    public final void freezeWater(int column, int row) {
        // Water tiles 17..19 become ice 20..22, which is class 4, so a frozen cell is not entered
        // again by the fill.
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
        freezeWater(column + 1, row);
        freezeWater(column - 1, row);
        freezeWater(column, row - 1);
        freezeWater(column, row + 1);
    }

    // thaws the ice, then removes units and markers left standing on water
    public final void breakIce(int column, int row) {
        // Thawing must come first so units and markers on the now-open water are found. Every
        // drowned unit goes through the active side's killUnit, whoever owns it.
        thawIce(column, row);
        for (int index = 0; index < pieceCount; index++) {
            if (terrainClass(pieces[index].tileX, pieces[index].tileY) == 5) {
                sides[activeSide].killUnit(pieces[index]);
            }
        }
        // Markers on water become available again.
        for (int sideIndex = 0; sideIndex < sides.length; sideIndex++) {
            for (int marker = 0; marker < 20; marker++) {
                if (!sides[sideIndex].available[marker] && terrainClass(sides[sideIndex].positions[marker][0], sides[sideIndex].positions[marker][1]) == 5) {
                    sides[sideIndex].available[marker] = true;
                }
            }
        }
    }

    /**
     * Inverse fill: ice 20..22 returns to water 17..19, class 5, so thawed cells are not entered
     * again.
     */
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
        // The active side's own mines and the enemy mines visible to it block like walls;
        // checkUnits also blocks occupied tiles.
        if (inBounds(column, row)) {
            if (sides[activeSide].hasMine(column, row)) {
                return 6;
            }
            if (sides[activeSide].opponent().hasMineVisibleTo(column, row, sides[activeSide].team)) {
                return 6;
            }
            if (checkUnits && pieceAt(column, row) != null) {
                return 6;
            }
            return terrainClass(column, row);
        }
        return 6;
    }

    /**
     * Maps a tile id to a terrain class; getCostAt prices the classes, e.g. tile 40 is class 1,
     * which costs 0 before the mobility adjustment.
     */
    private int terrainClass(int column, int row) {
        if (!inBounds(column, row)) {
            return 6;
        }
        int tile;
        // The absolute value makes pinned negative tiles classify like their positive ids.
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

    /**
     * Finds the live unit on a tile, or null.
     */
    public final Piece pieceAt(int column, int row) {
        for (int index = 0; index < pieceCount; index++) {
            Piece unit;
            // With hideFoggedUnits, units under the active side's fog are not found. The lowest live
            // index wins.
            if (!(unit = pieces[index]).dead && column == unit.tileX && row == unit.tileY && (!hideFoggedUnits || sides[activeSide].visited[column][row] == 0)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Clears every reach mark to -1.
     */
    public final void resetMarks() {
        for (int column = mapCols - 1; column >= 0; column--) {
            for (int row = mapRows - 1; row >= 0; row--) {
                cellCosts[column][row] = -1;
            }
        }
    }

    /**
     * Reach mark of a tile, -1 off the map.
     */
    public final byte markAt(int column, int row) {
        if (inBounds(column, row)) {
            return cellCosts[column][row];
        }
        return -1;
    }

    /**
     * Reads five bytes: type, column, row, facing, id (place takes them in that order). Side 2 is not registered with a side.
     */
    private void readUnit(DataInputStream stream, int index, byte side) throws Exception {
        byte unitType = stream.readByte();
        byte column = stream.readByte();
        byte row = stream.readByte();
        byte initialFacing = stream.readByte();
        byte pieceId = stream.readByte();
        pieces[index].place(column, row, unitType, initialFacing, side, pieceId);
        if (side != 2) {
            sides[side].floodFill(column, row, pieces[index].sightRange);
        }
        // Flags each type used on the map; the array holds 12 spriteSet values.
        loadedUnitTypes[pieces[index].spriteSet] = 1;
    }

		/**
		 * Reads a level file: map size and tiles, unit counts, units with AI states, enemy
		 * markers, specials, win and loss goals, and story rows. The read order is the file
		 * format; a failure stops loading silently with whatever was read.
		 */
		private void loadLevel(String filename)
		{
			// init data
			for (int i = loadedUnitTypes.length - 1; i >= 0; i--)
			{
				loadedUnitTypes[i] = 0;
			}
			// AI state is cleared before the new units are read.
			aiSide.resetStates();

			try
			{
				// read from map
				InputStream inputstream = getClass().getResourceAsStream(filename);
				DataInputStream datainputstream = new DataInputStream(inputstream);
				mapCols = datainputstream.readByte();
				mapRows = datainputstream.readByte();
				{
					// draw background tiles
					Graphics offscreengraphics = minimapImage.getGraphics();
					// Minimap background colour, left visible where the map is smaller than 20 x
					// 20.
					offscreengraphics.setColor(0x6A6652);
					offscreengraphics.fillRect(0, 0, 200, 200);
					for (int y = 0; y < mapRows; y++)
					{
						for (int x = 0; x < mapCols; x++)
						{
							// tile codes are stored shifted by assetStart
							cellTypes[x][y] = datainputstream.readByte();
							if (cellTypes[x][y] < 0)
							{
								// Stored -3 becomes -20 and stored 5 becomes 22, keeping the sign
								// as the pinned mark.
								cellTypes[x][y] -= assetStart;
							}
							else
							{
								cellTypes[x][y] += assetStart;
							}
							// Reach marks start cleared.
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
							// One 10 px minimap cell per tile, chosen by terrain class.
							offscreengraphics.drawImage(frames[drawingTile], x * 10, y * 10, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// read units
				pieceCount = datainputstream.readByte();
				// The piece array is laid out by side: [0, firstSideCount) belongs to side 0, the next
				// secondSideCount to side 1, and the rest up to pieceCount are neutral side 2. The byte
				// after the counts is read and ignored.
				byte firstSideCount = datainputstream.readByte();
				byte secondSideCount = datainputstream.readByte();
				datainputstream.readByte();
				// Side 0's units start at index 0; newCampaign or multiplayer marks a fresh start.
				sides[0].start(0, firstSideCount, (short) 0, newCampaign || multiplayerMode);
				if (multiplayerMode)
				{
					// The second side's units start at firstSideCount.
					secondPlayerSide.start(firstSideCount, secondSideCount, (short) 1, true);
					sides[1] = secondPlayerSide;
				}
				else
				{
					aiSide.start(firstSideCount, secondSideCount, (short) 1);
					sides[1] = aiSide;
					if (!singleStageMode && newCampaign)
					{
						// A new campaign starts side 0 with no gold.
						sides[0].gold = 0;
					}
				}
				// config demo unit
				if (onlineMode)
				{
					// Online, the local side gets the account's upgrades and score as gold, and
					// the opponent gets the flags from the challenge reply.
					sides[onlineSide].flagBits = (short) playerFlags;
					sides[onlineSide].gold = Integer.parseInt(scoreText);
					sides[onlineSide].opponent().flagBits = (short) flags;
				}
				// Modifiers are applied once both sides exist and before units are placed.
				applyFlagModifiers();
				// read config for each unit
				int pieceIndex = 0;
				for (; pieceIndex < firstSideCount; pieceIndex++)
				{
					readUnit(datainputstream, pieceIndex, (byte) 0);
				}
				UnitAi secondSideAi = null;
				if (!multiplayerMode)
				{
					secondSideAi = (UnitAi) sides[1];
				}
				for (; pieceIndex < firstSideCount + secondSideCount; pieceIndex++)
				{
					readUnit(datainputstream, pieceIndex, (byte) 1);
					// sides[1] was started at firstSideCount, so slot counts from 0 for the second
					// side's units.
					int slot = pieceIndex - sides[1].startIndex;
					if (!multiplayerMode)
					{
						secondSideAi.units[slot] = pieces[pieceIndex];
					}
					// The ten state bytes are read even when multiplayerMode, so the record layout does
					// not depend on that mode.
					for (int variable = 0; variable < 10; variable++)
					{
						aiSide.states[slot][variable] = datainputstream.readByte();
					}
				}
				// firstNeutralIndex counts only the two playing sides; neutral pieces read below are
				// never scanned by findNextPiece.
				firstNeutralIndex = pieceIndex;
				if (!multiplayerMode)
				{
					// This runs only after every unit of the second side has been stored in
					// secondSideAi.units.
					secondSideAi.loadUnits();
				}
				for (; pieceIndex < pieceCount; pieceIndex++)
				{
					readUnit(datainputstream, pieceIndex, (byte) 2);
				}
				// Places up to deployableSpaces markers for side 1; positions has 20 slots.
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
						sides[0].specialsAvailable[i] = true;
					}
					else
					{
						sides[0].specialsAvailable[i] = false;
					}
				}
				// passive flags of the second side
				for (int i = 0; i < 3; i++)
				{
					if (datainputstream.readByte() != 0)
					{
						sides[1].specialsAvailable[i] = true;
					}
					else
					{
						sides[1].specialsAvailable[i] = false;
					}
				}
				if (!multiplayerMode)
				{
					// The two special target bytes are read only when the second side has passive 1 or 2
					// set.
					if (sides[1].specialsAvailable[1] || sides[1].specialsAvailable[2])
					{
						secondSideAi.specialTargetColumn = datainputstream.readByte();
						secondSideAi.specialTargetRow = datainputstream.readByte();
					}
				}
				objectiveKind = datainputstream.readByte();
				// Both are zeroed before the kind decides what follows; kind 0 reads nothing more.
				objectiveGroupSize = objectiveCount = 0;
				switch (objectiveKind)
				{
					case 1:
					{
						objectiveCount = datainputstream.readByte();
						objectiveGroupSize = datainputstream.readByte();
						for (int i = 0; i < objectiveGroupSize; i++)
						{
							groupPieceIds[i] = datainputstream.readByte();
						}
						break;
					}
					case 2:
					{
						objectiveCount = datainputstream.readByte();
						objectiveGroupSize = datainputstream.readByte();
						for (int i = 0; i < objectiveGroupSize; i++)
						{
							groupPieceIds[i] = datainputstream.readByte();
						}
						objectiveAreaLeft = datainputstream.readByte();
						objectiveAreaTop = datainputstream.readByte();
						objectiveAreaRight = datainputstream.readByte();
						objectiveAreaBottom = datainputstream.readByte();
						break;
					}
					case 3:
					{
						objectiveAreaLeft = datainputstream.readByte();
						objectiveAreaTop = datainputstream.readByte();
						objectiveAreaRight = datainputstream.readByte();
						objectiveAreaBottom = datainputstream.readByte();
						break;
					}
				}
				// An id with no matching piece gives index -1, and the lookup throws. These ids
				// must be resolved before the second group reuses groupPieceIds.
				for (int i = 0; i < objectiveGroupSize; i++)
				{
					objectiveGroup[i] = pieces[findPieceIndex(groupPieceIds[i])];
				}
				lossKind = datainputstream.readByte();
				lossGroupSize = lossCount = 0;
				switch (lossKind)
				{
					case 1:
					{
						lossCount = datainputstream.readByte();
						lossGroupSize = datainputstream.readByte();
						for (int i = 0; i < lossGroupSize; i++)
						{
							groupPieceIds[i] = datainputstream.readByte();
						}
						break;
					}
					case 2:
					{
						lossCount = datainputstream.readByte();
						lossGroupSize = datainputstream.readByte();
						for (int i = 0; i < lossGroupSize; i++)
						{
							groupPieceIds[i] = datainputstream.readByte();
						}
						lossAreaLeft = datainputstream.readByte();
						lossAreaTop = datainputstream.readByte();
						lossAreaRight = datainputstream.readByte();
						lossAreaBottom = datainputstream.readByte();
						break;
					}
				}
				for (int i = 0; i < lossGroupSize; i++)
				{
					lossGroup[i] = pieces[findPieceIndex(groupPieceIds[i])];
				}
				// Entry 0 is a fixed entry written here, so the file count is one less than
				// storyRowCount. With 25 rows, the file may list at most 24 entries.
				storyRowCount = datainputstream.readByte() + 1;
				storyTable[0][0] = -1;
				storyTable[0][1] = 1;
				storyTable[0][2] = 223;
				for (int i = 1; i < storyRowCount; i++)
				{
					storyTable[i][0] = datainputstream.readByte();
					storyTable[i][1] = datainputstream.readByte();
					storyTable[i][2] = datainputstream.readByte();
				}
				// Index 1 is the first entry read from the file. drawDialoguePanel chooses its icon
				// from this row.
				storyRow = 1;
				savedStoryRow = -1;
				// The stream is closed only on success.
				inputstream.close();
			}
			catch (Exception exception)
			{
			}
			return;
		}

		/**
		 * Searches from the end by pieceId; -1 if none. With duplicate ids, the highest index
		 * wins.
		 */
		public final int findPieceIndex(byte id)
		{
			for (int i = pieceCount - 1; i >= 0; i--)
			{
				if (pieces[i].pieceId == id) return i;
			}
			return -1;
		}

		/**
		 * Builds a path from (x, y) by climbing cellCosts; pathLastIndex ends on the cell with the
		 * highest mark, the unit's own cell. Unreached cells give an empty path.
		 */
		public final boolean selectCell(int x, int y)
		{
			pathLastIndex = -1;
			if (cellCosts[x][y] != -1)
			{
				pathLastIndex++;
				pathBuffer[pathLastIndex][0] = (byte) x;
				pathBuffer[pathLastIndex][1] = (byte) y;
				return extendPath(pathBuffer[pathLastIndex]);
			}
			return false;
		}

		/**
		 * Steps to the neighbour with the highest remaining cost above this cell's and continues from there.
		 */
		private boolean extendPath(byte[] cell)
		{
			// bestCost starts at -1, and only marks above it and above this cell's own mark are
			// taken.
			byte bestCost = -1;
			int bestOffset = 0;
			byte ownCost = cellCosts[cell[0]][cell[1]];
			// Only the even-indexed entries of Piece.directionOffsets are tried. A neighbour must beat
			// this cell strictly, so the walk stops at the top cell. On a tie the higher offset
			// wins.
			for (int offset = Piece.directionOffsets.length - 2; offset >= 0; offset -= 2)
			{
				byte cellValue;
				if ((cellValue = markAt(cell[0] + Piece.directionOffsets[offset][0], cell[1] + Piece.directionOffsets[offset][1])) > bestCost && cellValue > ownCost)
				{
					bestCost = cellValue;
					bestOffset = offset;
				}
			}
			if (bestCost != -1)
			{
				pathLastIndex++;
				pathBuffer[pathLastIndex][0] = (byte) (cell[0] + Piece.directionOffsets[bestOffset][0]);
				pathBuffer[pathLastIndex][1] = (byte) (cell[1] + Piece.directionOffsets[bestOffset][1]);
				return extendPath(pathBuffer[pathLastIndex]);
			}
			return false;
		}

		/**
		 * Spreads the remaining movement points of reachPiece from (x, y) into cellCosts.
		 */
		private void spreadCost(int x, int y)
		{
			// Depth-first relaxation: a neighbour takes the remaining budget when it beats its
			// mark, and spreading continues from it. 30 points on plain terrain with mobility 10
			// give 20, 10 and 0 one, two and three tiles away.
			short initialCost = cellCosts[x][y];
			for (int direction = Piece.directionOffsets.length - 2; direction >= 0; direction -= 2)
			{
				int nx = x + Piece.directionOffsets[direction][0];
				int ny = y + Piece.directionOffsets[direction][1];
				int value;
				byte orig;
				if (inBounds(nx, ny) && (value = initialCost - cellCost(reachPiece, nx, ny)) >= 0 &&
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
		public final void selectPiece(Piece currentUnit)
		{
			// Nothing happens while an online side waits for moves.
			if (onlineMode && battlePhase == 2) return;
			// The ability menu opens only for the viewing player on its own turn before input was
			// received.
			if (activeSide == viewingSide && !sides[activeSide].inputReceived)
			{
				boolean canDo = false;
				boolean hasAbility = currentUnit.canClearMineAny();
				abilityMenu.setDisabled(38, !hasAbility);
				if (hasAbility) canDo = true;
				hasAbility = currentUnit.canLayMineAny();
				abilityMenu.setDisabled(37, !hasAbility);
				if (hasAbility) canDo = true;
				hasAbility = currentUnit.canHealAny();
				abilityMenu.setDisabled(35, !hasAbility);
				if (hasAbility) canDo = true;
				hasAbility = currentUnit.canFreezeWaterAny();
				abilityMenu.setDisabled(36, !hasAbility);
				if (hasAbility) canDo = true;

				if (canDo)
				{
					this.currentPiece = currentUnit;
					layoutMenu(abilityMenu);
					switchState(20);
				}
			}
			int tx = pixelToTileX(currentUnit.pixelX);
			int ty = pixelToTileY(currentUnit.pixelY);
			// The unit's cell gets its action points as the starting budget.
			cellCosts[tx][ty] = (byte) currentUnit.actionPoints;
			// hideFoggedUnits is on only while spreading, so fogged units do not block reach.
			hideFoggedUnits = true;
			reachPiece = currentUnit;
			spreadCost(tx, ty);
			hideFoggedUnits = false;
		}

		/**
		 * Writes a mark only for tiles on the map.
		 */
		private void setCell(int x, int y, byte value)
		{
			if (inBounds(x, y))
			{
				cellCosts[x][y] = value;
			}
		}

		/**
		 * Tile cost with units counted as obstacles.
		 */
		public final int getCost(int x, int y)
		{
			return getCostAt(x, y, true);
		}

		public final int getCostAt(int x, int y, boolean checkUnits)
		{
			// Unlisted classes keep the default 10.
			int costValue = 10;
			switch (cellStatus(x, y, checkUnits))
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
				// Blocked classes cost 1000, which applyCost passes through unchanged, so
				// spreadCost can never afford them.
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

		/**
		 * Tile cost adjusted by the piece's mobility.
		 */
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
			// A piece.mobility of 10 leaves the cost unchanged, and the result never drops below 10. For
			// example, cost 20 with piece.mobility 5 gives 25, and cost 0 with piece.cost 15 gives 10.
			if ((value = 10 + cellCost - piece.mobility) < 10)
			{
				return 10;
			}
			return value;
		}

		private void drawDialoguePanel(Graphics graphics)
		{
			// Dialogue panel at the bottom; column 1 of the current story row chooses the
			// portrait.
			drawPanel(graphics, 0, 220, 240, 90, 4);
			if (storyTable[storyRow][1] == 1)
			{
				graphics.drawImage(leftFaceImage, 10, 227,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage(rightFaceImage, 230, 227,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		/**
		 * Draws the minimap screen's border and bottom panel, then clips to the inner area; border
		 * images repeat every 50 px.
		 */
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

			graphics.drawImage(bottomPanelImage, 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
			// drawBoard's markers and dots drawn after this are clipped to the 224 x 292 inner
			// area.
			graphics.setClip(8, 9, 224, 292);
		}

		/**
		 * Draws a bordered panel: corners, edges tiled every 50 px with each strip clipped, and
		 * the interior tiled every 22 px.
		 */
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
			// Each strip is clipped so tiles do not spill into the corners.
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

		/**
		 * A frame with the laid-out text and page arrows; align 1 centres the text.
		 */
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
			// shows while topLine is above 0, and the bottom one while topLine is below maxTopLine.
			graphics.setClip(0, 0, 240, 320);
			if (topLine > 0)
			{
				graphics.drawImage(frames[1], x + width - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
			}
			if (topLine < maxTopLine)
			{
				graphics.drawImage(frames[0], x + width - 10, (y + height - 10), Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		/**
		 * One line of text in a frame centred on the point, with 12 px padding.
		 */
		private void drawLabel(Graphics graphics, int textIndex, int centerX, int centerY)
		{
			int textWidth = lineWidth(textIndex);
			int lineHeight = this.glyphHeight;
			drawFrame(graphics, centerX - textWidth / 2 - 12, centerY - lineHeight / 2 - 12, textWidth + 24, lineHeight + 24);
			drawTextById(graphics, textIndex, centerX - textWidth / 2, centerY - lineHeight / 2, 4);
		}

		/**
		 * The laid-out text in a frame centred on the point.
		 */
		public final void drawMessageBox(Graphics graphics, int centerX, int centerY)
		{
			int realWidth = panelWidth;
			int realHeight = textHeight();
			drawFrame(graphics, centerX - realWidth / 2 - 10, centerY - realHeight / 2 - 12, realWidth + 20, realHeight + 24);
			drawWrappedLines(graphics, centerX, centerY - realHeight / 2, 0, textLineCount, 1);
		}

		/**
		 * Refreshes what the cursor points at: the highlighted unit, the cursor look, the attack
		 * target list and the left soft key.
		 */
		public final void updateSelection()
		{
			int tileX = pixelToTileX(cursorX);
			int tileY = pixelToTileY(cursorY);
			PlayerController activeController;
			int selectedIndex = (activeController = sides[activeSide]).selectedIndex;
			highlightedPieceIndex = -1;
			// Code 58 is next unit, 65 end turn when no unit is ready, 59 next target.
			int nextActionCode = 58;
			for (int i = 0; i < pieceCount; i++)
			{
				Piece piece;
				if (!(piece = pieces[i]).dead && piece.tileX == tileX && piece.tileY == tileY && sides[viewingSide].visited[tileX][tileY] == 0)
				{
					highlightedPieceIndex = i;
					break;
				}
			}
			if (selectedIndex >= 0)
			{
				if (highlightedPieceIndex >= 0)
				{
					byte side;
					// side 2 is neutral
					if ((side = pieces[highlightedPieceIndex].side) != activeSide && side != 2)
					{
						if (pieces[selectedIndex].canAttack(pieces[highlightedPieceIndex])) // this is used to determine the cursor color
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
					// An empty cell outside reach shows the effect cursor.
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
			if (activeController.nextReadyUnit(selectedIndex) < 0 && (!onlineMode || battlePhase == 1))
			{
				nextActionCode = 65;
			}
			// findNextPiece checks its start index first, so a target that is still valid stays
			// selected. The loop then counts the targets, wrapping once until it comes back to
			// attackTargetIndex.
			attackTargetIndex = findNextPiece(attackTargetIndex);
			attackTargetCount = 0;
			int loopStartingIndex = attackTargetIndex;
			if (attackTargetIndex >= 0)
			{
				do
				{
					attackTargetCount++;
					loopStartingIndex = findNextPiece(loopStartingIndex - 1);
				}
				while (attackTargetIndex != loopStartingIndex);
				if (!onlineMode || battlePhase != 2)
				{
					nextActionCode = 59;
				}
			}
			if (screenState == 5 && (activeSide != 1 || multiplayerMode) && !activeController.replaying)
			{
				leftSoftKey = nextActionCode;
			}
		}

		private int findNextPiece(int startIndex)
		{
			int selectedIndex;
			if ((selectedIndex = sides[activeSide].selectedIndex) < 0)
			{
				return -1;
			}
			int i = 0;
			do
			{
				// The search walks backwards, wraps once to firstNeutralIndex - 1, and checks at most
				// firstNeutralIndex pieces.
				if (startIndex < 0)
				{
					startIndex = firstNeutralIndex - 1;
				}
				Piece nextPiece = pieces[startIndex];
				if (pieces[selectedIndex].side != nextPiece.side && !nextPiece.dead && sides[viewingSide].visited[nextPiece.tileX][nextPiece.tileY] == 0
						&& pieces[selectedIndex].canAttack(nextPiece))
				{
					return startIndex;
				}
				startIndex--;
				i++;
			}
			while (i < firstNeutralIndex);
			return -1;
		}

		private void drawBoard(Graphics graphics, int cellSize, int originX, int originY)
		{
			// Fills the screen, draws the pre-rendered minimap, the frame, special markers and one
			// dot per visible unit.
			graphics.setColor(0x6A6652);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(minimapImage, originX, originY, Graphics.TOP | Graphics.LEFT);
			drawGridFrame(graphics, 0, 0, 240, 320);
			for (int side = 0; side <= 1; side++)
			{
				// A side's marker is skipped when its specialType is negative. The other side's
				// marker is also skipped when it sits on a cell where visited is nonzero for the
				// current squad.
				if (sides[side].specialType < 0 || side != viewingSide && sides[viewingSide].visited[sides[side].cellX][sides[side].cellY] != 0)
				{
					continue;
				}
				// The marker image is 106 + step + side.
				graphics.drawImage(frames[106 + sides[side].step + side], originX + cellSize * sides[side].cellX, originY + cellSize * sides[side].cellY, Graphics.TOP | Graphics.LEFT);
				if (side == viewingSide)
				{
					if (side == 0)
					{
						graphics.setColor(255);
					}
					else
					{
						graphics.setColor(0xFF0000);
					}
					// The viewing side's special target tile gets a cross.
					int markX = originX + cellSize * pixelToTileX(sides[viewingSide].targetPixelX);
					int markY = originY + cellSize * pixelToTileY(sides[viewingSide].targetPixelY);
					graphics.drawLine(markX, markY, markX + cellSize, markY + cellSize);
					graphics.drawLine(markX + cellSize, markY, markX, markY + cellSize);
				}
			}

			for (int index = 0; index < pieceCount; index++)
			{
				// Units under fog or dead are skipped.
				if (sides[viewingSide].visited[pieces[index].tileX][pieces[index].tileY] != 0 || pieces[index].dead)
				{
					continue;
				}

				if (pieces[index].side == 0)
				{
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
				if (index == sides[activeSide].selectedIndex)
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

		/**
		 * Centres the board when it fits: 16 columns leave 224 - 160 = 64 px, giving offset 32.
		 */
		private void layoutBoard()
		{
			if (minimapSpareWidth > 0)
			{
				minimapOffsetX = (224 - 10 * mapCols) >> 1;
			}
			else
			{
				minimapOffsetX = scrollX * minimapSpareWidth / maxScrollX;
			}
			if (minimapSpareHeight > 0)
			{
				minimapOffsetY = (292 - 10 * mapRows) >> 1;
			}
			else
			{
				minimapOffsetY = scrollY * minimapSpareHeight / maxScrollY;
			}
		}

    /**
     * Writes one record: turn state, water and ice tiles, upgrade bits, both sides' state, every
     * piece, AI state in single player and the cursor. loadGame reads the same order, so both must
     * change together.
     */
    private void saveGame(String name) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            // Old records are removed so the store holds one save.
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(turnCount);
            out.writeInt(storyRow);
            out.writeInt(activeSide);
            out.writeInt(aiLevel);

            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    int type;
                    // Only water and ice cells are written, each as column, row and tile byte.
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
                for (col = 0; col < mapCols; col++) {
                    for (int row = 0; row < mapRows; row++) {
                        out.writeByte(sides[side].visited[col][row]);
                    }
                }

                for (col = 0; col < 20; col++) {
                    out.writeByte(sides[side].positions[col][0]);
                    out.writeByte(sides[side].positions[col][1]);
                    out.writeBoolean(sides[side].available[col]);
                    out.writeBoolean(sides[side].revealed[col]);
                }

                out.writeInt(sides[side].moveSteps);
                out.writeInt(sides[side].specialType);
                out.writeBoolean(sides[side].attackPending);
                out.writeInt(sides[side].cellX);
                out.writeInt(sides[side].cellY);
                out.writeInt(sides[side].pixelX);
                out.writeInt(sides[side].pixelY);
                out.writeInt(sides[side].targetPixelX);
                out.writeInt(sides[side].targetPixelY);
                out.writeInt(sides[side].step);
                out.writeInt(sides[side].cooldown);
                out.writeInt(sides[side].state);
                out.writeInt(sides[side].nextState);
            }

            // Pieces are written in their current array order. loadGame relies on each piece's
            // pieceId to put it back in the same slot.
            for (side = 0; side < pieceCount; side++) {
                out.writeByte(pieces[side].pieceId);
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

            // The gold and AI-state block exists only when multiplayerMode is false. A save can only be
            // read back while multiplayerMode has the same value.
            if (!multiplayerMode) {
                out.writeInt(sides[0].gold);
                UnitAi ai;
                (ai = (UnitAi) sides[1]).resetAllStates();

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        out.writeByte(ai.states[unit][p]);
                    }
                }
            }

            out.writeInt(cursorX);
            out.writeInt(cursorY);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
            // A failed save clears both saved stage numbers, so the menus offer no load.
            savedCampaignStage = -1;
            savedMultiplayerStage = -1;
            return;
        }
    }

    /**
     * Reverses saveGame on top of a freshly loaded level, which must hold the same pieces, since
     * they are matched by id.
     */
    private void loadGame(String name) {
        aiSide.resetStates();
        System.gc();

        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            turnCount = in.readInt();
            storyRow = in.readInt();
            activeSide = in.readInt();
            aiLevel = in.readInt();

            int col;
            // Changed tiles are read until -666.
            while ((col = in.readInt()) != -666) {
                int row = in.readInt();
                cellTypes[col][row] = in.readByte();
            }

            sides[0].flagBits = in.readShort();
            sides[1].flagBits = in.readShort();
            // Modifiers are applied again from the restored bits.
            this.applyFlagModifiers();
            // firstNeutralIndex is rebuilt from the restored unit counts.
            firstNeutralIndex = 0;

            int side;
            for (side = 0; side < 2; side++) {
                sides[side].startIndex = in.readInt();
                sides[side].unitCount = in.readInt();
                firstNeutralIndex += sides[side].unitCount;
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
                    sides[side].revealed[index] = in.readBoolean();
                }

                sides[side].moveSteps = in.readInt();
                sides[side].specialType = in.readInt();
                sides[side].attackPending = in.readBoolean();
                sides[side].cellX = in.readInt();
                sides[side].cellY = in.readInt();
                sides[side].pixelX = in.readInt();
                sides[side].pixelY = in.readInt();
                sides[side].targetPixelX = in.readInt();
                sides[side].targetPixelY = in.readInt();
                sides[side].step = in.readInt();
                sides[side].cooldown = in.readInt();
                sides[side].state = in.readInt();
                sides[side].nextState = in.readInt();
            }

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
                // Pixel positions are derived from the tiles.
                pieces[slot].pixelX = tileToPixelX(pieces[slot].tileX);
                pieces[slot].pixelY = tileToPixelY(pieces[slot].tileY);
                pieces[slot].typeId = in.readInt();
                pieces[slot].loadType(pieces[slot].typeId);
                // Health and the fields below are assigned after loadType, so the saved values are
                // the ones kept.
                pieces[slot].health = in.readInt();
                pieces[slot].maxHealth = in.readInt();
                pieces[slot].side = (byte) in.readInt();
                pieces[slot].actionPoints = in.readInt();
                pieces[slot].active = in.readBoolean();
                pieces[slot].setFacing(in.readByte());
                pieces[slot].dead = in.readBoolean();
            }

            if (!multiplayerMode) {
                sides[0].gold = in.readInt();

                UnitAi ai = (UnitAi) sides[1];

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        ai.states[unit][p] = in.readByte();
                    }
                }
            }

            cursorX = in.readInt();
            cursorY = in.readInt();
            // Reach marks are cleared.
            resetMarks();
            if (multiplayerMode) {
                // With multiplayerMode set, the restored activeSide chooses the squad. Otherwise play
                // resumes with squad 0.
                viewingSide = activeSide;
            } else {
                viewingSide = 0;
            }

            // The view is moved to the restored cursor.
            scrollTo(cursorX, cursorY);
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
     * horizontalAnchor (Graphics.RIGHT or Graphics.LEFT) is ORed with Graphics.BOTTOM. The icon
     * therefore sits on y = 318, 2 px above the bottom of the 320-px screen. Code 69 and unknown
     * codes draw nothing.
     */
    private void drawCardIcon(Graphics graphics, int x, int horizontalAnchor, int code) {
        switch (code) {
            case 58:
            case 59:
            case 61:
                graphics.drawImage(frames[16], x, 318, horizontalAnchor | Graphics.BOTTOM);
                return;
            case 60:
            case 64:
            case 67:
            case 68:
                graphics.drawImage(frames[13], x, 318, horizontalAnchor | Graphics.BOTTOM);
                return;
            case 62:
                graphics.drawImage(frames[12], x, 318, horizontalAnchor | Graphics.BOTTOM);
                return;
            case 63:
            case 66:
                graphics.drawImage(frames[14], x, 318, horizontalAnchor | Graphics.BOTTOM);
                return;
            case 69:
            default:
                return;
            case 65:
                graphics.drawImage(frames[11], x, 318, horizontalAnchor | Graphics.BOTTOM);
                return;
            case 70:
                graphics.drawImage(frames[10], x, 318, horizontalAnchor | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the two soft key icons, right then left, skipping code 57.
     */
    private void drawCardIcons(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (rightSoftKey != 57) {
            this.drawCardIcon(graphics, 238, Graphics.RIGHT, rightSoftKey);
        }

        if (leftSoftKey != 57) {
            this.drawCardIcon(graphics, 2, Graphics.LEFT, leftSoftKey);
        }

    }

    /**
     * Stages 1 to 8 are the campaign; past 8 the campaign end screen shows.
     */
    private void nextStage() {
        ++stage;
        ++briefingTextId;
        levelLoaded = false;
        if (stage <= 8) {
            shopEditable = true;
            shopViewOnly = false;
            flags = sides[0].flagBits;
            armyGold = sides[0].gold;
            goldText = String.valueOf(armyGold);
            armyOwnerName = readText(129);
            // shopReturnState 11 continues from the shop into loading the next stage.
            shopReturnState = 11;
            if (stage == 2) {
                // Reaching stage 2 first shows message 158 before the shop.
                startTransition(158, 54);
                return;
            }

            this.switchState(54);
            return;
        }

        noGameToResume = true;
        this.switchState(44);
    }

    /**
     * Creates, realizes and prefetches a player that plays once. Failures are swallowed; the
     * result is null if creation failed.
     */
    private Player createPlayer(String path, String type) {
        Player player = null;

        try {
            (player = Manager
                    .createPlayer(
                            this.getClass()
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
        if (currentSound != 0 || sounds[currentSound] == null
                || sounds[currentSound].getState() != Player.STARTED) {
            playSound(7);
        }
    }

    /**
     * Indices of 12 or more play nothing. soundPlayedThisTick is set on every call, so until something clears
     * it, later calls neither play nor vibrate.
     */
    public final void playSound(int soundIndex) {
        if (musicEnabled && !soundPlayedThisTick
                && soundIndex < 12) {
            stopSound(this.currentSound);
            this.currentSound = soundIndex;

            try {
                sounds[this.currentSound].setMediaTime(0L);
                sounds[this.currentSound].setLoopCount(1);
            } catch (Exception ex) {
            }

            try {
                sounds[this.currentSound].start();
            } catch (Exception ex) {
            }
        }

        // Vibration follows vibrationEnabled, not musicEnabled, so it works with sound off.
        if (vibrationEnabled && (soundIndex == 8) && !soundPlayedThisTick) {
            try {
                GameMIDlet.display.vibrate(350);
            } catch (Exception ex) {
            }
        }

        soundPlayedThisTick = true;
    }

    /**
     * Stops a sound slot, ignoring null slots and failures.
     */
    private void stopSound(int index) {
        try {
            if (sounds[index] != null) {
                sounds[index].stop();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Writes the game save for the mode, then the options so the saved stage number persists.
     */
    private void saveLevel() {
        if (this.multiplayerMode) {
            savedMultiplayerStage = stage;
            this.saveGame("MultiPlLevel");
        } else {
            savedCampaignStage = stage;
            this.saveGame("CompanyLevel");
        }

        this.saveOptions();
    }

    /**
     * Runs one loading step per call and returns the step to run next. loadProgress accumulates as a
     * progress amount.
     */
    private int runLoadStep(int step) {
        switch (step) {
            case 0:
                // Step 0 loads images until the clock passes nextTickTime, so one call does not stall
                // the frame. The clock is refreshed after each image.
                while (clockMillis < nextTickTime) {
                    if (loadIndex < assetStart) {
                        loadProgress = (int) (loadProgress + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        clockMillis = System.currentTimeMillis();
                    } else {
                        try {
                            // After the interface images, the full-screen images are loaded from
                            // their own files.
                            background = Image.createImage("/splash.png");
                            rightFaceImage = Image.createImage("/face1.png");
                            leftFaceImage = Image.createImage("/face2.png");
                            bottomPanelImage = Image.createImage("/panel.png");
                            timerIcon = Image.createImage("/tpanel.png");
                            targetPanelImage = Image.createImage("/epanel.png");
                        } catch (Exception ex) {
                        }

                        step = 1;
                        loadProgress += 400;
                        break;
                    }
                }
                break;
            case 1:
                // Options load before the menus are built in step 3, which read the music and
                // vibration settings.
                this.loadOptions();
                noGameToResume = true;

                try {
                    // The font image has 30 glyph columns.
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
                        // Little-endian: the byte pair 0x41, 0x00 gives 0x0041.
                        second = second << 8 | first & 0xFF;
                        if ((second == 10) || (second == 13) || (second == 32)) {
                            break;
                        }

                        buffer.append((char) second);
                    }

                    httpThread.url = buffer.toString();
                    resourceAsStream.close();
                    System.gc();
                    String version = GameMIDlet.instance
                            .getAppProperty("MIDlet-Version");
                    int textEnd = 0;
                    int length = version.length();

                    int j;
                    // Finds the first 0 byte of text 181; the version's glyphs are written from
                    // there, so that text must carry enough 0 padding.
                    for (j = 0; glyphData[181][textEnd] != 0; ++textEnd) {
                    }

                    // append the version as glyph indices after the existing text
                    for (int k = 0; k < length; ++k) {
                        char versionChar = version.charAt(k);

                        // A version character missing from charTable leaves its padding byte.
                        for (j = 0; j < charTotal; ++j) {
                            if (charTable[j] == versionChar) {
                                glyphData[181][textEnd + k] = (byte) j;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                step = 2;
                loadProgress += 300;
                break;
            case 2:
                // Each Menu gets its size and first text id.
                mainMenu = new Menu(8, 26);
                this.layoutMenu(mainMenu);
                step = 3;
                loadProgress += 400;
                break;
            case 3:
                abilityMenu = new Menu(5, 34);
                specialMenu = new Menu(4, 39);
                this.layoutMenu(specialMenu);
                gameTypeMenu = new Menu(5, 43);
                mapListMenu = new Menu(6, 283);
                this.layoutMenu(mapListMenu);
                stageListMenu = new Menu(14, 275);
                optionsMenu = new Menu(5, 52);
                // Each pair gets opposite flags, one from vibrationEnabled and one from musicEnabled.
                optionsMenu.setDisabled(54, !vibrationEnabled);
                optionsMenu.setDisabled(55, vibrationEnabled);
                optionsMenu.setDisabled(52, !musicEnabled);
                optionsMenu.setDisabled(53, musicEnabled);
                this.layoutMenu(optionsMenu);
                // The options menu opens on its last entry.
                optionsMenu.index = optionsMenu.size - 1;
                pollIntervalMenu = new Menu(4, 89);
                // Options 89 to 91 map to pollIntervalIndex 0 to 2. Only the current one gets
                // false.
                for (int option = 0; option < 3; option++) {
                    pollIntervalMenu
                            .setDisabled(89 + option, pollIntervalIndex != option);
                }
                infoMenu = new Menu(5, 17);
                quitMenu = new Menu(4, 22);
                aiLevelMenu = new Menu(4, 48);
                this.layoutMenu(aiLevelMenu);
                gameMenu = new Menu(8, 9);
                this.layoutMenu(gameMenu);
                onlineMenu = new Menu(8, 81);
                onlineListMenu = new Menu(15, 0);
                upgradeMenu = new Menu(15, 0);
                gameListPopupMenu = new Menu(5, 97);
                challengerMenu = new Menu(3, 102);
                upgradePopupMenu = new Menu(3, 94);
                step = 4;
                loadProgress += 400;
                break;
            case 4:
                if (currentSound < 12) {
                    // Files are "/0.mid" to "/2.mid" and "/3.wav" to "/11.wav".
                    sounds[currentSound] = this.createPlayer("/" + currentSound
                            + (currentSound < 3 ? ".mid" : ".wav"),
                            currentSound < 3 ? "audio/midi" : "audio/x-wav");
                    ++currentSound;
                    loadProgress += 400;
                } else {
                    // Sounds done: the splash stays 5 s.
                    splashEndTime = System.currentTimeMillis() + 5000L;
                    this.switchState(3);
                }
        }

        return step;
    }

    /**
     * Panel with a stage, stage text or upgrade title, the laid-out text and page arrows.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        this.drawFrame(graphics, x, y, w, h);
        int labelY = y + 15 + glyphHeight;
        // State 44 has no title glyph, and its text is not shifted by glyphHeight.
        if (this.screenState != 44) {
            int titleIndex = 275 + stage - 1;
            if (this.screenState == 103) {
                titleIndex = 208;
            } else if (this.screenState == 55) {
                titleIndex = 105 + bitIndex;
            }

            this.drawTextById(graphics, titleIndex, 120, y + glyphHeight, 1);
        } else {
            labelY = y + 15;
        }

        this.drawLines(graphics, x + 10, labelY, 4);
        graphics.setClip(0, 0, 240, 320);
        if (this.screenState != 44) {
            graphics.drawLine(20, y + glyphHeight + glyphHeight + 1, 220, y + glyphHeight + glyphHeight + 1);
        }

        if (topLine > 0) {
            // The anchors are TOP|RIGHT and BOTTOM|RIGHT. Both images sit 10 px inside
            // the panel corners.
            graphics.drawImage(frames[1], x + w - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
        }

        if (topLine < maxTopLine) {
            graphics.drawImage(frames[0], x + w - 10, y + h - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    private void drawNameEntry(Graphics graphics) {
        this.drawFrame(graphics, 0, 0, 240, 320);
        this.drawTextById(graphics, entryTitleTextId, 120, 65, 1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(20, 80, 200, 20);
        graphics.setColor(12303291);
        // blinking cursor
        if ((clockMillis / 500L) % 2L == 0L) {
            // The text occupies 4 cells of glyphWidth width starting at 120 - 4*glyphWidth, and the cursor
            // sits just after the last character. For example, with glyphWidth 8 and one character, the
            // text starts at 88 and the cursor at 96.
            graphics.fillRect(120 - ((4 - inputBuffer.length()) * (0 + glyphWidth)),
                    85, glyphWidth, glyphHeight);
        }

        this.drawText(graphics, inputBuffer.toString(), 120 - (4 * (0 + glyphWidth)),
                85, 4);
        // In state 2 a row shows the choices for the selected key, 8 px apart. The entry at
        // keyCharIndex is highlighted.
        if (inputState == 2) {
            int set = composingKey;

            for (int index = 0; index < keypadTable[set].length; index++) {
                if ((keyCharIndex) == index) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(10 + (8 * index), 10, glyphWidth, glyphHeight);
                }

                this.drawText(graphics, keypadTable[set][index],
                        10 + (8 * index), 10, 4);
            }
        }

    }

	// Handles the response code read from the connection's buffer
	private void handleMessage()
	{
		// Cleared first, so a reply arriving during handling sets it again.
		responseReady = false;
		ByteBuffer buffer;
		(buffer = httpThread.readBuffer).position = 0;

		// The first byte is the reply code; each case reads the rest in order.
		switch ( buffer.readByte() )
		{
			case  0:
			{
				if ( onlineMode && battlePhase == 1 )
				{
					lastSyncTime = clockMillis;
				}

				// Pushing lastPollTime 60 s ahead delays the first move poll.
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
				armyOwnerName = playerName = loginName;
				playerPassword = loginPassword;
				// Login reply: gold as 4 bytes, upgrades as 2; the shop opens editable and returns
				// to screen 50.
				goldText = scoreText = String.valueOf( armyGold = (int) buffer.readLong( 4 ) );

				playerFlags = (short) buffer.readLong( 2 );
				shopEditable = true;
				shopViewOnly = false;
				flags = playerFlags;
				shopReturnState = 50;
				switchState( 54 );

				break;
			}

			case 5:
			{
				playerPassword = "";
				playerName = "";
				startTransition( 138, 50 );
				break;
			}

			case 6:
			{
				playerName = loginName;
				playerPassword = loginPassword;

				scoreText = String.valueOf( buffer.readLong( 4 ) );
				playerFlags = (short) buffer.readLong( 2 );
				switchState( 50 );
				break;
			}

			case 7:
			{
				playerPassword = "";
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
				// Ranking reply: row count, first row, then score and name per row, then total and
				// rank.
				listRowCount = rowCount( buffer.readByte() );
				baseIndex = buffer.readLong( 8 );

				// Update the menu options
				int index = 0;
				while ( index < listRowCount )
				{
					menuLabels[index][1] = String.valueOf( (int) buffer.readLong( 4 ) );
					menuLabels[index][0] = buffer.readString();
					onlineListMenu.setDisabled( index, false );
					++index;
				}

				long total = buffer.readLong( 8 );
				playerRank = buffer.readLong( 8 );
				// Builds the range line, first row + 1 to first row + rows, then text 131 and the
				// total.
				loginPassword = new StringBuffer().append( String.valueOf( baseIndex + 1L ) ).append( "-" ).append( String.valueOf( baseIndex + listRowCount ) ).append( readText( 131 ) ).append( total ).toString();

				for ( int emptySlot = listRowCount ; emptySlot < 15 ; emptySlot++ )
				{
					onlineListMenu.setDisabled( emptySlot, true );
				}

				// The ranking shows 13 rows per page.
				onlineListMenu.page = 13;
				switchState( 53 );

				break;
			}

			case 10:
			{
				break;
			}

			case 11:
			{
				// Profile reply: upgrades, gold and owner; the shop is editable only for the
				// player's own name.
				flags = (int) (buffer.readLong( 2 ) & 0xffffL);

				armyGold = (int) buffer.readLong( 4 );
				goldText = String.valueOf( armyGold );

				armyOwnerName = buffer.readString();

				// Whether the received name is the logged in player's own
				if ( armyOwnerName.compareTo( playerName ) == 0 )
				{
					shopEditable = true;
					shopViewOnly = false;
				}
				else
				{
					shopEditable = false;
					shopViewOnly = true;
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
				opponentName = buffer.readString();
				opponentScoreText = String.valueOf( buffer.readLong( 4 ) );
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
				// With onlineMapNumber 1, this gives stage 9 and briefingTextId 218.
				stage = 9 + (int) onlineMapNumber - 1;
				briefingTextId = 210 + stage - 1;

				turnStartTime = clockMillis;
				switchState( 11 );
				// onlineSide is set after switchState(11); loadLevel later reads it.
				onlineSide = 0;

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
				listRowCount = rowCount( buffer.readByte() );
				baseIndex = buffer.readLong( 8 );

				int index = 0;

				for ( ; index < listRowCount ; index++ )
				{
					detailIds[index] = buffer.readLong( 8 );
					detailStamps[index] = buffer.readLong( 8 );
					menuLabels[index][0] = buffer.readString();
					menuLabels[index][1] = String.valueOf( buffer.readLong( 4 ) );
					detailKinds[index] = (int) buffer.readLong( 8 );
					// The map name is text 283 + kind - 1.
					menuLabels[index][2] = readText( 283 + detailKinds[index] - 1 );

					onlineListMenu.setDisabled( index, false );
				}

				for ( int emptySlot = listRowCount ; emptySlot < 15 ; emptySlot++ )
				{
					onlineListMenu.setDisabled( emptySlot, true );
				}

				// The game list shows 4 rows per page.
				onlineListMenu.page = 4;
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
				// The score is skipped.
				buffer.readLong( 4 );
				flags = (short) buffer.readLong( 2 );

				stage = 9 + (int) onlineMapNumber - 1;

				briefingTextId = 210 + stage - 1;
				turnStartTime = clockMillis;

				switchState( 11 );
				onlineSide = 1;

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
				short gameOverFlag = (short) buffer.readLong( 2 );
				// matchOutcome is stored even when gameOverFlag is not 1, because phase 3 of runPhase reads it
				// later.
				matchOutcome = buffer.readByte();

				if ( gameOverFlag == 1 )
				{
					if ( matchOutcome == 1 )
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
					nextTurn();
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
				nextTurn();
				break;
			}

			case 30:
			{
				matchOutcome = 3;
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
				playerFlags = flags;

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
	 * Clamps a row count to 0..15.
	 */
	private int rowCount( int count )
	{
		return count < 0 ? 0 : Math.min( count, menuLabels.length );
	}

	/**
	 * Shows a message and returns to targetState.
	 */
	public final void startTransition( int textIndex, int targetState )
	{
		layoutText( textIndex, 220, 0, true );

		returnState = targetState;
		switchState( 58 );
	}

	private boolean runPhase()
	{
		switch ( battlePhase )
		{
			case 1:
			{
				int outcome = 0;

				if ( isObjectiveMet() )
				{
					outcome = 1;
				}
				else
					if ( isMissionFailed() )
					{
						outcome = 2;
					}

				// End turn stays disabled until the own turn comes back.
				gameMenu.setDisabled( 10, true );

				// All living units become active again for the next turn.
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
				if ( httpThread.pending )
				{
					httpThread.abort( true );

					try
					{
						while ( httpThread.pending )
						{
							Thread.sleep( 200L );
						}
					}
					catch ( Exception _ex ) {}
				}

				// Sends the serialized state together with the outcome
				httpThread.sendTurn( sides[onlineSide].output.toByteArray(), (byte) outcome );
				httpThread.signalSend();

				// Next state
				battlePhase = 2;
				// false stops nextTurn here.
				return false;
			}

			case 2:
			{
				gameMenu.setDisabled( 10, true );

				PlayerController opponent;
				(opponent = sides[onlineSide].opponent()).input.reset();

				// Skip the first four bytes of the opponent's input
				opponent.input.read();
				opponent.input.read();
				opponent.input.read();
				opponent.input.read();

				battlePhase = 3;

				// Sound 7 marks the start of the replay.
				playSound( 7 );

				break;
			}

			case 3:
			{
				if ( matchOutcome == 1 )
				{
					switchState( 43 );
					return false;
				}

				if ( matchOutcome != 0 )
				{
					switchState( 67 );
					return false;
				}

				// End turn is enabled again for the own turn.
				gameMenu.setDisabled( 10, false );

				turnStartTime = clockMillis;
				battlePhase = 1;
				break;
			}
		}

		// true lets nextTurn go on.
		return true;
	}

	private void fillOptions(int mask) {
		final int itemCount = 10;
		int index;

		// Ten upgrade rows fill the menu.
		for (index = 0; index < itemCount; index++) {
			upgradeMenu.setDisabled(index, false);
			// A clear bit shows the name with its price, or is hidden in view-only mode. A set bit
			// shows "+name" with "-", or a plain name in view-only mode.
			if ((mask >> index & 1) == 0) {
				if (!shopViewOnly) {
					upgradeLabels[index][0] = new StringBuffer().append(" ")
						.append(readText(105 + index)).toString();
					upgradeLabels[index][1] = String.valueOf(PlayerController.priceTable[index]);
				} else {
					upgradeMenu.setDisabled(index, true);
				}
			} else {
				if (!shopViewOnly) {
					upgradeLabels[index][0] = new StringBuffer().append("+")
						.append(readText(105 + index)).toString();
					upgradeLabels[index][1] = "-";
				} else {
					upgradeLabels[index][0] = new StringBuffer().append(" ")
						.append(readText(105 + index)).toString();
					upgradeLabels[index][1] = "";
				}
			}
		}

		// Rows 10 to 14 are disabled.
		for (index = itemCount; index < 15; index++) {
			upgradeMenu.setDisabled(index, true);
		}
	}

	/**
	 * Sums prices of set bits: mask 5 adds prices 0 and 2.
	 */
	private static short sumUpgradePrices(int mask) {
		short total = 0;

		for (int bit = 0; bit < 10; bit++) {
			if ((mask >> bit & 1) != 0) {
				total += PlayerController.priceTable[bit];
			}
		}

		return total;
	}

	private void applyFlagModifiers() {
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

	private void drawShop( Graphics graphics )
	{
		drawFrame( graphics, 0, 0, 240, 320 );

		// The option menu shows unless the shop is view-only with no flags set. In that case the
		// laid-out text is centred around y 160.
		if ( flags != 0 || ! shopViewOnly )
		{
			// The list starts below the line at y 70.
			drawOptionMenu( graphics, upgradeMenu, 2, true, 60, 1 );
		}
		else // Displays the laid out text
		{
			drawLines( graphics, 120, 160 - textHeight() / 2, 1 );
		}

		// Displays the player name
		drawText( graphics, armyOwnerName, 120, 16, 1 );

		drawTextById( graphics, 142, 10, 34, 4 );
		drawText( graphics, goldText, 230, 34, 8 );

		drawTextById( graphics, 143, 10, 52, 4 );
		drawText( graphics, remainingText, 230, 52, 8 );

		graphics.setClip( 0, 0, 240, 320 );
		graphics.setColor( 0 );

		graphics.drawLine( 20, 70, 220, 70 );

	}

	private void drawGameList( Graphics graphics )
	{
		// [MENU] line
		graphics.setColor( 0 );
		graphics.drawLine( 40, 28, 200, 28 );

		// The game list shows three columns per row.
		drawOptionMenu( graphics, onlineListMenu, 3, true, 18, 1 );

		// draw the title text
		drawTextById( graphics, 130, 120, 13, 1 );
	}

	private void loadFont(String path, Image image, int glyphColumns, String charMapPath) throws Exception {
		// Text file: charTotal, textCount, two shorts per text (the second its length), then the
		// text bytes. The char map is UTF-16LE after a 2-byte mark.
		currentPath = path;
		fontImage = image;
		columns = glyphColumns;

		// Glyph width is the image width divided by columns.
		glyphWidth = fontImage.getWidth() / columns;
		final InputStream textStream = getClass().getResourceAsStream( currentPath );
		final DataInputStream stream = new DataInputStream( textStream );

		short[][] glyphSizes;

		charTotal = stream.readShort();
		textCount = stream.readShort();

		glyphData = new byte[textCount][];
		glyphSizes = new short[textCount][1];

		for ( int entry = 0; entry < textCount; entry++ )
		{
			stream.readShort();
			glyphSizes[entry][0] = stream.readShort();
			glyphData[entry] = null;
		}

		// The row count is charTotal/columns rounded up. With 100 glyphs in 16 columns that is 7
		// rows, and a 70 px image gives glyphHeight 10.
		if ( charTotal % columns == 0 )
		{
			glyphHeight = fontImage.getHeight() / ( charTotal / columns );
		}
		else
		{
			glyphHeight = fontImage.getHeight() / ( charTotal / columns + 1 );
		}

		for ( int entry = 0; entry < textCount; entry++ )
		{
			glyphData[entry] = new byte[glyphSizes[entry][0]];

			int size = glyphSizes[entry][0];

			for ( int b = 0; b < size; b++ )
			{
				glyphData[entry][b] = stream.readByte();
			}

			// Sizes are freed once read.
			glyphSizes[entry] = null;
		}

		textStream.close();
		System.gc();
		final InputStream mapStream = getClass().getResourceAsStream( charMapPath );

		new DataInputStream( mapStream );
		charTable = new char[charTotal];

		mapStream.read();
		mapStream.read();

		for ( int glyph = 0; glyph < charTotal; glyph++ )
		{
			int low = mapStream.read();
			int high = mapStream.read();
			// Little-endian char: low byte first.
			charTable[glyph] = (char) ( ( high & 0xff ) << 8 | low );
		}

		mapStream.close();
	}

	private void drawTextById(Graphics graphics, int textIndex, int x, int y, int align) {
		// Missing texts draw nothing.
		if (glyphData[textIndex] == null) {
			return;
		}

		final int originX = x;
		final byte[] currentString = glyphData[textIndex];
		final int length = currentString.length;

		// Align 1 centres, 8 right-aligns, anything else left.
		if (align == Graphics.HCENTER) {
			x = originX - (length * (glyphWidth + 0) - 0) / 2;
		} else if (align == Graphics.RIGHT) {
			x = originX - (length * (glyphWidth + 0) - 0);
		}

		for (int chr = 0, count = length; chr < count; chr++) {
			final byte c;
			if ((c = currentString[chr]) == -1) {
				x += glyphWidth + 0;
			} else if (c == -2) {
				x = originX;
				y += glyphHeight + 0;
			} else {
				graphics.setClip(x, y, glyphWidth, glyphHeight);

				// The anchor is TOP|LEFT, so the whole font image is shifted until the wanted cell
				// sits under the one-cell clip. With 16 columns, glyph 20 is column 4, row 1, so
				// the image moves 4*glyphWidth left and glyphHeight up.
				graphics.drawImage(fontImage, x - (c & 0xff) % columns * glyphWidth,
						y - (c & 0xff) / columns * glyphHeight, Graphics.TOP | Graphics.LEFT);
				x += glyphWidth + 0;
			}
		}
	}

	private void drawText(Graphics graphics, String text, int x, int y, int align) {
		final int originX = x;
		byte c = 0;
		final int count = text.length();

		if (align == Graphics.HCENTER) {
			x = originX - (count * (glyphWidth + 0) - 0) / 2;
		} else if (align == Graphics.RIGHT) {
			x = originX - (count * (glyphWidth + 0) - 0);
		}

		for (int chr = 0; chr < count; chr++) {
			final char character = text.charAt(chr);
			c = -1;

			// Linear search; unknown characters advance like a space.
			for (int glyph = 0; glyph < charTotal; glyph++) {
				if (charTable[glyph] == character) {
					c = (byte) glyph;
					break;
				}
			}

			if (c == -1) {
				x += glyphWidth + 0;
			} else if (c == -2) {
				x = originX;
				y += glyphHeight + 0;
			} else {
				graphics.setClip(x, y, glyphWidth, glyphHeight);

				graphics.drawImage(fontImage, x - (c & 0xff) % columns * glyphWidth,
						y - (c & 0xff) / columns * glyphHeight, Graphics.TOP | Graphics.LEFT);
				x += glyphWidth + 0;
			}
		}
	}

	private String readText(int textIndex)
	{
		final StringBuffer text = new StringBuffer( 10 );

		byte c;

		// Converts glyphs back to characters: -2 is a newline, -1 a space.
		final byte[] currentString = glyphData[textIndex];

		for ( final byte element : currentString )
		{
			if ( (c = element) == -2 )
			{
				text.append( '\n' );
			}
			else if ( c == -1 )
			{
				text.append( ' ' );
			}
			else
			{
				text.append( charTable[c & 0xff] );
			}
		}

		return text.toString();
	}

	/**
	 * Word-wraps a text into lineSpans and computes the paging values.
	 */
	public final void layoutText(int textIndex, int width, int maxHeight, boolean resetScroll)
	{
		currentTextId = textIndex;

		panelWidth = width;

		int pixelLength = 0;
		int charPos = 0;

		final byte[] currentString = glyphData[currentTextId];
		textLineCount = 1;

		final int count = currentString.length;

		boolean lineEmpty = true; // True while the current line holds no token yet

		int lineStart = 0; // First char of the current line
		final StringBuffer lineLengths = new StringBuffer( 10 );
		final StringBuffer lineStarts = new StringBuffer( 10 );

		// Length and first char position of each line, copied into
		// the array "lineSpans" below and used for pagination
		lineLengths.append( '\0' );
		lineStarts.append( '\0' );

		while ( charPos < count )
		{
			// Line feed
			if ( currentString[charPos] == -2 )
			{
				// Sets the previous line length char
				lineLengths.setCharAt( lineLengths.length() - 1, (char) ( charPos - lineStart ) );

				++charPos;
				++textLineCount;

				pixelLength = 0;
				lineEmpty = true;

				lineLengths.append( '\0' );
				lineStarts.append( (char) charPos );
				lineStart = charPos;

				continue;
			}

			// Finds the end of the current token: a single space or a whole word
			int tokenEnd = charPos;

			// A space is a one-character token.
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
			if ( ( pixelLength + tokenLength * ( glyphWidth + 0 ) - 0 ) > panelWidth )
			{
				// The line is still empty: the token is wider than a line
				if ( lineEmpty )
				{
					// Break the word where the line is full
					charPos += ( panelWidth - pixelLength + 0 ) / ( glyphWidth + 0 );
					// The cut above fills the line exactly. With panelWidth 220 and glyphWidth 10, an
					// over-long word is split after 22 chars.
					++textLineCount;

					pixelLength = 0;
					lineEmpty = true;

					// Sets the previous line length char
					lineLengths.setCharAt( lineLengths.length() - 1, (char) ( charPos - lineStart ) );
					// Stores the new line
					lineLengths.append( '\0' );
					lineStarts.append( (char) charPos );
					lineStart = charPos;

					continue;
				}

				// Start a new line, skipping a leading space or line feed
				if ( currentString[charPos] != -1 && currentString[charPos] != -2 )
				{
					// A word keeps charPos and starts the new line; a space is skipped.
					--charPos;
				}

				pixelLength = 0;
				lineEmpty = true;
				++charPos;
				++textLineCount;

				// Update Length
				lineLengths.setCharAt( lineLengths.length() - 1, (char) ( charPos - lineStart - 1 ) );
				lineLengths.append( '\0' );
				lineStarts.append( (char) charPos );
				lineStart = charPos;
			}
			else
			{
				// its all fine, next token
				charPos += tokenLength;
				lineEmpty = false;
				pixelLength += tokenLength * ( glyphWidth + 0 ); // Set width
			}

		}

		// Sets the previous line length char
		lineLengths.setCharAt( lineLengths.length() - 1, (char) ( charPos - lineStart ) );

		lineSpans = null;

		// Creates a 2 dimensional array containg TEXT LINES POSITION / LENGTH
		lineSpans = new short[lineLengths.length()][2];

		for ( int line = 0, lineCount = lineLengths.length(); line < lineCount; line++ )
		{
			lineSpans[line][0] = (short) lineStarts.charAt( line );
			lineSpans[line][1] = (short) lineLengths.charAt( line );
		}

		linesPerPage = 1;
		int usedHeight = glyphHeight;

		int row = 1;

		// With glyphHeight 10 and maxHeight 45, four rows fit (10, 20, 30, 40), never more than there are
		// lines. A height of 0 leaves one line per page.
		while ( row < textLineCount && ( usedHeight += 0 + glyphHeight ) <= maxHeight )
		{
			++linesPerPage;
			++row;
		}

		// Max progress for pagination
		if ( textLineCount <= linesPerPage )
		{
			maxTopLine = 0;
		}
		else
		{
			// 10 lines with 4 per page give maxTopLine 7.
			maxTopLine = textLineCount - linesPerPage + 1;
		}

		if ( resetScroll )
		{
			setScroll( 0 );
		}

	}

	/**
	 * Width of the text as one line.
	 */
	private int lineWidth(int textIndex)
	{
		return glyphData[textIndex].length * ( glyphWidth + 0 ) - 0;
	}

	/**
	 * Height of the laid-out text.
	 */
	private int textHeight()
	{
		return textLineCount * ( glyphHeight + 0 ) - 0;
	}

	private void drawLines(Graphics graphics, int originX, int originY, int align)
	{
		// Shows from topLine at most linesPerPage lines.
		int lineCount = textLineCount - topLine;

		if ( lineCount > linesPerPage )
		{
			lineCount = linesPerPage;
		}

		drawWrappedLines( graphics, originX, originY, topLine, lineCount, align );

	}

	private void drawWrappedLines(Graphics graphics, int x, int y, int first, int count, int align)
	{
		// Missing texts draw nothing.
		if ( glyphData[currentTextId] == null )
		{
			return;
		}

		int drawX;
		final byte[] currentString = glyphData[currentTextId];
		final int endRow = first + count;

		for ( int row = first ; row < endRow ; row++ )
		{
			if ( align == Graphics.LEFT )
			{
				drawX = x;
			}
			else if ( align == Graphics.HCENTER )
			{
				drawX = x - ( lineSpans[row][1] * ( glyphWidth + 0 ) - 0 ) / 2;
			}
			else
			{
				drawX = x - ( lineSpans[row][1] * ( glyphWidth + 0 ) - 0 );
			}

			int charIndex = lineSpans[row][0]; // char start
			final int lineEnd = charIndex + lineSpans[row][1]; // char len

			while ( charIndex < lineEnd )
			{
				graphics.setClip( drawX, y, glyphWidth, glyphHeight );

				graphics.drawImage( fontImage, drawX - ( currentString[charIndex] & 0xff ) % columns * glyphWidth, y - ( currentString[charIndex] & 0xff ) / columns * glyphHeight, Graphics.TOP | Graphics.LEFT );

				drawX += glyphWidth + 0;
				++charIndex;

			}

			y += glyphHeight + 0;
		}

	}

	/**
	 * Scrolls down, capped at maxTopLine.
	 */
	private void scrollDown(int lines)
	{
		topLine += lines;

		// The scroll position stays between 0 and maxTopLine.
		if ( topLine > maxTopLine )
		{
			topLine = maxTopLine;
		}

	}

	/**
	 * Scrolls up, capped at 0.
	 */
	private void scrollUp(int lines)
	{
		topLine -= lines;

		if ( topLine < 0 )
		{
			topLine = 0;
		}

	}

	/**
	 * Sets the scroll within 0..maxTopLine.
	 */
	private void setScroll(int line)
	{
		topLine = line;

		// Move the scroll view
		if ( topLine > maxTopLine )
		{
			topLine = maxTopLine;
		}
		else if ( topLine < 0 )
		{
			topLine = 0;
		}

	}

	private void drawNumber( Graphics graphics, long value, int x, int y, int align )
	{
		// Digits are drawn from the first row of the font image
		final String label = String.valueOf( value );

		if ( align == Graphics.RIGHT )
		{
			x -= label.length() * ( glyphWidth + 0 ) - 0;
		}
		else if ( align == Graphics.HCENTER )
		{
			x -= ( label.length() * ( glyphWidth + 0 ) - 0 ) / 2;
		}

		int digit = 0;
		final int count = label.length();

		// Displays the "-" sign
		if ( value < 0L )
		{
			digit = 1;

			graphics.setClip( x, y, glyphWidth, glyphHeight );
			// The minus sign is cell 10 of the first row.
			graphics.drawImage( fontImage, x - 10 * glyphWidth, y, Graphics.TOP | Graphics.LEFT );
			x += glyphWidth + 0;

		}

		while ( digit < count )
		{
			graphics.setClip( x, y, glyphWidth, glyphHeight );
			// Digits 0-9 are cells 0-9 of the first row, so '7' shifts the image by 7*glyphWidth.
			graphics.drawImage( fontImage, x - ( label.charAt( digit ) - 48 ) * glyphWidth, y, Graphics.TOP | Graphics.LEFT );
			x += glyphWidth + 0;
			digit++;
		}

	}

	private void pressKeypadKey(int key) {
		// Pressing the same key cycles: 2 three times gives c.
		if (inputState == 2 && key == composingKey) {
			keyCharIndex++;

			if (keyCharIndex >= keypadTable[composingKey].length) {
				keyCharIndex = 0;
			}

			lastKeyTime = inputTime;
			return;
		}

		if (key < 0 || key >= keypadTable.length) {
			return;
		}

		// A different key commits the pending character.
		if (inputState == 2) {
			appendKeypadChar(composingKey, keyCharIndex);
		}

		composingKey = key;
		keyCharIndex = 0;
		lastKeyTime = inputTime;
		inputState = 2;
	}

	private void updateClock(long currentTime) {
		inputTime = currentTime;

		// 800 ms idle commits the pending character.
		if (inputState == 2 && inputTime > lastKeyTime + 800L) {
			appendKeypadChar(composingKey, keyCharIndex);
			inputState = 1;
		}
	}

	private char appendKeypadChar(int key, int index) {
		char last = '\uffff';

		if ((key >= 0) && (key < keypadTable.length) && (index >= 0)
				&& (index < keypadTable[key].length)) {
			// At 8 characters the last one is replaced.
			if (inputBuffer.length() == 8) {
				inputBuffer.setCharAt(inputBuffer.length() - 1,
						keypadTable[key][index].charAt(0));
			} else {
				inputBuffer.append(keypadTable[key][index]);
			}
		}

		return last;
	}

	/**
	 * Removes the last character, if any.
	 */
	private void deleteLastChar() {
		if (inputBuffer.length() > 0) {
			inputBuffer.deleteCharAt(inputBuffer.length() - 1);
		}
	}

	/**
	 * Replaces the whole buffer contents with text. An empty text leaves it empty.
	 */
	private void setInput(String text) {
		int length;
		if ((length = inputBuffer.length()) > 0) {
			inputBuffer.delete(0, length);
		}

		if ((length = text.length()) > 0) {
			inputBuffer.append(text);
		}
	}

}
