/*
 * Runs one side of a two-sided, turn-based tile battle. Each side owns a block of board.pieces
 * (startIndex through startIndex + unitCount - 1), twenty placed-item slots (the "mines"), a
 * per-cell fog grid and its upgrade flags. update() advances an integer state machine once per
 * tick, draw() renders what that state shows, and onKey feeds player input in; the other side is
 * reached through opponent(), which picks between board.sides[0] and board.sides[1]. beginTurn
 * starts each turn: it reorders units, refreshes specials and resumes the travelling special
 * marker through advanceMovement, whose row-by-row travel runs in state 24. While recording,
 * actions are written as typed byte packets to output; while replaying, readPacket and
 * handlePacket read those packets from input and drive the same transitions, using recorded rolls
 * and damage instead of new random ones.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerController {
    /**
     * Per-row bonus table rebuilt from scratch by applyModifiers. Each of the 9 rows has 4
     * columns, and each set upgrade flag adds its modifierTable deltas here.
     */
    public byte[][] modifiers = new byte[9][4];
    /**
     * One entry per upgrade, holding 0 or 1. decodeFlags fills it from the low ten bits of
     * flagBits. reset() clears both. Indices 3, 4, 7 and 8 are read directly by healTarget,
     * resetCooldown and beginTurn.
     */
    public byte[] flags = new byte[10];
    public short flagBits;
    /**
     * Outer index matches flags. Each inner triple is {modifiers row, column, delta}, and column 4
     * means all four columns. Example: with flags[1] set, {1, 1, 15} adds 15 to modifiers[1][1]
     * and {0, 0, -10} subtracts 10 from modifiers[0][0].
     */
    public static final byte[][][] modifierTable = {{{4, 2, 1}, {1, 0, -20}, {5, 1, -10}, {6, 1, -10}, {7, 1, -10}},
            {{1, 1, 15}, {0, 0, -10}},
            {{1, 1, 20}, {3, 1, 20}, {3, 2, -10}, {2, 0, -1}},
            {{5, 1, 20}, {6, 1, 20}, {7, 1, 20}, {1, 2, 20}, {1, 0, -20}, {3, 0, -20}},
            {{2, 0, 1}, {3, 0, 20}, {1, 1, -20}, {3, 1, -10}},
            {{1, 0, 30}, {3, 0, 30}, {1, 2, -20}},
            {{3, 0, 20}, {1, 2, 20}, {5, 1, 10}, {6, 1, 10}, {7, 1, 10}, {0, 4, -10}},
            {{1, 4, 20}, {4, 0, 1}, {4, 1, 1}, {4, 2, -1}},
            {{3, 2, 10}},
            {{0, 4, 20}, {3, 4, 20}}
    };
    /**
     * Ten entries, the same count as flags and modifierTable. Each prerequisites entry is either
     * -1 or another index in 0..9.
     */
    public static final short[] priceTable = {750, 750, 750, 750, 750, 750, 750, 1000, 1000, 1500};
    public static final byte[] prerequisites = {-1, 0, -1, 2, -1, 4, -1, 6, 6, -1};
    /**
     * Twenty placed-item slots, shared by index across positions, available and revealed. A slot
     * is in use when available is false. revealed only matters to the other side: hasMineVisibleTo
     * hides an in-use slot from the opponent until revealMines sets it.
     */
    public byte[][] positions = new byte[20][2];
    public boolean[] available = new boolean[20];
    public boolean[] revealed = new boolean[20];
    public int targetX;
    public int targetY;
    public int lastX;
    public int lastY;
    public int gold;
    public boolean attackPending;
    public int startIndex;
    public int unitCount;
    public int selectedIndex;
    public boolean busy = false;
    public int labelX;
    public int labelY;
    public int labelTimer;
    public int damage;
    public short team;
    public int nextState;
    public Piece activeUnit;
    public Piece targetUnit;
    public int state;
    /**
     * This side's fog grid, indexed [column][row]. A value of 1 means not yet seen and 0 means
     * seen. It is allocated 20 by 20 and start() fills only mapCols by mapRows of it, so maps
     * larger than that do not fit.
     */
    public byte[][] visited = null;
    public int frames;
    public long lastTick;
    /**
     * Indexed by specialType. It caps how many times advanceMovement may run the in-row step before
     * the step reverses.
     */
    public static final int[] maxMoves = new int[]{1, 3, 0};
    /**
     * Entries 0 and 1 are set back to true in beginTurn when upgrade flags 4 and 7 are set. Entry
     * 2 is never refreshed there.
     */
    public boolean[] specialsAvailable = {true, true, true};
    public int moveSteps;
    /**
     * Kind of special marker currently travelling for this side, or -1 for none. It is also the
     * index into maxMoves, and startEffect or leaving the map sets it back to -1.
     */
    public int specialType = -1;
    public int cellX;
    public int cellY;
    public int pixelX;
    public int pixelY;
    public int targetPixelX;
    public int targetPixelY;
    /**
     * Pixels per tick that the special marker moves in state 24, multiplied by step (+1 or -1).
     */
    public int speed = 6;
    public int step;
    public int effectType;
    public int effectX;
    public int effectY;
    /**
     * How long state 33 keeps a message up after the camera reaches the effect, measured in
     * GameCanvas.clockMillis units.
     */
    public long delayMs = 5000L;
    public long deadline;
    /**
     * Sized for nine hits, the largest targetCount beginTurn sets (6, plus 3 with flags[8]). Row k
     * holds the column and row of hit k, and hitCounters[k] is its countdown in state 22.
     */
    public byte[][] pendingHits;
    public int[] hitCounters;
    public int targetCount;
    public static GameCanvas board;
    public int cooldown;
    public int pathEnd;
    public boolean finished;
    /**
     * Static, so both controllers write one shared label. Whichever side last called healTarget,
     * hitMine or finishAttack owns its text.
     */
    public static final StringBuffer labelText = new StringBuffer(5);
    public int animFrame = 0;
    public int moveTicks = 0;
    /**
     * Scratch buffer for one action packet. Byte 0 is the type and bytes 1..packetSizes[type] are
     * the payload. A type 12 packet adds packet[1] coordinate pairs from byte 2 on. With the
     * maximum of 9 hits the pairs end at index 19, which fills the 20 bytes exactly.
     */
    public byte[] packet = new byte[20];
    public int fixedDamage;
    public int pendingChoice;
    public boolean cancelRequested;
    public boolean inputReceived;
    public boolean hasRandomRoll;
    public boolean packetPending;
    public boolean replaying;
    public boolean recording;
    public boolean needsFlush;
    public ByteArrayInputStream input;
    public ByteArrayOutputStream output;
    /**
     * Fixed payload length for packet types 0 to 14, as read by readPacket and written by
     * flushPacket. Type 12 lists a single byte here, the hit count, and its coordinate pairs
     * follow separately.
     */
    public static final int[] packetSizes = new int[]{0, 0, 1, 3, 2, 4, 3, 3, 2, 4, 3, 1, 1, 2, 0};

    /**
     * Adds the end-of-stage reward from the share of this side's units still alive, using integer
     * division throughout. Example with 3 of 4 alive: 50 * 3 / 4 = 37, then (50 + 37) * 600 / 100
     * = 522 gold. With all alive the reward is 600, and with none alive it is 300.
     */
    public final void addStagePrize() {
        int alive = 0;

        int index;
        for (index = this.startIndex; index < this.startIndex + this.unitCount; ++index) {
            if (!board.pieces[index].dead) {
                ++alive;
            }
        }
        this.gold += (50 + 50 * alive / this.unitCount)
                * 600 / 100;
    }

    /**
     * The replay input always reads from the resource bytes of board.httpThread. reset() runs last so
     * flags and gold start at zero.
     */
    public PlayerController() {
        board = GameCanvas.instance;
        pendingHits = new byte[9][2];
        hitCounters = new int[9];
        visited = new byte[20][20];
        output = new ByteArrayOutputStream(305);
        hasRandomRoll = false;
        input = new ByteArrayInputStream(board.httpThread.readBuffer.buffer);
        reset();
    }

    public final void reset() {
        for (int i = 0; i < 10; ++i) {
            flags[i] = 0;
        }

        flagBits = 0;
        gold = 0;
    }

    /**
     * Prepares this side for a battle. All 20 position slots are freed and every map cell gets
     * visited = 1 (not seen). floodFill and revealMines later set seen cells to 0. The reset
     * argument only decides whether flags and gold are also cleared.
     */
    public final void start(int start, int units, short teamId, boolean reset) {
        team = teamId;
        startIndex = start;
        unitCount = units;
        selectedIndex = start;
        state = 10;

        for (int i = 0; i < 20; ++i) {
            available[i] = true;
            revealed[i] = false;
        }

        for (int i = 0; i < board.mapCols; ++i) {
            for (int j = 0; j < board.mapRows; ++j) {
                visited[i][j] = 1;
            }
        }

        specialType = -1;
        effectType = -1;
        cooldown = 0;
        replaying = false;
        recording = false;
        if (reset) {
            reset();
        }

    }

    /**
     * Places an item in the first free slot. When all 20 slots are in use the call does nothing.
     * Coordinates are stored as bytes.
     */
    public final void addMine(int c, int r) {
        int i;
        for (i = 0; i < 20 && !available[i]; ++i) {
        }

        if (i < 20) {
            available[i] = false;
            positions[i][0] = (byte) c;
            positions[i][1] = (byte) r;
        }

    }

    /**
     * Writes the pending packet only while recording. The first write of a turn (needsFlush, set
     * by beginTurn) is preceded by a marker byte: 1 when a packet follows and 0 when none does.
     * When replaying, beginTurn reads that marker back to decide whether to call readPacket at
     * turn start.
     */
    public final void flushPacket() {
        if (recording) {
            int i;
            if (packetPending) {
                if (needsFlush) {
                    output.write(1);
                    needsFlush = false;
                }

                output.write(packet[0]);

                for (i = 0; i < packetSizes[packet[0]]; ++i) {
                    output.write(packet[i + 1]);
                }

                if (packet[0] == 12) {
                    for (i = 0; i < packet[1]; ++i) {
                        output.write(packet[2 + i * 2]);
                        output.write(packet[3 + i * 2]);
                    }
                }

                packetPending = false;
            } else if (needsFlush) {
                output.write(0);
                needsFlush = false;
            }
        }

    }

    /**
     * packet[1] carries a pieceId, not an index, because mergeUnit and sortUnits reorder
     * board.pieces. selectUnitAt moves the unit to startIndex, so activeUnit is taken from the
     * piece reference before that happens.
     */
    public final void selectUnit() {
        int i = board.findPieceIndex(packet[1]);
        Piece p = board.pieces[i];
        board.scrollTo(p.pixelX, p.pixelY);
        activeUnit = p;
        selectUnitAt(i);
    }

    /**
     * Mirrors flushPacket's layout. It reads the type byte, then packetSizes[type] payload bytes,
     * then for type 12 the packet[1] coordinate pairs. It then applies the packet at once.
     */
    public final void readPacket() {
        int i;
        packet[0] = (byte) input.read();

        for (i = 0; i < packetSizes[packet[0]]; ++i) {
            packet[i + 1] = (byte) input.read();
        }

        if (packet[0] == 12) {
            for (i = 0; i < packet[1]; ++i) {
                packet[i * 2 + 2] = (byte) input.read();
                packet[i * 2 + 3] = (byte) input.read();
            }
        }

        handlePacket(packet);
    }

    /**
     * Applies a recorded action as if the player had made it. inputReceived makes hitMine use the
     * recorded fixedDamage instead of a new random value.
     */
    public final void handlePacket(byte[] p) {
        // Most types first select the recorded unit by pieceId, then start the same action the key
        // handler would. The trailing bytes carry recorded target cells, facing or damage.
        inputReceived = true;
        switch (p[0]) {
            case 0:
            case 1:
                state = 10;
                break;
            case 2:
                selectUnit();
                state = 10;
                break;
            case 3:
            case 9:
                selectUnit();
                // For type 9 the last byte is the mine damage written in update state 11. hitMine
                // uses it because inputReceived is set.
                fixedDamage = p[4] & 255;
                endMove(p[2], p[3]);
                break;
            case 4:
                selectUnit();
                targetUnit = board.pieces[board.findPieceIndex(p[2])];
                busy = true;
                startAttack();
                break;
            case 5:
                selectUnit();
                setAction(28, p[2], p[3]);
                // Setting fixedDamage after setAction still works, because the clear action only
                // runs when update later reaches state 28, after the unit has turned.
                fixedDamage = p[4] & 255;
                break;
            case 6:
                selectUnit();
                setAction(27, p[2], p[3]);
                break;
            case 7:
                selectUnit();
                setAction(29, p[2], p[3]);
                break;
            case 8:
                selectUnit();
                targetUnit = board.pieces[board.findPieceIndex(p[2])];
                setAction(21, targetUnit.tileX, targetUnit.tileY);
                break;
            case 10:
                launchSpecial(GameCanvas.tileToPixelX(p[2]), GameCanvas.tileToPixelY(p[3]), p[1]);
                // enterRow can start the multi-hit animation (state 22). That state is kept so
                // the hits play out before input resumes.
                if (state != 22) {
                    state = 10;
                }
                break;
            case 11:
                // Stores the recorded coin flip. The next enterRow then uses pendingChoice instead
                // of calling GameCanvas.randomInt, because hasRandomRoll is true.
                pendingChoice = p[1];
                hasRandomRoll = true;
                state = 10;
                break;
            case 12:
               targetCount = p[1];

                int hit;
                for (hit = 0; hit < targetCount; ++hit) {
                    pendingHits[hit][0] = p[hit * 2 + 2];
                    pendingHits[hit][1] = p[hit * 2 + 3];
                }

                hasRandomRoll = true;
                state = 10;
                break;
            case 13:
                selectUnit();
                // Type 13 is a pure turn: p[2] is the facing written by update state 11, not a
                // cell.
                beginMove(p[2]);
                nextState = 10;
                break;
            case 14:
                sendEndTurn();
                state = 10;
        }

    }

    /**
     * Frees only the first in-use slot at the cell. It also clears revealed, so a reused slot
     * starts hidden from the other side.
     */
    public static void removeMine(PlayerController controller, int c, int r) {
        for (int i = 0; i < 20; ++i) {
            if (!controller.available[i] && controller.positions[i][0] == c && controller.positions[i][1] == r) {
                controller.available[i] = true;
                controller.revealed[i] = false;
                break;
            }
        }
    }

    /**
     * Removes any entry at the cell from both sides' slot lists, since either side may have placed
     * one there.
     */
    public final void clearCell(int c, int r) {
        PlayerController other = this.opponent();
        PlayerController.removeMine(this, c, r);
        PlayerController.removeMine(other, c, r);
    }

    /**
     * Because it passes this side's own team, the check ignores revealed. So opponent().hasMine(c,
     * r) finds the opponent's entries even when they are hidden from this side.
     */
    public final boolean hasMine(int c, int r) {
        return this.hasMineVisibleTo(c, r, team);
    }

    /**
     * Entries are visible to their own side. To any other side, an entry is visible only once
     * revealMines has set its revealed flag.
     */
    public final boolean hasMineVisibleTo(int c, int r, int side) {
        for (int i = 0; i < 20; ++i) {
            if (!available[i] && c == this.positions[i][0] && r == this.positions[i][1] && (side == team || revealed[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once each time the special marker enters a new row. It returns true when the marker's
     * turn should stop without going idle (an effect or the area attack started), or when it
     * should keep moving. It returns false when the marker has reached pathEnd, and update state
     * 24 then calls resetToIdle. The checks run in order: opponent units in range, the opponent's
     * type 1 special, this marker's own special, then arrival at the target row.
     */
    public final boolean enterRow() {
        int targetRow = GameCanvas.pixelToTileY(targetPixelY);
        if (this.attackTarget(cellX, cellY)) {
            return true;
        } else {
            PlayerController other = this.opponent();
            if (other.specialType == 1) {
                // The roll is only drawn when no recorded roll is waiting. When recording, it is
                // queued as a type 11 packet, which flushPacket writes once state 24 ends.
                int choice = pendingChoice;
                if (!hasRandomRoll) {
                   choice = GameCanvas.randomInt(2);
                } else {
                    hasRandomRoll = false;
                }

                if (recording) {
                    packetPending = true;
                    packet[0] = 11;
                    packet[1] = (byte) choice;
                }

                // A type 1 marker meeting the opponent's type 1 marker only triggers on a roll of
                // 1. Any other pairing triggers whenever the two markers are within 128 pixels,
                // since 16384 is 128 squared.
                if ((specialType != 1 || choice == 1) && other.isNearOpponent(16384)) {
                    return true;
                }
            }

            if (specialType == 0) {
                floodFill(cellX, cellY, 4);
            } else if (specialType == 1 && this.isNearOpponent(16384)) {
                return true;
            }

            // On the target row the area attack may fire. Elsewhere the marker keeps going until
            // cellY equals pathEnd, which is 8 rows past where advanceMovement started it this
            // turn.
            if (targetRow == cellY) {
                return this.tryMultiAttack();
            } else {
                return cellY != pathEnd;
            }
        }
    }

    /**
     * The heal amount scales with the healer's remaining action points, and flags[3] adds half
     * again. Example: 6 of 8 points gives 25 * 6 / 8 = 18, or 27 with the flag. The label shows
     * the amount returned by Piece.heal, not the computed amount.
     */
    public final void healTarget() {
        labelTimer = 15;
        labelX = targetUnit.pixelX;
        labelY = targetUnit.pixelY + 10;
        if (labelY < 15) {
            labelY = 15;
        }

        damage = 25 * activeUnit.actionPoints / activeUnit.maxActionPoints;
        if (flags[3] != 0) {
            damage += damage >> 1;
        }

        damage = activeUnit.heal(targetUnit, damage);
        board.playSound(6);
        board.resetMarks();
        labelText.delete(0, labelText.length());
        labelText.append('+');
        labelText.append(damage);
    }

    /**
     * The moving unit takes the hit itself. The damage is 20 + GameCanvas.randomInt(20) live, or
     * the recorded fixedDamage when replaying. Both state and nextState become 30, so update state
     * 11 can tell a mine stop from a plain stop and record a type 9 packet.
     */
    public final void hitMine(int c, int r) {
        board.breakIce(c, r);
        targetUnit = activeUnit;
        labelX = targetUnit.pixelX;
        labelY = targetUnit.pixelY + 10;
        if (labelY < 15) {
            labelY = 15;
        }

        labelTimer = 15;
        if (!inputReceived) {
            damage = 20 + GameCanvas.randomInt(20);
        } else {
            damage = fixedDamage;
        }

        targetUnit.health -= damage;
        // A unit left at 0 hp or below is dead, as everywhere else.
        if (targetUnit.health <= 0) {
            killUnit(targetUnit);
            deselect();
        }

        frames = 10;
        lastX = activeUnit.tileX;
        lastY = activeUnit.tileY;
        state = 30;
        nextState = 30;
        labelText.delete(0, labelText.length());
        labelText.append(damage);
        board.playSound(8);
    }

    /**
     * Area attack for specialType 2. Each of the targetCount hits lands at a cell near (cellX,
     * cellY), clamped to the map. When recording, the cells are written to a type 12 packet so a
     * replay hits the same cells.
     */
    public final boolean tryMultiAttack() {
        if (specialType == 2 && attackPending && cellY >= 0 && cellY < board.mapRows) {
            attackPending = false;
            board.scrollTo(GameCanvas.tileToPixelX(cellX), GameCanvas.tileToPixelY(cellY));
            board.playSound(8);
            state = 22;
            floodFill(cellX, cellY, 4);
            if (recording) {
                packetPending = true;
                packet[0] = 12;
                packet[1] = (byte) targetCount;
            }

            // Hits are staggered by giving hit k a counter of 12 + k. State 22 fires a hit when
            // its counter passes 12, so one hit lands per 150 ms step. Cell entries are cleared
            // here, before the animation starts.
            for (int hit = 0; hit < targetCount; ++hit) {
                if (!hasRandomRoll) {
                    pendingHits[hit][0] = (byte) board.clampCol(cellX + GameCanvas.randomInt(4) - 2);
                    pendingHits[hit][1] = (byte) board.clampRow(cellY + GameCanvas.randomInt(4) - 2);
                }

                if (recording) {
                    packet[2 + hit * 2] = pendingHits[hit][0];
                    packet[3 + hit * 2] = pendingHits[hit][1];
                }

                hitCounters[hit] = 12 + hit;
                clearCell(pendingHits[hit][0], pendingHits[hit][1]);
            }

            hasRandomRoll = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used both for the attack (state 12) and for the counterattack (state 13), after update state
     * 15 has swapped activeUnit and targetUnit. The attacker always becomes inactive, and state 14
     * then counts the damage label down.
     */
    public final void finishAttack() {
        damage = activeUnit.computeDamage(targetUnit);
        activeUnit.inflictDamage(targetUnit, damage);
        labelX = targetUnit.pixelX;
        labelY = targetUnit.pixelY + 10;
        if (labelY < 15) {
            labelY = 15;
        }

        labelTimer = 15;
        switch (activeUnit.category) {
            case 0:
                board.playSound(5);
                break;
            case 2:
                board.playSound(3);
                break;
            default:
                board.playSound(4);
        }

        // onUnitKilled may set nextState to 16, which plays the death effect. Case 12 must not
        // overwrite that value.
        if (targetUnit.health <= 0) {
            onUnitKilled(targetUnit);
        }

        activeUnit.active = false;
        labelText.delete(0, labelText.length());
        labelText.append(damage);
        state = 14;
    }

    /**
     * Called once per tick. States 10 to 16 cover idle, walking or turning, attack, counterattack,
     * label and death effect. 21 to 33 cover heal, area hits, messages, the marker's flight and
     * the item actions. State 35 reads the next replay packet.
     */
    public void update() {
        switch (state) {
            case 10:
                // In replay, idle means the next recorded action is due, so state 35 reads a
                // packet on the following tick.
                if (replaying) {
                    state = 35;
                    return;
                }

                inputReceived = false;
                // busy means the camera still has to reach the selected unit. Once stepToward
                // reports arrival, confirmSelection clears busy and input can resume.
                if (busy) {
                    if (selectedIndex < 0) {
                        confirmSelection();
                        return;
                    }

                    Piece selected = board.pieces[selectedIndex];
                    if (board.stepToward(selected.tileX, selected.tileY, 10)) {
                        confirmSelection();
                        board.selectPiece(selected);
                        board.updateSelection();
                    }
                }

                return;
            case 11:
                ++moveTicks;
                // For an attack, the camera first moves to the target. Turning and walking below
                // only proceed once stepToward reports arrival.
                if (busy && nextState == 12) {
                    if (!board.stepToward(targetUnit.tileX, targetUnit.tileY, 10)) {
                        return;
                    }

                    confirmSelection();
                }

                boolean blocked;
                // cancelRequested skips the animation by snapping to the move's end tile. It is
                // set by key 16 in state 11, or by key 64 during replay.
                if (activeUnit.moving) {
                    if (cancelRequested) {
                        activeUnit.setPosition(activeUnit.targetX, activeUnit.targetY);
                        activeUnit.moving = false;
                    } else {
                        activeUnit.updateMove();
                    }

                    board.scrollTo(activeUnit.pixelX, activeUnit.pixelY);
                    if (!activeUnit.moving) {
                        // The path is consumed from its end: pathBuffer[pathLastIndex] is the next
                        // cell, and pathLastIndex goes down to -1.
                        activeUnit.actionPoints = board.cellCosts[board.pathBuffer[board.pathLastIndex][0]][board.pathBuffer[board.pathLastIndex][1]];
                        blocked = checkPath();
                        --board.pathLastIndex;
                        if (board.pathLastIndex < 0 || blocked) {
                            state = nextState;
                            endTurn(blocked);
                            // pathBuffer[0] is the final cell of the path, since the path is
                            // consumed from its end. Replay passes it to endMove. State 30 here
                            // means checkPath hit a mine, so the damage is recorded too.
                            if (recording) {
                                switch (state) {
                                    case 10:
                                        output.write(3);
                                        output.write(activeUnit.pieceId);
                                        output.write(board.pathBuffer[0][0]);
                                        output.write(board.pathBuffer[0][1]);
                                        break;
                                    case 30:
                                        output.write(9);
                                        output.write(activeUnit.pieceId);
                                        output.write(board.pathBuffer[0][0]);
                                        output.write(board.pathBuffer[0][1]);
                                        output.write(damage);
                                }
                            }
                        } else {
                            activeUnit.turnTo(activeUnit.directionToTile(board.pathBuffer[board.pathLastIndex][0], board.pathBuffer[board.pathLastIndex][1]));
                        }
                    }
                }

                if (activeUnit.turning) {
                    if (cancelRequested) {
                        activeUnit.setFacing(activeUnit.turnTarget);
                        activeUnit.turning = false;
                    } else {
                        activeUnit.updateTurn();
                    }

                    return;
                }

                // Reached after turning finishes: either start the next step of the path, or hand
                // over to nextState. Heal (21) is applied at once. Heal and plain turns are
                // recorded here, while attacks, item actions and mine clearing record themselves
                // in their own states or in setAction.
                if (!activeUnit.moving && state == 11) {
                    if (board.pathLastIndex >= 0) {
                        activeUnit.startMove(GameCanvas.tileToPixelX(board.pathBuffer[board.pathLastIndex][0]), GameCanvas.tileToPixelY(board.pathBuffer[board.pathLastIndex][1]));
                        return;
                    } else {
                        state = nextState;
                        if (nextState == 21) {
                            healTarget();
                        }

                        if (recording) {
                            switch (state) {
                                case 10:
                                    output.write(13);
                                    output.write(activeUnit.pieceId);
                                    output.write(activeUnit.facing);
                                    break;
                                case 21:
                                    output.write(8);
                                    output.write(activeUnit.pieceId);
                                    output.write(targetUnit.pieceId);
                            }
                        }

                        deselect();
                    }
                }

                return;
            case 12:
                if (animFrame < 0) {
                    animFrame = 3;
                } else {
                    --animFrame;
                    if (animFrame >= 0) {
                        return;
                    }
                }

                animFrame = -1;
                // The attacked side learns where the attacker stands: the attacker's cell becomes
                // seen in the fog grid of the controller at board.sides[targetUnit.side].
                board.sides[targetUnit.side].visited[activeUnit.tileX][activeUnit.tileY] = 0;
                finishAttack();
                if (recording) {
                    output.write(4);
                    output.write(activeUnit.pieceId);
                    output.write(targetUnit.pieceId);
                }

                // A counterattack is queued as nextState 13 only when the target survived and can
                // attack back.
                if (targetUnit.dead || !targetUnit.canAttack(activeUnit)) {
                    if (nextState == 16) {
                        return;
                    }

                    nextState = 10;
                    return;
                }

                nextState = 13;
                return;
            case 13:
                if (animFrame < 0) {
                    animFrame = 3;
                } else {
                    --animFrame;
                    if (animFrame >= 0) {
                        return;
                    }
                }

                animFrame = -1;
                nextState = 10;
                finishAttack();
                return;
            case 14:
                --labelTimer;
                if (labelTimer <= 0) {
                    state = 15;
                }
                break;
            case 15:
                // Deaths are applied here, after the label has counted down, so the damage number
                // is shown first. nextState then selects idle, the counterattack, or the death
                // effect.
                if (targetUnit.health <= 0) {
                    killUnit(targetUnit);
                }

                switch (nextState) {
                    case 10:
                        resetToIdle();
                        break;
                    case 13:
                        Piece attacker = targetUnit;
                        targetUnit = activeUnit;
                        activeUnit = attacker;
                        beginMove(activeUnit.directionToUnit(targetUnit));
                        nextState = 13;
                        break;
                    case 16:
                        state = nextState;
                }

                return;
            case 16:
                // Steps the effect every 150 ms of GameCanvas.clockMillis. frames counts from 10
                // down to -1, so the effect lasts at least 11 steps.
                if (GameCanvas.clockMillis > lastTick) {
                    lastTick = GameCanvas.clockMillis + 150L;
                    --frames;
                    if (frames < 0) {
                        resetToIdle();
                        return;
                    }
                }
                break;
            case 21:
                --labelTimer;
                if (labelTimer <= 0) {
                    activeUnit.active = false;
                    resetToIdle();
                    return;
                }
                break;
            case 22:
                // Every 150 ms, each counter still at 0 or above adds its value to remaining and
                // is decremented. A counter moving from 12 to 11 breaks ice at its cell and kills
                // every piece standing there. Example with 6 hits (counters 12 to 17): the last
                // hit fires on the 6th step, and the state ends on the 18th step, when all
                // counters read 0.
                if (GameCanvas.clockMillis < lastTick) {
                    return;
                }

                lastTick = GameCanvas.clockMillis + 150L;
                int remaining = 0;

                int hit;
                for (hit = 0; hit < targetCount; ++hit) {
                    if (hitCounters[hit] >= 0) {
                        remaining += hitCounters[hit];
                        if (hitCounters[hit]-- == 12) {
                            board.breakIce(pendingHits[hit][0], pendingHits[hit][1]);

                            for (int k = 0; k < board.pieceCount; ++k) {
                                if (board.pieces[k].tileX == pendingHits[hit][0] && board.pieces[k].tileY == pendingHits[hit][1]) {
                                    killUnit(board.pieces[k]);
                                }
                            }
                        }
                    }
                }

                if (remaining > 0) {
                    return;
                }

                // If the hits killed the selected unit, selection is rebuilt from the front of the
                // block, and cleared when that unit is dead too.
                if (selectedIndex < 0) {
                    sortUnits(startIndex);
                    selectedIndex = startIndex;
                    if (selectedIndex >= 0 && board.pieces[selectedIndex].dead) {
                        selectedIndex = -1;
                    }
                }

                resetToIdle();
                return;
            case 23:
                // States 23, 26 and 31 show a message chosen by offset from effectType, then wait
                // in state 33.
                board.layoutText(175 + effectType, 200, 0, true);
                state = 33;
                break;
            case 31:
                board.layoutText(174, 200, 0, true);
                state = 33;
                break;
            case 24:
                pixelY += step * speed;
                // Tiles are 32 pixels tall, and the marker moves speed (6) pixels per frame.
                // enterRow runs only when it crosses into a new row.
                if (pixelY / 32 != cellY) {
                    cellY = GameCanvas.pixelToTileY(pixelY);
                    board.cursorMode = 0;
                    if (!this.enterRow()) {
                        resetToIdle();
                    }

                    if (cellY < 0 || cellY >= board.mapRows) {
                        specialType = -1;
                    }
                }

                // Once the marker stops, queued roll or hit packets (types 11 and 12) are written.
                if (state != 24) {
                    flushPacket();
                }

                return;
            case 25:
                if (busy && board.stepToward(board.pieces[board.attackTargetIndex].tileX, board.pieces[board.attackTargetIndex].tileY, 10)) {
                    confirmSelection();
                    board.updateSelection();
                    state = 10;
                }

                return;
            case 26:
                board.layoutText(171 + effectType, 200, 0, true);
                state = 33;
                return;
            case 27:
                addMine(targetX, targetY);
                board.playSound(10);
                activeUnit.actionPoints = 0;
                state = 10;
                deselect();
                activeUnit.active = false;
                return;
            case 28:
                clearCell(targetX, targetY);
                activeUnit.actionPoints = 0;
                // damage is zeroed first, so the type 5 record carries 0 when the unit can detect
                // mines and hitMine is skipped.
                damage = 0;
                if (!activeUnit.canDetectMines()) {
                    hitMine(targetX, targetY);
                } else {
                    state = 10;
                    board.playSound(10);
                }

                if (recording) {
                    output.write(5);
                    output.write(activeUnit.pieceId);
                    output.write(targetX);
                    output.write(targetY);
                    output.write(damage);
                }

                deselect();
                activeUnit.active = false;
                return;
            case 29:
                activeUnit.freezeWater(targetX, targetY);
                board.playSound(6);
                activeUnit.actionPoints = 0;
                state = 10;
                deselect();
                activeUnit.active = false;
                return;
            case 30:
                // The effect frames and the damage label count down separately. The state ends
                // only when both are below zero.
                if (frames >= 0 && GameCanvas.clockMillis > lastTick) {
                    lastTick = GameCanvas.clockMillis + 150L;
                    --frames;
                }

                if (labelTimer >= 0) {
                    --labelTimer;
                }

                if (frames < 0 && labelTimer < 0) {
                    resetToIdle();
                    return;
                }
                break;
            case 32:
                if (deadline < GameCanvas.clockMillis) {
                    state = 14;
                    return;
                }
                break;
            case 33:
                if (busy) {
                    // First the camera moves to the effect position. Only on arrival does the
                    // delayMs countdown start; until then the method returns early each tick.
                    if (board.stepToward(GameCanvas.pixelToTileX(effectX), GameCanvas.pixelToTileY(effectY), 10)) {
                        this.confirmSelection();
                        deadline = GameCanvas.clockMillis + delayMs;
                    }

                    return;
                }

                // After the message, the special marker's move is resumed if advanceMovement has
                // not yet run this turn (finished is false).
                if (deadline < GameCanvas.clockMillis) {
                    resetToIdle();
                    if (!finished) {
                        this.advanceMovement();
                    }
                }
                break;
            case 35:
                readPacket();
        }

    }

    /**
     * Runs after each step of a walk. It reveals fog around the unit's current tile, then checks
     * for a placed item of either side. It returns true when the walk must stop.
     */
    public boolean checkPath() {
        floodFill(GameCanvas.pixelToTileX(activeUnit.pixelX), GameCanvas.pixelToTileY(activeUnit.pixelY), activeUnit.sightRange);
        revealMines(activeUnit);
        int col = activeUnit.tileX;
        int row = activeUnit.tileY;
        // With no item here, adjacent neutral pieces join this side. The walk then also stops when
        // the next path cell is occupied. That cell is pathLastIndex - 1 because the caller
        // decrements pathLastIndex only after this call.
        if (!hasMine(col, row) && !this.opponent().hasMine(col, row)) {
            mergeUnit(activeUnit);
            int nextStep = board.pathLastIndex - 1;
            return nextStep >= 0 && board.pieceAt(board.pathBuffer[nextStep][0], board.pathBuffer[nextStep][1]) != null;
        } else {
            hitMine(col, row);
            clearCell(col, row);
            return true;
        }
    }

    /**
     * Any piece from firstNeutralIndex onward that touches the unit (including diagonally) joins this
     * side. It is moved to the end of this side's block, and the pieces in between shift up one
     * slot.
     */
    public void mergeUnit(Piece unit) {
        Piece selected = null;
        if (selectedIndex >= 0) {
            selected = board.pieces[selectedIndex];
        }

        Piece joined;
        int index;
        for (index = board.firstNeutralIndex; index < board.pieceCount; ++index) {
            if (Math.abs(board.pieces[index].tileX - unit.tileX) <= 1 && Math.abs(board.pieces[index].tileY - unit.tileY) <= 1) {
                joined = board.pieces[index];

                // Pieces from the end of this side's block up to the joined piece's old slot shift
                // up by one, so the joined piece can sit right after this side's last unit.
                for (int k = index - 1; k >= startIndex + unitCount; --k) {
                    board.pieces[k + 1] = board.pieces[k];
                }

                joined.side = unit.side;
                joined.actionPoints = 0;
                board.pieces[startIndex + unitCount] = joined;
                PlayerController other = this.opponent();
                // When this side's block comes first, the opponent's block sits after it and moves
                // up one slot. The opponent's startIndex grows and its selection index is dropped.
                if (startIndex == 0) {
                    ++other.startIndex;
                    other.deselect();
                }

                ++unitCount;
                ++board.firstNeutralIndex;
            }
        }

        // Selection is found again by pieceId because the shift may have moved the selected piece.
        if (selectedIndex >= 0) {
            selectedIndex = board.findPieceIndex(selected.pieceId);
        }

    }

    /**
     * Records type 14 when recording, then passes the turn to the board.
     */
    public final void sendEndTurn() {
        if (recording) {
            output.write(14);
        }
        busy = false;
        board.nextTurn();
    }

    /**
     * Prepares a new turn. It refreshes specials and targetCount (6, or 9 with flags[8]), resets
     * every unit and reorders the block so the previously selected or first unit leads, followed
     * by its nearest neighbours. It then reveals items all units can see and selects the first
     * unit. It returns the selected index, or -1 when that unit is dead.
     */
    public int beginTurn() {
        int index;
        cancelRequested = false;
        if (flags[7] != 0) {
            specialsAvailable[1] = true;
        }

        if (flags[4] != 0) {
            specialsAvailable[0] = true;
        }

        targetCount = 6;
        if (flags[8] != 0) {
            targetCount += 3;
        }

        moveTicks = 0;
        finished = false;

        for (index = startIndex; index < startIndex + unitCount; ++index) {
            board.pieces[index].resetState();
        }

        if (selectedIndex < 0) {
            this.sortUnits(startIndex);
        } else {
            this.sortUnits(selectedIndex);
        }

        selectedIndex = startIndex;
        board.resetMarks();
        if (board.pieces[startIndex].dead) {
            deselect();
        }

        revealAllMines();
        finishMove(selectedIndex);
        // In replay, the marker byte that flushPacket wrote tells whether the turn begins with a
        // packet.
        if (replaying && (byte) input.read() != 0) {
            readPacket();
        }

        // Each turn's recording starts empty, so output holds exactly one turn's actions.
        if (recording) {
            output.reset();
        }

        packetPending = false;
        needsFlush = true;
        // When an effect message from the opponent's turn is waiting (states 23, 26, 31), the
        // marker move is held back: state 33 calls advanceMovement after the message.
        if (!replaying && (state == 23 || state == 26 || state == 31)) {
            busy = true;
        } else {
            state = 10;
            advanceMovement();
        }

        return selectedIndex;
    }

    /**
     * confirmSelection clears busy. busy is then set again when a unit is selected, so update
     * state 10 moves the camera to it.
     */
    public final void finishMove(int index) {
        confirmSelection();
        if (selectedIndex >= 0) {
            board.scrollTo(board.pieces[index].pixelX, board.pieces[index].pixelY);
            busy = true;
        }

        board.updateSelection();
    }

    /**
     * Moves selection to the next ready unit. With nothing selected, it starts from the live,
     * active unit nearest the cursor. Otherwise, a selected unit below its readyThreshold is first
     * marked inactive, except in online battle phase 2, so cycling skips it.
     */
    public final void chooseNextUnit() {
        int candidate;
        if ((candidate = selectedIndex) < 0) {
            int best = Integer.MAX_VALUE;

            for (int index = startIndex; index < startIndex + unitCount; ++index) {
                if (!board.pieces[index].dead && board.pieces[index].active) {
                    int distance;
                    if ((distance = board.pieces[index].distanceSquared(GameCanvas.pixelToTileX(board.cursorX), GameCanvas.pixelToTileY(board.cursorY))) < best) {
                        best = distance;
                        candidate = index;
                    }
                }
            }

            // nextReadyUnit starts looking one slot after its argument, so the nearest unit's
            // index is lowered by one. Example: nearest at 5 gives 4, and the scan checks 5 first.
            // With no candidate, -1 becomes -2, which nextReadyUnit treats as out of range.
            --candidate;
        } else if (candidate >= 0 && board.pieces[candidate].actionPoints < board.pieces[candidate].readyThreshold && (!board.onlineMode || board.battlePhase != 2)) {
            board.pieces[candidate].active = false;
        }

        board.resetMarks();
        busy = true;
        selectedIndex = nextReadyUnit(candidate);
        board.updateSelection();
        board.cursorMode = 1;
    }

    /**
     * Makes opponent positions visible to this side when they lie in a cell this side has seen and
     * within the unit's sight radius (sightRange), measured as squared distance.
     */
    public final void revealMines(Piece unit) {
        if (!unit.dead && unit.canDetectMines()) {
            PlayerController other = this.opponent();

            for (int i = 0; i < 20; ++i) {
                if (!other.available[i]) {
                    byte col = other.positions[i][0];
                    byte row = other.positions[i][1];
                    if (visited[col][row] == 0 && unit.distanceSquared(col, row) <= unit.sightRange * unit.sightRange) {
                        other.revealed[i] = true;
                    }
                }
            }

        }
    }

    public final void revealAllMines() {
        for (int index = startIndex; index < startIndex + unitCount; ++index) {
            revealMines(board.pieces[index]);
        }

    }

    /**
     * Returns true when the cell holds a live unit of this side. Tapping the selected unit again
     * marks it inactive and clears selection; tapping another unit selects it.
     */
    public final boolean selectAt(int col, int row) {
        int index;
        for (index = startIndex; index < startIndex + unitCount; ++index) {
            if (board.pieces[index].tileX == col && board.pieces[index].tileY == row && !board.pieces[index].dead) {
                if (index == selectedIndex) {
                    board.pieces[index].active = false;
                    deselect();
                    board.updateSelection();
                } else {
                    selectUnitAt(index);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Turns the unit toward the target cell. The action itself runs when state 11 finishes turning
     * and switches to nextState. Only laying (27) and freezing (29) are recorded here; heal is
     * recorded in state 11 and clearing in state 28, once its damage is known.
     */
    public final void setAction(int action, int col, int row) {
        targetX = col;
        targetY = row;
        beginMove(activeUnit.directionToTile(col, row));
        nextState = action;
        if (recording) {
            int code = 0;
            if (nextState == 27) {
                code = 6;
            } else if (nextState == 29) {
                code = 7;
            }

            if (code != 0) {
                output.write(code);
                output.write(activeUnit.pieceId);
                output.write(col);
                output.write(row);
            }
        }

    }

    /**
     * Any tap that does not select an own unit clears selection and returns to idle, which also
     * cancels a pending tile choice in states 17 to 20.
     */
    public final void onCellTapped(int col, int row) {
        if (!selectAt(col, row)) {
            deselect();
        }

        resetToIdle();
    }

    /**
     * Only key bit 16 (confirm) acts on the board. During replay, only key bit 64 is honoured, to
     * skip animations. Input is ignored while busy and during online battle phase 2.
     */
    public void onKey(short keyMask) {
        int col;
        if (replaying) {
            if ((keyMask & 64) != 0) {
                cancelRequested = true;
                board.leftSoftKey = 57;
            }
            return;
        }

        if (this.busy) {
            return;
        }

        col = board.cursorColumn();
        int row = board.cursorRow();
        if (board.onlineMode && board.battlePhase == 2) {
            return;
        }

        if ((keyMask & 16) != 0 && !this.busy) {
            switch (state) {
                case 10:
                    if (selectAt(col, row)) {
                        board.updateSelection();
                        return;
                    }

                    if (selectedIndex >= 0) {
                        Piece selected = board.pieces[selectedIndex];
                        // hideFoggedUnits is set only around this pieceAt call, so pieces the
                        // board hides under fog count as empty cells here.
                        board.hideFoggedUnits = true;
                        Piece occupant = board.pieceAt(col, row);
                        board.hideFoggedUnits = false;
                        int index;
                        if (occupant == null) {
                            // A cell with no mark from board.markAt only turns the unit to face
                            // it. A marked cell starts a walk along the board's path.
                            if (board.markAt(col, row) == -1) {
                                activeUnit = selected;
                                beginMove(selected.directionToTile(col, row));
                                board.resetMarks();
                                nextState = 10;
                                return;
                            }

                            activeUnit = selected;
                            endMove(col, row);
                            int kind;
                            if ((kind = selected.category) != 0 && kind != 2) {
                                board.playSound(9);
                            }
                        } else {
                            PlayerController other = this.opponent();

                            // Only a live opponent unit on a cell this side has seen can be
                            // targeted. If it cannot be attacked, the unit just turns toward it.
                            for (index = other.startIndex; index < other.startIndex + other.unitCount; ++index) {
                                if (visited[board.pieces[index].tileX][board.pieces[index].tileY] == 0 && board.pieces[index].tileX == col && board.pieces[index].tileY == row && !board.pieces[index].dead) {
                                    activeUnit = selected;
                                    targetUnit = board.pieces[index];
                                    if (targetUnit.dead || !selected.canAttack(targetUnit)) {
                                        beginMove(activeUnit.directionToUnit(targetUnit));
                                    } else {
                                        startAttack();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    {
                        cancelRequested = true;
                        return;
                    }
                case 17:
                    // States 17 to 19 wait for a tile choice. A valid tile starts the action, and
                    // any other tap cancels through onCellTapped.
                    if (activeUnit.canLayMineTile(col, row)) {
                        setAction(27, col, row);
                    } else {
                        onCellTapped(col, row);
                    }
                    break;
                case 18:
                    if (activeUnit.canClearMineTile(col, row)) {
                        setAction(28, col, row);
                    } else {
                        onCellTapped(col, row);
                    }
                    break;
                case 19:
                    if (activeUnit.canFreezeWaterTile(col, row)) {
                        setAction(29, col, row);
                    } else {
                        onCellTapped(col, row);
                    }
                    break;
                case 20:
                    targetUnit = board.pieceAt(col, row);
                    if (targetUnit == null) {
                        onCellTapped(col, row);
                    } else if (activeUnit.canHealTile(targetUnit.tileX, targetUnit.tileY)) {
                        labelTimer = 15;
                        setAction(21, col, row);
                    } else {
                        onCellTapped(col, row);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * After turning toward the target, state 11 waits for the camera and then moves to state 12,
     * which performs the attack.
     */
    public final void startAttack() {
        board.resetMarks();
        beginMove(activeUnit.directionToUnit(targetUnit));
        board.cursorMode = 2;
        nextState = 12;
    }

    /**
     * Starts only the turn. State 11 completes it, then either walks the remaining path or
     * switches to nextState.
     */
    public final void beginMove(int newFacing) {
        activeUnit.turnTo(newFacing);
        state = 11;
        board.cursorMode = 0;
    }

    /**
     * After board.selectCell, pathLastIndex is lowered by one. If any path cell remains, the unit
     * turns toward it and state 11 walks the rest; otherwise state is left unchanged.
     */
    public final void endMove(int col, int row) {
        board.selectCell(col, row);
        --board.pathLastIndex;
        if (board.pathLastIndex >= 0) {
            beginMove(this.activeUnit.directionToTile(board.pathBuffer[board.pathLastIndex][0], board.pathBuffer[board.pathLastIndex][1]));
            nextState = 10;
        }

    }

    public final void setState(Piece unit, int newState) {
        state = newState;
        activeUnit = unit;
    }

    /**
     * Draws the text twice, one pixel apart, as a shadow and a face. As labelTimer falls from 15
     * to 0, y moves from labelY - 15 to labelY - 30, so the label rises.
     */
    public final void drawLabel(Graphics g) {
        g.setColor(3158016);
        int x = labelX - board.scrollX;
        int y = labelY - 30 + labelTimer - board.scrollY;
        g.drawString(labelText.toString(), x, y, 0);
        g.setColor(16777088);
        g.drawString(labelText.toString(), x + 1, y + 1, 0);
    }

    public final void draw(Graphics g, Image[] sheets) {
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 11:
                // The trail sprite is drawn one tile behind the moving unit, only for the viewing
                // side and only for categories other than 0 and 2.
                if (team != board.viewingSide || !activeUnit.moving || activeUnit.category == 0 || activeUnit.category == 2) {
                    break;
                }

                g.drawImage(sheets[128 + moveTicks % 3], activeUnit.pixelX - board.scrollX - Piece.directionOffsets[activeUnit.facing][0] * 32 + 16, activeUnit.pixelY - board.scrollY - Piece.directionOffsets[activeUnit.facing][1] * 32 + 16, Graphics.HCENTER | Graphics.VCENTER);
                break;
            // A counterattack only draws the strike sprite when the counterattacker can attack,
            // then falls into case 12.
            case 13:
                if (!activeUnit.canAttack(targetUnit)) {
                    break;
                }
            case 12:
                g.drawImage(sheets[119 + (animFrame + 5) % 3], board.tileToScreenX(activeUnit.tileX + Piece.directionOffsets[activeUnit.facing][0]), board.tileToScreenY(activeUnit.tileY + Piece.directionOffsets[activeUnit.facing][1]), 0);
                break;
            case 14:
            case 21:
                drawLabel(g);
                break;
            case 16:
                g.drawImage(sheets[116 + frames % 3], board.tileToScreenX(targetUnit.tileX) + 16, board.tileToScreenY(targetUnit.tileY) + 16, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 22:
                // Only hits whose counter is between 1 and 11 are drawn, which covers the steps
                // after each hit has landed.
                for (int i = 0; i < targetCount; i++) {
                    int hitCounter = hitCounters[i];
                    if (hitCounter > 0 && hitCounter < 12) {
                        g.drawImage(sheets[116 + hitCounter % 3], board.tileToScreenX(pendingHits[i][0]) + 16, board.tileToScreenY(pendingHits[i][1]) + 16, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 30:
                if (labelTimer >= 0) {
                    drawLabel(g);
                }
                if (frames >= 0) {
                    g.drawImage(sheets[116 + frames % 3], board.tileToScreenX(lastX) + 16, board.tileToScreenY(lastY) + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 32:
                board.drawMessageBox(g, 120, 160);
                break;
            case 33:
                // The message box is shown only once the camera has arrived (busy is false) and
                // only to the side being viewed.
                if (!busy && team == board.viewingSide) {
                    board.drawMessageBox(g, 120, 160);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Scans this side's block circularly, starting after from, for a live and active unit. It
     * tries at most unitCount slots and returns -1 if none qualifies. An out-of-range from starts
     * the scan at startIndex. Example: startIndex 4, unitCount 3, from 6 checks 4, 5, 6 in that
     * order.
     */
    public final int nextReadyUnit(int from) {
        int index = from;
        int tried = 0;
        if (index < startIndex || index >= unitCount + startIndex) {
            index = startIndex - 1;
        }

        do {
            if (tried++ >= unitCount) {
                return -1;
            }

            ++index;
            if (index >= unitCount + startIndex) {
                index = startIndex;
            }
        }
        while (board.pieces[index].dead || !board.pieces[index].active);

        return index;
    }

    /**
     * Called when a walk ends. A unit below its readyThreshold becomes inactive when none of its
     * four neighbouring cells has a mark. The path is cleared.
     */
    public void endTurn(boolean blocked) {
        board.resetMarks();
        if (selectedIndex >= 0 ) {
            board.selectPiece(board.pieces[selectedIndex]);
            if (activeUnit.readyThreshold > activeUnit.actionPoints && board.markAt(activeUnit.tileX - 1, activeUnit.tileY) == -1 && board.markAt(activeUnit.tileX + 1, activeUnit.tileY) == -1 && board.markAt(activeUnit.tileX, activeUnit.tileY - 1) == -1 && board.markAt(activeUnit.tileX, activeUnit.tileY + 1) == -1) {
                activeUnit.active = false;
            }
        }

        board.pathLastIndex = -1;
        board.updateSelection();
        // In replay, cancelRequested is kept, so one skip key press covers the remaining recorded
        // moves.
        if (!replaying) {
            cancelRequested = false;
        }

    }

    /**
     * Marks as seen every in-bounds cell within Manhattan distance dist of the start. Example:
     * dist 4 covers 41 cells on an open map. Cells are revisited through several branches, and the
     * recursion depth is at most dist + 1.
     */
    public final void floodFill(int cellX, int cellY, int dist) {
        if (dist >= 0 && board.inBounds(cellX, cellY)) {
            visited[cellX][cellY] = 0;
            --dist;
            floodFill(cellX - 1, cellY, dist);
            floodFill(cellX + 1, cellY, dist);
            floodFill(cellX, cellY - 1, dist);
            floodFill(cellX, cellY + 1, dist);
        }
    }

    public final PlayerController opponent() {
        return board.sides[0] != this ? board.sides[0] : board.sides[1];
    }

    /**
     * The unit is deselected first if it is the selected one, so selectedIndex never points at a
     * dead unit chosen by this path.
     */
    public final void killUnit(Piece unit) {
        if (unit.category == 0) {
            board.playSound(11);
        } else {
            board.playSound(8);
        }

        if (selectedIndex >= 0 && unit == board.pieces[selectedIndex]) {
            deselect();
        }

        unit.die();
    }

    /**
     * Starts a special marker at this side's edge. Team 0 starts on the bottom row moving up (step
     * -1), and other teams start on row 0 moving down. It will stop on the row containing ty. The
     * opponent is put in state 31 to show a warning at the marker's position.
     */
    public final void launchSpecial(int tx, int ty, int type) {
        cellX = GameCanvas.pixelToTileX(tx);
        moveSteps = 0;
        if (team == 0) {
            cellY = board.mapRows - 1;
            step = -1;
        } else {
            cellY = 0;
            step = 1;
        }

        targetPixelX = tx;
        targetPixelY = ty;
        specialType = type;
        attackPending = true;
        pixelX = targetPixelX;
        pixelY = GameCanvas.tileToPixelY(cellY);
        PlayerController other = opponent();
        other.effectX = pixelX;
        other.effectY = pixelY;
        other.state = 31;
        // The target is recorded as tiles. Replay converts them back to pixels, so the marker's
        // target position is snapped to a tile.
        if (recording) {
            output.write(10);
            output.write(type);
            output.write(cellX);
            output.write(GameCanvas.pixelToTileY(targetPixelY));
        }

    }

    /**
     * Runs once per turn. It moves the special marker up to 8 rows (pathEnd), or, on the target
     * row, keeps it there for up to maxMoves[specialType] turns before it heads back off the map.
     * With no marker, or while the cooldown is above zero, it only lowers the cooldown. finished
     * stops state 33 from calling it again in the same turn.
     */
    public final void advanceMovement() {
        int targetRow;
        finished = true;
        if (cooldown <= 0 && specialType >= 0) {
            targetRow = GameCanvas.pixelToTileY(targetPixelY);
            pathEnd = cellY + 8 * step;
            if (targetRow == cellY) {
                ++moveSteps;
                if (moveSteps <= maxMoves[specialType]) {
                    board.scrollTo(GameCanvas.tileToPixelX(cellX), GameCanvas.tileToPixelY(cellY));
                    // A type 0 marker waiting on its row reveals a wider area each turn: radius 5
                    // on the first turn, 6 on the second.
                    if (specialType == 0) {
                        floodFill(cellX, cellY, 4 + moveSteps);
                    }

                    enterRow();
                    flushPacket();
                    return;
                } else {
                    // After the waiting turns, a marker that is already off the map is removed.
                    // Otherwise it acts on its row once more, then reverses: step flips and
                    // targetPixelY moves just beyond the edge it came from.
                    if (cellY < 0 || cellY >= board.mapRows) {
                        specialType = -1;
                        flushPacket();
                        return;
                    }

                    if (enterRow()) {
                        flushPacket();
                    }

                    if (step > 0) {
                        targetPixelY = GameCanvas.tileToPixelY(-1);
                    } else {
                        targetPixelY = GameCanvas.tileToPixelY(board.mapRows);
                    }

                    step = -step;
                    pathEnd = cellY + 8 * step;
                    board.scrollTo(GameCanvas.tileToPixelX(cellX), GameCanvas.tileToPixelY(cellY));
                    if (state != 10) {
                        return;
                    }
                }
            }

            if (specialType >= 0) {
                // Centres the camera halfway along this turn's flight (4 rows ahead), then state
                // 24 moves the marker.
                board.scrollTo(pixelX, GameCanvas.tileToPixelY(cellY + 8 * step / 2));
                board.cursorMode = 0;
                state = 24;
            }
        } else {
            --cooldown;
            flushPacket();
        }

    }

    /**
     * Checks whether this side's marker is within sqrt(limit) pixels of the opponent's active
     * marker. When it is, this side shows the opponent's effect (state 26) and the opponent's
     * marker ends through startEffect.
     */
    public final boolean isNearOpponent(int limit) {
        PlayerController other;
        int dy;
        if ((other = this.opponent()).specialType >= 0) {
            int dx = pixelX - other.pixelX;
            dy = pixelY - other.pixelY;
            if (dx * dx + dy * dy < limit) {
                beginEffect(other.specialType, other.pixelX, other.pixelY);
                other.startEffect();
                board.layoutText(171 + effectType, 200, 0, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Stops this side's marker when an opponent unit of category 2 is within half its range of the
     * given cell, squared: range 6 gives 36 / 4 = 9, so within 3 tiles. The unit turns toward the
     * marker and becomes seen by this side, the opponent shows the effect, and this marker ends.
     */
    public final boolean attackTarget(int col, int row) {
        PlayerController other = this.opponent();

        for (int i = other.startIndex; i < other.startIndex + other.unitCount; ++i) {
            if (!board.pieces[i].dead && board.pieces[i].category == 2 && board.pieces[i].distanceSquared(col, row) <= board.pieces[i].range * board.pieces[i].range / 4) {
                board.pieces[i].faceTile(GameCanvas.pixelToTileX(pixelX), GameCanvas.pixelToTileY(pixelY));
                visited[board.pieces[i].tileX][board.pieces[i].tileY] = 0;
                board.scrollTo(board.pieces[i].pixelX, board.pieces[i].pixelY);
                other.beginEffect(specialType, pixelX, pixelY);
                startEffect();
                board.layoutText(175 + effectType, 200, 0, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Number of advanceMovement calls before this side's next marker can act: 4, halved to 2 with
     * flags[3].
     */
    public final void resetCooldown() {
        cooldown = 4;
        if (flags[3] != 0) {
            cooldown /= 2;
        }

    }

    /**
     * Sets up this side's message about the other side's special. It resets the opponent's
     * cooldown and makes the camera move to (x, y) in state 33.
     */
    public final void beginEffect(int type, int x, int y) {
        state = 26;
        effectType = type;
        effectX = x;
        effectY = y;
        this.opponent().resetCooldown();
        busy = true;
    }

    /**
     * Ends this side's marker: it records its kind and position for the message, clears
     * specialType and starts the cooldown.
     */
    public void startEffect() {
        effectType = specialType;
        effectX = pixelX;
        effectY = pixelY;
        state = 23;
        specialType = -1;
        resetCooldown();
        busy = true;
    }

    /**
     * Reorders this side's block so the unit at index (or the next ready unit, if that one is
     * dead) comes first. Each following slot then receives the live unit nearest to the one before
     * it. Dead units end up after the chain, and the loop stops once no live unit is left to
     * place.
     */
    public final void sortUnits(int index) {
        if (board.pieces[index].dead) {
            index = nextReadyUnit(index);
        }

        if (index >= 0) {
            int best;
            if (index != startIndex) {
                Piece first = board.pieces[startIndex];
                board.pieces[startIndex] = board.pieces[index];
                board.pieces[index] = first;
            }
            for (int i = startIndex; i < startIndex + unitCount - 1; i++) {
                best = Integer.MAX_VALUE;
                int nearest = -1;
                for (int j = i + 1; j < startIndex + unitCount; j++) {
                    if (!board.pieces[j].dead) {
                        int distance = board.pieces[i].distanceSquared(board.pieces[j].tileX, board.pieces[j].tileY);
                        if (distance < best) {
                            best = distance;
                            nearest = j;
                        }
                    }
                }

                if (nearest < 0) {
                    break;
                }
                Piece next = board.pieces[i + 1];
                board.pieces[i + 1] = board.pieces[nearest];
                board.pieces[nearest] = next;
            }
        }
    }

    /**
     * Because sortUnits moves the chosen unit to the front, selection is always startIndex
     * afterwards.
     */
    public final void selectUnitAt(int index) {
        board.resetMarks();
        sortUnits(index);
        selectedIndex = startIndex;
        if (selectedIndex >= 0) {
            board.selectPiece(board.pieces[selectedIndex]);
        }

        board.updateSelection();
    }

    public final void deselect() {
        selectedIndex = -1;
        board.resetMarks();
        board.updateSelection();
    }

    /**
     * Sets busy so update state 10 first returns the camera to the selected unit. With no
     * selection, busy is cleared on the next idle tick.
     */
    public final void resetToIdle() {
        board.cursorMode = 1;
        busy = true;
        state = 10;
    }

    /**
     * Units of category 0 get no death effect. Other units queue state 16 at their tile, with 10
     * frames.
     */
    public final void onUnitKilled(Piece unit) {
        if (unit.category == 0) {
            nextState = 10;
        } else {
            frames = 10;
            nextState = 16;
            lastX = unit.tileX;
            lastY = unit.tileY;
        }

        board.cursorMode = 0;
    }

    /**
     * Snaps the camera to the cursor's tile and clears busy and pending input. This is the point
     * where control returns to the player.
     */
    public final void confirmSelection() {
        board.scrollTo(GameCanvas.snapToTileX(board.cursorX),
                GameCanvas.snapToTileY(board.cursorY));
        busy = false;
        board.moveDirs = 0;
        board.inputFlags = 0;
    }

    /**
     * Recomputes modifiers from zero: for each set flag, every triple of its modifierTable row is
     * added, with column 4 spread over all four columns. Deltas from several flags add up.
     */
    public final void applyModifiers(byte[] data) {
        int i;
        int j;
        int column;
        for (i = 0; i < 9; ++i) {
            for (j = 0; j < 4; ++j) {
                modifiers[i][j] = 0;
            }
        }

        for (i = 0; i < 10; ++i) {
            if (flags[i] != 0) {
                int length = modifierTable[i].length;
                for (j = 0; j < length; ++j) {
                    column = modifierTable[i][j][1];
                    if (column == 4) {
                        for (int k = 0; k < 4; ++k) {
                            modifiers[modifierTable[i][j][0]][k] += modifierTable[i][j][2];
                        }
                    } else {
                        modifiers[modifierTable[i][j][0]][column] += modifierTable[i][j][2];
                    }
                }
            }
        }

        // A nonzero data[5] lowers rows 5, 6 and 7 by 20 in every column, after the flag bonuses.
        if (data[5] != 0) {
            for (i = 0; i < 4; ++i) {
                modifiers[5][i] -= 20;
                modifiers[6][i] -= 20;
                modifiers[7][i] -= 20;
            }
        }

    }

    /**
     * Bit i of flagBits becomes flags[i]. Example: flagBits 9 (binary 1001) sets flags[0] and
     * flags[3] to 1 and the rest to 0.
     */
    public final void decodeFlags() {
        for (int i = 0; i < 10; ++i) {
            flags[i] = (byte) (flagBits >> i & 1);
        }

    }
}
