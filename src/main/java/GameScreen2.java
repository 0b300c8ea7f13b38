/*
 * Runs one screen of a two-sided card game. The public enterState takes event codes and card
 * states from the engine and picks a display mode. On each call, tick advances that mode's
 * animations and staged sequences and then reads input for the current engineState, and drawFrame
 * paints the mode. Sixteen actors in actorY hold positions, targets, velocities and frame
 * counters: the setActor* and startSlide* methods start their motions, updateActor steps them, and
 * hasWaited uses their counters as timers for runIntro, runQuestion, runTurn, runRound and
 * runFinale. A confirmed choice is written to the engine through data_buffer, after which the
 * screen waits in mode 4. Every layout lookup goes through frameOffsets, so setLayout(2) must have
 * run before countVisibleRows or any drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Adds per-screen animation and input state to the fields inherited from Screen, such as mode,
 * engineState, step, subStep, the two token counts and data_buffer. Fields marked static, like
 * phase, frameCounter and the picture cache, are shared by every instance.
 */
public final class GameScreen2 extends Screen
{
    // motion modes stored in slot [10] of an actor
    private static final int ANIM_MODE_LINEAR = 0;
    /**
     * Value 2 selects velocity-and-acceleration motion. A slot [10] holding anything other than 0
     * or 2 leaves the actor where it is, while its frame counter keeps running.
     */
    private static final int ANIM_MODE_PHYSICS = 2;

    /**
     * Grows by 50 on every tick.
     */
    private long totalTime = 0L;
    /**
     * Passed to drawBackdropLayer as both the position and the offset for layer 7, so the backdrop
     * is drawn at (0,0) as long as both stay 0.
     */
    private int[] scrollOffset = {0, 0};
    /**
     * Ticks copied into coolDown after the intro. tick lowers coolDown by one per call, so mode 6
     * lasts 40 ticks before it moves on to mode 2 or 3.
     */
    public static int LOCKED_DELAY = 40;
    /**
     * Counts ticks since init. It picks the cursor sprite frame, which changes every 4 ticks
     * through (frameCounter >> 2) % 4, and it scrolls the three background bands.
     */
    private static int frameCounter = 0;
    public int coolDown = 0;
    /**
     * Stage of runIntro and of the mode-10 spinner. setMode resets it to 0, and drawResult reads
     * it to choose what to paint, so tick and drawFrame follow the same value.
     */
    private static int phase;
    /**
     * Engine state before the last change. Mode 4 draws according to it, because setMode has
     * replaced engineState with 120.
     */
    private int previousState;
    /**
     * Set when state 3 arrives; when the intro finishes, it sends mode 5 on to mode 7 instead of
     * mode 6.
     */
    private boolean lastRound;
    /**
     * Outcome of the last check made in setStep 13 or 15; step 16 shows status 83 or 84 from it.
     */
    private boolean answerCorrect;
    /**
     * Correct answers in the current question round. It is reset at step 10 and sent in
     * data_buffer[2] at step 16.
     */
    private int correctCount;
    /**
     * Focused answer button. 0 is actor 13 (message 100), which is right when the next value is
     * not lower; 1 is actor 14 (message 101), which is right when the next value is not higher.
     */
    private int focusIndex;
    /**
     * Answers given this round. drawFrame uses it to index states, so after an answer the board
     * can show states[1].
     */
    private int attemptCount;
    /**
     * Right-hand x of each answer box, as returned by drawMessage during the last paint.
     * handleChoice uses it for touch tests, so the hit area follows the drawn box one paint later.
     */
    private int[] hitBoxX = new int[2];
    /**
     * Where the token marker is drawn during the question. An x of -999 hides it, and in subStep 2
     * it follows actor 12 so the marker rides on the flying token.
     */
    private int[] cursorPos = new int[2];
    /**
     * Selected row's value with a space on each side, shown in a framed box at step 11.
     */
    private String scoreText;
    /**
     * Raised by the last phase of runIntro; tick polls it to leave modes 5 and 8.
     */
    private boolean introDone;
    /**
     * Rows visible in the list at once: 1 to 5, or 0 when SpriteCache.actors is null. It is fixed
     * at init from countVisibleRows.
     */
    private int trackCount;
    /**
     * Passed to drawBoard as showTitle in state 61. Row values are hidden from the moment
     * runFinale clears it until a choice is confirmed.
     */
    private boolean modeLocked;
    /**
     * True while the board shows the row list, false while it shows the scrolling description.
     * Only the list view accepts a confirm.
     */
    private boolean home;
    /**
     * Raised while this side waits for the other side to act. enterState clears it on every event.
     */
    public static boolean phoneMoveShown;
    /**
     * Selected list row, kept in 0 .. Counter.size() - 1 by the wrap-around in handleInput.
     */
    private int pointer = 0;
    /**
     * Current y of the gliding row cursor. -1 makes the next drawBoard place it on the selected
     * row at once instead of gliding.
     */
    private int cursorY;
    /**
     * Left x of cursor sprite 11, set only when that sprite is drawn. checkConfirm skips the touch
     * test while it is -1.
     */
    private int cursorX;
    /**
     * First visible list row; listPivot is the last, inclusive. handleInput keeps listPivot -
     * listTop + 1 equal to trackCount as the pointer moves.
     */
    private int listTop;
    private int listPivot;
    /**
     * Wrapped long label, rebuilt by loadWrappedText on every paint of the description view.
     * descriptionLines is its line count at that width and bounds drawPos.
     */
    private static byte[] descriptionText;
    private static int descriptionLines;
    /**
     * Tracks a press that began inside the list. pressY is where it began, and on release the
     * movement decides between a tap (less than one row) and a drag.
     */
    private static boolean listPressed;
    private static int pressY;
    /**
     * First visible description line, from 0 to descriptionLines - trackCount.
     */
    private int drawPos;
    /**
     * Two-slot picture cache used by drawImageOrSprite. bufIdx holds each slot's picture (-1 for
     * none) and bufCur the slot to overwrite next, so the two most recent pictures stay loaded.
     */
    private static Image[] bufImages = new Image[2];
    private static Sprite[] bufSprites = new Sprite[2];
    private static int[] bufIdx = new int[2];
    private static int bufCur = 0;
    // per actor: [0,1] position, [2,3] target, [4,5] velocity, [6,7] acceleration,
    // [8] frame counter, [9] frame limit, [10] motion mode
    private int[][] actorY = new int[16][];
    /**
     * Spinner state for mode 10. spinCount counts steps, spinTimer counts down the ticks to the
     * next step, spinDelay is its reload value and grows to slow the spin, and spinTarget is the
     * frame to stop on, -1 until chosen.
     */
    private int spinCount;
    private int spinTimer;
    private int spinDelay;
    private int spinTarget;
    /**
     * Spinner frame 0 to 5 drawn by drawCursor; it keeps its last value after the spin ends.
     */
    private int animFrame;
    /**
     * Tick counts used with hasWaited. They are compared against an actor's frame counter, so a
     * wait only progresses while tick keeps stepping that actor.
     */
    private int resultWait = 100;
    private int longWait = 50;
    private int mediumWait = 25;
    private int shortWait = 10;
    /**
     * Text ids painted by drawFrame: primaryMsg rides on actor 3, secondaryMsg on actor 4,
     * promptMsg on actor 5 and statusMsg on actor 8. A negative id paints nothing, because
     * drawMessage returns -1 for it.
     */
    public static int primaryMsg;
    public static int secondaryMsg;
    public static int promptMsg;
    public static int statusMsg;
    /**
     * Layout table read by fixed index throughout the drawing and hit-test code; null until
     * setLayout(2) runs.
     */
    static short[] frameOffsets;
    /**
     * Values for layout 2. Entries are looked up by position only, so inserting or removing one
     * shifts every later lookup.
     */
    static short[] frameOffsetData = {
        33, 48, 10, 10, 151, 122, 5, 128, 0, 130,
        9, 145, 22, 146, 108, 146, 12, -2, 140, -2,
        16, 163, 0, 15, 210, 2, 225, 19, 182, 2,
        2, 2, 15, 19, 34, 2, 0, 32, 0, 54,
        0, 69, 0, 142, 0, 75, 0, 100, 52, 85,
        9, 6, 6, 43, 9, 97, 101, 44, 71, 7,
        70, 97, 18, 76, 43, 34, 92, 32, 117, 77,
        92, 120, 42, 118, 7, 242, 7, 53, 30, 10,
        18, 0, 46, 42, 148, 50, 0, 127, 91, 133,
        0, 0, 0, -1, 142, 0
    };

    /**
     * Gives each of the 16 actors its 11-slot array. All slots start at 0, so every actor begins
     * in linear mode with a target of (0,0).
     */
    public GameScreen2()
    {
        for(int i = 0; i < 16; i++)
            actorY[i] = new int[11];
    }

    /**
     * Resets the list, cursor, picture cache and touch state for a fresh start and recomputes
     * trackCount. enterState calls it only when event_code[0] is 126.
     */
    private void init()
    {
        focusIndex = 0;
        frameCounter = 0;
        pointer = 0;
        listTop = 0;
        cursorY = -1;
        cursorX = -1;
        // trackCount has to be known before listPivot, the last visible row, can be set from it.
        trackCount = countVisibleRows();
        listPivot = trackCount - 1;
        drawPos = 0;
        phase = 0;
        counter = 0;
        rightCount = 0;
        leftCount = 0;
        subStep = 0;
        rightCount = 0;
        leftCount = 0;
        introDone = false;
        // Emptying the cache makes drawImageOrSprite load the pictures again on the next paint.
        bufImages[0] = bufImages[1] = null;
        bufSprites[0] = bufSprites[1] = null;
        bufIdx[0] = bufIdx[1] = -1;
        bufCur = 0;
        listPressed = false;
        pressY = -1;
        lastRound = false;
        // The public enterState has already stored the new state in engineState by the time it
        // calls init.
        previousState = engineState;
        SpriteFormat.clearKeys();
        // Together with clearKeys above, this discards touch and key input gathered before the
        // reset.
        GameScreen.touchX = -1;
        GameScreen.touchY = -1;
    }

    /**
     * Only layout 2 installs a table. Layouts 0 and 1, and any other value, leave frameOffsets
     * unchanged, so it stays null if layout 2 is never chosen.
     */
    public static void setLayout(int layout)
    {
        switch(layout)
        {
            case 0:
                return;
            case 1:
                return;
            case 2:
                frameOffsets = frameOffsetData;
                break;
            default:
                break;
        }
    }

    // number of list rows that fit on the screen, at most 5
    private static int countVisibleRows()
    {
        // With no actors to measure, zero rows are reported.
        if(SpriteCache.actors == null)
            return 0;
        int count = 0;
        // Rows start at the list origin and are frameOffsets[23] tall each. Another row is counted
        // only while the next start is above endY and above listY. endY keeps room at the bottom
        // of the screen for a label line, a margin and one and a half rows; listY is the bottom of
        // board sprite 9.
        int startY = frameOffsets[1] + frameOffsets[21];
        int endY = GameScreen.screenHeight - SpriteCache.actors[GameScreen.labelFontIndex()].getHeight() - SpriteCache.offsets[10] - frameOffsets[23] * 3 / 2;
        int listY = frameOffsets[1] + SpriteCache.sprites[9].getHeight();
        // The do-while counts the first row unconditionally, so at least one row is shown on short
        // screens. Example with startY 40, rows 20 tall and endY 130 below listY: rows start at
        // 40, 60, 80, 100 and 120, the next start of 140 fails, and the result is 5.
        do
        {
            count++;
        } while((startY += frameOffsets[23]) < endY && startY < listY);
        // The cap keeps the list window at five rows even on tall screens.
        if(count > 5)
            count = 5;
        return count;
    }

    /**
     * Entry point for engine events. It copies the 11-byte event code into Screen.stateData and
     * the card states into states, reads the winner, the round and both token counts, then chooses
     * a display mode. event_code needs at least 11 bytes, and parameter, when given,
     * Counter.count() + 1.
     */
    public final void enterState(int state, byte[] event_code, byte[] parameter)
    {
        // Every event lowers the waiting flag; mode 3, runTurn and runRound raise it again.
        phoneMoveShown = false;
        previousState = engineState;
        engineState = state;
        for(int i = 0; i < 11; i++)
            Screen.stateData[i] = event_code[i];
        if(parameter != null)
        {
            // Copies one state per counter plus one extra, Counter.count() + 1 bytes in all.
            for(int i = 0; i < Counter.count() + 1; i++)
                states[i] = parameter[i];
        }
        modeLocked = true;
        home = true;
        attemptCount = 0;
        lastWinner = event_code[0];
        round = event_code[8];
        // The counts are swapped by side, so leftCount holds this side's slot. Side 0 takes
        // event_code[4] as leftCount, and any other side takes event_code[5].
        if(side == 0)
        {
            leftCount = event_code[4];
            rightCount = event_code[5];
        } else
        {
            leftCount = event_code[5];
            rightCount = event_code[4];
        }
        // myTurn is set only for states 1, 11, 21, 31, 41, 51 and 61. cardIndex and stateIndex
        // give each of these the same index as the even state after it, such as 12 or 42.
        myTurn = false;
        switch(state)
        {
        case 1:
        case 11:
        case 21:
        case 31:
        case 41:
        case 51:
        case 61:
            myTurn = true;
            break;

        // State 3 skips init and the 126 check. lastRound makes the intro of mode 5 end in mode 7.
        case 3:
            lastRound = true;
            enterState(5);
            return;

        // State 7 goes straight to the result display of mode 8, also skipping init.
        case 7:
            enterState(8);
            return;

        default:
            break;
        }
        // When event_code[0] is 126 no result sequence is played. The screen is reset and goes to
        // mode 2 for state 1, mode 3 for state 2, and mode 9 for any other state.
        if(lastWinner == 126)
        {
            init();
            if(myTurn)
            {
                if(state == 1)
                {
                    enterState(2);
                    return;
                }
                enterState(9);
                return;
            }
            if(state == 2)
            {
                enterState(3);
                return;
            }
            enterState(9);
            return;
        }
        // Otherwise the last result is shown first: stateData[6] equal to 3 plays the intro of
        // mode 5, and any other value goes to mode 8, whose tick branch reads stateData[6] again.
        if(Screen.stateData[6] == 3)
        {
            enterState(5);
            return;
        }
        enterState(8);
    }

