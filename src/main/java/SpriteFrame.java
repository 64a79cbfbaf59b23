import javax.microedition.lcdui.Graphics;

/**
 * Class representing a single animation frame of a sprite or even a tile
 * <p> 
 * A frame is a rectangle cut out of one of the loaded images.
 * 
 * @see GameAssets#buildFrames() 
 */
public class SpriteFrame {
    /** Index of the source image in GameAssets.images */
    public byte frame;
    /** X co-ordinate offset to take image from */
    public int offsetX;
    // Y co-ordinate offset to take image from
    public int offsetY;
    /** Width of the frame to take from original */
    public int width;
    /** Height of the frame to take from original */
    public int height;
    
    /**
     * Constructor for initializing frame properties
     *
     * @param image index of the source image
     * @param xoffs X co-ordinate offset to take image from
     * @param yoffs Y co-ordinate offset to take image from
     * @param w width of the frame
     * @param h height of the frame
     */
    public SpriteFrame(byte image, int xoffs, int yoffs, int w, int h) {
        this.frame = image;
        this.offsetX = xoffs;
        this.offsetY = yoffs;
        this.width = w;
        this.height = h;
    }

    /**
     * Draws the frame onto the display
     * <p>
     * With a <code>BOTTOM | HCENTER</code> anchor the frame is drawn
     * centered horizontally and above the given point, otherwise its
     * top left corner is placed at the point.
     * 
     * @param gr graphics context to draw onto
     * @param d2d_x where to draw the object on X axis on display 
     * @param d2d_y where to draw the object on Y axis on display
     * @param layer anchor of the drawing position
     */
    public void draw(Graphics gr, int d2d_x, int d2d_y, int layer) {
        // Only the exact BOTTOM | HCENTER value takes the centered path; any other anchor,
        // including BOTTOM alone, places the top left corner at the point.
        if (layer == (Graphics.BOTTOM | Graphics.HCENTER)) {
            // The whole source image is drawn shifted by the non-positive offsets, so the clip is
            // what cuts out the frame; for width 18 at x 50 it spans x 41 to 58.
            gr.setClip(d2d_x - width / 2, d2d_y - height, width, height);
            // MIDP treats an anchor of 0 as TOP | LEFT.
            gr.drawImage(GameAssets.images[frame],
                    offsetX + d2d_x - width / 2, offsetY + d2d_y - height,
                    0);
        }
        else {
            // do not draw offscreen items
            if (d2d_x > 176)
                return;
            gr.setClip(d2d_x, d2d_y, width, height);
            gr.drawImage(GameAssets.images[frame],
                    offsetX + d2d_x, offsetY + d2d_y,
                    0);
        }
    }    
}
