import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A beam that draws itself: the player's laser (image frames) or an enemy beam (three colour
 * bars). The rectangle is x, y (8.8, top-left) and width x height pixels.
 */
public class BannerStrip
{
    public boolean flag;
    /** Outer, middle and core colour. */
    public int[] colors;
    public int width;
    public int height;
    public boolean animated;
    public Image[] frames;
    public int frameIndex;
    /** Drawn and hitting. */
    public boolean active;
    /** 0 free, 2 live, 3 has just hit. */
    public int state;
    public int speed;
    public int damage;
    public int score;
    public int x;
    public int y;
    /** Enemy beam: ticks left, host enemy slot and 8.8 offsets from the host anchor. */
    public int lifetime;
    public int hostIndex;
    public int offsetX;
    public int offsetY;

    public BannerStrip(boolean flag, int outer, int middle, int core, int width, boolean animated, Image[] frames)
    {
        this.flag = flag;
        this.colors = new int[] {outer, middle, core};
        this.width = width;
        this.animated = animated;
        this.frames = frames;
    }

    public void draw(Graphics g)
    {
        // x and y are 8.8 fixed point, so the shift gives whole pixels.
        int px = x >> 8;
        int py = y >> 8;
        if (animated) {
            if (frames == null || frames.length == 0) {
                return;
            }
            // Wrapped before indexing, so a frameIndex set from outside, or left over from a
            // longer frames array, cannot index out of range.
            frameIndex = Sprite.wrap(frameIndex, frames.length);
            Image image = frames[frameIndex];
            // Advances one frame per draw call, so the laser animates at the paint rate.
            frameIndex = (frameIndex + 1) % frames.length;
            if (image == null) {
                return;
            }
            // tile the current frame down the rectangle, clipped to it
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(px, py, width, height);
            // Centres the frame across the strip, e.g. width 20 and a frame 8 wide give an offset
            // of (20 - 8) >> 1 = 6.
            int ix = px + (width - image.getWidth() >> 1);
            // The last tile may run past the bottom; the clip cuts it off.
            for (int iy = py; iy < py + height; iy += image.getHeight()) {
                g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(cx, cy, cw, ch);
        } else {
            // full width, then centred bars of 1/2 and 1/4 of it
            for (int i = 0; i < 3; i++) {
                // Bars of width, width/2 and width/4, e.g. 12, 6 and 3.
                int w = width >> i;
                g.setColor(colors[i]);
                // Centred offset, e.g. (12 - 6) >> 1 = 3 for the middle bar.
                g.fillRect(px + (width - w >> 1), py, w, height);
            }
        }
    }
}
