/**
 * The player's plane, and the two selectable plane models it is copied from. Holds the run's
 * progression (money, weapon, armor and special levels) next to the flight state.
 */
public class Ship extends Sprite
{
    /** Movement speed in pixels per tick; no file or caller sets it. */
    private static final int SPEED = 4;

    public int money;
    /** Level 0..3 and upgrade progress per weapon slot, slot = unit * 4 + item. */
    public int[] weaponLevels = new int[8];
    public int[] counts = new int[8];
    /** Armor level and progress (shop item 4). */
    public int armorLevel;
    public int armorProgress;
    /** Special level and progress (shop item 5). */
    public int specialLevel;
    public int specialProgress;
    /** Equipped main and burst shot records. */
    public int primaryWeapon;
    public int burst;
    /** Special-attack charges. */
    public int specialCount;
    /** HUD red trail behind the health bar. */
    public int damageTrail;
    public boolean invincible;
    /** Counts down; invincible while >= 0. */
    public int invincibleTimer = -1;
    public boolean specialActive;
    public int specialTimer;
    /** Ticks a key pose is held before returning to idle. */
    public int actionTimer;
    public boolean shielded;
    /** Slot of the shield effect in the effect pool. */
    public int shieldIndex;
    /** Out of reach of enemy beams: set when the plane flies off at the end of a map, cleared at level start and when a screen blast ends. */
    public boolean blocked;
    public int halfWidth;
    public int halfHeight;

    public Ship()
    {
        reset();
    }

    public void copyFrom(Sprite t)
    {
        super.copyFrom(t);
        // Half sizes come from the copied model.
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    /** Starts a new run: no money, score or upgrades, full health. */
    public void reset()
    {
        money = 0;
        score = 0;
        // New arrays of 8. GameSaver loops over these lengths, so 8 fixes the save layout.
        weaponLevels = new int[8];
        counts = new int[8];
        armorLevel = 0;
        armorProgress = 0;
        specialLevel = 0;
        specialProgress = 0;
        speed = SPEED;
        // Must run before damageTrail is set, because it sets maxHealth.
        setArmorLevel(0);
        setSpecialLevel(0);
        damageTrail = maxHealth;
        ticks = 0;
        timer = 0;
        invincibleTimer = -1;
        specialTimer = 0;
        actionTimer = 0;
        invincible = false;
        specialActive = false;
        shielded = false;
        blocked = false;
    }

    /** Clears the progression after the last level; the unit's default weapons are equipped again. */
    public void clearState()
    {
        // Bit 4 is the unit's base slot (slot = unit * 4 + item), e.g. primaryWeapon 6 keeps 4 and
        // burst becomes 6.
        int unit = primaryWeapon & 4;
        reset();
        primaryWeapon = unit;
        burst = unit + 2;
    }

    /** Applies the armor level: maxHealth = 100 + 50 per level, health refilled. */
    public void setArmorLevel(int level)
    {
        // For example, level 2 gives 200.
        maxHealth = 100 + 50 * level;
        health = maxHealth;
    }

    /** Applies the special level: 1 + level charges. */
    public void setSpecialLevel(int level)
    {
        // Level 0 gives 1 charge.
        specialCount = 1 + level;
    }

    public void beginUpdate()
    {
    }

    /** End of the level tick: animation and ticks, once per tick. */
    public void endUpdate()
    {
        update();
    }

    /** Called with 90 on death: the dying plane cannot be hit again meanwhile. */
    public void setCooldown(int n)
    {
        // Stays invincible for n + 1 ticks while the timer counts down to 0.
        invincibleTimer = n;
    }

    /** Animation tick plus ticks++, which drives the fire cadence and the death blink. */
    public void update()
    {
        // The animation advances before ticks, once per call.
        super.update();
        ticks++;
    }
}
