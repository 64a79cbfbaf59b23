/**
 * Class representing map monsters
 * <p>
 * A monster chases the player when near and attacks
 * when standing next to the player.
 * 
 * @see GameCanvas
 */
public class Monster {
    public byte kind;
    public boolean chasing;
    public short health;
    public byte state; // 0 = walking, 1 = attack, 2 = hit
    public byte stateTimer;
    public short strength;
    public int tileX;
    public int tileY;
    public byte lastTile;
            
    /**
     * Constructor of monster logic object
     *
     * @param tileX character position in the map
     * @param tileY character position in the map
     * @param kind kind of the monster, kind 0 never chases
     */
    public Monster(int tileX, int tileY, int kind) {
        health = 100;
        strength = 20;
        this.tileX = tileX;
        this.tileY = tileY;
        this.kind = (byte) kind;
    }
    
    /**
     * Update state of the monster
     * <p>
     * The monster attacks when the player is on one of the
     * eight neighbouring tiles and chases within five tiles.
     * 
     * @param sx player x position in grid
     * @param sy player y position in grid
     * @param inflict damage done to the monster
     * @see GameCanvas
     */
    public void update(int sx, int sy, int inflict) {
        int dx = sx - tileX;
        int dy = sy - tileY;
        // Attack range is any of the eight neighbours or the monster's own tile.
        if (dx <= 1 && dx >= -1 && dy <= 1 && dy >= -1) {
            if (state != 2) // can not change while getting hit
                state = 1;
        }
        else {
            // Leaving attack range also ends a hit animation, unless new damage below sets it
            // again.
            state = 0;
            if (dx <= 5 && dx >= -5 && dy <= 5 && dy >= -5) {
                // start chasing when the player is near
                if (!chasing && kind != 0)
                    chasing = true;
            }
            else {
                chasing = false;
            }
        }

        // Damage is applied after the range check, so a hit always ends this update in state 2.
        if (inflict > 0) {
            // take damage
            state = 2;
            stateTimer = 0;
            health -= inflict;
        }
        
        if (state == 0) {
            // slow movement
            if (stateTimer > 3)
                stateTimer = 0;
            else {
                stateTimer++;
                // Walking moves at most one tile per four updates.
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    if (chasing) {
                        int[] dirs = new int[3];
                        // Try the direct direction, then its clockwise and anticlockwise
                        // neighbours; for 0 that is 1 and 7. dirX and dirY must use the
                        // directionIndex numbering.
                        dirs[0] = directionIndex(dx, dy);
                        dirs[1] = (dirs[0] + 1) % 8;
                        dirs[2] = (dirs[0] + 7) % 8;
                        for (int i = 0; i < 3; i++) {
                            int nx = tileX + GameCanvas.dirX[dirs[i]];
                            int ny = tileY + GameCanvas.dirY[dirs[i]];
                            if (nx != sx || ny != sy) {
                                // The map is indexed row first, [y][x].
                                byte tile = GameCanvas.map[ny][nx];
                                if (tile == 0 || (tile >= 8 && tile <= 13)) {
                                    // The monster's cell value moves to the target, the tile
                                    // it stood on is put back and the target's old value is kept
                                    // in lastTile.
                                    byte saved = GameCanvas.map[tileY][tileX];
                                    GameCanvas.map[tileY][tileX] = lastTile;
                                    lastTile = tile;
                                    tileX = nx;
                                    tileY = ny;
                                    GameCanvas.map[tileY][tileX] = saved;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (state == 1){
            // attack
            stateTimer++;
            // The attack timer loops 4 to 11, restarting at 4 once it passes 11.
            if (stateTimer < 4 || stateTimer > 11)
                stateTimer = 4;
        }
        else if (state == 2){
            // getting hit
            if (stateTimer < 12 || stateTimer > 15) {
                // The update that takes damage jumps the timer to 12; after 13, 14 and 15 the next
                // update returns to walking.
                stateTimer = 12;
            }
            else {
                stateTimer++;
                if (stateTimer >= 16) {
                    state = 0;
                    stateTimer = 0;
                }
            }
        }
    }
    
    /**
     * Helper method for picking the direction towards a point
     * <p>
     * Directions are <i>North, North East, East, South East, South,
     * South West, West, North West</i>, numbered 0 to 7.
     * 
     * @param dx distance in grid of X axis 
     * @param dy distance in grid of Y axis
     * @return direction index from 0 to 7
     * 
     */
    private int directionIndex(int dx, int dy) {
        // Only the signs matter; dx = 0, dy = 0 gives 4.
        if (dx > 0) {
            if (dy < 0)
                return 1;
            else if (dy == 0)
                return 2;
            else // (dy > 0)
                return 3;
        }
        else if (dx == 0) {
            if (dy < 0)
                return 0;
            else // (dy >= 0)
                return 4;
        }
        else { // (dx < 0)
            if (dy < 0)
                return 7;
            else if (dy == 0)
                return 6;
            else // (dy > 0)
                return 5;
        }
    }
}
