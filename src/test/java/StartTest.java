/*
 * Walks the start-up screens in order: the sound prompt (mode 1) is answered yes, then loading
 * (mode 3) waits for animState 3, and fire opens the menu (mode 4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Logo, sound prompt, loading, title, main menu. */
public class StartTest {

    @Test
    public void logoThenSoundPromptThenLoadingThenTitleThenMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForField("mode", 1, 5000);
        // Each screen is painted once so its drawing code runs as well.
        GameHarness.paint();
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("yes turns the music on", 0, GameHarness.num("soundSetting"));
        GameHarness.waitForField("mode", 3, 5000);
        GameHarness.waitForField("animState", 3, 5000);
        GameHarness.paint();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 4, 2000);
        GameHarness.paint();
    }
}
