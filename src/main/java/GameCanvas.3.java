import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static long clockMillis;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean inGame = false;
    public int selectedIndex = -1;
    public int cursorIndex = 0;
    public int dragStartX = -1;
    public int stage = 1;
    public int menuIndex = 0;
    public int counter;
    public long lastTick;
    public int screenState;
    public int menuIndex2;
    public int menuCursor;
    public Image backImage;
    public Image buttonImage;
    public Image iconImage;
    public Image overlayImage;
    public Image frameImage;
    public int pageSize;
    public int frameIndex = 0;
    public byte difficulty = 1;
    public short keyMask;
    public short keysPrev;
    public PlayerController[] sides;
    public int activeBuffer;
    public int currentSquad;
    public Menu menu;
    public int fadeStep = 0;
    public int angle;
    public int mapRows;
    public int mapCols;
    public int cursorX2;
    public int cursorY;
    public short inputFlags = 0;
    public int boxWidth;
    public int marginTop;
    public int bonus;
    public int combo;
    public long nextRepeatTime = 0L;
    public int cellWidth;
    public int cellHeight;
    public byte cursorMode = 1;
    public int nextSpawn;
    /**
     * There are 25 rows. Column 0 is tested against zero and angle >> 1, and column 2 is an offset
     * added to 224 to pick text.
     */
    public int[][] doorTable = new int[25][3];
    private int doorIndex;
    private int pendingDoorIndex;
    public int lastKey;
    public boolean fadingOut;
    public boolean demoMode;
    /**
     * Each exact press mask maps to its index, which is passed to selectOption.
     */
    public static final int[] keyCodes2 = {512, 5, 4, 6, 1, 16, 2, 9, 8, 10};
    public int unlockStep;
    /**
     * Press masks in the order that opens state 40; unlockStep counts the matches made so far.
     */
    public int[] spawnTable = {2, 6, 10, 8};
    /**
     * Press masks in the order that clears visited and marks the opponent's first 20 reachable
     * entries.
     */
    public int[] altUnlockCodes = {10, 5, 5};
    public String levelTitle;
    public String labelA;
    public String labelB;
    public int selectedLevel;
    public byte bitIndex = 0;
    public int flags;
    public byte battlePhase;
    public long lastPromptTime;
    public int returnState;
    public byte axisX;
    public byte axisY;
    public HttpPostThread audio;
    public boolean needsLayout;
    public boolean dirtyFlag;
    public boolean blink;
    public int attackIndex = -1;
    public int bonusActive = -1;
    public StringBuffer myBuffer = new StringBuffer();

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
                if (menu != null) {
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
                            setInputState(keyMask);
                        }
                        player.onKey(keyMask);
                        // 0x20, 0x40 and the lastKey actions apply only when the active side is
                        // currentSquad and in state 10.
                        if ((pressed & 0x20) != 0 && activeBuffer == currentSquad && player.state == 10) {
                            switchState(22);
                            break;
                        }
                        if ((pressed & 0x40) != 0 && activeBuffer == currentSquad && player.state == 10) {
                            switch (lastKey) {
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
                                if (pendingDoorIndex < 0) {
                                    // This loop has no bound of its own, so it relies on a later
                                    // row whose first column is nonzero and differs from angle >>
                                    // 1. For example, with angle 6 it skips rows holding 0 or 3
                                    // there.
                                    while (doorTable[doorIndex][0] == 0 || angle >> 1 == doorTable[doorIndex][0]) {
                                        doorIndex++;
                                    }
                                } else {
                                    // A pending door overrides the search and is used only once.
                                    doorIndex = pendingDoorIndex;
                                    pendingDoorIndex = -1;
                                }
                                switchState(5);
                            }
                            break;
                        }
                        // 0x10 or 0x40 steps to the next row. A usable row, or a waiting
                        // pendingDoorIndex, returns to state 5. Otherwise the row's text is shown,
                        // with id column 2 + 224, e.g. 3 gives 227.
                        doorIndex++;
                        needsLayout = true;
                        if (doorTable[doorIndex][0] != 0
                                && (pendingDoorIndex >= 0 || angle >> 1 != doorTable[doorIndex][0])) {
                            if (pendingDoorIndex >= 0) {
                                doorIndex = pendingDoorIndex;
                                pendingDoorIndex = -1;
                            }
                            switchState(5);
                            break;
                        }
                        // The third column is an offset added to 224 to pick the text to lay out.
                        layoutText(doorTable[doorIndex][2] + 224, 220, 50, true);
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
                        setInputState(keyMask);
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
                                onBack();
                            }
                            break;
                        }
                        doorIndex++;
                        needsLayout = true;
                        // Rows below nextSpawn are shown one by one; past the last one, onBack
                        // leaves the screen.
                        if (doorIndex < nextSpawn) {
                            layoutText(doorTable[doorIndex][2] + 224, 220, 50, true);
                            break;
                        }
                        onBack();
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
                        dirtyFlag = true;
                        switchState(54);
                        break;
                    case 57:
                        // Acts only on 0x40 or 0x800 while a request is pending and not aborted.
                        if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0 || !audio.pending || audio.aborted) {
                            break;
                        }
                        layoutText(163, 220, 0, true);
                        lastKey = 57;
                        // Puts the prompt time 120000 ms, that is two minutes, before the current
                        // clock.
                        lastPromptTime = clockMillis - 120000L;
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
                                levelTitle = myBuffer.toString();
                                switchState(111);
                                break;
                            }
                            dirtyFlag = true;
                            labelA = myBuffer.toString();
                            switchState(71);
                            break;
                        }
                        // other keys are handled like the text entry screen
                    case 60:
                        if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            if ((pressed & 0x20) != 0) {
                                dirtyFlag = true;
                                labelB = myBuffer.toString();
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
                        dirtyFlag = true;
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
                                    dirtyFlag = true;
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
                            dirtyFlag = true;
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
                cursorX2 -= 10;
            } else if ((keyMask & 2) != 0) {
                cursorX2 += 10;
            }
            if ((keyMask & 4) != 0) {
                cursorY -= 10;
            } else if ((keyMask & 8) != 0) {
                cursorY += 10;
            }
            cursorX2 = clampViewX(cursorX2);
            cursorY = clampViewY(cursorY);
            // Snaps to the tile under the box centre. For example, boxWidth 100 and marginTop 20
            // add (100 + 20) >> 1 = 60 pixels to cursorX2.
            cellWidth = tileToPixelX(pixelToTileX(cursorX2 + (boxWidth + marginTop >> 1)));
            cellHeight = tileToPixelY(pixelToTileY(cursorY + (bonus + combo >> 1)));
        // Reached from 28 after the cursor moves, so the board is laid out again on each held-key
        // call in either state.
        case 32:
            layoutBoard();
            return;
        default:
            break;
        }
    }
}
