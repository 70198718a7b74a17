import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu, browsing the entries with left/right and choosing one (records, then back). */
public class MainMenuTest {

    /** StartTest's steps: logo, sound prompt (no), loading, title, main menu (mode 4). */
    static void toMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForField("mode", 1, 5000);
        // SOFT_RIGHT answers no to the sound prompt of mode 1.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("mode", 3, 5000);
        // The title takes FIRE only once animState has reached 3.
        GameHarness.waitForField("animState", 3, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 4, 2000);
    }

    /**
     * Presses a key and waits until the frame that read it has ended: counter is a field the
     * current mode raises once a frame (stateTimer in the menus, shopTicks in the hangar).
     */
    static void step(int key, String counter) throws Exception {
        // Three frames past the current count, so the frame that read the press has ended, not
        // just begun.
        final long next = GameHarness.num(counter) + 3;
        GameHarness.press(key);
        GameHarness.waitFor(counter + " >= " + next, 2000, () -> GameHarness.num(counter) >= next);
    }

    /** Presses an arrow and waits until the slide has ended on the expected entry. */
    static void slide(int key, int expected) throws Exception {
        GameHarness.press(key);
        // The slide must have stopped as well as landed on the entry, so menuItemX is read only
        // after it settles.
        GameHarness.waitFor("the slide ends on entry " + expected, 2000,
            () -> GameHarness.num("menuSlideState") == 0 && GameHarness.num("selectedIndex") == expected);
        // 120 is half the 240 px screen width.
        assertEquals("the entry slides back to the centre", 120, GameHarness.num("menuItemX"));
    }

    @Test
    public void browseToRecordsOpenItAndGoBack() throws Exception {
        toMenu();
        assertEquals(0, GameHarness.num("selectedIndex"));
        slide(GameHarness.RIGHT, 1);
        slide(GameHarness.RIGHT, 2);
        GameHarness.paint();
        GameHarness.press(GameHarness.FIRE);
        // Entry 2 opens the records page (inputMode 3), and SOFT_RIGHT returns to inputMode 0.
        GameHarness.waitForField("inputMode", 3, 1000);
        GameHarness.paint();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("inputMode", 0, 1000);
        assertEquals("back keeps the entry", 2, GameHarness.num("selectedIndex"));
        slide(GameHarness.LEFT, 1);
        GameHarness.paint();
    }
}
