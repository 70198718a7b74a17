import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, on a 240x320 device, and drives the real
 * GameCanvas: keys go through keyPressed/keyReleased, state is read back from the canvas fields.
 * One game per JVM (Surefire forks a JVM per test class); frames run every FRAME_MS to keep tests short.
 */
public final class GameHarness {

    /**
     * Used both as the game's frame time and by frames(), so the sleeps stay in step with the
     * loop.
     */
    static final int FRAME_MS = 5;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameMIDlet midlet;
    static GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game with the record stores in memory (a fresh phone). */
    static void start() throws Exception {
        start("memory");
    }

    /** Starts the game; rms "file" keeps the record stores under user.home across runs. */
    static synchronized void start(String rms) throws Exception {
        // One game per JVM: a later call returns at once and its rms argument is ignored.
        if (canvas != null) {
            return;
        }
        set("frameTime", new Long(FRAME_MS));
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GameMIDlet"});
        // Both the MIDlet and its canvas must be current before keys can be sent.
        waitFor("the canvas shows", 10000, new Condition() {
            public boolean holds() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m instanceof GameMIDlet && Display.getDisplay((GameMIDlet) m).getCurrent() instanceof GameCanvas;
            }
        });
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key, a few frames apart, as a player would. */
    static void press(int keyCode) throws Exception {
        // Called from the test thread. Holding the key for three frames lets the loop read it
        // before the release.
        canvas.keyPressed(keyCode);
        frames(3);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    static void hold(int keyCode, int frameCount) throws Exception {
        canvas.keyPressed(keyCode);
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        // The extra 5 ms rounds up: n = 3 sleeps 20 ms, four frame periods.
        Thread.sleep((long) n * FRAME_MS + 5);
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so even a zero timeout checks it once.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(2);
        }
    }

    /** Waits until the canvas field has the value (compared as a number or with equals). */
    static void waitForField(final String name, final long value, long millis) throws Exception {
        waitFor(name + " == " + value, millis, new Condition() {
            public boolean holds() throws Exception {
                return num(name) == value;
            }
        });
    }

    /** Paints one frame into an off-screen image, so the paint code of the state runs too. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static long num(String name) throws Exception {
        Object v = get(name);
        // Booleans count as 1 or 0, so waitForField also works on flags such as paused. Any other
        // non-number throws ClassCastException.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).longValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared in GameCanvas itself are found, not inherited ones. setAccessible
        // opens private ones.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs a static method of a test class in a fresh JVM whose user.home is the given folder, so a
     * game started there with rms "file" keeps its record stores for the next run: a restart.
     * Returns the child's exit code (0 when the method returned normally).
     */
    static int runInNewJvm(File home, Class testClass, String method) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The child runs on the same Java and classpath as this JVM.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Duser.home=" + home.getAbsolutePath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(GameHarness.class.getName());
        cmd.add(testClass.getName());
        cmd.add(method);
        // The child's output, including its stack trace, appears in the test log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        return p.waitFor();
    }

    /** Entry of the child JVM of runInNewJvm. */
    public static void main(String[] args) {
        int code = 0;
        try {
            // The method must be static and take no arguments. Its exceptions arrive wrapped and
            // still give code 1.
            Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
            code = 1;
        }
        // halt ends the JVM at once, whatever game threads are still running, and skips shutdown
        // hooks.
        Runtime.getRuntime().halt(code);
    }
}
