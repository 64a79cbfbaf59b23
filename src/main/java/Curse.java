import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet starting the Curse game.
 * 
 * @see GameCanvas
 */
public class Curse extends MIDlet {
    /** Main screen to show on initialization */ 
    public GameCanvas screen;
    /** Running MIDlet instance, used for quitting */
    public static Curse instance; 
    
    /**
     * Default midlet constructor
     */
    public Curse() {
        screen = new GameCanvas();
        // Stored so the static quit() can reach the running MIDlet; calling quit() before
        // construction fails inside its own try and is only printed.
        instance = this;
    }
    
    /**
     * Notifies that application started, shows the game screen
     */
    public void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(screen);
    }
    
    /**
     * Notifies that application paused, pauses the game screen
     */
    public void pauseApp() {
        screen.pause();
    }
    
    /*
     * Notifies that application is destroyed
     */
    public void destroyApp(boolean cond) throws MIDletStateChangeException {
    }
    
    /**
     * Quits the application
     */
    public static void quit() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            // Cleared after notifying, so a second quit() call hits a null instance, which the
            // catch below prints instead of throwing.
            instance = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Vibrates the phone for a duration of time in milliseconds
     * 
     * @param length for how many milliseconds to vibrate
     */
    public static void vibrate(int length) {
        try {
            // Any exception from the vibration call is printed and swallowed, so callers never see
            // a failure.
            DeviceControl.startVibra(100, length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
