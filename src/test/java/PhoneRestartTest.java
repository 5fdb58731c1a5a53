import static org.junit.Assert.*;

import org.junit.Test;

/** Options kept over a restart, and exit from the main menu and from the in-game menu. */
public class PhoneRestartTest {
    static void awaitExit(GameCanvas g) throws Exception {
        for (int i = 0; i < 50 && g.gameThread != null; i++) Thread.sleep(100);
        assertEquals(38, g.screenState);
        assertTrue(g.exiting);
        assertNull(g.gameThread); // the loop closed the resources, stopped the HTTP thread and called notifyDestroyed
    }

    @Test
    public void optionsAreKeptOverARestartAndBothExitsEndTheMidlet() throws Exception {
        // a record store on disk, in a home of its own, so that it outlives the MIDlet as on a phone
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        Phone.options = new String[] {"--rms", "file"};
        GameCanvas g = Phone.start();
        assertTrue(Phone.await(1, 20000));
        boolean sound = g.musicEnabled, vibration = g.vibrationEnabled;
        Phone.choose(30);
        assertTrue(Phone.await(21, 3000));
        Phone.choose(sound ? 52 : 53);
        Phone.choose(vibration ? 54 : 55);
        assertEquals(!sound, g.musicEnabled);
        assertEquals(!vibration, g.vibrationEnabled);
        Phone.choose(56); // leaving Options saves them
        assertTrue(Phone.await(1, 3000));
        Phone.choose(33); // Exit
        awaitExit(g);

        g = Phone.restart();
        assertTrue(Phone.await(1, 20000));
        assertEquals(!sound, g.musicEnabled); // read back from the record store at start-up
        assertEquals(!vibration, g.vibrationEnabled);
        PhoneJobsTest.g = g;
        PhoneJobsTest.newCampaign();
        PhoneJobsTest.menu(16, 102);
        Phone.choose(24); // Exit app
        assertTrue(Phone.await(31, 3000));
        Phone.press(Phone.SOFT_LEFT);
        awaitExit(g);
    }
}
