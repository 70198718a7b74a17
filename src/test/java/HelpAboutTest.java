/*
 * Opens help and then about from the main menu, checks that each text is wrapped into lines that
 * fit textAreaWidth in the game font and runs past one page, then scrolls with the keys and
 * returns with the right soft key. Help scrolling wraps at both ends; about is checked for a
 * one-line step only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about, the texts wrapped to the text area and scrolled with the keys. */
public class HelpAboutTest {

    /**
     * The line array must match the count the canvas keeps, and every line must be no wider than
     * the text area when measured with TextUtil.font.
     */
    static void assertFits(String[] lines, int count) throws Exception {
        int width = (int) GameHarness.num("textAreaWidth");
        assertEquals(lines.length, count);
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line " + i + " fits: " + lines[i], TextUtil.font.stringWidth(lines[i]) <= width);
        }
    }

    @Test
    public void helpAndAboutWrapAndScroll() throws Exception {
        MainMenuTest.toMenu();
        MainMenuTest.slide(GameHarness.LEFT, 6);
        MainMenuTest.slide(GameHarness.LEFT, 5);
        MainMenuTest.slide(GameHarness.LEFT, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("inputMode", 5, 1000);
        int count = (int) GameHarness.num("helpLineCount");
        int visible = (int) GameHarness.num("helpVisibleLines");
        assertFits((String[]) GameHarness.get("helpLines"), count);
        // A text no longer than a page could not show the wrap-around scrolling checked below.
        assertTrue("help is longer than a page", count > visible);
        GameHarness.paint();
        MainMenuTest.step(GameHarness.DOWN, "stateTimer");
        assertEquals("down scrolls one line", 1, GameHarness.num("helpScroll"));
        MainMenuTest.step(GameHarness.UP, "stateTimer");
        // The first up brings the scroll from 1 back to 0; the second wraps to the last full page,
        // count - visible, for example 12 when 20 lines show 8 at a time.
        MainMenuTest.step(GameHarness.UP, "stateTimer");
        assertEquals("up at the top wraps to the last page", count - visible, GameHarness.num("helpScroll"));
        GameHarness.paint();
        MainMenuTest.step(GameHarness.DOWN, "stateTimer");
        assertEquals("down at the last page wraps to the top", 0, GameHarness.num("helpScroll"));
        // The right soft key leaves help; inputMode 0 is where the menu is waited for again.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("inputMode", 0, 1000);

        MainMenuTest.slide(GameHarness.RIGHT, 5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("inputMode", 6, 1000);
        count = (int) GameHarness.num("aboutLineCount");
        visible = (int) GameHarness.num("aboutVisibleLines");
        assertFits((String[]) GameHarness.get("aboutLines"), count);
        // As with help, about has to be longer than its page for the scroll step to be seen.
        assertTrue("about is longer than a page", count > visible);
        MainMenuTest.step(GameHarness.DOWN, "stateTimer");
        assertEquals("down scrolls", 1, GameHarness.num("aboutScroll"));
        GameHarness.paint();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("inputMode", 0, 1000);
    }
}
