/**
 * A screen animation: explosion, shield, special-attack sweep or pilot head. It is drawn at its
 * own pixel position screenX/screenY and never uses Sprite.x/y.
 */
public class Effect extends Sprite
{
    public int screenX;
    public int screenY;
    /** Pixels per tick, applied by updateEffect. */
    public int speedX;
    public int speedY;
    /** Update behaviour: 0 ends at its last frame, 1 countdown, 2 countdown plus the logic of its kind. */
    public int variant;
    /** Template index: 1 follows the player, 2 is the screen-wide blast. */
    public byte kind;
    public int countdown;
    public int lifetime;
    public byte flag;
    public int offset;

    public void copyFrom(Sprite s)
    {
        super.copyFrom(s);
        Effect t = (Effect) s;
        variant = t.variant;
        kind = t.kind;
        flag = t.flag;
        offset = t.offset;
    }

    /** Pixel position; z is 0 at every call and is ignored. */
    public void setPosition(int px, int py, int z)
    {
        // Only screenX/screenY change; Sprite.x/y keep whatever they held.
        screenX = px;
        screenY = py;
    }

    public void start(int px, int py, int z)
    {
        setPosition(px, py, z);
        // State 1 marks the effect as running.
        state = 1;
        visible = true;
    }

    public void updateEffect()
    {
        // Whole pixels per tick, unlike the 8.8 Sprite velocity.
        screenX += speedX;
        screenY += speedY;
    }

    public void setSpeed(int v)
    {
        // Sets both axes to the same value, giving a diagonal drift.
        speedX = v;
        speedY = v;
    }
}
