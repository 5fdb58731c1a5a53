import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * This Random is shared by all instances and seeded from the clock, so each run gets a
     * different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static long clockMillis;
    public int viewX;
    public int viewY;
    public int cursor;
    public int cursorX2;
    public boolean gameOver;
    public boolean inGame = false;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int dragStartX = -1;
    public int stage = 1;
    public int cursorIndex = 0;
    public int loadedSize;
    public int loadTarget;
    public long lastTime;
    public int screenState;
    public int previousState;
    public int loadPosition;
    private long[][] loadSegments;
    public short imageCount;
    public Image[] frames;
    public Image glyphSheet;
    public Image background;
    public Image backImage;
    public Image buttonImage;
    public Image iconImage;
    public int resourceTotal;
    public int frameIndex = 0;
    public PlayerController[] sides;
    public PlayerController enemySquad;
    public World world;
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
    public int activeMenuTop;
    public int turnCount;
    public Image backBuffer;
    /**
     * 15 rows of up to 3 labels each, matching padCount 3 in drawOptionMenu and the 15 rows
     * disabled on screen 71.
     */
    private String[][] menuLabels = new String[15][3];
    private String[][] levelLabels = new String[15][2];
    private String[][] currentLabels;
    /**
     * One flag per upgrade, filled on screen 54. A value of 1 means the upgrade is owned, or
     * affordable with its prerequisite owned.
     */
    public byte[] keyBuffer = new byte[10];
    public int mapRows;
    public int mapCols;
    public int scrollX;
    public int scrollY;
    public byte[][] cellTypes;
    public byte[][] cellCosts;
    public Piece[] pieces = null;
    /**
     * 25 rows of 3 columns. Column 0 is tested for 0 and -2 when levelIndex is moved, and column 2
     * is added to 224 to give an intro text id.
     */
    public int[][] doorTable = new int[0x19][3];
    private int levelIndex;
    public int leftSoftKey;
    public int rightSoftKey;
    public boolean fadingOut;
    public boolean aiTurn;
    public boolean busy;
    public boolean demoMode;
    public String playerName = "";
    public String newName;
    public String newPassword = "";
    public int points;
    public String loginName;
    public String loginPassword;
    public String hintText;
    public String goldText;
    public int spentPoints;
    public String remainingText;
    public int localSide;
    public short choice;
    public byte bitIndex = 0;
    public int upgradeMask;
    public boolean dead;
    public boolean showUpgradeHint;
    public byte battlePhase;
    public int lifeTimer;
    public long promptTime;
    public long messageTime;
    public boolean hardMode;
    public int loadStep = 0;
    public byte[] decodeBuffer;
    public boolean needsRedraw;
    public boolean needsLayout;
    public boolean dirtyFlag;
    public boolean keepSelection;
    public int resultTextId = 0;
    public boolean skipLeave;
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
    public Piece bullets[] = new Piece[20];
    public byte group2X;
    public byte ammo;
    public byte fuel;
    public byte group2H;
    public int selectedPiece = -1;
    public static int assetStart = 17;
    public int musicTrack = 0;
    public Player sounds[] = new Player[12];
    public int footerHeight;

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
                // previousState, so screen 30 can still move on to the screen that was asked for.
                screenState = state;
                state = 30;
                break;
            case 2:
                musicTrack = 1;
                setMusicTrack(0);
                break;
            case 4:
                gameOver = false;
                if (!skipLeave) {
                    onLeaveGame();
                }
                busy = false;
                activeBuffer = 0;
                currentSquad = 0;
                gameMenu.setDisabled(12, demoMode);
                gameMenu.setDisabled(13, demoMode);
                confirmMenu.setDisabled(24, demoMode);
                confirmMenu.setDisabled(22, demoMode);
                gameMenu.setDisabled(10, demoMode);
                turnCount = 0;
                if (demoMode) {
                    hardMode = false;
                    choice = 0;
                    // In demo mode the local side is forced to be a local human player.
                    // battlePhase starts at 1 unless the local side is 1.
                    sides[localSide].remote = false;
                    sides[localSide].isHuman = true;
                    if (localSide == 1) {
                        battlePhase = 0;
                    } else {
                        battlePhase = 1;
                    }
                    currentSquad = localSide;
                }
                if (inGame) {
                    if (!gameOver) {
                        if (fadingOut) {
                            storeLevel("MultiPlLevel");
                        } else {
                            storeLevel("CompanyLevel");
                        }
                    }
                    if (!fadingOut && turnCount == 0) {
                        // levelIndex moves forward to the next entry whose column 0 is non-zero.
                        while (doorTable[levelIndex][0] == 0 || doorTable[levelIndex][0] == 0) {
                            levelIndex++;
                        }
                    }
                    sides[activeBuffer].turn(sides[activeBuffer].startIndex);
                } else {
                    int slot;
                    // If the slot returned by beginTurn holds a kind-3 piece, the unit in the
                    // following slot is selected instead.
                    if ((slot = sides[activeBuffer].beginTurn()) >= 0 && pieces[slot].kind == 3) {
                        slot++;
                        sides[activeBuffer].selectUnitAt(slot);
                    }
                    if (demoMode && battlePhase == 1) {
                        battlePhase = 3;
                        syncTurn();
                    }
                    if (stage != 1 && !aiTurn && !demoMode && dirtyFlag) {
                        saveLevel();
                        dirtyFlag = false;
                    }
                }
                if (!demoMode) {
                    hintText = readText(129);
                    goldText = String.valueOf(sides[0].gold);
                }
                if (!fadingOut) {
                    // The intro text id is 224 plus column 2 of the current entry, so a column-2
                    // value of 3 shows text 227. Screen 40 uses the same formula.
                    showText(doorTable[levelIndex][2] + 224, 220, 50, true);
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
                resetLevel();
                break;
            case 26:
                saveLevel();
                break;
            case 29:
                leftSoftKey = 62;
                updateSelection();
                break;
            case 39:
            case 40:
                playMusic(musicTrack);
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
        leftSoftKey = 57;
        // Enter the new screen.
        switch (state) {
            case 1:
                activeMenu = boardPanel;
                activeMenuTop = boardPanel.width;
                boardPanel.setDisabled(26, gameOver);
                boardPanel.setDisabled(28, selectedIndex < 0 && dragStartX < 0);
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
                world = new World();
                break;
            case 3:
                glyphSheet = null;
                break;
            case 5:
                if (activeBuffer == currentSquad) {
                    leftSoftKey = 62;
                }
                screenState = 5;
                updateSelection();
                if (activeBuffer == 1 && !fadingOut || demoMode && battlePhase == 3) {
                    rightSoftKey = 60;
                }
                break;
            case 6:
                if (demoMode) {
                    showText(179, 228, 290, true);
                } else {
                    showText(180, 228, 290, true);
                }
                rightSoftKey = 66;
                break;
            case 7:
                showText(182, 228, 290, true);
                rightSoftKey = 66;
                break;
            case 11:
                showText(cursorIndex, 220, 234 - footerHeight, true);
                frameIndex = 0;
                // The player in sounds[0] is stopped and released. A failing stop is ignored, so
                // the slot is still cleared.
                if (sounds[0] != null) {
                    try {
                        sounds[0].stop();
                    } catch (Exception e1) {}
                    sounds[0] = null;
                }
                musicTrack = 1;
                System.gc();
                // A null frames[assetStart] means the assets from assetStart on are not loaded
                // yet. loadPosition is set to 135 and loadTarget to the bytes still missing;
                // resourceTotal 90000 with loadedSize 30000 gives 60000.
                if (frames[assetStart] == null) {
                    loadPosition = 135;
                    loadTarget = resourceTotal - loadedSize;
                    break;
                }
                loadPosition = 0;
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
                    readResourceIndex();
                    frames = new Image[imageCount];
                    glyphSheet = Image.createImage("/logo.png");
                } catch (Exception e1) {}
                loadedSize = 0;
                // loadedSize becomes the sum of column 1 for segments 0 to assetStart - 1, which
                // is the first 17 at the default assetStart. loadTarget allows 6400 more than
                // that.
                for (int i = 0; i < assetStart; i++) {
                    loadedSize = (int) (loadedSize + loadSegments[i][1]);
                }
                loadTarget = loadedSize + 6400;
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
                gameOverMenu.setDisabled(20, fadingOut);
                gameOverMenu.setDisabled(18, fadingOut && !demoMode);
                gameMenu.setDisabled(13, !fadingOut && selectedIndex < 0 || demoMode || fadingOut && dragStartX < 0);
                gameOverMenu.setDisabled(17, selectedPiece < 0);
                gameOverMenu.setDisabled(19, !demoMode);
                if (demoMode && battlePhase != 1 || sides[activeBuffer].targetIndex >= 0 || sides[activeBuffer].pendingMoves > 0
                        || !sides[activeBuffer].specials[0] && !sides[activeBuffer].specials[1] && !sides[activeBuffer].specials[2]) {
                    gameMenu.setDisabled(14, true);
                } else {
                    gameMenu.setDisabled(14, false);
                    footerPanel.setDisabled(39, !sides[activeBuffer].specials[0]);
                    footerPanel.setDisabled(40, !sides[activeBuffer].specials[1]);
                    footerPanel.setDisabled(41, !sides[activeBuffer].specials[2]);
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
                aboutMenu.setDisabled(43, false);
                aboutMenu.setDisabled(45, false);
                aboutMenu.setDisabled(44, false);
                aboutMenu.setDisabled(46, menuIndex <= 0);
                break;
            case 25:
                leftSoftKey = 63;
                rightSoftKey = 64;
                showText(184, 200, 0, true);
                break;
            case 27:
                activeMenu = aboutMenu;
                inGame = true;
                // Screen 27 is entered as screen 24 with inGame set and its own choice of enabled
                // items. The demoMode reset from case 24 does not run on this path.
                state = 24;
                aboutMenu.setDisabled(46, true);
                aboutMenu.setDisabled(44, true);
                aboutMenu.setDisabled(43, selectedIndex < 0);
                aboutMenu.setDisabled(45, dragStartX < 0);
                break;
            case 32:
                leftSoftKey = 66;
                // falls through
            case 28:
                // On a 20 by 20 map, cursor is 224 - 200 = 24 and cursorX2 is 292 - 200 = 92.
                cursor = 224 - 10 * mapCols;
                cursorX2 = 292 - 10 * mapRows;
                layoutBoard();
                rightSoftKey = 67;
                break;
            case 29:
                leftSoftKey = 60;
                rightSoftKey = 61;
                break;
            case 30:
                activeMenuTop = 1;
                break;
            case 42:
                showText(164, 200, 0, true);
                // falls through
            case 31:
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 33:
                rightSoftKey = 66;
                showText(cursorIndex, 220, 273, false);
                break;
            case 34:
                // pieces is indexed directly below, so selectedPiece or the side's lastUnit must
                // be non-negative by this point.
                if (selectedPiece < 0 && sides[currentSquad].lastUnit >= 0) {
                    selectedPiece = sides[currentSquad].lastUnit;
                }
                showText(185 + pieces[selectedPiece].unitType, 220, 40, true);
                rightSoftKey = 68;
                break;
            case 35:
                if (demoMode) {
                    if (sides[activeBuffer].winner == localSide) {
                        showText(154, 210, 1, true);
                    } else {
                        showText(155, 210, 1, true);
                    }
                    promptTime = clockMillis;
                } else if (sides[activeBuffer].winner == 0) {
                    showText(167, 210, 1, true);
                } else {
                    showText(168, 210, 1, true);
                }
                rightSoftKey = 61;
                break;
            case 36:
                activeMenu = backOption;
                break;
            case 38:
                if (gameOver) {
                    resetLevel();
                }
                playMusic(musicTrack);
                break;
            case 39:
                showText(166, 200, 0, true);
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 40:
                setMusicTrack(1);
                // This searches forward from the current levelIndex for a row whose column 0 is
                // -2. Such a row must exist within the 25 rows of doorTable.
                while (doorTable[levelIndex][0] != -2) {
                    levelIndex++;
                }
                sides[0].resetProgress();
                showText(doorTable[levelIndex][2] + 224, 220, 50, true);
                leftSoftKey = 60;
                rightSoftKey = 61;
                // menuIndex only ever grows here and keeps the highest stage reached. Screens 24
                // and 45 use it to decide which entries are enabled.
                if (menuIndex < stage) {
                    menuIndex = stage;
                }
                break;
            case 41:
                setMusicTrack(2);
                levelIndex = 0;
                showText(223, 220, 50, true);
                rightSoftKey = 61;
                break;
            case 43:
                if (demoMode) {
                    if (choice == 3) {
                        if (hardMode) {
                            resultTextId = 136;
                        } else {
                            resultTextId = 152;
                        }
                    } else {
                        resultTextId = 150;
                    }
                } else if (activeBuffer == 0) {
                    resultTextId = 170;
                } else {
                    resultTextId = 169;
                }
                gameOver = true;
                rightSoftKey = 61;
                showText(resultTextId, 160, 0, true);
                break;
            case 44:
                try {
                    background = null;
                    decodeBuffer = null;
                    world.release();
                    System.gc();
                    backImage = Image.createImage("/wsplash.png");
                } catch (Exception e1) {}
                // A 100-pixel-high image puts the text at 320 - 100 - 22 + 9 = 207.
                showText(209, 220, 320 - backImage.getHeight() - 22 + 9, true);
                break;
            case 45:
                activeMenu = boardFrame;
                // The last boardFrame entry is left untouched. The others are enabled only below
                // menuIndex; for example, menuIndex 3 enables entries 0 to 2.
                for (int i = 0; i < boardFrame.count - 1; i++) {
                    boardFrame.disabled[i] = i >= menuIndex;
                }
                break;
            case 46:
                showText(165, 200, 0, true);
                leftSoftKey = 63;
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
                    buttonPanel.setDisabled(81, empty);
                    buttonPanel.setDisabled(82, empty);
                    buttonPanel.setDisabled(83, empty);
                    battlePhase = -1;
                    demoMode = true;
                    fadingOut = true;
                    aiTurn = false;
                    break;
                }
            case 51:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                leftSoftKey = 62;
                rightSoftKey = 68;
                break;
            case 52:
                {
                    activeMenu = helpOption;
                    currentLabels = menuLabels;
                    boolean firstItem = confirmMenu2.isItem(0);
                    activeMenu.setDisabled(98, firstItem);
                    activeMenu.setDisabled(100, firstItem);
                    break;
                }
            case 53:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                leftSoftKey = 63;
                rightSoftKey = 68;
                break;
            case 54:
                activeMenu = battleMenu;
                currentLabels = levelLabels;
                leftSoftKey = 62;
                if (upgradeMask == 0 && showUpgradeHint) {
                    showText(157, 220, 320, true);
                    leftSoftKey = 57;
                }
                spentPoints = upgradeCost(upgradeMask);
                // goldText must hold a decimal integer here, or parseInt throws. It is only
                // refreshed from sides[0].gold when leaving screen 4 outside demo mode.
                remainingText = String.valueOf(Integer.parseInt(goldText) - spentPoints);
                applyUpgrades(upgradeMask);
                // An upgrade is available when already owned, or affordable with its prerequisite owned.
                for (int i = 0; i < 10; i++) {
                    // For example, with spentPoints 40, a cost of 30 and points 60, total is 70 >
                    // 60, so entry i is marked 0 unless bit i is already set in upgradeMask.
                    // keyBuffer holds one flag for each of the 10 upgrades.
                    int total = spentPoints + PlayerController.upgradeCosts[i];
                    if ((upgradeMask >> i & 1) != 1 && (total > points || PlayerController.upgradePrereqs[i] != -1
                            && (upgradeMask >> PlayerController.upgradePrereqs[i] & 1) == 0)) {
                        keyBuffer[i] = 0;
                    } else {
                        keyBuffer[i] = 1;
                    }
                }
                rightSoftKey = 68;
                break;
            case 55:
                showText(115 + bitIndex, 220, 284, true);
                leftSoftKey = 57;
                rightSoftKey = 68;
                break;
            case 57:
                messageTime = clockMillis;
                showText(162, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 58:
                leftSoftKey = 63;
                break;
            case 59:
                if (screenState == 71) {
                    setInputText(loginName);
                } else {
                    setInputText(newName);
                }
                lifeTimer = 125;
                leftSoftKey = 66;
                rightSoftKey = 70;
                break;
            case 60:
                if (screenState == 71) {
                    setInputText(loginPassword);
                } else {
                    setInputText(newPassword);
                }
                lifeTimer = 126;
                leftSoftKey = 66;
                rightSoftKey = 70;
                break;
            case 61:
                leftSoftKey = 66;
                rightSoftKey = 67;
                break;
            case 62:
                infoPanel.width = 220;
                infoPanel.height = 300;
                infoPanel.reset();
                activeMenu = infoPanel;
                break;
            case 63:
                promptTime = clockMillis;
                messageTime = clockMillis;
                showText(140, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 64:
                showText(141, 220, 0, true);
                leftSoftKey = 62;
                rightSoftKey = 67;
                break;
            case 65:
                promptTime = clockMillis;
                messageTime = clockMillis;
                showText(147, 220, 0, true);
                rightSoftKey = 67;
                break;
            case 67:
                if (choice == 3) {
                    resultTextId = 153;
                } else {
                    resultTextId = 151;
                }
                gameOver = true;
                rightSoftKey = 61;
                showText(resultTextId, 160, 0, true);
                break;
            case 68:
                showText(159, 200, 0, true);
                leftSoftKey = 63;
                rightSoftKey = 64;
                break;
            case 69:
                activeMenu = dialogMenu;
                break;
            case 70:
                activeMenu = aboutOption;
                // Item 95 is offered only when dead is set, upgrade bitIndex is not owned yet, and
                // the screen-54 loop marked it available.
                aboutOption.setDisabled(95, !dead || (upgradeMask >> bitIndex & 1) != 0 || keyBuffer[bitIndex] == 0);
                break;
            case 71:
                activeMenu = confirmMenu2;
                currentLabels = menuLabels;
                activeMenu.visibleRows = 2;
                menuLabels[0][0] = new StringBuffer().append(readText(127)).append(loginName).toString();
                menuLabels[1][0] = new StringBuffer().append(readText(128)).append(loginPassword).toString();
                activeMenu.setDisabled(0, false);
                activeMenu.setDisabled(1, false);
                // Only the name and password rows stay enabled; rows 2 to 14 of the 15 label rows
                // are disabled.
                for (int i = 2; i < 15; i++) {
                    activeMenu.setDisabled(i, true);
                }
                showText(160, 228, 1000, true);
                rightSoftKey = 64;
                leftSoftKey = 63;
                break;
            case 72:
                activeMenu = creditsMenu;
                break;
            case 98:
                showText(181, 228, 290, true);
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
                showText(207, 220, 273, true);
                break;
            case 111:
                leftSoftKey = 66;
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
        previousState = screenState;
        screenState = state;
        return screenState;
    }

    /**
     * Sizes the menu from its enabled entries only. The width is the widest enabled line plus 10,
     * and the height is 15 pixels per row plus 5, with rows capped at visibleRows; four rows give
     * a height of 65.
     */
    private void layoutMenu(Menu menu) {
        int rows;
        if ((rows = menu.clampRange(0, menu.count - 1)) > menu.visibleRows) {
            rows = menu.visibleRows;
        }
        int widest = 0;
        for (int k = 0; k < menu.count; k++) {
            int width;
            if (!menu.disabled[k] && (width = lineWidth(menu.firstEntry + k)) > widest) {
                widest = width;
            }
        }
        menu.width = widest + 10;
        menu.height = rows * 15 + 5;
        if (!keepSelection) {
            menu.reset();
        }
    }

    /**
     * Disabled entries take no row. Enabled rows past visibleRows are counted but not drawn, and
     * that count decides whether the scroll arrows appear.
     */
    private void drawMenu(Graphics g, Menu menu, int x, int y, boolean centered) {
        int width = menu.width;
        int height = menu.height;
        int top = y + 5;

        drawFrame(g, x - 10, y - 10, width + 20, height + 20);
        int founded = menu.scrollTop;
        int x4 = 0;
        // 0xFFFF00 is the colour of the selection bar.
        g.setColor(16776960);
        // This is a do-while loop, so menu.scrollTop must be a valid index below count.
        do {
            if (!menu.disabled[founded]) {
                if (founded == menu.selected) {
                    // The clip is reset to the full 240 by 320 screen before each fill and each
                    // image.
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(x + 5, top - 2, width - 10, 15);
                }
                if (x4 < menu.visibleRows) {
                    if (centered) {
                        drawGlyph(g, (menu.firstEntry + founded), x + menu.width / 2, top, 1);
                    } else {
                        drawGlyph(g, (menu.firstEntry + founded), x + 5, top, 4);
                    }
                    top += 15;
                }
                x4++;
            }
            founded++;
        } while (founded < menu.count);
        if (x4 + menu.scrollTop > menu.visibleRows) {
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
        int j = menu.scrollTop;
        int x = 0;
        int k = menu.clampRange(0, menu.count - 1);
        do {
            if (!menu.disabled[j]) {
                if (x < menu.visibleRows) {
                    g.setClip(0, 0, 240, 320);
                    // On screens 54 and 70 while dead is set, upgrades marked 0 in keyBuffer get a
                    // grey band and a paler selection colour. keyBuffer has 10 entries, so these
                    // menus can list at most 10 items.
                    if ((screenState == 54 || screenState == 70) && dead && keyBuffer[j] == 0) {
                        g.setColor(12303274);
                        g.fillRect(14, y2 - 2 - 1, 212, lineHeight + 2);
                    }
                    if (j == menu.selected) {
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
        } while (j < menu.count);
        // The arrows appear when rows overflow visibleRows, always on screen 53, and on screen 51
        // when activeMenu.isItem(0) is false.
        if ((x + menu.scrollTop > menu.visibleRows) || (screenState == 53) || (screenState == 51 && !activeMenu.isItem(0))) {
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
                if (!pieces[k].defeated) {
                    return false;
                }
            }

            // An opponent with unitCount 0 counts as fully defeated.
            return true;

        case 1:
            for (int k = 0; k < group1Size; k++) {
                if (enemies[k].defeated) {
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
                int x = enemies[k].cellX;
                int y = enemies[k].cellY;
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
                    if (bullets[k].defeated) {
                        actual++;
                    }
                }

                if (actual >= bossHp) {
                    return true;
                }
                break;

            case 2:
                for (int k = 0; k < group2Size; k++) {
                    int x = bullets[k].cellX;
                    int y = bullets[k].cellY;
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
            if (!pieces[k].defeated) {
                return false;
            }
        }

        return true;
    }

}
