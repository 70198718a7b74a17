/**
 * An enemy or boss: a record of /MainEnemy.dat plus its live script state.
 *
 * The array lengths set here fix the record layout, because the reader loops over them: 4 child
 * entries (type, offsetX, offsetY), 4 fire entries (time, pattern) and 3 script phases (length,
 * angle, action, sweep start, sweep end, approach divisor). The phase count must stay 3: the
 * script runs phases 0..2 and uses subState 3 for the exit movement.
 */
public class Enemy extends Sprite
{
    public short actionType;
    public short animOffset;
    public short layer;
    public short explosionType;
    public short fragmentType;
    public short dropType;
    public short dropChance;
    public boolean hasTurrets;
    public short childCount;
    public short[] childTypes = new short[4];
    public short[] childOffsetX = new short[4];
    public short[] childOffsetY = new short[4];
    public short bulletType;
    public boolean continuousFire;
    public short barrageInterval;
    public short barragePattern;
    public short[] fireTimes = new short[4];
    public short[] firePatterns = new short[4];
    public short moveDirection;
    public short entryAction;
    public short gapY;
    public short startDelay;
    public short[] phaseLengths = new short[3];
    public short[] phaseAngles = new short[3];
    public short[] phaseAnimations = new short[3];
    public short[] startAngles = new short[3];
    public short[] endAngles = new short[3];
    public short[] approachDivisors = new short[3];
    public short exitAngle;
    public short exitAnimation;
    public byte id;
    public boolean skipLoad;
    /** Script phase -1..3 for normal enemies (-1 waits for the start delay), health band for bosses. */
    public byte subState = -1;
    public int attackType;
    public int shotsLeft;
    public boolean moving;
    public boolean reached;
    /** Turret pool slots of this enemy's parts. */
    public int[] actorSlots = new int[0];
    public boolean linked;
    public int phase;

    /** Copies the record; the child arrays are copied into this object's own (possibly resized) arrays. */
    public void copyFrom(Sprite s)
    {
        super.copyFrom(s);
        Enemy t = (Enemy) s;
        actionType = t.actionType;
        animOffset = t.animOffset;
        layer = t.layer;
        explosionType = t.explosionType;
        fragmentType = t.fragmentType;
        dropType = t.dropType;
        dropChance = t.dropChance;
        hasTurrets = t.hasTurrets;
        childCount = t.childCount;
        // The child arrays are copied element by element, so this enemy keeps arrays of its own.
        // If the template's array is shorter, the tail keeps its old values.
        copy(t.childTypes, childTypes);
        copy(t.childOffsetX, childOffsetX);
        copy(t.childOffsetY, childOffsetY);
        bulletType = t.bulletType;
        continuousFire = t.continuousFire;
        barrageInterval = t.barrageInterval;
        barragePattern = t.barragePattern;
        // The fire and phase arrays are shared with the template. Writing into them changes the
        // template and every other copy.
        fireTimes = t.fireTimes;
        firePatterns = t.firePatterns;
        moveDirection = t.moveDirection;
        entryAction = t.entryAction;
        gapY = t.gapY;
        startDelay = t.startDelay;
        phaseLengths = t.phaseLengths;
        phaseAngles = t.phaseAngles;
        phaseAnimations = t.phaseAnimations;
        startAngles = t.startAngles;
        endAngles = t.endAngles;
        approachDivisors = t.approachDivisors;
        exitAngle = t.exitAngle;
        exitAnimation = t.exitAnimation;
        id = t.id;
    }

    private static void copy(short[] from, short[] to)
    {
        // Copies the shorter of the two lengths; elements past it in the destination are left
        // untouched.
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    public void nextPhase()
    {
        // No upper bound is applied here.
        phase++;
    }
}
