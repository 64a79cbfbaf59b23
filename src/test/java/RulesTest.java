/*
 * Plays each rule in a real game through the Phone harness. Each check starts from newGame, which
 * leaves the player at (50,50) on a cleared map, with UP moving to lower y. It then writes tiles
 * or places monsters, presses keys and reads the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, played in a game: the gun's reach, what blocks a step,
 * the armour's cut, ammo switching and the caps on first aid and vests.
 */
public class RulesTest extends Phone {

    @BeforeClass
    public static void startPhone() {
        // start runs once per JVM, so every test here shares one game.
        start();
    }

    /** Fires the gun north at a figure the given tiles away, past the given tile, in a fresh game. */
    private static boolean shotHits(int distance, int between) {
        newGame();
        // A kind-0 figure sits distance tiles north of the player, and the first square north
        // holds the given tile.
        Monster figure = place(0, 50, 50 - distance, 0);
        GameCanvas.map[49][50] = (byte) between;
        press(SELECT);
        // Waits for the attack to end before reading health, so that a hit has landed.
        waitFor(() -> !game.attacking);
        return figure.health < 100;
    }

    @Test
    public void gunReachesFourTilesPastAllButWallsOneToThree() {
        // Reach is four tiles. Tiles 1 and 3 stop a shot at three tiles, while 4, 7 and 14 let it
        // pass.
        assertTrue(shotHits(4, 0));
        assertFalse(shotHits(5, 0));
        assertFalse(shotHits(3, 1));
        assertFalse(shotHits(3, 3));
        assertTrue(shotHits(3, 4));
        assertTrue(shotHits(3, 7));
        assertTrue(shotHits(3, 14));
    }

    @Test
    public void stepsOnlyOntoFloorAndPickups() {
        newGame();
        // Each of these tiles on the square ahead keeps the player at y 50.
        byte[] blocking = {3, 4, 7, 14, 25};
        for (int i = 0; i < blocking.length; i++) {
            GameCanvas.map[49][50] = blocking[i];
            press(UP);
            assertEquals(50, game.playerY);
        }
        // Tile 2 also blocks a step back and a step to either side on keys 49 and 51.
        GameCanvas.map[51][50] = 2;
        GameCanvas.map[50][49] = 2;
        GameCanvas.map[50][51] = 2;
        press(DOWN, 49, 51);
        assertEquals(50, game.playerX);
        assertEquals(50, game.playerY);
        // Tile 13 can be stepped onto and opens state 9.
        GameCanvas.map[49][50] = 13;
        press(UP);
        assertEquals(49, game.playerY);
        assertEquals(9, game.state);
    }

    @Test
    public void armourCutsTheBlowAndNeverFallsBelowZero() {
        newGame();
        // With strength 40 a blow takes 26 health and 4 armour, twice the default blow's 13 and 2.
        place(1, 50, 49, -1).strength = 40;
        waitFor(() -> game.healthAndArmor[0] < 324);
        assertEquals(324 - 26, game.healthAndArmor[0]);
        assertEquals(36 - 4, game.healthAndArmor[1]);
        // Empties slot 1 so that only the new monster strikes.
        game.monsters[1] = null;
        game.healthAndArmor[0] = 100;
        game.healthAndArmor[1] = 1;
        place(2, 50, 49, -1);
        waitFor(() -> game.healthAndArmor[0] < 100);
        // With 1 armour the default blow takes 20 health, and armour stops at 0.
        assertEquals(80, game.healthAndArmor[0]);
        assertEquals(0, game.healthAndArmor[1]);
    }

    @Test
    public void gunSwitchesAmmoKindsAndStopsWhenBothAreEmpty() {
        newGame();
        // With one round of each kind, the first shot loads kind 1, which is weapon 2. Refilling
        // kind 0 then switches the gun to kind 0, which is weapon 1.
        game.itemCounts[0] = 1;
        game.itemCounts[1] = 1;
        press(SELECT);
        assertEquals(1, game.loadedAmmo);
        assertEquals(2, game.weaponIndex);
        waitFor(() -> !game.attacking);
        game.itemCounts[0] = 1;
        press(SELECT);
        assertEquals(0, game.loadedAmmo);
        assertEquals(1, game.weaponIndex);
        waitFor(() -> !game.attacking);
        // With both kinds empty, loadedAmmo becomes -1, the weapon becomes 0, and no attack
        // starts.
        press(SELECT);
        assertEquals(-1, game.loadedAmmo);
        assertEquals(0, game.weaponIndex);
        assertFalse(game.attacking);
        press(SELECT);
        assertEquals(0, game.itemCounts[0]);
        assertEquals(0, game.itemCounts[1]);
    }

    @Test
    public void firstAidAndVestStopAtTheirCaps() {
        newGame();
        game.itemCounts[3] = 1;
        // First aid from 320 health stops at 324 and still leaves 3 kits.
        game.healthAndArmor[0] = 320;
        game.healthAndArmor[1] = 80;
        press(SOFT_LEFT, RIGHT, RIGHT, SELECT);
        assertEquals(324, game.healthAndArmor[0]);
        assertEquals(3, game.itemCounts[2]);
        // A vest from 80 armour stops at 108 and is used up.
        press(SOFT_LEFT, DOWN, SELECT);
        assertEquals(108, game.healthAndArmor[1]);
        assertEquals(0, game.itemCounts[3]);
    }
}