    /**
     * Advances one actor by one tick and returns true when its motion is finished. The frame
     * counter [8] goes up before anything else, even past the limit, so hasWaited keeps working on
     * actors whose motion has stopped.
     */
    private boolean updateActor(int actor)
    {
        int as[] = actorY[actor];
        as[8]++;
        // A positive limit in [9] ends the motion once the counter passes it. Linear moves set [9]
        // to 0, so they end only on reaching the target.
        if(as[9] > 0 && as[8] > as[9])
            return true;
        switch(as[10])
        {
        case ANIM_MODE_LINEAR:
            // Each linear step halves the distance to a point one pixel beyond the target, so the
            // last pixel is still covered. From x 0 towards 100 the steps give 50, 75, 88, 94, 97
            // and 99, and 99 is within 1, so the move ends. An axis already on its target aims one
            // pixel short, and (target - 1 - pos) / 2 truncates to 0, so it stays put.
            int tX = as[2];
            int tY = as[3];
            tX += as[0] >= as[2] ? -1 : 1;
            tY += as[1] >= as[3] ? -1 : 1;
            as[0] += (tX - as[0]) / 2;
            as[1] += (tY - as[1]) / 2;
            if(Math.abs(as[0] - as[2]) <= 1 && Math.abs(as[1] - as[3]) <= 1)
                return true;
            return false;

        // Acceleration is added to velocity before velocity is added to position. With speed 10
        // and acceleration -5 the moves are 5, 0, -5, -10 and so on.
        case ANIM_MODE_PHYSICS:
            as[4] += as[6];
            as[5] += as[7];
            as[0] += as[4];
            as[1] += as[5];
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Called once per tick. It first advances the actors and staged sequences of the current mode,
     * then reads input for the current engineState. The second switch sees engineState after the
     * first switch may already have changed it through setMode.
     */
    public final void tick()
    {
        totalTime += 50L;
        frameCounter++;
        // coolDown counts down to 0 and stays there; mode 6 waits on it.
        if(coolDown > 0)
            coolDown--;
        switch(mode)
        {
        // Mode 0 only moves on to mode 1 at the first tick.
        case 0:
            enterState(1);
            break;

        case 1:
            updateActor(8);
            break;

        case 2:
            updateActor(0);
            updateActor(3);
            break;

        // Mode 3 keeps the waiting view moving. In states 42 and 52 it plays the other side's
        // token moves with the same runTurn and runRound used on this side's turn.
        case 3:
            updateActor(0);
            updateActor(3);
            updateActor(8);
            updateActor(9);
            updateActor(11);
            updateActor(10);
            if(engineState == 42)
                runTurn();
            if(engineState == 52)
            {
                runRound();
                break;
            }
            // Outside state 52 the waiting flag follows actor 3's counter: false for the first
            // longWait (50) ticks after actor 3 was last placed, then true.
            if(hasWaited(3, longWait))
            {
                phoneMoveShown = true;
                break;
            }
            phoneMoveShown = false;
            break;

        // Mode 4 moves the board out. Once actor 0 is more than one screen width right, actor 2
        // starts to move; beyond two widths, actor 8 gets a second step per tick.
        case 4:
            updateActor(3);
            updateActor(0);
            updateActor(8);
            if(actorY[0][0] > GameScreen.screenWidth)
                updateActor(2);
            if(actorY[0][0] > GameScreen.screenWidth * 2)
                updateActor(8);
            break;

        // Mode 5 plays runIntro. When it finishes, the last round ends in mode 7, and any other
        // round goes to mode 6 with coolDown loaded after setMode has run.
        case 5:
            runIntro();
            if(introDone)
            {
                if(lastRound)
                {
                    enterState(7);
                    break;
                }
                enterState(6);
                coolDown = LOCKED_DELAY;
            }
            break;

        // Mode 6 shows the score panel on actor 15 until coolDown runs out. It then hands over to
        // mode 2 on this side's turn or to mode 3 otherwise.
        case 6:
            updateActor(3);
            updateActor(4);
            updateActor(8);
            updateActor(15);
            if(coolDown == 0)
            {
                if(myTurn)
                {
                    enterState(2);
                    break;
                }
                enterState(3);
            }
            break;

        // Mode 7 is the end screen. Once actor 4 has counted shortWait (10) ticks, actor 8 is
        // stepped twice per tick.
        case 7:
            updateActor(3);
            updateActor(4);
            updateActor(5);
            updateActor(8);
            if(hasWaited(4, shortWait))
                updateActor(8);
            break;

        // Mode 8 shows the last result according to stateData[6]. Codes 21, 31 and 71 play the
        // intro first, codes 41, 51 and 61 go directly to message mode 12, and any other code
        // stays here.
        case 8:
            switch(Screen.stateData[6])
            {
            case 21:
            case 31:
            case 71:
                runIntro();
                if(introDone)
                {
                    // stateData[9] equal to 1 sends the finished intro on to mode 12. Only the
                    // other path continues the turn and loads the cooldown.
                    if(Screen.stateData[9] == 1)
                    {
                        enterState(12);
                    } else
                    {
                        if(myTurn)
                            enterState(11);
                        else
                            enterState(3);
                        coolDown = LOCKED_DELAY;
                    }
                }
                break;

            case 41:
            case 51:
            case 61:
                enterState(12);
                break;

            default:
                break;
            }
            break;

        // Mode 9 shows both stacks for longWait ticks of actor 3. It then goes to the spinner
        // (mode 10) when stateData[10] is 127, or to the end screen (mode 7) otherwise.
        case 9:
            updateActor(3);
            updateActor(4);
            updateActor(10);
            updateActor(11);
            if(hasWaited(3, longWait))
            {
                if(Screen.stateData[10] == 127)
                {
                    enterState(10);
                    break;
                }
                enterState(7);
            }
            break;

        case 10:
            updateActor(3);
            updateActor(4);
            updateActor(9);
            updateActor(10);
            switch(phase)
            {
            case 0:
                // spin the pointer, slowing down once the target is known
                spinTimer--;
                // The timer reloads from spinDelay, so a larger delay means more ticks per step;
                // spinCount % 6 turns the step count into one of six frames.
                if(spinTimer == 0)
                {
                    spinTimer = spinDelay;
                    spinCount++;
                }
                animFrame = spinCount % 6;
                // Once actor 9 has counted shortWait ticks, the stop frame is fixed from cardIndex
                // and the spin restarts at two ticks per step.
                if(hasWaited(9, shortWait) && spinTarget < 0)
                {
                    spinDelay = 2;
                    spinTarget = cardIndex();
                }
                // spinDelay grows by one for each tick spent on the target frame and nowhere else,
                // so it can only reach 12 while animFrame equals spinTarget, and the spinner
                // always stops on the target. Each pass roughly doubles the delay: 2 becomes 4,
                // then 8, and the third pass reaches 12 while still on the target.
                if(spinTarget >= 0 && animFrame == spinTarget)
                    spinDelay++;
                if(spinDelay >= 12)
                {
                    phase++;
                    // The two message actors fall away once the spinner has stopped.
                    startSlideDown(3);
                    startSlideDown(4);
                }
                break;

            case 1:
                // isActorDone(3) turns true after the 30-tick slide, and only then does the stage
                // message fly in.
                if(isActorDone(3))
                {
                    phase++;
                    // 68 + stateIndex() is the message id for the stage; for example, state 31
                    // gives index 4 and message 72.
                    primaryMsg = 68 + stateIndex();
                    setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
                }
                break;

            case 2:
                // setActorRightOf reset actor 3's counter, so this waits longWait ticks from the
                // start of the message's flight.
                if(hasWaited(3, longWait))
                {
                    if(myTurn)
                        enterState(11);
                    else
                        enterState(3);
                }
                break;

            default:
                break;
            }
            break;

        // Mode 11 is the active stage, and engineState picks the staged sequence to run. States 1,
        // 11 and 21 have none here; their input is read in the second switch.
        case 11:
            updateActor(3);
            updateActor(4);
            updateActor(5);
            updateActor(8);
            updateActor(9);
            updateActor(10);
            updateActor(11);
            updateActor(0);
            switch(engineState)
            {
            case 31:
                runQuestion();
                break;

            case 41:
                runTurn();
                break;

            case 51:
                runRound();
                break;

            case 61:
                runFinale();
                break;

            default:
                break;
            }
            break;

        case 12:
            updateActor(3);
            updateActor(4);
            updateActor(8);
            if(hasWaited(3, longWait))
                enterState(9);
            break;

        default:
            break;
        }
        // Input by engine state. States 2, 12, 22 and 120 only navigate, while 1, 11 and 21 can
        // also confirm a row.
        switch(engineState)
        {
        case 1:
        {
            boolean confirmed = checkConfirm();
            handleInput();
            // The row is sent only while mode 2 shows the board. The message carries this side and
            // the selected row, and the screen then waits in mode 4.
            if(mode == 2 && confirmed)
            {
                clearMessage();
                data_buffer[0] = side;
                data_buffer[1] = (byte) pointer;
                engine.write(data_buffer);
                enterState(4);
            }
            return;
        }

        case 2:
        case 12:
        case 22:
            handleInput();
            return;

        case 3:
            return;

        case 11:
        {
            boolean confirmed = checkConfirm();
            // When stateData[0] is 2, the row is fixed by the event's stateData[1] and local
            // navigation is skipped; a confirm still sends it.
            if(Screen.stateData[0] == 2)
                pointer = Screen.stateData[1];
            else
                handleInput();
            // Only mode 11 sends. In other modes a confirm is read, which clears the keys, and
            // nothing is written.
            if(mode == 11 && confirmed)
            {
                clearMessage();
                data_buffer[0] = side;
                data_buffer[1] = (byte) pointer;
                engine.write(data_buffer);
                enterState(4);
            }
            return;
        }

        // State 21 reads input exactly like state 11.
        case 21:
        {
            boolean confirmed = checkConfirm();
            if(Screen.stateData[0] == 2)
                pointer = Screen.stateData[1];
            else
                handleInput();
            if(mode == 11 && confirmed)
            {
                clearMessage();
                data_buffer[0] = side;
                data_buffer[1] = (byte) pointer;
                engine.write(data_buffer);
                enterState(4);
            }
            return;
        }

        // States 31 to 61 read their input inside runQuestion, runTurn, runRound and runFinale.
        case 31:
            return;

        case 41:
            return;

        case 51:
            return;

        case 61:
            return;

        // Engine state 120, set by mode 4, still lets the player browse the list or the
        // description while waiting.
        case 120:
            handleInput();
            break;

        default:
            break;
        }
    }

    /**
     * Announces this side to the engine with a first message whose byte [1] is 0 and byte [3] is
     * 1, then opens mode 1 with its status message. Keys are cleared first, so no earlier press is
     * read as a choice.
     */
    public final void begin()
    {
        SoundPlayer.play(3);
        SpriteFormat.clearKeys();
        clearMessage();
        data_buffer[0] = side;
        data_buffer[1] = 0;
        data_buffer[3] = 1;
        engine.write(data_buffer);
        enterState(1);
    }

    // both boards fly in, collide and the winner message is shown
    private void runIntro()
    {
        // Actor 15's counter serves as the intro clock: it grows by one per call, and most phases
        // reset it. hasWaited(15, n) therefore means n ticks into a phase; phases 0 to 6 wait 15,
        // 30, 20, 10, 30, 10 and 10 ticks.
        updateActor(15);
        updateActor(0);
        updateActor(1);
        updateActor(3);
        switch(phase)
        {
        case 0:
            setActorCoords(0, 0, 0);
            // The counter reads 1 on the first intro tick, because setMode zeroed it and
            // updateActor(15) ran above, so the sound plays once.
            if(actorY[15][8] == 1)
                SoundPlayer.play(7);
            if(hasWaited(15, 15))
            {
                actorY[15][8] = 0;
                phase++;
                return;
            }
            break;

        case 1:
            if(hasWaited(15, 30))
            {
                actorY[15][8] = 0;
                actorY[15][9] = 20;
                // The first board leaves to the left with its acceleration fixed at -5 instead of
                // the value startSlideLeft chose. The 20-tick limit on actor 15 is what drawResult
                // compares against to flash the screen near the end of phase 2.
                startSlideLeft(0);
                actorY[0][6] = -5;
                phase++;
                return;
            }
            break;

        case 2:
            if(hasWaited(15, 20))
            {
                actorY[15][8] = 0;
                phase++;
                return;
            }
            break;

        case 3:
            if(hasWaited(15, 10))
            {
                actorY[15][8] = 0;
                phase++;
                // Actor 1, the board drawn with the other side's value, arrives from the right at
                // the origin.
                setActorRightOf(1, 0, 0);
                SoundPlayer.play(11);
                return;
            }
            break;

        case 4:
            if(hasWaited(15, 30))
            {
                actorY[15][8] = 0;
                phase++;
                // The second board leaves to the right with its acceleration fixed at +5.
                startSlideRight(1);
                actorY[1][6] = 5;
                return;
            }
            break;

        case 5:
            if(hasWaited(15, 10))
            {
                actorY[15][8] = 0;
                phase++;
                return;
            }
            break;

        case 6:
            if(hasWaited(15, 10))
            {
                // Both boards are placed one and a half screen widths out and accelerate towards
                // each other from rest at 15 per tick for 40 ticks. On a 240-pixel screen actor 1
                // starts at 360 and after n ticks is at 360 - 15 n (n + 1) / 2; that first drops
                // below 0 at tick 7 (-60), when phase 7 plays the impact sound.
                int[] leftPos = {-(GameScreen.screenWidth * 3) / 2, 0};
                int[] rightPos = {GameScreen.screenWidth * 3 / 2, 0};
                setActorPos(0, leftPos);
                setActorPos(1, rightPos);
                setActorMotion(0, 15, 0, 0, 0, 40);
                setActorMotion(1, -15, 0, 0, 0, 40);
                // The message is 88 when event_code[0] matched this side, 90 when it was 2, and 89
                // otherwise.
                if(lastWinner == side)
                    primaryMsg = 88;
                else if(lastWinner == 2)
                    primaryMsg = 90;
                else
                    primaryMsg = 89;
                setActorBelow(3, centerMessageX(primaryMsg), frameOffsets[37]);
                phase++;
                SoundPlayer.play(11);
                return;
            }
            break;

        case 7:
            // Phase 7 has no timer; it ends as soon as actor 1 has crossed x 0.
            if(actorY[1][0] < 0)
            {
                actorY[15][8] = 0;
                phase++;
                SoundPlayer.play(7);
                return;
            }
            break;

        case 8:
            // Phase 8 does not reset the clock, which already reads at least 40 when phase 9
            // starts, so phase 9's 20-tick check passes on its first tick.
            if(hasWaited(15, 40))
            {
                if(lastWinner == side)
                    SoundPlayer.play(9);
                else
                    SoundPlayer.play(10);
                phase++;
                return;
            }
            break;

        case 9:
            if(hasWaited(15, 20))
                introDone = true;
            break;

        default:
            break;
        }
    }

    /**
     * Runs the question stage of state 31 as steps 10 to 16. Step 10 picks a row and 11 shows its
     * value. In 12 and 14 a button is chosen for whether the next card's value is higher or lower,
     * and setStep judges it. Steps 13 and 15 animate a correct answer, and 16 reports the result.
     */
    private void runQuestion()
    {
        // Actors 13 and 14 are the two answer buttons, stepped in every question step.
        updateActor(13);
        updateActor(14);
        switch(step)
        {
        case 10:
        {
            boolean confirmed = checkConfirm();
            handleInput();
            if(confirmed)
            {
                setStep(11);
                return;
            }
            break;
        }

        case 11:
            // Actor 5 carries the prompt placed at step 11, and its counter times the pause before
            // the buttons appear.
            if(hasWaited(5, longWait))
            {
                setStep(12);
                return;
            }
            break;

        case 12:
            // handleChoice is not called at all until actor 3 has counted mediumWait ticks, so no
            // key or touch is read before then.
            if(hasWaited(3, mediumWait) && handleChoice())
            {
                setStep(13);
                return;
            }
            break;

        case 13:
        // Steps 13 and 15 only animate a correct answer; setStep sends a wrong one straight to 16.
        // The sub-steps bring the board back, fly a token from the marker to the next free slot of
        // stack 10, then slide both out.
        case 15:
        {
            updateActor(12);
            switch(subStep)
            {
            // setStep reset actor 10's counter when it placed the stack, so sub-steps 0 and 1 end
            // mediumWait and longWait ticks after that.
            case 0:
                if(hasWaited(10, mediumWait))
                {
                    setActorLeftOf(0, 0, 0);
                    subStep++;
                }
                break;

            case 1:
                if(hasWaited(10, longWait))
                {
                    setActorPos(12, cursorPos);
                    // The token's target is slot leftCount on stack 10: scaleX gives the slot's x
                    // offset and frameOffsets[79] the token row's y offset.
                    setActorTarget(12, actorY[10][0] + scaleX(leftCount), actorY[10][1] + frameOffsets[79]);
                    subStep++;
                }
                break;

            case 2:
                // cursorPos follows the flying token, so drawFrame paints the marker sprite on it.
                cursorPos[0] = actorY[12][0];
                cursorPos[1] = actorY[12][1];
                if(hasWaited(12, longWait))
                {
                    startSlideLeft(10);
                    startSlideLeft(12);
                    // setStep(14) and setStep(16) leave subStep alone, so it ends at 3, which no
                    // case handles; setStep(15) sets it back to 0 for the next animation.
                    setStep(step + 1);
                    subStep++;
                }
                break;

            default:
                break;
            }
            return;
        }

        case 14:
            if(hasWaited(3, mediumWait) && handleChoice())
            {
                setStep(15);
                return;
            }
            break;

        case 16:
            // Actor 8 carries step 16's status text. After resultWait ticks, the row and
            // correctCount are sent and the screen waits in mode 4.
            if(hasWaited(8, resultWait))
            {
                SpriteFormat.clearKeys();
                clearMessage();
                data_buffer[0] = side;
                data_buffer[1] = (byte) pointer;
                data_buffer[2] = (byte) correctCount;
                engine.write(data_buffer);
                enterState(4);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Plays one token move for states 41 and 42 in three sub-steps timed by actor 11. On this
     * side's turn a token flies from the other stack (rightCount) to this side's (leftCount), and
     * otherwise the reverse; the move is skipped when the giving stack is empty.
     */
    private void runTurn()
    {
        switch(subStep)
        {
        case 0:
            if(hasWaited(11, mediumWait))
            {
                moved = false;
                if(myTurn && rightCount > 0)
                {
                    // The token starts at the giving stack's top slot and heads for the next free
                    // slot on the receiving stack. The giver loses it now, and the receiver gains
                    // it at the end of sub-step 1.
                    setActorCoords(12, frameOffsets[76] + scaleX(rightCount), frameOffsets[77] + frameOffsets[79]);
                    setActorTarget(12, frameOffsets[74] + scaleX(leftCount), frameOffsets[75] + frameOffsets[79]);
                    rightCount--;
                    moved = true;
                } else if(!myTurn && leftCount > 0)
                {
                    setActorCoords(12, frameOffsets[74] + scaleX(leftCount), frameOffsets[75] + frameOffsets[79]);
                    setActorTarget(12, frameOffsets[76] + scaleX(rightCount), frameOffsets[77] + frameOffsets[79]);
                    leftCount--;
                    moved = true;
                }
                // Resetting actor 11's counter starts the mediumWait timer for sub-step 1.
                actorY[11][8] = 0;
                subStep++;
                return;
            }
            break;

        case 1:
            if(myTurn && moved)
                updateActor(12);
            else if(!myTurn && moved)
                updateActor(12);
            if(hasWaited(11, mediumWait))
            {
                if(myTurn && moved)
                {
                    leftCount++;
                } else if(!myTurn && moved)
                {
                    rightCount++;
                } else
                {
                    statusMsg = 105;
                    setActorRightOf(8, centerMessageX(statusMsg), frameOffsets[43]);
                }
                startSlideRight(11);
                actorY[11][8] = 0;
                subStep++;
                return;
            }
            break;

        case 2:
            if(hasWaited(11, mediumWait))
            {
                // Only the acting side tells the engine the move is finished; the other side
                // raises the waiting flag.
                if(myTurn)
                {
                    clearMessage();
                    data_buffer[0] = side;
                    engine.write(data_buffer);
                } else
                {
                    phoneMoveShown = true;
                }
                enterState(4);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Awards tokens in states 51 and 52. Up to two tokens fly in one after another, from below to
     * this side's stack on its turn or from above to the other stack, and each is counted after
     * mediumWait ticks of actor 9. Example: leftCount 7 becomes 8 and then 9, while leftCount 8
     * becomes 9 and the second award is skipped.
     */
    private void runRound()
    {
        switch(subStep)
        {
        case 0:
            if(hasWaited(9, mediumWait))
            {
                if(myTurn)
                    setActorBelow(12, frameOffsets[74] + scaleX(leftCount), frameOffsets[75] + frameOffsets[79]);
                else
                    setActorAbove(12, frameOffsets[76] + scaleX(rightCount), frameOffsets[77] + frameOffsets[79]);
                actorY[9][8] = 0;
                subStep++;
                return;
            }
            break;

        case 1:
        {
            updateActor(12);
            if(hasWaited(9, mediumWait))
            {
                if(myTurn)
                {
                    leftCount++;
                    setActorBelow(12, frameOffsets[74] + scaleX(leftCount), frameOffsets[75] + frameOffsets[79]);
                } else
                {
                    rightCount++;
                    setActorAbove(12, frameOffsets[76] + scaleX(rightCount), frameOffsets[77] + frameOffsets[79]);
                }
                actorY[9][8] = 0;
                // The test covers both counts, so either stack reaching 9 skips sub-step 2.
                if(leftCount != 9 && rightCount != 9)
                {
                    subStep++;
                    return;
                }
                subStep = 3;
                return;
            }
            break;
        }

        case 2:
        {
            updateActor(12);
            if(hasWaited(9, mediumWait))
            {
                if(myTurn)
                    leftCount++;
                else
                    rightCount++;
                actorY[9][8] = 0;
                subStep++;
                return;
            }
            break;
        }

        case 3:
            if(hasWaited(9, mediumWait))
            {
                if(myTurn)
                {
                    clearMessage();
                    data_buffer[0] = side;
                    engine.write(data_buffer);
                } else
                {
                    phoneMoveShown = true;
                }
                enterState(4);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Final pick for state 61. The stacks and spinner slide away, the board returns from the right
     * with its values hidden, the player picks a row, and after shortWait ticks the row is sent.
     * Actor 9's counter is reset at each sub-step to time the next one.
     */
    private void runFinale()
    {
        switch(subStep)
        {
        case 0:
            if(hasWaited(9, shortWait))
            {
                startSlideLeft(9);
                startSlideLeft(10);
                startSlideLeft(3);
                // The board is parked three screen widths right with its target there as well,
                // which keeps it out of view until sub-step 1 flies it in.
                setActorCoords(0, GameScreen.screenWidth * 3, 0);
                setActorTarget(0, GameScreen.screenWidth * 3, 0);
                actorY[9][8] = 0;
                subStep++;
                return;
            }
            break;

        case 1:
            if(hasWaited(9, shortWait))
            {
                setActorRightOf(0, 0, 0);
                primaryMsg = 107;
                setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
                actorY[9][8] = 0;
                subStep++;
                modeLocked = false;
                return;
            }
            break;

        case 2:
        {
            boolean confirmed = checkConfirm();
            // As in state 11, stateData[0] equal to 2 fixes the row from stateData[1].
            if(Screen.stateData[0] == 2)
                pointer = Screen.stateData[1];
            else
                handleInput();
            if(confirmed)
            {
                modeLocked = true;
                actorY[9][8] = 0;
                subStep++;
                return;
            }
            break;
        }

        case 3:
            if(hasWaited(9, shortWait))
            {
                clearMessage();
                data_buffer[0] = side;
                data_buffer[1] = (byte) pointer;
                engine.write(data_buffer);
                enterState(4);
            }
            break;

        default:
            break;
        }
    }

    private void enterState(int newMode)
    {
        setMode(newMode);
    }

    /**
     * Switches the display mode, resets subStep and phase, and places the actors and message ids
     * the new mode shows. coolDown is loaded by callers, not here.
     */
    private void setMode(int mode)
    {
        this.mode = mode;
        subStep = 0;
        phase = 0;
        switch(mode)
        {
        // Mode 1 resets the list window to the top and drops status message 93 in from above.
        case 1:
            listTop = 0;
            listPivot = trackCount - 1;
            statusMsg = 93;
            setActorAbove(8, centerMessageX(statusMsg), frameOffsets[43]);
            return;

        case 2:
            setActorLeftOf(0, 0, 0);
            primaryMsg = 67;
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
            SoundPlayer.play(6);
            return;

        // Mode 3 is the waiting view. The board comes in from the left, the stage message and
        // status 96 drop in, and the spinner base (actor 9) and both stacks arrive.
        case 3:
            setActorLeftOf(0, 0, 0);
            primaryMsg = stateIndex() + 68;
            setActorAbove(3, centerMessageX(primaryMsg), frameOffsets[37]);
            statusMsg = 96;
            setActorAbove(8, centerMessageX(statusMsg), frameOffsets[43]);
            setActorLeftOf(9, frameOffsets[48], frameOffsets[49]);
            setActorRightOf(10, frameOffsets[74], frameOffsets[75]);
            setActorRightOf(11, frameOffsets[76], frameOffsets[77]);
            actorY[9][8] = 0;
            SoundPlayer.play(11);
            return;

        // Mode 4 waits for the engine. In states 1, 11 and 21 the board stays, and elsewhere it
        // slides out. The current state is kept in previousState for drawFrame, and engineState
        // becomes 120, whose input case keeps browsing possible.
        case 4:
            if(engineState != 1 && engineState != 11 && engineState != 21)
                startSlideRight(0);
            previousState = engineState;
            engineState = 120;
            startSlideLeft(3);
            setActorBelow(2, 0, 0);
            setActorBelow(8, 0, 0);
            return;

        // Modes 5 and 8 only restart the intro clock; runIntro places the boards itself.
        case 5:
            introDone = false;
            actorY[15][8] = 0;
            return;

        // Mode 6 shows message 86 or 87 depending on whose turn it is, and puts the score panel on
        // actor 15 below the status line.
        case 6:
            if(myTurn)
                secondaryMsg = 86;
            else
                secondaryMsg = 87;
            primaryMsg = 94;
            statusMsg = 79;
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
            setActorBelow(4, centerMessageX(secondaryMsg), frameOffsets[39]);
            setActorAbove(8, centerMessageX(statusMsg), frameOffsets[43]);
            setActorAbove(15, GameScreen.centerX, frameOffsets[43] + SpriteCache.sprites[6].getHeight() * 3 / 2);
            return;

        // Mode 7 is the end screen. The winner message follows the same 88, 89 and 90 rule as the
        // intro, and GameScreen is switched to state 12.
        case 7:
            if(lastWinner == side)
                primaryMsg = 88;
            else if(lastWinner == 2)
                primaryMsg = 90;
            else
                primaryMsg = 89;
            setActorAbove(3, centerMessageX(primaryMsg), frameOffsets[37]);
            setActorAbove(8, GameScreen.centerX, GameScreen.centerY * 3 / 2);
            GameScreen.changeState(12);
            SoundPlayer.play(1, true);
            return;

        case 8:
            introDone = false;
            actorY[15][8] = 0;
            return;

        // Mode 9 places both stacks with captions: 110 one stack height above stack 10, and 111
        // two stack heights below the top of stack 11.
        case 9:
            primaryMsg = 111;
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[77] + SpriteCache.sprites[26].getHeight() * 2);
            setActorRightOf(11, frameOffsets[76], frameOffsets[77]);
            secondaryMsg = 110;
            setActorLeftOf(4, centerMessageX(secondaryMsg), frameOffsets[75] - SpriteCache.sprites[26].getHeight());
            setActorLeftOf(10, frameOffsets[74], frameOffsets[75]);
            SoundPlayer.play(11);
            return;

        // Mode 10 starts the spinner at one tick per step with no stop frame; tick chooses the
        // frame later.
        case 10:
            primaryMsg = 92;
            secondaryMsg = myTurn ? 110 : 111;
            setActorRightOf(3, centerMessageX(primaryMsg), 2);
            setActorLeftOf(4, centerMessageX(secondaryMsg), SpriteCache.sprites[6].getHeight() * 120 / 100);
            setActorLeftOf(9, frameOffsets[48], frameOffsets[49]);
            setActorRightOf(10, frameOffsets[74], frameOffsets[75]);
            spinCount = 0;
            spinDelay = 1;
            spinTimer = spinDelay;
            spinTarget = -1;
            SoundPlayer.play(8);
            return;

        // Mode 11 sets up by engine state. States 1, 11 and 21 drop the stacks and bring the board
        // and stage message back, and 31 starts the question at step 10. State 41 places the other
        // stack and hides the status line, and 51 and 61 restart their sub-steps with actor 9's
        // counter.
        case 11:
            switch(engineState)
            {
            case 1:
            case 11:
            case 21:
                startSlideDown(10);
                startSlideDown(11);
                setActorRightOf(0, 0, 0);
                primaryMsg = stateIndex() + 68;
                setActorLeftOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
                break;

            case 31:
                setStep(10);
                break;

            case 41:
                setActorRightOf(11, frameOffsets[76], frameOffsets[77]);
                // -1 hides the status text, since drawMessage ignores negative ids.
                statusMsg = -1;
                break;

            case 51:
                actorY[9][8] = 0;
                subStep = 0;
                break;

            case 61:
                subStep = 0;
                actorY[9][8] = 0;
                break;

            default:
                break;
            }
            return;

        // Mode 12 reports the last result. It shows 112 or 113 depending on whether stateData[0]
        // is this side, the stage message from stateData[6], and 102 + stateData[7] as status.
        case 12:
            primaryMsg = Screen.stateData[0] == side ? 112 : 113;
            secondaryMsg = getMessageId(Screen.stateData[6]);
            statusMsg = 102 + Screen.stateData[7];
            setActorBelow(3, centerMessageX(primaryMsg), frameOffsets[37]);
            setActorBelow(4, centerMessageX(secondaryMsg), frameOffsets[39]);
            setActorAbove(8, centerMessageX(statusMsg), frameOffsets[43]);
            if(lastWinner == side)
            {
                SoundPlayer.play(9);
                return;
            }
            SoundPlayer.play(10);
            break;

        default:
            break;
        }
    }

    /**
     * Sets the question step and runs its entry actions. Steps 13 and 15 judge the answer at once
     * and go on to 16 when it is wrong, so one call can change step twice.
     */
    private void setStep(int step)
    {
        this.step = step;
        switch(step)
        {
        // Step 10 clears the round's counters, hides the token marker with -999, slides the
        // spinner and stack out, and brings the board in.
        case 10:
        {
            correctCount = 0;
            focusIndex = 0;
            attemptCount = 0;
            cursorPos[0] = cursorPos[1] = -999;
            primaryMsg = 67;
            startSlideLeft(9);
            startSlideLeft(10);
            setActorRightOf(0, 0, 0);
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
            SoundPlayer.play(11);
            return;
        }

        case 11:
            startSlideLeft(3);
            promptMsg = 98;
            // drawFrame rebuilds the same text on every paint of step 11.
            scoreText = new StringBuffer().append(" ").append(Counter.getLabel(states[0], pointer)).append(" ").toString();
            setActorAbove(5, centerMessageX(promptMsg), frameOffsets[41]);
            setActorBelow(8, centerStringX(scoreText), frameOffsets[43]);
            SoundPlayer.play(11);
            return;

        case 12:
            primaryMsg = 99;
            // 74 + cardIndex() selects the caption of the current card. The two answer buttons
            // arrive at x GameScreen.centerX / 2 on actors 13 and 14.
            secondaryMsg = 74 + cardIndex();
            startSlideLeft(5);
            startSlideLeft(8);
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
            setActorRightOf(4, centerMessageX(secondaryMsg), frameOffsets[39]);
            setActorRightOf(13, GameScreen.centerX / 2, frameOffsets[45]);
            setActorRightOf(14, GameScreen.centerX / 2, frameOffsets[47]);
            SoundPlayer.play(11);
            return;

        case 13:
        case 15:
        {
            subStep = 0;
            // Step 13 compares states[1] with states[0], and step 15 compares states[2] with
            // states[1], both at the selected row.
            int index = step == 13 ? 0 : 1;
            // Equal values count as right for either button. Example: current 5 and next 7 is
            // right only with focusIndex 0, while current 5 and next 5 is right with either.
            answerCorrect = false;
            attemptCount++;
            // the chosen answer (higher or lower) is checked against the next card's value
            if(focusIndex == 1 && Counter.getValue(states[index + 1], pointer) <= Counter.getValue(states[index], pointer))
                answerCorrect = true;
            else if(focusIndex == 0 && Counter.getValue(states[index + 1], pointer) >= Counter.getValue(states[index], pointer))
                answerCorrect = true;
            // A right answer raises correctCount, shows status 83 and brings stack 10 in for the
            // token animation.
            if(answerCorrect)
            {
                correctCount++;
                statusMsg = 83;
                setActorRightOf(8, centerMessageX(statusMsg), frameOffsets[43]);
                startSlideLeft(0);
                startSlideLeft(3);
                startSlideLeft(4);
                setActorLeftOf(10, frameOffsets[74], frameOffsets[75]);
                SoundPlayer.play(11);
                return;
            }
            setStep(16);
            return;
        }

        case 14:
            // The token earned at step 13 is counted here, and the caption of the next card flies
            // in.
            leftCount++;
            secondaryMsg = 74 + cardIndex();
            setActorRightOf(4, centerMessageX(secondaryMsg), frameOffsets[39]);
            startSlideRight(8);
            return;

        // Result message by correctCount, which is at most 2 since a round has two answers: 1
        // gives 103, 2 gives 104 and 0 gives 102.
        case 16:
            if(correctCount == 1)
                primaryMsg = 103;
            else if(correctCount == 2)
                primaryMsg = 104;
            else
                primaryMsg = 102;
            statusMsg = answerCorrect ? 83 : 84;
            startSlideLeft(4);
            startSlideLeft(13);
            startSlideLeft(14);
            setActorRightOf(3, centerMessageX(primaryMsg), frameOffsets[37]);
            setActorRightOf(8, centerMessageX(statusMsg), frameOffsets[43]);
            setActorRightOf(0, 0, 0);
            SoundPlayer.play(11);
            break;

        default:
            break;
        }
    }

    /**
     * Timer test on an actor's frame counter. The counter only grows while that actor is stepped
     * by updateActor, and any setActor* or startSlide* call on the actor restarts it at 0.
     */
    private boolean hasWaited(int actor, int frames)
    {
        if(actorY[actor][8] >= frames)
            return true;
        return false;
    }

    /**
     * True once the counter reaches the limit [9]. Linear moves set the limit to 0, so for them it
     * is true at once.
     */
    private boolean isActorDone(int actor)
    {
        if(actorY[actor][8] >= actorY[actor][9])
            return true;
        return false;
    }

    // picks one of the two answer buttons; true once an answer is confirmed
    private boolean handleChoice()
    {
        // Each button's touch area spans from one box tile left of its x to one tile right of
        // hitBoxX[i], and one tile height down. Touching the focused button confirms it; touching
        // the other one only moves the focus.
        if(GameInfo.pointerEnabled)
        {
            boolean[] touched = new boolean[2];
            for(int i = 0; i < 2; i++)
            {
                touched[i] = false;
                int x = actorY[13 + i][0];
                int y = actorY[13 + i][1];
                int edgeW = SpriteCache.sprites[6].getWidth();
                int frameH = SpriteCache.sprites[6].getHeight();
                if(GameScreen.pressedIn(x - edgeW, y, hitBoxX[i] + edgeW, y + frameH))
                {
                    if(focusIndex == i)
                        return true;
                    focusIndex = i;
                }
            }
        }
        // UP and DOWN both flip between the two buttons.
        if(SpriteFormat.isKeyDown(Canvas.UP) || SpriteFormat.isKeyDown(Canvas.DOWN))
        {
            SpriteFormat.clearKeys();
            focusIndex = (focusIndex + 1) % 2;
            SoundPlayer.play(4);
        }
        // The marker is placed two and a half token widths left of button 14's x and centred
        // vertically on the focused button's box.
        cursorPos[0] = actorY[14][0] - SpriteCache.sprites[25].getWidth() * 5 / 2;
        if(focusIndex == 0)
            cursorPos[1] = actorY[13][1] + (SpriteCache.sprites[6].getHeight() - SpriteCache.sprites[25].getHeight()) / 2;
        else
            cursorPos[1] = actorY[14][1] + (SpriteCache.sprites[6].getHeight() - SpriteCache.sprites[25].getHeight()) / 2;
        if(SpriteFormat.isKeyDown(Canvas.FIRE))
        {
            SpriteFormat.clearKeys();
            SoundPlayer.play(3);
            return true;
        }
        return false;
    }

    // list navigation in list view, scrolling in the description view
    private void handleInput()
    {
        // The four flags and tappedRow are gathered from touch and keys first and then applied
        // according to the view. Modes 5 and 8 take no input.
        int next = 0;
        int prev = 0;
        int toList = 0;
        int toText = 0;
        int tappedRow = -1;
        if(mode != 5 && mode != 8)
        {
            if(GameInfo.pointerEnabled)
            {
                int buttonW = SpriteCache.sprites[18].getWidth() / 2;
                int buttonH = SpriteCache.sprites[18].getHeight();
                // The view-switch button is one half of sprite 18; in the list view the touch area
                // moves to its right half.
                int buttonX = frameOffsets[10] + frameOffsets[0];
                int buttonY = frameOffsets[11] + frameOffsets[1];
                if(home)
                {
                    buttonX += buttonW;
                } else
                {
                    // In the description view, the arrow hit areas use the centres drawBoard
                    // stored on the last paint; -1 means the arrows were not drawn.
                    if(BoardScreen.rightButtonXY[0] != -1)
                    {
                        if(GameScreen.pressedIn(BoardScreen.rightButtonXY[0] - BoardScreen.cursorHalfW, BoardScreen.rightButtonXY[1] - BoardScreen.cursorHalfH,
                                BoardScreen.rightButtonXY[0] + BoardScreen.cursorHalfW, BoardScreen.rightButtonXY[1] + BoardScreen.cursorHalfH))
                            next = 1;
                        else
                            next = 0;
                    }
                    if(BoardScreen.leftButtonXY[0] != -1)
                    {
                        if(GameScreen.pressedIn(BoardScreen.leftButtonXY[0] - BoardScreen.cursorHalfW, BoardScreen.leftButtonXY[1] - BoardScreen.cursorHalfH,
                                BoardScreen.leftButtonXY[0] + BoardScreen.cursorHalfW, BoardScreen.leftButtonXY[1] + BoardScreen.cursorHalfH))
                            prev = 1;
                        else
                            prev = 0;
                    }
                }
                if(GameScreen.pressedIn(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH))
                {
                    toText = 1;
                    toList = 1;
                }
                // A press that began on the list becomes a tap on release if the pointer moved
                // less than one row, selecting row (pointerY - startY) / itemH of the window.
                // While the press is held, each row height of drag gives one step and resets
                // dragDy. Dragging down moves to the next row in the list but scrolls back in the
                // description.
                if(listPressed)
                {
                    if(!GameScreen.pointerDown)
                    {
                        listPressed = false;
                        int startY = frameOffsets[21] + frameOffsets[1];
                        short itemH = frameOffsets[23];
                        if(Math.abs(pressY - SpriteFormat.pointerY) < itemH)
                            tappedRow = (SpriteFormat.pointerY - startY) / itemH;
                    } else
                    {
                        short itemH = frameOffsets[23];
                        if(GameScreen.dragDy > itemH)
                        {
                            if(home)
                                next = 1;
                            else
                                prev = 1;
                        } else if(GameScreen.dragDy < -itemH)
                        {
                            if(home)
                                prev = 1;
                            else
                                next = 1;
                        }
                        if(prev != 0 || next != 0)
                            GameScreen.dragDy = 0;
                    }
                } else
                {
                    // A new press counts only when it lands inside the visible rows.
                    int listW = SpriteCache.sprites[16].getWidth();
                    int listH = SpriteCache.sprites[16].getHeight() * trackCount;
                    int listX = frameOffsets[20] + frameOffsets[0];
                    int listY = frameOffsets[21] + frameOffsets[1];
                    if(GameScreen.pressedIn(listX, listY, listX + listW, listY + listH))
                    {
                        listPressed = true;
                        pressY = SpriteFormat.pointerY;
                    }
                }
            }
            if(SpriteFormat.isKeyDown(Canvas.DOWN))
                next = 1;
            else if(SpriteFormat.isKeyDown(Canvas.UP))
                prev = 1;
            // RIGHT opens the description from the list, and LEFT returns from it.
            if(home)
            {
                if(SpriteFormat.isKeyDown(Canvas.RIGHT))
                    toText = 1;
            } else if(SpriteFormat.isKeyDown(Canvas.LEFT))
            {
                toList = 1;
            }
            // Keys are cleared only when one of these actions is taken.
            if(prev != 0 || next != 0 || toList != 0 || toText != 0)
                SpriteFormat.clearKeys();
            if(home)
            {
                if(toText != 0)
                {
                    home = false;
                    drawPos = 0;
                    SoundPlayer.play(5);
                    return;
                }
                // Moving up wraps from row 0 to the last row. The window scrolls by one when the
                // pointer leaves its top and jumps to the end after a wrap. With 8 rows and 5
                // visible, pointer 0 in window 0..4 goes to 7, and the window becomes 3..7.
                if(prev != 0)
                {
                    SpriteFormat.clearKeys();
                    pointer = (pointer + Counter.size() - 1) % Counter.size();
                    if(pointer < listTop)
                    {
                        listTop--;
                        listPivot--;
                    }
                    if(pointer > listPivot)
                    {
                        listPivot = pointer;
                        listTop = listPivot - trackCount + 1;
                    }
                    SoundPlayer.play(4);
                }
                // Moving down wraps from the last row to 0, where the window resets to the first
                // trackCount rows.
                if(next != 0)
                {
                    SpriteFormat.clearKeys();
                    pointer = (pointer + 1) % Counter.size();
                    if(pointer > listPivot)
                    {
                        listTop++;
                        listPivot++;
                    }
                    if(pointer < listTop)
                    {
                        listTop = 0;
                        listPivot = trackCount - 1;
                    }
                    SoundPlayer.play(4);
                }
                if(tappedRow != -1)
                {
                    // A tapped row counts from the window's top, so listTop is added.
                    pointer = tappedRow + listTop;
                    SoundPlayer.play(4);
                    return;
                }
            } else
            {
                if(toList != 0)
                {
                    home = true;
                    SoundPlayer.play(5);
                    return;
                }
                if(next != 0)
                {
                    // Scrolling stops when the last line reaches the bottom of a view trackCount
                    // lines high.
                    if(drawPos < descriptionLines - trackCount)
                        drawPos++;
                    SoundPlayer.play(4);
                    return;
                }
                if(prev != 0)
                {
                    if(drawPos > 0)
                        drawPos--;
                    SoundPlayer.play(4);
                }
            }
            return;
        }
    }

    /**
     * Maps each pair of stage states (11/12, 21/22 up to 61/62) to an index 0 to 5, and any other
     * state to -1. setStep adds it to 74 for the card caption, and mode 10 uses it as the
     * spinner's stop frame.
     */
    private int cardIndex()
    {
        switch(engineState)
        {
        case 11:
        case 12:
            return 0;
        case 21:
        case 22:
            return 2;
        case 31:
        case 32:
            return 4;
        case 41:
        case 42:
            return 1;
        case 51:
        case 52:
            return 5;
        case 61:
        case 62:
            return 3;
        default:
            return -1;
        }
    }

    /**
     * Same mapping as cardIndex; callers add 68 to get the stage message.
     */
    private int stateIndex()
    {
        switch(engineState)
        {
        case 11:
        case 12:
            return 0;
        case 21:
        case 22:
            return 2;
        case 31:
        case 32:
            return 4;
        case 41:
        case 42:
            return 1;
        case 51:
        case 52:
            return 5;
        case 61:
        case 62:
            return 3;
        default:
            return -1;
        }
    }

    /**
     * Turns a result code from stateData[6] into a message id. 3 gives 65, and each code from 21
     * to 71 in steps of 10 gives 68 plus stateIndex of the code minus 10, so 31 gives 70 like
     * state 21. Any other code gives -1, which drawMessage ignores.
     */
    private static int getMessageId(int iFull)
    {
        int dTextId = 68;
        switch(iFull)
        {
        case 3:
            dTextId = 65;
            break;
        case 21:
            dTextId += 0;
            break;
        case 31:
            dTextId += 2;
            break;
        case 41:
            dTextId += 4;
            break;
        case 51:
            dTextId++;
            break;
        case 61:
            dTextId += 5;
            break;
        case 71:
            dTextId += 3;
            break;
        default:
            dTextId = -1;
            break;
        }
        return dTextId;
    }

    /**
     * True for FIRE or for a tap on the row cursor, and only in the list view. The touch area is
     * one row sprite at cursorX, cursorY from the last paint, and a confirm clears the keys.
     */
    private boolean checkConfirm()
    {
        int confirmed = 0;
        if(!home)
            return false;
        if(GameInfo.pointerEnabled)
        {
            int w = SpriteCache.sprites[16].getWidth();
            int h = SpriteCache.sprites[16].getHeight();
            int x = cursorX;
            int y = cursorY;
            if(x != -1 && GameScreen.pressedIn(x, y, x + w, y + h))
                confirmed = 1;
        }
        if(SpriteFormat.isKeyDown(Canvas.FIRE))
            confirmed = 1;
        if(confirmed != 0)
        {
            SpriteFormat.clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Copies the two coordinates, so later writes to rNewPos do not move the actor.
     */
    private void setActorPos(int idx, int rNewPos[])
    {
        actorY[idx][0] = rNewPos[0];
        actorY[idx][1] = rNewPos[1];
    }

    private void setActorCoords(int idx, int x, int y)
    {
        actorY[idx][0] = x;
        actorY[idx][1] = y;
    }

    // moves the actor linearly towards (x, y) and restarts its frame counter
    private void setActorTarget(int idx, int x, int y)
    {
        actorY[idx][2] = x;
        actorY[idx][3] = y;
        actorY[idx][10] = ANIM_MODE_LINEAR;
        // Restarting both counter and limit means hasWaited on this actor counts from zero.
        actorY[idx][8] = actorY[idx][9] = 0;
    }

    // starts the actor off screen to the left of its target
    private void setActorLeftOf(int idx, int x, int y)
    {
        setActorTarget(idx, x, y);
        // The start lies two screen widths plus GameScreen.randomScaled(2 × width) left of the
        // target, on the target's row.
        actorY[idx][0] = x - GameScreen.screenWidth * 2 - GameScreen.randomScaled(GameScreen.screenWidth * 2);
        actorY[idx][1] = y;
    }

    // starts the actor off screen to the right of its target
    private void setActorRightOf(int idx, int x, int y)
    {
        setActorTarget(idx, x, y);
        actorY[idx][0] = x + GameScreen.screenWidth * 2 + GameScreen.randomScaled(GameScreen.screenWidth * 2);
        actorY[idx][1] = y;
    }

    // starts the actor off screen above its target
    private void setActorAbove(int idx, int x, int y)
    {
        setActorTarget(idx, x, y);
        actorY[idx][0] = x;
        actorY[idx][1] = y - GameScreen.screenHeight * 2 - GameScreen.randomScaled(GameScreen.screenHeight * 2);
    }

    // starts the actor off screen below its target
    private void setActorBelow(int idx, int x, int y)
    {
        setActorTarget(idx, x, y);
        actorY[idx][0] = x;
        actorY[idx][1] = y + GameScreen.screenHeight * 2 + GameScreen.randomScaled(GameScreen.screenHeight * 2);
    }

    // accelerated motion for the given number of frames
    private void setActorMotion(int idx, int accelX, int accelY, int speedX, int speedY, int duration)
    {
        int actorInfo[] = actorY[idx];
        // With the counter restarted, updateActor moves the actor for exactly duration ticks and
        // stops once the counter exceeds it.
        actorInfo[8] = 0;
        actorInfo[9] = duration;
        actorInfo[10] = ANIM_MODE_PHYSICS;
        actorInfo[4] = speedX;
        actorInfo[5] = speedY;
        actorInfo[6] = accelX;
        actorInfo[7] = accelY;
    }

    /**
     * Starts moving right at 10 plus a randomScaled extra, then accelerates left. With both extras
     * 0, the 30 ticks move it 5, 0, -5 and so on down to -140, a total of -2025 pixels.
     */
    private void startSlideLeft(int actor)
    {
        setActorMotion(actor, -5 - GameScreen.randomScaled(4), 0, 10 + GameScreen.randomScaled(5), 0, 30);
    }

    /**
     * Mirror of startSlideLeft: a short move left, then accelerating right for 30 ticks.
     */
    private void startSlideRight(int actor)
    {
        setActorMotion(actor, 5 + GameScreen.randomScaled(4), 0, -10 - GameScreen.randomScaled(5), 0, 30);
    }

    /**
     * Vertical version: a short move up, then accelerating down for 30 ticks.
     */
    private void startSlideDown(int actor)
    {
        setActorMotion(actor, 0, 5 + GameScreen.randomScaled(4), 0, -10 - GameScreen.randomScaled(5), 30);
    }

    /**
     * Draws the top bar: backdrop 20, then sprite 21 at the right with label 80 to its left and
     * value inside it, then sprite 21 at the left with label 79 and score. drawScene passes
     * cardCount() as score and round as value.
     */
    private void drawHud(Graphics g, int score, int value)
    {
        Actor o = SpriteCache.actors[2];
        int r1[] = {0, 0};
        int r2[] = new int[2];
        // The width of label 80 is measured so that it ends 3 pixels left of the right panel.
        int length = o.measureWrapped(o.wrapText(SpriteFormat.getText(80)));
        drawBackdropLayer(g, 20, r1, r1);
        r2[0] = GameScreen.screenWidth - SpriteCache.sprites[21].getWidth();
        r2[1] = 1;
        drawBackdropLayer(g, 21, r1, r2);
        r2[0] = r2[0] - length - 3;
        r2[1] = frameOffsets[29];
        drawLabelById(g, 80, 2, r1, r2, 0);
        // On screens wider than 240 the value is placed at the right panel's centre minus 2,
        // otherwise at a fixed layout position.
        if(GameScreen.screenWidth > 240)
            r2[0] = GameScreen.screenWidth - SpriteCache.sprites[21].getWidth() / 2 - 2;
        else
            r2[0] = frameOffsets[26];
        r2[1] = frameOffsets[27];
        drawLabel(g, new StringBuffer().append("").append(value).toString(), 2, r1, r2, 3);
        r2[1] = 1;
        r2[0] = 1;
        drawBackdropLayer(g, 21, r1, r2);
        r2[0] = frameOffsets[34];
        r2[1] = frameOffsets[35];
        drawLabelById(g, 79, 2, r1, r2, 0);
        r2[0] = frameOffsets[32];
        r2[1] = frameOffsets[33];
        drawLabel(g, new StringBuffer().append("").append(score).toString(), 2, r1, r2, 3);
    }

    // draws the text on a framed box built from sprite 6 and returns the box's right edge
    private static int drawTextCentered(Graphics g, String str, int x, int y)
    {
        Sprite box = SpriteCache.sprites[6];
        int offsetY = box.getHeight() / 2;
        int itemOffsetX = box.getWidth();
        int w = SpriteCache.actors[2].measureWrapped(SpriteCache.actors[2].wrapText(str));
        // Box width is the text width rounded up to whole tiles with at least one pixel to spare,
        // with end caps one tile outside on each side. Example with text 50 wide and tiles 16: the
        // box is 64 wide, the text starts at 7, the left cap is at -16, middle tiles are at 0, 16,
        // 32 and 48, the right cap is at 64, and x + 64 is returned.
        int boxWidth = (w + itemOffsetX) / itemOffsetX * itemOffsetX;
        int textX = boxWidth - w >> 1;
        int offsetX = -itemOffsetX;
        box.draw(g, x + offsetX, y + offsetY, 0, 2);
        for(offsetX = offsetX + itemOffsetX; offsetX < boxWidth; offsetX += itemOffsetX)
            box.draw(g, x + offsetX, y + offsetY, 1, 2);
        box.draw(g, x + offsetX, y + offsetY, 2, 2);
        // Text is placed from the box's vertical centre plus a layout offset.
        int textY = offsetY + frameOffsets[93];
        SpriteCache.actors[2].drawString(g, str, x + textX, y + textY, 2);
        return x + offsetX;
    }

    private int drawMessage(Graphics graphics, int index, int x, int y)
    {
        // Negative ids paint nothing and return -1.
        if(index < 0)
            return -1;
        return drawTextCentered(graphics, SpriteFormat.getText(index), x, y);
    }

    private int drawMessageAt(Graphics graphics, int index, int y)
    {
        return drawMessage(graphics, index, centerMessageX(index), y);
    }

    /**
     * Box width as drawTextCentered computes it, without the two end caps; centerMessageX and
     * centerStringX centre that width on the screen.
     */
    private static int measureText(String text)
    {
        Sprite box = SpriteCache.sprites[6];
        int frameWidth = box.getWidth();
        int length = SpriteCache.actors[2].measureWrapped(SpriteCache.actors[2].wrapText(text));
        return (length + frameWidth) / frameWidth * frameWidth;
    }

    private int measureMessage(int index)
    {
        return measureText(SpriteFormat.getText(index));
    }

    private int centerMessageX(int index)
    {
        return GameScreen.screenWidth - measureMessage(index) >> 1;
    }

    private int centerStringX(String str)
    {
        return GameScreen.screenWidth - measureText(str) >> 1;
    }

    /**
     * Left offset that centres text in font 1 within the width of board sprite 9; it is negative
     * when the text is wider.
     */
    private static int centerOffset(String text)
    {
        int actorLen = SpriteCache.actors[1].measureWrapped(SpriteCache.actors[1].wrapText(text));
        int spriteLen = SpriteCache.sprites[9].getWidth();
        return spriteLen - actorLen >> 1;
    }

    /**
     * Board view shared by several modes: the HUD, the board on actor 0 showing states[0] at the
     * pointer, and msg on actor 3.
     */
    private void drawScene(Graphics g, int msg)
    {
        drawHud(g, cardCount(), round);
        drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], true, true, false, true);
        drawMessage(g, msg, actorY[3][0], actorY[3][1]);
    }

    private void drawPrimary(Graphics g)
    {
        drawScene(g, primaryMsg);
    }

    /**
     * Skips anything that starts right of the screen; when the sprite is null, a filled 30 by 5
     * rectangle is drawn instead.
     */
    private static void drawSprite(Graphics graphics, int spriteIndex, int x, int y)
    {
        if(x > GameScreen.screenWidth)
            return;
        if(SpriteCache.sprites[spriteIndex] != null)
        {
            SpriteCache.sprites[spriteIndex].draw(graphics, x, y, 0);
            return;
        }
        graphics.setColor(11579568);
        graphics.fillRect(x, y, 30, 5);
    }

    // three layers of scrolling background sprites
    private void drawBackgroundLayers(Graphics graphics)
    {
        int width = GameScreen.screenWidth;
        int planetWidth = SpriteCache.sprites[24] != null ? SpriteCache.sprites[24].getWidth() : 30;
        int offset = GameScreen.screenWidth + planetWidth;
        // Each band moves left by a fixed amount per tick (31, 23 and 11). Java's remainder of a
        // negative number keeps pos between width - offset + 1 and width, so the band wraps
        // around. Example: width 240, sprite 30 wide and frameCounter 10 give -310 % 270 = -40 and
        // pos 200.
        int pos = frameCounter * -31 % offset + width;
        drawSprite(graphics, 24, pos, GameScreen.centerY - GameScreen.screenHeight / 32);
        drawSprite(graphics, 24, pos, GameScreen.centerY + GameScreen.screenHeight / 32);

        int smallWidth = SpriteCache.sprites[23] != null ? SpriteCache.sprites[23].getWidth() : 25;
        offset = GameScreen.screenWidth + smallWidth * 3;
        pos = frameCounter * -23 % offset + width;
        drawSprite(graphics, 23, pos, GameScreen.centerY - GameScreen.screenHeight / 6);
        drawSprite(graphics, 23, pos + smallWidth, GameScreen.centerY - GameScreen.screenHeight / 10);
        drawSprite(graphics, 23, pos + smallWidth * 2, GameScreen.centerY - GameScreen.screenHeight / 6);
        drawSprite(graphics, 23, pos + smallWidth * 2, GameScreen.centerY + GameScreen.screenHeight / 6);
        drawSprite(graphics, 23, pos + smallWidth, GameScreen.centerY + GameScreen.screenHeight / 10);
        drawSprite(graphics, 23, pos, GameScreen.centerY + GameScreen.screenHeight / 6);

        int starWidth = SpriteCache.sprites[22] != null ? SpriteCache.sprites[22].getWidth() : 15;
        offset = GameScreen.screenWidth + starWidth * 3;
        pos = frameCounter * -11 % offset + width;
        drawSprite(graphics, 22, pos, GameScreen.centerY - GameScreen.screenHeight / 3);
        drawSprite(graphics, 22, pos + starWidth, GameScreen.centerY - GameScreen.screenHeight / 4);
        drawSprite(graphics, 22, pos + starWidth * 2, GameScreen.centerY - GameScreen.screenHeight / 3);
        drawSprite(graphics, 22, pos + starWidth * 2, GameScreen.centerY + GameScreen.screenHeight / 3);
        drawSprite(graphics, 22, pos + starWidth, GameScreen.centerY + GameScreen.screenHeight / 4);
        drawSprite(graphics, 22, pos, GameScreen.centerY + GameScreen.screenHeight / 3);
    }

    /**
     * True when the point is more than a full screen beyond any edge; drawChoice then skips the
     * card.
     */
    private static boolean isOffscreen(int x, int y)
    {
        if(x >= -GameScreen.screenWidth && x <= GameScreen.screenWidth * 2 && y >= -GameScreen.screenHeight && y <= GameScreen.screenHeight * 2)
            return false;
        return true;
    }

    /**
     * Draws a card at imgPos + offsetPos, either a sprite or a black box framed in grey. The title
     * is centred near its top in font 2, and once time exceeds 5 the text appears one and a half
     * lines lower in font 1.
     */
    private void drawChoice(Graphics g, int time, int spriteId, String title, String text, int imgPos[], int offsetPos[])
    {
        int posX = imgPos[0] + offsetPos[0];
        int posY = imgPos[1] + offsetPos[1];
        if(isOffscreen(posX, posY))
            return;
        int w;
        if(SpriteCache.sprites[spriteId] != null)
        {
            SpriteCache.sprites[spriteId].draw(g, posX, posY, 0);
            w = SpriteCache.sprites[spriteId].getWidth();
        } else
        {
            short h = frameOffsets[85];
            w = frameOffsets[84];
            g.setColor(80, 80, 80);
            g.fillRect(posX - 2, posY - 2, w + 4, h + 4);
            g.setColor(0, 0, 0);
            g.fillRect(posX, posY, w, h);
        }
        int ith = SpriteCache.actors[2].getHeight();
        int itw = SpriteCache.actors[2].stringWidth(title);
        SpriteCache.actors[2].drawString(g, title, posX + w / 2 - itw / 2, posY + ith / 2, 0);
        itw = SpriteCache.actors[1].stringWidth(text);
        if(time > 5)
            SpriteCache.actors[1].drawString(g, text, posX + w / 2 - itw / 2, posY + 3 * ith / 2, 0);
    }

    private void drawScorePanel(Graphics g, int xIn, int yIn)
    {
        int drawOffsetX = SpriteCache.sprites[27] != null ? SpriteCache.sprites[27].getWidth() : frameOffsets[84];
        short drawOffsetY = frameOffsets[85];
        // cards is Counter.count() rounded down to an even number, and the second line shows what
        // remains after this side's cardCount(). Example: 7 counters and 4 cards give 4 and 2.
        int cards = Counter.count() / 2 * 2;
        String text1 = new StringBuffer().append(SpriteFormat.getText(110))
                .append(" : ")
                .append(cardCount())
                .toString();
        String text2 = new StringBuffer().append(SpriteFormat.getText(111))
                .append(" : ")
                .append(cards - cardCount())
                .toString();
        int x = xIn - drawOffsetX / 2;
        if(SpriteCache.sprites[27] != null)
        {
            SpriteCache.sprites[27].draw(g, x, yIn, 0);
        } else
        {
            g.setColor(80, 80, 80);
            g.fillRect(x - 2, yIn - 2, drawOffsetX + 4, drawOffsetY + 4);
            g.setColor(0, 0, 0);
            g.fillRect(x, yIn, drawOffsetX, drawOffsetY);
        }
        int ith = SpriteCache.actors[2].getHeight();
        int itw = SpriteCache.actors[2].stringWidth(text1);
        SpriteCache.actors[2].drawString(g, text1, x + drawOffsetX / 2 - itw / 2, yIn + ith / 2, 0);
        itw = SpriteCache.actors[2].stringWidth(text2);
        SpriteCache.actors[2].drawString(g, text2, x + drawOffsetX / 2 - itw / 2, yIn + 3 * ith / 2, 0);
    }

    // draws a sprite layer at position + offset; layer 7 falls back to a black screen
    private static void drawBackdropLayer(Graphics g, int layer, int position[], int offset[])
    {
        if(SpriteCache.sprites[layer] != null)
        {
            // On screens taller than 320, layer 7 is a black fill even when its sprite is loaded;
            // other layers with a null sprite paint nothing.
            if(layer == 7 && GameScreen.screenHeight > 320)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
            }
            SpriteCache.sprites[layer].draw(g, position[0] + offset[0], position[1] + offset[1], 0);
            return;
        }
        if(layer == 7)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    private static void drawLabel(Graphics rGraphics, String str, int iFont, int[] rInImagePos, int[] rOutImagePos, int iAlignment)
    {
        SpriteCache.actors[iFont].drawString(rGraphics, str,
                rInImagePos[0] + rOutImagePos[0],
                rInImagePos[1] + rOutImagePos[1],
                iAlignment);
    }

    private static void drawLabelById(Graphics rGraphics, int iStrId, int iFont, int[] rInImagePos, int[] rOutImagePos, int iAlignment)
    {
        String s1 = SpriteFormat.getText(iStrId);
        SpriteCache.actors[iFont].drawString(rGraphics, s1,
                rInImagePos[0] + rOutImagePos[0],
                rInImagePos[1] + rOutImagePos[1],
                iAlignment);
    }

    /**
     * Stores the wrapped text and its line count at the given width in the static fields that
     * drawBoard and handleInput share.
     */
    private static void loadWrappedText(String text, int width, int font)
    {
        descriptionText = SpriteCache.actors[font].wrapText(text);
        descriptionLines = SpriteCache.actors[font].countLines(descriptionText, width);
    }

    // draws the picture of an item, keeping the last two pictures cached
    private void drawImageOrSprite(Graphics rGraphics, int indexImage, int rInImagePos[], int rOutImagePos[])
    {
        if(GameScreen.imagesEnabled)
        {
            Image images;
            // A hit in either slot reuses its image. A miss decodes Counter.imageData[indexImage]
            // with Image.createImage, stores the result in slot bufCur and flips bufCur, so the
            // slots are replaced alternately.
            if(indexImage == bufIdx[0])
            {
                images = bufImages[0];
            } else if(indexImage == bufIdx[1])
            {
                images = bufImages[1];
            } else
            {
                Image image = Image.createImage(Counter.imageData[indexImage], 0, Counter.imageData[indexImage].length);
                images = bufImages[bufCur] = GameScreen.asImage(image);
                bufIdx[bufCur] = indexImage;
                bufCur = bufCur != 0 ? 0 : 1;
            }
            rGraphics.drawImage(images, rInImagePos[0] + rOutImagePos[0], rInImagePos[1] + rOutImagePos[1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Without pictures, a miss loads sprite 39 + indexImage after releasing the sprite held by
        // the slot about to be reused.
        if(indexImage != bufIdx[0] && indexImage != bufIdx[1])
        {
            int loadIdx = bufCur == 0 ? 0 : 1;
            if(bufIdx[loadIdx] != -1)
                SpriteCache.releaseSprite(39 + bufIdx[loadIdx]);
            SpriteCache.loadSprite(39 + indexImage);
            bufSprites[bufCur] = SpriteCache.sprites[39 + indexImage];
            bufIdx[bufCur] = indexImage;
            bufCur = bufCur != 0 ? 0 : 1;
        }
        drawBackdropLayer(rGraphics, 39 + indexImage, rInImagePos, rOutImagePos);
    }

    // draws an item card: the value list in list view, the description otherwise
    private void drawBoard(Graphics g, byte state, int pointer, int x, int y,
                           boolean showTitle, boolean isShowAll, boolean noSprite,
                           boolean showPicture)
    {
        int basic[] = new int[2];
        int global[] = {x, y};
        int origin[] = {0, 0};
        int tmp[] = new int[2];
        int drawArrow = 0;
        int arrowX = 0;
        int arrowY = 0;
        Sprite arrows = SpriteCache.sprites[3];
        // Arrow positions are cleared first, so handleInput sees -1 whenever the description
        // arrows were not drawn on this paint, including state 127, which draws nothing.
        BoardScreen.leftButtonXY[0] = BoardScreen.leftButtonXY[1] = -1;
        BoardScreen.rightButtonXY[0] = BoardScreen.rightButtonXY[1] = -1;
        if(state == 127)
            return;
        basic[0] = frameOffsets[0] + global[0];
        basic[1] = frameOffsets[1] + global[1];
        drawBackdropLayer(g, 9, basic, origin);
        tmp[0] = frameOffsets[2];
        tmp[1] = frameOffsets[3];
        if(showPicture)
            drawImageOrSprite(g, state, basic, tmp);
        tmp[0] = frameOffsets[6];
        tmp[1] = frameOffsets[7];
        drawBackdropLayer(g, 10, basic, tmp);

        String label = Counter.getLabel(state);
        int stringPos[] = new int[2];
        stringPos[0] = centerOffset(label) + frameOffsets[8];
        stringPos[1] = frameOffsets[9];
        drawLabel(g, label, 1, basic, stringPos, 0);

        tmp[0] = frameOffsets[10];
        tmp[1] = frameOffsets[11];
        drawBackdropLayer(g, home ? 18 : 19, basic, tmp);

        tmp[0] = frameOffsets[12];
        tmp[1] = frameOffsets[13];
        drawLabelById(g, 81, 0, basic, tmp, 0);

        tmp[0] = frameOffsets[14];
        tmp[1] = frameOffsets[15];
        drawLabelById(g, 82, 0, basic, tmp, 0);

        if(home)
        {
            int rectPos[] = new int[2];
            rectPos[0] = frameOffsets[20];
            rectPos[1] = frameOffsets[21];
            // Rows listTop through listPivot are drawn, alternating sprites 16 and 17 by row
            // parity. The value column is empty on the selected row when isShowAll is false, and
            // on every row when showTitle is false.
            for(int row = listTop; row < listPivot + 1; row++)
            {
                int image;
                if(row % 2 == 0)
                    image = 16;
                else
                    image = 17;
                drawBackdropLayer(g, image, basic, rectPos);

                tmp[0] = rectPos[0] + frameOffsets[16];
                tmp[1] = rectPos[1] + frameOffsets[17];
                drawLabel(g, Counter.name(row), 0, basic, tmp, 0);

                tmp[0] = rectPos[0] + frameOffsets[18];
                tmp[1] = rectPos[1] + frameOffsets[19];
                if((isShowAll || row != pointer) && showTitle)
                    drawLabel(g, Counter.getLabel(state, row), 0, basic, tmp, 8);

                if(row == pointer)
                {
                    int targetX = basic[0] + rectPos[0];
                    int targetY = basic[1] + rectPos[1];
                    // the cursor glides towards the selected row
                    if(cursorY == -1)
                    {
                        cursorY = targetY;
                    } else
                    {
                        // Aiming 3 pixels past the target and moving a third of the gap keeps the
                        // cursor from stopping short. From 100 towards 160 it passes 121, 135,
                        // 144, 150, 154, 157, 159 and 160.
                        if(cursorY < targetY)
                            targetY += 3;
                        else if(cursorY > targetY)
                            targetY -= 3;
                        cursorY += (targetY - cursorY) / 3;
                    }
                    // cursorX, which checkConfirm uses, is set only here. With noSprite, or when
                    // sprite 11 is null, an arrow from sprite 12 marks the row instead, drawn
                    // after the list.
                    if(!noSprite && SpriteCache.sprites[11] != null)
                    {
                        cursorX = targetX;
                        SpriteCache.sprites[11].draw(g, targetX, cursorY, (frameCounter >> 2) % 4, 0);
                    } else
                    {
                        drawArrow = 1;
                        arrowX = targetX + SpriteCache.sprites[12].getWidth() / 4;
                        arrowY = cursorY + SpriteCache.sprites[12].getHeight() / 4;
                    }
                }
                rectPos[0] += frameOffsets[22];
                rectPos[1] += frameOffsets[23];
            }
        } else
        {
            int lineHeight = SpriteCache.actors[0].getHeight();
            int listHeight = lineHeight * trackCount;
            int scrollY = lineHeight * drawPos;
            // alpha switches the arrows between frames 6/7 and 4/5. On 17 of every 23 paints
            // frames 6 and 7 are drawn before the text; on the other 6, frames 4 and 5 are drawn
            // after it.
            int alpha = GameScreen.frameCount % 23 > 16 ? 0 : 2;
            int buttonW = arrows.getWidth();
            int buttonH = arrows.getHeight();
            int greyW;
            int sign;
            if(SpriteCache.sprites[11] != null)
            {
                greyW = SpriteCache.sprites[11].getWidth() * 80 / 100;
                sign = SpriteCache.sprites[11].getWidth();
            } else
            {
                greyW = SpriteCache.sprites[9].getWidth() * 70 / 100;
                sign = frameOffsets[94];
            }
            // The description is rewrapped on every paint at 80% of the cursor sprite's width, or
            // at 70% of the board's width when that sprite is null, which keeps descriptionLines
            // current for the scroll limit.
            String title = Counter.getLongLabel(state);
            loadWrappedText(title, greyW, 0);
            tmp[0] = frameOffsets[20];
            tmp[1] = frameOffsets[21];
            int textX = tmp[0] + basic[0] + GameScreen.screenWidth / 32;
            int textY = tmp[1] + basic[1];
            int listX = basic[0] + frameOffsets[20];
            int listY = basic[1] + frameOffsets[21];
            // Both arrows share one x at listX + sign - buttonW / 2. The up arrow sits half a
            // button below the list top, and the down arrow half a button above the list bottom.
            BoardScreen.leftButtonXY[0] = listX + sign - buttonW / 2;
            BoardScreen.leftButtonXY[1] = listY + buttonH / 2;
            BoardScreen.rightButtonXY[0] = listX + sign - buttonW / 2;
            BoardScreen.rightButtonXY[1] = listY + listHeight - buttonH / 2;
            if(alpha != 0)
            {
                arrows.draw(g, BoardScreen.leftButtonXY[0], BoardScreen.leftButtonXY[1], 4 + alpha, 0);
                arrows.draw(g, BoardScreen.rightButtonXY[0], BoardScreen.rightButtonXY[1], 5 + alpha, 0);
            }
            SpriteCache.actors[0].drawWrapped(g, descriptionText, textX, textY, 0, listHeight, scrollY, 0);
            // The clip is set back to the whole screen before the arrows and later drawing.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if(alpha == 0)
            {
                arrows.draw(g, BoardScreen.leftButtonXY[0], BoardScreen.leftButtonXY[1], 4 + alpha, 0);
                arrows.draw(g, BoardScreen.rightButtonXY[0], BoardScreen.rightButtonXY[1], 5 + alpha, 0);
            }
        }
        if(drawArrow != 0)
            SpriteCache.sprites[12].draw(g, arrowX, arrowY, 3);
    }

    /**
     * x offset of token slot i on a stack: frameOffsets[78] plus i times frameOffsets[80].
     */
    private static int scaleX(int i)
    {
        return i * frameOffsets[80] + frameOffsets[78];
    }

    // a stack base with cnt tokens on it
    private void drawStack(Graphics g, int actor, int cnt)
    {
        SpriteCache.sprites[26].draw(g, actorY[actor][0], actorY[actor][1], 0);
        for(int i = 0; i < cnt; i++)
            SpriteCache.sprites[25].draw(g, actorY[actor][0] + scaleX(i), actorY[actor][1] + frameOffsets[79], 0);
    }

    /**
     * Draws the spinner base at actor 9 and the pointer frame chosen by animFrame; with checkTime,
     * the pointer is hidden on two of every four ticks of actor 9. Frames 0 to 5 use sprites 29,
     * 33, 32, 31, 30 and 34. When that sprite is null, sprite 12 is drawn with offsets from
     * frameOffsets[62 + 2 × animFrame].
     */
    private void drawCursor(Graphics g, boolean checkTime)
    {
        int offset[] = new int[2];
        int spriteIdx = -1;
        int visible = 1;
        int anchor = 0;
        int x = actorY[9][0];
        int y = actorY[9][1];
        SpriteCache.sprites[35].draw(g, x, y, 0);
        if(checkTime && actorY[9][8] % 4 > 1)
            visible = 0;
        if(visible == 0)
            return;
        if(animFrame == 0)
        {
            spriteIdx = 29;
            offset[0] = frameOffsets[52];
            offset[1] = frameOffsets[53];
        } else if(animFrame == 1)
        {
            spriteIdx = 33;
            offset[0] = frameOffsets[50];
            offset[1] = frameOffsets[51];
        } else if(animFrame == 2)
        {
            spriteIdx = 32;
            offset[0] = frameOffsets[58];
            offset[1] = frameOffsets[59];
        } else if(animFrame == 3)
        {
            spriteIdx = 31;
            offset[0] = frameOffsets[56];
            offset[1] = frameOffsets[57];
        } else if(animFrame == 4)
        {
            spriteIdx = 30;
            offset[0] = frameOffsets[60];
            offset[1] = frameOffsets[61];
        } else if(animFrame == 5)
        {
            spriteIdx = 34;
            offset[0] = frameOffsets[54];
            offset[1] = frameOffsets[55];
        }
        if(SpriteCache.sprites[spriteIdx] == null)
        {
            spriteIdx = 12;
            offset[0] = frameOffsets[62 + animFrame * 2];
            offset[1] = frameOffsets[62 + animFrame * 2 + 1];
            anchor = 3;
        }
        SpriteCache.sprites[spriteIdx].draw(g, x + offset[0], y + offset[1], anchor);
    }

    /**
     * Paints the result sequence of modes 5 and 8 by runIntro's phase, using actor 15's counter as
     * time. result is this side's slot of stateData (slot 2 for side 0) and answer the other; both
     * are shown for row stateData[1].
     */
    private void drawResult(Graphics g)
    {
        byte result;
        byte answer;
        if(side == 0)
        {
            result = Screen.stateData[2];
            answer = Screen.stateData[3];
        } else
        {
            result = Screen.stateData[3];
            answer = Screen.stateData[2];
        }
        String r = new StringBuffer().append(Counter.name(Screen.stateData[1])).append(" ").append(Counter.getLabel(result, Screen.stateData[1])).toString();
        String a = new StringBuffer().append(Counter.name(Screen.stateData[1])).append(" ").append(Counter.getLabel(answer, Screen.stateData[1])).toString();
        int charPos[] = {0, 0};
        int imgPos[] = {0, 0};
        drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
        int time = actorY[15][8];
        switch(phase)
        {
        case 0:
        case 1:
        case 2:
            // During phases 0 to 2 the selected row's value blinks, shown while time % 4 < 2.
            drawBoard(g, result, Screen.stateData[1], actorY[0][0], actorY[0][1], true, time % 4 < 2, true, true);
            if(phase > 0)
            {
                int itw = SpriteCache.sprites[27] != null ? SpriteCache.sprites[27].getWidth() : frameOffsets[84];
                charPos[0] = actorY[0][0];
                charPos[1] = actorY[0][1];
                imgPos[0] = frameOffsets[0] + (SpriteCache.sprites[9].getWidth() - itw) / 2;
                imgPos[1] = frameOffsets[1] + frameOffsets[21];
                imgPos[1] += frameOffsets[91];
                drawChoice(g, time, 27, SpriteFormat.getText(110), r, charPos, imgPos);
            }
            // The last 5 ticks of phase 2's 20-tick limit fill the screen with white.
            if(phase == 2 && time > actorY[15][9] - 5)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
            }
            break;

        case 3:
        {
            int alpha = -1;
            if(SpriteCache.sprites[36] != null)
                SpriteCache.sprites[36].draw(g, frameOffsets[86], frameOffsets[87], 0);
            drawBackgroundLayers(g);
            // Sprite 37's frame steps from 0 to 3 as time passes 4, 6, 8 and 10 ticks; up to tick
            // 4 it is not drawn.
            if(time > 10)
                alpha = 3;
            else if(time > 8)
                alpha = 2;
            else if(time > 6)
                alpha = 1;
            else if(time > 4)
                alpha = 0;
            if(alpha >= 0 && SpriteCache.sprites[37] != null)
            {
                SpriteCache.sprites[37].draw(g, frameOffsets[88], frameOffsets[89], alpha, 0);
                return;
            }
            break;
        }

        case 4:
        case 5:
        {
            int itw = SpriteCache.sprites[28] != null ? SpriteCache.sprites[28].getWidth() : frameOffsets[84];
            charPos[0] = actorY[1][0];
            charPos[1] = actorY[1][1];
            imgPos[0] = frameOffsets[0] + (SpriteCache.sprites[9].getWidth() - itw) / 2;
            imgPos[1] = frameOffsets[1] + frameOffsets[21];
            imgPos[1] += frameOffsets[91];
            drawBackgroundLayers(g);
            if(SpriteCache.sprites[36] != null)
                SpriteCache.sprites[36].draw(g, frameOffsets[86], frameOffsets[87], 0);
            drawBoard(g, answer, Screen.stateData[1], actorY[1][0], actorY[1][1], false, false, false, true);
            drawChoice(g, time, 28, SpriteFormat.getText(111), a, charPos, imgPos);
            return;
        }

        case 6:
        case 7:
            drawBackgroundLayers(g);
            if(SpriteCache.sprites[36] != null)
                SpriteCache.sprites[36].draw(g, frameOffsets[86], frameOffsets[87], 0);
            // When this side won, its board is drawn last, and otherwise the other board is, so
            // that board lies on top where they overlap.
            if(lastWinner == side)
            {
                drawBoard(g, answer, Screen.stateData[1], actorY[1][0], actorY[1][1], false, false, false, true);
                drawBoard(g, result, Screen.stateData[1], actorY[0][0], actorY[0][1], false, false, false, true);
                return;
            }
            drawBoard(g, result, Screen.stateData[1], actorY[0][0], actorY[0][1], false, false, false, true);
            drawBoard(g, answer, Screen.stateData[1], actorY[1][0], actorY[1][1], false, false, false, true);
            return;

        case 8:
        case 9:
            // The first 3 ticks of phases 8 and 9 fill the screen: white on screens up to 240 by
            // 320, black on larger ones.
            if(time < 3)
            {
                if(GameScreen.screenWidth <= 240 && GameScreen.screenHeight <= 320)
                    g.setColor(255, 255, 255);
                else
                    g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
            }
            if(SpriteCache.sprites[36] != null)
                SpriteCache.sprites[36].draw(g, frameOffsets[86], frameOffsets[87], 0);
            if(lastWinner == side)
                drawBoard(g, result, Screen.stateData[1], 0, 0, true, true, true, true);
            else
                drawBoard(g, answer, Screen.stateData[1], 0, 0, true, true, true, true);
            // The caption card blinks by actor 3's counter, shown when the counter modulo 9 is 4
            // to 8.
            if(actorY[3][8] % 9 > 3)
            {
                int cardWidth = SpriteCache.sprites[28] != null ? SpriteCache.sprites[28].getWidth() : frameOffsets[84];
                charPos[1] = 0;
                charPos[0] = 0;
                imgPos[0] = GameScreen.centerX - cardWidth / 2;
                imgPos[1] = actorY[3][1];
                drawChoice(g, time, 28, SpriteFormat.getText(primaryMsg), "", charPos, imgPos);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Paints the current mode. For modes 3 and 11 the engineState chooses the content, and for
     * mode 4 the previousState does. Blinking comes from actor frame counters taken modulo small
     * numbers.
     */
    public final void drawFrame(Graphics g)
    {
        switch(mode)
        {
        case 0:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            return;

        case 1:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
            return;

        case 2:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            drawPrimary(g);
            return;

        case 3:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            switch(engineState)
            {
            case 2:
            case 12:
            case 22:
            case 62:
                drawHud(g, cardCount(), round);
                drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], true, true, false, true);
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                break;

            case 32:
                if(SpriteCache.sprites[38] != null)
                    SpriteCache.sprites[38].draw(g, GameScreen.centerX, actorY[8][1] + GameScreen.centerY / 2, actorY[8][8] % 12, 0);
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                break;

            case 42:
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                drawCursor(g, true);
                drawStack(g, 10, leftCount);
                drawStack(g, 11, this.rightCount);
                if(moved && subStep == 1)
                    SpriteCache.sprites[25].draw(g, actorY[12][0], actorY[12][1], 0);
                break;

            case 52:
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                drawCursor(g, true);
                drawStack(g, 11, this.rightCount);
                if(subStep > 0)
                    SpriteCache.sprites[25].draw(g, actorY[12][0], actorY[12][1], 0);
                break;

            default:
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                break;
            }
            // The status text shows on 4 of every 10 ticks of actor 8.
            if(actorY[8][8] % 10 > 5)
            {
                drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
                return;
            }
            break;

        case 4:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            switch(previousState)
            {
            case 1:
            case 11:
            case 21:
            {
                // After a pick in state 1, 11 or 21, a card repeats the chosen row's name and
                // value; drawChoice shows its text once actor 8's counter modulo 10 exceeds 5.
                String s = new StringBuffer().append(Counter.name(pointer)).append(" : ").append(Counter.getLabel(states[0], pointer)).toString();
                int imgPos[] = new int[2];
                int charPos[] = {0, 0};
                charPos[1] = actorY[2][1];
                drawBoard(g, states[attemptCount], pointer, actorY[0][0], actorY[0][1], true, true, false, true);
                imgPos[0] = frameOffsets[82];
                imgPos[1] = frameOffsets[83];
                drawChoice(g, actorY[8][8] % 10, 27, SpriteFormat.getText(108), s, imgPos, charPos);
                break;
            }

            case 31:
                drawBoard(g, states[attemptCount], pointer, actorY[0][0], actorY[0][1], true, true, false, true);
                break;

            default:
                break;
            }
            // Message 97 blinks, shown on 15 of every 23 ticks of actor 8.
            if(actorY[8][8] % 23 > 7)
            {
                drawMessageAt(g, 97, frameOffsets[43] + actorY[8][1]);
                return;
            }
            break;

        case 5:
            drawResult(g);
            return;

        case 6:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
            drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
            drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
            drawScorePanel(g, actorY[15][0], actorY[15][1]);
            return;

        case 7:
            // tick also steps actors 3 and 8 in mode 7, so each paint here moves them one step
            // further.
            updateActor(3);
            updateActor(8);
            drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
            if(primaryMsg == 88)
            {
                // While message 88 is shown, an effect starts at the top centre on every seventh
                // tick of actor 3.
                if(actorY[3][8] % 7 == 0 && SpriteCache.sprites[38] != null)
                {
                    Effects.show(1, GameScreen.centerX, -20);
                    return;
                }
                break;
            }
            if(SpriteCache.sprites[38] != null)
            {
                SpriteCache.sprites[38].draw(g, actorY[8][0], actorY[8][1], actorY[8][8] % 12, 0);
                return;
            }
            break;

        case 8:
            switch(Screen.stateData[6])
            {
            case 21:
            case 31:
            case 71:
                drawResult(g);
                return;

            case 41:
            case 51:
            case 61:
                drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
                drawBackgroundLayers(g);
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
                return;

            default:
                return;
            }

        case 9:
        {
            // backAlign alternates every 4 ticks of actor 3. On this side's turn it blinks the
            // secondary caption, and otherwise the primary one.
            int backAlign = actorY[3][8] % 8 > 3 ? 1 : 0;
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            int frontNum = this.rightCount;
            int backNum = leftCount;
            // the tokens just won blink
            if(actorY[3][8] % 4 > 1)
            {
                // stateData[7] tokens are taken off one count on half the ticks so that they
                // blink: this side's stack when stateData[0] equals side, the other stack
                // otherwise.
                if(Screen.stateData[0] == side)
                    backNum -= Screen.stateData[7];
                else
                    frontNum -= Screen.stateData[7];
            }
            drawStack(g, 10, backNum);
            drawStack(g, 11, frontNum);
            if(myTurn)
            {
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                if(backAlign != 0)
                {
                    drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                    return;
                }
                break;
            }
            if(backAlign != 0)
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
            drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
            return;
        }

        case 10:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            drawStack(g, 10, leftCount);
            // From phase 1 on, the caption and a blinking pointer show; during the spin the
            // pointer stays steady.
            if(phase >= 1)
            {
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                drawCursor(g, true);
            } else
            {
                drawCursor(g, false);
            }
            drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
            if(actorY[4][8] % 8 > 3)
            {
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                return;
            }
            break;

        case 11:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            switch(engineState)
            {
            case 11:
            case 21:
                drawPrimary(g);
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                break;

            case 31:
            {
                // In steps 12 to 16 the selected row's value blinks, shown when actor 3's counter
                // modulo 8 is above 2.
                boolean showSelected = false;
                if(actorY[3][8] % 8 > 2)
                    showSelected = true;
                switch(step)
                {
                case 10:
                    drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], true, true, false, true);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawCursor(g, true);
                    drawStack(g, 10, leftCount);
                    break;

                case 11:
                    drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], true, true, true, true);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    promptMsg = 98;
                    scoreText = new StringBuffer().append(" ").append(Counter.getLabel(states[0], pointer)).append(" ").toString();
                    drawMessage(g, promptMsg, actorY[5][0], actorY[5][1]);
                    drawTextCentered(g, scoreText, actorY[8][0], actorY[8][1]);
                    break;

                case 12:
                case 13:
                case 14:
                case 15:
                {
                    // The card follows the answer animation: states[0] until the board returns in
                    // step 13, then states[1], and states[2] once step 15's board returns.
                    byte card = states[0];
                    if(step == 13 && subStep > 0)
                        card = states[1];
                    else if(step == 12 || step == 13)
                        card = states[0];
                    if(step == 15 && subStep > 0)
                        card = states[2];
                    else if(step == 14 || step == 15)
                        card = states[1];
                    drawBoard(g, card, pointer, actorY[0][0], actorY[0][1], true, showSelected, true, true);
                    // The right ends returned here become the touch areas that handleChoice tests
                    // on the next tick.
                    hitBoxX[0] = drawMessage(g, 100, actorY[13][0], actorY[13][1]);
                    hitBoxX[1] = drawMessage(g, 101, actorY[14][0], actorY[14][1]);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
                    if(step == 13 || step == 15)
                        drawStack(g, 10, leftCount);
                    if(cursorPos[0] != -999)
                        SpriteCache.sprites[25].draw(g, cursorPos[0], cursorPos[1], 0);
                    break;
                }

                case 16:
                    drawBoard(g, states[attemptCount], pointer, actorY[0][0], actorY[0][1], true, showSelected, true, true);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                    if(actorY[8][8] % 9 < 6)
                        drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
                    drawMessage(g, 100, actorY[13][0], actorY[13][1]);
                    drawMessage(g, 101, actorY[14][0], actorY[14][1]);
                    break;

                default:
                    break;
                }
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                break;
            }

            case 41:
                drawCursor(g, true);
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
                drawStack(g, 10, leftCount);
                drawStack(g, 11, this.rightCount);
                if(moved && subStep == 1)
                    SpriteCache.sprites[25].draw(g, actorY[12][0], actorY[12][1], 0);
                break;

            case 51:
                drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                drawCursor(g, true);
                drawStack(g, 10, leftCount);
                if(subStep > 0)
                    SpriteCache.sprites[25].draw(g, actorY[12][0], actorY[12][1], 0);
                break;

            // In state 61 the board values follow modeLocked, hidden while the final pick is open.
            case 61:
                switch(subStep)
                {
                case 0:
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                    drawCursor(g, true);
                    drawStack(g, 10, leftCount);
                    return;

                case 1:
                    drawCursor(g, true);
                    drawStack(g, 10, leftCount);
                    drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], modeLocked, true, true, true);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                    return;

                case 2:
                case 3:
                    drawBoard(g, states[0], pointer, actorY[0][0], actorY[0][1], modeLocked, true, false, true);
                    drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
                    drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
                    return;

                default:
                    return;
                }

            default:
                break;
            }
            return;

        case 12:
            drawBackdropLayer(g, 7, scrollOffset, scrollOffset);
            drawMessage(g, primaryMsg, actorY[3][0], actorY[3][1]);
            drawMessage(g, secondaryMsg, actorY[4][0], actorY[4][1]);
            drawMessage(g, statusMsg, actorY[8][0], actorY[8][1]);
            return;

        default:
            break;
        }
    }
}
