import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the jobs rest on, grouped by job. */
public class RulesTest {
    // --- Rules behind the phone jobs: the upgrade shop's price and prerequisite check, menu
    // movement over disabled entries, the save and load round trip.

    /** The shop (54) and its popup (70) for each upgrade 0..9: B where entry 95 (buy) is offered. */
    static String buyable(GameCanvas g, int gold, int owned, boolean editable) {
        g.armyGold = gold;
        g.goldText = String.valueOf(gold);
        g.flags = owned;
        g.shopEditable = editable;
        g.shopViewOnly = false;
        g.switchState(54);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            g.bitIndex = (byte) i;
            g.switchState(70);
            b.append(g.upgradePopupMenu.isDisabled(95) ? '-' : 'B');
        }
        return b.toString();
    }

    @Test
    public void anUpgradeIsSoldOnlyWhenAffordableWithItsPrerequisiteOwned() throws Exception {
        GameCanvas g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        g.hideNotify(); // the loop is held while the screens are switched from here
        Thread.sleep(200);
        g.switchState(54); // leaving the main menu goes through 30 first
        // prices 750 x7, 1000, 1000, 1500; upgrades 1, 3, 5, 7, 8 need 0, 2, 4, 6, 6
        assertEquals("B-B-B-B--B", buyable(g, 1500, 0, true));
        assertEquals("-BB-B-B---", buyable(g, 1500, 1, true)); // 750 spent on 0, which is owned
        assertEquals("----------", buyable(g, 749, 0, true));
        assertEquals("----------", buyable(g, 1500, 0, false)); // view only
        g.switchState(1);
        g.showNotify();
    }

    @Test
    public void menuCursorPassesOverDisabledEntriesAndWraps() {
        Menu m = new Menu(8, 26);
        m.setDisabled(26, true);
        m.setDisabled(28, true);
        m.reset();
        assertEquals(27, m.title + m.index);
        m.move(false);
        assertEquals(29, m.title + m.index);
        m.move(true);
        m.move(true);
        assertEquals(33, m.title + m.index);
        m.move(false);
        assertEquals(27, m.title + m.index);
        for (int i = 26; i < 34; i++) {
            m.setDisabled(i, true);
        }
        m.move(false); // nothing enabled: the cursor stays
        assertEquals(27, m.title + m.index);
    }

    static String saved(GameCanvas g) {
        return PhoneJobsTest.board() + " ai " + g.aiLevel + " cooldown " + g.sides[1].cooldown + " seen " + g.sides[0].visited[0][0]
                + " facing " + g.pieces[1].facing + " strike " + g.sides[0].specialType + " " + g.sides[0].attackPending;
    }

    @Test
    public void loadGameBringsBackWhatSaveGameWrote() throws Exception {
        GameCanvas g = PhoneJobsTest.g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        PhoneJobsTest.newCampaign();
        g.hideNotify();
        Thread.sleep(200);
        g.pieces[1].setFacing(5);
        g.pieces[1].health = 7;
        g.sides[0].gold = 1234;
        g.aiLevel = 2;
        g.sides[1].cooldown = 3;
        g.sides[0].visited[0][0] = 0;
        g.sides[0].specialType = 2; // an air strike on its way
        g.sides[0].attackPending = true;
        String before = saved(g);
        java.lang.reflect.Method save = GameCanvas.class.getDeclaredMethod("saveGame", String.class);
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadGame", String.class);
        save.setAccessible(true);
        load.setAccessible(true);
        save.invoke(g, "CompanyLevel");
        g.pieces[1].setFacing(1);
        g.pieces[1].health = 20;
        g.pieces[1].dead = true;
        g.pieces[0].tileX++;
        g.sides[0].gold = 0;
        g.aiLevel = 0;
        g.sides[1].cooldown = 0;
        g.sides[0].visited[0][0] = 1;
        g.sides[0].attackPending = false;
        g.turnCount = 9;
        load.invoke(g, "CompanyLevel");
        assertEquals(before, saved(g));
        g.sides[0].specialType = -1;
        g.showNotify();
        PhoneJobsTest.quitToMainMenu();
    }

    // --- Rules behind the online jobs: the request and reply packets.

    @Test
    public void packetNumbersAndLongStringsReadBackAsWritten() {
        ByteBuffer b = new ByteBuffer(new byte[40000]);
        b.writeInt(0x80000001L, 4);
        b.writeInt(0x0102030405060708L, 8);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 33000; i++) {
            text.append('x');
        }
        b.writeString(text.toString());
        b.position = 0;
        assertEquals(0x80000001L, b.readLong(4)); // not sign-extended
        assertEquals(0x0102030405060708L, b.readLong(8)); // the high bytes keep their places
        assertEquals(33000, b.readString().length()); // past 32767 the length is still right
    }

    // --- Rules behind the campaign jobs: damage and facing, reach and path cost.

    /** A fresh stage 1 board, as a new campaign opens it. */
    static GameCanvas stageOne() throws Exception {
        GameCanvas g = PhoneJobsTest.g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        PhoneJobsTest.newCampaign();
        return g;
    }

    @Test
    public void damageFallsWithDistanceAndDependsOnTheTargetsFacing() throws Exception {
        stageOne();
        Piece soldier = new Piece(), tank = new Piece();
        soldier.place(5, 5, 0, 2, (byte) 0, (byte) 40);
        tank.place(5, 4, 2, 6, (byte) 0, (byte) 41); // faces the soldier below it: front armour 7
        assertEquals(32, soldier.computeDamage(tank)); // (100 * 15 - 100 * 7) * 4 next to it / 100
        tank.setFacing(0);
        assertEquals(36, soldier.computeDamage(tank)); // side armour 6
        tank.setFacing(7); // 45 degrees off counts as the side
        assertEquals(36, soldier.computeDamage(tank));
        tank.setFacing(2);
        assertEquals(40, soldier.computeDamage(tank)); // rear armour 5
        soldier.setPosition(GameCanvas.tileToPixelX(5), GameCanvas.tileToPixelY(7)); // 3 away, the edge of range 3
        tank.setFacing(6);
        assertTrue(soldier.canAttack(tank));
        assertEquals(3, soldier.computeDamage(tank)); // 70 % and no close bonus: (1050 - 700) / 100
        soldier.setPosition(GameCanvas.tileToPixelX(5), GameCanvas.tileToPixelY(8));
        assertFalse(soldier.canAttack(tank));
        PhoneJobsTest.quitToMainMenu();
    }

    @Test
    public void reachSpendsEachCellsCostAndThePathClimbsBackToTheUnit() throws Exception {
        GameCanvas g = stageOne();
        Piece tank = g.pieceAt(5, 9); // type 2, 60 points, terrain cost + 10 - 8 and at least 10
        assertEquals(2, tank.typeId);
        g.resetMarks();
        g.selectPiece(tank);
        assertEquals(60, g.markAt(5, 9));
        assertEquals(50, g.markAt(4, 9)); // road 0 -> 10
        assertEquals(48, g.markAt(6, 9)); // plain 10 -> 12
        assertEquals(40, g.markAt(4, 8));
        assertEquals(4, g.markAt(7, 11)); // 50, 38, 26 over road and plain, then forest 20 -> 22
        assertEquals(-1, g.markAt(7, 9)); // mountain
        assertEquals(-1, g.markAt(6, 10)); // held by a unit
        g.selectCell(3, 8);
        String path = "";
        for (int i = 0; i <= g.pathLastIndex; i++) {
            path += g.pathBuffer[i][0] + "," + g.pathBuffer[i][1] + " ";
        }
        assertEquals("3,8 4,8 4,9 5,9 ", path);
        g.resetMarks();
        PhoneJobsTest.quitToMainMenu();
    }

    @Test
    public void aMineHitThatLeavesNoHealthKillsTheUnit() throws Exception {
        GameCanvas g = stageOne();
        g.hideNotify();
        Thread.sleep(200);
        PlayerController side = g.sides[0];
        Piece tank = side.activeUnit = g.pieceAt(5, 9);
        side.inputReceived = true; // as in a replay: the recorded damage
        side.fixedDamage = tank.health;
        side.hitMine(5, 9);
        assertTrue(tank.dead);
        side.inputReceived = false;
        g.switchState(1);
        g.showNotify();
    }
}
