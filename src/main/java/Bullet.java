/**
 * A player shot (actorShot.dat) or an enemy shot (enemyShot.dat).
 */
public class Bullet extends Sprite
{
    /** Shot record index 0..7, which selects the behaviour. */
    public byte shotIndex;
    /** Launch selector of delayed shots. */
    public byte direction;
    /** Enemy pool slot of a homing target. */
    public int target;
    /** Pixels per tick; the records keep speed as a byte, so this hides Sprite.speed. */
    public byte speed;

    public void copyFrom(Sprite s)
    {
        super.copyFrom(s);
        Bullet t = (Bullet) s;
        // This is Bullet's own byte speed; super.copyFrom only copied the hidden Sprite.speed.
        speed = t.speed;
        shotIndex = t.shotIndex;
    }

    /** setAngle heads the shot with its own speed. */
    int pixelSpeed()
    {
        // Overrides Sprite.pixelSpeed so that setAngle uses the byte speed and not Sprite.speed.
        return speed;
    }

    /** Hook between move() and update() for player shots; culling is done by the caller. */
    public void checkBounds()
    {
    }
}
