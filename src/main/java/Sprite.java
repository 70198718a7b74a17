import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common base of the on-screen objects: a model read from a .l330 file (size, collision boxes and
 * actions made of frames), the animation state, and an 8.8 fixed-point anchor position (pixel =
 * value >> 8, the anchor is the sprite's centre) with an 8.8 per-tick velocity.
 *
 * .l330 layout (big-endian, no header): short width, short height, ubyte boxCount, boxCount x
 * {short x, y, w, h} relative to the anchor (box 0 = body, box 1 = hit box), ubyte actionCount,
 * actionCount x {ubyte frameCount, frameCount x {short cell, ubyte transform, ubyte delay}}. A
 * frame shows for delay + 1 ticks; transform is 0 none, 1 mirror x, 2 mirror y, 3 both.
 *
 * Every index (action, frame, box) wraps around instead of throwing.
 */
public class Sprite
{
    /** Built-in model: 16x16, one centred box, one action of one frame (cell 0). */
    private static final short[] DEFAULT_BOXES = {-8, -8, 16, 16};
    private static final short[][] DEFAULT_CELLS = {{0}};
    private static final byte[][] DEFAULT_BYTES = {{0}};

    /** The model; copyFrom shares these arrays with the template. Boxes are 4 shorts each. */
    private short[] boxes = DEFAULT_BOXES;
    private short[][] cells = DEFAULT_CELLS;
    private byte[][] transforms = DEFAULT_BYTES;
    private byte[][] delays = DEFAULT_BYTES;

    public boolean visible;
    public byte state;
    public byte imageId;
    public byte type;
    /** Keypad direction code stored by setFacing. */
    public byte facing;
    public int x;
    public int y;
    public int velocityX;
    public int velocityY;
    /** Pixels per tick; setAngle turns it into an 8.8 velocity. */
    public int speed;
    /** Degrees: 0 right, 90 down, 270 up. */
    public int angle;
    public int width = 16;
    public int height = 16;
    public String name;
    public String description;
    public short quantity;
    public int health;
    public int maxHealth;
    public int damage;
    public int score;
    public int timer;
    public int ticks;
    /** Current action, the frame inside it, ticks spent on that frame. */
    public int animStep;
    public int animFrame;
    public int frameTick;
    /** frameTotal - 1 and the frame count of the current action. */
    public int animEnd;
    public int frameTotal = 1;

    static int wrap(int i, int n)
    {
        // Java's % keeps the sign, so -1 with n = 3 becomes 2. n must be positive, or this throws.
        i %= n;
        return i < 0 ? i + n : i;
    }

    /** Reads the model; a missing or malformed file leaves the built-in 16x16 model. */
    public void loadLayout(String path)
    {
        short[] b = DEFAULT_BOXES;
        short[][] c = DEFAULT_CELLS;
        byte[][] t = DEFAULT_BYTES;
        byte[][] d = DEFAULT_BYTES;
        int w = 16;
        int h = 16;
        InputStream in = getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                DataInputStream din = new DataInputStream(in);
                int nw = din.readShort();
                int nh = din.readShort();
                // Each box is 4 shorts.
                short[] nb = new short[din.readUnsignedByte() * 4];
                for (int i = 0; i < nb.length; i++) {
                    nb[i] = din.readShort();
                }
                int n = din.readUnsignedByte();
                short[][] nc = new short[n][];
                byte[][] nt = new byte[n][];
                byte[][] nd = new byte[n][];
                for (int a = 0; a < n; a++) {
                    int f = din.readUnsignedByte();
                    // An action with no frames is rejected, so every action has a frame 0 for
                    // startAction.
                    if (f == 0) {
                        throw new IOException(path);
                    }
                    nc[a] = new short[f];
                    nt[a] = new byte[f];
                    nd[a] = new byte[f];
                    for (int i = 0; i < f; i++) {
                        nc[a][i] = din.readShort();
                        nt[a][i] = din.readByte();
                        nd[a][i] = din.readByte();
                    }
                }
                // A file with no boxes or no actions keeps the built-in model, so box() and
                // startAction never wrap by zero.
                if (nb.length > 0 && n > 0) {
                    b = nb;
                    c = nc;
                    t = nt;
                    d = nd;
                    w = nw;
                    h = nh;
                }
            } catch (IOException e) {
                // keep the built-in model
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // All model fields are assigned together, so the model is never half replaced.
        boxes = b;
        cells = c;
        transforms = t;
        delays = d;
        width = w;
        height = h;
        // Restarts at action 0, because the old animStep may exceed the new action count.
        startAction(0);
    }

    /** Takes the template's model and record values; runtime fields are left to the caller. */
    public void copyFrom(Sprite t)
    {
        boxes = t.boxes;
        cells = t.cells;
        transforms = t.transforms;
        delays = t.delays;
        width = t.width;
        height = t.height;
        imageId = t.imageId;
        type = t.type;
        name = t.name;
        description = t.description;
        quantity = t.quantity;
        speed = t.speed;
        health = t.health;
        maxHealth = t.maxHealth;
        damage = t.damage;
        score = t.score;
        // The template's current action restarts from frame 0.
        startAction(t.animStep);
    }

    private void startAction(int a)
    {
        animStep = wrap(a, cells.length);
        animFrame = 0;
        frameTick = 0;
        frameTotal = cells[animStep].length;
        animEnd = frameTotal - 1;
    }

    /** Switches to action a (wrapped) from its first frame; the current action is left running. */
    public void setAnimation(int a)
    {
        // The comparison uses the wrapped value, so asking for the running action every tick does
        // not restart it.
        if (wrap(a, cells.length) != animStep) {
            startAction(a);
        }
    }

    public void setFrame(int f)
    {
        animFrame = wrap(f, frameTotal);
        frameTick = 0;
    }

    public void resetFrame()
    {
        animFrame = 0;
        frameTick = 0;
    }

    public void setFacing(byte dir, int action)
    {
        facing = dir;
        setAnimation(action);
    }

    /** One animation tick; animations loop. */
    public void update()
    {
        animFrame = wrap(animFrame, frameTotal);
        // & 0xFF reads the delay as unsigned. Delay 0 shows a frame 1 tick, and byte -1 shows it
        // 256 ticks.
        if (++frameTick > (delays[animStep][animFrame] & 0xFF)) {
            frameTick = 0;
            animFrame = animFrame + 1 >= frameTotal ? 0 : animFrame + 1;
        }
    }

    /** Sheet cell of the current frame. */
    public int getFrame()
    {
        return cells[animStep][wrap(animFrame, frameTotal)];
    }

    /** Transform of the current frame (0 none, 1 mirror x, 2 mirror y, 3 both). */
    public int getTransform()
    {
        return transforms[animStep][wrap(animFrame, frameTotal)];
    }

    public int frameCount()
    {
        return frameTotal;
    }

    private int box(int b)
    {
        // Converts a box number to an array offset, e.g. with 2 boxes b = 3 wraps to box 1 at
        // offset 4.
        return wrap(b, boxes.length >> 2) << 2;
    }

    /** Left edge of box b with the anchor at pixel px. */
    public int boxLeft(int px, int b)
    {
        return px + boxes[box(b)];
    }

    /** Top edge of box b with the anchor at pixel py. */
    public int boxTop(int py, int b)
    {
        return py + boxes[box(b) + 1];
    }

    public int boxWidth(int b)
    {
        return boxes[box(b) + 2];
    }

    public int boxHeight(int b)
    {
        return boxes[box(b) + 3];
    }

    /**
     * Whether box ob of o, anchored at pixel (ox, oy), overlaps this sprite's box b anchored at
     * (px, py). Touching edges do not count; mode is 1 at every call and is ignored.
     */
    public boolean collides(Sprite o, int ox, int oy, int ob, int px, int py, int b, int mode)
    {
        int j = o.box(ob);
        return overlaps(px, py, b, ox + o.boxes[j], oy + o.boxes[j + 1], o.boxes[j + 2], o.boxes[j + 3]);
    }

    /** Whether the hit box (1) anchored at pixel (px, py) overlaps the rectangle rx, ry, rw, rh. */
    public boolean intersects(int px, int py, int rx, int ry, int rw, int rh)
    {
        return overlaps(px, py, 1, rx, ry, rw, rh);
    }

    private boolean overlaps(int px, int py, int b, int rx, int ry, int rw, int rh)
    {
        int i = box(b);
        int l = px + boxes[i];
        int t = py + boxes[i + 1];
        // The comparisons are strict, so touching edges do not overlap, e.g. l = 0 with width 10
        // against rx = 10.
        return l < rx + rw && rx < l + boxes[i + 2] && t < ry + rh && ry < t + boxes[i + 3];
    }

    /** Whole pixels. */
    public void setPosition(int px, int py)
    {
        // For example, 5 becomes 1280.
        x = px << 8;
        y = py << 8;
    }

    /** Raw 8.8 values. */
    public void setFixedPosition(int fx, int fy)
    {
        x = fx;
        y = fy;
    }

    /** Whole pixels. */
    public void moveBy(int dx, int dy)
    {
        x += dx << 8;
        y += dy << 8;
    }

    /** 8.8 per tick. */
    public void setVelocity(int vx, int vy)
    {
        velocityX = vx;
        velocityY = vy;
    }

    /** Heads at deg degrees with the current speed; the action is not touched. */
    public void setAngle(int deg)
    {
        angle = deg;
        // For example, speed 4 at 90 degrees gives velocityY 1024, which is 4 pixels per tick.
        velocityX = pixelSpeed() * Geometry.cos(deg);
        velocityY = pixelSpeed() * Geometry.sin(deg);
    }

    /** Pixels per tick that setAngle uses; Bullet keeps its own. */
    int pixelSpeed()
    {
        return speed;
    }

    public void stop()
    {
        velocityX = 0;
        velocityY = 0;
    }

    public void move()
    {
        x += velocityX;
        y += velocityY;
    }

    public void takeDamage(int n)
    {
        // No floor is applied; health can go negative.
        health -= n;
    }

    public void tickTimer()
    {
        timer++;
    }
}
