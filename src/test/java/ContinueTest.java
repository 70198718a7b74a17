import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Continue brings back the saved pilot, map and upgrades, also after a restart. */
public class ContinueTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void savedPilotMapAndUpgradesComeBackAfterARestart() throws Exception {
        // Each run is a separate JVM sharing one home folder, so the file record stores written by
        // the first run are what the second run reads. A nonzero code means the child method
        // threw.
        assertEquals("first run", 0, GameHarness.runInNewJvm(home.getRoot(), ContinueTest.class, "earnSave"));
        assertEquals("second run", 0, GameHarness.runInNewJvm(home.getRoot(), ContinueTest.class, "continueSave"));
    }

    /** First run: the second pilot wins the first mission and buys a weapon level in the hangar. */
    public static void earnSave() throws Exception {
        GameHarness.start("file");
        HangarTest.toHangar(1);
        ResultsTest.winMission();
        ResultsTest.tally();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 6, 5000);
        // 60 minus the level's 50 leaves the 10 that the second run checks.
        GameCanvas.player.money = 60; // enough for one level (50)
        HangarTest.upgrade();
        // Index 4 is the same weapon that the second run expects as primaryWeapon.
        assertEquals(1, GameCanvas.player.weaponLevels[4]);
    }

    /** Second run: continue from the menu, straight to the hangar of the saved run. */
    public static void continueSave() throws Exception {
        GameHarness.start("file");
        MainMenuTest.toMenu();
        // The flag was set by toHangar(1) in the first run, so seeing it here shows that it was
        // saved.
        assertTrue("the finished-once flag is read back", GameCanvas.gameOver);
        MainMenuTest.slide(GameHarness.RIGHT, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 6, 5000);
        Ship p = GameCanvas.player;
        assertEquals("the pilot", 1, GameCanvas.activeUnit);
        assertEquals("the map", 1, GameCanvas.mapIndex);
        assertEquals("the upgrade", 1, p.weaponLevels[4]);
        assertEquals(10, p.money);
        assertEquals("the pilot's own weapons", 4, p.primaryWeapon);
        assertEquals(6, p.burst);
        GameHarness.paint();
    }

    @Test
    public void continueWithoutASaveStartsAFreshRunWithTheFirstPilot() throws Exception {
        MainMenuTest.toMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("pilotSelectStep", 2, 3000);
        GameHarness.press(GameHarness.RIGHT); // the locked second pilot shown, then back to the menu
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForField("inputMode", 0, 1000);
        // Continue is one entry to the right of the new game entry.
        MainMenuTest.slide(GameHarness.RIGHT, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 6, 5000);
        // Without a save, continue starts pilot 0 on map 0 with no upgrades.
        assertEquals(0, GameCanvas.activeUnit);
        assertEquals(0, GameCanvas.mapIndex);
        assertEquals(0, GameCanvas.player.primaryWeapon);
        assertEquals(0, GameCanvas.player.weaponLevels[0]);
    }
}
