import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen and tick loop. Most game state is in static fields, so it is shared by every
 * instance of this class.
 */
public class GameCanvas extends Canvas
        implements Runnable {
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static boolean active = true;
    private static int screenHeight;
    private static int screenWidth;
    private static int viewOffset;
    private int tick = 0;
    private static int score = 0;
    private static int hiScore = 0;
    private static int stageIndex = 0;
    private static int continues = 0;
    private boolean pauseRequested = false;
    private boolean gameOver = false;
    // Screen offsets (x, y) for the four direction markers and the title
    private static final int[] upOffset = {40, 0};
    private static final int[] downOffset = {40, 80};
    private static final int[] leftOffset = {0, 40};
    private static final int[] rightOffset = {80, 40};
    private static final int[] titleOffset = {0, -20};
    private static byte mode = 0;
    private Image[] menuImages;
    private Image[] hudImages;
    private byte menuIndex;
    private int scrollX;
    private int scrollY;
    private Image[] bulletImages;
    private static byte difficulty = 1;
    private Image[] enemyImages;
    private Element[] elements;
    private byte selectedItem;
    private int[] touchStart = {0, 0};
    private int[] touchEnd = {0, 0};
    private int[] dragStart = {0, 0};
    private int[] dragEnd = {0, 0};
    private int[] dragDelta = {0, 0};
    private int loadProgress;
    private static final byte[] stageOrder = {1, 2, 3, 4, 5, 6, 7};
    private boolean soundLoaded;
    private String[] texts;
    private int textScroll;
    // For each of the six menu entries: the entry reached by up, down, left and right
    private static final int[][] menuNeighbors = {{4, 1, 2, 1}, {5, 0, 3, 0}, {0, 3, 4, 3}, {1, 2, 5, 2}, {2, 5, 0, 5},
            {3, 4, 1, 4}};
    /**
     * player is public and static, so one Player is shared by every GameCanvas instance and can be
     * read by other classes.
     */
    public static Player player;
    private Enemy[] enemies;
    private Bullet[] bullets;
    private Scroller scroller;
    private Collider collider;

    /**
     * Runs one tick for every enemy, from the last index down to the first. Active, overlapping
     * enemies move, advance their animation and run the script for their type. All others have
     * their bullets released when flagged, and are hidden.
     */
    private void updateEnemies() {
        for (int i = enemies.length - 1; i >= 0; i--) {
            // Positions are fixed point with 8 fractional bits, and x >> 8 gives pixels. So below,
            // 5632 is 22 pixels and 11520 is 45. Only enemies with a nonzero state that overlap
            // the collider's area are updated. Any other enemy takes the else branch and is
            // switched off.
            if (enemies[i].state != 0 && collider.overlaps(enemies[i].x >> 8, enemies[i].y >> 8, enemies[i].width,
                    enemies[i].height, enemies[i].height)) {
                // ticks advances before the movement and the scripts, so every check below sees
                // the incremented value. An enemy whose ticks was reset to 0 sees 1 on its first
                // update.
                enemies[i].ticks++;
                // Velocity is in the same fixed-point units as x and y.
                enemies[i].x += enemies[i].speedX;
                enemies[i].y += enemies[i].speedY;
                enemies[i].advance();
                // Types 34 to 41 are bosses with scripted patterns; the rest follow their phase data
                switch (enemies[i].type) {
                    // Shared shape of the 34 to 37 scripts. For ticks 1 to 30 the boss heads at
                    // angle 90. From 31 to 199, every 30th tick picks a random angle and fires. At
                    // tick 200 the heading becomes MathUtil.random(1, 3) * 45. After that nothing
                    // here changes the angle.
                    case 34:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(MathUtil.random(0, 360));
                                // One burst 22 px below the centre, and two 45 px to either side
                                // and 10 px below.
                                fireBurst((short) 3, (short) 2, enemies[i].x, enemies[i].y + 5632);
                                fireBurst((short) 3, (short) 2, enemies[i].x - 11520, enemies[i].y + 2560);
                                fireBurst((short) 3, (short) 2, enemies[i].x + 11520, enemies[i].y + 2560);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(MathUtil.random(1, 3) * 45);
                        }
                        break;
                    case 35:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(MathUtil.random(0, 360));
                                spawnParticle((short) 0, i, 0, 11520, 5);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(MathUtil.random(1, 3) * 45);
                        }
                        break;
                    case 36:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(MathUtil.random(0, 360));
                            }
                            if (enemies[i].ticks % 30 == 0) {
                                fireBurst((short) 3, (short) 2, enemies[i].x - 7168, enemies[i].y - 5120);
                                fireBurst((short) 3, (short) 2, enemies[i].x + 7168, enemies[i].y - 5120);
                            }
                            // The three moduli give clustered shots. Between 31 and 199 this fires
                            // at 32, 34, 60, 64, 68, 90, 96, 102 and so on. A tick divisible by
                            // more than one of them still fires only once.
                            if (enemies[i].ticks % 30 == 0 || enemies[i].ticks % 32 == 0 || enemies[i].ticks % 34 == 0) {
                                fireBurst((short) 3, (short) 6, enemies[i].x, enemies[i].y + 8192);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(MathUtil.random(1, 3) * 45);
                        }
                        break;
                    case 37:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(MathUtil.random(0, 360));
                                spawnParticle((short) 0, i, -12032, 5120, 5);
                                spawnParticle((short) 0, i, 12032, 5120, 5);
                            }
                            // Five moduli make denser clusters, for example 32, 34, 36, 38, then
                            // 60, 64, 68, 72, 76. Each matching tick fires one burst.
                            if (enemies[i].ticks % 30 == 0 || enemies[i].ticks % 32 == 0 || enemies[i].ticks % 34 == 0
                                    || enemies[i].ticks % 36 == 0 || enemies[i].ticks % 38 == 0) {
                                fireBurst((short) 6, (short) 6, enemies[i].x, enemies[i].y + 3072);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(MathUtil.random(1, 3) * 45);
                        }
                        break;
                    case 38:
                        // When an odd animation step reaches its end frame, it drops to the even
                        // step below it. Odd steps therefore play through once and then return to
                        // that even step.
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimStep(enemies[i].animStep - 1);
                        }
                        bounceEnemy(i);
                        // Health bands are recomputed every tick with integer division. For
                        // maxHealth 100, health 20 to 60 selects subState 1, and below 20 selects
                        // subState 2. Above 60 the subState is left as it is. This runs before the
                        // state switch, so the subState 0 set on entering state 2 is replaced on
                        // the next tick if health is already in a lower band.
                        if (enemies[i].health >= enemies[i].maxHealth / 5 && enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                            enemies[i].subState = 1;
                        } else if (enemies[i].health < enemies[i].maxHealth / 5) {
                            enemies[i].subState = 2;
                        }
                        switch (enemies[i].state) {
                            case 1:
                                // Entry ends once the pixel y reaches half the height (32 for a
                                // height of 64). The boss then stops, turns to angle 0 and starts
                                // the attack cycle at subState 0.
                                if (enemies[i].y >> 8 >= 0 + (enemies[i].height >> 1)) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(0);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                // The timer is compared with ==, so each attack begins once per
                                // cycle, and the >= branch restarts the cycle. Band 0 attacks at
                                // 60, 120 and 180. Bands 1 and 2 use 40-tick spacing with more
                                // attacks per cycle.
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 4, 1, 4);
                                        } else if (enemies[i].timer == 180) {
                                            startAttack(i, (byte) 4, (byte) 6, 2, 4);
                                        } else if (enemies[i].timer >= 181) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 4);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 1, 5);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 6, 2, 4);
                                        } else if (enemies[i].timer == 160) {
                                            startAttack(i, (byte) 4, (byte) 8, 3, 4);
                                        } else if (enemies[i].timer >= 161) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 12, 0, 4);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 14, 1, 5);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 16, 2, 4);
                                        } else if (enemies[i].timer == 160) {
                                            startAttack(i, (byte) 4, (byte) 18, 3, 4);
                                        } else if (enemies[i].timer == 200) {
                                            startAttack(i, (byte) 4, (byte) 20, 4, 2);
                                        } else if (enemies[i].timer >= 201) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                // State 4 runs the attack chosen by subType. Each time the
                                // animation shows its last frame, one of shotsLeft is spent. The
                                // exit test below is for exactly zero.
                                switch (enemies[i].subType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 5, (short) 6, enemies[i].x - 10240, enemies[i].y + 8192);
                                            fireBurst((short) 5, (short) 6, enemies[i].x + 10240, enemies[i].y + 8192);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 12288, enemies[i].y - 2048);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 12288, enemies[i].y - 2048);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        // The particles are released three frames before the end,
                                        // separately from the shot count, which is spent on the
                                        // last frame.
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 4) {
                                            spawnParticle((short) 0, i, -2816, 0, 4);
                                            spawnParticle((short) 0, i, 3072, 0, 4);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 5, (short) 6, enemies[i].x - 10240, enemies[i].y + 8192);
                                            fireBurst((short) 5, (short) 6, enemies[i].x + 10240, enemies[i].y + 8192);
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 12288, enemies[i].y - 2048);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 12288, enemies[i].y - 2048);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 3) {
                                            fireBurst((short) 3, (short) 5, enemies[i].x, enemies[i].y + 36864);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The animation restored depends on the health band. Bands 0 and 1
                                // return to animation 0, and band 2 returns to animation 10.
                                if (enemies[i].shotsLeft == 0) {
                                    switch (enemies[i].subState) {
                                        case 0:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 1:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(10);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                // Each dying tick scatters five effects over the enemy's box. The
                                // minus applies before the shift, so for a width of 33 the x
                                // spread runs from -17 to 16 pixels around the centre.
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + MathUtil.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + MathUtil.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                // The enemy blinks by switching visibility on alternate ticks.
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                // ticks is the counter advanced at the top of the loop. Once it
                                // reaches 120, the player is set to heading 270, facing 2 and
                                // state 2. This repeats on every later tick while the enemy stays
                                // in state 6.
                                if (enemies[i].ticks >= 120) {
                                    player.setHeading(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 39:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimStep(enemies[i].animStep - 1);
                        }
                        // Boss 39 moves with moveEnemy, while 38 and 40 use bounceEnemy.
                        moveEnemy(i);
                        switch (enemies[i].state) {
                            case 1:
                                // Boss 39 enters until its pixel y reaches its full height, not
                                // half of it, and then starts at angle 30.
                                if (enemies[i].y >> 8 >= 0 + enemies[i].height) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(30);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        // Dropping to 60% health (maxHealth / 5 * 3, which is 60
                                        // for 100) takes priority over attacking. It starts
                                        // animation 4, and subState 1 waits for that animation's
                                        // last frame before switching to animation 8 and the
                                        // subState 2 loop. Nothing here returns the boss to
                                        // subState 0.
                                        if (enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                                            enemies[i].setAnimation(4);
                                            enemies[i].subState = 1;
                                        } else if (enemies[i].timer == 30) {
                                            switch (MathUtil.random(0, 1)) {
                                                case 0:
                                                    startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                                    break;
                                                case 1:
                                                    startAttack(i, (byte) 4, (byte) 2, 1, 8);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (enemies[i].timer >= 31) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].setAnimation(8);
                                            enemies[i].subState = 2;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].timer == 20) {
                                            switch (MathUtil.random(0, 2)) {
                                                case 0:
                                                    startAttack(i, (byte) 4, (byte) 10, 2, 3);
                                                    break;
                                                case 1:
                                                    startAttack(i, (byte) 4, (byte) 12, 3, 10);
                                                    break;
                                                case 2:
                                                    startAttack(i, (byte) 4, (byte) 12, 4, 5);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (enemies[i].timer >= 21) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (enemies[i].subType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 2, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 2, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 0, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 0, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 9) {
                                            spawnParticle((short) 0, i, -9216, 10240, 8);
                                            spawnParticle((short) 0, i, 0, 10240, 8);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 6, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 3, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    // Only subStates 0, 2 and 3 restore an animation here. For any
                                    // other subState, the current animation is kept when the boss
                                    // returns to state 2.
                                    switch (enemies[i].subState) {
                                        case 0:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(8);
                                            break;
                                        case 3:
                                            enemies[i].setAnimation(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + MathUtil.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + MathUtil.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setHeading(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 40:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimStep(enemies[i].animStep - 1);
                        }
                        bounceEnemy(i);
                        if (enemies[i].health >= enemies[i].maxHealth / 5 && enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                            enemies[i].subState = 1;
                        } else if (enemies[i].health < enemies[i].maxHealth / 5) {
                            enemies[i].subState = 2;
                        }
                        switch (enemies[i].state) {
                            case 1:
                                // Boss 40 enters 24 pixels lower than boss 38 before it stops.
                                if (enemies[i].y >> 8 >= 0 + (enemies[i].height >> 1) + 24) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(0);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 1);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 1);
                                        } else if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 1);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 1);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 2);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 2);
                                        } else if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 2);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 2);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 2:
                                        // Band 2 attacks every 10 ticks from 10 to 50, then stays
                                        // quiet until the reset at 81.
                                        if (enemies[i].timer == 10) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                        } else if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 3);
                                        } else if (enemies[i].timer == 30) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 3);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 3);
                                        } else if (enemies[i].timer == 50) {
                                            startAttack(i, (byte) 4, (byte) 10, 4, 5);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (enemies[i].subType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 0, enemies[i].x, enemies[i].y + 1024);
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 3072, enemies[i].y + 1024);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 3072, enemies[i].y + 1024);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 3, enemies[i].x, enemies[i].y + 2304);
                                            fireBurst((short) 3, (short) 3, enemies[i].x - 3072, enemies[i].y + 2304);
                                            fireBurst((short) 3, (short) 3, enemies[i].x + 3072, enemies[i].y + 2304);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 6) {
                                            fireBurst((short) 3, (short) 5, enemies[i].x, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 5, enemies[i].x - 3072, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 5, enemies[i].x + 3072, enemies[i].y + 3584);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        // This volley fires on frame 1, near the start of the
                                        // animation. The shot is still counted only on the last
                                        // frame.
                                        if (enemies[i].animFrame == 1) {
                                            fireBurst((short) 3, (short) 6, enemies[i].x, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 6, enemies[i].x - 3072, enemies[i].y + 1280);
                                            fireBurst((short) 3, (short) 6, enemies[i].x + 3072, enemies[i].y + 1280);
                                            fireBurst((short) 3, (short) 6, enemies[i].x - 3072, enemies[i].y + 5888);
                                            fireBurst((short) 3, (short) 6, enemies[i].x + 3072, enemies[i].y + 5888);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 7) {
                                            fireBurst((short) 7, (short) 0, enemies[i].x, enemies[i].y + 10240);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    enemies[i].setAnimation(0);
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + MathUtil.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + MathUtil.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setHeading(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 41:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimStep(enemies[i].animStep - 1);
                        }
                        moveEnemy(i);
                        // Apart from its scripted attacks, boss 41 fires a burst at its own
                        // position every 16 ticks while in state 2 or 4.
                        if ((enemies[i].state == 2 || enemies[i].state == 4) && enemies[i].ticks % 16 == 0) {
                            fireBurst((short) 2, (short) 5, enemies[i].x, enemies[i].y);
                        }
                        switch (enemies[i].state) {
                            case 1:
                                if (enemies[i].y >> 8 >= 0 + enemies[i].height) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(30);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                                            enemies[i].setAnimation(0);
                                            enemies[i].subState = 1;
                                        } else if (enemies[i].timer == 30) {
                                            startAttack(i, (byte) 4, (byte) 8, 0, 2);
                                        } else if (enemies[i].timer >= 31) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 20) {
                                            // Values below 6 give the normal attack, and anything
                                            // else starts a charge.
                                            if (MathUtil.random(0, 8) < 6) {
                                                startAttack(i, (byte) 4, (byte) 8, 0, 4);
                                            } else {
                                                // Charge: wind-up, dash, then return to the attack loop
                                                enemies[i].setAnimation(2);
                                                enemies[i].setFrame(0);
                                                enemies[i].moving = true;
                                                // The timer starts at 50, and state 3 counts it down
                                                // instead of calling tickTimer. The dash animation
                                                // therefore starts 50 ticks after the charge begins.
                                                enemies[i].timer = 50;
                                                enemies[i].state = 3;
                                            }
                                        } else if (enemies[i].timer >= 21) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // The decrement comes before the zero test, so a timer of 50
                                // reaches 0 on the 50th tick of state 3.
                                enemies[i].timer--;
                                // The wind-up (step 2) hands over to step 4 at its last frame.
                                // Step 6 plays once, then stops movement and returns the boss to
                                // the attack loop.
                                if (enemies[i].animStep == 2 && enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                    enemies[i].setAnimation(4);
                                }
                                if (enemies[i].timer == 0) {
                                    enemies[i].setAnimation(6);
                                    enemies[i].setFrame(0);
                                }
                                if (enemies[i].animStep == 6 && enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                    enemies[i].moving = false;
                                    enemies[i].setAnimation(0);
                                    enemies[i].setFrame(0);
                                    enemies[i].state = 2;
                                }
                                break;
                            case 4:
                                switch (enemies[i].subType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 2, enemies[i].x + 2560, enemies[i].y + 2560);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 0, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 0, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 9) {
                                            spawnParticle((short) 0, i, -9216, 10240, 8);
                                            spawnParticle((short) 0, i, 0, 10240, 8);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 6, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 3, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    switch (enemies[i].subState) {
                                        case 0:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(8);
                                            break;
                                        case 3:
                                            enemies[i].setAnimation(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + MathUtil.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + MathUtil.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setHeading(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        switch (enemies[i].state) {
                            case 1:
                                // In state 1 the tracked point follows the scroll only while the
                                // scroller is moving. The y passed is the screen pixel row plus
                                // scroller.offsetY.
                                if (enemies[i].trackMode == 1 && scroller.scrolling) {
                                    enemies[i].trackPoint(enemies[i].x >> 8, (enemies[i].y >> 8) + scroller.offsetY);
                                }
                                if (enemies[i].periodicFire) {
                                    // fireInterval must be nonzero or the modulo throws
                                    // ArithmeticException. With an interval of 20, bursts leave at
                                    // ticks 20, 40, 60 and so on.
                                    if (enemies[i].ticks % enemies[i].fireInterval == 0) {
                                        fireBurst(enemies[i].shotKind, enemies[i].shotPattern, enemies[i].x, enemies[i].y);
                                    }
                                } else {
                                    // Each fireTimes entry fires once, on the tick that equals it
                                    // exactly, using the pattern at the same index. firePatterns
                                    // must be at least as long as fireTimes, and a repeated time
                                    // fires twice in one tick.
                                    for (int n = 0; n < enemies[i].fireTimes.length; n++) {
                                        if (enemies[i].ticks == enemies[i].fireTimes[n]) {
                                            fireBurst(enemies[i].shotKind, enemies[i].firePatterns[n], enemies[i].x, enemies[i].y);
                                        }
                                    }
                                }
                                // Movement phases: -1 waits for the start delay, 0..2 run the scripted
                                // phases, 3 is the final exit movement
                                int phase = enemies[i].subState;
                                // The phase is read before tickTimer, so this tick's switch acts
                                // on the phase the tick started in. A transition written to
                                // subState below takes effect only on the next tick.
                                enemies[i].tickTimer();
                                switch (phase) {
                                    case -1:
                                        if (enemies[i].timer >= enemies[i].startDelay) {
                                            enemies[i].timer = 0;
                                            enemies[i].subState = 0;
                                            // A first phase length of -1 means there are no
                                            // scripted phases, so after its start delay the enemy
                                            // goes straight to the exit movement.
                                            if (enemies[i].phaseLengths[0] == -1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].resetAngle);
                                                enemies[i].setAnimation(enemies[i].resetAnimation + enemies[i].animOffset);
                                            } else {
                                                enemies[i].setAnimation(enemies[i].phaseAnimations[0] + enemies[i].animOffset);
                                                if (enemies[i].phaseAngles[0] != -1) {
                                                    enemies[i].setAngle(enemies[i].phaseAngles[0]);
                                                }
                                            }
                                        }
                                        break;
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (enemies[i].timer >= enemies[i].phaseLengths[phase]) {
                                            enemies[i].timer = 0;
                                            enemies[i].subState = (byte) (phase + 1);
                                            // Running past the last listed phase, or reaching one
                                            // whose length is -1, goes to phase 3 with the reset
                                            // angle and animation. With phaseLengths {40, 60, -1},
                                            // only phases 0 and 1 run.
                                            if (phase + 1 > enemies[i].phaseLengths.length - 1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].resetAngle);
                                                enemies[i].setAnimation(enemies[i].resetAnimation + enemies[i].animOffset);
                                            } else if (enemies[i].phaseLengths[phase + 1] == -1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].resetAngle);
                                                enemies[i].setAnimation(enemies[i].resetAnimation + enemies[i].animOffset);
                                            } else {
                                                enemies[i].setAnimation(enemies[i].phaseAnimations[phase + 1] + enemies[i].animOffset);
                                                // An angle of -1 in phaseAngles keeps the current
                                                // heading.
                                                if (enemies[i].phaseAngles[phase + 1] != -1) {
                                                    enemies[i].setAngle(enemies[i].phaseAngles[phase + 1]);
                                                }
                                            }
                                        } else {
                                            if (enemies[i].startAngles[phase] != -1) {
                                                // Integer division happens before the multiply, so
                                                // the angle moves in whole steps of (end - start) /
                                                // length per tick. For 0 to 90 over 60 ticks the
                                                // step is 90 / 60 = 1, giving 30 at timer 30. A
                                                // sweep smaller than the length, such as 0 to 45
                                                // over 60 ticks, gives a step of 0 and holds the
                                                // start angle.
                                                enemies[i].setAngle(enemies[i].startAngles[phase]
                                                        + (enemies[i].endAngles[phase] - enemies[i].startAngles[phase])
                                                        / enemies[i].phaseLengths[phase] * enemies[i].timer);
                                            }
                                            if (!enemies[i].reached && enemies[i].approachDivisors[phase] != -1) {
                                                // Close in on a point above the player, then stop there
                                                if (enemies[i].y >> 8 == (player.y >> 8) - screenHeight / enemies[i].approachDivisors[phase]) {
                                                    enemies[i].stopMoving();
                                                    enemies[i].reached = true;
                                                } else {
                                                    int[] dir = MathUtil.directionVector(enemies[i].x, enemies[i].y, player.x,
                                                            player.y - (screenHeight / enemies[i].approachDivisors[phase] << 8));
                                                    enemies[i].setVelocity(enemies[i].speedScale * dir[0],
                                                            enemies[i].speedScale * dir[1]);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].aimMode == 1) {
                                    int dx = (player.x >> 8) - (enemies[i].x >> 8);
                                    int dy = (player.y >> 8) - (enemies[i].y >> 8);
                                    // Index 5 has no case, so for it the facing is left as it was.
                                    // Each other index maps to one fixed pair of arguments for
                                    // setFacing.
                                    switch (directionIndex(dx, dy)) {
                                        case 1:
                                            enemies[i].setFacing((byte) 1, 7);
                                            break;
                                        case 2:
                                            enemies[i].setFacing((byte) 2, 0);
                                            break;
                                        case 3:
                                            enemies[i].setFacing((byte) 3, 1);
                                            break;
                                        case 4:
                                            enemies[i].setFacing((byte) 4, 6);
                                            break;
                                        case 6:
                                            enemies[i].setFacing((byte) 6, 2);
                                            break;
                                        case 7:
                                            enemies[i].setFacing((byte) 7, 5);
                                            break;
                                        case 8:
                                            enemies[i].setFacing((byte) 8, 4);
                                            break;
                                        case 9:
                                            enemies[i].setFacing((byte) 9, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2:
                                // In state 2 the enemy tracks on every tick, whether or not the
                                // scroller is moving.
                                if (enemies[i].trackMode == 1) {
                                    enemies[i].trackPoint(enemies[i].x >> 8, (enemies[i].y >> 8) + scroller.offsetY);
                                }
                                enemies[i].advance();
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else {
                // Inactive or off screen: release its bullets and hide it
                if (enemies[i].needsReset) {
                    for (int n = 0; n < enemies[i].slots.length; n++) {
                        bullets[enemies[i].slots[n]].state = 0;
                        bullets[enemies[i].slots[n]].visible = false;
                    }
                    enemies[i].needsReset = false;
                }
                // Every enemy that fails the state and overlap test is set to state 0, so it is
                // skipped on later ticks until something else gives it a nonzero state.
                enemies[i].state = 0;
                enemies[i].visible = false;
            }
        }
    }
}
