/*
 * Passes MIDlet lifecycle calls to one GameCanvas, which the constructor builds and stores
 * statically: startApp refreshes it, pauseApp pauses it and destroyApp releases it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{

	public static final long _id = 0xffffffffffffffffL;
	public static cMIDlet instance = null;
	public static GameCanvas engine = null;

	
	
	
    public cMIDlet()
    {
        instance=this;
		engine= new GameCanvas();
    }
    
    public final void startApp()
    {
     engine.refresh();
    
    }
    
    public final void pauseApp()
    {
	 engine.pauseGame();
    }
    
    public final void destroyApp(boolean unconditional)
    {
     engine.release();
     // Comes after release, so the engine is already released when the platform is told the MIDlet
     // has ended.
     notifyDestroyed();
    }
    
    
    
    

}
