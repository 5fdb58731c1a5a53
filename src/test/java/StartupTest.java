import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughLogoLoadingAndTitleToTheMainMenu() throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        Thread watch = new Thread(new Runnable() {
            public void run() {
                while (seen.isEmpty() || seen.get(seen.size() - 1) != 1) {
                    GameMIDlet m = GameMIDlet.instance;
                    if (m != null && m.game != null && (seen.isEmpty() || seen.get(seen.size() - 1) != m.game.screenState)) {
                        seen.add(m.game.screenState);
                    }
                    Thread.yield();
                }
            }
        });
        watch.start();
        GameCanvas game = Phone.start();
        watch.join(30000);
        seen.remove(Integer.valueOf(0)); // the constructor's state before startGame
        seen.remove(Integer.valueOf(19)); // lasts a single tick, too short to be seen on a busy machine
        assertEquals("[2, 3, 1]", seen.toString());
        assertEquals(252, game.imageCount);
        assertNotNull(game.frames[GameCanvas.assetStart - 1]); // the start-up batch; the rest loads with a level
        game.sounds[0] = null; // a phone that could not create the title music
        game.currentSound = 0;
        Phone.choose(27);
        assertTrue(Phone.await(24, 3000));
    }
}
