import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static boolean active = true;
    private static int screenHeight;

    private static int centerX;
    private static int centerY;
    private static long frameTime = 60;
    private int frameCounter2 = 0;
    private static int score = 0;
    private static int tickCount = 0;
    private static int stage = 0;
    private static int actionKeyMask = 0;
    private int cursorY;

    private static final int[] buttonOffsets = {40, 0};

    private static byte mode = 0;
    private Image[] menuImages;
    private byte dead;
    private Image[] planeImages;
    private int dialogFlag;
    private static final byte[] sequence = {1, 2, 3, 4, 5, 6, 7};
    private int aboutScroll;
    private int aboutLineCount;
    private int aboutVisibleLines;
    private int creditScroll;

    private int cameraX;
    private int cameraY;

    private int combo;
    public static GameState player;
    private Enemy[] enemies3;
    private Enemy2[] bullets;
    private BannerStrip[] actors;
    private Bullet[] bullets2;
    private BannerStrip[] checkpoints;
    private Effect[] blastEffects;
    private Effect[] effectUnits;
    private Backdrop[] backgrounds;
    private Backdrop[] bulletPool;
    private int baseHealth;
    private Level2 effects;
    private Collider collider;


    /**
     * detect collision
     */
    private void updatePlayerBullets() {
        for (int i = 0; i < checkpoints.length; i++) {

            switch (checkpoints[i].speedX) {
                case 2:

                    // speedY counts the frames the beam has left; the beam is switched off once it
                    // reaches zero.
                    checkpoints[i].speedY--;

                    // Positions are 8.8 fixed point, so width << 7 is half the width in those
                    // units and centres the beam on the anchor enemy; a 16-pixel beam shifts left
                    // by 2048, which is 8 pixels.
                    checkpoints[i].posX = enemies3[checkpoints[i].offsetX].x + checkpoints[i].offsetY - (checkpoints[i].width << 7);
                    checkpoints[i].posY = enemies3[checkpoints[i].offsetX].y + checkpoints[i].tick;
                    // Each frame the beam first reaches full screen height again, so it stays cut
                    // short only while the player is under it.
                    checkpoints[i].height = screenHeight;

                    if (!player.blocked && player.collides(player.x >> 8, player.y >> 8, checkpoints[i].posX >> 8, checkpoints[i].posY >> 8, checkpoints[i].width, checkpoints[i].height)) {

                        player.applyDamage(checkpoints[i].stepCount);
                        // On a hit the beam is cut short to end at the player: the distance from
                        // its top to the player, shifted back to whole pixels.
                        checkpoints[i].height = (player.y - (enemies3[checkpoints[i].offsetX].y + checkpoints[i].tick)) >> 8;

                        tickStage();
                        // Checked after tickStage, so a fatal hit still advances an even phase.
                        if (player.health <= 0) {
                            player.state = 3;
                            actors[0].active = false;
                            player.shots = 0;
                            player.setCooldown(90);
                        }
                    }

                    if (checkpoints[i].speedY <= 0) {
                        checkpoints[i].speedX = 0;
                        checkpoints[i].active = false;
                    }
                    break;
            }
        }
    }

    /**
     * Moves the player on to the next phase when the current one is even.
     */
    private static void tickStage() {

        // Only an even phase moves on, so several hits while the phase is odd advance it just
        // once.
        if (player.phase % 2 == 0) {
            player.setPhase(player.phase + 1);
            player.timer = player.counter - 1;
        }
    }

    /**
     * Starts an effect from the given template in the last free slot.
     */
    private void spawnEffect(byte kind, byte group, int x, int y, int a, int b, int c, int d, int e, int f) {
        // Searches from the top index down; if no slot has state 0, the effect is dropped without
        // notice.
        for (int i = effectUnits.length - 1; i >= 0; i--) {
            if (effectUnits[i].state == 0) {
                effectUnits[i].setImage(blastEffects[kind]);
                effectUnits[i].kind = (byte) blastEffects[kind].kind;
                effectUnits[i].group = blastEffects[kind].group;
                effectUnits[i].frame = blastEffects[kind].frame;
                effectUnits[i].setKind(group);
                effectUnits[i].state = 1;
                effectUnits[i].visible = true;


                effectUnits[i].setPosition(x, y, 0);
                effectUnits[i].setSpeed(0);
                effectUnits[i].timer = 0;
                effectUnits[i].speedX = 0;
                effectUnits[i].lifetime = 0;
                effectUnits[i].countdown = 0;
                if (kind == 1) {
                    // The player keeps the slot index of the last kind 1 effect started.
                    player.bulletIndex = i;
                }
                break;
            }
        }
    }

    /**
     * Advances all running effects and retires the finished ones.
     */
    private void updateEffects() {
        for (int i = effectUnits.length - 1; i >= 0; i--) {
            switch (effectUnits[i].kind) {
                case 0:
                    switch (effectUnits[i].state) {
                        case 1:
                            // The end is tested before advance, so the effect is hidden on the
                            // frame its counter reaches the last frame index.
                            if (effectUnits[i].counter == effectUnits[i].getFrameCount() - 1) {
                                effectUnits[i].state = 0;
                                effectUnits[i].visible = false;
                            }
                            effectUnits[i].advance();

                            break;
                    }
                    break;
                case 1:
                    switch (effectUnits[i].state) {
                        case 1:
                            effectUnits[i].countdown--;
                            if (effectUnits[i].countdown <= 0) {
                                effectUnits[i].state = 0;
                                effectUnits[i].visible = false;
                            } else {
                                effectUnits[i].advance();
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (effectUnits[i].state) {
                        case 1:
                            effectUnits[i].countdown--;
                            effectUnits[i].advance();


                            // follows the player
                            if (effectUnits[i].group == 1) {
                                effectUnits[i].setPosition(player.x >> 8, (player.y >> 8) -
                                        24, 0);
                            }
                            // screen-wide blast: hits at fixed points of the countdown
                            if (effectUnits[i].group == 2) {
                                effectUnits[i].updateFrame();
                                // The blast acts at fixed points of its countdown: kind 2 bullets
                                // turn into shots at 19 and enemies take damage at 10; each
                                // happens once, because the countdown only falls.
                                if (effectUnits[i].countdown == 19)
                                    updatePickups();

                                else if (effectUnits[i].countdown == 10)
                                    updateMonsters();


                                // While the countdown is not negative, five small explosions per
                                // frame are scattered over the blast box, shifted 100 pixels down;
                                // one placed in a slot below i is advanced in this same pass.
                                if (effectUnits[i].countdown >= 0) {
                                    for (int j = 0; j < 5; j++) {
                                        spawnEffect((byte) 0, (byte) 0,
                                                effectUnits[i].x + MathUtil.randomBetween(-effectUnits[i].width >> 1, effectUnits[i].width >> 1),
                                                100 + effectUnits[i].y + MathUtil.randomBetween(-effectUnits[i].height >> 1, effectUnits[i].height >> 1),
                                                0, 0, 0, 0, 0, 0);
                                    }
                                } else {
                                    effectUnits[i].state = 0;
                                    effectUnits[i].visible = false;
                                    // The player stays blocked, and so out of reach of the beam
                                    // checks in updatePlayerBullets, until the blast ends here.
                                    player.blocked = false;
                                }

                            }
                            break;
                    }
                    break;
            }
        }
    }

    // turns every flying bullet of kind 2 into a shot
    private void updatePickups() {
        for (int i = 0; i < bullets2.length; i++) {
            switch (bullets2[i].kind) {
                case 2:
                    bullets2[i].kind = 0;
                    bullets2[i].visible = false;
                    // Shifted to whole pixels because spawnShot places shots by pixel coordinates.
                    spawnShot((short) 1, bullets2[i].x >> 8, bullets2[i].y >> 8);
                    break;
            }
        }
    }

    // deals 100 damage to every living enemy or to its members
    private void updateMonsters() {
        for (int i = 0; i < enemies3.length; i++) {
            if (enemies3[i].alive) {

                // Damage to an engaged group goes to its members, not to the enemy itself; engaged
                // ends false only once every member is in state 3.
                if (enemies3[i].engaged && enemies3[i].grouped) {
                    for (int j = 0; j < enemies3[i].memberIds.length; j++) {
                        int id = enemies3[i].memberIds[j];
                        bullets[id].takeDamage(100);
                        if (bullets[id].health <= 0) {
                            bullets[id].visible = false;
                            bullets[id].state = 3;
                            spawnEffect((byte) 0, (byte) bullets[id].kind, bullets[id].x >> 8,
                                    bullets[id].y >> 8, 0, 0, 0, 0, 0, 0);


                            for (int m = 0; m < enemies3[i].memberIds.length; m++) {
                                if (bullets[enemies3[i].memberIds[m]].state != 3) {
                                    enemies3[i].engaged = true;
                                    break;
                                } else {
                                    if (enemies3[i].state == 6) {
                                        enemies3[i].resetState();
                                        enemies3[i].phase = 2;
                                    }
                                    enemies3[i].engaged = false;
                                }
                            }
                        }
                    }
                } else {
                    enemies3[i].takeDamage(100);
                    if (enemies3[i].health <= 0)
                        killEnemy(i);
                }
            }
        }
    }

    /**
     * Starts a shot of the given type in the last free slot.
     */
    private void spawnShot(short type, int x, int y) {
        for (int i = bulletPool.length - 1; i >= 0; i--) {
            if (bulletPool[i].active == 0) {
                // A fresh object replaces the slot, so age, speed and other fields never carry
                // over from the shot that used it before.
                bulletPool[i] = null;
                bulletPool[i] = new Backdrop();

                bulletPool[i].setImage(backgrounds[type]);

                bulletPool[i].setPosition(x, y);
                bulletPool[i].setKind(type);

                // Values 0 to 3 give 45, 135, 225 or 315, the diagonals that the edge reflection
                // in updateShots maps.
                int randomAngle = MathUtil.randomBetween(0, 3) * 90 + 45;
                switch (type) {
                    case 1:
                        bulletPool[i].speed = 10;
                        // Type 1 flies straight at angle 270 with speed 10 instead of taking a
                        // random diagonal.
                        bulletPool[i].setAngle(270);
                        break;
                    case 2:
                        bulletPool[i].setAngle(randomAngle);
                        break;
                    case 3:
                        bulletPool[i].setAngle(randomAngle);
                        break;
                    case 4:
                        bulletPool[i].setAngle(randomAngle);
                        break;
                }
                bulletPool[i].active = 1;
                bulletPool[i].visible = true;
                return;
            }
        }
    }

    /**
     * Moves the shots, bounces them off the level edges and lets the player collect them.
     */
    private void updateShots() {
        for (int i = bulletPool.length - 1; i >= 0; i--) {
            // A shot outside the collider area is removed at once by the else branch.
            if (bulletPool[i].active != 0 && collider.overlaps(bulletPool[i].x >> 8, bulletPool[i].y >> 8, bulletPool[i].size, bulletPool[i].width, bulletPool[i].width)) {
                switch (bulletPool[i].active) {
                    case 1:
                        bulletPool[i].age++;
                        bulletPool[i].advance();

                        switch (bulletPool[i].mode) {
                            case 0:
                                if (effects.scrolling) {
                                    // Drifts with the level by the scroll offset; setPosition
                                    // takes whole pixels, hence the shift by 8.
                                    bulletPool[i].setPosition(bulletPool[i].x >> 8, (bulletPool[i].y >> 8) + effects.scrollOffset);
                                }

                                break;
                            case 1:
                                bulletPool[i].bounce();

                                // Bounces for ten frames, then turns to angle 90.
                                if (bulletPool[i].age == 10)
                                    bulletPool[i].setAngle(90);

                                break;
                            case 2:
                            case 3:
                            case 4:
                                bulletPool[i].bounce();
                                if (bulletPool[i].probeX(bulletPool[i].x >> 8, 0) < 0 ||
                                        bulletPool[i].probeY(bulletPool[i].y >> 8, 0) < 0
                                        || bulletPool[i].probeX(bulletPool[i].x >> 8, 0) + bulletPool[i].spanWidth(0) > effects.width
                                        || bulletPool[i].probeY(bulletPool[i].y >> 8, 0) + bulletPool[i].spanHeight(0) > effects.height) {
                                    // Only one edge is reflected per frame, tested left, top,
                                    // right, bottom; in a corner the second edge is handled on a
                                    // later frame. Each reflection mirrors the diagonal, e.g. on
                                    // the left edge 135 becomes 45.
                                    if (bulletPool[i].probeX(bulletPool[i].x >> 8, 0) < 0)

                                        bulletPool[i].setAngle(bulletPool[i].angle == 135 ? 45 : (bulletPool[i].angle == 225 ? 315 : bulletPool[i].angle));
                                    else if (bulletPool[i].probeY(bulletPool[i].y >> 8, 0) < 0)

                                        bulletPool[i].setAngle(bulletPool[i].angle == 225 ? 135 : (bulletPool[i].angle == 315 ? 45 : bulletPool[i].angle));
                                    else if (bulletPool[i].probeX(bulletPool[i].x >> 8, 0) + bulletPool[i].spanWidth(0) > effects.width)

                                        bulletPool[i].setAngle(bulletPool[i].angle == 45 ? 135 : (bulletPool[i].angle == 315 ? 225 : bulletPool[i].angle));
                                    else if (bulletPool[i].probeY(bulletPool[i].y >> 8, 0) + bulletPool[i].spanHeight(0) > effects.height)

                                        bulletPool[i].setAngle(bulletPool[i].angle == 45 ? 315 : (bulletPool[i].angle == 135 ? 225 : bulletPool[i].angle));

                                }
                                // The shot is then pushed back one pixel at a time until it lies
                                // fully inside the level, so the next frame starts inside.
                                while (bulletPool[i].probeX(bulletPool[i].x >> 8, 0) < 0)
                                    bulletPool[i].nudge(1, 0);
                                while (bulletPool[i].probeY(bulletPool[i].y >> 8, 0) < 0)
                                    bulletPool[i].nudge(0, 1);
                                while (bulletPool[i].probeX(bulletPool[i].x >> 8, 0) + bulletPool[i].spanWidth(0) > effects.width)
                                    bulletPool[i].nudge(-1, 0);
                                while (bulletPool[i].probeY(bulletPool[i].y >> 8, 0) + bulletPool[i].spanHeight(0) > effects.height)
                                    bulletPool[i].nudge(0, -1);
                                break;
                        }

                        // A shot lives 500 frames; from 450 to 499 it blinks, shown on even ages
                        // and hidden on odd ones; at 500 it falls through to the removal below.
                        if (bulletPool[i].age < 500) {
                            if (bulletPool[i].age >= 450) {
                                if (bulletPool[i].age % 2 == 0)
                                    bulletPool[i].visible = true;
                                else
                                    bulletPool[i].visible = false;
                            }
                            // not collected yet: the shot stays active
                            if (!bulletPool[i].collides(player, player.x >> 8, player.y >> 8, 0, bulletPool[i].x >> 8, bulletPool[i].y >> 8, 0, 1)) {
                                // Leaves the outer switch and skips the removal below, so an
                                // uncollected shot stays active.
                                break;
                            }
                            switch (bulletPool[i].mode) {
                                case 0:
                                case 1:
                                    combo += 10;
                                    break;
                                case 2:
                                    player.bonusCount = player.bonusCount + 1;
                                    break;
                                case 3:
                                    player.health += 50;
                                    // Health is capped at maxHealth, e.g. 80 of 100 plus 50 gives
                                    // 100.
                                    player.health = player.health > player.maxHealth ? player.maxHealth : player.health;
                                    break;
                                case 4:
                                    player.shielded = true;
                                    baseHealth = 100;
                                    // The shield effect starts 24 pixels above the player; being
                                    // kind 1, it also sets player.bulletIndex.
                                    spawnEffect((byte) 1, (byte) 0, player.x >> 8, (player.y >> 8) - 24, 0, 0, 0, 0, 0, 0);
                                    break;
                            }
                        }
                        bulletPool[i].active = 0;
                        bulletPool[i].visible = false;
                        break;
                }
            } else {
                bulletPool[i].active = 0;
                bulletPool[i].visible = false;
            }
        }
    }


}
