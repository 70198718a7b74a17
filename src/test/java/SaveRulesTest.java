/*
 * Checks that GameSaver falls back to default values when no saved record exists, and that values
 * the game writes can be read back. The tests run in name order and share static state. a_ starts
 * the game and declines sound, so no record store exists yet. b_ then writes twice through the
 * private saveGameData and once through saveScores. It clears every field and reads everything
 * back with load, loadUnit and loadPlayer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameSaver with the MIDP record stores: defaults without a save, then what the game writes reads back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {

    @Test
    public void a_noStoresLeaveTheDefaults() throws Exception {
        GameHarness.start();
        GameHarness.waitForField("mode", 1, 5000);
        // The soft-right key answers the sound prompt; mode 3 is only reached after it.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("mode", 3, 5000);
        assertFalse(GameCanvas.scoresSaved);
        assertFalse(GameCanvas.gameOver);
        // The built-in table: five fixed scores and a zero in the sixth place.
        assertArrayEquals(new int[] {100000, 80000, 60000, 40000, 20000, 0}, GameCanvas.scores);
        // These values differ from the defaults, so if they survive, the loaders did not touch the
        // fields when no record exists.
        GameCanvas.activeUnit = 1;
        GameCanvas.mapIndex = 4;
        GameSaver.loadUnit();
        GameSaver.loadPlayer();
        assertEquals(1, GameCanvas.activeUnit);
        assertEquals(4, GameCanvas.mapIndex);
    }

    @Test
    public void b_savedRunAndScoresReadBack() throws Exception {
        // saveGameData is private and static, so it is called through reflection with a null
        // target.
        Method save = GameCanvas.class.getDeclaredMethod("saveGameData");
        save.setAccessible(true);
        Ship p = new Ship();
        GameCanvas.player = p;
        GameCanvas.mapIndex = 2;
        // The first save creates the records at map 2; the second save must replace them, not add
        // to them.
        save.invoke(null);
        // The second save overwrites record 1 of both stores.
        GameCanvas.gameOver = true;
        GameCanvas.activeUnit = 1;
        GameCanvas.mapIndex = 6;
        p.money = 1234;
        p.score = 56789;
        p.primaryWeapon = 4;
        p.burst = 6;
        p.weaponLevels[7] = 3;
        p.counts[5] = 2;
        p.armorLevel = 2;
        p.armorProgress = 1;
        p.specialLevel = 3;
        p.specialProgress = 4;
        save.invoke(null);
        // Six distinct values, so the read-back also shows that their order is kept.
        System.arraycopy(new int[] {9, 8, 7, 6, 5, 4}, 0, GameCanvas.scores, 0, 6);
        GameSaver.saveScores();

        // Every field is reset to a value other than the saved one, and a fresh Ship is used, so
        // each passing assertion can only come from the stores.
        GameCanvas.gameOver = false;
        GameCanvas.activeUnit = 0;
        GameCanvas.mapIndex = 0;
        GameCanvas.scoresSaved = false;
        Arrays.fill(GameCanvas.scores, 0);
        Ship q = new Ship();
        GameCanvas.player = q;
        // load restores gameOver, scoresSaved and the table; the unit and the ship need their own
        // calls.
        GameSaver.load();
        assertTrue(GameCanvas.gameOver);
        assertTrue(GameCanvas.scoresSaved);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4}, GameCanvas.scores);
        GameSaver.loadUnit();
        assertEquals(1, GameCanvas.activeUnit);
        GameSaver.loadPlayer();
        assertEquals(6, GameCanvas.mapIndex);
        assertArrayEquals(new int[] {1234, 56789, 4, 6, 3, 2, 2, 1, 3, 4}, new int[] {q.money, q.score,
            q.primaryWeapon, q.burst, q.weaponLevels[7], q.counts[5], q.armorLevel, q.armorProgress, q.specialLevel, q.specialProgress});
    }
}
