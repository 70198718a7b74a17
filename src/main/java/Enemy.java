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
    public short burstType;
    public short fragmentType;
    public short dropType;
    public short fallRisk;
    public boolean hasTurrets;
    public short childCount;
    public short[] childTypes = new short[4];
    public short[] childOffsetX = new short[4];
    public short[] childOffsetY = new short[4];
    public short bulletType;
    public boolean continuousFire;
    public short barrageInterval;
    public short shotLoop;
    public short[] fireTimes = new short[4];
    public short[] stableShotBarrage = new short[4];
    public short moveDirection;
    public short campActions;
    public short gapY;
    public short exerciseAppear;
    public short[] phaseLengths = new short[3];
    public short[] phaseAngles = new short[3];
    public short[] phaseAnimations = new short[3];
    public short[] startAngles = new short[3];
    public short[] stateAngleEnd = new short[3];
    public short[] approachDivisors = new short[3];
    public short resetAngle;
    public short resetAnimation;
    public byte id;
    public boolean skipLoad;
    /** Script phase -1..3 for normal enemies (-1 waits for the start delay), health band for bosses. */
    public byte subState = -1;
    public int subType;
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
        burstType = t.burstType;
        fragmentType = t.fragmentType;
        dropType = t.dropType;
        fallRisk = t.fallRisk;
        hasTurrets = t.hasTurrets;
        childCount = t.childCount;
        copy(t.childTypes, childTypes);
        copy(t.childOffsetX, childOffsetX);
        copy(t.childOffsetY, childOffsetY);
        bulletType = t.bulletType;
        continuousFire = t.continuousFire;
        barrageInterval = t.barrageInterval;
        shotLoop = t.shotLoop;
        fireTimes = t.fireTimes;
        stableShotBarrage = t.stableShotBarrage;
        moveDirection = t.moveDirection;
        campActions = t.campActions;
        gapY = t.gapY;
        exerciseAppear = t.exerciseAppear;
        phaseLengths = t.phaseLengths;
        phaseAngles = t.phaseAngles;
        phaseAnimations = t.phaseAnimations;
        startAngles = t.startAngles;
        stateAngleEnd = t.stateAngleEnd;
        approachDivisors = t.approachDivisors;
        resetAngle = t.resetAngle;
        resetAnimation = t.resetAnimation;
        id = t.id;
    }

    private static void copy(short[] from, short[] to)
    {
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    public void nextPhase()
    {
        phase++;
    }
}
