/*
 * Tests the static helpers in Geometry against hand-worked numbers: 8.8 fixed-point sine and
 * cosine, unit direction vectors, the inclusive bounds of random, and how rankScores sorts a new
 * score into the records table and reports its place through GameCanvas.rankIndex.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Geometry: the 8.8 sine table, aiming vectors, random bounds and the records ranking. */
public class GeometryTest {

    @Test
    public void sineAndCosineOnTheAxesAndOutsideZeroTo360() {
        // Angles outside 0 to 360 must fold back: 450 acts as 90, -90 as 270 and -720 as 0.
        int[] deg = {0, 90, 180, 270, 30, 210, -90, 450, -720};
        // In 8.8 fixed point 256 is 1.0, so sin 30 is 128 and cos 30 (0.866 × 256 = 221.7) is
        // expected as 222.
        int[] sin = {0, 256, 0, -256, 128, -128, -256, 256, 0};
        int[] cos = {256, 0, -256, 0, 222, -222, 0, 0, 256};
        for (int i = 0; i < deg.length; i++) {
            assertEquals("sin " + deg[i], sin[i], Geometry.sin(deg[i]));
            assertEquals("cos " + deg[i], cos[i], Geometry.cos(deg[i]));
        }
    }

    @Test
    public void directionIsAUnitVectorTowardTheTarget() {
        // A 3-4-5 triangle: (3, 4) / 5 × 256 gives 153.6 and 204.8, expected as 153 and 204.
        assertArrayEquals(new int[] {153, 204}, Geometry.direction(0, 0, 3 << 8, 4 << 8));
        assertArrayEquals(new int[] {-256, 0}, Geometry.direction(5 << 8, 9 << 8, -300 << 8, 9 << 8));
        // Map-sized distances in 8.8 square past the int range.
        assertArrayEquals(new int[] {0, -256}, Geometry.direction(120 << 8, 1700 << 8, 120 << 8, 0));
        // A zero distance has no direction, so a fixed one is expected instead of a division by
        // zero.
        assertArrayEquals("same point: straight down", new int[] {0, 256}, Geometry.direction(7, 7, 7, 7));
    }

    @Test
    public void randomStaysInsideAndReachesBothBounds() {
        boolean low = false, high = false;
        // Two thousand draws over seven values make missing either end all but impossible, so both
        // bounds must be reachable.
        for (int i = 0; i < 2000; i++) {
            int r = Geometry.random(-3, 3);
            assertTrue(r >= -3 && r <= 3);
            low |= r == -3;
            high |= r == 3;
        }
        assertTrue(low && high);
    }

    @Test
    public void rankScoresPlacesTheNewScoreBelowEqualOnes() {
        // The last slot holds the new score; it ties the existing 60000 and must land after it, at
        // index 3.
        int[] table = {100000, 80000, 60000, 40000, 20000, 60000};
        assertTrue(Geometry.rankScores(table, -1));
        assertArrayEquals(new int[] {100000, 80000, 60000, 60000, 40000, 20000}, table);
        assertEquals(3, GameCanvas.rankIndex);

        table = new int[] {100000, 80000, 60000, 40000, 20000, 150000};
        assertTrue(Geometry.rankScores(table, -1));
        assertEquals(150000, table[0]);
        assertEquals(0, GameCanvas.rankIndex);

        table = new int[] {100000, 80000, 60000, 40000, 20000, 20000};
        // A score only equal to the lowest is not ranked, and rankIndex is then expected to be 5.
        assertFalse("a score equal to the last stays out", Geometry.rankScores(table, -1));
        assertEquals(5, GameCanvas.rankIndex);
    }
}
