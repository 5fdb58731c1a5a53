import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs against the stand-in server stubs/GameServer.java, which the test compiles and starts
 * on the port of url.txt. Phone A is the game in this JVM; phone B is a second game in a second JVM
 * (Remote.main), each with its own record store. Both are driven through the same Remote commands.
 */
public class OnlineTest {
    static final int FIRE = 53, LSK = -6, RSK = -7, DOWN = 56;
    static com.sun.net.httpserver.HttpServer server;
    static Process other;
    static BufferedReader otherOut;
    static PrintStream otherIn;

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        File home = Files.createTempDirectory("phoneA").toFile();
        System.setProperty("user.home", home.getPath()); // own record store (MicroEmulator keeps it under user.home)
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dmidlet.jad=" + System.getProperty("midlet.jad"),
                "-Duser.home=" + Files.createTempDirectory("phoneB"), "-cp", System.getProperty("java.class.path"), "Remote");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        other = pb.start();
        otherOut = new BufferedReader(new InputStreamReader(other.getInputStream()));
        otherIn = new PrintStream(other.getOutputStream(), true);
        Phone.start();
        a("await 1 30000");
        b("await 1 30000");
    }

    @AfterClass
    public static void stop() {
        other.destroy();
        server.stop(0);
    }

    static void startServer() throws Exception {
        File dir = Files.createTempDirectory("stub").toFile();
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "stubs/GameServer.java"));
        Method start = new URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}).loadClass("GameServer").getMethod("start", int.class);
        server = (com.sun.net.httpserver.HttpServer) start.invoke(null, 8642);
    }

    /** Runs a Remote command on phone A (this JVM). */
    static String a(String cmd) throws Exception {
        return Remote.exec(cmd);
    }

    /** Runs a Remote command on phone B (the second JVM). */
    static String b(String cmd) throws Exception {
        otherIn.println(cmd);
        for (String line; (line = otherOut.readLine()) != null; ) {
            if (line.startsWith("=")) {
                return line.substring(1);
            }
        }
        throw new IllegalStateException("phone B ended");
    }

    static String on(char p, String cmd) throws Exception {
        return p == 'A' ? a(cmd) : b(cmd);
    }

    static void await(char p, int state) throws Exception {
        assertEquals(p + " shows " + state + " (now " + on(p, "get screenState") + ", text " + on(p, "get currentTextId") + ")", "true", on(p, "await " + state + " 20000"));
    }

    /** Shows message text id, then goes on with FIRE. */
    static void message(char p, int text) throws Exception {
        await(p, 58);
        assertEquals(String.valueOf(text), on(p, "get currentTextId"));
        on(p, "press " + FIRE);
    }

    /** From anywhere to the game-type menu, then Online: the automatic log-in runs if a name is stored. */
    static void onlineMenu(char p) throws Exception {
        if (!on(p, "get screenState").equals("1")) {
            on(p, "call switchState 1");
            await(p, 1);
        }
        on(p, "choose 27");
        await(p, 24);
        on(p, "choose 44");
        for (int i = 0; i < 100 && !on(p, "get screenState").equals("50"); i++) {
            if (on(p, "get screenState").equals("58")) { // a stored name the stand-in no longer knows
                on(p, "press " + FIRE);
            }
            Thread.sleep(200);
        }
        await(p, 50);
    }

    /** Online menu 84 (register) or 85 (log in): the form, name and password by multi-tap, confirm. */
    static void form(char p, int item, String name, String pw) throws Exception {
        if (!on(p, "get screenState").equals("71")) {
            on(p, "choose " + item);
            await(p, 71);
        }
        field(p, 0, 59, name);
        field(p, 1, 60, pw);
        on(p, "press " + LSK);
        if (name.length() >= 3) {
            await(p, 61);
            on(p, "press " + LSK);
        }
    }

    static void field(char p, int row, int screen, String text) throws Exception {
        while (!on(p, "get activeMenu.index").equals(String.valueOf(row))) {
            on(p, "press " + (row == 0 ? Phone.UP : DOWN));
        }
        on(p, "press " + FIRE);
        await(p, screen);
        while (!on(p, "get inputBuffer").isEmpty()) {
            on(p, "press " + RSK);
        }
        on(p, "type " + text);
        on(p, "press " + LSK);
        await(p, 71);
    }

    /** Online and logged in as name (registering it first if the stand-in does not know it). */
    static void logIn(char p, String name) throws Exception {
        onlineMenu(p);
        if (!on(p, "get playerName").equals(name)) {
            form(p, 85, name, "pw");
            if (on(p, "await 50 20000").equals("false")) {
                message(p, 137);
                form(p, 84, name, "pw");
                await(p, 54);
                on(p, "press " + RSK);
            }
            await(p, 50);
        }
        assertEquals(name, on(p, "get playerName"));
        on(p, "set delayMs 1000"); // polls every second instead of every 15-40 s
    }

    @Test
    public void registerANewName() throws Exception {
        onlineMenu('A');
        form('A', 84, "ab", "pw");
        message('A', 139);
        form('A', 84, "bob", "pw");
        await('A', 54); // the shop of the new account
        assertEquals("bob", a("get playerName"));
        assertEquals("1000", a("get goldText"));
        onlineMenu('B');
        form('B', 84, "bob", "xy");
        message('B', 138);
        await('B', 50);
        assertEquals("", b("get playerName"));
    }

    @Test
    public void logInChecksThePasswordAndKeepsTheCookie() throws Exception {
        logIn('B', "eve");
        form('B', 85, "eve", "no");
        message('B', 137);
        form('B', 85, "eve", "pw");
        await('B', 50);
        assertEquals("eve", b("get playerName"));
        String cookie = b("get httpThread.cookie");
        onlineMenu('B'); // the stored name logs in by itself
        assertNotEquals(cookie, b("get httpThread.cookie"));
        assertEquals("eve", b("get playerName"));
        // A server whose cookie has no attributes (no ';'): the log-in still succeeds and keeps it.
        com.sun.net.httpserver.HttpServer plain = plainCookies();
        String url = a("get httpThread.url");
        a("set httpThread.url http://localhost:8643/");
        try {
            logIn('A', "ann");
            assertTrue(a("get httpThread.cookie").matches("SID=\\d+"));
        } finally {
            a("set httpThread.url " + url);
            plain.stop(0);
        }
    }

    /** Passes each request on to the stand-in, and its cookie back with the attributes cut off. */
    static com.sun.net.httpserver.HttpServer plainCookies() throws Exception {
        com.sun.net.httpserver.HttpServer p = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(8643), 0);
        p.createContext("/", ex -> {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8642/").openConnection();
            c.setDoOutput(true);
            if (ex.getRequestHeaders().getFirst("Cookie") != null) {
                c.setRequestProperty("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
            }
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] reply = c.getInputStream().readAllBytes();
            String cookie = c.getHeaderField("Set-cookie");
            if (cookie != null) {
                ex.getResponseHeaders().add("Set-cookie", cookie.substring(0, cookie.indexOf(';')));
            }
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        p.start();
        return p;
    }

    @Test
    public void rankingArmiesAndPollInterval() throws Exception {
        logIn('B', "amy");
        logIn('A', "dan");
        a("choose 82");
        await('A', 53);
        assertTrue(a("get loginPassword").startsWith("1-"));
        int rows = Integer.parseInt(a("get listRowCount")), amy = -1, dan = -1;
        for (int i = 0; i < rows; i++) { // every account, by points from the top
            String name = a("get menuLabels." + i + ".0");
            amy = name.equals("amy") ? i : amy;
            dan = name.equals("dan") ? i : dan;
            assertTrue(i == 0 || Integer.parseInt(a("get menuLabels." + (i - 1) + ".1")) >= Integer.parseInt(a("get menuLabels." + i + ".1")));
        }
        assertTrue(amy >= 0 && dan >= 0);
        assertEquals(String.valueOf(dan + 1), a("get playerRank")); // dan's own rank
        String top = a("get menuLabels.0.0");
        a("press " + FIRE); // the army of the first row
        await('A', 54);
        assertEquals(top, a("get armyOwnerName"));
        a("press " + RSK);
        await('A', 53);
        a("press " + RSK);
        await('A', 50);
        a("choose 83"); // look up a player by name
        await('A', 111);
        a("press " + FIRE);
        await('A', 59);
        while (!a("get inputBuffer").isEmpty()) {
            a("press " + RSK);
        }
        a("type amy");
        a("press " + LSK);
        await('A', 111);
        a("press " + LSK);
        await('A', 54);
        assertEquals("amy", a("get armyOwnerName"));
        assertEquals("false", a("get shopEditable")); // someone else's army: view only
        a("press " + RSK);
        await('A', 50);
        a("choose 87");
        await('A', 72);
        String before = a("get delayMs");
        a("press " + FIRE);
        String after = a("get delayMs");
        assertNotEquals(before, after);
        assertTrue(after.matches("15000|25000|40000"));
    }

    /** A hosts a game on the first map and waits. */
    static void host() throws Exception {
        logIn('A', "dan");
        a("choose 81");
        await('A', 51);
        a("press " + FIRE);
        await('A', 52);
        a("choose 99");
        await('A', 62);
        a("set delayMs 600000"); // no host poll until the test asks for one
        a("choose 283");
        await('A', 63);
    }

    /** B lists the open games and joins the first, then waits. */
    static void join() throws Exception {
        logIn('B', "amy");
        b("choose 81");
        await('B', 51);
        assertEquals("dan", b("get menuLabels.0.0"));
        b("press " + FIRE);
        await('B', 52);
        b("choose 98");
        await('B', 65);
    }

    /** Host, join, accept; both load the map and stand at the briefing. */
    static void startMatch() throws Exception {
        host();
        join();
        a("set delayMs 1000"); // A polls and sees the challenger
        await('A', 64);
        assertEquals("amy", a("get opponentName"));
        a("press " + LSK);
        await('A', 69);
        a("choose 102");
        assertEquals("true", a("await 33 60000")); // loading the map
        assertEquals("true", b("await 33 60000"));
    }

    @Test
    public void hostJoinAcceptDeclineCancel() throws Exception {
        host();
        a("press " + RSK); // the host cancels its game
        await('A', 50);
        host();
        join();
        b("set delayMs 600000"); // the cancel is read on 65, not on a poll's wait screen
        await('B', 65);
        b("press " + RSK); // the joiner cancels
        await('B', 50);
        join();
        a("set delayMs 1000");
        await('A', 64); // the challenger is shown
        a("press " + RSK); // declined
        a("set delayMs 600000");
        await('A', 63);
        message('B', 148);
        await('B', 50);
        a("press " + RSK); // the host cancels, as a user leaves 63
        await('A', 50);
        startMatch();
        assertEquals("0", a("get onlineSide"));
        assertEquals("1", b("get onlineSide"));
        assertEquals(a("get stage"), b("get stage"));
    }

    /** Both leave the briefing; the host has the first turn. */
    static void play() throws Exception {
        startMatch();
        a("press " + FIRE);
        b("press " + FIRE);
        await('A', 5);
        await('B', 5);
        assertEquals("1", a("get battlePhase"));
        assertEquals("2", b("get battlePhase"));
    }

    /** The side to move ends its turn from the game menu. */
    static void endTurn(char p) throws Exception {
        if (on(p, "get screenState").equals("35")) { // "your turn"
            on(p, "press " + FIRE);
            await(p, 5);
        }
        on(p, "press " + LSK);
        await(p, 22);
        on(p, "choose 10");
    }

    static void awaitPhase(char p, int phase) throws Exception {
        for (int i = 0; i < 150 && !on(p, "get battlePhase").equals(String.valueOf(phase)); i++) {
            Thread.sleep(200);
        }
        assertEquals(String.valueOf(phase), on(p, "get battlePhase"));
    }

    /** Menu, Quit, Surrender, Yes. */
    static void giveUp(char p) throws Exception {
        on(p, "press " + LSK);
        await(p, 22);
        on(p, "choose 16");
        await(p, 102);
        on(p, "choose 23");
        await(p, 42);
        on(p, "press " + LSK);
    }

    @Test
    public void playAMatchSurrenderAndTimeOut() throws Exception {
        play();
        GameCanvas g = CampaignTest.g = Phone.game; // A walks its first unit to a marked cell
        int u = g.sides[0].startIndex, c = g.pieces[u].tileX, r = g.pieces[u].tileY, to = 12;
        CampaignTest.select(g.pieces[u]);
        for (int i = 0; i < 25; i++) to = i != 12 && g.markAt(c + i % 5 - 2, r + i / 5 - 2) >= 0 ? i : to;
        assertNotEquals(12, to); // a marked cell besides its own
        CampaignTest.cursorTo(c + to % 5 - 2, r + to / 5 - 2);
        a("press " + FIRE);
        Thread.sleep(2500);
        assertEquals((c + to % 5 - 2) + "," + (r + to / 5 - 2), g.pieces[u].tileX + "," + g.pieces[u].tileY);
        endTurn('A');
        awaitPhase('B', 1); // B replayed A's turn and moves now
        assertEquals(g.pieces[u].tileX + "," + g.pieces[u].tileY, b("get pieces." + u + ".tileX") + "," + b("get pieces." + u + ".tileY"));
        awaitPhase('A', 2);
        endTurn('B');
        awaitPhase('A', 1);
        // B wins on its next turn: A's units are taken off the board on B's phone
        endTurn('A');
        awaitPhase('B', 1);
        int first = Integer.parseInt(b("get sides.0.startIndex")), count = Integer.parseInt(b("get sides.0.unitCount"));
        for (int k = first; k < first + count; k++) {
            b("set pieces." + k + ".dead true");
        }
        endTurn('B');
        await('B', 43);
        assertEquals("150", b("get currentTextId"));
        await('A', 35); // B's turn arrived: "whose turn" before its replay
        a("press " + FIRE);
        await('A', 67);

        play(); // A surrenders on its turn
        giveUp('A');
        await('A', 67);
        assertEquals("151", a("get currentTextId"));
        await('B', 35);
        b("press " + FIRE);
        await('B', 43); // A's surrender is B's win
        assertEquals("150", b("get currentTextId"));

        play(); // B gives up while A is to move
        giveUp('B');
        await('B', 67);
        assertEquals("151", b("get currentTextId"));
        await('A', 43);
        assertEquals("150", a("get currentTextId"));

        play(); // A's five minutes run out
        a("set turnStartTime 1");
        await('A', 43);
        assertEquals("136", a("get currentTextId"));
        await('B', 43);
        assertEquals("152", b("get currentTextId"));
    }

    @Test
    public void buyAnUpgrade() throws Exception {
        logIn('B', "gus"); // the same account on both phones
        logIn('A', "gus");
        for (char p : new char[] {'A', 'B'}) {
            on(p, "choose 83"); // own army
            await(p, 111);
            on(p, "press " + LSK);
            await(p, 54);
            assertEquals("true", on(p, "get shopEditable")); // editable
        }
        a("press " + FIRE); // upgrade 0, 750 of 1000 points
        await('A', 70);
        a("choose 95");
        await('A', 68);
        a("press " + LSK);
        await('A', 54);
        assertEquals("1", a("get flags"));
        b("press " + DOWN + " 2"); // upgrade 2: B still sees 1000 points free, the stand-in does not
        b("press " + FIRE);
        await('B', 70);
        b("choose 95");
        await('B', 68);
        b("press " + LSK);
        message('B', 156);
        await('B', 50);
    }

    @Test
    public void noServer() throws Exception {
        logIn('A', "dan");
        server.stop(0);
        try {
            a("choose 82");
            message('A', 134);
            await('A', 24);
            assertEquals("true", a("get noGameToResume")); // nothing to resume
            assertEquals("false", a("get loopPaused")); // the loop runs on
        } finally {
            startServer();
        }
    }
}
