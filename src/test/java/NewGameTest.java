import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, pilot select (pilot 2 locked until the game is finished once), briefing, hangar. */
public class NewGameTest {

    @Test
    public void secondPilotLockedThenAcceptedAfterGameOverThenBriefingThenHangar() throws Exception {
        MainMenuTest.toMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("inputMode", 1, 1000);
        // Step 2 is the pilot choice.
        GameHarness.waitForField("pilotSelectStep", 2, 3000);
        GameHarness.frames(2); // the step is set before its text: let the frame end
        GameHarness.paint();
        MainMenuTest.step(GameHarness.RIGHT, "stateTimer");
        assertEquals("right picks the second pilot", 1, GameCanvas.activeUnit);
        MainMenuTest.step(GameHarness.FIRE, "stateTimer");
        // Refused, so the step stays at 2.
        assertEquals("the locked pilot is refused", 2, GameHarness.num("pilotSelectStep"));

        GameCanvas.gameOver = true; // the game has been finished once
        // FIRE on the same pilot now goes through to step 5, the briefing.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("pilotSelectStep", 5, 5000);
        GameHarness.frames(2);
        assertTrue("the briefing shows", ((Boolean) GameHarness.get("dialogVisible")).booleanValue());
        GameHarness.paint();
        GameHarness.press(GameHarness.SOFT_LEFT);
        // SOFT_LEFT leaves the briefing. Mode 5 then passes to the hangar, mode 6, by itself.
        GameHarness.waitForField("mode", 5, 1000);
        GameHarness.paint();
        GameHarness.waitForField("mode", 6, 5000);
        GameHarness.frames(2);
        assertEquals("the hangar is for the second pilot", 1, GameCanvas.activeUnit);
        // Pilot 1's first weapon is 4.
        assertEquals("with its own first weapon", 4, GameCanvas.player.primaryWeapon);
        GameHarness.paint();
    }
}
