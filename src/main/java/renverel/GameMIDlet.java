package renverel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    private GameScreen screen;
    /**
     * Reset to 30 on every startApp, so the 100 here only holds before the first start.
     */
    public static int volume = 100;
	
    
    public GameMIDlet() {
        screen = new GameScreen(this);
    }
    
    /**
     * Asks the MIDlet to pause.
     *
     * @see MIDlet#pauseApp()
     */
    public final void pauseApp() {
        screen.stopThread();
    }
    
    /**
     * Destroys the MIDlet.
     * Signals the MIDlet that termination is requested
     * and it should perform cleanup and notify.    
     *
     * @param unconditional true if the MIDlet has to be unloaded
     *	even if it throws MIDletStateChangeException
     *
     * @see MIDlet#destroyApp()
     */
    public final void destroyApp(boolean unconditional) {
        // The flags are set before the sounds stop. The pause gives the screen's thread 350 ms to
        // see them before notifyDestroyed ends the MIDlet.
        screen.stopped = true;
        screen.running = false;
        screen.stopSounds();
        
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
        }
        
        notifyDestroyed();
    }
    
    /**
     * Starts the midlet.
     * Shows the <code>GameScreen</code> and starts its thread.
     * 
     * @see MIDlet#startApp()
     * @throws MIDletStateChangeException it is thrown when starting midlet
     * 		fails
     **/
    protected final void startApp() throws MIDletStateChangeException {
        // Runs on the first start and again on each resume after pauseApp stopped the thread.
        volume = 30;
        Display.getDisplay(this).setCurrent(screen);
        
        screen.startThread();
    }
           
}
