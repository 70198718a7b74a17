import java.util.Random;

/**
 * Integer maths. Angles are in degrees, 0 pointing right and 90 down the screen; sines and
 * vectors are 8.8 fixed point (256 = 1.0), the scale of the sprite positions.
 */
public class Geometry {

    /** round(256 * sin d) for d = 0..90. */
    private static final short[] SINE = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62,
            66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139,
            143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196,
            199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236,
            237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255,
            255, 255, 256, 256, 256, 256 };

    private static final Random rnd = new Random();

    public static int sin(int deg) {
        // Normalises into 0..359, e.g. -30 becomes 330.
        deg = (deg % 360 + 360) % 360;
        if (deg <= 90) {
            return SINE[deg];
        } else if (deg <= 180) {
            // Mirrors the second quadrant, e.g. sin(120) = SINE[60] = 222.
            return SINE[180 - deg];
        } else if (deg <= 270) {
            // Third quadrant, e.g. sin(200) = -SINE[20] = -88.
            return -SINE[deg - 180];
        }
        return -SINE[360 - deg];
    }

    public static int cos(int deg) {
        // cos d = sin(d + 90), e.g. cos(0) = sin(90) = 256.
        return sin(deg + 90);
    }

    /** A uniform integer in [min, max]; min when max <= min. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        // nextInt % range lies in -(range-1)..range-1, and abs brings it into 0..range-1.
        return min + Math.abs(rnd.nextInt() % (max - min + 1));
    }

    /**
     * The unit vector {vx, vy} from (x1, y1) toward (x2, y2), scaled to 256; straight down when the
     * points coincide.
     */
    public static int[] direction(int x1, int y1, int x2, int y2) {
        // long keeps dx * dx from overflowing int.
        long dx = (long) x2 - x1;
        long dy = (long) y2 - y1;
        if (dx == 0 && dy == 0) {
            return new int[] { 0, 256 };
        }
        double len = Math.sqrt(dx * dx + dy * dy);
        // Truncates toward zero, e.g. (0,0) to (3,4) gives len 5 and {153, 204}.
        return new int[] { (int) (dx * 256 / len), (int) (dy * 256 / len) };
    }

    /**
     * Sorts the new score in the last slot of the table into place, descending for order < 0 and
     * ascending otherwise; equal older scores keep the higher place. Sets GameCanvas.rankIndex to
     * the slot it ends in and returns true when it moved up from the last slot.
     */
    public static boolean rankScores(int[] table, int order) {
        // The table must not be empty, or this indexes -1.
        int i = table.length - 1;
        int score = table[i];
        // The comparison is strict, so equal older scores stay ahead. For example, descending
        // {50,40,30,20,10,35} puts 35 in slot 2.
        while (i > 0 && (order < 0 ? score > table[i - 1] : score < table[i - 1])) {
            table[i] = table[i - 1];
            i--;
        }
        table[i] = score;
        GameCanvas.rankIndex = i;
        return i < table.length - 1;
    }
}
