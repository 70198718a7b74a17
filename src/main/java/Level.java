import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One map: the tile layout, the tile images and the enemy spawn rows. Coordinates are world
 * pixels; world y grows downward and the view scrolls from the map bottom up to y = 0.
 */
public class Level {

    /** Map size in pixels. */
    public int mapWidth;
    public int mapHeight;
    /** Tile rows {image, worldX, worldY, flip}; flip 0 none, 1 mirror, 2 vertical flip, 3 rotate 180. */
    public int[][] tiles = new int[0][];
    /** The background pieces that tiles[i][0] indexes. */
    public Image[] images;
    /** Largest piece size, used by the paint as culling slack. */
    public int tileWidth;
    public int tileHeight;
    /** Spawn rows {type, worldX, worldY}; a row fires when the view top reaches worldY + 40. */
    public short[][] spawnPoints = new short[0][];
    /** Number of spawn rows, at least 1: the denominator of the kill percentage. */
    public int enemyTotal = 1;
    /** 0 new, 1 map read, 2 spawns read (world objects are drawn from here on), 3 images loaded. */
    public int loadState;
    /** Never read; the canvas only clears them when it releases the level. */
    public Object palette;
    public Object altPalette;
    public Object frames;

    /**
     * @param unused no reader (always 3)
     * @param tileWidth largest piece width
     * @param tileHeight largest piece height
     */
    public Level(int unused, int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /**
     * Reads the tile layout (big-endian): int mapWidth, int mapHeight, int count, then count times
     * byte image, short x, short y, byte flip.
     */
    public void loadMapData(String path) {
        try {
            // A missing resource makes the first read throw; the catch keeps the previous tiles.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            int[][] rows = new int[in.readInt()][];
            for (int i = 0; i < rows.length; i++) {
                // readByte is signed, so image and flip values above 127 come out negative.
                rows[i] = new int[] { in.readByte(), in.readShort(), in.readShort(), in.readByte() };
            }
            in.close();
            // tiles is replaced only after the whole file is read, so a short or failed file
            // leaves the old layout.
            tiles = rows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loadState advances even when reading failed.
        loadState = 1;
    }

    /**
     * Reads the spawn rows (big-endian): int count, then count times short type, short x, short y.
     */
    public void loadEnemyData(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            short[][] rows = new short[in.readInt()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new short[] { in.readShort(), in.readShort(), in.readShort() };
            }
            in.close();
            spawnPoints = rows;
            // The floor of 1 keeps the kill percentage from dividing by zero on an empty spawn
            // file.
            enemyTotal = Math.max(1, rows.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadState = 2;
    }

    /** Loads prefix_0.png to prefix_(count-1).png; a piece that fails to load stays null. */
    public void loadBackground(String prefix, int count) {
        // The old pieces are dropped before loading, even if every new one then fails.
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            try {
                // For example, prefix "bg" and count 2 load bg_0.png and bg_1.png.
                images[i] = Image.createImage(prefix + "_" + i + ".png");
            } catch (IOException e) {
                // Only IOException is caught here; any other exception propagates out of the loop.
                System.out.println(prefix + "_" + i + ".png: " + e);
            }
        }
        loadState = 3;
    }
}
