import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen painting for each screen state and the per-tick state handling.
public final class GameCanvas extends Canvas implements Runnable {
    public static long currentTime;
    public int offsetX;
    public int offsetY;
    public int cursor;
    public boolean networkSuspended;
    public boolean inGame = false;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int cursorIndex = 0;
    public int loadTotal;
    public long splashEndTime;
    public int screenState;
    public int nextState;
    public int loadCount;
    private long[][] resourceTable;
    public Image[] images;
    public Image splashImage;
    public Image background;
    public Image backImage;
    public Image timerIcon;
    private InputStream resourceStream;
    public int loadIndex;
    public int loadProgress = 0;
    public short menuSelection;
    public short menuOffset;
    public Side[] sides;
    public int activeSide;
    public int currentSquad;
    public Menu mainMenu;
    public Menu gameMenu;
    public Menu boardOption;
    public Menu helpMenu;
    public Menu helpOption;
    public Menu activeMenu;
    public int fadeStep = 0;
    public int slideOffset;
    public int angle;
    public int mapCols;
    public int viewX;
    public int viewY;
    public int cursorX;
    public int cursorY;
    public Piece[] pieces = null;
    public boolean briefingPending;
    public boolean canReturn;
    public boolean online;
    public String playerName = "";
    public String inputText;
    public String scoreText;
    public String labelA;
    public String labelB;
    public String messageTitle;
    public String messageDetail;
    public int levelIndex;
    public boolean updatePending = false;
    public byte onlinePhase;
    public long score;
    public int pollInterval = GameCanvas.difficultyDelays[difficulty] * 1000;
    public long lastPollTime;
    public long lastSyncTime;
    public long waitStartTime;
    public Connection connection;
    public long sessionStartTime;
    public boolean timeExpired;
    public int spinnerFrame = 0;
    public boolean needsRedraw;
    public boolean needsLayout;
    public boolean repaintRequested;
    public int animFrame;
    public int blinkFrame = 4;
    public long nextAnimTime;
    public boolean exitRequested;
    public int pieceIndex = -1;
    public int charWidth;
    public int lineHeight;
    public int panelWidth;
    public int textLines;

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
                    drawMenu(graphics, mainMenu, 240 - mainMenu.width + slideOffset, 120, false);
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
                graphics.drawString(loadProgress * 100 / loadTotal + "%", 107, 266, 0);
                graphics.drawRect(58, 240, 123, 7);
                graphics.setColor(187);
                // Multiplying before dividing keeps precision. The bar is 120 px wide when
                // loadProgress equals loadTotal, which fits inside the 123-px frame.
                graphics.fillRect(60, 242, 120 * loadProgress / loadTotal, 4);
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
                paintWorld(graphics);
                sides[activeSide].draw(graphics, images);
                if (online) {
                    if (onlinePhase == 2) {
                        drawFrame(graphics, 0, 0, 240, 30);
                        drawGlyph(graphics, 149, 120, 9, 1);
                        break;
                    }
                    if (onlinePhase == 1) {
                        // remaining session time as m:ss
                        graphics.setClip(0, 0, 240, 320);
                        // Anchor 24 is TOP|RIGHT, so the icon's right edge sits at x 208.
                        graphics.drawImage(timerIcon, 208, 0, 24);
                        int timeLeftSec;
                        // The cast to int applies before the division by 1000. For example, 238500
                        // ms left gives 238 s, which is 3 minutes and 58 seconds.
                        int minutes = (timeLeftSec = (int) (300000L - (currentTime - sessionStartTime)) / 1000) / 60;
                        int spare = 0;
                        int secsOnly = timeLeftSec - minutes * 60;
                        drawNumber(graphics, minutes, 167, 4, 4);
                        drawText(graphics, ":", 167 + charWidth - 2, 3, 4);
                        // Seconds below 10 are drawn as a "0" followed by the digit, so 3:07 keeps
                        // two second digits.
                        if (secsOnly > 9) {
                            drawNumber(graphics, secsOnly, 167 + charWidth * 2 - 6, 4, 4);
                            break;
                        }
                        drawNumber(graphics, 0L, 167 + charWidth * 2 - 6, 4, 4);
                        drawNumber(graphics, secsOnly, 167 + charWidth * 3 - 7, 4, 4);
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
                    int needle = loadProgress * 32 / loadTotal - 16;
                    // Anchor 33 is HCENTER|BOTTOM, so the gauge sits on the bottom edge.
                    graphics.drawImage(images[15], 120, 320, 33);
                    graphics.setColor(0);
                    // The needle's tip lies on a circle of radius sqrt(360) around the gauge
                    // centre, and its inner end is at half that offset. At the extremes, 360 -
                    // 16*16 = 104, so the root's argument stays positive.
                    graphics.drawLine(120 + needle / 2, 320 - (integerSqrt(360 - needle * needle) >> 1) - 21, 120 + needle, 320 - integerSqrt(360 - needle * needle) - 21);
                    if (needsLayout) {
                        drawBackdrop(graphics, 0, 0, 240, 270);
                    }
                    if (screenState == 47) {
                        drawLabel(graphics, 162, 120, 160);
                    }
                    break;
                }
            case 20:
                if (needsRedraw) {
                    paintWorld(graphics);
                    drawMenu(graphics, boardOption, 10, 10, false);
                }
                break;
            case 21:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, helpMenu, 240 - helpMenu.width, 120, false);
                }
                break;
            case 22:
                if (needsRedraw) {
                    paintWorld(graphics);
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
                    drawMenu(graphics, activeMenu, 245 - activeMenu.width, 120, false);
                }
                break;
            case 25:
                graphics.drawImage(background, 0, 0, 20);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 26:
                paintWorld(graphics);
                drawLabel(graphics, 161, 120, 160);
                break;
            case 28:
                drawBoard(graphics, 10, 8 + offsetX, 9 + offsetY);
                graphics.setColor(16777215);
                // World view coordinates are scaled by 10/32 onto the board. For example, viewX 64
                // puts the frame 20 px right of the board origin.
                graphics.drawRect(8 + offsetX + viewX * 10 / 32, 9 + offsetY + viewY * 10 / 32, 74, 99);
                break;
            case 29:
            case 40:
            case 41:
                if (needsLayout) {
                    paintWorld(graphics);
                    drawStatusBar(graphics);
                }
                break;
            case 31:
                paintWorld(graphics);
                drawLabel(graphics, 183, 120, 160);
                break;
            case 32:
                {
                    int x = 8 + offsetX;
                    int y = 9 + offsetY;
                    drawBoard(graphics, 10, x, y);
                    graphics.setColor(16777215);
                    graphics.drawRect(x + cursorX * 10 / 32, y + cursorY * 10 / 32, 9, 9);
                    break;
                }
            case 33:
            case 103:
                if (needsLayout) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawBackdrop(graphics, 0, 0, 240, 310);
                }
                break;
            case 34:
                {
                    // pieceIndex must point at a valid piece while state 34 is shown. Its default
                    // of -1 would throw here.
                    Piece thisPiece = pieces[pieceIndex];
                    drawFrame(graphics, 0, 0, 240, 320);
                    int y = 25 + textHeight();
                    int x = 240 - charWidth * 2 - 22;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(15, y - 7, 210, 1);
                    graphics.drawLine(x, y - 2 + lineHeight, x + 5, y);
                    graphics.setColor(65280);
                    // maxHitPoints must be non-zero. For example, 30 of 60 gives a green bar 103
                    // px wide.
                    graphics.fillRect(17, y + 17, 207 * thisPiece.hitPoints / thisPiece.maxHitPoints, 4);
                    graphics.setColor(0);
                    graphics.drawRect(15, y + 15, 210, 7);
                    graphics.fillRect(15, y + 27, 210, 1);
                    drawTitle(graphics, 120, 15, 1);
                    drawGlyph(graphics, 80, 22, y, 4);
                    drawNumber(graphics, thisPiece.hitPoints, x, y, 8);
                    drawNumber(graphics, thisPiece.maxHitPoints, x + 5, y, 4);
                    y += 32;
                    // There are eight stat labels, glyphs 72 to 79, on 12-px rows. They match the
                    // eight numbers drawn below in the same order.
                    for (int row = 0; row < 8; row++) {
                        drawGlyph(graphics, 72 + row, 160, y + row * 12, 8);
                    }
                    drawNumber(graphics, thisPiece.strength, 158, y + 0, 4);
                    drawNumber(graphics, thisPiece.armor, 158, y + 12, 4);
                    drawNumber(graphics, thisPiece.agility, 158, y + 24, 4);
                    drawNumber(graphics, thisPiece.accuracy, 158, y + 36, 4);
                    drawNumber(graphics, thisPiece.resistances[0], 158, y + 48, 4);
                    drawNumber(graphics, thisPiece.resistances[1], 158, y + 60, 4);
                    drawNumber(graphics, thisPiece.resistances[2], 158, y + 72, 4);
                    drawNumber(graphics, thisPiece.movement, 158, y + 84, 4);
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
                paintWorld(graphics);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 43:
                paintWorld(graphics);
                drawPieceInfo(graphics, 120, 160);
                break;
            case 44:
                if (needsLayout) {
                    int height = backImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The backdrop starts 9 px above the bottom of backImage, so the image, drawn
                    // afterwards, covers that overlap.
                    drawBackdrop(graphics, 0, height - 9, 240, 320 - height + 9);
                    // Clipping to the top half keeps a tall backImage from spilling over the
                    // backdrop.
                    graphics.setClip(0, 0, 240, 160);
                    graphics.drawImage(backImage, 120, 0, 17);
                }
                break;
            case 50:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.width, 120, false);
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
                    drawMenu(graphics, helpOption, 120 - helpOption.width / 2, 160 - helpOption.height / 2, true);
                }
                break;
            case 53:
                if (needsRedraw) {
                    drawOptionMenu(graphics, activeMenu, 2, true, 18, 1);
                    drawText(graphics, labelB, 120, 13, 1);
                    drawText(graphics, playerName, 15, 275, 4);
                    drawText(graphics, scoreText, 225, 275, 8);
                    drawGlyph(graphics, 132, 15, 275 + lineHeight, 4);
                    drawNumber(graphics, score, 15 + textWidth(132), 275 + lineHeight, 4);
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
                drawBackdrop(graphics, 0, 0, 240, 320);
                break;
            case 57:
            case 63:
            case 65:
                drawFrame(graphics, 0, 0, 240, 320);
                drawWrappedLines(graphics, 120, 120, 0, textLines, 1);
                if (screenState == 57) {
                    // moving marker showing that the game is waiting
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(16, 296, 208, 8);
                    // The marker sweeps the bar once every 1500 ms. For example, a remainder of
                    // 750 ms puts it 100 px in, at x 116.
                    graphics.fillRect(16 + 200 * (int) (currentTime - currentTime / 1500L * 1500L) / 1500, 296, 8, 8);
                }
                break;
            case 58:
                drawFrame(graphics, 0, 0, 240, 320);
                drawWrappedLines(graphics, 120, 160 - textHeight() / 2, 0, textLines, 1);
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
                    drawMenu(graphics, activeMenu, 120 - activeMenu.width / 2, 160 - activeMenu.height / 2, true);
                }
                break;
            case 64:
                {
                    drawFrame(graphics, 0, 0, 240, 320);
                    int offset = 0;
                    drawWrappedLines(graphics, 120, 120, 0, textLines, 1);
                    int y = 120 + (textHeight() + 2);
                    drawText(graphics, messageTitle, 120, y, 1);
                    drawGlyph(graphics, 142, 120, y + 15, 1);
                    drawText(graphics, messageDetail, 120, y + 30, 1);
                    break;
                }
            case 67:
                {
                    paintWorld(graphics);
                    int boxW = this.panelWidth;
                    // The box holds the wrapped text plus one line for the title. The frame adds 5
                    // px on each side and 12 px above and below.
                    int boxH = textHeight() + lineHeight + 0;
                    drawFrame(graphics, 120 - boxW / 2 - 5, 160 - boxH / 2 - 12, boxW + 10, boxH + 24);
                    drawText(graphics, messageTitle, 120, 160 - boxH / 2, 1);
                    drawWrappedLines(graphics, 120, 160 - boxH / 2 + lineHeight + 0, 0, textLines, 1);
                    break;
                }
            case 68:
                drawPieceInfo(graphics, 120, 160);
                break;
            case 69:
                drawFrame(graphics, 0, 0, 240, 320);
                drawMenu(graphics, activeMenu, 120 - activeMenu.width / 2, 160 - activeMenu.height / 2, true);
                break;
            case 70:
                if (needsRedraw) {
                    paintMain(graphics);
                    drawMenu(graphics, activeMenu, 120 - activeMenu.width / 2, 160 - activeMenu.height / 2, true);
                }
                break;
            case 71:
                if (needsRedraw) {
                    drawOptionMenu(graphics, activeMenu, 1, true, 130, 4);
                    drawTitle(graphics, 120, 10, 1);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawLine(20, 10 + lineHeight + lineHeight + 1, 220, 10 + lineHeight + lineHeight + 1);
                }
                break;
            case 72:
                if (needsRedraw) {
                    graphics.drawImage(background, 0, 0, 20);
                    drawMenu(graphics, activeMenu, 245 - activeMenu.width, 120, false);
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
                drawText(graphics, inputText, 120 - 4 * (charWidth + 0), 85, 4);
                break;
            default:
                break;
        }
        // Clearing these flags makes the conditional screens skip their redraw until something
        // requests one again.
        needsRedraw = false;
        needsLayout = false;
        // The overlay is drawn last so it lies over every screen.
        drawOverlay(graphics);
        repaintRequested = false;
    }

    /**
     * Runs one step of the current state, then sends the periodic online requests. While online
     * with onlinePhase 0, only the pending update runs.
     */
    private void tick() {
        if (updatePending) {
            // The pending update is applied before the online check, so it still runs while play
            // is held at phase 0.
            applyPendingUpdate();
        }
        if (online && onlinePhase == 0) {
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
                spinnerFrame = runLoadStep(spinnerFrame);
                break;
            case 3:
                // The main menu is entered only after splashEndTime has passed.
                if (splashEndTime < currentTime) {
                    switchState(1);
                }
                break;
            case 4:
                {
                    // A pending briefing takes priority over returning to play. When online, the
                    // final switchState(5) overrides either choice.
                    if (briefingPending) {
                        switchState(35);
                    } else if (inGame) {
                        switchState(5);
                    } else {
                        switchState(29);
                    }
                    inGame = false;
                    Side side = sides[levelIndex].reset();
                    if (online) {
                        if (onlinePhase == 0) {
                            side.startOnline();
                            onlinePhase = 2;
                        }
                        // Restarting the poll clock makes the first move request wait a full
                        // pollInterval. It also starts the 20-second briefing limit of state 35.
                        lastPollTime = currentTime;
                        side.waiting = false;
                        side.active = true;
                        switchState(5);
                    }
                    break;
                }
            case 5:
                {
                    // Animations advance every 150 ms. animFrame cycles through 0..3 and
                    // blinkFrame through 4..6.
                    if (currentTime > nextAnimTime) {
                        if (++animFrame > 3) {
                            animFrame = 0;
                        }
                        if (++blinkFrame > 6) {
                            blinkFrame = 4;
                        }
                        nextAnimTime = currentTime + 150L;
                    }
                    Side side;
                    if ((side = sides[activeSide]).aiTurn) {
                        processInput();
                    } else {
                        processInput();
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
                    // One resource is loaded per tick, adding its table weight to loadProgress.
                    // loadIndex is not advanced here, so the step ends only once loadImages moves
                    // it on.
                    if (loadIndex < loadCount) {
                        loadProgress = (int) (loadProgress + resourceTable[loadIndex][1]);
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
                if (sides[activeSide].aiTurn) {
                    processInput();
                    break;
                }
                processInput();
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
                if (online && currentTime - sessionStartTime > 90000L) {
                    connection.prepareReconnect();
                    connection.send();
                }
                break;
            case 35:
                if (online && currentTime - lastPollTime > 20000L) {
                    switchState(5);
                }
                break;
            case 47:
                finishLoading();
                // If entry 251 is still empty, the remaining resources are loaded in state 48.
                // loadCount is raised to 252 so that loading continues through index 251.
                if (images[251] == null) {
                    switchState(48);
                } else {
                    switchState(33);
                }
                loadCount = 252;
                break;
            case 48:
                {
                    if (loadIndex < loadCount) {
                        loadProgress = (int) (loadProgress + resourceTable[loadIndex][1]);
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
                if (currentTime - waitStartTime > 120000L && connection.busy && !connection.aborting) {
                    connection.abort(false);
                }
                break;
            case 59:
            case 60:
                updateClock(currentTime);
                break;
            case 63:
                if (currentTime - lastPollTime > pollInterval) {
                    connection.prepareStatus();
                    connection.send();
                }
                break;
            case 65:
                if (currentTime - lastPollTime > pollInterval) {
                    connection.prepareResult();
                    connection.send();
                }
                break;
            default:
                break;
        }
        // periodic online requests while a game screen is shown
        if (online && !networkSuspended && (screenState == 5 || screenState == 35 || screenState == 22 || screenState == 23 || screenState == 101 || screenState == 20 || screenState == 102 || screenState == 34
                || screenState == 28 || screenState == 55 || screenState == 54 || screenState == 70)) {
            if ((onlinePhase == 1 || onlinePhase == 3) && currentTime - lastSyncTime > pollInterval && !connection.busy) {
                // Pushing lastSyncTime one interval ahead spaces syncs about two intervals apart.
                // For example, with an interval of 5000 and a send at 10000, the next sync comes
                // after 20001.
                lastSyncTime = currentTime + pollInterval + 1L;
                connection.prepareSync();
                connection.sendSilently();
            }
            // Move polling and the session time limit are skipped while the briefing is shown.
            if (screenState != 35) {
                if (onlinePhase == 2) {
                    if (currentTime - lastPollTime > pollInterval && !connection.busy) {
                        // This uses the same forward push as the sync, so move requests are also
                        // spaced about two intervals apart.
                        lastPollTime = currentTime + pollInterval + 1L;
                        connection.prepareMove();
                        connection.sendSilently();
                        return;
                    }
                } else if (onlinePhase == 1 && currentTime - sessionStartTime > 300000L) {
                    // session time is up: stop any running request and report it
                    sessionStartTime = currentTime + pollInterval + 1L;
                    timeExpired = true;
                    // The connection takes one request at a time, so a running one is aborted.
                    // This thread then waits in 200 ms steps until busy clears before the timeout
                    // is sent. An interruption ends the wait silently.
                    if (connection.busy) {
                        connection.abort(true);
                        try {
                            while (connection.busy) {
                                Thread.sleep(200L);
                            }
                        } catch (Exception ignored) {}
                    }
                    connection.prepareTimeout();
                    connection.send();
                }
            }
        }
    }

    /**
     * Returns to the main menu when allowed, suspending the periodic online requests. Otherwise it
     * flags an exit and moves to the next stage.
     */
    private void goBack() {
        if (canReturn) {
            networkSuspended = true;
            switchState(1);
            return;
        }
        exitRequested = true;
        nextStage();
    }
}
