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
 * Canvas that loads assets in timed steps, plays sounds, saves and restores a game in the record
 * store, and draws panels and name entry.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random(System.currentTimeMillis());
    public static long clockMillis;
    public int cursorX2;
    public int cursor;
    public boolean paused;
    public boolean inGame = false;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public int dragStartX = -1;
    public int stage = 1;
    public int cursorIndex = 0;
    public int cursorIndex2;
    public boolean paused2 = false;
    public long lastTick;
    public long lastTime;
    public int screenState;
    private long[][] loadSegments;
    public short bonusScore;
    public Image[] frames;
    public Image glyphSheet;
    public Image background;
    public Image backImage;
    public Image buttonImage;
    public Image iconImage;
    public Image buttonImage2;
    public Image overlayImage;
    public Image iconImage2;
    public int loadIndex;
    public int pageSize;
    public int frameIndex = 0;
    public boolean musicEnabled = true;
    public boolean playerTurn = true;
    public byte difficulty = 1;
    public PlayerController[] sides;
    public UnitAi gameData;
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
    public int fadeStep = 0;
    public int activeMenuTop;
    public int angle;
    public int mapRows;
    public int mapCols;
    public int cellHeight2;
    public int boardWidth;
    public int boxWidth;
    public byte[][] cellTypes;
    public int cellWidth;
    public int cellHeight;
    public Piece[] pieces = null;
    public int pieceCount;
    public int maxParticles;
    private int cachedWidth;
    public int fadeAlpha;
    public int iconTop;
    public boolean fadingOut;
    public int hits = 0;
    public int currentLevel2;
    public String hintText;
    public String goldText;
    public byte bitIndex = 0;
    public int flags;
    public boolean dead;
    public boolean firstRun;
    public int lifeTimer;
    public byte axisX;
    public HttpPostThread audio;
    public boolean blink;
    /**
     * Image segments with an index below this are loaded one by one in load step 0. Reaching it
     * moves loading on to the panel images.
     */
    public static int assetStart = 17;
    public boolean redraw;
    /**
     * Used as the sound-loading counter in load step 4 and afterwards as the index of the current
     * sound.
     */
    public int currentMenu = 0;
    /**
     * Slots 0 to 2 hold MIDI players and 3 to 11 hold WAV players. A slot stays null if its player
     * could not be created.
     */
    public Player[] sounds = new Player[12];
    public byte[][] glyphData;
    public char[] charTable;
    private int charTotal;
    public int camX;
    public int camY;
    public int maxProgress;
    public int clock = 0;
    /**
     * Indexed by menuSelected, which must be 0 to 9.
     */
    public static final String[][] keypadTable = {GameCanvas.keypad0, GameCanvas.keypad1, GameCanvas.keypad2,
            GameCanvas.keypad3, GameCanvas.keypad4, GameCanvas.keypad5, GameCanvas.keypad6, GameCanvas.keypad7,
            GameCanvas.keypad8, GameCanvas.keypad9};
    public StringBuffer inputBuffer = new StringBuffer();
    public int menuCursor2;
    public int menuSelected;
    public int inputState = 1;

    /**
     * Keeps exactly one record: every existing record is deleted before the new one is added. The
     * write order here must match loadGame field for field.
     */
    private void saveGame(String name) {
        try {
            RecordStore store;
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(angle);
            out.writeInt(cachedWidth);
            out.writeInt(activeBuffer);
            out.writeInt(hits);

            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    int type;
                    // Only cells whose terrain class is 4 or 5 are stored, as (col, row, type).
                    // The list is ended by -666, which can never be a column index.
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
                // Column-major order, the same order loadGame reads it in.
                for (col = 0; col < mapCols; col++) {
                    for (int row = 0; row < mapRows; row++) {
                        out.writeByte(sides[side].visited[col][row]);
                    }
                }

                // Always 20 position slots per side, whatever unitCount is.
                for (col = 0; col < 20; col++) {
                    out.writeByte(sides[side].positions[col][0]);
                    out.writeByte(sides[side].positions[col][1]);
                    out.writeBoolean(sides[side].available[col]);
                    out.writeBoolean(sides[side].reachable[col]);
                }

                out.writeInt(sides[side].moveSteps);
                out.writeInt(sides[side].direction);
                out.writeInt(sides[side].cellX);
                out.writeInt(sides[side].cellY);
                out.writeInt(sides[side].pixelX);
                out.writeInt(sides[side].pixelY);
                out.writeInt(sides[side].targetCellX);
                out.writeInt(sides[side].targetCellY);
                out.writeInt(sides[side].step);
                out.writeInt(sides[side].cooldown);
                out.writeInt(sides[side].state);
                out.writeInt(sides[side].nextState);
            }

            // Pieces are written in their current array order. loadGame relies on each piece's
            // kind to put it back in the same slot.
            for (side = 0; side < pieceCount; side++) {
                out.writeByte(pieces[side].kind);
                out.writeInt(pieces[side].cellX);
                out.writeInt(pieces[side].cellY);
                out.writeInt(pieces[side].state);
                out.writeInt(pieces[side].hitPoints);
                out.writeInt(pieces[side].ammo);
                out.writeInt(pieces[side].strength);
                out.writeInt(pieces[side].moves);
                out.writeBoolean(pieces[side].active);
                out.writeByte(pieces[side].facing);
                out.writeBoolean(pieces[side].busy);
            }

            // The gold and AI-state block exists only when fadingOut is false. A save can only be
            // read back while fadingOut has the same value.
            if (!fadingOut) {
                out.writeInt(sides[0].gold);
                UnitAi ai;
                (ai = (UnitAi) sides[1]).resetAllStates();

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        out.writeByte(ai.states[unit][p]);
                    }
                }
            }

            out.writeInt(cellWidth);
            out.writeInt(cellHeight);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            selectedIndex = -1;
            dragStartX = -1;
            return;
        }
    }

    /**
     * Reads the single record written by saveGame. If reading fails partway, the fields read so
     * far keep their new values, and the rest keep their old ones.
     */
    private void loadGame(String name) {
        gameData.resetStates();
        System.gc();

        try {
            RecordStore store;
            RecordEnumeration enumeration = (store = RecordStore
                    .openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            angle = in.readInt();
            cachedWidth = in.readInt();
            activeBuffer = in.readInt();
            hits = in.readInt();

            int col;
            // -666 ends the changed-cell list. Other cells keep whatever cellTypes already holds.
            while ((col = in.readInt()) != -666) {
                int row = in.readInt();
                cellTypes[col][row] = in.readByte();
            }

            sides[0].flagBits = in.readShort();
            sides[1].flagBits = in.readShort();
            this.exchangeSlots();
            // Recomputed as the sum of both sides' unitCount, e.g. 7 + 9 = 16.
            maxParticles = 0;

            int side;
            for (side = 0; side < 2; side++) {
                sides[side].startIndex = in.readInt();
                sides[side].unitCount = in.readInt();
                maxParticles += sides[side].unitCount;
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
                    sides[side].reachable[index] = in.readBoolean();
                }

                sides[side].moveSteps = in.readInt();
                sides[side].direction = in.readInt();
                sides[side].cellX = in.readInt();
                sides[side].cellY = in.readInt();
                sides[side].pixelX = in.readInt();
                sides[side].pixelY = in.readInt();
                sides[side].targetCellX = in.readInt();
                sides[side].targetCellY = in.readInt();
                sides[side].step = in.readInt();
                sides[side].cooldown = in.readInt();
                sides[side].state = in.readInt();
                sides[side].nextState = in.readInt();
            }

            Object placeholder = null;

            for (side = 0; side < pieceCount; side++) {
                int slot;
                // move the saved piece into the slot it had when saved
                if ((slot = this.findPieceIndex(in.readByte())) != side) {
                    Piece tmp = pieces[side];
                    pieces[side] = pieces[slot];
                    pieces[slot] = tmp;
                    slot = side;
                }

                pieces[slot].cellX = in.readInt();
                pieces[slot].cellY = in.readInt();
                // Pixel positions are not stored. They are derived again from the cell.
                pieces[slot].pixelX = tileToPixelX(pieces[slot].cellX);
                pieces[slot].pixelY = tileToPixelY(pieces[slot].cellY);
                pieces[slot].state = in.readInt();
                pieces[slot].setState(pieces[slot].state);
                pieces[slot].hitPoints = in.readInt();
                pieces[slot].ammo = in.readInt();
                pieces[slot].strength = in.readInt();
                pieces[slot].moves = in.readInt();
                pieces[slot].active = in.readBoolean();
                pieces[slot].facing = in.readByte();
                pieces[slot].busy = in.readBoolean();
            }

            if (!fadingOut) {
                sides[0].gold = in.readInt();

                UnitAi ai = (UnitAi) sides[1];

                for (int unit = 0; unit < ai.unitCount; unit++) {
                    for (int p = 0; p < 10; p++) {
                        ai.states[unit][p] = in.readByte();
                    }
                }
            }

            cellWidth = in.readInt();
            cellHeight = in.readInt();
            resetMarks();
            if (fadingOut) {
                // With fadingOut set, the restored activeBuffer chooses the squad. Otherwise play
                // resumes with squad 0.
                currentSquad = activeBuffer;
            } else {
                currentSquad = 0;
            }

            scrollTo(cellWidth, cellHeight);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The y argument is an anchor (8 RIGHT, 4 LEFT), and it is ORed with 32 (BOTTOM). The icon
     * therefore sits on y = 318, 2 px above the bottom of the 320-px screen. Code 69 and unknown
     * codes draw nothing.
     */
    private void drawCardIcon(Graphics graphics, int x, int y, int code) {
        switch (code) {
            case 58:
            case 59:
            case 61:
                graphics.drawImage(frames[16], x, 318, y | 32);
                return;
            case 60:
            case 64:
            case 67:
            case 68:
                graphics.drawImage(frames[13], x, 318, y | 32);
                return;
            case 62:
                graphics.drawImage(frames[12], x, 318, y | 32);
                return;
            case 63:
            case 66:
                graphics.drawImage(frames[14], x, 318, y | 32);
                return;
            case 69:
            default:
                return;
            case 65:
                graphics.drawImage(frames[11], x, 318, y | 32);
                return;
            case 70:
                graphics.drawImage(frames[10], x, 318, y | 32);
        }
    }

    private void drawCardIcons(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // 57 means no icon in that corner.
        if (iconTop != 57) {
            this.drawCardIcon(graphics, 238, 8, iconTop);
        }

        if (fadeAlpha != 57) {
            this.drawCardIcon(graphics, 2, 4, fadeAlpha);
        }

    }

    /**
     * Stages 2 to 8 continue to state 54, and stage 2 gets a transition first. Passing stage 8
     * goes to state 44.
     */
    private void nextStage() {
        ++stage;
        ++cursorIndex;
        blink = false;
        if (stage <= 8) {
            dead = true;
            firstRun = false;
            flags = sides[0].flagBits;
            currentLevel2 = sides[0].gold;
            goldText = String.valueOf(currentLevel2);
            hintText = readText(129);
            axisX = 11;
            if (stage == 2) {
                startTransition(158, 54);
                return;
            }

            this.switchState(54);
            return;
        }

        paused = true;
        this.switchState(44);
    }

    /**
     * Realizing and prefetching here keeps start() quick later. If creation itself fails, null is
     * returned. If a later step fails, the player is returned only partly prepared.
     */
    private Player createPlayer(String path, String type) {
        Player player = null;

        try {
            InputStream resourceAsStream;
            (player = Manager
                    .createPlayer(
                            resourceAsStream = this.getClass()
                                    .getResourceAsStream(path), type)).realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception ex) {
        }

        return player;
    }

    /**
     * Starts sound 7 unless sound 0 is the current sound and already playing.
     */
    private void ensureMusic() {
        if (currentMenu != 0
                || sounds[currentMenu].getState() != Player.STARTED) {
            playSound(7);
        }
    }

    /**
     * Indices of 12 or more play nothing. redraw is set on every call, so until something clears
     * it, later calls neither play nor vibrate.
     */
    public final void playSound(int soundIndex) {
        if (musicEnabled && !redraw
                && soundIndex < 12) {
            stopSound(this.currentMenu);
            this.currentMenu = soundIndex;

            try {
                sounds[this.currentMenu].setMediaTime(0L);
                sounds[this.currentMenu].setLoopCount(1);
            } catch (Exception ex) {
            }

            try {
                sounds[this.currentMenu].start();
            } catch (Exception ex) {
            }
        }

        // Vibration follows playerTurn, not musicEnabled, so it works with sound off.
        if (playerTurn && (soundIndex == 8) && !redraw) {
            try {
                GameMIDlet.display.vibrate(350);
            } catch (Exception ex) {
            }
        }

        redraw = true;
    }

    private void stopSound(int index) {
        try {
            // Slots whose player creation failed are null.
            if (sounds[index] != null) {
                sounds[index].stop();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The level marker is set before saving, so a failed save has already reset it to -1 by the
     * time saveOptions runs.
     */
    private void saveLevel() {
        if (this.fadingOut) {
            dragStartX = stage;
            this.saveGame("MultiPlLevel");
        } else {
            selectedIndex = stage;
            this.saveGame("CompanyLevel");
        }

        this.saveOptions();
    }

    /**
     * Runs one loading step per call and returns the step to run next. frameIndex accumulates as a
     * progress amount.
     */
    private int runLoadStep(int step) {
        switch (step) {
            case 0:
                // Step 0 loads images until the clock passes lastTick, so one call does not stall
                // the frame. The clock is refreshed after each image.
                while (clockMillis < lastTick) {
                    if (loadIndex < assetStart) {
                        frameIndex = (int) (frameIndex + loadSegments[loadIndex][1]);
                        loadImages(loadIndex, 1);
                        clockMillis = System.currentTimeMillis();
                    } else {
                        try {
                            background = Image.createImage("/splash.png");
                            iconImage = Image.createImage("/face1.png");
                            buttonImage2 = Image.createImage("/face2.png");
                            buttonImage = Image.createImage("/panel.png");
                            iconImage2 = Image.createImage("/tpanel.png");
                            overlayImage = Image.createImage("/epanel.png");
                        } catch (Exception ex) {
                        }

                        // The panel images are loaded at most once, because the step changes at
                        // the same moment.
                        step = 1;
                        frameIndex += 400;
                        break;
                    }
                }
                break;
            case 1:
                this.loadOptions();
                paused = true;

                // Any failure in this block skips the rest of it, but loading still advances to
                // step 2.
                try {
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
                        // Joins two bytes as little-endian, e.g. 0x41, 0x00 gives 0x0041 'A'. An
                        // odd trailing byte is dropped.
                        second = second << 8 | first & 0xFF;
                        if ((second == 10) || (second == 13) || (second == 32)) {
                            break;
                        }

                        buffer.append((char) second);
                    }

                    audio.url = buffer.toString();
                    resourceAsStream.close();
                    System.gc();
                    String appProperty = ((MIDlet) GameMIDlet.midlet)
                            .getAppProperty("MIDlet-Version");
                    int temp = 0;
                    int length = appProperty.length();

                    int j;
                    // Finds the first zero in glyph line 181. If the line has no zero, the index
                    // runs past its end and the rest of the block is skipped.
                    for (j = 0; glyphData[181][temp] != 0; ++temp) {
                    }

                    // append the version as glyph indices after the existing text
                    for (int k = 0; k < length; ++k) {
                        char charAt = appProperty.charAt(k);

                        // A version character missing from charTable leaves its slot unchanged.
                        for (j = 0; j < charTotal; ++j) {
                            if (charTable[j] == charAt) {
                                glyphData[181][temp + k] = (byte) j;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                step = 2;
                frameIndex += 300;
                break;
            case 2:
                boardPanel = new Menu(8, 26);
                this.layoutMenu(boardPanel);
                step = 3;
                frameIndex += 400;
                break;
            case 3:
                boardOption = new Menu(5, 34);
                footerPanel = new Menu(4, 39);
                this.layoutMenu(footerPanel);
                aboutMenu = new Menu(5, 43);
                infoPanel = new Menu(6, 283);
                this.layoutMenu(infoPanel);
                boardFrame = new Menu(14, 275);
                helpMenu = new Menu(5, 52);
                // Each pair gets opposite flags, one from playerTurn and one from musicEnabled.
                helpMenu.setOption(54, !playerTurn);
                helpMenu.setOption(55, playerTurn);
                helpMenu.setOption(52, !musicEnabled);
                helpMenu.setOption(53, musicEnabled);
                this.layoutMenu(helpMenu);
                helpMenu.focus = helpMenu.itemCount - 1;
                creditsMenu = new Menu(4, 89);
                // Options 89 to 91 map to difficulty 0 to 2. Only the current difficulty gets
                // false.
                for (int option = 0; option < 3; option++) {
                    creditsMenu
                            .setOption(89 + option, difficulty != option);
                }
                gameOverMenu = new Menu(5, 17);
                confirmMenu = new Menu(4, 22);
                backOption = new Menu(4, 48);
                this.layoutMenu(backOption);
                gameMenu = new Menu(8, 9);
                this.layoutMenu(gameMenu);
                buttonPanel = new Menu(8, 81);
                confirmMenu2 = new Menu(15, 0);
                battleMenu = new Menu(15, 0);
                helpOption = new Menu(5, 97);
                dialogMenu = new Menu(3, 102);
                aboutOption = new Menu(3, 94);
                step = 4;
                frameIndex += 400;
                break;
            case 4:
                // Loads one sound per call, so the loading screen keeps updating between files.
                if (currentMenu < 12) {
                    sounds[currentMenu] = this.createPlayer("/" + currentMenu
                            + (currentMenu < 3 ? ".mid" : ".wav"),
                            currentMenu < 3 ? "audio/midi" : "audio/x-wav");
                    ++currentMenu;
                    frameIndex += 400;
                } else {
                    // Sets a 5000 ms deadline, counted from when loading finishes.
                    lastTime = System.currentTimeMillis() + 5000L;
                    this.switchState(3);
                }
        }

        return step;
    }

    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        this.drawFrame(graphics, x, y, w, h);
        int labelY = y + 15 + camY;
        // State 44 has no title glyph, and its text is not shifted by camY.
        if (this.screenState != 44) {
            // The title glyph follows the stage, e.g. stage 3 uses glyph 277.
            int glyphX = 275 + stage - 1;
            if (this.screenState == 103) {
                glyphX = 208;
            } else if (this.screenState == 55) {
                glyphX = 105 + bitIndex;
            }

            this.drawGlyph(graphics, glyphX, 120, y + camY, 1);
        } else {
            labelY = y + 15;
        }

        this.drawLines(graphics, x + 10, labelY, 4);
        graphics.setClip(0, 0, 240, 320);
        if (this.screenState != 44) {
            graphics.drawLine(20, y + camY + camY + 1, 220, y + camY + camY + 1);
        }

        if (clock > 0) {
            // Anchor 24 is TOP|RIGHT and anchor 40 is BOTTOM|RIGHT. Both images sit 10 px inside
            // the panel corners.
            graphics.drawImage(frames[1], x + w - 10, y + 10, 24);
        }

        if (clock < maxProgress) {
            graphics.drawImage(frames[0], x + w - 10, y + h - 10, 40);
        }

    }

    private void drawNameEntry(Graphics graphics) {
        this.drawFrame(graphics, 0, 0, 240, 320);
        this.drawGlyph(graphics, lifeTimer, 120, 65, 1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(20, 80, 200, 20);
        graphics.setColor(12303291);
        // blinking cursor
        if ((clockMillis / 500L) % 2L == 0L) {
            // The text occupies 4 cells of camX width starting at 120 - 4*camX, and the cursor
            // sits just after the last character. For example, with camX 8 and one character, the
            // text starts at 88 and the cursor at 96.
            graphics.fillRect(120 - ((4 - inputBuffer.length()) * (0 + camX)),
                    85, camX, camY);
        }

        this.drawText(graphics, inputBuffer.toString(), 120 - (4 * (0 + camX)),
                85, 4);
        // In state 2 a row shows the choices for the selected key, 8 px apart. The entry at
        // menuCursor2 is highlighted.
        if (inputState == 2) {
            int set = menuSelected;

            for (int index = 0; index < keypadTable[set].length; index++) {
                if ((menuCursor2) == index) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(10 + (8 * index), 10, camX, camY);
                }

                this.drawText(graphics, keypadTable[set][index],
                        10 + (8 * index), 10, 4);
            }
        }

    }
}
