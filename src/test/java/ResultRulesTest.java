import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Results rules: the medal at each bound of the kill percentage, and the tally counting up by itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultRulesTest {

    /** Ends a mission with these kills (mode 9 loads the results) and waits for the tally (mode 10). */
    static void results(int kills, int total) throws Exception {
        GameHarness.set("killCount", new Integer(kills));
        GameHarness.set("enemyTotal", new Integer(total));
        // Reset before mode 9 is set, so each call starts the results from step 0.
        GameHarness.set("subState", new Byte((byte) 0));
        GameHarness.set("mode", new Byte((byte) 9)); // as the plane leaves the map
        GameHarness.waitForField("mode", 10, 3000);
    }

    @Test
    public void a_medalAtEachBoundOfTheKillPercent() throws Exception {
        MainMenuTest.toMenu();
        // of 200 enemies: 95, 94.5, 90, 89.5, 80, 79.5, 60 and 59.5 percent; halves round down
        int[][] killsAndMedal = {{190, 0}, {189, 1}, {180, 1}, {179, 2}, {160, 2}, {159, 3}, {120, 3}, {119, 4}};
        for (int i = 0; i < killsAndMedal.length; i++) {
            results(killsAndMedal[i][0], 200);
            // 189 / 2 gives 94, so 94.5 percent falls below the 95 bound.
            assertEquals(killsAndMedal[i][0] / 2, GameHarness.num("killPercent"));
            assertEquals(killsAndMedal[i][0] + " of 200", killsAndMedal[i][1], GameHarness.num("medalIndex"));
        }
    }

    @Test
    public void b_tallyCountsUpByItselfThenWaitsForAKey() throws Exception {
        // Runs after a_ by name order, in the menu it left. These scores sum to 3 + 4 + 20 = 27.
        GameHarness.set("hitScore", new Integer(3));
        GameHarness.set("killScore", new Integer(4));
        GameHarness.set("coinBonus", new Integer(2));
        // 1 kill of 50.
        results(1, 50);
        assertEquals(3 + 4 + 2 * 10, GameHarness.num("pointsSum"));
        // Steps up to 7 advance with no key pressed.
        GameHarness.waitForField("resultStep", 7, 3000);
        GameHarness.frames(20);
        assertEquals("the last step waits for a key", 7, GameHarness.num("resultStep"));
        assertEquals(10, GameHarness.num("mode"));
    }
}
