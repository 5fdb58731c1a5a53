import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public int cursorX2;
    public int cursor;
    public boolean inGame = false;
    /**
     * -1 means no choice yet, and it is replaced by 1 when used.
     */
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int dragStartX = -1;
    public int stage = 1;
    public int cursorIndex = 0;
    public long lastTime;
    public int screenState;
    public int menuIndex2;
    public int counter;
    public Image[] frames;
    public Image buttonImage;
    public Image iconImage;
    public boolean musicEnabled = true;
    public boolean playerTurn = true;
    public byte difficulty = 1;
    /**
     * This table is indexed by difficulty, which is kept in 0..2. Each value is multiplied by 1000
     * to give delayMs.
     */
    public static byte[] difficultyDelays = new byte[]{15, 25, 40};
    public PlayerController[] sides;
    public int activeBuffer;
    public int currentSquad;
    public Menu gameMenu;
    public Menu boardOption;
    public Menu aboutMenu;
    public Menu helpMenu;
    public Menu backOption;
    public Menu boardFrame;
    public Menu infoPanel;
    public Menu buttonPanel;
    public Menu confirmMenu2;
    public Menu helpOption;
    public Menu aboutOption;
    public Menu creditsMenu;
    public Menu activeMenu;
    public int fadeStep = 0;
    public int angle;
    /**
     * These three tables share a row index, which is 0..14 and is taken from confirmMenu2.
     */
    private String[][] menuLabels = new String[15][3];
    private String[][] currentLabels;
    private long[] durations = new long[15];
    private int[] counters = new int[15];
    public int mapRows;
    public int mapCols;
    public int cellHeight2;
    public int hitY;
    public int lives;
    public int maxViewY;
    public int combo;
    public int boxWidth;
    public int marginTop;
    public int bonus;
    public byte[][] cellTypes;
    public int cellWidth;
    public int cellHeight;
    public Piece[] pieces = null;
    /**
     * Rows are indexed by cachedWidth. Column 0 is matched against angle>>1, with a negative value
     * meaning never. Column 2 is added to 224 to give the text passed to layoutText.
     */
    public int[][] doorTable = new int[25][3];
    private int cachedWidth;
    private int cachedHeight;
    public boolean fadingOut;
    public boolean aiTurn;
    public boolean busy;
    public boolean demoMode;
    public int hits = 0;
    public String playerName = "";
    public String levelTitle;
    public String currentTitle = "";
    public String scoreText;
    public String labelA;
    public String labelB;
    public String goldText;
    public String hintText;
    public String creditsText;
    public String extraValue;
    public long baseTime;
    public int selectedLevel;
    public byte bitIndex = 0;
    public int flags;
    public boolean dead;
    public boolean firstRun;
    public byte battlePhase;
    public long baseIndex;
    /**
     * Field initializers run top to bottom. This line reads difficulty (1) after it is set above,
     * so the start value is 25 * 1000 = 25000. Moved above that field, it would read 0 and give
     * 15000.
     */
    public int delayMs = difficultyDelays[difficulty] * 1000;
    public byte axisX;
    public byte axisY;
    public HttpPostThread audio;
    public boolean needsRedraw;
    public int animFrame;
    public int animSpeed = 4;
    public boolean dirtyFlag;
    public boolean blink;
    public Piece currentPiece;
    public int currentMenu = 0;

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
                activeMenu.index = activeMenu.count - 1;
                key = 16;
            }
        }
        switch (key) {
            case 1: {
                if ((screenState == 102) || (screenState == 101) || (screenState == 23)) {
                    this.dirtyFlag = true;
                    switchState(22);
                    return;
                }
                break;
            }
            case 2: {
                if (screenState == 22) {
                    // Only the sums 14 to 16 change the screen. Any other entry is ignored, but
                    // the key is still consumed.
                    switch (gameMenu.base + gameMenu.index) {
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
                activeMenu.moveSelection(true);
                // moveSelection(true) left the index the same or higher, so the selection could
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
                activeMenu.moveSelection(false);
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
                        if ((boardOption.base + boardOption.index != 34)) {
                            resetMarks();
                        }
                        int hitCellX = 0;
                        int hitCellY = 0;
                        int hitCount = 0;
                        switch (boardOption.base + boardOption.index) {
                            case 35: {
                                // Only even offset indices are visited, counting down from length
                                // - 2. Each cell that passes the test is marked with the piece's
                                // side, and the hit recorded last is the one with the lowest
                                // index.
                                for (int idx = Piece.offsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.cellX + Piece.offsets[idx][0];
                                    int cy = currentPiece.cellY + Piece.offsets[idx][1];
                                    if (currentPiece.canEnter(cx, cy)) {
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
                                for (int idx = Piece.offsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.cellX + Piece.offsets[idx][0];
                                    int cy = currentPiece.cellY + Piece.offsets[idx][1];
                                    if (currentPiece.canJump(cx, cy)) {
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
                                for (int idx = Piece.offsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.cellX + Piece.offsets[idx][0];
                                    int cy = currentPiece.cellY + Piece.offsets[idx][1];
                                    if (currentPiece.canSwap(cx, cy)) {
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
                                for (int idx = Piece.offsets.length - 2; idx >= 0; idx -= 2) {
                                    int cx = currentPiece.cellX + Piece.offsets[idx][0];
                                    int cy = currentPiece.cellY + Piece.offsets[idx][1];
                                    if (currentPiece.canCapture(cx, cy)) {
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
                        if (backOption.base + backOption.index == 51) {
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
                        if (activeMenu.index == activeMenu.count - 1) {
                            switchState(24);
                        } else {
                            // Entries map to 1-based stages, so boardFrame index 0 gives stage 1.
                            stage = boardFrame.index + 1;
                            switchState(36);
                        }
                        return;
                    }
                    case 49: {
                        if (infoPanel.base + infoPanel.index == 288) {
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
                        if (infoPanel.base + infoPanel.index == 288) {
                            dirtyFlag = true;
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
                        if ((activeMenu.base + activeMenu.index) == 92) {
                            switchState(50);
                            return;
                        }
                        this.activeMenu.index++;
                        this.difficulty = (byte) this.activeMenu.index;
                        // The difficulty cycles 0, 1, 2, 0. A menu index of 2 becomes 3 here and
                        // wraps to 0, which keeps the lookup in difficultyDelays in range.
                        if (this.difficulty > 2) {
                            this.difficulty = 0;
                        }
                        for (int j = 0; j < 3; j++) {
                            this.creditsMenu.setChecked(89 + j, (this.difficulty != j));
                        }
                        // The delay is rebuilt from the new difficulty. Difficulty 2 gives 40 *
                        // 1000 = 40000.
                        this.delayMs = GameCanvas.difficultyDelays[this.difficulty] * 1000;
                        layoutMenu(creditsMenu);
                        return;
                    }
                    default: {
                        // Every branch below returns, so select never falls through into the case
                        // 32 handling.
                        switch (activeMenu.base + activeMenu.index) {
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
                                    goldText = playerName;
                                    hintText = scoreText;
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
                                this.goldText = this.creditsText;
                                this.hintText = this.extraValue;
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
                                this.helpMenu.setChecked(52, this.musicEnabled);
                                musicEnabled = !this.musicEnabled;
                                // This runs after the flag has flipped, so it sees the new music
                                // setting.
                                stopSound(currentMenu);
                                this.helpMenu.setChecked(53, this.musicEnabled);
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
                                this.helpMenu.setChecked(54, this.playerTurn);
                                playerTurn = !this.playerTurn;
                                this.helpMenu.setChecked(55, this.playerTurn);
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
                                this.dirtyFlag = true;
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
                                this.baseTime = this.counters[confirmMenu2.index];
                                this.creditsText = this.menuLabels[confirmMenu2.index][0];
                                this.extraValue = this.menuLabels[confirmMenu2.index][1];
                                this.audio.sendEntryId(this.durations[confirmMenu2.index]);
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
                                this.dirtyFlag = true;
                                this.switchState(51);
                                return;
                            }
                            case 102: {
                                this.audio.sendPlainRequest();
                                this.audio.signalSend();
                                return;
                            }
                            case 103: {
                                this.dead = false;
                                this.firstRun = true;
                                this.goldText = this.creditsText;
                                this.hintText = this.extraValue;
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
                        showMessage(139, 71);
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
                        this.sides[this.activeBuffer].cancelSelection();
                        return;
                    }
                    if (screenState == 54) {
                        this.dirtyFlag = true;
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
        this.cellHeight2 = this.mapCols * 32;
        this.hitY = this.mapRows * 32;
        // This is the map width in pixels less 240. A 10-column map gives 320 - 240 = 80, and any
        // map under 8 columns gives a negative value.
        this.lives = this.cellHeight2 - 240;
        // This is the map height in pixels less 320. A 12-row map gives 384 - 320 = 64, and it
        // goes negative under 10 rows.
        this.maxViewY = this.hitY - 320;
        this.marginTop = 32;
        this.combo = 32;
        this.boxWidth = 112;
        this.bonus = 144;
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
        // animSpeed frame instead of the running animFrame. Tile 74 is pinned the same way.
        if (tile < 0) {
            tile = -tile;
            frame = this.animSpeed;
        }
        if (tile == 74) {
            frame = this.animSpeed;
        }
        int terrain;
        // The base layer is drawn first so the tile image sits on top of it. With frame 2 it uses
        // frames[72], and with the default animSpeed of 4 it uses frames[74]. The frames array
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

    /**
     * This is a shared generator, seeded from the clock once when the class loads.
     */
    public static Random random = new Random(System.currentTimeMillis());
}
