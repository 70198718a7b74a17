/*
 * Opens the pause menu in a running mission and checks that the map and the plane stand still,
 * that its first entry resumes play, and that its last entry leaves for the main menu only after a
 * yes to its question. A no returns to the list and keeps the mission in mode 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a mission: open, resume, and leave for the main menu after the question. */
public class PauseTest {

    @Test
    public void pauseResumeThenMainMenuAfterConfirmation() throws Exception {
        MissionTest.reachMission();
        final Ship p = GameCanvas.player;
        MissionTest.awaitControl();
        // SOFT_LEFT in a mission opens the pause menu and sets isRunning to 0.
        MissionTest.press(GameHarness.SOFT_LEFT);
        assertEquals("the pause menu opens", 1, GameHarness.num("pauseMenuVisible"));
        assertEquals(0, GameHarness.num("isRunning"));
        Viewport camera = (Viewport) GameHarness.get("camera");
        // The map's viewY and the plane's ticks are kept to show that ten paused frames change
        // neither.
        int viewY = camera.viewY;
        int ticks = p.ticks;
        GameHarness.paint();
        MissionTest.missionFrames(10);
        assertEquals("the map stands still", viewY, camera.viewY);
        assertEquals("the plane stands still", ticks, p.ticks);

        MissionTest.press(GameHarness.FIRE);
        assertEquals("the first entry resumes", 0, GameHarness.num("pauseMenuVisible"));
        MissionTest.missionFrames(10);
        // viewY falls as the map scrolls, so both checks show play has resumed.
        assertTrue("the mission goes on", p.ticks > ticks && camera.viewY < viewY);

        MissionTest.press(GameHarness.SOFT_LEFT);
        MissionTest.press(GameHarness.UP);
        // Up from entry 0 wraps to entry 5, the main-menu entry.
        assertEquals("up wraps to the last entry", 5, GameHarness.num("selectedIndex"));
        MissionTest.press(GameHarness.FIRE);
        assertEquals("the main-menu entry asks first", 10, GameHarness.num("inputMode"));
        assertNotNull(GameHarness.get("confirmLines"));
        GameHarness.paint();
        MissionTest.press(GameHarness.SOFT_RIGHT);
        assertEquals("no goes back to the list", 0, GameHarness.num("inputMode"));
        assertEquals(8, GameHarness.num("mode"));
        // FIRE asks the question again and SOFT_LEFT answers yes, leaving for the title.
        MissionTest.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("mode", 3, 5000);
        GameHarness.waitForField("animState", 3, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 4, 2000);
        assertEquals("back in the main menu, on its first entry", 0, GameHarness.num("selectedIndex"));
    }
}
