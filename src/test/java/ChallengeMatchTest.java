import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The challenge match, played through the real MIDlet, then its rules. Actions: 1 Top Trump,
// 2 Double Trump, 3 Higher or Lower, 4 Steal, 5 Bonus, 6 Blind Trump; state = action * 10 + 1
// for the player, + 2 for the phone. Cards: 4 Jupiter, 12 Io, 13 Europa, 19 Phobos.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeMatchTest {

    // where the spinner lands for each action
    static final int[] SEGMENT = { -1, 0, 2, 4, 1, 5, 3 };

    @BeforeClass
    public static void start() {
        // Waits until the match screen exists and has reached mode 9, where every test begins.
        Phone.startAtMainMenu();
        BoardScreen.selected = 1;
        Phone.action(Canvas.FIRE);
        Phone.waitForState(9);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return match() != null && match().mode == 9;
            }
        });
    }

    static Screen match() {
        return GameScreen.matchScreen;
    }

    static void waitForMode(final int mode) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return match().mode == mode;
            }
        });
    }

    // the higher or lower steps: 12 the first guess, 14 the second
    static void waitForStep(final int step) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return match().step == step;
            }
        });
        // Waits 30 frames more before the next key.
        Phone.frames(30);
    }

    // deals anew, while the MIDlet is hidden, until the first turn is this side's action
    static void deal(int side, int action) {
        Phone.screen.hideNotify();
        Phone.frames(2);
        do {
            // Each deal sends its event to the screen; only the last deal counts. deal also resets
            // the tokens.
            GameScreen.scene.deal();
        } while (GameScreen.scene.turn != side || GameScreen.scene.action != action);
        Phone.action(Canvas.FIRE);
        // e.g. side 0 and action 3 give state 31.
        assertEquals(action * 10 + 1 + side, match().engineState);
    }

    // the stacks, then the spinner, which lands on the turn's action
    static void spin() {
        int state = match().engineState;
        waitForMode(10);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return match().mode == 11 || match().mode == 3;
            }
        });
        // The spinner must stop on the action's segment, e.g. state 41 stops on segment 1.
        assertEquals(SEGMENT[state / 10], Phone.field(match(), "animFrame"));
        // The player's turn goes on to mode 11, the phone's to mode 3.
        assertEquals(state % 10 == 1 ? 11 : 3, match().mode);
    }

    // the result of the action: who won it, the action, the tokens won, then the stacks
    // (a winner or a won count of -1: either)
    static void result(int winner, int action, int won) {
        waitForMode(12);
        // primaryMsg is 112 when the player wins, 113 when the phone wins.
        if (winner >= 0) assertEquals(winner == 0 ? 112 : 113, GameScreen2.primaryMsg);
        // secondaryMsg is indexed by action.
        assertEquals(new int[] { 0, 68, 70, 72, 69, 73, 71 }[action], GameScreen2.secondaryMsg);
        // statusMsg is 102 plus the tokens won, e.g. 104 for two.
        if (won >= 0) assertEquals(102 + won, GameScreen2.statusMsg);
        waitForMode(9);
        // Back in mode 9, the screen's counts must match the engine's tokens.
        assertEquals(GameScreen.scene.tokens[0], match().leftCount);
        assertEquals(GameScreen.scene.tokens[1], match().rightCount);
    }

    @Test
    public void a_topTrumpAndDoubleTrumpCompareTheTopCards() {
        for (int action = 1; action <= 2; action++) {
            deal(0, action);
            // Jupiter and Io for the player, Phobos and Europa for the phone.
            Recorder.rig(GameScreen.scene, new int[] { 4, 12 }, new int[] { 19, 13 });
            spin();
            Phone.action(Canvas.FIRE);
            result(0, action, action);
            // The player won, so the phone plays next: the state ends in 2.
            assertEquals(2, match().engineState % 10);
        }
    }

    @Test
    public void b_blindTrumpHidesTheValuesUntilChosen() {
        deal(0, 6);
        Recorder.rig(GameScreen.scene, new int[] { 19, 12 }, new int[] { 4, 13 });
        spin();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return match().subStep == 2;
            }
        });
        assertEquals(0, Phone.field(match(), "modeLocked"));
        Phone.action(Canvas.FIRE);
        // The phone's Jupiter beats the player's Phobos, and the phone wins one token.
        result(1, 6, 1);
    }

    @Test
    public void c_higherOrLowerWinsATokenForEachRightGuess() {
        deal(0, 3);
        // diameter: Phobos, then Jupiter (higher: right), then Io (higher: wrong)
        Recorder.rig(GameScreen.scene, new int[] { 19, 4, 12 }, new int[] { 13 });
        // The screen's hand is made to match the rigged stack.
        System.arraycopy(new byte[] { 19, 4, 12 }, 0, match().states, 0, 3);
        spin();
        Phone.action(Canvas.FIRE);
        waitForStep(12);
        Phone.action(Canvas.FIRE);
        waitForStep(14);
        Phone.action(Canvas.FIRE);
        // One right guess, then a wrong one: one token, and the player wins the turn.
        result(0, 3, 1);

        // Jupiter, then Io (higher: wrong): no token, and the phone wins the turn
        deal(0, 3);
        Recorder.rig(GameScreen.scene, new int[] { 4, 12 }, new int[] { 13 });
        System.arraycopy(new byte[] { 4, 12 }, 0, match().states, 0, 2);
        spin();
        Phone.action(Canvas.FIRE);
        waitForStep(12);
        Phone.action(Canvas.FIRE);
        // The first guess is wrong: no token, and the phone wins the turn.
        result(1, 3, 0);
    }

    @Test
    public void d_stealTakesATokenOrFindsNothingAndBonusGivesTwo() {
        deal(0, 4);
        spin();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameScreen2.statusMsg == 105;
            }
        });
        // The phone holds no tokens after the deal, so nothing is taken and the phone wins the
        // turn.
        result(1, 4, 0);

        deal(0, 4);
        // Set after deal, which resets the tokens, on the engine and the screen alike.
        GameScreen.scene.tokens[1] = 2;
        match().rightCount = 2;
        spin();
        result(0, 4, 1);
        // The stolen token comes off the phone's count.
        assertEquals(1, GameScreen.scene.tokens[1]);

        deal(0, 5);
        spin();
        result(0, 5, 2);
    }

    @Test
    public void e_thePhonePlaysItsActionAfterShowingIt() {
        for (int action = 1; action <= 6; action++) {
            deal(1, action);
            // Gives the phone's Steal a token to take.
            GameScreen.scene.tokens[0] = 1;
            match().leftCount = 1;
            spin();
            // The phone's category is its own choice, so only the action is checked.
            result(-1, action, -1);
        }
    }

    @Test
    public void f_aDrawPlaysTheActionAgainOnTheSameCategory() {
        deal(0, 1);
        // Io and Europa are both 778 million km from the Sun
        Recorder.rig(GameScreen.scene, new int[] { 12, 4 }, new int[] { 13, 19 });
        spin();
        // DOWN moves to the second category, where Io and Europa are equal.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        waitForMode(8);
        waitForMode(11);
        // Winner 2 is a draw. State 11 means the same action, the player still to play.
        assertEquals(2, Screen.stateData[0]);
        assertEquals(11, match().engineState);
        Phone.frames(5);
        // The pointer stays on the drawn category.
        assertEquals(1, Phone.field(match(), "pointer"));
        Phone.action(Canvas.FIRE);
        result(0, 1, 1);
    }

    @Test
    public void g_nineTokensWinThenPlayAgainStartsANewChallenge() {
        deal(0, 5);
        // 8 tokens plus Bonus's 2 reach the cap: the total becomes 9, not 10.
        GameScreen.scene.tokens[0] = 8;
        match().leftCount = 8;
        spin();
        Phone.waitForState(12);
        assertEquals(88, GameScreen2.primaryMsg);
        assertEquals(9, GameScreen.scene.tokens[0]);
        Phone.waitForMenu(9);
        Phone.action(Canvas.FIRE);
        Phone.waitForState(9);
        waitForMode(9);
        assertEquals(2, GameState.mode);
        assertEquals(0, GameScreen.scene.tokens[0]);
        // The new deal's event has winner 126.
        assertEquals(126, Screen.stateData[0]);
        Phone.quitToMainMenu();
    }

    // the rules, on the engine with a recording screen, while the game waits in its main menu

    static GameState engine(Recorder screen, int side, int action) {
        GameState engine = screen.newEngine(2);
        engine.turn = side;
        engine.action = action;
        return engine;
    }

    @Test
    public void j_aDrawRepeatsTheActionAndThePhoneKeepsTheCategory() {
        Recorder screen = new Recorder();
        // The phone's turn, with Double Trump.
        GameState engine = engine(screen, 1, 2);
        Recorder.rig(engine, new int[] { 12, 4 }, new int[] { 13, 19 });
        engine.play(1, 1, 0);
        assertEquals(2, screen.lastEvent[0]);
        assertEquals(0, screen.lastEvent[9]);
        // State 22: the phone plays Double Trump again.
        assertEquals(22, screen.lastState);
        assertEquals(1, engine.drawnCategory);
        // Both stacks rotated even on the draw, so Phobos is now the phone's top card.
        assertEquals(19, engine.stacks[1][0]);
        // Leaves no match screen behind for the next test.
        GameScreen.matchScreen = null;
    }

    @Test
    public void k_thePhonesHigherOrLowerGuesses() {
        Recorder screen = new Recorder();
        GameState engine = engine(screen, 1, 3);
        // Phobos is strongest on temperature (-40 °C), high in the pack: it says lower twice,
        // right for Jupiter (-110) and then Io (-143)
        Recorder.rig(engine, new int[] { 4 }, new int[] { 19, 4, 12 });
        assertEquals(5, engine.phoneCategory());
        assertEquals(2, engine.phoneGuesses());
        // Mercury (167) is not lower: it stops there
        Recorder.rig(engine, new int[] { 4 }, new int[] { 19, 0, 12 });
        assertEquals(0, engine.phoneGuesses());
        GameScreen.matchScreen = null;
    }

    @Test
    public void l_nineTokensEndTheMatchAndNoMore() {
        Recorder screen = new Recorder();
        GameState engine = engine(screen, 0, 2);
        Recorder.rig(engine, new int[] { 4, 12 }, new int[] { 19, 13 });
        engine.tokens[0] = 8;
        // Double Trump would win 2 tokens, but the cap allows only 1.
        engine.play(0, 0, 0);
        assertEquals(9, engine.tokens[0]);
        assertEquals(1, screen.lastEvent[7]);
        assertEquals(7, screen.lastState);
        // Byte 10 is no longer 127 once the match is over.
        assertTrue(screen.lastEvent[10] != 127);
        GameScreen.matchScreen = null;
    }
}
