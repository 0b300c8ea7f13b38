import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: shows GameScreen full screen and runs its frame loop.
public final class BoxALMidlet extends MIDlet implements Runnable {

    static BoxALMidlet instance;

    static boolean volumeSupported = true;
    static boolean limitedSound = false;
    static boolean clearFullScreen = false;
    // double-tap window in ms; -999 = unset (GameScreen then takes 400)
    static int tapWindow = -999;
    // where the fonts' glyph art comes from
    static String resources = "/res.dat";

    private GameScreen screen;
    private Thread loop;

    public BoxALMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            screen.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(screen);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        SoundPlayer.stop();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // the game lays itself out at its first paint, so it runs while it is on screen
            if (screen.isShown()) screen.tick();
            screen.repaint();
            screen.serviceRepaints();
            long wait = Timing.frameBudget - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
