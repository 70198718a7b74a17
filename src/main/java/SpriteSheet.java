import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One PNG and the cell table of a .g330 file (big-endian, no header): short cellCount, then
 * cellCount x {short x, y, w, h, anchorX, anchorY}. (x, y, w, h) is the cell's rectangle in the
 * PNG and the anchor is the point of it placed on the draw position. A missing file draws nothing.
 */
public class SpriteSheet
{
    /** Sprite transform code (0 none, 1 mirror x, 2 mirror y, 3 both) to the MIDP transform. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private Image image;
    /** Six shorts per cell. */
    private short[] cells = new short[0];

    public SpriteSheet(String g330Path, String pngPath)
    {
        InputStream in = getClass().getResourceAsStream(g330Path);
        if (in != null) {
            try {
                DataInputStream din = new DataInputStream(in);
                // A negative count makes the array allocation throw, which is caught and leaves
                // the empty cell table.
                short[] c = new short[din.readShort() * 6];
                for (int i = 0; i < c.length; i++) {
                    c[i] = din.readShort();
                }
                // The table is assigned only after every short has been read, so a truncated file
                // leaves no cells rather than part of a table.
                cells = c;
                din.close();
            } catch (Exception e) {
                // no cells: nothing is drawn
            }
        }
        try {
            image = Image.createImage(pngPath);
        } catch (Exception e) {
            // no image: nothing is drawn
        }
    }

    /** Draws cell (wrapped) with its anchor on pixel (x, y), with the given transform. */
    public void draw(Graphics g, int x, int y, int cell, int transform)
    {
        int n = cells.length / 6;
        if (image == null || n == 0) {
            return;
        }
        int i = Sprite.wrap(cell, n) * 6;
        int w = cells[i + 2];
        int h = cells[i + 3];
        int ax = cells[i + 4];
        int ay = cells[i + 5];
        // Only the two low bits are used, so any transform indexes TRANSFORMS safely.
        transform &= 3;
        if ((transform & 1) != 0) {
            // Mirroring moves the anchor to the other side of the cell so the same pixel still
            // lands on (x, y): w 16 with ax 4 gives ax 12.
            ax = w - ax;
        }
        if ((transform & 2) != 0) {
            ay = h - ay;
        }
        g.drawRegion(image, cells[i], cells[i + 1], w, h, TRANSFORMS[transform], x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
    }
}
