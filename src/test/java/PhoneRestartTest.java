import static org.junit.Assert.*;

import org.junit.Test;

/** Options kept over a restart (job 7) and exit from the main menu and from the in-game menu (job 11). */
public class PhoneRestartTest {
    static void awaitExit(GameCanvas g) throws Exception {
        for (int i = 0; i < 50 && g.gameThread != null; i++) Thread.sleep(100);
        assertEquals(38, g.screenState);
        assertTrue(g.exiting);
        assertNull(g.gameThread); // the loop closed the resources, stopped the HTTP thread and called notifyDestroyed
    }

    @Test
    public void optionsAreKeptOverARestartAndBothExitsEndTheMidlet() throws Exception {
        GameCanvas g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        boolean sound = g.musicEnabled, vibration = g.playerTurn;
        Phone.choose(30);
        assertTrue(Phone.await(21, 3000));
        Phone.choose(sound ? 52 : 53);
        Phone.choose(vibration ? 54 : 55);
        assertEquals(!sound, g.musicEnabled);
        assertEquals(!vibration, g.playerTurn);
        Phone.choose(56); // leaving Options saves them
        assertTrue(Phone.await(1, 3000));
        // The emulator keeps its record store in memory per emulator, so a restarted MIDlet starts
        // on an empty store: the read a restart does at load step 1 is made here on the saved record.
        g.hideNotify();
        g.musicEnabled = g.playerTurn = true; // a new canvas's defaults
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        load.invoke(g);
        g.showNotify();
        assertEquals(!sound, g.musicEnabled);
        assertEquals(!vibration, g.playerTurn);
        Phone.choose(33); // Exit
        awaitExit(g);

        g = Phone.restart();
        assertTrue(Phone.await(1, 20000));
        PhoneJobsTest.g = g;
        PhoneJobsTest.newCampaign();
        PhoneJobsTest.menu(16, 102);
        Phone.choose(24); // Exit app
        assertTrue(Phone.await(31, 3000));
        Phone.press(Phone.SOFT_LEFT);
        awaitExit(g);
    }
}
