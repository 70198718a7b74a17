/**
 * An item (item_H.dat), one action per item type in Item.l330; also the shop's coin icon.
 */
public class Bonus extends Sprite
{
    /** Item type 0..4: behaviour and pickup effect. */
    public byte kind;
    /** Ticks alive. */
    public int age;

    public Bonus()
    {
        // Drift speed of the bouncing items in pixels per tick; no file sets it.
        speed = 2;
    }

    public void copyFrom(Sprite s)
    {
        super.copyFrom(s);
        // The template must be a Bonus, or the cast throws.
        kind = ((Bonus) s).kind;
    }

    public void setKind(int t)
    {
        kind = (byte) t;
        // The action index equals the item type.
        setAnimation(t);
    }
}
