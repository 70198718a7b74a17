/**
 * The camera: the visible part of the map and its vertical scroll. viewX/viewY is the world
 * position of the view's top-left corner; width and height are the screen size and bound the
 * play field, in which every sprite lives in screen coordinates.
 */
public class Viewport {

    public int viewX;
    public int viewY;
    public int width;
    public int height;
    /** True while the map scrolls; the canvas switches it. */
    public boolean scrolling;
    /**
     * Pixels scrolled per tick. Ground objects add it to their screen y to stay on the map; it must
     * be 1, since spawn rows fire on an exact viewY.
     */
    public int scrollSpeed;

    public Viewport(int x, int y, int width, int height, byte speed) {
        viewX = x;
        viewY = y;
        this.width = width;
        this.height = height;
        // The byte speed is widened, so a negative byte gives a negative step.
        scrollSpeed = speed;
    }

    public void setOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** Scrolls the view up by one step, stopping at the top of the map. */
    public void tick() {
        // Clamped at 0, so ticks at the top of the map leave the view where it is.
        viewY = Math.max(0, viewY - scrollSpeed);
    }
}
