/*
 * Checks Monster.update on its own, with no running game: each test builds a monster at tile
 * (10,10), calls update with the player's tile and a damage amount, and reads state, stateTimer,
 * chasing, health, position and lastTile after it. GameCanvas.map is shared static state that the
 * monster reads and writes, so it is zeroed before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The monster's rules on their own map: range, chasing, its timers and how it walks.
 */
public class MonsterTest {

    @Before
    public void clearMap() {
        // Clears all 64 by 64 tiles, indexed [y][x] as the tests write them, so no test sees
        // another's tiles.
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                GameCanvas.map[y][x] = 0;
            }
        }
    }

    @Test
    public void attacksNextToPlayerAndChasesWithinFiveTiles() {
        Monster monster = new Monster(10, 10, -1);
        // (11,9) is one tile off diagonally, which counts as next to the player and gives state 1.
        monster.update(11, 9, 0);
        assertEquals(1, monster.state);
        monster.update(15, 15, 0);
        assertEquals(0, monster.state);
        assertTrue(monster.chasing);
        // (15,15) is five tiles off on each axis and still chases; (16,10) is six columns off and
        // does not.
        monster.update(16, 10, 0);
        assertFalse(monster.chasing);
        // A kind-0 monster does not chase, even two tiles away.
        Monster figure = new Monster(10, 10, 0);
        figure.update(12, 10, 0);
        assertFalse(figure.chasing);
    }

    @Test
    public void strikeLandsOnceEveryEightUpdates() {
        Monster monster = new Monster(10, 10, -1);
        int[] timers = new int[10];
        for (int i = 0; i < timers.length; i++) {
            monster.update(10, 11, 0);
            timers[i] = monster.stateTimer;
        }
        // The timer climbs from 4 to 11 and wraps back to 4, one cycle of eight updates per
        // strike.
        int[] expected = {4, 5, 6, 7, 8, 9, 10, 11, 4, 5};
        for (int i = 0; i < timers.length; i++) {
            assertEquals(expected[i], timers[i]);
        }
    }

    @Test
    public void hitShowsFourFramesThenWalks() {
        Monster monster = new Monster(10, 10, -1);
        // Damage 30 takes health from 100 to 70 and sets state 2 with timer 12; timers 13 to 15
        // follow, and the fourth update returns to state 0.
        monster.update(10, 11, 30);
        assertEquals(2, monster.state);
        assertEquals(12, monster.stateTimer);
        assertEquals(70, monster.health);
        for (int timer = 13; timer <= 15; timer++) {
            monster.update(10, 11, 0);
            assertEquals(timer, monster.stateTimer);
        }
        monster.update(10, 11, 0);
        assertEquals(0, monster.state);
        monster.update(12, 12, 30);
        monster.update(12, 12, 0);
        assertEquals(0, monster.state);
    }

    @Test
    public void walksEveryFourthUpdateLeavingPickupsInPlaceAndGoesRoundWalls() {
        Monster monster = new Monster(10, 10, -1);
        // Tile 30 under the monster, pickup 9 one row south, and tile 1 two rows south.
        GameCanvas.map[10][10] = 30;
        GameCanvas.map[11][10] = 9;
        GameCanvas.map[12][10] = 1;
        for (int i = 0; i < 3; i++) {
            monster.update(10, 14, 0);
        }
        assertEquals(10, monster.tileY);
        monster.update(10, 14, 0);
        assertEquals(11, monster.tileY);
        // The monster's tile moves with it, its old square is cleared, and the pickup it stepped
        // onto is kept in lastTile.
        assertEquals(0, GameCanvas.map[10][10]);
        assertEquals(30, GameCanvas.map[11][10]);
        assertEquals(9, monster.lastTile);
        for (int i = 0; i < 4; i++) {
            monster.update(10, 14, 0);
        }
        assertEquals(9, monster.tileX);
        assertEquals(12, monster.tileY);
        // Four updates later it has stepped round tile 1 to (9,12), and 9 is back on (10,11).
        assertEquals(30, GameCanvas.map[12][9]);
        assertEquals(9, GameCanvas.map[11][10]);
    }
}
