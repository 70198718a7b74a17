/*
 * Checks that choosing the exit entry from the main menu ends the game: the loop flag drops,
 * stateTimer stops advancing between frames, and MicroEmulator no longer holds a context for the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry (7) stops the game loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        MainMenuTest.toMenu();
        assertNotNull("the MIDlet runs", MIDletBridge.getMIDletContext(GameHarness.midlet));
        MainMenuTest.slide(GameHarness.LEFT, 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("loopRunning", 0, 1000);
        // A few frame periods let a frame already under way finish before stateTimer is sampled,
        // so a late tick cannot fail the comparison below.
        GameHarness.frames(4);
        long timer = GameHarness.num("stateTimer");
        GameHarness.frames(10);
        assertEquals("no more frames run", timer, GameHarness.num("stateTimer"));
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GameHarness.midlet));
    }
}
