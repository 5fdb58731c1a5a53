import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static long currentTime;
    public int state;
    public int nextState;
    public int previousState;
    public boolean paused;
    public int selection = -1;
    public int menuIndex = 0;
    public int pendingState = -1;
    public int level = 1;
    public int menuOffset = 0;
    public int screenWidth;
    public int screenHeight;
    public boolean running = false;
    public Thread thread = null;
    public long lastFrameTime;
    public int elapsedTime;
    public int frameCounter;
    public Image[] images;
    public Image backgroundImage;
    public Image counterPanel;
    public int loadProgress;
    public int loadTotal;
    public int scrollOffset = 0;
    public short optionFlags;
    public Side[] sides;
    public int activeSide;
    public int playerSide;
    public int turnCount = 0;
    public int mapRows;
    public int mapColumns;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int scrollX;
    public int scrollY;
    public short scrollKeys;
    public int maxScrollX;
    public int maxScrollY;
    public short heldKeys = 0;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public byte[][] terrain;
    /**
     * Holds one value per tile, with -1 for unreached, compared against the selected unit's
     * moveRange.
     */
    public byte[][] rangeMap;
    public int cursorX;
    public int cursorY;
    /**
     * 0 draws no cursor, 1 draws brackets, 2 a target mark, and 3 an animated effect.
     */
    public byte cursorMode = 1;
    public int cursorPulse = 0;
    public int effectFrame = 0;
    public Unit[] units = null;
    public int unitCount;
    /**
     * Units below this index belong to the two sides; the rest are drawn grey and never marked as
     * targets.
     */
    public int armyUnitCount;
    public int walkFrame;
    public boolean fogHidesUnits = false;
    public byte[] loadedUnitTypes = new byte[12];
    public int highlightedUnit = -1;
    public int countdownOwner = -1;
    public int countdownValue = 0;

    private void drawMap(Graphics graphics) {
        // 9 columns by 12 rows of 32 px tiles, one more than fits, to cover the partial tile left
        // by the scroll offset. Near the map edge the count shrinks: with 20 columns and scrollX
        // 400, firstColumn is 12 and columns is 8.
        int firstColumn = scrollX / 32;
        int firstRow = scrollY / 32;
        int columns = 9;
        int rows = 12;
        int offsetX = scrollX % 32;
        int offsetY = scrollY % 32;
        if (firstColumn + 9 >= mapColumns) {
            columns = mapColumns - firstColumn;
        }
        if (firstRow + 12 >= mapRows) {
            rows = mapRows - firstRow;
        }
        int tileY = 0;
        int tileX = 0;
        Side player = sides[playerSide];
        Side active = sides[activeSide];
        // terrain and the outline of the selected unit's reach
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                drawTile(graphics, firstColumn + column, firstRow + row, tileX - offsetX, tileY - offsetY);
                // Both branches must advance tileY by one tile, or later rows land in the wrong
                // place.
                if (active.selectedUnit < 0) {
                    tileY += 32;
                } else {
                    // Reach outlines show only on the player's own turn. Red edges separate tiles
                    // below moveRange from unreached ones (limit 0 accepts any value of -1). Green
                    // edges separate tiles at or beyond moveRange from those below it. rangeAt
                    // returns -1 off the map, so the map border also gets an edge.
                    if (rangeMap[firstColumn + column][firstRow + row] > -1 && activeSide == playerSide) {
                        int limit;
                        if (rangeMap[firstColumn + column][firstRow + row] < units[sides[activeSide].selectedUnit].moveRange) {
                            graphics.setColor(16711680);
                            limit = 0;
                        } else {
                            graphics.setColor(24576);
                            limit = units[sides[activeSide].selectedUnit].moveRange;
                        }
                        if (rangeAt(firstColumn + column - 1, firstRow + row) < limit) {
                            graphics.drawLine(tileX - offsetX, tileY - offsetY, tileX - offsetX, tileY - offsetY + 32 - 1);
                        }
                        if (rangeAt(firstColumn + column + 1, firstRow + row) < limit) {
                            graphics.drawLine(tileX + 32 - offsetX - 1, tileY - offsetY, tileX + 32 - offsetX - 1, tileY - offsetY + 32 - 1);
                        }
                        if (rangeAt(firstColumn + column, firstRow + row - 1) < limit) {
                            graphics.drawLine(tileX - offsetX, tileY - offsetY, tileX + 32 - offsetX - 1, tileY - offsetY);
                        }
                        if (rangeAt(firstColumn + column, firstRow + row + 1) < limit) {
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
                if (player.fog[firstColumn + column][firstRow + row] != 0) {
                    // Anchor 20 is TOP|LEFT. The fog image starts 4 px up and left, so
                    // neighbouring fog images overlap.
                    graphics.drawImage(images[127], fogX - offsetX - 4, tileY - offsetY - 4, 20);
                }
                tileY += 32;
            }
            tileY = 0;
            fogX += 32;
        }
        // fallen units
        for (int index = unitCount - 1; index >= 0; index--) {
            Unit unit;
            if (index != active.selectedUnit && (unit = units[index]).isDead && player.fog[unit.column][unit.row] == 0) {
                int imageIndex = 115;
                if (unit.category == 0) {
                    imageIndex = 207;
                }
                graphics.drawImage(images[imageIndex], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, 3);
            }
        }
        Side opponent = player.opponent();
        for (int marker = 19; marker >= 0; marker--) {
            drawMarker(graphics, player, marker, firstColumn, firstRow, columns, rows);
            if (opponent.markerKnown[marker]) {
                drawMarker(graphics, opponent, marker, firstColumn, firstRow, columns, rows);
            }
        }
        // living units
        for (int index = unitCount - 1; index >= 0; index--) {
            Unit unit;
            if (!(unit = units[index]).isDead && player.fog[unit.column][unit.row] == 0) {
                if (unit.category == 0) {
                    if (unit.attacking) {
                        graphics.drawImage(images[unit.imageBase + Unit.attackFrames[unit.animTick]], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, 3);
                    } else if (unit.moving) {
                        // walkFrame is shared and advances once per moving unit drawn, so several
                        // walkers in one frame step the cycle faster.
                        if (++walkFrame > 3) {
                            walkFrame = 0;
                        }
                        graphics.drawImage(images[unit.imageBase + Unit.walkFrames[unit.animTick >> 1] + walkFrame], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, 3);
                    } else {
                        graphics.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, 3);
                    }
                } else {
                    graphics.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - scrollX + 16, unit.pixelY - scrollY + 16, 3);
                }
                if (activeSide == playerSide && unit.owner == playerSide && !unit.moving) {
                    if (!unit.turnDone && index != player.selectedUnit) {
                        graphics.drawImage(images[114], unit.pixelX - scrollX + 32, unit.pixelY - scrollY, 24);
                    }
                    // The selected unit blinks: drawn when cursorPulse is 0 or 2, hidden on 1.
                    if (index == player.selectedUnit && cursorPulse % 2 == 0) {
                        graphics.drawImage(images[113], unit.pixelX - scrollX + 32, unit.pixelY - scrollY, 24);
                    }
                }
            }
        }
        // health bars: background, then each side's colour
        graphics.setColor(0);
        for (int index = unitCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, 31);
        }
        graphics.setColor(172);
        // Side 0 units fill indices 0 up to its unitCount, side 1 starts at its firstUnit, and
        // units from armyUnitCount up to unitCount get the grey colour.
        for (int index = sides[0].unitCount - 1; index >= 0; index--) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11272192);
        for (int index = sides[1].firstUnit; index < sides[1].firstUnit + sides[1].unitCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        graphics.setColor(11184810);
        for (int index = armyUnitCount; index < unitCount; index++) {
            drawHealthBar(graphics, player, index, -1);
        }
        for (int sideIndex = 0; sideIndex <= 1; sideIndex++) {
            Side side;
            if ((side = sides[sideIndex]).landingMode >= 0) {
                int screenX = side.landingX + 16 - scrollX;
                int screenY = side.landingY + 16 - scrollY;
                if (side.landingTimer > 0) {
                    if (side.landingMode == 1) {
                        graphics.drawImage(images[123], screenX, screenY, 3);
                    } else {
                        graphics.drawImage(images[122], screenX + 1, screenY, 3);
                    }
                } else if (side.landingMode == 1) {
                    graphics.drawImage(images[126], screenX, screenY, 3);
                } else {
                    graphics.drawImage(images[125], screenX, screenY, 3);
                }
            }
        }
        // attack range of the highlighted or selected unit
        if ((optionFlags & 0x80) != 0 && activeSide == playerSide) {
            int unitIndex;
            if ((unitIndex = this.highlightedUnit) < 0) {
                unitIndex = sides[activeSide].selectedUnit;
            }
            Unit unit;
            if (unitIndex >= 0 && !(unit = units[unitIndex]).isDead && player.fog[unit.column][unit.row] == 0) {
                int range = unit.attackRange;
                graphics.setColor(16711680);
                for (int index = 0; index < armyUnitCount; index++) {
                    Unit target;
                    if (index != unitIndex && !(target = units[index]).isDead && unit.owner != target.owner && player.fog[target.column][target.row] == 0
                            && unit.canAttack(target)) {
                        drawTargetMark(graphics, target.pixelX, target.pixelY);
                    }
                }
                // The circle is centred on the unit's tile centre: range 2 gives a radius of 64
                // px.
                int radius = range * 32;
                graphics.drawArc(unit.pixelX - scrollX + 16 - radius, unit.pixelY - scrollY + 16 - radius, radius + radius, radius + radius, 0, 360);
            }
        }
        graphics.setColor(16777215);
        // The target mark of mode 2 shows even on the opponent's turn; the other modes only on the
        // player's turn.
        if (activeSide == playerSide || cursorMode == 2) {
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
                    // effectFrame runs 0 to 3, so each of images 131 and 132 shows for two frames.
                    graphics.drawImage(images[131 + effectFrame / 2], cursorX - scrollX + 16, cursorY - scrollY + 16, 3);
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
        if (countdownOwner >= 0 && activeSide == playerSide) {
            graphics.drawImage(counterPanel, 240, 280, 24);
            // Two digits, ones then tens: 27 shows 7 at x 227 and 2 at x 215.
            drawNumber(graphics, (long) (countdownValue % 10), 227, 284, 4);
            drawNumber(graphics, (long) (countdownValue / 10), 215, 284, 4);
        }
    }

    private void drawMarker(Graphics graphics, Side side, int index, int firstColumn, int firstRow, int columns, int rows) {
        if (!side.markerGone[index]) {
            byte column = side.markers[index][0];
            byte row = side.markers[index][1];
            // Markers outside the drawn tile window are skipped.
            if (column >= firstColumn && column < firstColumn + columns && row >= firstRow && row < firstRow + rows) {
                graphics.drawImage(images[124], tileToPixelX(column) - scrollX + 16, tileToPixelY(row) - scrollY + 16, 3);
            }
        }
    }

    private void drawHealthBar(Graphics graphics, Side viewer, int index, int width) {
        Unit unit;
        if (!(unit = units[index]).isDead && viewer.fog[unit.column][unit.row] == 0) {
            if (width < 0) {
                // Scales health to 31 px: 5 of 10 health gives 15 px.
                width = 31 * unit.health / unit.maxHealth;
            }
            graphics.fillRect(unit.pixelX - scrollX + 1, unit.pixelY - scrollY - 3, width, 3);
        }
    }

    private void drawTargetMark(Graphics graphics, int x, int y) {
        graphics.drawImage(images[134], x - scrollX + 16, y - scrollY + 16, 3);
    }

    private void setHeldKeys(short keys) {
        // The XOR holds every key that changed, released ones included, so a direction just let go
        // stays in scrollKeys until updateCursorScroll snaps it to a tile.
        addScrollKeys((short) (this.heldKeys ^ keys));
        // A value of 15 or less holds only the four direction bits, which puts the cursor back
        // into bracket mode.
        if (keys <= 15) {
            cursorMode = 1;
        }
        this.heldKeys = keys;
    }

    private void updateCursorScroll() {
        // Cycles 0, 1, 2, changing every 150 ms; at time 1000 it gives 1000 / 150 = 6, and 6 % 3 =
        // 0.
        cursorPulse = (int) (currentTime / 150L % 3L);
        if ((scrollKeys & 0xf) != 0) {
            if ((scrollKeys & 1) != 0) {
                cursorX -= 10;
            } else if ((scrollKeys & 2) != 0) {
                cursorX += 10;
            }
            if ((scrollKeys & 4) != 0) {
                cursorY -= 10;
            } else if ((scrollKeys & 8) != 0) {
                cursorY += 10;
            }
            moveCursorTo(cursorX, cursorY);
            // once the keys are released, stop near a tile edge and snap to it
            if (scrollKeys != heldKeys) {
                if (cursorX % 32 < 10 && scrollKeys != 0) {
                    scrollKeys &= ~1;
                    scrollKeys &= ~2;
                    cursorX = tileToPixelX(pixelToTileX(cursorX));
                }
                if (cursorY % 32 < 10 && scrollKeys != 0) {
                    scrollKeys &= ~4;
                    scrollKeys &= ~8;
                    cursorY = tileToPixelY(pixelToTileY(cursorY));
                }
            }
            if (scrollKeys == 0) {
                // Called only once both axes have stopped.
                onCursorStopped();
            }
        }
    }

    private void addScrollKeys(short keys) {
        scrollKeys |= (short) (keys & 0xf);
        // Opposite directions exclude each other; the newest press wins. The early return skips
        // the down check exactly as an else would.
        if ((keys & 1) != 0) {
            scrollKeys &= ~2;
        } else if ((keys & 2) != 0) {
            scrollKeys &= ~1;
        }
        if ((keys & 4) != 0) {
            scrollKeys &= ~8;
            return;
        }
        if ((keys & 8) != 0) {
            scrollKeys &= ~4;
        }
    }

    public final void moveCursorTo(int x, int y) {
        cursorX = x;
        cursorY = y;
        // The cursor is clamped first, then the view scrolls to keep it inside the margins, then
        // the scroll is clamped.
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
     * Moves at most step px per axis toward the tile and lands on it once within step. With cursor
     * 0, target 64 and step 24 it goes 24, 48, then 64. Returns true on arrival.
     */
    public final boolean stepCursorToward(int column, int row, int step) {
        int targetX = tileToPixelX(column);
        int targetY = tileToPixelY(row);
        int directionX = sign(targetX - cursorX);
        int directionY = sign(targetY - cursorY);
        int x = cursorX + step * directionX;
        int y = cursorY + step * directionY;
        if (Math.abs(targetX - x) <= step) {
            x = targetX;
        }
        if (Math.abs(targetY - y) <= step) {
            y = targetY;
        }
        moveCursorTo(x, y);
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
        if (x > maxScrollX) {
            return maxScrollX;
        }
        // In-range values are rounded up to even: 33 becomes 34.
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

    public final int clampColumn(int column) {
        if (column < 0) {
            return 0;
        }
        if (column >= mapColumns) {
            return mapColumns - 1;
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
        return column * 32 - scrollX;
    }

    public final int tileToScreenY(int row) {
        return row * 32 - scrollY;
    }

    public static int snapX(int x) {
        return x / 32 * 32;
    }

    public static int snapY(int y) {
        return y / 32 * 32;
    }

    public final int cursorColumn() {
        return cursorX / 32;
    }

    public final int cursorRow() {
        return cursorY / 32;
    }

    public final boolean isOnMap(int column, int row) {
        if (column >= 0 && column < mapColumns && row >= 0 && row < mapRows) {
            return true;
        }
        return false;
    }

    // flood fill: turns connected water tiles into their frozen variants
    public final void freezeWater(int column, int row) {
        if (terrainType(column, row) != 5) {
            return;
        }
        switch (terrain[column][row]) {
            case 17:
                terrain[column][row] = 20;
                break;
            case 18:
                terrain[column][row] = 21;
                break;
            case 19:
                terrain[column][row] = 22;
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
    public final void meltIceAt(int column, int row) {
        // Thawing must come first so units and markers on the now-open water are found. Every
        // drowned unit goes through the active side's removeUnit, whoever owns it.
        thawIce(column, row);
        for (int index = 0; index < unitCount; index++) {
            if (terrainType(units[index].column, units[index].row) == 5) {
                sides[activeSide].removeUnit(units[index]);
            }
        }
        for (int sideIndex = 0; sideIndex < sides.length; sideIndex++) {
            for (int marker = 0; marker < 20; marker++) {
                if (!sides[sideIndex].markerGone[marker] && terrainType(sides[sideIndex].markers[marker][0], sides[sideIndex].markers[marker][1]) == 5) {
                    sides[sideIndex].markerGone[marker] = true;
                }
            }
        }
    }

    private void thawIce(int column, int row) {
        if (terrainType(column, row) != 4) {
            return;
        }
        switch (terrain[column][row]) {
            case 20:
                terrain[column][row] = 17;
                break;
            case 21:
                terrain[column][row] = 18;
                break;
            case 22:
                terrain[column][row] = 19;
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
    public final int terrainTypeFor(int column, int row, boolean checkUnits) {
        if (isOnMap(column, row)) {
            if (sides[activeSide].isBlocked(column, row)) {
                return 6;
            }
            if (sides[activeSide].opponent().isBlocking(column, row, sides[activeSide].movementType)) {
                return 6;
            }
            if (checkUnits && unitAt(column, row) != null) {
                return 6;
            }
            return terrainType(column, row);
        }
        return 6;
    }

    private int terrainType(int column, int row) {
        if (!isOnMap(column, row)) {
            return 6;
        }
        int tile;
        // Math.abs makes negative tile codes map like positive ones. Codes outside 17 to 100 give
        // 6.
        if ((tile = Math.abs(terrain[column][row])) >= 17 && tile <= 19) {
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

    public final Unit unitAt(int column, int row) {
        for (int index = 0; index < unitCount; index++) {
            Unit unit;
            // With fogHidesUnits, units under the active side's fog are not found. The lowest live
            // index wins.
            if (!(unit = units[index]).isDead && column == unit.column && row == unit.row && (!fogHidesUnits || sides[activeSide].fog[column][row] == 0)) {
                return unit;
            }
        }
        return null;
    }

    public final void clearRangeMap() {
        for (int column = mapColumns - 1; column >= 0; column--) {
            for (int row = mapRows - 1; row >= 0; row--) {
                // -1 marks a tile as unreached; drawMap treats anything above -1 as reachable.
                rangeMap[column][row] = -1;
            }
        }
    }

    public final byte rangeAt(int column, int row) {
        if (isOnMap(column, row)) {
            return rangeMap[column][row];
        }
        return -1;
    }

    /**
     * Reads five bytes: type, column, row, health, facing. Owner 2 is not registered with a side.
     */
    private void readUnit(DataInputStream stream, int index, byte owner) throws Exception {
        byte unitType = stream.readByte();
        byte column = stream.readByte();
        byte row = stream.readByte();
        byte health = stream.readByte();
        byte facing = stream.readByte();
        units[index].init(column, row, unitType, health, owner, facing);
        if (owner != 2) {
            sides[owner].registerUnit(column, row, units[index].classCode);
        }
        // Flags each type used on the map; the array holds 12 typeIds.
        loadedUnitTypes[units[index].typeId] = 1;
    }
}
