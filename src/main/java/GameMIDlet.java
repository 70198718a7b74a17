import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host loads: shows the one GameCanvas, whose constructor starts the game thread.
 */
public class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; reusing the canvas keeps the running game instead of
        // starting a new one.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGameLoop();
    }

    /** Menu item "exit": ends the game loop and the application. */
    public void exitApp() {
        // notifyDestroyed does not call destroyApp, so destroyApp is called here to stop the loop.
        destroyApp(true);
        notifyDestroyed();
    }
}
