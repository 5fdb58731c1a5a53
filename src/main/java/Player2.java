/*
 * Runs one side's turn in a two-player tile battle. Each tick, `update` advances a state machine
 * keyed on `state`, `handleKeys` turns the select key into actions, and `draw` paints the overlay
 * for the current state. The side owns a contiguous run of `game.units` (`firstUnitIndex`,
 * `unitCount`), plus a fog grid, up to 20 hidden mark slots, gold and upgrade flags. While
 * `recording`, each action is written as a code byte plus argument bytes to `output`. While
 * `replaying`, state 10 becomes 35, and `readMessage` decodes one action from `input` so
 * `handleMessage` can re-enact it. A strike launched by `launchStrike` moves row by row over later
 * turns through `advance` and `enterNewRow`, and it interacts with the side returned by
 * `getOpponent`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {
	/**
	 * Each upgrade index holds triples {modifier row, column, delta}, which applyTable adds into
	 * modifiers; column 4 means every column, so upgrade 1's {1, 1, 15} adds 15 to
	 * modifiers[1][1].
	 */
	public static final byte[][][] upgradeEffects = new byte[][][]{
	new byte[][]{new byte[]{4, 2, 1}, new byte[]{1, 0, -20}, new byte[]{5, 1, -10}, new byte[]{6, 1, -10}, new byte[]{7, 1, -10}},
	new byte[][]{new byte[]{1, 1, 15}, new byte[]{0, 0, -10}},
	new byte[][]{new byte[]{1, 1, 20}, new byte[]{3, 1, 20}, new byte[]{3, 2, -10}, new byte[]{2, 0, -1}},
	new byte[][]{new byte[]{5, 1, 20}, new byte[]{6, 1, 20}, new byte[]{7, 1, 20}, new byte[]{1, 2, 20}, new byte[]{1, 0, -20}, new byte[]{3, 0, -20}},
	new byte[][]{new byte[]{2, 0, 1}, new byte[]{3, 0, 20}, new byte[]{1, 1, -20}, new byte[]{3, 1, -10}},
	new byte[][]{new byte[]{1, 0, 30}, new byte[]{3, 0, 30}, new byte[]{1, 2, -20}},
	new byte[][]{new byte[]{3, 0, 20}, new byte[]{1, 2, 20}, new byte[]{5, 1, 10}, new byte[]{6, 1, 10}, new byte[]{7, 1, 10}, new byte[]{0, 4, -10}},
	new byte[][]{new byte[]{1, 4, 20}, new byte[]{4, 0, 1}, new byte[]{4, 1, 1}, new byte[]{4, 2, -1}},
	new byte[][]{new byte[]{3, 2, 10}},
	new byte[][]{new byte[]{0, 4, 20}, new byte[]{3, 4, 20}}};
	/**
	 * Parallel to upgradeEffects, with one entry for each of the ten upgrade indexes.
	 */
	public static final short[] prices = new short[]{750, 750, 750, 750, 750, 750, 750, 1000, 1000, 1500};
	public static final byte[] prerequisites = new byte[]{-1, 0, -1, 2, -1, 4, -1, 6, 6, -1};
	public static final int[] spriteIds = new int[]{-1, 116, -1, 118, 119, 120, -1, 122, 123, -1};
	/**
	 * Indexed by strike mode: how many times advance may re-run the strike at its target row
	 * before turning it back. Mode 2 allows 0, so it turns back at once.
	 */
	public static final int[] maxMoves = new int[]{1, 3, 0};
	/**
	 * Static, so both players share this one buffer; applyHeal, triggerMine and finishAttack
	 * refill it, and drawLabel renders it.
	 */
	public static final StringBuffer labelText = new StringBuffer(5);
	// number of argument bytes following each message code
	public static final int[] argCounts = new int[]{0, 0, 1, 3, 2, 4, 3, 3, 2, 4, 3, 1, 1, 2, 0};
	/**
	 * Static and set from GameCanvas.instance by every constructor, so all instances use the same
	 * canvas.
	 */
	public static GameCanvas game;
	/**
	 * Nine rows of four columns each, rebuilt from scratch by applyTable whenever it runs.
	 */
	public byte[][] modifiers = new byte[9][4];
	/**
	 * One 0/1 flag per upgrade; decodeUpgrades fills these from the bits of upgradeBits.
	 */
	public byte[] upgrades = new byte[10];
	public short upgradeBits;
	/**
	 * Column and row of each mark slot, stored as bytes; an entry is meaningful only while its
	 * slotFree entry is false.
	 */
	public byte[][] positions = new byte[20][2];
	public int targetX;
	public int targetY;
	public int markX;
	public int markY;
	public int gold;
	public boolean strikePending;
	public int firstUnitIndex;
	public int unitCount;
	public int selectedIndex;
	public short side;
	public int nextState;
	public int state;
	public byte[] message = new byte[20];
	/**
	 * With 4 units and 2 alive: (50 + 100 / 4) * 600 / 100 = 75 * 6 = 450 gold. All alive gives
	 * 600 and none alive gives 300. The 50 * remaining product is taken before dividing, and
	 * unitCount must be nonzero or the division throws.
	 */
	public void addBonus() {
		int i, remaining = 0;
		for (i = firstUnitIndex; i < firstUnitIndex + unitCount; i++)
			if (!game.units[i].dead) remaining++;
		gold += (50 + (50 * remaining) / unitCount) * 600 / 100;
	}
	/**
	 * slotMarked means the opponent may see that slot: hasMarkAt shows another side's slot only
	 * when it is marked, and detectMines sets it.
	 */
	public boolean[] slotFree = new boolean[20], slotMarked = new boolean[20];
	public boolean scrolling = false ;
	public Unit activeUnit;
	/**
	 * Indexed [col][row]; 1 means hidden and 0 means seen. The constructor allocates 20 by 20, so
	 * map width and height must not exceed 20.
	 */
	public byte[][] fog = null;
	public int frame;
	public long lastTick;
	public boolean[] unlocked = {true, true, true};
	public int moveCount;
	/**
	 * Strike mode; -1 means no strike in flight. It also indexes maxMoves, so active values are 0
	 * to 2.
	 */
	public int mode = -1;
	public int effectType;
	public int startCol;
	public int currentRow;
	public int originX;
	public int currentY;
	public int targetPixelX;
	public int targetPixelY;
	/**
	 * Pixels the strike moves per tick in state 24.
	 */
	public int stepSize = 6;
	/**
	 * +1 moves toward higher row numbers and -1 toward lower ones.
	 */
	public int direction;
	public int effectX;
	public int effectY;
	/**
	 * Pause after the camera reaches an effect in state 33 before play resumes.
	 */
	public long delayMillis = 5000L;
	public long deadline;
	/**
	 * Up to nine area-strike cells as {col, row}. begin sets targetCount to 6, or 9 with upgrade
	 * 8.
	 */
	public byte[][] targets;
	/**
	 * Countdown per area target, starting at 12 + i. The impact happens on the tick it passes 12,
	 * and draw shows a frame while it is between 1 and 11.
	 */
	public int[] hitCounts;
	public int targetCount;
	/**
	 * Turns that advance skips before a strike may move again; resetCooldown sets it.
	 */
	public int cooldown;
	public int stopRow;
	public boolean strikeAdvanced;
	public boolean replaying;
	public boolean cancelled;
	public boolean messageApplied;
	public boolean hasRecordedRoll;
	/**
	 * Set when message holds a recorded event, codes 11 or 12, that flushOutput has not yet
	 * written.
	 */
	public boolean hasPending;
	public boolean recording;
	/**
	 * True until the turn's header byte is written: flushOutput writes 1 when an event follows and
	 * 0 otherwise. begin reads this same byte back as count when replaying.
	 */
	public boolean needFlush;
	public ByteArrayInputStream input;
	public ByteArrayOutputStream output;
	/**
	 * Re-enacts one decoded action; msg[1] is normally the acting unit's id. focusUnit reads the
	 * message field rather than msg, so msg must be that array, as readMessage passes it. Setting
	 * messageApplied makes triggerMine use the recorded damage instead of rolling.
	 */
	public void handleMessage(byte[] msg) {
		messageApplied = true;
		switch (msg[0]) {
			case 14:
				endTurn();
				state = 10;
				break;

			case 10:
				// The recorded column and row are turned back into pixels, because launchStrike
				// takes pixel coordinates.
				launchStrike(game.colToX(msg[2]), game.rowToY(msg[3]), msg[1]);
				if (state != 22) state = 10;
				break;

			case 2:
				focusUnit();
				state = 10;
				break;

			case 4:
				focusUnit();
				targetUnit = game.units[game.unitIndex(msg[2])];
				// Scrolling is set so that state 11 first pans to the target before the attack
				// animation proceeds.
				scrolling = true;
				beginAttack();
				break;

			case 6:
				focusUnit();
				setTarget(27, msg[2], msg[3]);
				break;

			case 7:
				focusUnit();
				setTarget(29, msg[2], msg[3]);
				break;

			case 5:
				focusUnit();
				setTarget(28, msg[2], msg[3]);
				// Masking with 255 reads the byte as unsigned, so recorded damage from 128 to 255
				// does not turn negative.
				damage = msg[4] & 255;
				break;

			case 8:
				focusUnit();
				targetUnit = game.units[game.unitIndex(msg[2])];
				setTarget(21, targetUnit.tileX, targetUnit.tileY);
				break;

			case 13:
				focusUnit();
				moveToward(msg[2]);
				nextState = 10;
				break;

			case 3:
			case 9:
				focusUnit();
				damage = msg[4] & 255;
				// Codes 3 and 9 both replay a path move to msg[2], msg[3]. For code 9, damage
				// holds the amount the mark dealt at the stop cell.
				commitStep(msg[2], msg[3]);
				break;

			case 11:
				// Stores the interception roll so the next enterNewRow uses it instead of a new
				// random number.
				dice = msg[1];
				hasRecordedRoll = true;
				state = 10;
				break;

			case 12:
				// Restores the recorded area targets so tryAreaStrike skips its random placement.
				targetCount = msg[1];
				for (int i = 0; i < targetCount; i++) {
					targets[i][0] = msg[i * 2 + 2];
					targets[i][1] = msg[i * 2 + 3];
				}
				hasRecordedRoll = true;
				state = 10;
				break;
			case 0:
			case 1:
				state = 10;
				break;
		}
	}

	/**
	 * An unknown code or end of stream (read returns -1) leaves state at 35, so the read is
	 * retried on the next tick. A short stream turns each missing argument into (byte) -1.
	 */
	public void readMessage() {
		int code = input.read();
		if (code < 0 || code >= argCounts.length) return;
		message[0] = (byte) code;
		for (int i = 0; i < argCounts[message[0]]; i++)
			message[i + 1] = (byte) input.read();

		// Code 12 carries a variable list: message[1] pairs follow. The cap of targets.length (9)
		// keeps it within message's 20 bytes, since 2 + 2 * 9 = 20.
		if (message[0] == 12) {
			if (message[1] < 0 || message[1] > targets.length) return;
			for (int i = 0; i < message[1]; i++) {
				message[i * 2 + 2] = (byte) input.read();
				message[i * 2 + 3] = (byte) input.read();
			}
		}
		handleMessage(message);
	}

	/**
	 * Only msg[5] is read from the argument. Modifiers are cleared first, so repeated calls do not
	 * accumulate.
	 */
	public void applyTable(byte[] msg) {
		int i, j;

		for (i = 0; i < 9; i++)
			for (j = 0; j < 4; j++)
				modifiers[i][j] = 0;

		for (i = 0; i < 10; i++) {
			if (upgrades[i] == 0) continue;
			final int n = upgradeEffects[i].length;
			for (j = 0; j < n; j++) {
				int field = upgradeEffects[i][j][1];
				// field 4 applies the effect to all four columns
				if (field == 4) {
					for (int k = 0; k < 4; k++)
						modifiers[upgradeEffects[i][j][0]][k] += upgradeEffects[i][j][2];
				}
				else
					modifiers[upgradeEffects[i][j][0]][field] += upgradeEffects[i][j][2];
			}
		}

		// A nonzero msg[5] lowers rows 5 to 7 by 20 in every column, on top of any upgrade
		// effects.
		if (msg[5] != 0) {
			for (i = 0; i < 4; i++) {
				modifiers[5][i] -= 20;
				modifiers[6][i] -= 20;
				modifiers[7][i] -= 20;
			}
		}
	}

	/**
	 * GameCanvas.instance and its network response buffer must exist before construction. The
	 * input stream reads that buffer's array in place, so later writes into it are what replay
	 * sees.
	 */
	public Player2() {
		game = GameCanvas.instance;
		targets = new byte[9][2];
		hitCounts = new int[9];
		fog = new byte[20][20];
		// 305 is only the starting capacity; ByteArrayOutputStream grows as needed.
		output = new ByteArrayOutputStream(305);
		hasRecordedRoll = false;

		input = new ByteArrayInputStream(game.network.responseBuffer.data);
		reset();
	}

	public int damage;
	public int dice;
	/**
	 * Clears upgrades and gold only; modifiers keep their values until applyTable runs again.
	 */
	public void reset() {
		for (int i = 0; i < 10; i++)
			upgrades[i] = 0;
		upgradeBits = 0;
		gold = 0;
	}

	/**
	 * Frees all 20 mark slots and re-hides the whole map for this side. Upgrades and gold are
	 * cleared only when reset is true.
	 */
	public void start(int firstIndex, int count, short side, boolean reset) {
		this.side = side;
		firstUnitIndex = firstIndex;
		unitCount = count;
		selectedIndex = firstIndex;
		state = 10;

		for (int i = 0; i < 20; i++) {
			slotFree[i] = true;
			slotMarked[i] = false;
		}
		for (int x = 0; x < game.mapWidth; x++)
			for (int y = 0; y < game.mapHeight; y++)
				fog[x][y] = 1;

		mode = -1;
		effectType = -1;
		cooldown = 0;
		replaying = false;
		recording = false;

		if (reset) reset();
	}

	/**
	 * Takes the lowest free slot; when all 20 are in use, the mark is silently not placed.
	 */
	public void reserveSlot(int x, int y) {
		int i = 0;
		for (i = 0; i < 20; i++) {
			if (slotFree[i]) break;
		}
		if (i < 20) {
			slotFree[i] = false;
			positions[i][0] = (byte) x;
			positions[i][1] = (byte) y;
		}
	}

	/**
	 * The header byte is written at most once per turn, before the first pending event. A turn
	 * with no pending event gets a single 0. Code 12 adds message[1] coordinate pairs after its
	 * fixed argument.
	 */
	public void flushOutput() {
		if (!recording) return;

		if (hasPending) {
			if (needFlush) {
				output.write(1);
				needFlush = false;
			}
			output.write(message[0]);
			for (int i = 0; i < argCounts[message[0]]; i++)
				output.write(message[i + 1]);

			if (message[0] == 12) {
				for (int i = 0; i < message[1]; i++) {
					output.write(message[2 + i * 2]);
					output.write(message[3 + i * 2]);
				}
			}
			hasPending = false;
		}
		else if (needFlush) {
			output.write(0);
			needFlush = false;
		}
	}

	public void focusUnit() {
		// Uses message[1] as the unit id, so this works for player actions only when message holds
		// a decoded record.
		int idx = game.unitIndex(message[1]);
		Unit unit = game.units[idx];
		game.centerOn(unit.pixelX, unit.pixelY);
		activeUnit = unit;
		selectAndFocus(idx);
	}

	/**
	 * Works on owner's arrays, not this object's, and frees only the first matching slot.
	 */
	public void releaseSlot(Player2 owner, int x, int y) {
		for (int i = 0; i < 20; i++)
			if (!owner.slotFree[i] && owner.positions[i][0] == x && owner.positions[i][1] == y) {
				owner.slotFree[i] = true;
				owner.slotMarked[i] = false;
				break;
			}
	}

	/**
	 * Clears a cell of marks from both sides, one slot per side.
	 */
	public void removeMarkAt(int x, int y) {
		Player2 opp = getOpponent();
		releaseSlot(this, x, y);
		releaseSlot(opp, x, y);
	}

	public boolean hasOwnMarkAt(int x, int y) { return hasMarkAt(x, y, side); }

	/**
	 * The owning side (viewer == side) sees all its occupied slots; any other viewer sees only
	 * slots flagged in slotMarked.
	 */
	public boolean hasMarkAt(int x, int y, int viewer) {
		for (int i = 0; i < 20; i++) {
			if (slotFree[i]) continue;
			if (x == positions[i][0] && y == positions[i][1] && (viewer == side || slotMarked[i]))
				return true;
		}
		return false;
	}

	/**
	 * Called each time the strike enters a row. A false result makes state 24 return to idle; true
	 * means keep flying, or that the state already moved to an effect.
	 */
	public boolean enterNewRow() {
		int targetRow = game.yToRow(targetPixelY);

		if (checkShotDown(startCol, currentRow)) return true;

		Player2 opp = getOpponent();
		// When the opponent has a mode-1 strike out, it gets an interception chance. If this
		// strike is not mode 1 it always tries; if both are mode 1, only a roll of 1 lets it try.
		// The roll is recorded as code 11 for replay.
		if (opp.mode == 1) {
			int choice = dice;
			if (!hasRecordedRoll) choice = GameCanvas.randomInt(2);
			else hasRecordedRoll = false;
			if (recording) {
				hasPending = true;
				message[0] = 11;
				message[1] = (byte) choice;
			}
			// 0x4000 is 16384 = 128 * 128, so tryHit triggers within 128 pixels of straight-line
			// distance.
			if ((mode != 1 || choice == 1) && opp.tryHit(0x4000)) return true;
		}

		if (mode == 0) reveal(startCol, currentRow, 4);
		else if (mode == 1 && tryHit(0x4000)) return true;

		// At the target row the area strike decides; otherwise flight continues until eight rows
		// have been covered (stopRow).
		if (targetRow == currentRow) return tryAreaStrike();
		return currentRow != stopRow;
	}

	public Unit targetUnit;
	/**
	 * Example: 4 of 8 action points gives 25 * 4 / 8 = 12; upgrade 3 adds half, making 18.
	 * restoreHp's return value is what the label shows.
	 */
	public void applyHeal() {
		labelTimer = 15;
		labelX = targetUnit.pixelX;
		labelY = targetUnit.pixelY + 10;
		// The label is kept at pixel row 15 or lower.
		if (labelY < 15) labelY = 15;

		amount = (25 * activeUnit.actionPoints) / activeUnit.maxActionPoints;
		if (upgrades[3] != 0) amount += amount >> 1;
		amount = activeUnit.restoreHp(targetUnit, amount);


		game.playSound(6);
		game.clearHighlights();

		labelText.delete(0, labelText.length());
		labelText.append('+');
		labelText.append(amount);
	}

	public int amount;
	public void triggerMine(int x, int y) {
		game.showHit(x, y);
		targetUnit = activeUnit;
		labelX = targetUnit.pixelX;
		labelY = targetUnit.pixelY + 10;
		if (labelY < 15) labelY = 15;
		labelTimer = 15;

		// Live play rolls the amount. During replay, handleMessage has set messageApplied, so the
		// recorded damage is used and both runs agree.
		if (!messageApplied) amount = 20 + GameCanvas.randomInt(20);
		else amount = damage;
		targetUnit.hp -= amount;
		if (targetUnit.hp <= 0) {
			removeUnit(targetUnit);
			deselect();
		}

		frame = 10;
		markX = activeUnit.tileX;
		markY = activeUnit.tileY;
		// Stays in state 30 until both frame and labelTimer drop below zero, then returns to idle.
		state = 30;
		nextState = 30;

		labelText.delete(0, labelText.length());
		labelText.append(amount);

		game.playSound(8);
	}

	/**
	 * Fires only for mode 2, once per launch (strikePending), and only on a row inside the map.
	 */
	public boolean tryAreaStrike() {
		if (mode != 2 || !strikePending || currentRow < 0 || currentRow >= game.mapHeight) return false;

		strikePending = false;
		game.centerOn(game.colToX(startCol), game.rowToY(currentRow));
		game.playSound(8);

		state = 22;
		reveal(startCol, currentRow, 4);

		if (recording) {
			hasPending = true;
			message[0] = 12;
			message[1] = (byte) targetCount;
		}

		for (int i = 0; i < targetCount; i++) {
			if (!hasRecordedRoll) {
				// Each target lands within a small random offset of the strike cell, clamped to
				// the map. During replay, hasRecordedRoll keeps the targets decoded from code 12
				// instead.
				targets[i][0] = (byte) game.clampCol(startCol + GameCanvas.randomInt(4) - 2);
				targets[i][1] = (byte) game.clampRow(currentRow + GameCanvas.randomInt(4) - 2);

			}
			if (recording) {
				message[2 + i * 2] = targets[i][0];
				message[3 + i * 2] = targets[i][1];
			}
			// Staggered start: target i impacts on the (i + 1)-th 150 ms tick of state 22.
			hitCounts[i] = 12 + i;
			// Marks on the target cells are cleared straight away, before the impact animation
			// plays.
			removeMarkAt(targets[i][0], targets[i][1]);
		}

		hasRecordedRoll = false;
		return true;
	}

	public int labelY;
	public int labelX;
	public int labelTimer;
	/**
	 * After this, state 14 shows the damage label for labelTimer ticks and then moves to 15.
	 * There, nextState, possibly overridden by startDeathEffect, picks the follow-up.
	 */
	public void finishAttack() {
		amount = activeUnit.damageTo(targetUnit);
		activeUnit.dealDamage(targetUnit, amount);
		labelX = targetUnit.pixelX;
		labelY = targetUnit.pixelY + 10;
		if (labelY < 15) labelY = 15;
		labelTimer = 15;

		switch (activeUnit.unitClass) {
			case 0:
				game.playSound(5);
				break;

			case 2:
				game.playSound(3);
				break;

			default:
				game.playSound(4);
				break;
		}

		if (targetUnit.hp <= 0) startDeathEffect(targetUnit);
		activeUnit.ready = false;

		labelText.delete(0, labelText.length());
		labelText.append(amount);
		state = 14;
	}

	public int animFrame = 0;
	/**
	 * Advances one tick of the current state. Many states end by handing control to nextState or
	 * calling returnToIdle.
	 */
	public void update() {
		switch (state) {
			case 11:
				animFrame++;
				if (scrolling && 12 == nextState) {
					// When approaching an attack target, the whole turn or drag waits until
					// scrollToward reports that the camera has arrived.
					if (!game.scrollToward(targetUnit.tileX, targetUnit.tileY, 10)) break;
					stopScrolling();
				}

				if (activeUnit.dragging) {
					if (cancelled) {
						// A cancel snaps the unit to its drag destination instead of animating
						// there.
						activeUnit.placeAt(activeUnit.targetX, activeUnit.targetY);
						activeUnit.dragging = false;
					}
					else activeUnit.updateDrag();

					game.centerOn(activeUnit.pixelX, activeUnit.pixelY);

					if (!activeUnit.dragging) {
						// The path is walked from pathIndex down to 0. After each step,
						// actionPoints is overwritten with game.terrainCost at the cell just
						// reached.
						activeUnit.actionPoints = game.terrainCost[game.path[game.pathIndex][0]][game.path[game.pathIndex][1]];
						boolean stopped = resolveDrop();
						game.pathIndex--;
						if (game.pathIndex >= 0 && !stopped)
							activeUnit.turnTo(activeUnit.computeDirection(game.path[game.pathIndex][0], game.path[game.pathIndex][1]));
						else {
							state = nextState;
							finishSelection(stopped);
							// path[0] is the final cell. State 30 means a mark went off during the
							// move, so code 9 also carries the damage amount.
							if (recording) {
								switch (state) {
									case 10:
										output.write(3);
										output.write(activeUnit.id);
										output.write(game.path[0][0]);
										output.write(game.path[0][1]);
										break;

									case 30:
										output.write(9);
										output.write(activeUnit.id);
										output.write(game.path[0][0]);
										output.write(game.path[0][1]);
										output.write(amount);
										break;

									default:
										break;
								}
							}
						}
					}
				}

				if (activeUnit.turning) {
					if (cancelled) {
						activeUnit.setDirection(activeUnit.turnTarget);
						activeUnit.turning = false;
					}
					else activeUnit.updateTurn();
				}
				else if (!activeUnit.dragging && state == 11) {
					// Once turning is done, the unit is dragged to the next path cell. With no
					// path left, the turn alone was the action, and nextState decides what
					// follows.
					if (game.pathIndex >= 0) activeUnit.startDrag(game.colToX(game.path[game.pathIndex][0]), game.rowToY(game.path[game.pathIndex][1]));
					else {
						state = nextState;
						if (nextState == 21) applyHeal();
						// Code 13 records a turn-only action and code 8 records a heal. Attacks
						// are recorded later, as code 4 in state 12.
						if (recording) {
							switch (state) {
								case 10:
									output.write(13);
									output.write(activeUnit.id);
									output.write(activeUnit.direction);
									break;
								case 21:
									output.write(8);
									output.write(activeUnit.id);
									output.write(targetUnit.id);
									break;

								default:
									break;
							}
						}
						deselect();
					}
				}
				break;

			case 12:
				// With countdown at -1 or 0 on entry, both branches fall through. The attack
				// therefore resolves on this tick and countdown is left at -1.
				if (countdown < 0) countdown = 3;
				else if (--countdown >= 0) break;
				countdown = -1;

				// Clears the defender's fog at the attacker's cell, so the defender sees who
				// struck.
				game.players[targetUnit.owner].fog[activeUnit.tileX][activeUnit.tileY] = 0;
				finishAttack();
				if (recording) {
					output.write(4);
					output.write(activeUnit.id);
					output.write(targetUnit.id);
				}

				// A counterattack (state 13) follows only if the target survived and can reach
				// back. Otherwise go idle, unless the death effect chose state 16.
				if (targetUnit.dead || !targetUnit.canAttack(activeUnit)) {
					if (nextState != 16) nextState = 10;
				}
				else nextState = 13;
				break;

			case 13:
				if (countdown < 0) countdown = 3;
				else if (--countdown >= 0) break;
				countdown = -1;

				// nextState is set before finishAttack, so a kill can still switch it to 16; a
				// counterattack never triggers another.
				nextState = 10;
				finishAttack();
				break;

			case 22:
				// One step every 150 ms. remaining sums the counters still above zero, so the loop
				// ends once every target has counted down to zero or below.
				if (GameCanvas.now < lastTick) break;
				lastTick = GameCanvas.now + 150L;
				int remaining = 0;
				for (int i = 0; i < targetCount; i++) {
					if (hitCounts[i] < 0) continue;
					remaining += hitCounts[i];
					if (hitCounts[i]-- != 12) continue;
					game.showHit(targets[i][0], targets[i][1]);
					for (int j = 0; j < game.unitCount; j++) {
						if (game.units[j].tileX != targets[i][0] || game.units[j].tileY != targets[i][1]) continue;
						removeUnit(game.units[j]);
					}
				}

				if (remaining <= 0) {
					if (selectedIndex < 0) {
						reorderUnits(firstUnitIndex);
						selectedIndex = firstUnitIndex;
						if (selectedIndex >= 0 && game.units[selectedIndex].dead)
							selectedIndex = -1;
					}
					returnToIdle();
				}
				break;

			case 24:
				currentY += direction * stepSize;
				// Rows are compared by dividing pixels by 32. A row change runs the strike's
				// checks, and leaving the map ends the strike by setting mode to -1.
				if (currentY / 32 != currentRow) {
					currentRow = game.yToRow(currentY);
					game.cursorMode = 0;
					if (!enterNewRow()) returnToIdle();
					if (currentRow < 0 || currentRow >= game.mapHeight) mode = -1;
				}
				// Once the flight leaves state 24, any event it queued is written.
				if (state != 24) flushOutput();
				break;

			case 16:
				// frame starts at 10 and drops every 150 ms, so the death effect lasts roughly
				// eleven steps.
				if (GameCanvas.now <= lastTick) break;
				lastTick = GameCanvas.now + 150L;

				frame--;
				if (frame < 0) returnToIdle();
				break;

			case 23:
				game.showMessage(175 + effectType, 146, 0, true);
				state = 33;
				break;

			case 26:
				game.showMessage(171 + effectType, 146, 0, true);
				state = 33;
				break;

			case 31:
				game.showMessage(174, 146, 0, true);
				state = 33;
				break;

			// First pan to the effect location, then wait delayMillis. After that, advance runs
			// only if this turn's strike has not yet moved.
			case 33:
				if (scrolling) {
					if (game.scrollToward(game.xToCol(effectX), game.yToRow(effectY), 10)) {
						stopScrolling();
						deadline = GameCanvas.now + delayMillis;
					}
				}
				else if (deadline < GameCanvas.now) {
					returnToIdle();
					if (!strikeAdvanced) advance();
				}
				break;

			case 14:
				// The label rises one pixel per tick, because drawLabel adds labelTimer to the y
				// position.
				if (--labelTimer <= 0) state = 15;
				break;

			case 21:
				if (--labelTimer <= 0) {
					activeUnit.ready = false;
					returnToIdle();
				}
				break;

			case 30:
				if (frame >= 0 && GameCanvas.now > lastTick) {
					lastTick = GameCanvas.now + 150L;
					frame--;
				}
				if (labelTimer >= 0) labelTimer--;

				if (frame < 0 && labelTimer < 0) returnToIdle();
				break;

			case 25:
				if (scrolling) {
					if (game.scrollToward(game.units[game.activeUnitIndex].tileX, game.units[game.activeUnitIndex].tileY, 10)) {
						stopScrolling();
						game.updateView();
						state = 10;
					}
				}
				break;

			case 10:
				if (replaying) state = 35;
				else {
					messageApplied = false;
					if (scrolling) {
						if (selectedIndex < 0) stopScrolling();
						else {
							Unit selected = game.units[selectedIndex];
							if (game.scrollToward(selected.tileX, selected.tileY, 10)) {
								stopScrolling();
								game.selectUnit(selected);
								game.updateView();
							}
						}
					}
				}
				break;

			case 35:
				readMessage();
				break;

			case 27:
				reserveSlot(targetX, targetY);
				game.playSound(10);
				activeUnit.actionPoints = 0;
				state = 10;
				deselect();
				activeUnit.ready = false;
				break;

			case 28:
				// A mark is removed from this cell whether or not it triggers. A unit for which
				// canHandleMines is false sets it off and takes damage. The recorded amount is 0
				// when the unit handles it.
				removeMarkAt(targetX, targetY);
				activeUnit.actionPoints = 0;
				amount = 0;
				if (!activeUnit.canHandleMines()) triggerMine(targetX, targetY);
				else {
					state = 10;
					game.playSound(10);
				}
				if (recording) {
					output.write(5);
					output.write(activeUnit.id);
					output.write(targetX);
					output.write(targetY);
					output.write(amount);
				}
				deselect();
				activeUnit.ready = false;
				break;

			case 29:
				activeUnit.moveTo(targetX, targetY);
				game.playSound(6);
				activeUnit.actionPoints = 0;
				state = 10;
				deselect();
				activeUnit.ready = false;
				break;

			case 32:
				if (deadline < GameCanvas.now) state = 14;
				break;

			case 15:
				// Any case of nextState not listed below returns and stays in state 15.
				if (targetUnit.hp <= 0) {
					removeUnit(targetUnit);
				}

				switch (nextState) {
					default:
						return;
					case 10:
						returnToIdle();
						return;
					case 13:
						// counterattack: the target strikes back at the attacker
						Unit counterAttacker = targetUnit;
						targetUnit = activeUnit;
						activeUnit = counterAttacker;
						moveToward(activeUnit.directionTo(targetUnit));
						nextState = 13;
						return;
					case 16:
						state = nextState;
						return;
				}
		}
	}

	/**
	 * Side 0 starts on the bottom row and moves up; side 1 starts on row 0 and moves down. The
	 * opponent is put in state 31 to show its notice.
	 */
	public void launchStrike(int pixelX, int pixelY, int strikeMode) {
		startCol = game.xToCol(pixelX);
		moveCount = 0;
		if (side == 0) {
			currentRow = game.mapHeight - 1;
			direction = -1;
		}
		else {
			currentRow = 0;
			direction = 1;
		}

		targetPixelX = pixelX;
		targetPixelY = pixelY;
		mode = strikeMode;

		strikePending = true;
		originX = targetPixelX;
		currentY = game.rowToY(currentRow);

		Player2 opp = getOpponent();
		opp.effectX = originX;
		opp.effectY = currentY;
		opp.state = 31;

		if (recording) {
			output.write(10);
			output.write(strikeMode);
			output.write(startCol);
			// The target is recorded as a row, while handleMessage converts back to pixels with
			// rowToY.
			output.write(game.yToRow(targetPixelY));
		}
	}

	/**
	 * Moves an in-flight strike on by one turn. A positive cooldown or no strike just counts down
	 * and writes the turn header.
	 */
	public void advance() {
		strikeAdvanced = true;
		if (cooldown > 0 || mode < 0) {
			cooldown--;
			flushOutput();
			return;
		}

		int targetRow = game.yToRow(targetPixelY);
		stopRow = currentRow + 8 * direction;
		// At the target row, the strike repeats its checks for up to maxMoves[mode] turns; mode 0
		// reveals a wider radius each time (4 + moveCount). Once those are used, it reverses and
		// heads for the row just past its starting edge.
		if (targetRow == currentRow) {
			moveCount++;
			if (moveCount <= maxMoves[mode]) {
				game.centerOn(game.colToX(startCol), game.rowToY(currentRow));
				if (mode == 0) reveal(startCol, currentRow, 4 + moveCount);
				enterNewRow();
				flushOutput();
				return;
			}

			if (currentRow < 0 || currentRow >= game.mapHeight) {
				mode = -1;
				flushOutput();
				return;
			}

			if (enterNewRow()) flushOutput();

			if (direction > 0) targetPixelY = game.rowToY(-1);
			else targetPixelY = game.rowToY(game.mapHeight);

			direction = -direction;
			stopRow = currentRow + 8 * direction;
			game.centerOn(game.colToX(startCol), game.rowToY(currentRow));

			if (state != 10) return;
		}

		// Starts the flight animation in state 24, with the camera centred halfway along the next
		// eight rows.
		if (mode >= 0) {
			game.centerOn(originX, game.rowToY(currentRow + 8 * direction / 2));
			game.cursorMode = 0;
			state = 24;
		}
	}

	/**
	 * Compares the squared pixel distance between the two strikes against range. On a hit, this
	 * side shows the opponent's effect and the opponent's strike retreats.
	 */
	public boolean tryHit(int range) {
		Player2 opp = getOpponent();
		if (opp.mode < 0) return false;

		int dx = originX - opp.originX;
		int dy = currentY - opp.currentY;

		if (dx * dx + dy * dy < range) {
			beginEffect(opp.mode, opp.originX, opp.currentY);
			opp.beginRetreat();
			game.showMessage(171 + effectType, 146, 0, true);
			return true;
		}
		return false;
	}

	public boolean checkShotDown(int tileX, int tileY) {
		Player2 opp = getOpponent();
		for (int i = opp.firstUnitIndex; i < opp.firstUnitIndex + opp.unitCount; i++) {
			if (game.units[i].dead || game.units[i].unitClass != 2) continue;
			// Distance is compared with attackRange squared over 4. With attackRange 6 the limit
			// is 36 / 4 = 9, so only class-2 units within half their attack range shoot the strike
			// down.
			if (game.units[i].distanceSquared(tileX, tileY) <= game.units[i].attackRange * game.units[i].attackRange / 4) {
				game.units[i].faceTowards(game.xToCol(originX), game.yToRow(currentY));
				fog[game.units[i].tileX][game.units[i].tileY] = 0;
				game.centerOn(game.units[i].pixelX, game.units[i].pixelY);
				opp.beginEffect(mode, originX, currentY);
				beginRetreat();
				game.showMessage(175 + effectType, 146, 0, true);
				return true;
			}
		}
		return false;
	}

	public void resetCooldown() {
		cooldown = 4;
		// 4 turns, or 4 / 2 = 2 with upgrade 3.
		if (upgrades[3] != 0) cooldown /= 2;
	}

	public void beginEffect(int effectMode, int tileX, int tileY) {
		state = 26;
		effectType = effectMode;
		effectX = tileX;
		effectY = tileY;
		// Restarts the opponent's cooldown, not this side's.
		getOpponent().resetCooldown();
		scrolling = true;
	}

	public void beginRetreat() {
		effectType = mode;
		effectX = originX;
		effectY = currentY;
		state = 23;
		mode = -1;
		resetCooldown();
		scrolling = true;
	}

	/**
	 * Puts the chosen unit, or the next ready one if it is dead, at firstUnitIndex. Each later
	 * position i + 1 then takes the living unit nearest to unit i. Dead units are never picked, so
	 * they drift toward the end of the range.
	 */
	public void reorderUnits(int startIdx) {
		if (game.units[startIdx].dead) startIdx = nextReadyUnit(startIdx);
		if (startIdx < 0) return;

		if (startIdx != firstUnitIndex) {
			Unit swapped = game.units[firstUnitIndex];
			game.units[firstUnitIndex] = game.units[startIdx];
			game.units[startIdx] = swapped;
		}

		// order the remaining units by nearest neighbour
		for (int i = firstUnitIndex; i < firstUnitIndex + unitCount - 1; i++) {
			int best = Integer.MAX_VALUE;
			int idx = -1;
			for (int j = i + 1; j < firstUnitIndex + unitCount; j++) {
				if (game.units[j].dead) continue;
				int distance = game.units[i].distanceSquared(game.units[j].tileX, game.units[j].tileY);
				if (distance < best) {
					best = distance;
					idx = j;
				}
			}
			if (idx < 0) break;
			Unit swapped = game.units[i + 1];
			game.units[i + 1] = game.units[idx];
			game.units[idx] = swapped;
		}
	}

	/**
	 * Only live units whose canHandleMines is true can reveal opponent slots, and only on cells
	 * this side has already seen within sightRadius.
	 */
	public void detectMines(Unit unit) {
		if (unit.dead || !unit.canHandleMines()) return;

		Player2 opp = getOpponent();
		for (int i = 0; i < 20; i++) {
			if (opp.slotFree[i]) continue;
			byte tx = opp.positions[i][0];
			byte ty = opp.positions[i][1];
			if (fog[tx][ty] != 0) continue;
			if (unit.distanceSquared(tx, ty) <= unit.sightRadius * unit.sightRadius)
				opp.slotMarked[i] = true;
		}
	}

	public void detectAllMines() {
		for (int i = firstUnitIndex; i < firstUnitIndex + unitCount; i++)
			detectMines(game.units[i]);
	}
	public boolean selectAt(int col, int row) {
		for (int i = firstUnitIndex; i < firstUnitIndex + unitCount; i++) {
			if (game.units[i].tileX == col && game.units[i].tileY == row && !game.units[i].dead) {
				// Selecting the already selected unit marks it done (ready = false) and clears the
				// selection.
				if (i == selectedIndex) {
					game.units[i].ready = false;
					deselect();
					game.updateView();
					return true;
				}
				selectAndFocus(i);
				return true;
			}
		}
		return false;
	}

	public void scrollToUnit(int index) {
		stopScrolling();
		if (selectedIndex >= 0) {
			game.centerOn(game.units[index].pixelX, game.units[index].pixelY);
			scrolling = true;
		}
		game.updateView();
	}

	/**
	 * With nothing selected, the ready unit nearest the cursor is found, and idx is moved one back
	 * so that nextReadyUnit, which steps first, lands on it. Otherwise a selected unit short of
	 * action points is marked done, unless help mode 2 is active.
	 */
	public void chooseNext() {
		int idx = selectedIndex;
		if (idx < 0) {
			int best = Integer.MAX_VALUE;
			for (int i = firstUnitIndex; i < firstUnitIndex + unitCount; i++) {
				if (game.units[i].dead || !game.units[i].ready) continue;
				int distance = game.units[i].distanceSquared(game.xToCol(game.cursorX), game.yToRow(game.cursorY));
				if (distance < best) {
					best = distance;
					idx = i;
				}
			}
			--idx;
		}
		else if (idx >= 0 && game.units[idx].actionPoints < game.units[idx].actionCost && (!game.helpActive || game.helpMode != 2))
			game.units[idx].ready = false;

		game.clearHighlights();
		scrolling = true;
		selectedIndex = nextReadyUnit(idx);
		game.updateView();
		game.cursorMode = 1;
	}

	/**
	 * Scans circularly from the unit after startIdx, looking at each of the unitCount slots at
	 * most once, and returns -1 when none is ready. For units 4 to 7 and a start of 7, it checks
	 * 4, 5, 6 and then 7.
	 */
	public int nextReadyUnit(int startIdx) {
		int i = startIdx;
		int count = 0;
		if (i < firstUnitIndex || i >= unitCount + firstUnitIndex) i = firstUnitIndex - 1;

		while (true) {
			if (count++ >= unitCount) return -1;

			i++;
			if (i >= unitCount + firstUnitIndex) i = firstUnitIndex;

			if (game.units[i].dead) continue;

			if (game.units[i].ready) return i;
		}
	}

	public void handleKeys(short keys) {
		if (replaying) {
			// During replay, key bit 0x40 only sets cancelled, which makes drag and turn
			// animations snap to their end.
			if ((keys & 0x40) != 0) { cancelled = true; game.pendingKey = 57; }
			return;
		}

		if (scrolling) return;

		int col = game.cursorCol();
		int row = game.cursorRow();

		// Only key bit 0x10 acts, and not while help mode 2 is shown or the camera is scrolling.
		if ((game.helpActive && game.helpMode == 2) || (keys & 0x10) == 0 || scrolling) return;

		switch (state) {
			case 10:
				if (selectAt(col, row)) { game.updateView(); return; }

				if (selectedIndex >= 0) {
					Unit selected = game.units[selectedIndex];
					game.ignoreFog = true;
					Unit occupant = game.unitAt(col, row);
					game.ignoreFog = false;

					if (occupant == null) {
						// An unreachable empty cell only turns the unit to face it. A reachable
						// one starts a path move, with a sound for unit classes other than 0 and
						// 2.
						if (game.reachAt(col, row) == -1) {
							activeUnit = selected;
							moveToward(activeUnit.computeDirection(col, row));
							game.clearHighlights();
							nextState = 10;
						}
						else {
							activeUnit = selected;
							commitStep(col, row);
							switch (selected.unitClass) {
								case 0:
								case 2:
									break;

								default:
									game.playSound(9);
									break;
							}
						}
					}
					else {
						Player2 opp = getOpponent();
						for (int i = opp.firstUnitIndex; i < opp.firstUnitIndex + opp.unitCount; i++) {
							// Only enemies on cells this side has seen can be targeted. An enemy
							// out of attack reach just makes the unit face it.
							if (fog[game.units[i].tileX][game.units[i].tileY] != 0) continue;
							if (game.units[i].tileX != col || game.units[i].tileY != row || game.units[i].dead) continue;
							activeUnit = selected;
							targetUnit = game.units[i];
							if (!game.units[i].dead && selected.canAttack(game.units[i])) beginAttack();
							else moveToward(activeUnit.directionTo(targetUnit));
						}
					}
				}
				break;

			case 17:
				// States 17 to 20 wait for a target cell. An invalid choice falls back to a plain
				// click, which reselects a unit or deselects and then goes idle.
				if (activeUnit.canLayMineAt(col, row)) setTarget(27, col, row);
				else clickAt(col, row);
				break;

			case 18:
				if (activeUnit.canClearMineAt(col, row)) setTarget(28, col, row);
				else clickAt(col, row);
				break;

			case 20:
				targetUnit = game.unitAt(col, row);
				if (targetUnit == null) {
					clickAt(col, row);
					break;
				}
				if (activeUnit.canHealTile(targetUnit.tileX, targetUnit.tileY)) {
					labelTimer = 15;
					setTarget(21, col, row);
				}
				else clickAt(col, row);
				break;

			case 19:
				if (activeUnit.canAttackTile(col, row)) setTarget(29, col, row);
				else clickAt(col, row);
				break;

			case 11:
				cancelled = true;
				break;
		}
	}

	public void clickAt(int col, int row) {
		if (!selectAt(col, row)) deselect();
		returnToIdle();
	}

	public void commitStep(int col, int row) {
		game.buildPath(col, row);
		// The highest path entry is dropped before walking. If no steps remain, nothing starts and
		// the state stays unchanged.
		--game.pathIndex;
		if (game.pathIndex >= 0) {
			moveToward(activeUnit.computeDirection(game.path[game.pathIndex][0], game.path[game.pathIndex][1]));
			nextState = 10;
		}
	}

	public void finishSelection(boolean advance) {
		game.clearHighlights();
		if (selectedIndex >= 0) {
			game.selectUnit(game.units[selectedIndex]);

			// no moves left when all four neighbours are out of reach
			if (activeUnit.actionCost > activeUnit.actionPoints
					&& game.reachAt(activeUnit.tileX - 1, activeUnit.tileY) == -1
					&& game.reachAt(activeUnit.tileX + 1, activeUnit.tileY) == -1
					&& game.reachAt(activeUnit.tileX, activeUnit.tileY - 1) == -1
					&& game.reachAt(activeUnit.tileX, activeUnit.tileY + 1) == -1)
				activeUnit.ready = false;
		}

		game.pathIndex = -1;
		game.updateView();
		// During replay, cancelled stays set, so the rest of the replay keeps snapping animations.
		if (!replaying) cancelled = false;
	}

	/**
	 * State 11 performs the turn, and any path walk, before handing control to nextState.
	 */
	public void moveToward(int direction) {
		activeUnit.turnTo(direction);
		state = 11;
		game.cursorMode = 0;
	}

	public void setState(Unit unit, int newState) {
		state = newState;
		activeUnit = unit;
	}

	/**
	 * Draws a dark copy and then a light copy one pixel down and right. The text sits 15 pixels
	 * above labelY at labelTimer 15 and 30 pixels above it at 0.
	 */
	public void drawLabel(Graphics g) {
		g.setColor(0x303000);
		int x = labelX - game.viewX;
		int y = labelY - 30 + labelTimer - game.viewY;
		g.drawString(labelText.toString(), x, y, 0);
		g.setColor(0xFFFF80);
		g.drawString(labelText.toString(), x + 1, y + 1, 0);
	}
	public int countdown = 0;
	public void draw(Graphics g, Image[] sprites) {
		g.setClip(0, 0, 176, 208);
		switch (state) {
			case 11:
				if (side == game.localSide && activeUnit.dragging && activeUnit.unitClass != 0 && activeUnit.unitClass != 2) {
					Image img = sprites[128 + animFrame % 3];
					// Draws the cycling sprite one tile behind the unit along its facing, centred
					// by adding 16 to the tile corner.
					int x = activeUnit.pixelX - game.viewX - Unit.DIRECTIONS[activeUnit.direction][0] * 32 + 16;
					int y = activeUnit.pixelY - game.viewY - Unit.DIRECTIONS[activeUnit.direction][1] * 32 + 16;
					g.drawImage(img, x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;

			case 13:
				// Falls through into state 12's drawing only when the counterattacker can reach
				// its target.
				if (!activeUnit.canAttack(targetUnit)) break;

			case 12:
				// With countdown at -1, this shows sprite 119 + 4 % 3 = 120.
				g.drawImage(sprites[119 + (countdown + 5) % 3], game.screenX(activeUnit.tileX + Unit.DIRECTIONS[activeUnit.direction][0]),
						game.screenY(activeUnit.tileY + Unit.DIRECTIONS[activeUnit.direction][1]), 0);
				break;

			case 14:
			case 21:
				drawLabel(g);
				break;

			case 16:
				g.drawImage(sprites[116 + frame % 3], game.screenX(targetUnit.tileX) + 16, game.screenY(targetUnit.tileY) + 16, Graphics.VCENTER | Graphics.HCENTER);
				break;

			case 22:
				for (int i = 0; i < targetCount; i++) {
					if (hitCounts[i] <= 0 || hitCounts[i] >= 12) continue;
					g.drawImage(sprites[116 + hitCounts[i] % 3],
							game.screenX(targets[i][0]) + 16, game.screenY(targets[i][1]) + 16, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;

			case 30:
				if (labelTimer >= 0) drawLabel(g);
				if (frame >= 0) g.drawImage(sprites[116 + frame % 3], game.screenX(markX) + 16, game.screenY(markY) + 16, Graphics.VCENTER | Graphics.HCENTER);
				break;

			case 32:
				game.drawWaitIcon(g, 88, 104);
				break;

			case 33:
				if (scrolling || side != game.localSide) break;
				game.drawWaitIcon(g, 88, 104);
				break;

			default:
				break;
		}
	}

	/**
	 * Clears fog in a diamond of Manhattan radius depth, and stops at cells where isOpen is false.
	 * isOpen must reject out-of-map cells, because fog is indexed right after the check. Cells
	 * reached by several routes are visited again, so the number of calls grows about fourfold per
	 * level.
	 */
	public void reveal(int col, int row, int depth) {
		if (depth >= 0 && game.isOpen(col, row)) {
			fog[col][row] = 0;
			depth--;
			reveal(col - 1, row, depth);
			reveal(col + 1, row, depth);
			reveal(col, row - 1, depth);
			reveal(col, row + 1, depth);
		}
	}

	public Player2 getOpponent() {
		// Assumes exactly two players: whichever of the two entries is not this one.
		if (game.players[0] != this) return game.players[0];
		return game.players[1];
	}

	public boolean resolveDrop() {
		reveal(game.xToCol(activeUnit.pixelX), game.yToRow(activeUnit.pixelY), activeUnit.sightRadius);
		detectMines(activeUnit);
		int col = activeUnit.tileX;
		int row = activeUnit.tileY;

		// Checks each side's own view, so a mark from either side at the cell triggers, even one
		// this side cannot see.
		if (hasOwnMarkAt(col, row) || getOpponent().hasOwnMarkAt(col, row)) {
			triggerMine(col, row);
			removeMarkAt(col, row);
			return true;
		}

		absorbNeutrals(activeUnit);
		int i = game.pathIndex - 1;
		// Returns true (stop moving) when the next path cell is occupied, and false when the path
		// ends here.
		if (i < 0 || game.unitAt(game.path[i][0], game.path[i][1]) == null) return false;
		return true;
	}

	public void removeUnit(Unit unit) {
		if (unit.unitClass == 0) game.playSound(11);
		else game.playSound(8);
		if (selectedIndex >= 0 && unit == game.units[selectedIndex]) deselect();
		unit.kill();
	}

	/**
	 * Neutral units occupy game.units from neutralStart to unitCount. Each one within one tile in
	 * both axes is moved to the end of this side's range by shifting the entries in between up one
	 * place. If this side's range starts at 0, the opponent's range follows it and shifts by one
	 * as well.
	 */
	public void absorbNeutrals(Unit unit) {
		Unit selected = null;
		if (selectedIndex >= 0) selected = game.units[selectedIndex];

		// neutral units next to the unit join this side
		for (int i = game.neutralStart; i < game.unitCount; i++) {
			if (Math.abs(game.units[i].tileX - unit.tileX) > 1 || Math.abs(game.units[i].tileY - unit.tileY) > 1) continue;
			Unit neutral = game.units[i];
			int j;
			for (j = i - 1; j >= firstUnitIndex + unitCount; j--)
				game.units[j + 1] = game.units[j];

			neutral.owner = unit.owner;
			neutral.actionPoints = 0;
			game.units[firstUnitIndex + unitCount] = neutral;
			Player2 opp = getOpponent();
			if (firstUnitIndex == 0) {
				opp.firstUnitIndex++;
				opp.deselect();
			}
			unitCount++;
			game.neutralStart++;
		}

		// Units shifted in the array, so the selection is found again by id.
		if (selectedIndex >= 0) selectedIndex = game.unitIndex(selected.id);
	}

	public void endTurn() {
		if (recording) output.write(14);
		scrolling = false;
		game.nextTurn();
	}

	public void stopScrolling() {
		game.centerOn(game.clampViewX(game.cursorX), game.clampViewY(game.cursorY));
		scrolling = false;
		game.scrollSpeedX = 0;
		game.scrollSpeedY = 0;
	}

	/**
	 * Prepares this side's turn and returns the selected index. During replay, it reads the turn
	 * header byte and replays the first event when the byte is nonzero. Recording restarts output
	 * empty for the turn. An effect state left from the opponent's turn is kept and scrolled to;
	 * otherwise the side goes idle and its strike advances.
	 */
	public int begin() {
		cancelled = false;
		if (upgrades[7] != 0) unlocked[1] = true;
		if (upgrades[4] != 0) unlocked[0] = true;

		targetCount = 6;
		if (upgrades[8] != 0) targetCount += 3;

		animFrame = 0;
		strikeAdvanced = false;
		for (int i = firstUnitIndex; i < firstUnitIndex + unitCount; i++) game.units[i].startTurn();

		if (selectedIndex < 0) reorderUnits(firstUnitIndex);
		else reorderUnits(selectedIndex);

		selectedIndex = firstUnitIndex;
		game.clearHighlights();
		if (game.units[firstUnitIndex].dead) deselect();

		detectAllMines();
		scrollToUnit(selectedIndex);

		if (replaying) {
			byte count = (byte) input.read();
			if (count != 0) readMessage();
		}

		if (recording) output.reset();
		hasPending = false;
		needFlush = true;
		if (!replaying && (state == 23 || state == 26 || state == 31))
			scrolling = true;
		else { state = 10; advance(); }

		return selectedIndex;
	}
	public void returnToIdle() {
		game.cursorMode = 1;
		scrolling = true;
		state = 10;
	}

	public void startDeathEffect(Unit unit) {
		if (unit.unitClass == 0) nextState = 10;
		else {
			frame = 10;
			nextState = 16;
			markX = unit.tileX;
			markY = unit.tileY;
		}
		game.cursorMode = 0;
	}

	/**
	 * Codes 6 and 7 are recorded here. Heal and mark clearing are recorded after they resolve, as
	 * codes 8 and 5.
	 */
	public void setTarget(int action, int col, int row){
		targetX = col;
		targetY = row;
		moveToward(activeUnit.computeDirection(col, row));
		nextState = action;

		if (recording) {
			int code = 0;
			if (nextState == 27) code = 6;
			else if (nextState == 29) code = 7;
			if (code != 0) {
				output.write(code);
				output.write(activeUnit.id);
				output.write(col);
				output.write(row);
			}
		}
	}

	public void selectAndFocus(int idx) {
		game.clearHighlights();
		// reorderUnits moves idx to the front of the range, which is why the selection becomes
		// firstUnitIndex.
		reorderUnits(idx);
		selectedIndex = firstUnitIndex;
		if (selectedIndex >= 0) game.selectUnit(game.units[selectedIndex]);
		game.updateView();
	}

	public void deselect() {
		selectedIndex = -1;
		game.clearHighlights();
		game.updateView();
	}

	public void decodeUpgrades() {
		// Bit i of upgradeBits becomes upgrades[i]; for example, 0b1001 turns on upgrades 0 and 3.
		for (int i = 0; i < 10; i++) upgrades[i] = (byte) ((upgradeBits >> i) & 1);
	}

	/**
	 * State 11 turns the unit toward the target and then hands over to state 12, which resolves
	 * the attack.
	 */
	public void beginAttack() {
		game.clearHighlights();
		moveToward(activeUnit.directionTo(targetUnit));
		game.cursorMode = 2;
		nextState = 12;
	}

}
