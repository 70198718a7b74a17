import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Level: the shipped map and spawn files load as the mission loader reads them; a missing file keeps the defaults. */
public class LevelDataTest {

    /** Background prefix per scenery, as the mission loader picks it (mapIndex / 2). */
    private static final String[] PREFIX = {"/x", "/c", "/g", "/t"};

    @Test
    public void everyShippedMapLoadsItsTilesImagesAndReachableSpawns() throws Exception {
        GameHarness.start();
        Field f = GameCanvas.class.getDeclaredField("sceneryTileCounts");
        f.setAccessible(true);
        // Read by reflection. Column 0 of each scenery row is the tile count handed to
        // loadBackground.
        byte[][] counts = (byte[][]) f.get(null);
        // Eight maps share four sceneries, two each, so m / 2 picks both the prefix and the counts
        // row: maps 6 and 7 use "/t".
        for (int m = 0; m < 8; m++) {
            Level level = new Level(3, 100, 150);
            level.loadMapData("/ctt_map" + m + "_map.dat");
            level.loadEnemyData("/ctt_map" + m + "_enemy.dat");
            level.loadBackground(PREFIX[m / 2], counts[m / 2][0]);
            // All three loads end at state 3. Two missing files and no background leave 2, as the
            // next test shows.
            assertEquals(3, level.loadState);
            assertTrue("map " + m + " covers the screen width", level.mapWidth >= 240);
            assertTrue(level.mapHeight > 320);
            assertTrue(level.tiles.length > 0);
            for (int i = 0; i < level.tiles.length; i++) {
                int[] t = level.tiles[i];
                assertNotNull("map " + m + " tile " + i + " has its image", level.images[t[0]]);
                // t[0] indexes images, t[2] must lie inside the map height and t[3] in 0..3.
                assertTrue(t[2] < level.mapHeight && t[3] >= 0 && t[3] <= 3);
            }
            assertEquals(level.spawnPoints.length, level.enemyTotal);
            for (int i = 0; i < level.spawnPoints.length; i++) {
                short[] s = level.spawnPoints[i];
                // loadEnemy indexes the enemy table with the type (slot 0 is empty); rows fire at
                // viewY == y + 40 while viewY scrolls from mapHeight - screenHeight down to 0.
                assertTrue("map " + m + " spawn " + i + " type " + s[0], s[0] >= 1 && s[0] <= 41);
                // With a 320 px screen, the highest viewY is mapHeight - 320. A map 1000 px high
                // reaches spawn rows up to y = 640.
                assertTrue("map " + m + " spawn " + i + " is reached", s[2] + 40 <= level.mapHeight - 320);
            }
        }
    }

    @Test
    public void missingFilesLeaveTheEmptyDefaults() throws Exception {
        Level level = new Level(3, 100, 150);
        level.loadMapData("/ctt_map9_map.dat");
        level.loadEnemyData("/ctt_map9_enemy.dat");
        assertEquals(0, level.tiles.length);
        assertEquals(0, level.spawnPoints.length);
        // When no spawn file is read, enemyTotal defaults to 1, not 0.
        assertEquals(1, level.enemyTotal);
        assertEquals(2, level.loadState);
    }
}
