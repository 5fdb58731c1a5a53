import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Online-test helper: a line command interpreter over Phone, so that OnlineTest drives the phone in its
 * own JVM and, through main (stdin/stdout), a second phone in a second JVM with the same commands.
 */
public final class Remote {
    public static void main(String[] args) throws Exception {
        Phone.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String r;
            try {
                r = exec(line);
            } catch (Throwable e) {
                r = "error " + e;
            }
            System.out.println("=" + r);
        }
        System.exit(0);
    }

    /** press KEY [n] | await STATE MS | choose TEXTID | type TEXT | get PATH | set PATH VALUE | call METHOD [INT] */
    public static String exec(String line) throws Exception {
        String[] w = line.split(" ");
        if (w[0].equals("press")) {
            Phone.press(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
        } else if (w[0].equals("await")) {
            return String.valueOf(Phone.await(Integer.parseInt(w[1]), Long.parseLong(w[2])));
        } else if (w[0].equals("choose")) {
            Phone.choose(Integer.parseInt(w[1]));
        } else if (w[0].equals("type")) {
            type(w.length > 1 ? w[1] : "");
        } else if (w[0].equals("get")) {
            Object[] f = field(w[1]);
            return String.valueOf(f[1] instanceof Field ? ((Field) f[1]).get(f[0]) : f[1]);
        } else if (w[0].equals("set")) {
            Object[] f = field(w[1]);
            Field fd = (Field) f[1];
            Class<?> t = fd.getType();
            fd.set(f[0], t == int.class ? (Object) Integer.valueOf(w[2]) : t == long.class ? (Object) Long.valueOf(w[2])
                    : t == boolean.class ? (Object) Boolean.valueOf(w[2]) : t == short.class ? (Object) Short.valueOf(w[2]) : w[2]);
        } else if (w[0].equals("call")) {
            boolean arg = w.length > 2;
            java.lang.reflect.Method m = arg ? GameCanvas.class.getDeclaredMethod(w[1], int.class) : GameCanvas.class.getDeclaredMethod(w[1]);
            m.setAccessible(true);
            return String.valueOf(arg ? m.invoke(Phone.game, Integer.valueOf(w[2])) : m.invoke(Phone.game));
        }
        return "ok";
    }

    /** Multi-tap typing on the text entry screen (59/60): keys 0-9 with the letters of GameCanvas.keypadTable. */
    public static void type(String text) throws Exception {
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int k = 0; k < 10; k++) {
                int i = java.util.Arrays.asList(GameCanvas.keypadTable[k]).indexOf(String.valueOf(c));
                if (i >= 0) {
                    if (k == last) {
                        Thread.sleep(1000); // the pending letter commits after 800 ms
                    }
                    Phone.press(48 + k, i + 1);
                    last = k;
                    break;
                }
            }
        }
        Thread.sleep(1000);
    }

    /** "a.b.2.c" from Phone.game: returns {owner, Field} of the last step. */
    private static Object[] field(String path) throws Exception {
        Object o = Phone.game;
        String[] p = path.split("\\.");
        for (int i = 0; i < p.length - 1; i++) {
            o = p[i].matches("\\d+") ? Array.get(o, Integer.parseInt(p[i])) : find(o, p[i]).get(o);
        }
        String last = p[p.length - 1];
        return new Object[] {o, last.matches("\\d+") ? Array.get(o, Integer.parseInt(last)) : find(o, last)};
    }

    private static Field find(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
