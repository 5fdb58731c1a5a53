import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
		public static Random random = new Random(System.currentTimeMillis());
		public int offsetX, cursorX2, cursor, cameraY;
		public int selectedIndex = -1;
		public int menuIndex = 0;
		public int stage = 1;

		public int cursorIndex = 0;
		public int cursorIndex2;
		public boolean paused2 = false;
		public Thread gameThread = null;
		public long lastTime;
		public int screenState;

		private long[][] loadSegments;

		public Image[] frames;
		public Image background;
		public Image backImage;
		public Image buttonImage;
		public Image iconImage;
		public Image buttonImage2;
		public Image overlayImage;
		public int pageSize;

		public boolean playerTurn = true;

		public short keyMask;
		public PlayerController[] sides;
		public PlayerController enemySquad;
		public UnitAi gameData;
		public int activeBuffer;
		public int currentSquad;
		public Menu boardOption;

		public Menu boardFrame;
		public int activeMenuTop;
		public Image backBuffer;
		public int mapRows;
		public int mapCols;
		public int boardWidth, boardHeight;
		public int lives;

		public int maxViewY;
		public byte[][] cellTypes, cellCosts;
		public int cellWidth, cellHeight;

		/**
		 * Cursor highlight mode.
		 * 
		 * <ul>
		 * <li>1: nothing to act on</li>
		 * <li>2: target can be attacked</li>
		 * <li>3: target cannot be attacked or reached</li>
		 * </ul>
		 * */
		public byte cursorMode = 1;
		public int animPhase = 0;

		// map data
		public Piece[] pieces = null;
		public int pieceCount;
		public int maxParticles;
		public byte[][/* 0 = x, 1 = y */] pathBuffer = new byte[20][2];
		public int pathLength = -1; // index to the last element
		public int nextSpawn;
		public int[][] doorTable = new int[25][3];
		private int cachedWidth;
		private int cachedHeight;

		public int hintY;
		public boolean fadingOut, aiTurn, busy, demoMode;
		public String scoreText;
		public int currentLevel, selectedLevel;
		public int flags;
		public byte battlePhase;
		public boolean accepting = false;

		public byte gemCount;
		public byte group1Count, group1Size;
		public Piece[] enemies = new Piece[20];
		public byte enemyKind, enemySpeed, bulletKind, bulletSpeed;
		public byte bossPhase, bossHp, group2Size;
		public Piece[] bullets = new Piece[20];
		public byte group2X, ammo, fuel, group2H;
		public byte[] inventory = new byte[20];
		public byte[] dirtyFlags = new byte[12];
		public Piece currentPiece;
		public Piece lastMovedPiece;
		public int attackIndex = -1;
		public int bonusActive = -1;
		public int bonusValue = 0;
		public static int assetStart = 17;

		public int camY;
		public int panelWidth, labelWidth;
		public int maxProgress;
		public int clock = 0;

		private void loadLevel(String filename)
		{
			// init data
			for (int i = dirtyFlags.length - 1; i >= 0; i--)
			{
				dirtyFlags[i] = 0;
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
					readPieceRecord(datainputstream, ally, (byte) 0);
				}
				UnitAi units1 = null;
				if (!fadingOut)
				{
					units1 = (UnitAi) sides[1];
				}
				for (; ally < selfSide2Count + selfSide3Count; ally++)
				{
					readPieceRecord(datainputstream, ally, (byte) 1);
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
					readPieceRecord(datainputstream, ally, (byte) 2);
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
				if (pieces[i].id == id) return i;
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
			// Only the even-indexed entries of Piece.directions are tried. A neighbour must beat
			// this cell strictly, so the walk stops at the top cell. On a tie the higher offset
			// wins.
			for (int offset = Piece.directions.length - 2; offset >= 0; offset -= 2)
			{
				byte cellValue;
				if ((cellValue = markAt(cell[0] + Piece.directions[offset][0], cell[1] + Piece.directions[offset][1])) > directionMode && cellValue > cellZ)
				{
					directionMode = cellValue;
					nextScreenState = offset;
				}
			}
			if (directionMode != -1)
			{
				pathLength++;
				pathBuffer[pathLength][0] = (byte) (cell[0] + Piece.directions[nextScreenState][0]);
				pathBuffer[pathLength][1] = (byte) (cell[1] + Piece.directions[nextScreenState][1]);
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
			for (int direction = Piece.directions.length - 2; direction >= 0; direction -= 2)
			{
				int nx = x + Piece.directions[direction][0];
				int ny = y + Piece.directions[direction][1];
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
				boolean tempBoolean2 = currentUnit.hasUp();
				boardOption.setEnabled(38, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.hasLeft();
				boardOption.setEnabled(37, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.hasDown();
				boardOption.setEnabled(35, !tempBoolean2);
				if (tempBoolean2) canDo = true;
				tempBoolean2 = currentUnit.hasRight();
				boardOption.setEnabled(36, !tempBoolean2);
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
			cellCosts[tx][ty] = (byte) currentUnit.reach;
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
			// A baseCost of 10 leaves the cost unchanged, and the result never drops below 10. For
			// example, cost 20 with baseCost 5 gives 25, and cost 0 with baseCost 15 gives 10.
			if ((value = 10 + cellCost - piece.baseCost) < 10)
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
				if (!(piece = pieces[i]).removed && piece.tileX == tileX && piece.tileY == tileY && sides[currentSquad].visited[tileX][tileY] == 0)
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
				hintY = scanDirection;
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
				if (pieces[selectedIndex].side != nextPiece.side && !nextPiece.removed && sides[currentSquad].visited[nextPiece.tileX][nextPiece.tileY] == 0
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
				if (sides[currentSquad].visited[pieces[index].tileX][pieces[index].tileY] != 0 || pieces[index].removed)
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
					// The selected piece grows by animPhase on every side around its cell.
					graphics.fillArc(originX + cellSize * pieces[index].tileX - animPhase, originY + cellSize * pieces[index].tileY - animPhase, (cellSize - 1) + animPhase + animPhase, (cellSize - 1)
							+ animPhase + animPhase, 0, 360);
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
				cursorX2 = (292 - 10 * mapRows) >> 1;
			}
			else
			{
				cursorX2 = boardHeight * cameraY / maxViewY;
			}
		}

}
