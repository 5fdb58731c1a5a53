/*
 * GameServer: a plain stand-in for the online game server, NOT the real server. It answers the
 * binary requests that HttpPostThread POSTs (codes 0-2 and 5-20; see HttpPostThread and GameCanvas.handleMessage)
 * from state kept in memory: accounts, sessions by cookie, open games, matches and the turn bytes
 * each side waits for. Nothing is stored on disk; a restart forgets everything.
 *
 * A new account starts with 1000 points; a win adds 500. Points are totals: a purchase does not
 * spend them (the client shows points minus the price of what is owned). Upgrade prices and
 * prerequisites are copied from PlayerController.priceTable and PlayerController.slots.
 *
 * Run: java stubs/GameServer.java 8642   (the port that src/main/resources/url.txt names)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
    static final int START_POINTS = 1000, WIN_POINTS = 500;
    static final int[] PRICE = {750, 750, 750, 750, 750, 750, 750, 1000, 1000, 1500};
    static final int[] PREREQ = {-1, 0, -1, 2, -1, 4, -1, 6, 6, -1};

    static class Account {
        String name, pw;
        int points, upg;
        Game game;   // the game this player hosts, joins or plays
        int side;    // 0 host, 1 joiner
        Account(String n, String p) { name = n; pw = p; points = START_POINTS; }
    }

    static class Game {
        long id;
        int map;
        Account host, joiner;
        String state = "OPEN"; // OPEN, REQUESTED, NOTIFIED, ACCEPTED, CANCELLED
        int turn;              // the side to move: the host first, then each turn passed on hands it over
        final List<ArrayDeque<byte[]>> pending = Arrays.asList(new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>());
        final byte[][] result = new byte[2][]; // the sticky end reply for each side
        Account side(int s) { return s == 0 ? host : joiner; }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<Long, Game> games = new LinkedHashMap<>();
    long nextId = 1, nextSid = 1;

    public static HttpServer start(int port) throws Exception {
        GameServer s = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", s::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("stand-in game server on port " + (args.length > 0 ? args[0] : "8642"));
    }

    void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Out out = new Out();
            String setCookie;
            synchronized (this) {
                setCookie = answer(new In(body), sessions.get(cookie), out);
            }
            if (setCookie != null) ex.getResponseHeaders().add("Set-cookie", setCookie + "; Path=/");
            ex.getResponseHeaders().add("Connection", "close");
            byte[] reply = out.toByteArray();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Writes the reply to the request into out; returns a new session id to set as cookie, or null. */
    String answer(In in, Account me, Out out) {
        int code = in.u8();
        if (code == 1 || code == 2) {
            String name = in.str(), pw = in.str();
            Account a = accounts.get(name);
            if (code == 1 && a != null) { out.b(5); return null; }
            if (code == 2 && (a == null || !a.pw.equals(pw))) { out.b(7); return null; }
            if (a == null) accounts.put(name, a = new Account(name, pw));
            String sid = "SID=" + nextSid++; // the client sends this back as its Cookie
            sessions.put(sid, a);
            a.game = null;
            out.b(code == 1 ? 4 : 6).i(a.points, 4).i(a.upg, 2);
            return sid;
        }
        if (me == null) { out.b(1); return null; }
        Game g = me.game;
        int s = me.side;
        switch (code) {
            case 18: { // ranking, 13 a page
                List<Account> all = new ArrayList<>(accounts.values());
                all.sort((x, y) -> y.points != x.points ? y.points - x.points : x.name.compareTo(y.name));
                long off = in.i(8);
                if (off < 0) off = Math.max(0, (all.size() - 1) / 13 * 13);
                if (off >= all.size()) off = 0;
                int n = (int) Math.min(13, all.size() - off);
                out.b(9).b(n).i(off, 8);
                for (int i = 0; i < n; i++) out.i(all.get((int) off + i).points, 4).str(all.get((int) off + i).name);
                out.i(all.size(), 8).i(all.indexOf(me) + 1, 8);
                break;
            }
            case 5: { // a player's army
                Account a = accounts.get(in.str());
                if (a == null) out.b(20);
                else out.b(11).i(a.upg, 2).i(a.points, 4).str(a.name);
                break;
            }
            case 6: { // create a game on map 1..5
                games.values().removeIf(x -> x.host == me); // one open game a host
                g = new Game();
                g.id = nextId++;
                g.map = (int) in.i(8);
                g.host = me;
                games.put(g.id, g);
                me.game = g;
                me.side = 0;
                out.b(12);
                break;
            }
            case 11: { // open games of other players, 4 a page
                List<Game> open = new ArrayList<>();
                for (Game x : games.values()) if (x.state.equals("OPEN") && x.host != me) open.add(x);
                long off = in.i(8);
                if (off < 0) off = Math.max(0, (open.size() - 1) / 4 * 4);
                if (off >= open.size()) off = 0;
                int n = (int) Math.min(4, open.size() - off);
                out.b(19).b(n).i(off, 8);
                for (int i = 0; i < n; i++) {
                    Game x = open.get((int) off + i);
                    out.i(x.id, 8).i(x.id, 8).str(x.host.name).i(x.host.points, 4).i(x.map, 8);
                }
                break;
            }
            case 12: { // join
                Game x = games.get(in.i(8));
                if (x == null || !x.state.equals("OPEN") || x.host == me) { out.b(20); break; }
                x.joiner = me;
                x.state = "REQUESTED";
                me.game = x;
                me.side = 1;
                out.b(21);
                break;
            }
            case 7: // host poll
                if (g == null || g.host != me) out.b(1);
                else if (g.joiner == null && g.state.equals("NOTIFIED")) { g.state = "OPEN"; out.b(15); }
                else if (g.joiner != null && (g.state.equals("REQUESTED") || g.state.equals("NOTIFIED"))) {
                    g.state = "NOTIFIED";
                    out.b(13).str(g.joiner.name).i(g.joiner.points, 4).i(g.joiner.upg, 2);
                } else out.b(14);
                break;
            case 8: // accept
                if (g != null && g.host == me && g.joiner != null && g.state.equals("NOTIFIED")) {
                    g.state = "ACCEPTED";
                    out.b(16);
                } else {
                    if (g != null && g.host == me) g.state = "OPEN";
                    out.b(15);
                }
                break;
            case 9: // decline: the game opens again, the joiner hears 24
                if (g != null && g.host == me) { g.joiner = null; g.state = "OPEN"; }
                out.b(17);
                break;
            case 10: // cancel my game
                if (g != null && g.host == me) { g.state = "CANCELLED"; games.remove(g.id); me.game = null; }
                out.b(18);
                break;
            case 13: // cancel join
                if (g != null && g.joiner == me) { g.joiner = null; if (g.state.equals("REQUESTED")) g.state = "OPEN"; }
                me.game = null;
                out.b(22);
                break;
            case 14: // joiner poll
                if (g == null || g.joiner != me || g.state.equals("CANCELLED")) { me.game = null; out.b(24); }
                else if (g.state.equals("ACCEPTED")) { games.remove(g.id); out.b(23).i(g.host.points, 4).i(g.host.upg, 2); }
                else out.b(26);
                break;
            case 0: // ready
                out.b(g != null && g.state.equals("ACCEPTED") ? 0 : 1);
                break;
            case 15: { // a turn: passed on unchanged to the other side
                if (g == null || !g.state.equals("ACCEPTED")) { out.b(1); break; }
                if (g.result[s] != null) { out.bytes(g.result[s]); break; }
                int len = (int) in.i(2), flag = in.u8();
                byte[] data = in.rest(len - 1);
                int c = new int[] {0, 2, 1, 1}[flag & 3]; // a surrender (3) is the other side's win
                Out turn = new Out().b(27).i(0, 2).b(c);
                turn.bytes(data);
                g.pending.get(1 - s).add(turn.toByteArray());
                if (flag == 0) { g.turn = 1 - s; out.b(31); break; }
                Account winner = g.side(flag == 1 ? s : 1 - s);
                winner.points += WIN_POINTS;
                g.result[s] = new Out().b(27).i(1, 2).b(flag == 1 ? 1 : 2).toByteArray();
                out.bytes(g.result[s]);
                break;
            }
            case 16: case 20: { // move poll / keep-alive
                if (g == null || !g.state.equals("ACCEPTED")) { out.b(30); break; }
                if (g.result[s] != null) { out.bytes(g.result[s]); break; }
                if (code == 16 && !g.pending.get(s).isEmpty()) { out.bytes(g.pending.get(s).poll()); break; }
                out.b(code == 16 ? 28 : 34);
                break;
            }
            case 17: // the sender loses: a time-out from the side to move (its turn collected), else a give-up
                if (g != null && g.state.equals("ACCEPTED") && g.result[s] == null) {
                    g.side(1 - s).points += WIN_POINTS;
                    if (g.turn == s && g.pending.get(s).isEmpty()) g.result[0] = g.result[1] = new byte[] {30};
                    else {
                        g.result[s] = new Out().b(27).i(1, 2).b(2).toByteArray();
                        g.result[1 - s] = new Out().b(27).i(1, 2).b(1).toByteArray();
                    }
                }
                out.bytes(g != null && g.result[s] != null ? g.result[s] : new byte[] {30});
                break;
            case 19: { // buy an upgrade
                int bit = in.u8(), spent = 0;
                for (int i = 0; i < 10; i++) if ((me.upg & 1 << i) != 0) spent += PRICE[i];
                if (bit < 10 && (me.upg & 1 << bit) == 0 && (PREREQ[bit] < 0 || (me.upg & 1 << PREREQ[bit]) != 0)
                        && spent + PRICE[bit] <= me.points) {
                    me.upg |= 1 << bit;
                    out.b(33);
                } else out.b(32);
                break;
            }
            default:
                out.b(1);
        }
        return null;
    }

    static class In {
        final byte[] b; int p;
        In(byte[] b) { this.b = b; }
        int u8() { return p < b.length ? b[p++] & 255 : 0; }
        long i(int n) { long v = 0; for (int k = 0; k < n; k++) v |= (long) u8() << 8 * k; return v; }
        String str() { int n = (int) i(2); return new String(rest(n), StandardCharsets.ISO_8859_1); }
        byte[] rest(int n) { n = Math.max(0, Math.min(n, b.length - p)); byte[] r = Arrays.copyOfRange(b, p, p + n); p += n; return r; }
    }

    static class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out i(long v, int n) { for (int k = 0; k < n; k++) write((int) (v >>> 8 * k)); return this; }
        Out str(String s) { byte[] x = s.getBytes(StandardCharsets.ISO_8859_1); i(x.length, 2); write(x, 0, x.length); return this; }
        Out bytes(byte[] x) { write(x, 0, x.length); return this; }
    }
}
