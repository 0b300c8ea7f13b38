import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless phone (240x320) in this JVM, and plays it
// as a user would: keys and taps through the canvas, waiting on the game's own frames.
class Phone {

    interface Condition {
        boolean holds();
    }

    static GameScreen screen;

    // starts the game with the phone's locale; frames run as fast as the machine allows
    static void start(String locale) {
        System.setProperty("microedition.locale", locale);
        Timing.frameBudget = 2;
        // Loading the MIDlet with the system class loader makes its classes the same ones these
        // tests read, so fields like GameScreen.state are shared.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
            "--propertiesjad", "TopTrumps.jad", "BoxALMidlet" });
        // The canvas appears on the MIDlet's own thread, so start waits for it.
        waitFor(new Condition() {
            public boolean holds() {
                return SpriteFormat.canvas != null;
            }
        });
        screen = (GameScreen) SpriteFormat.canvas;
    }

    // starts the game, and says Yes to sound
    static void startAtMainMenu() {
        start("en-GB");
        waitForMenu(21);
        leftSoftKey();
        waitForMenu(1);
    }

    static void waitFor(Condition condition) {
        // After 60 seconds the wait throws, so a stuck state fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(2);
        }
    }

    static void frames(int n) {
        int start = GameScreen.frameCount;
        // After 5 seconds this gives up without failing; callers that need a state then wait on
        // it.
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.frameCount - start < n && System.currentTimeMillis() < end) sleep(1);
    }

    static void sleep(int ms) {
        try {
            // An interrupt is ignored, so a sleep may end early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // a game action (Canvas.UP, FIRE, ...) pressed for a few frames
    static void action(int gameAction) {
        key(screen.getKeyCode(gameAction));
    }

    static void key(int code) {
        // Each edge is held for three frames so the game's frames see the press and then the
        // release.
        screen.keyPressed(code);
        frames(3);
        screen.keyReleased(code);
        frames(3);
    }

    static void leftSoftKey() {
        key(-6);
    }

    static void rightSoftKey() {
        key(-7);
    }

    static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        frames(3);
        screen.pointerReleased(x, y);
        frames(3);
    }

    static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.state == state;
            }
        });
    }

    static void waitForMenu(final int boardState) {
        waitFor(new Condition() {
            public boolean holds() {
                // A menu only counts as shown once pauseTicks is back to 0; two more frames then
                // pass.
                return BoardScreen.state == boardState && BoardScreen.pauseTicks == 0;
            }
        });
        frames(2);
    }

    // chooses item i of the menu on screen, and waits for the menu it opens
    static void open(int item, int boardState) {
        // The item is chosen by setting the selection, not by walking to it with keys.
        BoardScreen.selected = item;
        action(Canvas.FIRE);
        waitForMenu(boardState);
    }

    // line i of the menu on screen
    static String line(int i) {
        return decode(BoardScreen.lineBuffer.get(i));
    }

    // the sound line of the options
    static String choice() {
        return decode(BoardScreen.choiceData[1]);
    }

    static String decode(byte[] text) {
        StringBuffer s = new StringBuffer();
        // & 0xFF reads each byte as 0 to 255, so the byte 0xE7 comes out as ç, not as a negative
        // char.
        for (int j = 0; j < text.length; j++) s.append((char) (text[j] & 0xFF));
        return s.toString();
    }

    // from a match: the pause menu, Quit, Yes
    static void quitToMainMenu() {
        rightSoftKey();
        waitForMenu(2);
        // Item 2 of the pause menu is quit; it asks (menu 25), and the left soft key answers yes.
        open(2, 25);
        leftSoftKey();
        waitForMenu(1);
    }

    // a private field of the game, as the screen reads it
    static int field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(owner);
            // Booleans come back as 1 or 0, so every field can be checked with assertEquals on
            // ints.
            return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // the screen as the phone shows it now
    static Image look() {
        // The image is 240x320, the size the emulator runs at.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        screen.drawFrame(g);
        return image;
    }
}
