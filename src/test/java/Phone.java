import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts Curse the way the phone does, once per JVM (MicroEmulator's headless launcher, its
 * record store in memory), and drives the canvas through its keys.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, POUND = 35;
    static GameCanvas game;
    /** When the launcher was called and when the title first showed */
    static long startedAt, titleAt;

    /** Starts the MIDlet if this JVM has not yet, and waits for the title. */
    static void start() {
        if (game == null) {
            startedAt = System.currentTimeMillis();
            Headless.main(new String[] {"--appclassloader", "system", "Curse"});
            game = Curse.instance.screen;
            waitFor(() -> game.state == 1 && !game.loading && game.inputReady);
            titleAt = System.currentTimeMillis();
        }
    }

    /** Waits up to fifteen seconds for the condition, failing the test after that. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key once the canvas takes keys. */
    static void press(int... keys) {
        for (int key : keys) {
            waitFor(() -> !game.loading && !game.paused && !game.loadingMap && !game.readingRecord
                    && !game.savingRecord && game.inputReady);
            game.keyPressed(key);
        }
    }

    /** Waits for the render thread to draw the play scene once more. */
    static void frame() {
        byte blink = game.blink;
        waitFor(() -> game.blink != blink);
    }

    /** Puts the game back on the title, as leaving a game does, with the menu image set. */
    static void toTitle() {
        start();
        game.paused = false;
        game.needsRedraw = false;
        game.cursor = 0;
        game.pageIndex = 0;
        game.state = 1;
        game.loading = true;
        waitFor(() -> !game.loading && game.inputReady);
    }

    /**
     * Starts a new game from the title through its keys, reads the objective pages, and clears
     * the map's inside of monsters and items so that a test places what it needs.
     */
    static void newGame() {
        toTitle();
        game.menuIndex = 0;
        press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
        waitFor(() -> game.state == 14);
        press(SELECT, SELECT, SELECT);
        game.monsters = new Monster[game.monsterCount];
        for (int y = 1; y < 63; y++) {
            for (int x = 1; x < 63; x++) {
                GameCanvas.map[y][x] = 0;
            }
        }
        frame();
    }

    /** Puts a monster of the given kind into a slot and onto its tile. */
    static Monster place(int slot, int x, int y, int kind) {
        Monster monster = new Monster(x, y, kind);
        GameCanvas.map[y][x] = (byte) (slot + 25);
        game.monsters[slot] = monster;
        return monster;
    }
}
