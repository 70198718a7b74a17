/*
 * Flies two missions end to end through the real inputs, with a few fields set by reflection where
 * play would take too long or need luck. The helpers here also serve the other mission tests:
 * reachMission joins a mission from the title, awaitControl waits for the plane's fly-in to end,
 * press and missionFrames count progress in the mission loop's own sceneTicks. Test a wins mission
 * 1 and ends in the hangar (mode 6); b starts from there, so the name order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A mission joined from the title through the menus, flown to the boss and the results;
 * then the next mission, lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /** New game, pilot 0, briefing, hangar, start: the way the program joins a mission (mode 8). */
    static void reachMission() throws Exception {
        // toHangar(0) runs new game, pilot 0 and the briefing up to the hangar; SOFT_LEFT there
        // starts the mission.
        HangarTest.toHangar(0);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("mode", 8, 5000);
    }

    /** Waits until the plane has flown in and takes the player's control (state 1). */
    static void awaitControl() throws Exception {
        GameHarness.waitFor("the plane takes control", 3000, new GameHarness.Condition() {
            public boolean holds() {
                // The plane is in state 0 while it flies in and state 1 once it is under the
                // player's control.
                return GameCanvas.player.state == 1;
            }
        });
    }

    /** Presses a key in a mission; returns once the frames that read the press and the release have run. */
    static void press(int key) throws Exception {
        // Three frames after each half let the mission loop read the press and then the release
        // separately.
        GameHarness.canvas.keyPressed(key);
        missionFrames(3);
        GameHarness.canvas.keyReleased(key);
        missionFrames(3);
    }

    /** Waits until the mission loop has run n more frames (the load of the machine varies). */
    static void missionFrames(int n) throws Exception {
        // sceneTicks rises once per mission frame, so the wait counts mission frames rather than
        // time; it fails after 5 s.
        final long end = GameHarness.num("sceneTicks") + n;
        GameHarness.waitFor(n + " frames", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.num("sceneTicks") >= end;
            }
        });
    }

    static boolean anyShotFlying() throws Exception {
        for (Bullet b : (Bullet[]) GameHarness.get("actorShots")) {
            // Only shots of the plane's primaryWeapon count, which leaves out its other shots such
            // as side missiles.
            if (b.state == 2 && b.shotIndex == GameCanvas.player.primaryWeapon) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_flyInFireKillPickUpSpecialBossResults() throws Exception {
        reachMission();
        final Ship p = GameCanvas.player;
        assertEquals("mission 1", 0, GameCanvas.mapIndex);
        final Viewport camera = (Viewport) GameHarness.get("camera");
        assertEquals("the plane flies in", 0, p.state);
        assertFalse("the map waits for it", camera.scrolling);
        awaitControl();
        assertTrue("the map scrolls", camera.scrolling);
        // a passive run would be shot down before the boss
        p.maxHealth = 100000;
        p.health = 100000;
        GameHarness.waitFor("the main gun fires", 1000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return anyShotFlying();
            }
        });

        GameHarness.waitFor("a fighter is shot down", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.num("killCount") >= 1;
            }
        });
        Enemy dead = null;
        // The last type-1 enemy found with no health is taken as the killed fighter.
        for (Enemy e : (Enemy[]) GameHarness.get("enemies")) {
            if (e.type == 1 && e.health <= 0) {
                dead = e;
            }
        }
        assertNotNull("the killed fighter lost its health", dead);
        assertFalse("and is gone", dead.visible);
        assertTrue("hits scored", GameHarness.num("hitScore") > 0);
        assertTrue("kill scored", GameHarness.num("killScore") >= dead.score);

        // Every enemy that comes up now drops a coin (the files give some a 30% chance), so a
        // pickup is reached without luck; the drops are restored once one is on screen.
        Enemy[] types = (Enemy[]) GameHarness.get("enemyTemplates");
        // The real drop type and chance are saved per template, from index 1 up, and written back
        // once a coin shows.
        short[][] drops = new short[types.length][];
        for (int i = 1; i < types.length; i++) {
            drops[i] = new short[] {types[i].dropType, types[i].dropChance};
            types[i].dropType = 0;
            // Type 0 is the coin; a chance of 1000 makes every drop certain.
            types[i].dropChance = 1000;
        }
        final Bonus[] items = (Bonus[]) GameHarness.get("itemPool");
        final Bonus[] coin = new Bonus[1];
        GameHarness.waitFor("a coin is dropped on screen", 15000, new GameHarness.Condition() {
            public boolean holds() {
                for (Bonus b : items) {
                    // A coin in state 1 counts only once its y is at least 0, that is, on screen.
                    if (b.state == 1 && b.kind == 0 && b.y >= 0) {
                        coin[0] = b;
                    }
                }
                return coin[0] != null;
            }
        });
        for (int i = 1; i < types.length; i++) {
            types[i].dropType = drops[i][0];
            types[i].dropChance = drops[i][1];
        }
        GameHarness.paint();
        long coins = GameHarness.num("coinBonus");
        GameHarness.waitFor("the coin is picked up", 1000, new GameHarness.Condition() {
            public boolean holds() {
                // placed on the plane (again, if a frame moved it first)
                coin[0].x = p.x;
                coin[0].y = p.y;
                return coin[0].state == 0;
            }
        });
        assertTrue("a coin counts 10", GameHarness.num("coinBonus") >= coins + 10);
        int bombs = p.specialCount;

        // Key 0 fires the special, spending one of the bombs held.
        press('0');
        assertEquals("the special attack spends a bomb", bombs - 1, p.specialCount);
        assertEquals("its sweep holds the play", 1, GameHarness.num("specialAttackActive"));
        // Play resumes when isRunning is back to 1 after the sweep.
        GameHarness.waitForField("isRunning", 1, 3000);

        // The boss may take up to 30 s of scrolling to appear.
        GameHarness.waitForField("bossSpawned", 1, 30000);
        assertFalse("the boss stops the map", camera.scrolling);
        Enemy boss = null;
        for (Enemy e : (Enemy[]) GameHarness.get("enemies")) {
            // Type 38 is the boss; any state but 0 means it is in play.
            if (e.type == 38 && e.state != 0) {
                boss = e;
            }
        }
        assertNotNull("the boss is up", boss);
        long kills = GameHarness.num("killCount");
        // 300 health would take the gun many seconds
        boss.health = 1;
        // Mode 9 follows the boss's wreck and loads the results; mode 10 is the tally.
        GameHarness.waitForField("mode", 9, 10000);
        assertEquals("the boss lies wrecked, not removed", 6, boss.state);
        assertTrue(GameHarness.num("killCount") > kills);
        GameHarness.paint();
        GameHarness.waitForField("mode", 10, 3000);
        GameHarness.paint();
        int money = p.money;
        int score = p.score;
        long coinBonus = GameHarness.num("coinBonus");
        long points = GameHarness.num("pointsSum");
        // Points are hits plus kills plus 10 per coin: 3 + 4 + 2 coins give 27.
        assertEquals(GameHarness.num("hitScore") + GameHarness.num("killScore") + coinBonus * 10, points);
        // Up to 20 FIRE presses step through the tally until the mode leaves 10.
        for (int i = 0; i < 20 && GameHarness.num("mode") == 10; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("next mission", 1, GameCanvas.mapIndex);
        assertTrue(coinBonus >= 10);
        // Each coin is paid as 1 money, and the mission's points are added to the score.
        assertEquals("coins paid", money + coinBonus, p.money);
        assertEquals(score + points, p.score);
        // The next mission's hangar (mode 6) is where b starts.
        GameHarness.waitForField("mode", 6, 5000);
    }

    @Test
    public void b_shotDownEndsTheGame() throws Exception {
        // From the hangar a left, SOFT_LEFT starts mission 2.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForField("mode", 8, 5000);
        final Ship p = GameCanvas.player;
        final Bullet[] shots = (Bullet[]) GameHarness.get("enemyShots");
        GameHarness.waitFor("the plane goes down", 10000, new GameHarness.Condition() {
            public boolean holds() {
                // Only while the plane is under control, a flying enemy shot is moved onto it with
                // the plane at 1 health, retried every check until the plane is down.
                for (int i = 0; p.state == 1 && i < shots.length; i++) {
                    if (shots[i].state == 2) {
                        // one hit is fatal: the plane at 1 health, a flying enemy shot placed on it
                        p.health = 1;
                        shots[i].x = p.x;
                        shots[i].y = p.y;
                        break;
                    }
                }
                // State 3 is the plane shot down.
                return p.state == 3;
            }
        });
        assertTrue(p.health <= 0);
        GameHarness.waitFor("the game-over message", 2000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The dialog is checked only after more than 21 ticks of the plane, with dialog 1
                // shown.
                return p.ticks > 21 && GameHarness.num("dialogID") == 1 && GameHarness.num("dialogVisible") == 1;
            }
        });
        // The dialog holds the message split over lines; joined back it must match message 1.
        assertEquals(GameStrings.messageTexts[1], join((String[]) GameHarness.get("dialogLines")));
        GameHarness.paint();
        // FIRE closes the message and leads to the title (mode 3); once its animation settles,
        // FIRE opens the main menu.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 3, 5000);
        GameHarness.waitForField("animState", 3, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForField("mode", 4, 2000);
    }

    /**
     * Trims each line and joins them with single spaces: {"a ", " b"} gives "a b".
     */
    static String join(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(i > 0 ? " " : "").append(lines[i].trim());
        }
        return sb.toString();
    }
}
