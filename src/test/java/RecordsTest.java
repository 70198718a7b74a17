import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The records table, shown on the records page of the menu, survives a restart. */
public class RecordsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void tableIsShownAndSurvivesARestart() throws Exception {
        // Each run gets its own JVM over the same temporary home, so the second sees only what the
        // first stored.
        assertEquals("first run", 0, GameHarness.runInNewJvm(home.getRoot(), RecordsTest.class, "finishGame"));
        assertEquals("second run", 0, GameHarness.runInNewJvm(home.getRoot(), RecordsTest.class, "showRecords"));
    }

    /** The table the first run ended with, kept beside the record stores for the second run. */
    static File table() {
        // Both runs resolve it from user.home, so they meet at one file only while they share that
        // home.
        return new File(System.getProperty("user.home"), "table.txt");
    }

    /** First run: the eighth mission ends the game and writes the table. */
    public static void finishGame() throws Exception {
        GameHarness.start("file");
        HangarTest.toHangar(0);
        GameCanvas.mapIndex = 7; // straight to the eighth mission
        GameCanvas.player.score = 70000; // ends the run between 80000 and 60000
        ResultsTest.winMission();
        ResultsTest.tally();
        GameHarness.press(GameHarness.FIRE);
        // After the eighth mission, FIRE moves the results on to step 8, where the rank is set.
        GameHarness.waitForField("resultStep", 8, 1000);
        assertEquals(2, GameCanvas.rankIndex);
        // Written as text so the second run can compare its loaded table exactly.
        Files.write(table().toPath(), Arrays.toString(GameCanvas.scores).getBytes());
    }

    /** Second run: the records page shows the table read back from the store. */
    public static void showRecords() throws Exception {
        GameHarness.start("file");
        MainMenuTest.toMenu();
        assertTrue(GameCanvas.scoresSaved);
        // The table read back from the store must print the same as the one written.
        assertEquals(new String(Files.readAllBytes(table().toPath())), Arrays.toString(GameCanvas.scores));
        MainMenuTest.slide(GameHarness.RIGHT, 1);
        MainMenuTest.slide(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("inputMode", 3, 1000);
        GameHarness.paint();
    }
}
