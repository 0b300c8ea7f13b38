/*
 * Adapts the MIDP Canvas to the game through static state and abstract hooks. The phone's paint,
 * key, pointer and visibility callbacks record what they carry in static fields and then call the
 * matching abstract method, which a subclass implements. The constructor stores the instance in
 * canvas, which displayWidth and flushFrame read, so an instance must exist before they are
 * called. loadResource fills texts and locales for getText, and initSaveSlot opens the one record
 * store that readRecord and writeRecord use afterwards. Key queries test GameScreen's pressedKeys
 * and keySnapshot masks against the bits that keyBits gives.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The canvas under GameScreen: hands the phone's events on to it, and holds the texts,
// the key state, the record store and the resources that every screen reads.
public abstract class SpriteFormat extends Canvas {

    static SpriteFormat canvas;
    static int canvasWidth, canvasHeight;

    /**
     * -1 until the first touch; each pointer callback updates them before its hook runs.
     */
    static int pointerX = -1, pointerY = -1;
    static boolean pointerDown;

    // texts[language][id]; a language is used where /language holds it
    static String[][] texts = new String[0][];
    static String[] locales = new String[0];
    static boolean[] languageUsed = new boolean[0];
    /**
     * Index into texts; getText falls back to an empty string when it is past the loaded
     * languages, for example 1 with only one language loaded.
     */
    static byte language;

    static boolean loading;
    static int pauseDelay;
    static boolean firstRun = true;
    static boolean menuLoaded;

    /**
     * Stays null when opening fails; readRecord then returns null and writeRecord does nothing,
     * because both catch the resulting exception.
     */
    private static RecordStore store;

    protected SpriteFormat() {
        canvas = this;
    }

    abstract void drawFrame(Graphics g);
    protected abstract void onKeyPressed(int key);
    protected abstract void onKeyReleased(int key);
    abstract void queueSoftKey(boolean right);
    abstract void beginTouch();
    abstract void endTouch();
    protected abstract void onShow();
    protected abstract void onHide();

    protected void paint(Graphics g) {
        // The size is refreshed on every paint, so drawFrame and any later reader of canvasWidth
        // and canvasHeight see the current size.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        drawFrame(g);
    }

    protected void keyPressed(int key) {
        // -7 calls queueSoftKey(true) and -6 calls queueSoftKey(false); these two codes never
        // reach onKeyPressed, while keyReleased passes every code on.
        if (key == -6 || key == -7) queueSoftKey(key == -7);
        else onKeyPressed(key);
    }

    protected void keyReleased(int key) {
        onKeyReleased(key);
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // The position and pointerDown are set before beginTouch, so the hook can read them.
        pointerDown = true;
        beginTouch();
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Cleared before endTouch, which then sees the release position with pointerDown false.
        pointerDown = false;
        endTouch();
    }

    protected void showNotify() {
        onShow();
    }

    protected void hideNotify() {
        onHide();
    }

    static String getText(int id) {
        String[] t = texts.length > language ? texts[language] : null;
        // Returns an empty string rather than null for an id the language lacks, so callers can
        // use the result directly.
        return t != null && id < t.length && t[id] != null ? t[id] : "";
    }

    // Reads the texts of every language in a /language file (data, or the file at path when
    // data is null): a line "[xx]" starts language xx, a line "id=text" holds one text.
    static void loadResource(String path, byte[] data, int lang) {
        // Lines are trimmed, which also drops a carriage return before each newline. A missing
        // file reads as an empty array, which splits into one empty line, so no languages are
        // loaded.
        String[] lines = split(decode(data != null ? data : readAll(path)), '\n');
        java.util.Vector langs = new java.util.Vector();
        java.util.Vector codes = new java.util.Vector();
        String[] current = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[")) {
                // The code is the text between '[' and the first ']'; each header starts a fresh
                // table of 128 slots, so ids run from 0 to 127.
                codes.addElement(line.substring(1, line.indexOf(']')));
                current = new String[128];
                langs.addElement(current);
            } else if (current != null && eq > 0) {
                current[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
            }
        }
        texts = new String[langs.size()][];
        langs.copyInto(texts);
        locales = new String[codes.size()];
        codes.copyInto(locales);
        languageUsed = new boolean[texts.length];
        for (int i = 0; i < texts.length; i++) languageUsed[i] = true;
        // A negative lang keeps the current language.
        if (lang >= 0) language = (byte) lang;
    }

    static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform default encoding when UTF-8 is not supported.
            return new String(data);
        }
    }

    static String[] split(String s, char by) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        // Keeps empty parts: split("a\n\nb\n", '\n') gives "a", "", "b", "", the last coming from
        // the trailing separator; an empty string gives one empty part.
        for (int end; (end = s.indexOf(by, start)) >= 0; start = end + 1) parts.addElement(s.substring(start, end));
        parts.addElement(s.substring(start));
        String[] a = new String[parts.size()];
        parts.copyInto(a);
        return a;
    }

    static InputStream openResource(String path) {
        return SpriteFormat.class.getResourceAsStream(path);
    }

    static byte[] readAll(String path) {
        try {
            InputStream in = openResource(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1. Any failure, including a missing resource where
            // getResourceAsStream returns null, yields an empty array.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static int getFormat(int id) {
        return Sprite.formatOf(id);
    }

    // MIDP game actions as GameScreen's key bits, each with its number key
    private static int keyBits(int action) {
        switch (action) {
        // Each action maps to two bits, and either one counts as down. UP is 4 | 4096 << 2, which
        // is 4 | 16384 = 16388. Unlisted actions give 0, so they never read as down.
        case UP: return 4 | 4096 << 2;
        case LEFT: return 1 | 4096 << 4;
        case RIGHT: return 2 | 4096 << 6;
        case DOWN: return 8 | 4096 << 8;
        case FIRE: return 0x10 | 4096 << 5;
        default: return 0;
        }
    }

    static boolean isKeyDown(int action) {
        // pressedKeys is the mask that clearKeys zeroes; isKeyHeld reads keySnapshot instead.
        return (GameScreen.pressedKeys & keyBits(action)) != 0;
    }

    static boolean isKeyHeld(int action) {
        return (GameScreen.keySnapshot & keyBits(action)) != 0;
    }

    static void clearKeys() {
        GameScreen.pressedKeys = 0;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static int displayWidth() {
        return canvas.getWidth();
    }

    static void flushFrame() {
        canvas.repaint();
    }

    static void requestUrl(String url) {
        try {
            // Any failure of platformRequest is ignored.
            BoxALMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    static void notifyExit() {
        BoxALMidlet.instance.notifyDestroyed();
    }

    // opens the record store with at least count records
    static void initSaveSlot(int count) {
        try {
            store = RecordStore.openRecordStore("TopTrumps", true);
            while (store.getNumRecords() < count) store.addRecord(null, 0, 0);
        } catch (Exception e) {
            store = null;
        }
    }

    static byte[] readRecord(int n) {
        try {
            // Record ids start at 1, so slot n is record n + 1; slot 0, for example, is record 1.
            return store.getRecord(n + 1);
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int n, byte[] data) {
        try {
            // The whole array replaces the record; null data or a missing store is swallowed by
            // the catch.
            store.setRecord(n + 1, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    // restarts the frame clock and the keys after a wait (loading, hiding)
    static void resetPlayback() {
        // lastFrameTime is set to trail the clock by pausedTotal, and keys pressed during the wait
        // are dropped.
        GameScreen.lastFrameTime = currentTime() - GameScreen.pausedTotal;
        clearKeys();
    }
}
