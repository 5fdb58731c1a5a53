/*
 * End-to-end JUnit tests that drive the game only through Phone's key presses, menu choices and
 * state waits, then read the canvas fields to check the result. The tests cover save, load and
 * continue in the campaign, replaying a won stage, the upgrade shop's price and prerequisite
 * checks, two-player turns and surrender, the text pages, and pausing while hidden. Each test
 * first stores the canvas from Phone.start() in the shared field g, which every helper reads.
 * After each input, Phone.await must confirm the expected screenState, so the next input reaches
 * the screen it was meant for.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneJobsTest {
    /**
     * Every test must assign this before calling a helper; PhoneRestartTest and RulesTest assign
     * it too, then reuse these helpers.
     */
    static GameCanvas g;

    /** The board as saved: turn, side to move, gold and every piece's place, type, health, facing and life. */
    static String board() {
        // Only side 0's gold is recorded, so a gold change on any other side leaves the string
        // equal.
        StringBuffer b = new StringBuffer("turn " + g.turnCount + " side " + g.activeSide + " gold " + g.sides[0].gold);
        // Runs to pieceCount, not pieces.length, so only the pieces in play are listed.
        for (int i = 0; i < g.pieceCount; i++) {
            Piece p = g.pieces[i];
            b.append(" | ").append(p.pieceId).append(':').append(p.tileX).append(',').append(p.tileY).append(" t").append(p.typeId)
                    .append(" h").append(p.health).append(" f").append(p.direction).append(p.dead ? " dead" : "");
        }
        return b.toString();
    }

    /** From the main menu: a new campaign at AI level 0, through prologue, loading and briefing to the board. */
    static void newCampaign() throws Exception {
        // Each choice is followed by an await, so the next choice is made on the screen that
        // offers it.
        Phone.choose(27);
        assertTrue(Phone.await(24, 3000));
        Phone.choose(43);
        assertTrue(Phone.await(36, 3000));
        Phone.choose(48);
        assertTrue(Phone.await(103, 3000));
        Phone.press(Phone.FIRE);
        toBoard();
    }

    /** From a stage load (11): the briefing, the opening dialogue if any, the board on side 0's turn. */
    static void toBoard() throws Exception {
        assertTrue(Phone.await(33, 60000));
        Phone.press(Phone.FIRE);
        // Bounded at 20 rounds: the dialogue screen 29 is skipped with SOFT_LEFT, and any other
        // state waits 100 ms. If the board never comes, the await below fails the test.
        for (int i = 0; i < 20 && g.screenState != 5; i++) {
            if (g.screenState == 29) Phone.press(Phone.SOFT_LEFT); else Thread.sleep(100);
        }
        assertTrue(Phone.await(5, 3000));
    }

    /**
     * SOFT_LEFT opens the in-game menu (22), then entry is chosen and the test waits for the state
     * it leads to.
     */
    static void menu(int entry, int state) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(22, 2000));
        Phone.choose(entry);
        assertTrue(Phone.await(state, 3000));
    }

    /** On the board: unit info, then the code 6, 3, 9, 8 that counts the stage as won. */
    static void win() throws Exception {
        Phone.press(Phone.ZERO);
        assertTrue(Phone.await(34, 2000));
        Phone.press(Phone.UP); // any other key first starts the code afresh
        Phone.press(Phone.RIGHT);
        // MIDP digit key codes are 48 plus the digit, so 51 and 57 are the keys 3 and 9.
        Phone.press(51);
        Phone.press(57);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.await(40, 2000));
    }

    static void quitToMainMenu() throws Exception {
        menu(16, 102);
        Phone.choose(22);
        assertTrue(Phone.await(1, 3000));
    }

    /** In the shop (54): opens the popup (70) on upgrade row. */
    static void openUpgrade(int row) throws Exception {
        while (g.upgradeMenu.index != row) Phone.press(g.upgradeMenu.index < row ? Phone.DOWN : Phone.UP);
        // Assumes the loop above has put the cursor on row.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(70, 2000));
    }

    @Test
    public void saveLoadAndContinueBringTheGameBack() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        newCampaign();
        menu(12, 5); // Save
        String saved = board();
        assertEquals(1, g.savedCampaignStage);
        menu(10, 5); // End turn: the computer plays, the turn count moves on
        // Waits at most 100 × 100 ms for the computer's turn to end. It does not assert; the next
        // line checks that something changed.
        for (int i = 0; i < 100 && !(g.activeSide == 0 && g.screenState == 5 && g.sides[0].state == 10); i++) Thread.sleep(100);
        // Without a changed board, the equality after loading would prove nothing about restoring.
        assertFalse(saved.equals(board()));
        menu(13, 46); // Load
        // SOFT_LEFT confirms the load on screen 46, and the stage then reopens through the
        // briefing.
        Phone.press(Phone.SOFT_LEFT);
        toBoard();
        assertEquals(saved, board());
        menu(16, 102);
        Phone.choose(22); // Quit to the main menu
        assertTrue(Phone.await(1, 3000));
        // Continue restores the save made above, so the board must match saved again.
        Phone.choose(28); // Continue
        assertTrue(Phone.await(24, 3000));
        Phone.choose(43);
        toBoard();
        assertEquals(saved, board());
        quitToMainMenu();
    }

    @Test
    public void replayingAWonStageReturnsToTheMainMenu() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        // Runs only when no stage has been won yet, so that highestStageWon is at least 1 below.
        if (g.highestStageWon == 0) { // win stage 1 first
            newCampaign();
            win();
            CampaignTest.mainMenu();
        }
        int won = g.highestStageWon;
        Phone.choose(27);
        assertTrue(Phone.await(24, 3000));
        Phone.choose(46); // Replay a stage
        assertTrue(Phone.await(45, 3000));
        // Stage entries start at 275, so with won = 1, entry 276 (stage 2) must be closed.
        assertTrue(g.stageListMenu.isDisabled(275 + won)); // stages not yet won stay closed
        Phone.choose(275);
        assertTrue(Phone.await(36, 3000));
        Phone.choose(48);
        toBoard();
        assertEquals(1, g.stage);
        win();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(1, 3000)); // no shop, no next stage
        assertEquals(1, g.stage);
        assertEquals(won, g.highestStageWon);
    }

    @Test
    public void shopSellsOnlyAffordableUpgradesWhosePrerequisiteIsOwned() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        newCampaign();
        win();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(58, 3000)); // text 158 before the first shop
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(54, 3000));
        // Upgrade 0 costs 750, so with 600 gold its buy entry must be refused.
        assertEquals(600, g.sides[0].gold); // stage income with every unit alive
        openUpgrade(0);
        assertTrue(g.upgradePopupMenu.isDisabled(95)); // 750 is more than 600
        Phone.choose(96);
        assertTrue(Phone.await(54, 3000));
        Phone.press(Phone.SOFT_RIGHT); // on to stage 2
        toBoard();
        win();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(54, 3000));
        assertEquals(1200, g.sides[0].gold);
        // Row 1 has upgrade 0 as its prerequisite, which is not owned yet, so buying is refused
        // though 1200 covers 750.
        openUpgrade(1); // needs upgrade 0
        assertTrue(g.upgradePopupMenu.isDisabled(95));
        Phone.choose(94); // description
        assertTrue(Phone.await(55, 3000));
        assertEquals(116, g.currentTextId);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(54, 3000));
        openUpgrade(0);
        assertFalse(g.upgradePopupMenu.isDisabled(95));
        Phone.choose(95);
        assertTrue(Phone.await(68, 3000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(54, 3000));
        // Bit 0 set means upgrade 0 is owned.
        assertEquals(1, g.sides[0].flagBits);
        // 1200 minus the 750 spent on upgrade 0 leaves 450.
        assertEquals("450", g.remainingText);
        openUpgrade(1); // prerequisite owned, but 750 + 750 is more than 1200
        assertTrue(g.upgradePopupMenu.isDisabled(95));
        Phone.press(Phone.DOWN);
        assertEquals(2, g.upgradePopupMenu.index); // the cursor passes over the refused entry
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(54, 3000));
        assertEquals(1, g.sides[0].flagBits);
        Phone.press(Phone.SOFT_RIGHT); // on to stage 3, the upgrade kept
        toBoard();
        assertEquals(1, g.sides[0].flagBits);
        quitToMainMenu();
    }

    @Test
    public void twoPlayersTakeTurnsAndASurrenderShowsTheResult() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        Phone.choose(27);
        assertTrue(Phone.await(24, 3000));
        Phone.choose(45);
        assertTrue(Phone.await(49, 3000));
        Phone.choose(283);
        assertTrue(Phone.await(33, 60000));
        assertEquals(9, g.stage);
        Phone.press(Phone.FIRE);
        // The side alternates 0, 1, 0. The turn is ended only in the first two rounds, so the
        // third round leaves side 0 on its board to surrender.
        for (int side = 0; side < 3; side++) {
            assertTrue(Phone.await(35, 3000)); // hand the phone over
            assertEquals(side % 2, g.activeSide);
            // The hand-over text is 167 for side 0 and 168 for side 1.
            assertEquals(167 + side % 2, g.currentTextId);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.await(5, 3000));
            assertEquals(side % 2, g.viewingSide); // each side sees its own board
            if (side < 2) menu(10, 35); // End turn
        }
        menu(16, 102);
        Phone.choose(23); // Surrender
        assertTrue(Phone.await(42, 3000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(43, 3000));
        assertEquals(169, g.resultTextId); // player 1 gave up: player 2 wins
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(1, 3000));
    }

    @Test
    public void surrenderInTheCampaignLosesTheStage() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        newCampaign();
        menu(16, 102);
        Phone.choose(23);
        assertTrue(Phone.await(42, 3000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(41, 3000)); // stage lost
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(39, 3000)); // retry?
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(1, 3000));
        assertTrue(g.mainMenu.isDisabled(26)); // nothing to resume
    }

    @Test
    public void helpPage182AndAboutScrollAndReturn() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        // Each row holds the main-menu entry, the state it opens and the text id shown there.
        int[][] pages = {{29, 6, 180}, {31, 7, 182}, {32, 98, 181}};
        for (int i = 0; i < pages.length; i++) {
            Phone.choose(pages[i][0]);
            assertTrue(Phone.await(pages[i][1], 3000));
            assertEquals(pages[i][2], g.currentTextId);
            Phone.press(Phone.DOWN);
            // A page that fits on screen has maxTopLine 0 and cannot scroll; otherwise one DOWN
            // moves topLine from 0 to 1.
            assertEquals(Math.min(1, g.maxTopLine), g.topLine);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.await(1, 3000));
        }
        StringBuffer about = new StringBuffer();
        // Rebuilds text 181 from its glyph bytes: -2 becomes a line break, -1 a space, and any
        // other byte, read as 0..255, indexes charTable.
        for (int i = 0; i < g.glyphData[181].length; i++) {
            byte c = g.glyphData[181][i];
            about.append(c == -2 ? '\n' : c == -1 ? ' ' : g.charTable[c & 0xff]);
        }
        // The rebuilt text is passed as the failure message, so a failing run shows it.
        assertTrue(about.toString(), about.toString().indexOf("1.0.0") >= 0);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItResumes() throws Exception {
        g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        // Making another Displayable current hides the canvas, as an incoming call would on a
        // phone.
        GameMIDlet.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Thread.sleep(300);
        assertTrue(g.loopPaused);
        // While paused, the loop must not move nextTickTime; the 500 ms sleep gives it time to do
        // so if it were running.
        long tick = g.nextTickTime;
        Thread.sleep(500);
        assertEquals(tick, g.nextTickTime);
        GameMIDlet.display.setCurrent(g);
        Thread.sleep(500);
        assertFalse(g.loopPaused);
        // After the canvas is shown again, the loop runs and schedules a later tick.
        assertTrue(g.nextTickTime > tick);
    }
}
