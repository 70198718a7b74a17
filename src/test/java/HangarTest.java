import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hangar (shop): descriptions follow the cursor, equipping, upgrading and its refusals. */
public class HangarTest {

    /** From the menu: new game, pilot 0 or 1 (1 once the game is finished), briefing, hangar (mode 6). */
    static void toHangar(int pilot) throws Exception {
        MainMenuTest.toMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("pilotSelectStep", 2, 3000);
        if (pilot == 1) {
            // Setting the flag stands in for finishing the game.
            GameCanvas.gameOver = true; // pilot 1 is open once the game has been finished
            MainMenuTest.step(GameHarness.RIGHT, "stateTimer");
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("pilotSelectStep", 5, 5000);
        // The soft left key leaves the briefing (step 5) for the hangar.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("mode", 6, 5000);
    }

    /** A hangar key: waits until the frame that read it has ended. */
    static void key(int key) throws Exception {
        MainMenuTest.step(key, "shopTicks");
    }

    /** Presses the upgrade key (0) and waits until the spending has stopped. */
    static void upgrade() throws Exception {
        key('0');
        GameHarness.waitForField("shopState", 0, 3000);
    }

    static void assertDescriptionOf(int item) throws Exception {
        // The caption width is worked out as the canvas does it, panel cells times cell size less
        // 20 pixels. A change to the canvas margin must be mirrored here.
        int width = ((int[]) GameHarness.get("infoPanelLayout"))[3] * (int) GameHarness.num("shopCellSize") - 20;
        assertArrayEquals("the text describes item " + item,
            TextUtil.wrapText(GameStrings.weaponDescriptions[item], null, width), (String[]) GameHarness.get("captions"));
    }

    @Test
    public void describeEquipAndUpgrade() throws Exception {
        toHangar(0);
        Ship p = GameCanvas.player;
        assertDescriptionOf(0);
        key(GameHarness.RIGHT);
        assertEquals(1, GameHarness.num("cursor"));
        assertDescriptionOf(1);
        key(GameHarness.FIRE);
        assertEquals("the item is equipped", 1, p.primaryWeapon);
        GameHarness.paint();

        p.money = 60; // money a level earns
        upgrade();
        assertEquals("one level raised", 1, p.weaponLevels[1]);
        // One level costs 50: 60 leaves 10.
        assertEquals("50 spent", 10, p.money);
        GameHarness.paint();

        // Setting the level directly reaches the top without paying for three upgrades.
        p.weaponLevels[1] = 3; // the top level
        upgrade();
        assertEquals("top level: nothing spent", 10, p.money);
        assertEquals(3, p.weaponLevels[1]);

        key(GameHarness.DOWN);
        // Down from item 1 lands on item 3, a step of two.
        assertEquals(3, GameHarness.num("cursor"));
        assertDescriptionOf(3);
        p.money = 0;
        upgrade();
        assertEquals("no money: no level", 0, p.weaponLevels[3]);
        // A refused upgrade leaves counts untouched too.
        assertEquals(0, p.counts[3]);
    }
}
