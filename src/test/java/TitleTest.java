import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the title menu, help and a load with nothing saved: this JVM never saves.
 */
public class TitleTest extends Phone {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Job 1: the splash shows for 11 frames of 300 ms, then the title with images 4-7. */
    @Test
    public void splashThenTitleWithMenuImages() {
        assertTrue(titleAt - startedAt >= 2800);
        assertNull(game.splashImage);
        for (int i = 4; i < 8; i++) {
            assertNotNull(GameAssets.images[i]);
        }
    }

    /** Job 2: the cursor wraps over four entries both ways, on every key that moves it. */
    @Test
    public void titleCursorWraps() {
        toTitle();
        game.menuIndex = 0;
        press(UP);
        assertEquals(3, game.menuIndex);
        press(DOWN);
        assertEquals(0, game.menuIndex);
        press(LEFT, 50, 52);
        assertEquals(1, game.menuIndex);
        press(RIGHT, 54, 56, 56, 54);
        assertEquals(2, game.menuIndex);
        press(53);
        assertEquals(2, game.state);
    }

    /** Job 3: help pages stop at both ends and select returns to the title. */
    @Test
    public void helpFromTitle() {
        toTitle();
        game.menuIndex = 2;
        press(SOFT_LEFT);
        assertEquals(2, game.state);
        press(UP);
        assertEquals(0, game.pageIndex);
        for (int i = 0; i < 20; i++) {
            press(DOWN);
        }
        assertEquals(15, game.pageIndex);
        press(52);
        assertEquals(14, game.pageIndex);
        press(SELECT);
        assertEquals(1, game.state);
        assertEquals(0, game.pageIndex);
    }

    /** Job 17's error path: Load with no saved record leaves the title as it is. */
    @Test
    public void loadWithoutSaveStaysOnTitle() {
        toTitle();
        game.menuIndex = 1;
        press(SELECT);
        waitFor(() -> !game.readingRecord);
        assertEquals(1, game.state);
        assertEquals(1, game.menuIndex);
        assertFalse(game.loading);
    }
}
