/*
 * Checks launch, menu selection, menu numbers, texts and the saved sound setting through the
 * running game. The name order fixes the sequence, and one MIDlet started once serves every test,
 * so each test starts from the menu the previous one left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start and the menus, played through the real MIDlet; each test begins and ends at the
// main menu, the last one leaves the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        // The en-GB locale matches English, so no language list appears and the expected strings
        // are the English ones.
        Phone.start("en-GB");
    }

    @Test
    public void a_startShowsSplashesThenTheSoundPromptThenTheMainMenu() throws Exception {
        // Menu 21 is the sound prompt, shown once the three splashes are done.
        Phone.waitForMenu(21);
        assertTrue(GameScreen.splashDone);
        assertEquals(3, GameScreen.splashCount);
        assertEquals(7, GameScreen.iconA);
        assertEquals(6, GameScreen.iconB);
        // The left soft key answers yes. Sound goes to setting 2, and the icons change from 7 and
        // 6 to 1 and 2.
        Phone.leftSoftKey();
        Phone.waitForMenu(1);
        assertEquals(2, GameScreen.soundSetting);
        assertEquals(1, GameScreen.iconA);
        assertEquals(2, GameScreen.iconB);
        String[] items = { "classic game", "challenge game", "options", "help", "about", "more games", "exit" };
        assertEquals(items.length, BoardScreen.itemCount);
        for (int i = 0; i < items.length; i++) assertEquals(items[i], Phone.line(i));

        // laid out again at a new first paint, the menu keeps its seven items
        java.lang.reflect.Field firstPaint = GameScreen.class.getDeclaredField("firstPaint");
        firstPaint.setAccessible(true);
        // The receiver is null because the field is static.
        firstPaint.setBoolean(null, true);
        Phone.frames(3);
        assertEquals(items.length, BoardScreen.itemCount);
    }

    @Test
    public void b_mainMenuMovesWithWrapAroundAndOpensItems() {
        // The seven items wrap. From 1, two UP presses reach 0 and then 6. KEY_NUM8 moves down
        // like DOWN, so 6 wraps to 0, and KEY_NUM2 moves up, so 0 goes to 6 and then 5.
        Phone.action(Canvas.DOWN);
        assertEquals(1, BoardScreen.selected);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(6, BoardScreen.selected);
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(0, BoardScreen.selected);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(5, BoardScreen.selected);

        // KEY_NUM5 opens item 5, more games, as menu 24; the right soft key backs out to menu 1.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForMenu(24);
        Phone.rightSoftKey();
        Phone.waitForMenu(1);

        // On the main menu the right soft key opens menu 20, the exit prompt, and a second right
        // soft key declines it.
        Phone.rightSoftKey();
        Phone.waitForMenu(20);
        Phone.rightSoftKey();
        Phone.waitForMenu(1);

        // a tap selects an item, a second tap opens it
        while (BoardScreen.selected != 0) Phone.action(Canvas.DOWN);
        // Row 2 must be on screen for its rectangle plus baseY to give a position that lands on
        // it.
        assertEquals(0, BoardScreen.firstVisible);
        int y = BoardScreen.lineRects.get(2)[1] + BoardScreen.baseY;
        Phone.tap(120, y);
        assertEquals(2, BoardScreen.selected);
        // A second tap on the already selected row opens the options, menu 3.
        Phone.tap(120, y);
        Phone.waitForMenu(3);
        Phone.rightSoftKey();
        Phone.waitForMenu(1);
    }

    @Test
    public void c_optionsCycleTheSoundAndSaveIt() {
        Phone.waitForMenu(1);
        Phone.open(2, 3);
        assertEquals("sound: effects and music", Phone.choice());
        // Sound cycles through three settings with wrap-around. RIGHT goes 2, 0, 1 and LEFT goes
        // back 1, 0, 2, and each change is written at once to byte 1 of slot 0.
        Phone.action(Canvas.RIGHT);
        assertEquals(0, GameScreen.soundSetting);
        assertEquals("sound: off", Phone.choice());
        assertEquals(0, SpriteFormat.readRecord(0)[1]);
        Phone.action(Canvas.RIGHT);
        assertEquals(1, GameScreen.soundSetting);
        assertEquals(1, SpriteFormat.readRecord(0)[1]);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.LEFT);
        assertEquals(2, GameScreen.soundSetting);
        assertEquals(2, SpriteFormat.readRecord(0)[1]);
        Phone.rightSoftKey();
        Phone.waitForMenu(1);
    }

    @Test
    public void d_helpShowsFourTopicsThatScroll() {
        Phone.open(3, 5);
        assertEquals(4, BoardScreen.itemCount);
        // Each help topic opens its own menu: topic i gives pages[i].
        int[] pages = { 17, 18, 30, 31 };
        for (int i = 0; i < pages.length; i++) {
            Phone.open(i, pages[i]);
            assertTrue(BoardScreen.fixedCount > 1);
            // the challenge rules are longer than the screen
            assertEquals(i == 1, BoardScreen.scrollable);
            if (BoardScreen.scrollable) {
                Phone.action(Canvas.DOWN);
                // One press moves the scroll by one step, and UP returns it.
                assertEquals(1, BoardScreen.scrollIndex);
                Phone.action(Canvas.UP);
                assertEquals(0, BoardScreen.scrollIndex);
            }
            Phone.rightSoftKey();
            Phone.waitForMenu(5);
        }
        Phone.rightSoftKey();
        Phone.waitForMenu(1);
    }

    @Test
    public void e_aboutShowsTheNameAndVersionFromTheJad() {
        Phone.open(4, 6);
        assertEquals("top trumps space", Phone.line(0).toLowerCase());
        // The expected name and version are those in the JAD the tests run with.
        assertEquals("1.0.0", Phone.line(1));
        Phone.rightSoftKey();
        Phone.waitForMenu(1);
    }

    @Test
    public void f_exitShowsTheClosingLogoAndEndsTheMidlet() {
        Phone.rightSoftKey();
        Phone.waitForMenu(20);
        Phone.leftSoftKey();
        // The left soft key confirms the exit, which reaches state 1 with icon 20 shown.
        Phone.waitForState(1);
        assertEquals(20, GameScreen.iconA);
        // After a wait past the closing logo, frameCount standing still over the next 500 ms shows
        // that the loop has stopped.
        Phone.sleep(4500);
        int frame = GameScreen.frameCount;
        Phone.sleep(500);
        assertEquals(frame, GameScreen.frameCount);
    }
}
