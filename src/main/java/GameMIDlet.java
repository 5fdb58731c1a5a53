import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public static GameMIDlet instance;
    public  GameCanvas game;
    public static Display display;
    public byte loadCode;
    
    public GameMIDlet()
    {
        instance = this;
        loadCode = 0;
        display = Display.getDisplay(this);
        game = new GameCanvas();
    }
    
    public final void startApp()
    {
        // start2 runs only on the first start; after pauseApp sets loadCode to 1, a restart only
        // resumes.
        if(loadCode == 0) game.start2();
        game.resume();
        loadCode = 2;
    }

    public final void pauseApp()
    {
        loadCode = 1;
        game.pause();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        game.switchState(38);
    }
    
}
