import javax.microedition.lcdui.Image;

/**
 * Class  holding images and precalculated sprite frame
 * offsets for animation.
 * 
 * @see SpriteFrame
 */
public class GameAssets {
    /** set of images created from all the tile images */
    public static Image[] images = new Image[26];
    
    /*
     * Indices into images; the frame arrays following an index
     * hold the frames cut from that image.
     */
    public static byte kindWindow = 0;
    public static byte kindBorder = 1;
    public static SpriteFrame[] borderFrames = new SpriteFrame[12];   
    public static byte kindIconBox = 2;
    public static byte kindSoftKey = 3;
    public static SpriteFrame[] softKeyFrames = new SpriteFrame[3];
    public static byte kindTitle = 4;
    public static byte kindCursor = 5;
    public static byte kindPageLabel = 6;
    public static SpriteFrame[] pageLabelFrames = new SpriteFrame[3];
    public static byte kindScroll = 7;
    public static SpriteFrame[] scrollFrames = new SpriteFrame[3];
    public static byte kindHud = 8;
    public static SpriteFrame[] hudFrames = new SpriteFrame[2];
    public static byte kindCompass = 9;
    public static SpriteFrame[] compassFrames = new SpriteFrame[8];
    public static byte kindDigits = 10;
    public static SpriteFrame[] digitFrames = new SpriteFrame[10];
    public static byte kindBars = 11;
    public static SpriteFrame[] barFrames = new SpriteFrame[2];
    public static byte kindWindowBar = 12;
    public static SpriteFrame[] windowBarFrames = new SpriteFrame[3];
    public static byte kindFloor = 13;
    public static byte kindWall = 14;
    /** first of three pickup images */
    public static byte kindPickup = 15;
    public static SpriteFrame[][] pickupFrames = new SpriteFrame[3][1];
    /**
     * Starts at 18 because the pickups take the three images 15, 16 and 17.
     */
    public static byte kindMarker = 18;
    public static SpriteFrame[] markerFrames = new SpriteFrame[1];
    /** image holding both weapon and item icon frames */
    public static byte kindIcons = 19;
    public static SpriteFrame[] weaponIconFrames = new SpriteFrame[2];
    public static SpriteFrame[] itemIconFrames = new SpriteFrame[5];
    public static byte kindGameOver = 20;
    public static byte kindMonster = 21;
    public static SpriteFrame[][] monsterFrames = new SpriteFrame[][] {
        new SpriteFrame[5],
        new SpriteFrame[12],
        new SpriteFrame[12],
        new SpriteFrame[12],
        new SpriteFrame[4],
    };
    public static byte kindMonsterAttack = 22;
    public static SpriteFrame[] monsterAttackFrames = new SpriteFrame[2];
    public static byte kindMonsterHit = 23;
    public static byte kindWeapon = 24;
    public static SpriteFrame[][] weaponFrames = new SpriteFrame[1][2];
    public static byte kindShot = 25;

