/*
 * Checks mission rules by placing sprites straight into the game's pools and watching what the
 * running loop makes of them. All tests share one mission, started by the first quietMission call,
 * with the map held still so only placed sprites act. Placing goes through betweenFrames, which
 * halts the loop's updates around the change. The tests run in name order and each starts from the
 * state the one before left: the shield from a is worn in b, and c's climbing plane and kept enemy
 * are put right in c and d.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under a mission: what each item kind gives, the special attack and its charge check,
 * enemy shots on the plane and its shield, the plane's shots on enemies and a boss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionRulesTest {

    /**
     * Set once by quietMission; while it is non-null the mission is already up, so later tests
     * join it instead of starting a new game.
     */
    static Ship p;

    /** A mission with the map held still, so no enemy comes up: only what a test places acts. */
    static void quietMission() throws Exception {
        if (p != null) {
            return;
        }
        MissionTest.reachMission();
        p = GameCanvas.player;
        MissionTest.awaitControl();
        ((Viewport) GameHarness.get("camera")).scrolling = false;
    }

    /** Runs a change between two frames, with the loop's updates held so it races nothing. */
    static void betweenFrames(Runnable change) throws Exception {
        // Updates stop first and two frames pass, so a frame already under way has ended before
        // the change touches shared sprites.
        GameHarness.set("updatesEnabled", Boolean.FALSE);
        GameHarness.frames(2);
        change.run();
        GameHarness.set("updatesEnabled", Boolean.TRUE);
    }

    /** Puts a free sprite of the pool in play dx, dy px from the plane, as a copy of the template. */
    static Sprite place(String pool, final Sprite template, final int dx, final int dy) throws Exception {
        // The pool is read by field name; any free slot (state 0) can be taken, and the loop keeps
        // the last one found.
        final Sprite[] slots = (Sprite[]) GameHarness.get(pool);
        final Sprite[] placed = new Sprite[1];
        betweenFrames(new Runnable() {
            public void run() {
                // With no free slot placed[0] stays null and the copyFrom below throws a
                // NullPointerException.
                for (Sprite s : slots) {
                    if (s.state == 0) {
                        placed[0] = s;
                    }
                }
                Sprite s = placed[0];
                s.copyFrom(template);
                // A Bonus also takes its kind from the template through setKind, and its age
                // starts again from 0.
                if (s instanceof Bonus) {
                    ((Bonus) s).setKind(((Bonus) template).kind);
                    ((Bonus) s).age = 0;
                }
                // Speed 0, stop and ticks 0 keep the copy where it is put rather than moving as
                // the template would.
                s.speed = 0;
                s.stop();
                s.ticks = 0;
                // Positions are held in 1/256 px, so dx px is added as dx << 8; dx = -80 adds
                // -20480.
                s.x = p.x + (dx << 8);
                s.y = p.y + (dy << 8);
                s.visible = true;
                // Shots count as flying in state 2 (as MissionTest.anyShotFlying reads them),
                // other sprites as active in state 1.
                s.state = (byte) (s instanceof Bullet ? 2 : 1);
            }
        });
        return placed[0];
    }

    static void pickUp(int kind) throws Exception {
        // The item is put right on the plane, and its state falling to 0 means it was taken.
        final Sprite item = place("itemPool", ((Bonus[]) GameHarness.get("itemTemplates"))[kind], 0, 0);
        GameHarness.waitFor("item " + kind + " is picked up", 1000, new GameHarness.Condition() {
            public boolean holds() {
                return item.state == 0;
            }
        });
    }

    static Enemy enemy(int type, int dx, int dy, int health) throws Exception {
        Enemy e = (Enemy) place("enemies", ((Enemy[]) GameHarness.get("enemyTemplates"))[type], dx, dy);
        e.health = health;
        return e;
    }

    /** Fires an enemy shot placed on the plane; true when it hit (the shot is used up). */
    static boolean shotOnPlane() throws Exception {
        // The template shot 0 is put on the plane and 4 mission frames give the loop time to
        // resolve the hit.
        final Sprite shot = place("enemyShots", ((Bullet[]) GameHarness.get("enemyShotTemplates"))[0], 0, 0);
        MissionTest.missionFrames(4);
        boolean hit = shot.state == 0;
        // Cleared whether or not it hit, so a missed shot does not stay in play and hit in a later
        // call.
        shot.state = 0;
        return hit;
    }

    @Test
    public void a_eachItemKindGivesItsOwn() throws Exception {
        quietMission();
        long coinBonus = GameHarness.num("coinBonus");
        pickUp(0);
        pickUp(1);
        // Kinds 0 and 1 each add 10, so two pickups raise the tally by 20.
        assertEquals("both coin kinds add 10 to the coin tally", coinBonus + 20, GameHarness.num("coinBonus"));
        int bombs = p.specialCount;
        pickUp(2);
        assertEquals("a bomb", bombs + 1, p.specialCount);
        // From 10 health a medkit gives 10 + 50 = 60.
        p.health = 10;
        pickUp(3);
        assertEquals("a medkit heals 50", 60, p.health);
        // From maxHealth - 20, the 50 is capped at maxHealth.
        p.health = p.maxHealth - 20;
        pickUp(3);
        assertEquals("but not past full", p.maxHealth, p.health);
        pickUp(4);
        assertTrue("a shield", p.shielded);
        assertEquals(100, GameHarness.num("shieldHealth"));
        // The shield's shell is the effect unit at the plane's shieldIndex; state 1 with kind 1 is
        // how it is shown.
        Effect shell = ((Effect[]) GameHarness.get("effectUnits"))[p.shieldIndex];
        assertEquals("its shell is shown on the plane", 1, shell.state);
        assertEquals(1, shell.kind);
    }

    @Test
    public void b_enemyShotsHitTheShieldFirstAndMissWhileInvincible() throws Exception {
        quietMission();
        // Normally a already left the shield on; it is picked up here only when it is missing.
        if (!p.shielded) {
            pickUp(4);
        }
        int damage = ((Bullet[]) GameHarness.get("enemyShotTemplates"))[0].damage;
        int health = p.health;
        assertTrue(shotOnPlane());
        assertEquals("the shield takes it", 100 - damage, GameHarness.num("shieldHealth"));
        assertEquals(health, p.health);
        // With 1 shield health left, the next shot drains the shield instead of reaching the
        // plane.
        GameHarness.set("shieldHealth", Integer.valueOf(1));
        assertTrue(shotOnPlane());
        assertFalse("a drained shield falls", p.shielded);
        assertFalse(((Effect[]) GameHarness.get("effectUnits"))[p.shieldIndex].visible);
        assertEquals("the plane is still whole", health, p.health);
        // With the shield gone, the third shot takes its damage off the plane's health.
        assertTrue(shotOnPlane());
        assertEquals("now the plane takes it", health - damage, p.health);
        // 40 ticks of invincibility outlast the 4 frames shotOnPlane waits.
        p.invincibleTimer = 40;
        assertFalse("no hit while invincible", shotOnPlane());
        assertEquals(health - damage, p.health);
    }

    @Test
    public void c_specialStrikesEveryEnemyAndNeedsACharge() throws Exception {
        quietMission();
        // off the gun's line, so only the special touches them
        Enemy weak = enemy(2, -80, -200, 50);
        final Enemy strong = enemy(2, 80, -200, 1000);
        long kills = GameHarness.num("killCount");
        p.specialCount = 1;
        // fired while the plane climbs: its pose timer then runs below 0, which must not cut the
        // special short
        GameHarness.canvas.keyPressed(GameHarness.UP);
        // 8 frames of holding UP get the climb under way before the special fires.
        MissionTest.missionFrames(8);
        MissionTest.press('0');
        assertEquals(0, p.specialCount);
        GameHarness.waitFor("the special strikes", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return strong.health < 1000;
            }
        });
        GameHarness.canvas.keyReleased(GameHarness.UP);
        MissionTest.missionFrames(2);
        // The special takes 100 from each enemy on screen: 1000 - 100 = 900.
        assertEquals("100 for every enemy on screen", 900, strong.health);
        assertFalse("the weak one is gone", weak.visible);
        assertEquals(kills + 1, GameHarness.num("killCount"));

        // With specialCount at 0 the same press must start nothing and leave the loop running.
        MissionTest.press('0');
        assertEquals("no charge: nothing starts", 0, GameHarness.num("specialAttackActive"));
        assertEquals(1, GameHarness.num("isRunning"));
        assertEquals(0, p.specialCount);
        // strong is cleared so it cannot take d's shots.
        strong.health = 0;
        strong.state = 0;
    }

    @Test
    public void d_eachShotHitsOnceForItsDamageAndAWreckedBossOnce() throws Exception {
        quietMission();
        // no side missiles: only the main gun's shots count
        p.burst = 0;
        // the plane back low in the middle and still (c left it climbing)
        betweenFrames(new Runnable() {
            public void run() {
                p.stop();
                p.setPosition(120, 250);
            }
        });
        // The gun is the shot template indexed by the plane's primaryWeapon; its damage and score
        // are what each hit must add up to.
        Bullet gun = ((Bullet[]) GameHarness.get("actorShotTemplates"))[p.primaryWeapon];
        // A 1000-health target 80 px straight above the plane, on the gun's line.
        final Enemy target = enemy(2, 0, -80, 1000);
        long hitScore = GameHarness.num("hitScore");
        int ticks = p.ticks;
        MissionTest.missionFrames(40);
        // Updates are held so health, ticks and score are read from the same frame.
        GameHarness.set("updatesEnabled", Boolean.FALSE);
        GameHarness.frames(2);
        int dealt = 1000 - target.health;
        // Shots fired are counted as one per two of the plane's ticks.
        int fired = (p.ticks - ticks) / 2;
        long scored = GameHarness.num("hitScore") - hitScore;
        target.state = 0;
        target.visible = false;
        GameHarness.set("updatesEnabled", Boolean.TRUE);
        assertTrue("hit", dealt > 0);
        assertEquals("whole shots of the gun's damage", 0, dealt % gun.damage);
        assertTrue("a shot hits once: " + dealt / gun.damage + " hits of " + fired + " shots",
            dealt / gun.damage <= fired + 4);
        // Each hit adds the shot's score, so 7 hits of a 5-point shot give 35.
        assertEquals("each hit scores the shot's points", dealt / gun.damage * gun.score, scored);

        // The boss (type 38) gets just one shot's damage of health, so the first hit wrecks it.
        final Enemy boss = enemy(38, 0, -80, gun.damage);
        GameHarness.waitFor("the boss is wrecked", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == 6;
            }
        });
        // Taken after the wreck, so any later kill or health loss would show in the checks below.
        long kills = GameHarness.num("killCount");
        int health = boss.health;
        MissionTest.missionFrames(20);
        assertEquals("shots pass through the wreck", health, boss.health);
        assertEquals("it counts once", kills, GameHarness.num("killCount"));
    }
}
