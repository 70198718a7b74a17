/*
 * Interrupts a running mission by putting another screen in front of the canvas and checks the
 * pause logic: once hidden, paused is set, updatesEnabled is cleared and sceneTicks stops. Showing
 * the canvas again brings updates back, but the mission stays frozen until a key, and that key
 * resumes play in mode 8 without opening the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Another screen over the mission (a call, a message) hides the canvas; the game stops
 * and, once the canvas is back, waits for a key.
 */
public class InterruptionTest {

    @Test
    public void hiddenCanvasPausesUntilAKeyAfterItIsShownAgain() throws Exception {
        MissionTest.reachMission();
        MissionTest.awaitControl();
        final Display display = Display.getDisplay(GameHarness.midlet);
        // Making a Form the current screen hides the canvas, as a phone call or a message would.
        display.setCurrent(new Form("Входящий вызов"));
        GameHarness.waitFor("the canvas is hidden", 2000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.num("paused") == 1;
            }
        });
        assertEquals("updates stop", 0, GameHarness.num("updatesEnabled"));
        // sceneTicks is sampled once and reused as the reference for every later check.
        long frames = GameHarness.num("sceneTicks");
        GameHarness.frames(10);
        assertEquals("the mission stands still", frames, GameHarness.num("sceneTicks"));

        display.setCurrent(GameHarness.canvas);
        GameHarness.waitFor("the canvas is shown", 2000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.num("updatesEnabled") == 1;
            }
        });
        // Ten frames after the canvas is back, sceneTicks must not have moved, because paused is
        // still set.
        GameHarness.frames(10);
        assertEquals("still paused until a key", 1, GameHarness.num("paused"));
        assertEquals(frames, GameHarness.num("sceneTicks"));
        GameHarness.paint();

        MissionTest.press(GameHarness.FIRE);
        assertEquals("a key resumes", 0, GameHarness.num("paused"));
        assertTrue("the mission goes on", GameHarness.num("sceneTicks") > frames);
        // The resuming key leaves the game in mission mode 8 and is not taken as a request for the
        // pause menu.
        assertEquals(8, GameHarness.num("mode"));
        assertEquals(0, GameHarness.num("pauseMenuVisible"));
    }
}
