/*
 * Entry point for the MIDP runtime: startApp builds the GameScreen only on the first call, shows
 * it and runs it on its own thread, and destroyApp stops the game before clearing the display and
 * the static reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LuminesMIDlet extends MIDlet {
    public static LuminesMIDlet instance;
    public static GameScreen gameScreen;
    public static long tickSeed = 1161981756646125696L;

    public LuminesMIDlet() {
        instance = this;
        tickSeed++;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            Display.getDisplay(this).setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.stopGame(true);
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameScreen = null;
    }
}
