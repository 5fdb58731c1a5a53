/*
 * Connects the MIDlet lifecycle to one GameCanvas. The constructor publishes this MIDlet and its
 * Display in static fields and builds the canvas, and startApp, pauseApp and destroyApp each
 * forward to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public static GameMIDlet instance;
    public  GameCanvas game;
    public static Display display;
    /**
     * 0 before the first start, 1 while paused, 2 while running.
     */
    public byte lifecycleState;
    
    public GameMIDlet()
    {
        instance = this;
        lifecycleState = 0;
        display = Display.getDisplay(this);
        game = new GameCanvas();
    }
    
    public final void startApp()
    {
        // startGame runs only on the first start; after pauseApp sets lifecycleState to 1, a restart only
        // resumes.
        if(lifecycleState == 0) game.startGame();
        game.resume();
        lifecycleState = 2;
    }

    public final void pauseApp()
    {
        lifecycleState = 1;
        game.pause();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        game.switchState(38);
    }
    
}
