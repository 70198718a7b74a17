/**
 * A turret or part mounted on an enemy: a record of /SubEnemy.dat. The 4 entries of shootDelays /
 * firePatterns fix the record layout, because the reader loops over their length.
 */
public class Enemy2 extends Sprite
{
    /** 2 = turn toward the player. */
    public short actionType;
    public short explosionType;
    public short fragmentType;
    public short dropType;
    public short dropChance;
    public short bulletType;
    public boolean continuous;
    public short interval;
    public short pattern;
    public short[] shootDelays = new short[4];
    public short[] firePatterns = new short[4];
    /** Enemy pool slot of the host and the host's mount point index. */
    public int hostIndex;
    public int mountIndex;

    /**
     * No loader gives a part a model or a sheet of its own, so parts draw cell 0 of the blast sheet
     * (slot 63, loaded before the enemies) with the built-in 16x16 model.
     */
    public Enemy2()
    {
        // Sprite.copyFrom overwrites imageId with the template's value, so 63 survives a copy only
        // if the template still holds it.
        imageId = 63;
    }

    public void copyFrom(Sprite s)
    {
        super.copyFrom(s);
        Enemy2 t = (Enemy2) s;
        actionType = t.actionType;
        explosionType = t.explosionType;
        fragmentType = t.fragmentType;
        dropType = t.dropType;
        dropChance = t.dropChance;
        bulletType = t.bulletType;
        continuous = t.continuous;
        interval = t.interval;
        pattern = t.pattern;
        // These arrays are shared with the template, not copied.
        shootDelays = t.shootDelays;
        firePatterns = t.firePatterns;
    }
}
