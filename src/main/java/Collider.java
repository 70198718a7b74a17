/**
 * The world of the running level: references to the map, the camera and every sprite pool, set
 * by the canvas on each level load, and the test that keeps a sprite alive on screen.
 */
public class Collider {

    public Level map;
    public Viewport camera;
    /** The player's ship. */
    public Ship target;
    /** Player shots. */
    public Bullet[] bullets;
    /** The player's laser strip. */
    public BannerStrip[] lasers;
    public Enemy[] enemies;
    /** Sub-enemies mounted on enemies. */
    public Enemy2[] turrets;
    /** Enemy shots. */
    public Bullet[] enemyBullets;
    /** Enemy beam strips. */
    public BannerStrip[] beams;
    /** Explosions and the shield. */
    public Effect[] effects;
    /** Item pickups. */
    public Bonus[] bonuses;
    /** Sprite sheet per image slot. */
    public SpriteSheet[] imageSets;

    /**
     * True while the box at (x, y) of size w x h, in screen pixels, is inside the view widened by
     * margin on every side.
     */
    public boolean overlaps(int x, int y, int w, int h, int margin) {
        // The comparisons are strict, so an edge lying exactly on the widened border counts as
        // outside. For example, with margin 16, x -26 and w 10 the box is off screen.
        return x + w > -margin && x < camera.width + margin
                && y + h > -margin && y < camera.height + margin;
    }
}
