import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The classic match against the phone, played through the real MIDlet, then its rules.
// Cards: 1 Venus, 2 Earth, 4 Jupiter, 7 Neptune, 11 the Moon, 12 Io, 13 Europa, 19 Phobos.
// Categories: 0 diameter, 1 distance from the Sun, 4 moons, 5 temperature.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicMatchTest {

    /**
     * The MIDlet starts once for the whole class. Tests run in name order, and b carries on from
     * the game-over menu that a leaves.
     */
    @BeforeClass
    public static void start() {
        Phone.startAtMainMenu();
    }

    static Screen match() {
        return GameScreen.matchScreen;
    }

    static void startMatch(int item) {
        BoardScreen.selected = item;
        Phone.action(Canvas.FIRE);
        Phone.waitForState(9);
        waitForTurn();
    }

    // the player's turn to choose, or the phone's
    static void waitForTurn() {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Screen s = match();
                // The screen and its engine may still be null just after state 9, so both are
                // checked before mode is read.
                return s != null && s.engine != null && (s.mode == 2 && s.engineState == 1 || s.mode == 3 && s.engineState == 2);
            }
        });
    }

    static void waitForPlayersTurn() {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // There is no null check here, unlike waitForTurn, so call this only once a match
                // screen exists.
                return match().mode == 2 && match().engineState == 1;
            }
        });
        // Twenty more frames pass after the turn comes round, before any key is sent.
        Phone.frames(20);
    }

    @Test
    public void a_classicMatchBrowseTheCardChooseAndWin() {
        startMatch(0);
        // Venus beats Phobos on what the phone would choose (temperature), and on diameter
        Recorder.rig(GameScreen.scene, new int[] { 1, 2 }, new int[] { 19, 11 });
        // If the phone chooses first it takes temperature; otherwise FIRE plays row 0, diameter.
        // Venus beats Phobos on both, so either way the player ends holding three cards.
        if (match().engineState == 2) {
            waitForPlayersTurn();
        } else {
            waitForPlayersTurn();
            Phone.action(Canvas.FIRE);
            waitForTurn();
            waitForPlayersTurn();
        }
        GameScreen2 screen = (GameScreen2) match();
        assertEquals(3, screen.cardCount());
        assertEquals(2, screen.states[0]);

        // up and down move through the categories, the list scrolls past five rows
        for (int i = 0; i < 5; i++) Phone.action(Canvas.DOWN);
        // Pointer 5 is the sixth row, and five rows fit, so the top of the list moves from 0 to 1.
        assertEquals(5, Phone.field(screen, "pointer"));
        assertEquals(1, Phone.field(screen, "listTop"));
        Phone.action(Canvas.UP);
        assertEquals(4, Phone.field(screen, "pointer"));

        // right turns the card to its description, which scrolls; left turns it back
        Phone.action(Canvas.RIGHT);
        assertEquals(0, Phone.field(screen, "home"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.field(screen, "drawPos"));
        Phone.action(Canvas.UP);
        assertEquals(0, Phone.field(screen, "drawPos"));
        Phone.action(Canvas.LEFT);
        assertEquals(1, Phone.field(screen, "home"));

        // a tap on another row selects it; a tap on the selected row picks it
        Phone.tap(100, 48 + 163 + 15 * 2 + 5);
        assertEquals(3, Phone.field(screen, "pointer"));
        for (int i = 0; i < 3; i++) Phone.action(Canvas.UP);
        assertEquals(0, Phone.field(screen, "pointer"));
        Phone.frames(20);
        // Pointer 0 is now the top row, so y = 48 + 163 + 5 = 216 taps the selected row and plays
        // diameter.
        Phone.tap(100, 48 + 163 + 5);

        // Earth beats the Moon on diameter: the phone has no cards left
        Phone.waitForState(12);
        // The message is 88 when the player takes the last card; the next test expects 89 when the
        // phone does.
        assertEquals(88, GameScreen2.primaryMsg);
        Phone.waitForMenu(9);
        assertEquals("play again", Phone.line(0));
        assertEquals("quit", Phone.line(1));
    }

    @Test
    public void b_gameOverPlayAgainDealsAnewAndQuitAsks() {
        Phone.action(Canvas.FIRE);
        Phone.waitForState(9);
        waitForTurn();
        assertEquals(10, GameScreen.scene.sizes[0]);
        assertEquals(10, GameScreen.scene.sizes[1]);
        assertEquals(126, Screen.stateData[0]);

        // the phone takes the last cards this time
        Recorder.rig(GameScreen.scene, new int[] { 19 }, new int[] { 1 });
        // On the player's turn FIRE plays diameter, where Phobos loses to Venus; on the phone's
        // turn the phone chooses.
        if (match().engineState == 1) {
            waitForPlayersTurn();
            Phone.action(Canvas.FIRE);
        }
        Phone.waitForState(12);
        assertEquals(89, GameScreen2.primaryMsg);
        assertEquals(127, ((GameScreen2) match()).states[0]);
        assertEquals(0, Screen.stateData[10]);
        Phone.waitForMenu(9);
        // Quit asks first. The right soft key answers no and returns to the game-over menu; the
        // left answers yes and leads to the main menu.
        Phone.open(1, 13);
        Phone.rightSoftKey();
        Phone.waitForMenu(9);
        Phone.open(1, 13);
        Phone.leftSoftKey();
        Phone.waitForMenu(1);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void c_pauseResumesHelpsSetsOptionsAndQuits() {
        startMatch(0);
        Screen screen = match();
        Phone.rightSoftKey();
        Phone.waitForMenu(2);
        assertEquals(10, GameScreen.state);
        assertEquals("help", Phone.line(0));
        assertEquals("options", Phone.line(1));
        assertEquals("quit", Phone.line(2));
        // Backing out of the pause menu resumes the same screen object, not a new match.
        Phone.rightSoftKey();
        Phone.waitForState(9);
        assertSame(screen, match());

        Phone.rightSoftKey();
        Phone.waitForMenu(2);
        Phone.action(Canvas.FIRE);
        Phone.waitForMenu(5);
        Phone.rightSoftKey();
        Phone.waitForMenu(2);
        Phone.open(1, 4);
        // The sound setting wraps both ways: right takes 2 to 0, left takes 0 back to 2.
        Phone.action(Canvas.RIGHT);
        assertEquals(0, GameScreen.soundSetting);
        Phone.action(Canvas.LEFT);
        assertEquals(2, GameScreen.soundSetting);
        Phone.rightSoftKey();
        Phone.waitForMenu(2);
        Phone.rightSoftKey();
        Phone.waitForState(9);
        Phone.quitToMainMenu();
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void d_hidingTheMidletPausesUntilAKey() {
        startMatch(0);
        int mode = match().mode, round = GameScreen.scene.round;
        Phone.screen.hideNotify();
        assertEquals(1, GameScreen.paused);
        Phone.look();
        Phone.frames(5);
        assertEquals(mode, match().mode);
        // The key that ends the pause is used up by it, so the state and the round stay as they
        // were.
        Phone.action(Canvas.FIRE);
        assertEquals(0, GameScreen.paused);
        assertEquals(9, GameScreen.state);
        assertEquals(round, GameScreen.scene.round);
        Phone.quitToMainMenu();
    }

    // the rules, on the engine with a recording screen, while the game waits in its main menu

    @Test
    public void e_higherValueWinsBothCardsAndChoosesNext() {
        Recorder screen = new Recorder();
        GameState engine = screen.newEngine(1);
        Recorder.rig(engine, new int[] { 4, 2 }, new int[] { 19, 11 });
        // Player side, category 0: Jupiter beats Phobos, the player's side wins, and engine state
        // 1 follows.
        engine.play(0, 0, 0);
        assertEquals(0, screen.lastEvent[0]);
        assertEquals(3, screen.lastEvent[6]);
        assertEquals(1, screen.lastState);
        // The winner's next card stays on top, and the two played cards go under it: Earth,
        // Jupiter, Phobos.
        assertArrayEquals(new byte[] { 2, 4, 19, 127 }, java.util.Arrays.copyOf(screen.lastHand, 4));
        assertEquals(1, engine.sizes[1]);

        // the phone wins on distance from the Sun: Neptune (4495 million km) beats Earth (150)
        Recorder.rig(engine, new int[] { 2, 4 }, new int[] { 7, 11 });
        // The phone wins and takes both cards: its hand becomes the Moon, Neptune and Earth (3),
        // and the player keeps only Jupiter (1).
        engine.play(0, 1, 0);
        assertEquals(1, screen.lastEvent[0]);
        assertEquals(2, screen.lastState);
        assertEquals(1, engine.sizes[0]);
        assertEquals(3, engine.sizes[1]);
        // The rules tests run beside the live MIDlet, so each one clears matchScreen and leaves no
        // Recorder behind.
        GameScreen.matchScreen = null;
    }

    @Test
    public void f_aDrawLeavesTheCardsForTheNextWinner() {
        Recorder screen = new Recorder();
        GameState engine = screen.newEngine(1);
        // Io and Europa are both 778 million km from the Sun
        Recorder.rig(engine, new int[] { 12, 4 }, new int[] { 13, 19, 11 });
        engine.turn = 1;
        // The draw puts both cards on the pile (2), leaving the player with Jupiter and the phone
        // with Phobos and the Moon.
        engine.play(1, 1, 0);
        assertEquals(2, screen.lastEvent[0]);
        assertEquals(2, screen.lastState);
        assertEquals(1, engine.sizes[0]);
        assertEquals(2, engine.sizes[1]);
        assertEquals(2, engine.pileSize);
        // Jupiter beats Phobos on diameter: 2 played plus 2 from the pile gives the player 4 cards
        // and empties the pile.
        engine.play(1, 0, 0);
        assertEquals(0, screen.lastEvent[0]);
        assertEquals(1, screen.lastState);
        assertEquals(4, engine.sizes[0]);
        assertEquals(0, engine.pileSize);

        // Io and the Moon have no moons: a draw, and the phone has no cards left to win
        engine.play(0, 4, 0);
        assertEquals(0, screen.lastEvent[0]);
        assertEquals(3, screen.lastState);
        GameScreen.matchScreen = null;
    }

    @Test
    public void g_thePhoneChoosesItsStrongestCategory() {
        Recorder screen = new Recorder();
        GameState engine = screen.newEngine(1);
        Recorder.rig(engine, new int[] { 4 }, new int[] { 19 });
        // The phone's choice follows its own top card: Phobos gives temperature, Jupiter gives
        // diameter.
        assertEquals(5, engine.phoneCategory());
        Recorder.rig(engine, new int[] { 19 }, new int[] { 4 });
        assertEquals(0, engine.phoneCategory());
        GameScreen.matchScreen = null;
    }

    @Test
    public void h_aBlankLineBetweenTwoCardsOfThePackIsPassedOver() throws Exception {
        String pack = SpriteFormat.decode(SpriteFormat.readAll("/TTPACK"));
        int venus = pack.indexOf("\nVenus;");
        java.lang.reflect.Constructor<Counter> read = Counter.class.getDeclaredConstructor(String.class);
        read.setAccessible(true);
        // An extra newline before Venus leaves an empty line between the first card and Venus. The
        // count stays 20, and the indexes of later cards do not shift.
        Counter.current = read.newInstance(pack.substring(0, venus) + "\n" + pack.substring(venus));
        assertEquals(20, Counter.count());
        assertEquals("Venus", Counter.getLabel(1));
        assertEquals("Phobos", Counter.getLabel(19));
        assertEquals(-40, Counter.getValue(19, 5));
        // Counter.current was replaced through a private constructor, so reset runs before the
        // test ends.
        Counter.reset();
    }
}