    /**
     * Loads the first image set from JAR file and 
     * prepares the frames to be used for displaying sprites
     */    
    public void buildFrames() {
        try {
            // Frames store only an image index, so they can be built for kinds whose images this
            // set does not load; drawing such a frame before its set is loaded passes a null
            // image.
            loadImages(0);
            int i = 0;
            for (i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    // Row i, column j of an 8 by 8 grid; for i = 2, j = 1 the index is 7 and the
                    // offset is (-8, -16).
                    borderFrames[i * 3 + j] = new SpriteFrame(kindBorder,
                            0 - 8 * j, 0 - 8 * i,
                            8, 8);
                }
            }
            
            for (i = 0; i < 3; i++) {
                softKeyFrames[i] = new SpriteFrame(kindSoftKey,
                        0, 0 - 18 * i,
                        31, 18);
            }
            
            for (i = 0; i < 3; i++) {
                pageLabelFrames[i] = new SpriteFrame(kindPageLabel,
                        0, 0 - 18 * i,
                        82, 18);
            }
            for (i = 0; i < 3; i++) {
                scrollFrames[i] = new SpriteFrame(kindScroll,
                        0 - 18 * i, 0,
                        18, 18);
            }
            hudFrames[0] = new SpriteFrame(kindHud,
                    0, 0,
                    128, 16);
            hudFrames[1] = new SpriteFrame(kindHud,
                    0, 0 - 16,
                    128, 32);

            // Compass frames have varying widths laid side by side, so wx sums the widths before
            // each one; frame 2 starts at x -11 (5 + 6) and is 4 wide.
            int wx = 0;
            byte[] offsets = { 5, 6, 4, 4, 5, 6, 4, 4 };
            for (i = 0; i < 8; i++) {
                compassFrames[i] = new SpriteFrame(kindCompass,
                        0 - wx, 0, 
                        offsets[i], 11);
                wx += offsets[i];
            }
            
            for (i = 0; i < 10; i++) {
                digitFrames[i] = new SpriteFrame(kindDigits,
                        0 - 6 * i, 0, 
                        6, 9);
            }
            
            
            barFrames[0] = new SpriteFrame(kindBars,
                    0, 0, 
                    1, 4);
            barFrames[1] = new SpriteFrame(kindBars,
                    0, 0 - 4, 
                    1, 4);
            
            for (i = 0; i < 3; i++) {
                windowBarFrames[i] = new SpriteFrame(kindWindowBar,
                        0, 0 - 19 * i, 
                        106, 19);
            }
            
                pickupFrames[0][0] = new SpriteFrame(kindPickup,
                        0, 0, 
                        17, 13);
                
                pickupFrames[1][0] = new SpriteFrame((byte)(kindPickup + 1),
                        0, 0, 
                        17, 13);
                pickupFrames[2][0] = new SpriteFrame((byte)(kindPickup + 2),
                        0, 0, 
                        31, 32);

            byte[] cw = { 6, 5, 4, 3, 3 };  
            byte[] ch = { 18, 14, 10, 7, 6 };
            byte[] cx = { 0, -6, -11, -14, -11 };
            byte[] cy = { 0, 0, 0, -10, -10 };
            for (i = 0; i < markerFrames.length; i++) {
                markerFrames[i] = new SpriteFrame(kindMarker,
                        cx[i], cy[i],
                        cw[i], ch[i]);
            }

            for (i = 0; i < weaponIconFrames.length; i++) {
                weaponIconFrames[i] = new SpriteFrame(kindIcons,
                        0 - 24 * i, 0,
                        24, 24);
            }
            for (i = 0; i < itemIconFrames.length; i++) {
                // Item icons share the image and start after the two 24 pixel weapon icons, at
                // x -48; item icon 4 sits at -144.
                itemIconFrames[i] = new SpriteFrame(kindIcons,
                        0 - 24 * i - 48, 0,
                        24, 24);
            }
            
            // Only row 0 of monsterFrames is filled in this method; the other rows stay null after
            // it.
            monsterFrames[0][0] = new SpriteFrame(kindMonster,
                    -18, 0, 
                    17, 23);
            monsterFrames[0][1] = new SpriteFrame(kindMonster,
                    -14, -23, 
                    25, 22);
            monsterFrames[0][2] = new SpriteFrame(kindMonster,
                    -11, -45, 
                    30, 20);
            monsterFrames[0][3] = new SpriteFrame(kindMonster,
                    0, -26, 
                    14, 39);
            monsterFrames[0][4] = new SpriteFrame(kindMonster,
                    -39, -26, 
                    13, 39);
            
            monsterAttackFrames[0] = new SpriteFrame(kindMonsterAttack, 0, 0, 68, 69);
            monsterAttackFrames[1] = new SpriteFrame(kindMonsterAttack, 0, 0, 68, 69);
            
            weaponFrames[0][0] = new SpriteFrame(kindWeapon, 0, 0, 64, 28);
            // The second weapon frame starts 28 pixels down, right under the first, and is 42 tall.
            weaponFrames[0][1] = new SpriteFrame(kindWeapon, 0, 0 - 28, 64, 42);

            // Collect and pause briefly before reading memory so the printed figure reflects freed
            // objects.
            System.gc();
            Thread.sleep(50);
            System.out.println("Used: " + (Runtime.getRuntime().totalMemory() 
                    - Runtime.getRuntime().freeMemory()));
        }
        catch (Exception ex) {
            // loadImages catches its own errors, so a missing image does not stop frame building;
            // an exception here leaves the later frames unbuilt.
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads one set of images (0, 1 or 2) from the JAR files /N.png
     *
     * @param set which set of images to load
     */
    public void loadImages(int set) {
        try {
            // Set 0 loads images 0-3, set 1 images 4-7, set 2 images 8-25, filling all 26 slots; a
            // set outside 0-2 throws and is only printed.
            int starts[] = new int[] { 0, 4, 8, };
            int counts[] = new int[] { 4, 4, 18, };
            for (int i = 0; i < counts[set]; i++) {
                int offs = starts[set] + i;
                System.out.println("Load: " + offs);
                // Image n is read from /n.png at the JAR root, e.g. /12.png; a failure stops the
                // rest of the set, leaving those slots null.
                images[offs] = Image.createImage(
                        "/" + offs + ".png");
            }
            System.gc();
            Thread.sleep(50); 
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
}
