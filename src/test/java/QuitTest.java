import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting ends the MIDlet, so it has a JVM of its own.
 */
public class QuitTest extends Phone {

    /** Job 19: the fourth title entry destroys the MIDlet and tells the host. */
    @Test
    public void quitFromTitle() {
        start();
        game.menuIndex = 3;
        press(SELECT);
        assertNull(Curse.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Curse);
    }
}
