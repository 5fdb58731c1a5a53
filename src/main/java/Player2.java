import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {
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
	public static final short[] prices = new short[]{750, 750, 750, 750, 750, 750, 750, 1000, 1000, 1500};
	public static final byte[] spriteOffsets = new byte[]{-1, 0, -1, 2, -1, 4, -1, 6, 6, -1};
	public static final int[] spriteIds = new int[]{-1, 116, -1, 118, 119, 120, -1, 122, 123, -1};
	public static final int[] maxMoves = new int[]{1, 3, 0};
	public static final StringBuffer labelText = new StringBuffer(5);
	// number of argument bytes following each message code
	public static final int[] argCounts = new int[]{0, 0, 1, 3, 2, 4, 3, 3, 2, 4, 3, 1, 1, 2, 0};
	public static GameCanvas game;
	public byte[][] modifiers = new byte[9][4];
	public byte[] upgrades = new byte[10];
	public short upgradeBits;
	public byte[][] positions = new byte[20][2];
	public int targetX;
	public int targetY;
	public int markX;
	public int markY;
	public int elapsed;
	public boolean pendingMove;
	public int firstCell;
	public int cellCount;
	public int selectedCell;
	public short side;
	public int nextState;
	public int state;
	public byte[] message = new byte[20];
	public void addBonus() {
		int i, remaining = 0;
		for (i = firstCell; i < firstCell + cellCount; i++)
			if (!game.units[i].dead) remaining++;
		elapsed += (50 + (50 * remaining) / cellCount) * 600 / 100;
	}
	public boolean[] slotFree = new boolean[20], slotMarked = new boolean[20];
	public boolean redraw = false ;
	public Unit activeCell;
	public byte[][] reach = null;
	public int frame;
	public long lastTick;
	public boolean[] unlocked = {true, true, true};
	public int moveCount;
	public int mode = -1;
	public int effectType;
	public int startCol;
	public int col;
	public int originX;
	public int row;
	public int startCell;
	public int endCell;
	public int stepSize = 6;
	public int direction;
	public int effectX;
	public int effectY;
	public long delayMillis = 5000L;
	public long deadline;
	public byte[][] targets;
	public int[] hitCounts;
	public int targetCount;
	public int cooldown;
	public int lastCol;
	public boolean busy;
	public boolean paused;
	public boolean cancelled;
	public boolean updated;
	public boolean needsSync;
	public boolean hasPending;
	public boolean recording;
	public boolean needFlush;
	public ByteArrayInputStream input;
	public ByteArrayOutputStream output;
	public void handleMessage(byte[] msg) {
		updated = true;
		switch (msg[0]) {
			case 14:
				endTurn();
				state = 10;
				break;

			case 10:
				prepare(game.colToX(msg[2]), game.rowToY(msg[3]), msg[1]);
				if (state != 22) state = 10;
				break;

			case 2:
				focusCell();
				state = 10;
				break;

			case 4:
				focusCell();
				targetCell = game.units[game.unitIndex(msg[2])];
				redraw = true;
				beginMove();
				break;

			case 6:
				focusCell();
				setTarget(27, msg[2], msg[3]);
				break;

			case 7:
				focusCell();
				setTarget(29, msg[2], msg[3]);
				break;

			case 5:
				focusCell();
				setTarget(28, msg[2], msg[3]);
				damage = msg[4] & 255;
				break;

			case 8:
				focusCell();
				targetCell = game.units[game.unitIndex(msg[2])];
				setTarget(21, targetCell.tileX, targetCell.tileY);
				break;

			case 13:
				focusCell();
				moveToward(msg[2]);
				nextState = 10;
				break;

			case 3:
			case 9:
				focusCell();
				damage = msg[4] & 255;
				commitStep(msg[2], msg[3]);
				break;

			case 11:
				dice = msg[1];
				needsSync = true;
				state = 10;
				break;

			case 12:
				targetCount = msg[1];
				for (int i = 0; i < targetCount; i++) {
					targets[i][0] = msg[i * 2 + 2];
					targets[i][1] = msg[i * 2 + 3];
				}
				needsSync = true;
				state = 10;
				break;
			case 0:
			case 1:
				state = 10;
				break;
		}
	}

	public void readMessage() {
		int code = input.read();
		if (code < 0 || code >= argCounts.length) return;
		message[0] = (byte) code;
		for (int i = 0; i < argCounts[message[0]]; i++)
			message[i + 1] = (byte) input.read();

		if (message[0] == 12) {
			if (message[1] < 0 || message[1] > targets.length) return;
			for (int i = 0; i < message[1]; i++) {
				message[i * 2 + 2] = (byte) input.read();
				message[i * 2 + 3] = (byte) input.read();
			}
		}
		handleMessage(message);
	}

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

		if (msg[5] != 0) {
			for (i = 0; i < 4; i++) {
				modifiers[5][i] -= 20;
				modifiers[6][i] -= 20;
				modifiers[7][i] -= 20;
			}
		}
	}

	public Player2() {
		game = GameCanvas.instance;
		targets = new byte[9][2];
		hitCounts = new int[9];
		reach = new byte[20][20];
		output = new ByteArrayOutputStream(305);
		needsSync = false;

		input = new ByteArrayInputStream(game.network.responseBuffer.data);
		reset();
	}

	public int damage;
	public int dice;
	public void reset() {
		for (int i = 0; i < 10; i++)
			upgrades[i] = 0;
		upgradeBits = 0;
		elapsed = 0;
	}

	public void start(int firstCellIndex, int numCells, short side, boolean reset) {
		this.side = side;
		firstCell = firstCellIndex;
		cellCount = numCells;
		selectedCell = firstCellIndex;
		state = 10;

		for (int i = 0; i < 20; i++) {
			slotFree[i] = true;
			slotMarked[i] = false;
		}
		for (int row = 0; row < game.mapWidth; row++)
			for (int col = 0; col < game.mapHeight; col++)
				reach[row][col] = 1;

		mode = -1;
		effectType = -1;
		cooldown = 0;
		paused = false;
		recording = false;

		if (reset) reset();
	}

	public void reserveSlot(int row, int col) {
		int i = 0;
		for (i = 0; i < 20; i++) {
			if (slotFree[i]) break;
		}
		if (i < 20) {
			slotFree[i] = false;
			positions[i][0] = (byte) row;
			positions[i][1] = (byte) col;
		}
	}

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

	public void focusCell() {
		int idx = game.unitIndex(message[1]);
		Unit unit = game.units[idx];
		game.centerOn(unit.pixelX, unit.pixelY);
		activeCell = unit;
		selectAndFocus(idx);
	}

	public void releaseSlot(Player2 owner, int row, int col) {
		for (int i = 0; i < 20; i++)
			if (!owner.slotFree[i] && owner.positions[i][0] == row && owner.positions[i][1] == col) {
				owner.slotFree[i] = true;
				owner.slotMarked[i] = false;
				break;
			}
	}

	public void removeMarkAt(int row, int col) {
		Player2 opp = getOpponent();
		releaseSlot(this, row, col);
		releaseSlot(opp, row, col);
	}

	public boolean isHitAt(int row, int col) { return hasMarkAt(row, col, side); }

	public boolean hasMarkAt(int row, int col, int owner) {
		for (int i = 0; i < 20; i++) {
			if (slotFree[i]) continue;
			if (row == positions[i][0] && col == positions[i][1] && (owner == side || slotMarked[i]))
				return true;
		}
		return false;
	}

	public boolean advanceTurn() {
		int endColTile = game.yToRow(endCell);

		if (tryCapture(startCol, col)) return true;

		Player2 opp = getOpponent();
		if (opp.mode == 1) {
			int marks = dice;
			if (!needsSync) marks = GameCanvas.randomInt(2);
			else needsSync = false;
			if (recording) {
				hasPending = true;
				message[0] = 11;
				message[1] = (byte) marks;
			}
			if ((mode != 1 || marks == 1) && opp.tryHit(0x4000)) return true;
		}

		if (mode == 0) floodMark(startCol, col, 4);
		else if (mode == 1 && tryHit(0x4000)) return true;

		if (endColTile == col) return spawnFollowers();
		return col != lastCol;
	}

	public Unit targetCell;
	public void showScore() {
		labelTimer = 15;
		labelX = targetCell.pixelX;
		labelY = targetCell.pixelY + 10;
		if (labelY < 15) labelY = 15;

		amount = (25 * activeCell.cooldown) / activeCell.reloadTime;
		if (upgrades[3] != 0) amount += amount >> 1;
		amount = activeCell.restoreHp(targetCell, amount);


		game.playSound(6);
		game.clearHighlights();

		labelText.delete(0, labelText.length());
		labelText.append('+');
		labelText.append(amount);
	}

	public int amount;
	public void beginCapture(int row, int col) {
		game.showHit(row, col);
		targetCell = activeCell;
		labelX = targetCell.pixelX;
		labelY = targetCell.pixelY + 10;
		if (labelY < 15) labelY = 15;
		labelTimer = 15;

		if (!updated) amount = 20 + GameCanvas.randomInt(20);
		else amount = damage;
		targetCell.hp -= amount;
		if (targetCell.hp <= 0) {
			removeCell(targetCell);
			deselect();
		}

		frame = 10;
		markX = activeCell.tileX;
		markY = activeCell.tileY;
		state = 30;
		nextState = 30;

		labelText.delete(0, labelText.length());
		labelText.append(amount);

		game.playSound(8);
	}

	public boolean spawnFollowers() {
		if (mode != 2 || !pendingMove || col < 0 || col >= game.mapHeight) return false;

		pendingMove = false;
		game.centerOn(game.colToX(startCol), game.rowToY(col));
		game.playSound(8);

		state = 22;
		floodMark(startCol, col, 4);

		if (recording) {
			hasPending = true;
			message[0] = 12;
			message[1] = (byte) targetCount;
		}

		for (int i = 0; i < targetCount; i++) {
			if (!needsSync) {
				targets[i][0] = (byte) game.clampCol(startCol + GameCanvas.randomInt(4) - 2);
				targets[i][1] = (byte) game.clampRow(col + GameCanvas.randomInt(4) - 2);

			}
			if (recording) {
				message[2 + i * 2] = targets[i][0];
				message[3 + i * 2] = targets[i][1];
			}
			hitCounts[i] = 12 + i;
			removeMarkAt(targets[i][0], targets[i][1]);
		}

		needsSync = false;
		return true;
	}

	public int labelY;
	public int labelX;
	public int labelTimer;
	public void finishAttack() {
		amount = activeCell.damageTo(targetCell);
		activeCell.takeDamage(targetCell, amount);
		labelX = targetCell.pixelX;
		labelY = targetCell.pixelY + 10;
		if (labelY < 15) labelY = 15;
		labelTimer = 15;

		switch (activeCell.terrain) {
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

		if (targetCell.hp <= 0) setAttackTarget(targetCell);
		activeCell.alive = false;

		labelText.delete(0, labelText.length());
		labelText.append(amount);
		state = 14;
	}

	public int animFrame = 0;
	public void update() {
		switch (state) {
			case 11:
				animFrame++;
				if (redraw && 12 == nextState) {
					if (!game.scrollToward(targetCell.tileX, targetCell.tileY, 10)) break;
					clearSelection();
				}

				if (activeCell.dragging) {
					if (cancelled) {
						activeCell.placeAt(activeCell.targetX, activeCell.targetY);
						activeCell.dragging = false;
					}
					else activeCell.updateDrag();

					game.centerOn(activeCell.pixelX, activeCell.pixelY);

					if (!activeCell.dragging) {
						activeCell.cooldown = game.terrainCost[game.path[game.pathIndex][0]][game.path[game.pathIndex][1]];
						boolean flag = resolveDrop();
						game.pathIndex--;
						if (game.pathIndex >= 0 && !flag)
							activeCell.turnTo(activeCell.computeDirection(game.path[game.pathIndex][0], game.path[game.pathIndex][1]));
						else {
							state = nextState;
							finishSelection(flag);
							if (recording) {
								switch (state) {
									case 10:
										output.write(3);
										output.write(activeCell.kind);
										output.write(game.path[0][0]);
										output.write(game.path[0][1]);
										break;

									case 30:
										output.write(9);
										output.write(activeCell.kind);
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

				if (activeCell.turning) {
					if (cancelled) {
						activeCell.setDirection(activeCell.turnTarget);
						activeCell.turning = false;
					}
					else activeCell.updateTurn();
				}
				else if (!activeCell.dragging && state == 11) {
					if (game.pathIndex >= 0) activeCell.startDrag(game.colToX(game.path[game.pathIndex][0]), game.rowToY(game.path[game.pathIndex][1]));
					else {
						state = nextState;
						if (nextState == 21) showScore();
						if (recording) {
							switch (state) {
								case 10:
									output.write(13);
									output.write(activeCell.kind);
									output.write(activeCell.direction);
									break;
								case 21:
									output.write(8);
									output.write(activeCell.kind);
									output.write(targetCell.kind);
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
				if (countdown < 0) countdown = 3;
				else if (--countdown >= 0) break;
				countdown = -1;

				game.players[targetCell.owner].reach[activeCell.tileX][activeCell.tileY] = 0;
				finishAttack();
				if (recording) {
					output.write(4);
					output.write(activeCell.kind);
					output.write(targetCell.kind);
				}

				if (targetCell.dead || !targetCell.canAttack(activeCell)) {
					if (nextState != 16) nextState = 10;
				}
				else nextState = 13;
				break;

			case 13:
				if (countdown < 0) countdown = 3;
				else if (--countdown >= 0) break;
				countdown = -1;

				nextState = 10;
				finishAttack();
				break;

			case 22:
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
						removeCell(game.units[j]);
					}
				}

				if (remaining <= 0) {
					if (selectedCell < 0) {
						reorderCells(firstCell);
						selectedCell = firstCell;
						if (selectedCell >= 0 && game.units[selectedCell].dead)
							selectedCell = -1;
					}
					returnToIdle();
				}
				break;

			case 24:
				row += direction * stepSize;
				if (row / 32 != col) {
					col = game.yToRow(row);
					game.cursorMode = 0;
					if (!advanceTurn()) returnToIdle();
					if (col < 0 || col >= game.mapHeight) mode = -1;
				}
				if (state != 24) flushOutput();
				break;

			case 16:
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

			case 33:
				if (redraw) {
					if (game.scrollToward(game.xToCol(effectX), game.yToRow(effectY), 10)) {
						clearSelection();
						deadline = GameCanvas.now + delayMillis;
					}
				}
				else if (deadline < GameCanvas.now) {
					returnToIdle();
					if (!busy) advance();
				}
				break;

			case 14:
				if (--labelTimer <= 0) state = 15;
				break;

			case 21:
				if (--labelTimer <= 0) {
					activeCell.alive = false;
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
				if (redraw) {
					if (game.scrollToward(game.units[game.activeUnitIndex].tileX, game.units[game.activeUnitIndex].tileY, 10)) {
						clearSelection();
						game.updateView();
						state = 10;
					}
				}
				break;

			case 10:
				if (paused) state = 35;
				else {
					updated = false;
					if (redraw) {
						if (selectedCell < 0) clearSelection();
						else {
							Unit c = game.units[selectedCell];
							if (game.scrollToward(c.tileX, c.tileY, 10)) {
								clearSelection();
								game.selectUnit(c);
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
				activeCell.cooldown = 0;
				state = 10;
				deselect();
				activeCell.alive = false;
				break;

			case 28:
				removeMarkAt(targetX, targetY);
				activeCell.cooldown = 0;
				amount = 0;
				if (!activeCell.isAirborne()) beginCapture(targetX, targetY);
				else {
					state = 10;
					game.playSound(10);
				}
				if (recording) {
					output.write(5);
					output.write(activeCell.kind);
					output.write(targetX);
					output.write(targetY);
					output.write(amount);
				}
				deselect();
				activeCell.alive = false;
				break;

			case 29:
				activeCell.moveTo(targetX, targetY);
				game.playSound(6);
				activeCell.cooldown = 0;
				state = 10;
				deselect();
				activeCell.alive = false;
				break;

			case 32:
				if (deadline < GameCanvas.now) state = 14;
				break;

			case 15:
				if (targetCell.hp <= 0) {
					removeCell(targetCell);
				}

				switch (nextState) {
					default:
						return;
					case 10:
						returnToIdle();
						return;
					case 13:
						// counterattack: the target strikes back at the attacker
						Unit tempUnit = targetCell;
						targetCell = activeCell;
						activeCell = tempUnit;
						moveToward(activeCell.directionTo(targetCell));
						nextState = 13;
						return;
					case 16:
						state = nextState;
						return;
				}
		}
	}

	public void prepare(int startTileX, int endTileX, int chaosMode) {
		startCol = game.xToCol(startTileX);
		moveCount = 0;
		if (side == 0) {
			col = game.mapHeight - 1;
			direction = -1;
		}
		else {
			col = 0;
			direction = 1;
		}

		startCell = startTileX;
		endCell = endTileX;
		mode = chaosMode;

		pendingMove = true;
		originX = startCell;
		row = game.rowToY(col);

		Player2 opp = getOpponent();
		opp.effectX = originX;
		opp.effectY = row;
		opp.state = 31;

		if (recording) {
			output.write(10);
			output.write(chaosMode);
			output.write(startCol);
			output.write(game.yToRow(endCell));
		}
	}

	public void advance() {
		busy = true;
		if (cooldown > 0 || mode < 0) {
			cooldown--;
			flushOutput();
			return;
		}

		int endColTile = game.yToRow(endCell);
		lastCol = col + 8 * direction;
		if (endColTile == col) {
			moveCount++;
			if (moveCount <= maxMoves[mode]) {
				game.centerOn(game.colToX(startCol), game.rowToY(col));
				if (mode == 0) floodMark(startCol, col, 4 + moveCount);
				advanceTurn();
				flushOutput();
				return;
			}

			if (col < 0 || col >= game.mapHeight) {
				mode = -1;
				flushOutput();
				return;
			}

			if (advanceTurn()) flushOutput();

			if (direction > 0) endCell = game.rowToY(-1);
			else endCell = game.rowToY(game.mapHeight);

			direction = -direction;
			lastCol = col + 8 * direction;
			game.centerOn(game.colToX(startCol), game.rowToY(col));

			if (state != 10) return;
		}

		if (mode >= 0) {
			game.centerOn(originX, game.rowToY(col + 8 * direction / 2));
			game.cursorMode = 0;
			state = 24;
		}
	}

	public boolean tryHit(int range) {
		Player2 opp = getOpponent();
		if (opp.mode < 0) return false;

		int dx = originX - opp.originX;
		int dy = row - opp.row;

		if (dx * dx + dy * dy < range) {
			beginEffect(opp.mode, opp.originX, opp.row);
			opp.beginRetreat();
			game.showMessage(171 + effectType, 146, 0, true);
			return true;
		}
		return false;
	}

	public boolean tryCapture(int tileX, int tileY) {
		Player2 opp = getOpponent();
		for (int i = opp.firstCell; i < opp.firstCell + opp.cellCount; i++) {
			if (game.units[i].dead || game.units[i].terrain != 2) continue;
			if (game.units[i].distanceSquared(tileX, tileY) <= game.units[i].attackRange * game.units[i].attackRange / 4) {
				game.units[i].faceTowards(game.xToCol(originX), game.yToRow(row));
				reach[game.units[i].tileX][game.units[i].tileY] = 0;
				game.centerOn(game.units[i].pixelX, game.units[i].pixelY);
				opp.beginEffect(mode, originX, row);
				beginRetreat();
				game.showMessage(175 + effectType, 146, 0, true);
				return true;
			}
		}
		return false;
	}

	public void resetCooldown() {
		cooldown = 4;
		if (upgrades[3] != 0) cooldown /= 2;
	}

	public void beginEffect(int effectMode, int tileX, int tileY) {
		state = 26;
		effectType = effectMode;
		effectX = tileX;
		effectY = tileY;
		getOpponent().resetCooldown();
		redraw = true;
	}

	public void beginRetreat() {
		effectType = mode;
		effectX = originX;
		effectY = row;
		state = 23;
		mode = -1;
		resetCooldown();
		redraw = true;
	}

	public void reorderCells(int startIdx) {
		if (game.units[startIdx].dead) startIdx = nextActiveCell(startIdx);
		if (startIdx < 0) return;

		if (startIdx != firstCell) {
			Unit t = game.units[firstCell];
			game.units[firstCell] = game.units[startIdx];
			game.units[startIdx] = t;
		}

		// order the remaining cells by nearest neighbour
		for (int i = firstCell; i < firstCell + cellCount - 1; i++) {
			int best = Integer.MAX_VALUE;
			int idx = -1;
			for (int j = i + 1; j < firstCell + cellCount; j++) {
				if (game.units[j].dead) continue;
				int d = game.units[i].distanceSquared(game.units[j].tileX, game.units[j].tileY);
				if (d < best) {
					best = d;
					idx = j;
				}
			}
			if (idx < 0) break;
			Unit u = game.units[i + 1];
			game.units[i + 1] = game.units[idx];
			game.units[idx] = u;
		}
	}

	public void markReach(Unit unit) {
		if (unit.dead || !unit.isAirborne()) return;

		Player2 opp = getOpponent();
		for (int i = 0; i < 20; i++) {
			if (opp.slotFree[i]) continue;
			byte tx = opp.positions[i][0];
			byte ty = opp.positions[i][1];
			if (reach[tx][ty] != 0) continue;
			if (unit.distanceSquared(tx, ty) <= unit.moveCost * unit.moveCost)
				opp.slotMarked[i] = true;
		}
	}

	public void markAll() {
		for (int i = firstCell; i < firstCell + cellCount; i++)
			markReach(game.units[i]);
	}
	public boolean selectAt(int col, int row) {
		for (int i = firstCell; i < firstCell + cellCount; i++) {
			if (game.units[i].tileX == col && game.units[i].tileY == row && !game.units[i].dead) {
				if (i == selectedCell) {
					game.units[i].alive = false;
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

	public void setSelection(int index) {
		clearSelection();
		if (selectedCell >= 0) {
			game.centerOn(game.units[index].pixelX, game.units[index].pixelY);
			redraw = true;
		}
		game.updateView();
	}

	public void chooseNext() {
		int idx = selectedCell;
		if (idx < 0) {
			int best = 2147483647;
			for (int i = firstCell; i < firstCell + cellCount; i++) {
				if (game.units[i].dead || !game.units[i].alive) continue;
				int d = game.units[i].distanceSquared(game.xToCol(game.cursorX), game.yToRow(game.cursorY));
				if (d < best) {
					best = d;
					idx = i;
				}
			}
			--idx;
		}
		else if (idx >= 0 && game.units[idx].cooldown < game.units[idx].actionCost && (!game.helpActive || game.helpMode != 2))
			game.units[idx].alive = false;

		game.clearHighlights();
		redraw = true;
		selectedCell = nextActiveCell(idx);
		game.updateView();
		game.cursorMode = 1;
	}

	public int nextActiveCell(int startIdx) {
		int i = startIdx;
		int count = 0;
		if (i < firstCell || i >= cellCount + firstCell) i = firstCell - 1;

		while (true) {
			if (count++ >= cellCount) return -1;

			i++;
			if (i >= cellCount + firstCell) i = firstCell;

			if (game.units[i].dead) continue;

			if (game.units[i].alive) return i;
		}
	}

	public void handleKeys(short keys) {
		if (paused) {
			if ((keys & 0x40) != 0) { cancelled = true; game.pendingKey = 57; }
			return;
		}

		if (redraw) return;

		int col = game.cursorCol();
		int row = game.cursorRow();

		if ((game.helpActive && game.helpMode == 2) || (keys & 0x10) == 0 || redraw) return;

		switch (state) {
			case 10:
				if (selectAt(col, row)) { game.updateView(); return; }

				if (selectedCell >= 0) {
					Unit sl = game.units[selectedCell];
					game.ignoreFog = true;
					Unit hit = game.unitAt(col, row);
					game.ignoreFog = false;

					if (hit == null) {
						if (game.reachAt(col, row) == -1) {
							activeCell = sl;
							moveToward(activeCell.computeDirection(col, row));
							game.clearHighlights();
							nextState = 10;
						}
						else {
							activeCell = sl;
							commitStep(col, row);
							switch (sl.terrain) {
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
						for (int i = opp.firstCell; i < opp.firstCell + opp.cellCount; i++) {
							if (reach[game.units[i].tileX][game.units[i].tileY] != 0) continue;
							if (game.units[i].tileX != col || game.units[i].tileY != row || game.units[i].dead) continue;
							activeCell = sl;
							targetCell = game.units[i];
							if (!game.units[i].dead && sl.canAttack(game.units[i])) beginMove();
							else moveToward(activeCell.directionTo(targetCell));
						}
					}
				}
				break;

			case 17:
				if (activeCell.canFlyTo(col, row)) setTarget(27, col, row);
				else clickAt(col, row);
				break;

			case 18:
				if (activeCell.canMoveTo(col, row)) setTarget(28, col, row);
				else clickAt(col, row);
				break;

			case 20:
				targetCell = game.unitAt(col, row);
				if (targetCell == null) {
					clickAt(col, row);
					break;
				}
				if (activeCell.canCaptureTile(targetCell.tileX, targetCell.tileY)) {
					labelTimer = 15;
					setTarget(21, col, row);
				}
				else clickAt(col, row);
				break;

			case 19:
				if (activeCell.canAttackTile(col, row)) setTarget(29, col, row);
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
		--game.pathIndex;
		if (game.pathIndex >= 0) {
			moveToward(activeCell.computeDirection(game.path[game.pathIndex][0], game.path[game.pathIndex][1]));
			nextState = 10;
		}
	}

	public void finishSelection(boolean advance) {
		game.clearHighlights();
		if (selectedCell >= 0) {
			game.selectUnit(game.units[selectedCell]);

			// no moves left when all four neighbours are out of reach
			if (activeCell.actionCost > activeCell.cooldown
					&& game.reachAt(activeCell.tileX - 1, activeCell.tileY) == -1
					&& game.reachAt(activeCell.tileX + 1, activeCell.tileY) == -1
					&& game.reachAt(activeCell.tileX, activeCell.tileY - 1) == -1
					&& game.reachAt(activeCell.tileX, activeCell.tileY + 1) == -1)
				activeCell.alive = false;
		}

		game.pathIndex = -1;
		game.updateView();
		if (!paused) cancelled = false;
	}

	public void moveToward(int direction) {
		activeCell.turnTo(direction);
		state = 11;
		game.cursorMode = 0;
	}

	public void setState(Unit unit, int s) {
		state = s;
		activeCell = unit;
	}

	public void drawLabel(Graphics g) {
		g.setColor(0x303000);
		int col = labelX - game.viewX;
		int row = labelY - 30 + labelTimer - game.viewY;
		g.drawString(labelText.toString(), col, row, 0);
		g.setColor(0xFFFF80);
		g.drawString(labelText.toString(), col + 1, row + 1, 0);
	}
	public int countdown = 0;
	public void draw(Graphics g, Image[] sprites) {
		g.setClip(0, 0, 176, 208);
		switch (state) {
			case 11:
				if (side == game.localSide && activeCell.dragging && activeCell.terrain != 0 && activeCell.terrain != 2) {
					Image img = sprites[128 + animFrame % 3];
					int col = activeCell.pixelX - game.viewX - Unit.DIRECTIONS[activeCell.direction][0] * 32 + 16;
					int row = activeCell.pixelY - game.viewY - Unit.DIRECTIONS[activeCell.direction][1] * 32 + 16;
					g.drawImage(img, col, row, 2 | 1);
				}
				break;

			case 13:
				if (!activeCell.canAttack(targetCell)) break;

			case 12:
				Image img3 = sprites[119 + (countdown + 5) % 3];
				g.drawImage(img3, game.screenX(activeCell.tileX + Unit.DIRECTIONS[activeCell.direction][0]),
						game.screenY(activeCell.tileY + Unit.DIRECTIONS[activeCell.direction][1]), 0);
				break;

			case 14:
			case 21:
				drawLabel(g);
				break;

			case 16:
				g.drawImage(sprites[116 + frame % 3], game.screenX(targetCell.tileX) + 16, game.screenY(targetCell.tileY) + 16, 2 | 1);
				break;

			case 22:
				for (int i = 0; i < targetCount; i++) {
					if (hitCounts[i] <= 0 || hitCounts[i] >= 12) continue;
					g.drawImage(sprites[116 + hitCounts[i] % 3],
							game.screenX(targets[i][0]) + 16, game.screenY(targets[i][1]) + 16, 2 | 1);
				}
				break;

			case 30:
				if (labelTimer >= 0) drawLabel(g);
				if (frame >= 0) g.drawImage(sprites[116 + frame % 3], game.screenX(markX) + 16, game.screenY(markY) + 16, 2 | 1);
				break;

			case 32:
				game.drawWaitIcon(g, 88, 104);
				break;

			case 33:
				if (redraw || side != game.localSide) break;
				game.drawWaitIcon(g, 88, 104);
				break;

			default:
				break;
		}
	}

	public void floodMark(int col, int row, int depth) {
		if (depth >= 0 && game.isOpen(col, row)) {
			reach[col][row] = 0;
			depth--;
			floodMark(col - 1, row, depth);
			floodMark(col + 1, row, depth);
			floodMark(col, row - 1, depth);
			floodMark(col, row + 1, depth);
		}
	}

	public Player2 getOpponent() {
		if (game.players[0] != this) return game.players[0];
		return game.players[1];
	}

	public boolean resolveDrop() {
		floodMark(game.xToCol(activeCell.pixelX), game.yToRow(activeCell.pixelY), activeCell.moveCost);
		markReach(activeCell);
		int col = activeCell.tileX;
		int row = activeCell.tileY;

		if (isHitAt(col, row) || getOpponent().isHitAt(col, row)) {
			beginCapture(col, row);
			removeMarkAt(col, row);
			return true;
		}

		placeNear(activeCell);
		int i = game.pathIndex - 1;
		if (i < 0 || game.unitAt(game.path[i][0], game.path[i][1]) == null) return false;
		return true;
	}

	public void removeCell(Unit unit) {
		if (unit.terrain == 0) game.playSound(11);
		else game.playSound(8);
		if (selectedCell >= 0 && unit == game.units[selectedCell]) deselect();
		unit.kill();
	}

	public void placeNear(Unit unit) {
		Unit sl = null;
		if (selectedCell >= 0) sl = game.units[selectedCell];

		// neutral cells next to the unit join this side
		for (int i = game.neutralStart; i < game.unitCount; i++) {
			if (Math.abs(game.units[i].tileX - unit.tileX) > 1 || Math.abs(game.units[i].tileY - unit.tileY) > 1) continue;
			Unit tmp = game.units[i];
			int j;
			for (j = i - 1; j >= firstCell + cellCount; j--)
				game.units[j + 1] = game.units[j];

			tmp.owner = unit.owner;
			tmp.cooldown = 0;
			game.units[firstCell + cellCount] = tmp;
			Player2 opp = getOpponent();
			if (firstCell == 0) {
				opp.firstCell++;
				opp.deselect();
			}
			cellCount++;
			game.neutralStart++;
		}

		if (selectedCell >= 0) selectedCell = game.unitIndex(sl.kind);
	}

	public void endTurn() {
		if (recording) output.write(14);
		redraw = false;
		game.nextTurn();
	}

	public void clearSelection() {
		game.centerOn(game.clampViewX(game.cursorX), game.clampViewY(game.cursorY));
		redraw = false;
		game.scrollSpeedX = 0;
		game.scrollSpeedY = 0;
	}

	public int begin() {
		cancelled = false;
		if (upgrades[7] != 0) unlocked[1] = true;
		if (upgrades[4] != 0) unlocked[0] = true;

		targetCount = 6;
		if (upgrades[8] != 0) targetCount += 3;

		animFrame = 0;
		busy = false;
		for (int i = firstCell; i < firstCell + cellCount; i++) game.units[i].startTurn();

		if (selectedCell < 0) reorderCells(firstCell);
		else reorderCells(selectedCell);

		selectedCell = firstCell;
		game.clearHighlights();
		if (game.units[firstCell].dead) deselect();

		markAll();
		setSelection(selectedCell);

		if (paused) {
			byte count = (byte) input.read();
			if (count != 0) readMessage();
		}

		if (recording) output.reset();
		hasPending = false;
		needFlush = true;
		if (!paused && (state == 23 || state == 26 || state == 31))
			redraw = true;
		else { state = 10; advance(); }

		return selectedCell;
	}
	public void returnToIdle() {
		game.cursorMode = 1;
		redraw = true;
		state = 10;
	}

	public void setAttackTarget(Unit unit) {
		if (unit.terrain == 0) nextState = 10;
		else {
			frame = 10;
			nextState = 16;
			markX = unit.tileX;
			markY = unit.tileY;
		}
		game.cursorMode = 0;
	}

	public void setTarget(int moveType, int col, int row){
		targetX = col;
		targetY = row;
		moveToward(activeCell.computeDirection(col, row));
		nextState = moveType;

		if (recording) {
			int which = 0;
			if (nextState == 27) which = 6;
			else if (nextState == 29) which = 7;
			if (which != 0) {
				output.write(which);
				output.write(activeCell.kind);
				output.write(col);
				output.write(row);
			}
		}
	}

	public void selectAndFocus(int idx) {
		game.clearHighlights();
		reorderCells(idx);
		selectedCell = firstCell;
		if (selectedCell >= 0) game.selectUnit(game.units[selectedCell]);
		game.updateView();
	}

	public void deselect() {
		selectedCell = -1;
		game.clearHighlights();
		game.updateView();
	}

	public void decodeUpgrades() {
		for (int i = 0; i < 10; i++) upgrades[i] = (byte) ((upgradeBits >> i) & 1);
	}

	public void beginMove() {
		game.clearHighlights();
		moveToward(activeCell.directionTo(targetCell));
		game.cursorMode = 2;
		nextState = 12;
	}

}
