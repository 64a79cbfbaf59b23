import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test for each job played from a game: a new game, moving, fighting, pickups, figures,
 * the menus, the compass, the door, the boss, death, leaving, saving, loading and pausing.
 */
public class PlayTest extends Phone {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Job 3: '#' in play opens help with the menu images and select returns with the game's. */
    @Test
    public void helpFromPlayReturnsWithGameImages() {
        newGame();
        press(POUND);
        assertEquals(2, game.state);
        waitFor(() -> !game.loading);
        assertNotNull(GameAssets.images[4]);
        assertNull(GameAssets.images[8]);
        press(SELECT);
        assertEquals(5, game.state);
        waitFor(() -> !game.loading);
        assertNotNull(GameAssets.images[25]);
        assertNull(GameAssets.images[4]);
    }

    /** Job 4: six intro pages, the map and its placements, then the three objective pages. */
    @Test
    public void newGamePlacesMapFiguresMonstersAndItems() {
        toTitle();
        game.menuIndex = 0;
        press(SELECT);
        for (int page = 0; page < 6; page++) {
            assertEquals(3, game.state);
            press(SELECT);
        }
        waitFor(() -> game.state == 14);
        assertEquals(3, GameCanvas.map[8][10]);
        assertEquals(8, GameCanvas.map[47][50]);
        assertEquals(0, game.monsters[0].kind);
        for (int kind = 1; kind < 11; kind++) {
            assertEquals(kind, game.monsters[kind].kind);
        }
        assertEquals(-1, game.monsters[48].kind);
        Monster boss = game.monsters[49];
        assertEquals(10, boss.tileX);
        assertEquals(300, boss.health);
        assertEquals(40, boss.strength);
        int[] tiles = new int[128];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                tiles[GameCanvas.map[y][x]]++;
            }
        }
        assertEquals(50, tiles[9]);
        assertEquals(30, tiles[10]);
        assertEquals(20, tiles[11]);
        press(SELECT, SELECT);
        assertEquals(14, game.state);
        press(SELECT);
        assertEquals(5, game.state);
    }

    /** Job 5: forward, back, both sides, turns both ways, and a wall that blocks. */
    @Test
    public void movingAndTurning() {
        newGame();
        press(50);
        assertEquals(49, game.playerY);
        press(DOWN);
        assertEquals(50, game.playerY);
        press(49);
        assertEquals(49, game.playerX);
        press(51);
        assertEquals(50, game.playerX);
        press(54);
        waitFor(() -> game.heading == 1 && game.rotateReady);
        press(LEFT);
        waitFor(() -> game.heading == 0 && game.rotateReady);
        GameCanvas.map[49][50] = 1;
        press(UP);
        assertEquals(50, game.playerY);
    }

    /** Job 6: a shot hits two tiles away, the monster chases and strikes, the axe kills it. */
    @Test
    public void gunHitsMonsterThatStrikesBackThenAxeKillsIt() {
        newGame();
        Monster monster = place(1, 50, 48, -1);
        press(SELECT);
        assertEquals(31, game.itemCounts[0]);
        waitFor(() -> monster.health == 70);
        waitFor(() -> game.healthAndArmor[0] < 324);
        assertEquals(49, monster.tileY);
        assertEquals(324 - 13, game.healthAndArmor[0]);
        assertEquals(36 - 2, game.healthAndArmor[1]);
        game.equipSlot = 1;
        game.weaponIndex = 3;
        monster.health = 10;
        waitFor(() -> !game.attacking);
        press(SELECT);
        waitFor(() -> game.monsters[1] == null);
        assertEquals(0, GameCanvas.map[49][50]);
        assertEquals(31, game.itemCounts[0]);
    }

    /** Job 7: ammo gives 8 rounds, first aid one kit, and the axe pickup the axe. */
    @Test
    public void steppingOnPickupsAndTakingThem() {
        newGame();
        GameCanvas.map[49][50] = 10;
        GameCanvas.map[48][50] = 11;
        GameCanvas.map[47][50] = 8;
        press(UP);
        assertEquals(9, game.state);
        press(SELECT);
        assertEquals(5, game.state);
        assertEquals(24, game.itemCounts[1]);
        assertEquals(0, GameCanvas.map[49][50]);
        press(UP, SELECT);
        assertEquals(5, game.itemCounts[2]);
        press(UP, SELECT);
        assertTrue(game.itemOwned[1]);
        assertEquals(0, GameCanvas.map[47][50]);
    }

    /** Job 8: the first figure talks for 14 lines and leaves the key; the others leave a vest. */
    @Test
    public void figuresTalkThenLeaveTheirItem() {
        newGame();
        place(0, 50, 49, 0).health = 10;
        press(SELECT);
        waitFor(() -> game.state == 10);
        assertEquals(14, GameCanvas.map[50][50]);
        for (int line = 1; line < 14; line++) {
            press(SELECT);
            assertEquals(line, game.dialogueIndex);
        }
        press(SELECT);
        assertEquals(9, game.state);
        assertTrue(game.npcRescued[0]);
        press(SELECT);
        assertEquals(1, game.itemCounts[4]);
        assertEquals(5, game.state);

        place(3, 50, 49, 3).health = 10;
        waitFor(() -> !game.attacking);
        press(SELECT);
        waitFor(() -> game.state == 10);
        press(SELECT, SELECT, SELECT, SELECT);
        assertTrue(game.npcRescued[3]);
        press(SELECT);
        assertEquals(1, game.itemCounts[3]);
    }

    /** Job 9: the right soft key lists the gun, and the axe once owned; select equips. */
    @Test
    public void weaponMenuEquipsTheAxeAndTheGun() {
        newGame();
        press(SOFT_RIGHT);
        assertEquals(6, game.state);
        assertEquals(1, game.menuCount);
        press(SOFT_RIGHT);
        assertEquals(5, game.state);
        game.itemOwned[1] = true;
        press(SOFT_RIGHT, RIGHT, SELECT);
        assertEquals(1, game.equipSlot);
        assertEquals(3, game.weaponIndex);
        assertEquals(-1, game.loadedAmmo);
        press(SOFT_RIGHT, SELECT);
        assertEquals(0, game.equipSlot);
        assertEquals(1, game.weaponIndex);
        assertEquals(0, game.loadedAmmo);
    }

    /** Job 10: the left soft key lists counted items; select loads ammo or uses first aid. */
    @Test
    public void itemMenuLoadsAmmoAndUsesFirstAid() {
        newGame();
        press(SOFT_LEFT);
        assertEquals(7, game.state);
        assertEquals(3, game.menuCount);
        press(RIGHT, SELECT);
        assertEquals(5, game.state);
        assertEquals(1, game.loadedAmmo);
        assertEquals(2, game.weaponIndex);
        game.healthAndArmor[0] = 100;
        press(SOFT_LEFT, RIGHT, RIGHT, SELECT);
        assertEquals(120, game.healthAndArmor[0]);
        assertEquals(3, game.itemCounts[2]);
    }

    /** Job 11: 7 opens the map; a wrong digit starts over; 2 4 3 2 8 gives the reward. */
    @Test
    public void compassCode() {
        newGame();
        game.healthAndArmor[0] = 10;
        press(55);
        assertEquals(8, game.state);
        press(50, 52, 57);
        assertEquals(0, game.codeIndex);
        press(50, 52, 51, 50, 56);
        assertTrue(game.itemOwned[1]);
        assertEquals(512, game.itemCounts[0]);
        assertEquals(512, game.itemCounts[1]);
        assertEquals(100, game.itemCounts[2]);
        assertEquals(324, game.healthAndArmor[0]);
        assertEquals(108, game.healthAndArmor[1]);
        press(SELECT);
        assertEquals(5, game.state);
    }

    /** Job 12: the door without the key shows the notice; with it the story leads to the title. */
    @Test
    public void tombDoor() {
        newGame();
        GameCanvas.map[8][10] = 3;
        game.playerX = 10;
        game.playerY = 9;
        press(SELECT);
        assertEquals(13, game.state);
        press(SOFT_RIGHT);
        assertEquals(5, game.state);
        game.itemCounts[4] = 1;
        press(SELECT);
        assertEquals(4, game.state);
        press(SELECT, SELECT, SELECT, SELECT, SELECT);
        assertEquals(4, game.state);
        press(SELECT);
        assertEquals(1, game.state);
    }

    /** Job 13: killing the monster in the last slot plays the story, then the title. */
    @Test
    public void bossKillPlaysStory() {
        newGame();
        place(game.monsterCount - 1, 50, 48, -1).health = 10;
        press(SELECT);
        waitFor(() -> game.state == 4);
        press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
        assertEquals(1, game.state);
    }

    /** Job 14: a strike at the last of the health shows game over; 0 returns to the title. */
    @Test
    public void deathThenTitle() {
        newGame();
        game.healthAndArmor[0] = 1;
        place(1, 50, 49, -1);
        waitFor(() -> game.state == 11);
        press(48);
        assertEquals(1, game.state);
    }

    /** Job 15: 0 asks; the right soft key plays on; select leaves and drops the monsters. */
    @Test
    public void leaveTheGame() {
        newGame();
        press(48);
        assertEquals(12, game.state);
        press(SOFT_RIGHT);
        assertEquals(5, game.state);
        press(48, SELECT);
        assertEquals(1, game.state);
        assertNull(game.monsters);
    }

    /** Job 16: 9 adds record 1 of 38 bytes, later saves overwrite it, with a half-second notice. */
    @Test
    public void saveWritesRecordOne() throws Exception {
        newGame();
        for (int save = 0; save < 2; save++) {
            long start = System.currentTimeMillis();
            press(57);
            assertTrue(game.savingRecord);
            waitFor(() -> !game.savingRecord);
            assertTrue(System.currentTimeMillis() - start >= 500);
        }
        RecordStore store = RecordStore.openRecordStore("Curse", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(38, store.getRecord(1).length);
        store.closeRecordStore();
    }

    /** Job 17: Load puts back what was saved and leaves rescued figures off the new map. */
    @Test
    public void loadRestoresTheSave() {
        newGame();
        game.playerX = 30;
        game.playerY = 20;
        game.heading = 2;
        game.healthAndArmor[0] = 200;
        game.healthAndArmor[1] = 50;
        game.itemOwned[1] = true;
        game.itemCounts[0] = 300;
        game.npcRescued[3] = true;
        press(57);
        waitFor(() -> !game.savingRecord);
        press(48, SELECT);
        game.menuIndex = 1;
        press(SELECT);
        waitFor(() -> game.state == 5 && !game.loading && !game.loadingMap);
        assertEquals(30, game.playerX);
        assertEquals(20, game.playerY);
        assertEquals(2, game.heading);
        assertEquals(200, game.healthAndArmor[0]);
        assertEquals(50, game.healthAndArmor[1]);
        assertTrue(game.itemOwned[1]);
        assertEquals(300, game.itemCounts[0]);
        assertTrue(game.npcRescued[3]);
        assertFalse(game.npcRescued[2]);
        for (int slot = 0; slot < game.monsterCount; slot++) {
            assertTrue(game.monsters[slot].kind != 3);
        }
        assertEquals(4, game.monsters[3].kind);
    }

    /** Job 18: the host's pauseApp, or hiding the canvas, pauses; any key only resumes. */
    @Test
    public void pauseAndResume() {
        newGame();
        Curse.instance.pauseApp();
        assertTrue(game.paused);
        game.keyPressed(50);
        assertFalse(game.paused);
        assertEquals(50, game.playerY);
        game.hideNotify();
        assertTrue(game.paused);
        game.keyPressed(SELECT);
        assertFalse(game.paused);
    }
}
