import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The campaign against the computer, on one started game. */
public class CampaignTest {
    static GameCanvas g;

    /** Back to the main menu by keys, from wherever a test left off. */
    static void mainMenu() throws Exception {
        g = Phone.start();
        for (int i = 0; i < 300 && g.screenState != 1; i++) {
            switch (g.screenState) {
            case 5:
                Phone.press(Phone.SOFT_LEFT);
                Phone.choose(16);
                Phone.choose(22);
                break;
            case 20: case 34: case 41: case 39: case 54:
                Phone.press(Phone.SOFT_RIGHT);
                break;
            case 29: case 40:
                Phone.press(Phone.SOFT_LEFT);
                break;
            case 33: case 44: case 58:
                Phone.press(Phone.FIRE);
                break;
            default:
                if (g.activeMenu != null) Phone.press(-11); else Thread.sleep(200); // -11 = BACK
            }
        }
        assertEquals(1, g.screenState);
    }

    /** Main menu → New game → Campaign → AI level 0 → prologue → stage 1 → briefing → dialogue → board. */
    static void newCampaign() throws Exception {
        mainMenu();
        PhoneJobsTest.g = g;
        PhoneJobsTest.newCampaign();
    }

    static void cursorTo(int c, int r) throws Exception {
        for (int i = 0; i < 40 && (g.cursorColumn() != c || g.cursorRow() != r); i++) {
            Phone.press(g.cursorColumn() < c ? Phone.RIGHT : g.cursorColumn() > c ? Phone.LEFT : g.cursorRow() < r ? Phone.DOWN : Phone.UP);
        }
        assertEquals("state " + g.screenState + " side " + g.activeSide + "/" + g.sides[0].state + " busy " + g.sides[0].busy, c + "," + r, g.cursorColumn() + "," + g.cursorRow());
    }

    static void select(Piece p) throws Exception {
        cursorTo(p.tileX, p.tileY);
        int s = g.sides[0].selectedIndex;
        if (s < 0 || g.pieces[s] != p) {
            Phone.press(Phone.FIRE);
        }
        assertSame(p, g.pieces[g.sides[0].selectedIndex]);
    }

