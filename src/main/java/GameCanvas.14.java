import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends Canvas
        implements Runnable {
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static boolean active = true;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static long frameTime = 60L;
    private int frameCounter2 = 0;
    private static int score = 0;
    private static int tickCount = 0;
    private static int stage = 0;
    private static int actionKeyMask = 0;
    private static boolean hasTarget = true;
    private int cursorY;
    private static final int[] buttonOffsets = new int[]{40, 0};
    private static final int[] buttonSizes = new int[]{40, 80};
    private static final int[] centerSlot = new int[]{0, 40};
    private static byte mode = 0;
    private Image[] menuImages;
    private Image[] planeImages;
    private int dialogFlag;
    private static final byte[] sequence = new byte[]{1, 2, 3, 4, 5, 6, 7};
    private String[] labels;
    private int fillCount;
    private int focusIndex;
    private String[] hints;
    private int aboutLineCount;
    private String[] captions;
    private static final int[][] directionTable = new int[][]{{4, 1, 2, 1}, {5, 0, 3, 0}, {0, 3, 4, 3}, {1, 2, 5, 2}, {2, 5, 0, 5}, {3, 4, 1, 4}};
    public static int coins = 0;
    public static GameState player;
    private Enemy[] enemies3;
    private Enemy2[] bullets;
    private BannerStrip[] actors;
    private Bullet[] bulletTemplates;
    private Bullet[] bullets2;
    private BannerStrip[] powerUpEffects;
    private BannerStrip[] checkpoints;
    private Effect[] effectUnits;
    private int baseHealth;
    private Level2 effects;
    private Collider collider;

    /**
     * Turns the enemy around at the screen edges, facing 180 at the right and 0 at the left.
     * Unlike moveEnemy, this uses screenWidth rather than the effects bounds.
     */
    private void bounceEnemy(int index) {
        if (this.enemies3[index].state == 1 || this.enemies3[index].state == 6) {
            return;
        }
        if (this.enemies3[index].x >> 8 >= screenWidth - (this.enemies3[index].width >> 1)) {
            this.enemies3[index].setAngle((int) 180);
        }
        if (this.enemies3[index].x >> 8 <= 0 + (this.enemies3[index].width >> 1)) {
            this.enemies3[index].setAngle(0);
        }
    }

    /**
     * Every 50 ticks the enemy picks a new heading, but only while it is not above the top edge.
     * On other ticks it is nudged back inside the area and its velocity is reflected. The area is
     * effects.width wide and half of effects.height tall. States 1 and 6 are left untouched.
     */
    private void moveEnemy(int index) {
        if (this.enemies3[index].state == 1 || this.enemies3[index].state == 6) {
            return;
        }
        if (this.enemies3[index].ticks % 50 == 0) {
            if (this.enemies3[index].y >> 8 >= 0 + (this.enemies3[index].height >> 1)) {
                // The heading is a multiple of 90 plus a multiple of 30 from Geometry.random.
                this.enemies3[index].setAngle(90 * Geometry.random(0, 3) + 30 * Geometry.random(1, 2));
            }
        } else {
            if ((this.enemies3[index].x >> 8) - (this.enemies3[index].width >> 1) <= 0) {
                // These loops end only once moveBy has changed the pixel position, since the test
                // uses x >> 8.
                while ((this.enemies3[index].x >> 8) - (this.enemies3[index].width >> 1) <= 0) {
                    if (this.enemies3[index].vx < 0) {
                        this.enemies3[index].setVelocity(-this.enemies3[index].vx, this.enemies3[index].vy);
                    }
                    this.enemies3[index].moveBy(1, 0);
                }
                this.enemies3[index].setVelocity(-this.enemies3[index].vx, this.enemies3[index].vy);
            }
            if ((this.enemies3[index].y >> 8) - (this.enemies3[index].height >> 1) <= 0) {
                while ((this.enemies3[index].y >> 8) - (this.enemies3[index].height >> 1) <= 0) {
                    if (this.enemies3[index].vy < 0) {
                        this.enemies3[index].setVelocity(this.enemies3[index].vx, -this.enemies3[index].vy);
                    }
                    this.enemies3[index].moveBy(0, 1);
                }
            }
            if ((this.enemies3[index].x >> 8) + (this.enemies3[index].width >> 1) >= this.effects.width) {
                while ((this.enemies3[index].x >> 8) + (this.enemies3[index].width >> 1) >= this.effects.width) {
                    if (this.enemies3[index].vx > 0) {
                        this.enemies3[index].setVelocity(-this.enemies3[index].vx, this.enemies3[index].vy);
                    }
                    this.enemies3[index].moveBy(-1, 0);
                }
            }
            // The lower limit is half of effects.height, not the full height.
            if ((this.enemies3[index].y >> 8) + (this.enemies3[index].height >> 1) >= this.effects.height >> 1) {
                while ((this.enemies3[index].y >> 8) + (this.enemies3[index].height >> 1) >= this.effects.height >> 1) {
                    if (this.enemies3[index].vy > 0) {
                        this.enemies3[index].setVelocity(this.enemies3[index].vx, -this.enemies3[index].vy);
                    }
                    this.enemies3[index].moveBy(0, -1);
                }
            }
        }
    }

    /**
     * Puts a pooled enemy into state 4 with the given direction, its first frame and its map
     * coordinates.
     */
    private void initEnemy(int index, byte id, byte direction, int mapX, int mapY) {
        this.enemies3[index].state = 4;
        this.enemies3[index].setDirection(direction);
        this.enemies3[index].setFrame(0);
        Enemy enemy = this.enemies3[index];
        int newMapX = mapX;
        enemy.mapX = newMapX;
        Enemy enemy2 = this.enemies3[index];
        int newMapY = mapY;
        enemy2.mapY = newMapY;
    }

    /**
     * Steps every entry of kind 1, last to first. Each one is pinned to its host enemy's mount
     * point before update(), so it follows the host every tick. It then fires either on a fixed
     * period or on a listed set of timer values.
     */
    private void updateTowers() {
        int index = this.bullets.length - 1;
        while (index >= 0) {
            switch (this.bullets[index].kind) {
                case 1: {
                    Enemy2 turret = this.bullets[index];
                    ++turret.timer;
                    int host = this.bullets[index].hostIndex;
                    Enemy2 mounted = this.bullets[index];
                    int hostX = this.enemies3[host].x >> 8;
                    int mountX = hostX + this.enemies3[host].mountX[this.bullets[index].mountIndex];
                    int hostY = this.enemies3[host].y >> 8;
                    int mountY = hostY + this.enemies3[host].mountY[this.bullets[index].mountIndex];
                    int newX = mountX;
                    int newY = mountY;
                    // Mount offsets are in pixels and positions are in fixed point with 8
                    // fractional bits, hence the shift back.
                    mounted.x = newX << 8;
                    mounted.y = newY << 8;
                    this.bullets[index].update();
                    if (this.bullets[index].periodic) {
                        // An interval of 0 would throw ArithmeticException here.
                        if (this.bullets[index].timer % this.bullets[index].interval == 0) {
                            this.fireBurstAlt(this.bullets[index].bulletType, this.bullets[index].pattern, this.bullets[index].x, this.bullets[index].y);
                        }
                    } else {
                        int shot = 0;
                        // Every fireTimes entry equal to the current timer fires, so a duplicated
                        // time fires the burst twice in one tick.
                        while (shot < this.bullets[index].fireTimes.length) {
                            if (this.bullets[index].timer == this.bullets[index].fireTimes[shot]) {
                                this.fireBurstAlt(this.bullets[index].bulletType, this.bullets[index].firePatterns[shot], this.bullets[index].x, this.bullets[index].y);
                            }
                            ++shot;
                        }
                    }

                    if (this.bullets[index].aimMode == 2) {
                        int playerX = player.x >> 8;
                        int dx = playerX - (this.enemies3[host].x >> 8);
                        int playerY = player.y >> 8;
                        int dy = playerY - (this.enemies3[host].y >> 8);
                        // The eight codes from directionIndex map onto facings 0..7 in this cyclic
                        // order: 2, 3, 6, 9, 8, 7, 4, 1. The angle is measured from the host
                        // enemy's centre, not from the turret's mount point.
                        switch (directionIndex(dx, dy)) {
                            case 6: {
                                this.bullets[index].setFacing((byte) 6, 2);
                                break;
                            }
                            case 9: {
                                this.bullets[index].setFacing((byte) 9, 3);

                                break;
                            }
                            case 8: {
                                this.bullets[index].setFacing((byte) 8, 4);

                                break;
                            }
                            case 7: {
                                this.bullets[index].setFacing((byte) 7, 5);

                                break;
                            }
                            case 4: {
                                this.bullets[index].setFacing((byte) 4, 6);
                                break;
                            }
                            case 1: {
                                this.bullets[index].setFacing((byte) 1, 7);
                                break;
                            }
                            case 2: {
                                this.bullets[index].setFacing((byte) 2, 0);
                                break;
                            }
                            case 3: {
                                this.bullets[index].setFacing((byte) 3, 1);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            --index;
        }
    }

    /**
     * Maps a pixel offset to one of eight direction codes by comparing the fixed-point slope (dy
     * << 8) / dx with 92 and 706. Those bounds are slopes of 92/256 ≈ 0.36 and 706/256 ≈ 2.76. For
     * example, dx = 10 and dy = 5 gives ratio 128, which falls in the middle band, so it returns
     * 9. A vertical offset (dx == 0) returns 2 when dy is negative and 8 otherwise. A purely
     * horizontal offset returns 6 or 4 by the sign of dx.
     */
    private static byte directionIndex(int dx, int dy) {
        if (dx == 0) {
            if (dy < 0) {
                return 2;
            }
            return 8;
        }
        // Integer division truncates toward zero. An offset that is nearly horizontal but has dy
        // != 0 can leave ratio at 0, which none of the bands below match, so it falls through to
        // the final return.
        int ratio = (dy << 8) / dx;
        if (dy > 0) {
            if (ratio > 0 && ratio <= 92) {
                return 6;
            }
            if (ratio > 92 && ratio <= 706) {
                return 9;
            }
            if (ratio > 706) {
                return 8;
            }
            if (ratio < -706) {
                return 8;
            }
            if (ratio >= -706 && ratio <= -92) {
                return 7;
            }
            if (ratio > -92 && ratio < 0) {
                return 4;
            }
        } else {
            if (dy < 0) {
                if (ratio > 0 && ratio <= 92) {
                    return 4;
                }
                if (ratio > 92 && ratio <= 706) {
                    return 1;
                }
                if (ratio > 706) {
                    return 2;
                }
                if (ratio < -706) {
                    return 2;
                }
                if (ratio >= -706 && ratio <= -92) {
                    return 3;
                }
                if (ratio > -92 && ratio < 0) {
                    return 6;
                }
            } else {
                if (dx > 0) {
                    return 6;
                }
                return 4;
            }
        }
        // Reached only when ratio is 0 with dy != 0.
        return (byte) 9;
    }

    /**
     * Spawns one burst by pattern. 0 fires one shot at 90. 1 fires 60 and 120. 2 fires 45, 90 and
     * 135. 3 fires five shots from 70 to 110 in steps of 10. 4 fires eight shots 45 apart. 5 fires
     * twelve shots 30 apart. 6 fires one shot aimed at the player. Any other value fires nothing.
     */
    private void fireBurst(short bulletType, short pattern, int ox, int oy) {
        int shot;
        switch (pattern) {
            case 0: {
                this.spawnBullet(bulletType, (byte) 0, ox, oy, 90);
                break;
            }
            case 1: {
                shot = 0;
                while (shot < 2) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 60 + shot * 60);
                    ++shot;
                }
                break;
            }
            case 2: {
                shot = 0;
                while (shot < 3) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 45 + shot * 45);
                    ++shot;
                }
                break;
            }
            case 3: {
                shot = 0;
                while (shot < 5) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 70 + shot * 10);
                    ++shot;
                }
                break;
            }
            case 4: {
                shot = 0;
                while (shot < 8) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 45);
                    ++shot;
                }
                break;
            }
            case 5: {
                shot = 0;
                while (shot < 12) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 30);
                    ++shot;
                }
                break;
            }
            case 6: {
                // aimed at the player
                int[] heading = Geometry.direction(ox, oy, player.x, player.y);
                this.spawnBulletAt(bulletType, (byte) 0, ox, oy, heading[0], heading[1]);
            }
        }
    }

    /**
     * Same patterns and angles as fireBurst.
     */
    private void fireBurstAlt(short bulletType, short pattern, int ox, int oy) {
        int shot;
        switch (pattern) {
            case 0: {
                this.spawnBullet(bulletType, (byte) 0, ox, oy, 90);
                break;
            }
            case 1: {
                shot = 0;
                while (shot < 2) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 60 + shot * 60);
                    ++shot;
                }
                break;
            }
            case 2: {
                shot = 0;
                while (shot < 3) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 45 + shot * 45);
                    ++shot;
                }
                break;
            }
            case 3: {
                shot = 0;
                while (shot < 5) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 70 + shot * 10);
                    ++shot;
                }
                break;
            }
            case 4: {
                shot = 0;
                while (shot < 8) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 45);
                    ++shot;
                }
                break;
            }
            case 5: {
                shot = 0;
                while (shot < 12) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 30);
                    ++shot;
                }
                break;
            }
            case 6: {
                // aimed at the player
                int[] heading = Geometry.direction(ox, oy, player.x, player.y);
                this.spawnBulletAt(bulletType, (byte) 0, ox, oy, heading[0], heading[1]);
            }
        }
    }

    /**
     * Takes the highest-numbered free slot (state 0) and fills it from the template for
     * bulletType. If every slot is busy, the shot is silently dropped, so a large burst can come
     * out partial.
     */
    private void spawnBullet(short bulletType, byte kind, int ox, int oy, int angle) {
        int slot = this.bullets2.length - 1;
        while (slot >= 0) {
            if (this.bullets2[slot].state == 0) {
                this.bullets2[slot].copyFrom(this.bulletTemplates[bulletType]);
                Bullet bullet = this.bullets2[slot];
                byte spriteId = this.bulletTemplates[bulletType].spriteId;
                bullet.spriteId = spriteId;
                Bullet bullet2 = this.bullets2[slot];
                byte spriteFrames = this.bulletTemplates[bulletType].spriteFrames;
                bullet2.spriteFrames = spriteFrames;
                int startX = ox;
                int startY = oy;
                this.bullets2[slot].setPosition(startX, startY);
                Bullet bullet3 = this.bullets2[slot];
                // The velocity is the template speed scaled by the Geometry cosine and sine of the
                // angle in degrees.
                int vx = this.bulletTemplates[bulletType].speed * Geometry.cos(angle);
                int vy = this.bulletTemplates[bulletType].speed * Geometry.sin(angle);
                bullet3.setVelocity(vx, vy);
                this.bullets2[slot].setFrame((int) 0);
                Bullet bullet4 = this.bullets2[slot];
                // State 2 is the only state updateBullets moves and tests for hits.
                int state = 2;
                bullet4.state = (byte) state;
                Bullet bullet5 = this.bullets2[slot];
                boolean visible = true;
                bullet5.visible = visible;
                return;
            }
            --slot;
        }
    }

    /**
     * Same as spawnBullet, but the caller supplies the direction components instead of an angle.
     */
    private void spawnBulletAt(short bulletType, byte kind, int ox, int oy, int dirX, int dirY) {
        int slot = this.bullets2.length - 1;
        while (slot >= 0) {
            if (this.bullets2[slot].state == 0) {
                this.bullets2[slot].copyFrom(this.bulletTemplates[bulletType]);
                Bullet bullet = this.bullets2[slot];
                byte spriteId = this.bulletTemplates[bulletType].spriteId;
                bullet.spriteId = spriteId;
                Bullet bullet2 = this.bullets2[slot];
                byte spriteFrames = this.bulletTemplates[bulletType].spriteFrames;
                bullet2.spriteFrames = spriteFrames;
                int startX = ox;
                int startY = oy;
                this.bullets2[slot].setPosition(startX, startY);
                Bullet bullet3 = this.bullets2[slot];
                int vx = this.bulletTemplates[bulletType].speed * dirX;
                int vy = this.bulletTemplates[bulletType].speed * dirY;
                bullet3.setVelocity(vx, vy);
                this.bullets2[slot].setFrame((int) 0);
                Bullet bullet4 = this.bullets2[slot];
                int state = 2;
                bullet4.state = (byte) state;
                Bullet bullet5 = this.bullets2[slot];
                boolean visible = true;
                bullet5.visible = visible;
                return;
            }
            --slot;
        }
    }

    /**
     * Frees any bullet that is already free or has left the collider area. Moves live bullets and
     * tests each against the player's pixel position using unit sizes.
     */
    private void updateBullets() {
        int slot = this.bullets2.length - 1;
        while (slot >= 0) {
            if (this.bullets2[slot].state != 0 && this.collider.contains(this.bullets2[slot].x >> 8, this.bullets2[slot].y >> 8, this.bullets2[slot].width, this.bullets2[slot].height, (int) 0)) {
                switch (this.bullets2[slot].state) {
                    case 2: {
                        this.bullets2[slot].move();
                        this.bullets2[slot].animate();
                        if (player.alive && !player.invincible && this.bullets2[slot].hits(player, player.x >> 8, player.y >> 8, 1, this.bullets2[slot].x >> 8, this.bullets2[slot].y >> 8, 1, 1)) {
                            // While shielded, damage drains baseHealth instead of the player. When
                            // it reaches 0 or below, the shield effect is hidden and the shield
                            // drops.
                            if (player.shielded) {
                                this.baseHealth -= this.bullets2[slot].damage;
                                if (this.baseHealth <= 0) {
                                    this.effectUnits[player.shieldIndex].state = 0;
                                    Effect effect = this.effectUnits[player.shieldIndex];
                                    boolean effectVisible = false;
                                    effect.visible = effectVisible;
                                    player.shielded = false;
                                }
                            } else {
                                player.damage(this.bullets2[slot].damage);
                            }
                            // Runs on every hit, whether shielded or not.
                            GameCanvas.tickStage();
                            Bullet bullet2 = this.bullets2[slot];
                            boolean hitVisible = false;
                            bullet2.visible = hitVisible;
                            // A bullet is consumed by its first hit.
                            Bullet bullet3 = this.bullets2[slot];
                            int freeState = 0;
                            bullet3.state = (byte) freeState;
                            // This is checked after every hit, including shielded ones. Death sets
                            // state 3, restarts ticks and sets a delay of 90.
                            if (player.health <= 0) {
                                player.state = 3;
                                BannerStrip bannerStrip = this.actors[0];
                                boolean bannerPaused = false;
                                bannerStrip.paused = bannerPaused;
                                player.ticks = 0;
                                player.setDelay((int) 90);
                            }
                        }
                    }
                }
            } else {
                Bullet bullet = this.bullets2[slot];
                int freeState = 0;
                bullet.state = (byte) freeState;
                Bullet bullet4 = this.bullets2[slot];
                boolean visible = false;
                bullet4.visible = visible;
            }
            --slot;
        }
    }

    /**
     * A slot is free while speedX is 0. Setting speedX to 2 below marks it taken. Copies the look
     * of powerUpEffects[0]. If no slot is free, nothing is spawned.
     */
    private void spawnParticle(short bulletMode, int x, int y, int spawnTime, int expireTime) {
        int slot = this.checkpoints.length - 1;
        while (slot >= 0) {
            if (this.checkpoints[slot].speedX == 0) {
                this.checkpoints[slot].active = this.powerUpEffects[0].active;
                // A new array is made, so later colour changes on this slot do not reach the
                // template.
                this.checkpoints[slot].colors = new int[3];
                this.checkpoints[slot].colors[0] = this.powerUpEffects[0].colors[0];
                this.checkpoints[slot].colors[1] = this.powerUpEffects[0].colors[1];
                this.checkpoints[slot].colors[2] = this.powerUpEffects[0].colors[2];
                this.checkpoints[slot].width = this.powerUpEffects[0].width;
                this.checkpoints[slot].frameType = this.powerUpEffects[0].frameType;
                this.checkpoints[slot].stepCount = this.powerUpEffects[0].stepCount;
                this.checkpoints[slot].phase = this.powerUpEffects[0].phase;
                this.checkpoints[slot].animated = this.powerUpEffects[0].animated;
                this.checkpoints[slot].frames = this.powerUpEffects[0].frames;
                this.checkpoints[slot].frameIndex = 0;
                // Overwritten with expireTime further down.
                this.checkpoints[slot].speedY = 0;
                BannerStrip bannerStrip = this.checkpoints[slot];
                int newOffsetX = x;
                bannerStrip.offsetX = newOffsetX;
                BannerStrip bannerStrip2 = this.checkpoints[slot];
                int newOffsetY = y;
                bannerStrip2.offsetY = newOffsetY;
                BannerStrip bannerStrip3 = this.checkpoints[slot];
                int newTick = spawnTime;
                bannerStrip3.tick = newTick;
                BannerStrip bannerStrip4 = this.checkpoints[slot];
                int newSpeedY = expireTime;
                bannerStrip4.speedY = newSpeedY;
                BannerStrip bannerStrip5 = this.checkpoints[slot];
                int newSpeedX = 2;
                bannerStrip5.speedX = newSpeedX;
                BannerStrip bannerStrip6 = this.checkpoints[slot];
                boolean newPaused = true;
                bannerStrip6.paused = newPaused;
                return;
            }
            --slot;
        }
    }
}
