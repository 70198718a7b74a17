/*
 * Checks the hangar spending rules for the second pilot's weapon slot 4, and for armour and
 * special. The tests run in name order and share the player and hangar cursor from toHangar(1).
 * upgrade spends what money there is toward the current level. Its progress is kept in counts, for
 * example 30 of the 50 that level 1 costs. A single press never buys past the next level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Hangar spending rules, with the second pilot (slots 4 to 7): money running out mid-level, one level
 * a press, the last level, armour and special with their own levels, equip vs upgrade.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopRulesTest {

    @Test
    public void a_partialMoneyKeepsProgressAndAPressBuysOneLevel() throws Exception {
        HangarTest.toHangar(1);
        Ship p = GameCanvas.player;
        p.money = 30;
        HangarTest.key(GameHarness.FIRE);
        assertEquals("equipping costs nothing", 30, p.money);
        assertEquals("pilot 1's first slot", 4, p.primaryWeapon);
        // With 30 money and 50 needed, the 30 is banked as progress and the level stays 0.
        HangarTest.upgrade();
        assertEquals("all the money went in", 0, p.money);
        assertEquals(30, p.counts[4]);
        assertEquals("50 are needed for a level", 0, p.weaponLevels[4]);
        p.money = 200;
        // Only 20 more finish level 1, leaving 180; the press stops there instead of spending on
        // level 2.
        HangarTest.upgrade();
        assertEquals("the rest of the level: 20", 180, p.money);
        assertEquals(1, p.weaponLevels[4]);
        assertEquals(0, p.counts[4]);
        assertEquals("pilot 0's slot is untouched", 0, p.weaponLevels[0]);
        assertEquals("upgrading does not equip", 6, p.burst);
    }

    @Test
    public void b_lastLevelKeepsAFullBar() throws Exception {
        Ship p = GameCanvas.player;
        // Going from 2 to 3 is expected to take 150 of the 200. The progress stays at 150 instead
        // of returning to 0 as in a_, so the bar shows full.
        p.weaponLevels[4] = 2; // one level below the top
        p.money = 200;
        HangarTest.upgrade();
        assertEquals(3, p.weaponLevels[4]);
        assertEquals(50, p.money);
        assertEquals(150, p.counts[4]);
    }

    @Test
    public void c_armourAndSpecialHaveTheirOwnLevelsAndCannotBeEquipped() throws Exception {
        Ship p = GameCanvas.player;
        // Cursor 4 is armour; fire on it must leave the equipped weapon and burst as they were.
        HangarTest.key(GameHarness.UP);
        assertEquals(4, GameHarness.num("cursor"));
        HangarTest.key(GameHarness.FIRE);
        assertEquals(4, p.primaryWeapon);
        assertEquals(6, p.burst);
        p.money = 50;
        HangarTest.upgrade();
        assertEquals(1, p.armorLevel);
        assertEquals("armour level 1", 150, p.maxHealth);
        // At the top level the press is refused, so the 50 stays available for the special below.
        p.armorLevel = 3; // the top level
        p.money = 50;
        HangarTest.upgrade();
        assertEquals("refused at the top", 50, p.money);
        assertEquals(0, p.armorProgress);
        HangarTest.key(GameHarness.RIGHT);
        assertEquals(5, GameHarness.num("cursor"));
        // This uses the 50 left over from the refused armour press.
        HangarTest.upgrade();
        assertEquals(1, p.specialLevel);
        assertEquals("one more special charge", 2, p.specialCount);
        GameHarness.paint();
    }
}