    /** Ends the turn from the in-game menu and waits until the computer has played and side 0 is to move. */
    static void endTurn() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(10);
        for (int i = 0; i < 300 && g.activeSide == 1; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 50 && (g.screenState != 5 || g.sides[0].state != 10 || g.sides[0].busy); i++) {
            if (g.screenState == 29 || g.screenState == 20) {
                Phone.press(g.screenState == 29 ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT); // skip the dialogue, close the ability menu
            } else {
                Thread.sleep(200);
            }
        }
        assertEquals(5, g.screenState);
        assertEquals(0, g.activeSide);
    }

    @Test
    public void newCampaignReachesTheBoard() throws Exception {
        mainMenu();
        final List<Integer> seen = new ArrayList<Integer>();
        Thread watch = new Thread() {
            public void run() {
                while (g.screenState != 5) {
                    if (seen.isEmpty() || seen.get(seen.size() - 1) != g.screenState) seen.add(g.screenState);
                    Thread.yield();
                }
            }
        };
        watch.start();
        newCampaign();
        watch.join(1000);
        seen.remove(Integer.valueOf(30));
        seen.remove(Integer.valueOf(11)); // 11 goes on to 47 at once when the stage's images are still loaded
        seen.remove(Integer.valueOf(47));
        seen.remove(Integer.valueOf(48));
        seen.remove(Integer.valueOf(4)); // the loading screen may last a single tick, too short to be seen on a busy machine
        assertEquals("[1, 24, 36, 103, 33, 29]", seen.toString());
        assertEquals(1, g.stage);
        assertSame(g.aiSide, g.sides[1]);
        assertEquals(7, g.pieceCount);
    }

    @Test
    public void playingATurnAgainstTheComputer() throws Exception {
        newCampaign();
        // select a unit and walk along the marked path
        Piece soldier = g.pieces[2];
        select(soldier);
        assertEquals(0, g.markAt(6, 7));
        cursorTo(6, 7);
        Phone.press(Phone.FIRE);
        Thread.sleep(2500);
        assertEquals("6,7", soldier.tileX + "," + soldier.tileY);
        assertEquals(0, soldier.actionPoints);
        // the engineer's ability menu (20): 37 lays a mine on the water next to it
        cursorTo(8, 10);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(20, 2000));
        assertFalse(g.abilityMenu.isDisabled(37));
        assertTrue(g.abilityMenu.isDisabled(35));
        Phone.choose(37);
        assertEquals(17, g.sides[0].state);
        Phone.press(Phone.FIRE);
        Thread.sleep(1500);
        assertFalse(g.sides[0].available[0]);
        assertEquals("9,10", g.sides[0].positions[0][0] + "," + g.sides[0].positions[0][1]);
        // overview map, unit info, objectives
        Phone.press(Phone.STAR);
        assertTrue(Phone.await(28, 2000));
        Phone.press(Phone.STAR);
        assertTrue(Phone.await(5, 2000));
        cursorTo(5, 9);
        Phone.press(Phone.ZERO);
        assertTrue(Phone.await(34, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(5, 2000));
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(15);
        Phone.choose(20);
        assertTrue(Phone.await(29, 2000));
        Phone.press(Phone.FIRE, 2);
        assertTrue(Phone.await(5, 2000));
        // a special: 23 → 32 → launched on the cursor's column
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(14);
        assertTrue(Phone.await(23, 2000));
        Phone.choose(39);
        assertTrue(Phone.await(32, 2000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(5, 2000));
        assertEquals(0, g.sides[0].specialType);
        // end the turn; the computer plays; then close in and attack
        String before = CampaignTest.enemies();
        endTurn();
        assertFalse(before.equals(enemies()));
        // the computer's units wander until they meet ours, which can take many turns: one is
        // brought next to a soldier instead, in sight, and the soldier attacks it
        Piece me = null, foe = null;
        for (int i = g.pieceCount - 1; i >= 0; i--) {
            Piece p = g.pieces[i];
            if (!p.dead && p.side == 0 && p.category != 3) me = p;
            if (!p.dead && p.side == 1) foe = p;
        }
        int c = me.tileX, r = me.tileY;
        for (int d = 0; d < 4 && (c == me.tileX && r == me.tileY || !g.inBounds(c, r) || g.pieceAt(c, r) != null); d++) {
            c = me.tileX + (d == 0 ? 1 : d == 1 ? -1 : 0);
            r = me.tileY + (d == 2 ? 1 : d == 3 ? -1 : 0);
        }
        foe.tileX = c;
        foe.tileY = r;
        foe.pixelX = GameCanvas.tileToPixelX(c);
        foe.pixelY = GameCanvas.tileToPixelY(r);
        g.sides[0].visited[c][r] = 0;
        assertTrue(me.canAttack(foe));
        select(me);
        int health = foe.health;
        cursorTo(c, r);
        Phone.press(Phone.FIRE);
        Thread.sleep(4000);
        assertTrue(foe.health < health);
    }

    static String enemies() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < g.pieceCount; i++) {
            if (g.pieces[i].side == 1) b.append(g.pieces[i].tileX).append(',').append(g.pieces[i].tileY).append(' ');
        }
        return b.toString();
    }

    /** Lost: all own units down → 41 → 39 → retry (33); won: all enemies down → 40 → shop → stage 2; stage 8 won → ending 44. */
    @Test
    public void stageLostRetriedWonAndTheEnding() throws Exception {
        newCampaign();
        for (int i = 0; i < g.sides[0].unitCount; i++) g.pieces[i].die();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(10);
        assertTrue(Phone.await(41, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(39, 2000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(33, 30000));
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10 && g.screenState != 5; i++) Phone.press(Phone.SOFT_LEFT); // skips the dialogue
        assertTrue(Phone.await(5, 3000));
        assertFalse(g.pieces[0].dead);
        assertEquals(1, g.stage);
        killEnemiesAndEndTurn();
        assertEquals(600, g.sides[0].gold); // the stage's prize: all units alive
        for (int i = 0; i < 10 && g.screenState == 40; i++) Phone.press(Phone.FIRE);
        assertTrue(Phone.await(58, 2000)); // text 158 before the first shop
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(54, 2000));
        assertEquals(600, g.armyGold);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.await(33, 60000));
        assertEquals(2, g.stage);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10 && g.screenState != 5; i++) Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.await(5, 3000));
        assertEquals(4, g.sides[0].unitCount); // stage 2's army
        g.stage = 8; // the last stage, without winning 2 to 7 first
        killEnemiesAndEndTurn();
        for (int i = 0; i < 10 && g.screenState == 40; i++) Phone.press(Phone.FIRE);
        assertTrue(Phone.await(44, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(1, 3000));
    }

    static void killEnemiesAndEndTurn() throws Exception {
        for (int i = 0; i < g.pieceCount; i++) if (g.pieces[i].side == 1) g.pieces[i].die();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(10);
        assertTrue(Phone.await(40, 3000));
    }

    /** Unit info (34): 9, 1, 1 shows the whole map and every enemy; 6, 3, 9, 8 wins the stage. */
    @Test
    public void unitInfoCodes() throws Exception {
        newCampaign();
        assertEquals(1, g.sides[0].visited[0][0]);
        Phone.press(Phone.ZERO);
        assertTrue(Phone.await(34, 2000));
        Phone.press(57);
        Phone.press(49);
        Phone.press(49);
        assertTrue(Phone.await(5, 2000));
        for (int c = 0; c < g.mapCols; c++) for (int r = 0; r < g.mapRows; r++) assertEquals(0, g.sides[0].visited[c][r]);
        assertTrue(g.sides[1].revealed[0]);
        Phone.press(Phone.ZERO);
        assertTrue(Phone.await(34, 2000));
        Phone.press(Phone.FIRE); // the step count left at 3 by 9, 1, 1 goes back to 0 on a key outside the codes
        Phone.press(54);
        Phone.press(51);
        Phone.press(57);
        Phone.press(56);
        assertTrue(Phone.await(40, 2000));
    }
}
