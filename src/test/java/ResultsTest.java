import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Results (mode 9 loads, mode 10 tallies), the next mission, and the records after the eighth. */
public class ResultsTest {

    /** From the hangar: takes off and wins the mission quickly; returns on the results (mode 10). */
    static void winMission() throws Exception {
        // SOFT_LEFT in the hangar takes off; mode 8 is flight.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("mode", 8, 5000);
        ((Viewport) GameHarness.get("camera")).viewY = 61; // skip the scroll: the next row brings the boss
        GameHarness.waitForField("bossSpawned", 1, 3000);
        for (Enemy e : (Enemy[]) GameHarness.get("enemies")) {
            // Only live slots (state not 0) with a type of 38 or more are weakened; other enemies
            // keep their health.
            if (e.state != 0 && e.type >= 38) {
                e.health = 1; // the boss falls to the first hit
            }
        }
        // Fire stays held until the results open, so the ship keeps shooting all the way to the
        // boss.
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitForField("mode", 10, 20000);
        // Released here so later presses begin from an unpressed key.
        GameHarness.canvas.keyReleased(GameHarness.FIRE);
    }

    /** Skips each counting line with the fire key, painting every step, up to the medal (step 7). */
    static void tally() throws Exception {
        // Each fire press skips one counting line; painting between presses draws every step once.
        while (GameHarness.num("resultStep") < 7) {
            GameHarness.paint();
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.paint();
    }

    @Test
    public void tallyMedalNextMissionAndRecordsAfterTheEighth() throws Exception {
        HangarTest.toHangar(0);
        winMission();
        assertEquals("only the boss was shot down", 1, GameHarness.num("killCount"));
        // Integer division: with 8 enemies, one kill gives 100 / 8 = 12.
        assertEquals(100 / GameHarness.num("enemyTotal"), GameHarness.num("killPercent"));
        assertEquals("under 60 percent: the last medal", 4, GameHarness.num("medalIndex"));
        // Each coin of bonus counts 10 points in the sum.
        assertEquals(GameHarness.num("hitScore") + GameHarness.num("killScore") + GameHarness.num("coinBonus") * 10,
            GameHarness.num("pointsSum"));
        tally();
        // Read before the press that leaves the results page.
        int first = (int) GameHarness.num("pointsSum");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 6, 5000);
        assertEquals("the next mission, through the hangar", 1, GameCanvas.mapIndex);
        assertEquals(first, GameCanvas.player.score);
        assertTrue("no records before the end", !GameCanvas.scoresSaved);

        // The index starts at 0, so 7 is the eighth and last mission and winning it ends the run.
        GameCanvas.mapIndex = 7; // straight to the eighth mission
        GameCanvas.player.score = 50000; // so the run ends between 60000 and 40000
        winMission();
        tally();
        int total = 50000 + (int) GameHarness.num("pointsSum");
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the records page", 8, GameHarness.num("resultStep"));
        assertTrue("the second pilot is now free", GameCanvas.gameOver);
        // The total lands between 60000 and 40000; 40000 and 20000 move down one place and the old
        // last entry, 0, drops off the six-entry table.
        assertArrayEquals(new int[] {100000, 80000, 60000, total, 40000, 20000}, GameCanvas.scores);
        // Zero-based place of the new total in the table.
        assertEquals(3, GameCanvas.rankIndex);
        assertTrue(GameHarness.num("newRank") == 1 && GameCanvas.scoresSaved);
        assertEquals("the run starts over", 0, GameCanvas.mapIndex);
        assertEquals(0, GameCanvas.player.score);
        GameHarness.paint();
        GameHarness.press(GameHarness.FIRE);
        // Fire on the records page leads to mode 3, the same mode loading ends in.
        GameHarness.waitForField("mode", 3, 5000);
    }
}
