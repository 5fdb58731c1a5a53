import org.microemu.app.Headless;

/**
 * Test helper: starts the real GameMIDlet inside MicroEmulator without a display (one per JVM; the
 * build forks a JVM per test class) and drives GameCanvas through the key codes it maps.
 */
public final class Phone {
    public static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35, ZERO = 48;

    public static GameCanvas game;

    /** Emulator options added to every start, e.g. "--rms", "file" for a record store kept on disk. */
    public static String[] options = {};

    /** Starts the MIDlet, with the manifest as its JAD, and waits for the main menu. */
    public static synchronized GameCanvas start() throws Exception {
        if (game == null) {
            new Thread(new Runnable() {
                public void run() {
                    java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
                    args.addAll(java.util.Arrays.asList("--resizableDevice", "240", "320", "--appclassloader", "system",
                            "GameMIDlet", "--propertiesjad", System.getProperty("midlet.jad")));
                    Headless.main(args.toArray(new String[0]));
                }
            }).start();
            long end = System.currentTimeMillis() + 30000;
            while ((GameMIDlet.instance == null || GameMIDlet.instance.game == null) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            game = GameMIDlet.instance.game;
        }
        return game;
    }

    /** Starts a new GameMIDlet in the same JVM (after the last one was destroyed), as a phone restart does. */
    public static GameCanvas restart() throws Exception {
        game = null;
        GameMIDlet.instance = null;
        return start();
    }

    /** Presses and releases a key, each held over a few loop ticks and until the game loop has read it. */
    public static void press(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(200);
        keysRead();
        game.keyReleased(code);
        Thread.sleep(200);
        keysRead();
    }

    /** Waits, up to 5 s, until the game loop has read the keys as they are now: a busy machine can stall it. */
    static void keysRead() throws InterruptedException {
        for (int i = 0; i < 250 && game.keysPrev != game.keyMask; i++) {
            Thread.sleep(20);
        }
    }

    public static void press(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Waits until the canvas shows the state; returns whether it did within the time. */
    public static boolean await(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (game.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return game.screenState == state;
    }

    /** Moves the active menu to the entry with this text id and selects it. */
    public static void choose(int id) throws InterruptedException {
        for (int i = 0; i < 40 && game.activeMenu.title + game.activeMenu.index != id; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
