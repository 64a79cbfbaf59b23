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
    public static byte kindNone = 0;
    public static byte kindBlock = 1;
    public static SpriteFrame[] blockFrames = new SpriteFrame[12];   
    public static byte kindRock = 2;
    public static byte kindPlayer = 3;
    public static SpriteFrame[] playerFrames = new SpriteFrame[3];
    public static byte kindHeart = 4;
    public static byte kindCoin = 5;
    public static byte kindBat = 6;
    public static SpriteFrame[] batFrames = new SpriteFrame[3];
    public static byte kindSlime = 7;
    public static SpriteFrame[] slimeFrames = new SpriteFrame[3];
    public static byte kindWisp = 8;
    public static SpriteFrame[] wispFrames = new SpriteFrame[2];
    public static byte kindGrass = 9;
    public static SpriteFrame[] grassFrames = new SpriteFrame[8];
    public static byte kindFlower = 10;
    public static SpriteFrame[] flowerFrames = new SpriteFrame[10];
    public static byte kindTree = 11;
    public static SpriteFrame[] treeFrames = new SpriteFrame[2];
    public static byte kindStone = 12;
    public static SpriteFrame[] stoneFrames = new SpriteFrame[3];
    public static byte kindFire = 13;
    public static byte kindIce = 14;
    /** first of three ghost images */
    public static byte kindGhost = 15;
    public static SpriteFrame[][] ghostFrames = new SpriteFrame[3][1];
    /**
     * Starts at 18 because the ghost takes the three images 15, 16 and 17.
     */
    public static byte kindCastle = 18;
    public static SpriteFrame[] castleFrames = new SpriteFrame[1];
    /** image holding both crate and barrel frames */
    public static byte kindCrate = 19;
    public static SpriteFrame[] crateFrames = new SpriteFrame[2];
    public static SpriteFrame[] barrelFrames = new SpriteFrame[5];
    public static byte kindDoor = 20;
    public static byte kindWall = 21;
    public static SpriteFrame[][] wallFrames = new SpriteFrame[][] {
        new SpriteFrame[5],
        new SpriteFrame[12],
        new SpriteFrame[12],
        new SpriteFrame[12],
        new SpriteFrame[4],
    };
    public static byte kindSpike = 22;
    public static SpriteFrame[] spikeFrames = new SpriteFrame[2];
    public static byte kindSign = 23;
    public static byte kindPit = 24;
    public static SpriteFrame[][] pitFrames = new SpriteFrame[1][2];
    public static byte kindSwitch = 25;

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
                    blockFrames[i * 3 + j] = new SpriteFrame(kindBlock,
                            0 - 8 * j, 0 - 8 * i,
                            8, 8);
                }
            }
            
            for (i = 0; i < 3; i++) {
                playerFrames[i] = new SpriteFrame(kindPlayer,
                        0, 0 - 18 * i,
                        31, 18);
            }
            
            for (i = 0; i < 3; i++) {
                batFrames[i] = new SpriteFrame(kindBat,
                        0, 0 - 18 * i,
                        82, 18);
            }
            for (i = 0; i < 3; i++) {
                slimeFrames[i] = new SpriteFrame(kindSlime,
                        0 - 18 * i, 0,
                        18, 18);
            }
            wispFrames[0] = new SpriteFrame(kindWisp,
                    0, 0,
                    128, 16);
            wispFrames[1] = new SpriteFrame(kindWisp,
                    0, 0 - 16,
                    128, 32);

            // Grass frames have varying widths laid side by side, so wx sums the widths before
            // each one; frame 2 starts at x -11 (5 + 6) and is 4 wide.
            int wx = 0;
            byte[] offsets = { 5, 6, 4, 4, 5, 6, 4, 4 };
            for (i = 0; i < 8; i++) {
                grassFrames[i] = new SpriteFrame(kindGrass,
                        0 - wx, 0, 
                        offsets[i], 11);
                wx += offsets[i];
            }
            
            for (i = 0; i < 10; i++) {
                flowerFrames[i] = new SpriteFrame(kindFlower,
                        0 - 6 * i, 0, 
                        6, 9);
            }
            
            
            treeFrames[0] = new SpriteFrame(kindTree,
                    0, 0, 
                    1, 4);
            treeFrames[1] = new SpriteFrame(kindTree,
                    0, 0 - 4, 
                    1, 4);
            
            for (i = 0; i < 3; i++) {
                stoneFrames[i] = new SpriteFrame(kindStone,
                        0, 0 - 19 * i, 
                        106, 19);
            }
            
                ghostFrames[0][0] = new SpriteFrame(kindGhost,
                        0, 0, 
                        17, 13);
                
                ghostFrames[1][0] = new SpriteFrame((byte)(kindGhost + 1),
                        0, 0, 
                        17, 13);
                ghostFrames[2][0] = new SpriteFrame((byte)(kindGhost + 2),
                        0, 0, 
                        31, 32);

            byte[] cw = { 6, 5, 4, 3, 3 };  
            byte[] ch = { 18, 14, 10, 7, 6 };
            byte[] cx = { 0, -6, -11, -14, -11 };
            byte[] cy = { 0, 0, 0, -10, -10 };
            for (i = 0; i < castleFrames.length; i++) {
                castleFrames[i] = new SpriteFrame(kindCastle,
                        cx[i], cy[i],
                        cw[i], ch[i]);
            }

            for (i = 0; i < crateFrames.length; i++) {
                crateFrames[i] = new SpriteFrame(kindCrate,
                        0 - 24 * i, 0,
                        24, 24);
            }
            for (i = 0; i < barrelFrames.length; i++) {
                // Barrels share the crate image and start after the two 24 pixel crate frames, at
                // x -48; barrel 4 sits at -144.
                barrelFrames[i] = new SpriteFrame(kindCrate,
                        0 - 24 * i - 48, 0,
                        24, 24);
            }
            
            // Only row 0 of wallFrames is filled in this method; the other rows stay null after
            // it.
            wallFrames[0][0] = new SpriteFrame(kindWall,
                    -18, 0, 
                    17, 23);
            wallFrames[0][1] = new SpriteFrame(kindWall,
                    -14, -23, 
                    25, 22);
            wallFrames[0][2] = new SpriteFrame(kindWall,
                    -11, -45, 
                    30, 20);
            wallFrames[0][3] = new SpriteFrame(kindWall,
                    0, -26, 
                    14, 39);
            wallFrames[0][4] = new SpriteFrame(kindWall,
                    -39, -26, 
                    13, 39);
            
            spikeFrames[0] = new SpriteFrame(kindSpike, 0, 0, 68, 69);
            spikeFrames[1] = new SpriteFrame(kindSpike, 0, 0, 68, 69);
            
            pitFrames[0][0] = new SpriteFrame(kindPit, 0, 0, 64, 28);
            // The second pit frame starts 28 pixels down, right under the first, and is 42 tall.
            pitFrames[0][1] = new SpriteFrame(kindPit, 0, 0 - 28, 64, 42);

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
                images[offs] = javax.microedition.lcdui.Image.createImage(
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
