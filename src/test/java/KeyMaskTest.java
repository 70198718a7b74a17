import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Key codes reach the masks the frame loop reads, through keyPressed/keyReleased on the running canvas. */
public class KeyMaskTest {

    @Test
    public void pressSetsReleaseClearsUnknownCodeChangesNothing() throws Exception {
        GameHarness.start();
        // Stops the frame loop sampling input (as hideNotify does) so the latches stay readable.
        GameHarness.set("updatesEnabled", Boolean.FALSE);
        GameHarness.frames(3);
        GameCanvas c = GameHarness.canvas;
        c.keyPressed('5');
        c.keyPressed(GameHarness.FIRE);
        c.keyPressed(GameHarness.SOFT_LEFT);
        // The bits set by '5', FIRE and SOFT_LEFT. '5' alone is 32, as its release below shows.
        int down = 32 | 262144 | 65536;
        assertEquals(down, GameHarness.num("keyPressLatch"));
        assertEquals(down, GameHarness.num("keysDown"));
        // Neither 100 nor -8 maps to a bit, so both masks must stay at down.
        c.keyPressed(100);
        c.keyReleased(-8);
        assertEquals("an unknown code sets no bit", down, GameHarness.num("keyPressLatch"));
        assertEquals("an unknown code clears no bit", down, GameHarness.num("keysDown"));
        assertEquals(0, GameHarness.num("keyReleaseLatch"));
        c.keyReleased('5');
        assertEquals(32, GameHarness.num("keyReleaseLatch"));
        assertEquals(262144 | 65536, GameHarness.num("keysDown"));

        GameHarness.set("updatesEnabled", Boolean.TRUE);
        // keysHeld catches up only once the loop samples again, with FIRE and SOFT_LEFT still
        // held.
        GameHarness.waitForField("keysHeld", 262144 | 65536, 2000);
        c.keyReleased(GameHarness.FIRE);
        c.keyReleased(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("keysHeld", 0, 2000);
    }
}
