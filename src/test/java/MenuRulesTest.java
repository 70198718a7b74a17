/*
 * Drives the main menu by keys and by pointer taps and checks the entry each slide ends on. The
 * tests run in name order and share one running game: a reaches the menu, and b does not reach it
 * again, so b needs the menu that a left open with entry 0 selected.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu rules: the selection wraps round at both ends; taps on the arrows and the box act like keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    @Test
    public void a_wrapsFromFirstToLastAndBack() throws Exception {
        MainMenuTest.toMenu();
        // Left from entry 0 wraps to entry 6, so 6 is the last index and right from it wraps back
        // to 0.
        MainMenuTest.slide(GameHarness.LEFT, 6);
        MainMenuTest.slide(GameHarness.RIGHT, 0);
        // the digit keys 4 and 6 slide too
        MainMenuTest.slide('4', 6);
        MainMenuTest.slide('6', 0);
    }

    @Test
    public void b_tapsOnArrowsSlideAndTapOnBoxChooses() throws Exception {
        int[] box = (int[]) GameHarness.get("buttonRect");
        int cell = (int) GameHarness.num("cellSize");
        // box[0] and box[1] are used as the box's left and top in px, box[2] and box[3] as its
        // height and width in cells of cellSize px, so midY is the box's vertical middle.
        int midY = box[1] + box[2] * cell / 2;
        // A tap 20 px past the box's right edge slides right, from entry 0 to 1.
        tap(box[0] + box[3] * cell + 20, midY);
        waitSlideEnd(1);
        tap(box[0] - 20, midY);
        waitSlideEnd(0);
        // A tap on the box's centre chooses the selected entry 0, which opens inputMode 1.
        tap(box[0] + box[3] * cell / 2, midY);
        GameHarness.waitForField("inputMode", 1, 1000);
    }

    /**
     * Each half of the tap is followed by 3 frames so the loop reads the press and the release in
     * different frames.
     */
    private static void tap(int x, int y) throws Exception {
        GameHarness.canvas.pointerPressed(x, y);
        GameHarness.frames(3);
        GameHarness.canvas.pointerReleased(x, y);
        GameHarness.frames(3);
    }

    private static void waitSlideEnd(int expected) throws Exception {
        GameHarness.waitFor("the slide ends on entry " + expected, 2000,
            () -> GameHarness.num("menuSlideState") == 0 && GameHarness.num("selectedIndex") == expected);
    }
}
