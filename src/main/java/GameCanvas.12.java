import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Collision handling for bullets and beams against enemies and their parts, and enemy death.
public class GameCanvas extends Canvas implements Runnable {

    private static GameMIDlet midlet;
    public static GameState player;

    private static int centerX;
    private static int centerY;
    private static long frameTime = 60;

    private static boolean soundOn = true;
    private static boolean musicEnabled = true;

    private static boolean active = true;

    private int enemyHeight;

    // 游戏状态
    private static int score = 0;
    private static int tickCount = 0;
    private static int stage = 0;
    private int hitScore;
    private int comboTimer;

    private int killCount;
    
    private Enemy[] enemies3;
    private Enemy2[] bullets;
    private int dialogFlag;
    private BannerStrip[] actors;

    private static final int[] TOP_POINT = { 40, 0 };
    private static final int[] BOTTOM_POINT = { 40, 80 };

    private static byte mode = 0;
    private static final byte[] sequence = new byte[] {
        (byte) 1, 2, 3, 4, 5, 6, 7
    };
    private Image[] menuImages;
    private Effect[] actorHeads;
    private Bullet[] actorPool;
    private byte dead;
    private static int actionKeyMask = 0;
    private Image[] planeImages;

    // Positions are fixed point with 8 fractional bits.
    private void resolveBulletHits(int bulletIndex) {
        int j = enemies3.length;
        // Every active enemy is tested, even after a hit. The bullet is not checked again inside
        // this loop.
        while (--j >= 0) {
            if (!this.enemies3[j].active) {
                continue;
            }

            if (enemies3[j].hasTarget) {
                // A shielded enemy takes bullet hits on its parts only while isDying is set.
                // Otherwise the bullet passes through without effect.
                if (enemies3[j].isDying) {
                    for (int k = 0; k < enemies3[j].actorSlots.length; k++) {
                        int iBulletId = enemies3[j].actorSlots[k];
                        // Shifting by 8 drops the fraction. A fixed-point x of 4736 is pixel 18.
                        if (actorPool[bulletIndex].collides(bullets[iBulletId], bullets[iBulletId].x >> 8, bullets[iBulletId].y >> 8, 1, actorPool[bulletIndex].x >> 8, actorPool[bulletIndex].y >> 8, 1, 1)) {
                            hitScore += actorPool[bulletIndex].score;
                            bullets[iBulletId].takeDamage(actorPool[bulletIndex].damage);
                            updateBulletState(bulletIndex);

                            if (bullets[iBulletId].hp <= 0) {
                                bullets[iBulletId].active = false;
                                bullets[iBulletId].state = 3;
                                spawnEffect((byte) 0, (byte) bullets[iBulletId].explosionType, bullets[iBulletId].x >> 8, bullets[iBulletId].y >> 8, 0, 0, 0, 0, 0, 0);
                                // The enemy stays shielded while any of its parts is alive
                                for (int k_2 = 0; k_2 < enemies3[j].actorSlots.length; k_2++) {
                                    if (bullets[enemies3[j].actorSlots[k_2]].state == 3) {
                                        if (enemies3[j].phase == 6) {
                                            enemies3[j].nextPhase();
                                            enemies3[j].state = 2;
                                        }
                                        enemies3[j].hasTarget = false;
                                        continue;
                                    }

                                    enemies3[j].hasTarget = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (enemies3[j].state != 6) {
				if (actorPool[bulletIndex].collides(enemies3[j], enemies3[j].x >> 8, enemies3[j].y >> 8, 1, actorPool[bulletIndex].x >> 8, actorPool[bulletIndex].y >> 8, 1, 1)) {
					hitScore += actorPool[bulletIndex].score;
					enemies3[j].takeDamage(actorPool[bulletIndex].damage);

					updateBulletState(bulletIndex);

					// For types 38 to 41, killEnemy leaves the enemy active in state 6. The switch
					// below still runs on it this frame.
					if (enemies3[j].hp <= 0) {
						killEnemy(j);
					}

					switch (enemies3[j].type) {
						case 38 :
						case 39 :
						case 40 :
						case 41 :
							// Only an even animation steps to its odd hit variant, so repeated
							// hits do not keep advancing it. hitTimer is rearmed at the same time.
							if (enemies3[j].animation % 2 == 0) {
								enemies3[j].setAnimation(enemies3[j].animation + 1);
								enemies3[j].hitTimer = enemies3[j].hitTime;
							}
							break;
						default :
							break;
					}
				}	
			}
        }
    }

    private void updateBulletState(int bulletIndex) {
        // Types 0, 1, 4 and 5 stay alive in state 3 showing an impact frame, which is frame 9 for
        // type 1. Types 2, 3, 6 and 7 are removed and leave effect 0 behind. Any other type is
        // left unchanged.
        switch (actorPool[bulletIndex].type) {
        case 0:
            actorPool[bulletIndex].state = 3;
            actorPool[bulletIndex].resetFrame();
            actorPool[bulletIndex].setFrame(1);
            break;
        case 1:
            actorPool[bulletIndex].state = 3;
            actorPool[bulletIndex].resetFrame();
            actorPool[bulletIndex].setFrame(9);
            break;
        case 2:
        case 3:
        case 6:
        case 7:
            spawnEffect((byte) 0, (byte) 0, actorPool[bulletIndex].x >> 8, actorPool[bulletIndex].y >> 8, 0, 0, 0, 0, 0, 0);
            actorPool[bulletIndex].active = false;
            actorPool[bulletIndex].state = 0;
            break;
        case 4:
            actorPool[bulletIndex].state = 3;
            actorPool[bulletIndex].resetFrame();
            actorPool[bulletIndex].setFrame(1);
            break;
        case 5:
            actorPool[bulletIndex].state = 3;
            actorPool[bulletIndex].resetFrame();
            actorPool[bulletIndex].setFrame(1);
            break;
        }
    }


    /**
     * Only active actors in state 2 deal damage. After a hit the actor moves to state 3.
     */
    private void updateEffectHits() {
        for (int j = 0; j < actors.length; j++) {
            switch (this.actors[j].state) {
            case 2 :
                if (actors[j].active) {
                    int j_2 = j;
                    int j_3 = enemies3.length;
                    while (--j_3 >= 0) {
                        if (!this.enemies3[j_3].active) {
                            continue;
                        }

                        // Unlike bullets, beams hit the parts of a shielded enemy whether or not
                        // isDying is set.
                        if (!this.enemies3[j_3].hasTarget) {

                            // 非子弹判定逻辑
                            if (enemies3[j_3].active
                                    && (enemies3[j_3].state != 6)
                                    && enemies3[j_3].intersects(
                                            enemies3[j_3].x >> 8,
                                            enemies3[j_3].y >> 8,
                                            actors[j_2].x >> 8,
                                            actors[j_2].y >> 8,
                                            actors[j_2].width,
                                            actors[j_2].height)) {
                                hitScore = (hitScore + actors[j_2].score);
                                enemies3[j_3].takeDamage(actors[j_2].damage);
                                actors[j_2].y = enemies3[j_3].y;
                                // The beam is cut off at the enemy it hit. Its height becomes the
                                // pixel gap to the player minus 10, so with the player at 200 and
                                // the enemy at 80 it becomes 110. Enemies checked later in the
                                // same pass are tested against this shorter beam.
                                actors[j_2].height = ((player.y - enemies3[j_3].y) >> 8) - 10;
                                actors[j_2].state = 3;
                                if (enemies3[j_3].hp <= 0) {
                                    killEnemy(j_3);
                                }
                            }

                            continue;
                        }

                        for (int k = 0; k < enemies3[j_3].actorSlots.length; k++) {
                            int k_2 = enemies3[j_3].actorSlots[k];
                            // Inactive parts are skipped, so a destroyed part cannot be hit again.
                            if (bullets[k_2].active
                                    && bullets[k_2].intersects(
                                            bullets[k_2].x >> 8,
                                            bullets[k_2].y >> 8,
                                            actors[j_2].x >> 8,
                                            actors[j_2].y >> 8,
                                            actors[j_2].width,
                                            actors[j_2].height)) {
                                hitScore = (hitScore + actors[j_2].score);
                                bullets[k_2].takeDamage(actors[j_2].damage);
                                actors[j_2].y = bullets[k_2].y;
                                actors[j_2].height = ((player.y - bullets[k_2].y) >> 8) - 10;
                                actors[j_2].state = 3;
                                if (bullets[k_2].hp <= 0) {
                                    bullets[k_2].active = false;
                                    bullets[k_2].state = 3;
                                    spawnEffect((byte) 0, (byte) bullets[k_2].explosionType, bullets[k_2].x >> 8, bullets[k_2].y >> 8, 0, 0, 0, 0, 0, 0);
                                    for (int k_3 = 0; k_3 < enemies3[j_3].actorSlots.length; k_3++) {
                                        if (bullets[enemies3[j_3].actorSlots[k_3]].state == 3) {
                                            if (enemies3[j_3].phase == 6) {
                                                enemies3[j_3].nextPhase();
                                                enemies3[j_3].state = 2;
                                            }
                                            enemies3[j_3].hasTarget = false;
                                            continue;
                                        }
                                        enemies3[j_3].hasTarget = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
                break;
            default :
                break;
            }
        }
    }

    private void killEnemy(int i) {
        // A dying enemy takes all its parts down with it. They are cleared to state 0 and made
        // inactive.
        if (enemies3[i].isDying) {
            for (int j = 0; j < enemies3[i].actorSlots.length; j++) {
                bullets[enemies3[i].actorSlots[j]].state = 0;
                bullets[enemies3[i].actorSlots[j]].active = false;
            }
        }

        // Types 38 to 41 stay on screen, frozen with a set frame and angle. Every other type is
        // removed and replaced by its explosion effect.
        switch (enemies3[i].type) {
        default :
            enemies3[i].state = 0;
            enemies3[i].active = false;
            spawnEffect((byte) 0, (byte) enemies3[i].explosionType, enemies3[i].x >> 8, enemies3[i].y >> 8, 0, 0, 0, 0, 0, 0);
            break;
        case 38 :
            enemies3[i].setFrame(10);
            enemies3[i].setAngle(135);
            enemies3[i].speed = 0;
            enemies3[i].state = 6;
            break;
        case 39 :
            enemies3[i].setFrame(0);
            enemies3[i].setAngle(45);
            enemies3[i].speed = 0;
            enemies3[i].state = 6;
            break;
        case 40 :
            enemies3[i].setFrame(0);
            enemies3[i].setAngle(135);
            enemies3[i].speed = 0;
            enemies3[i].state = 6;
            break;
        case 41 :
            enemies3[i].setFrame(0);
            enemies3[i].setAngle(45);
            enemies3[i].speed = 0;
            enemies3[i].state = 6;
        }

        // The kill count and reward are added for every type, including the ones that stay on
        // screen.
        killCount++;
        comboTimer = (comboTimer + enemies3[i].reward);

        // Chance out of 1000 to drop an item
        if (enemies3[i].dropType != -1 && Util.random(0, 1000) < enemies3[i].dropChance) {
            spawnShot(enemies3[i].dropType, enemies3[i].x >> 8, enemies3[i].y >> 8);
        }

    }


}
