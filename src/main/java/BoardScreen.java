/*
 * Runs the menu, prompt and help screens. A state number picks either a byte script, which
 * runScript turns into a header, wrapped text lines, selectable items, choice rows and soft-key
 * targets, or an action that hands control to GameScreen or starts a game. layoutItems then turns
 * the parallel lists lineBuffer, lineFlags and lineRects into rectangles and visible windows.
 * update runs once per tick: it decays highlight timers, moves a sliding text panel and reads
 * keys, pointer and touch zones. An input choice does not switch at once; it stores pendingState
 * and pauseTicks, so switchState runs a few ticks later. All state is static; enterState must run
 * before update or paint, because it creates the lists, and init must run before a panel is shown,
 * because it sets pageSize.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardScreen {

    /**
     * While true, enterState allocates savedSelection and the choice arrays and seeds the sound
     * choice; the first call then clears it.
     */
    static boolean firstInit = true;
    /**
     * Lets the first enterState call that reaches the final default branch open state 21 instead
     * of 1; it is cleared after that one use.
     */
    static boolean startupPending = true;

    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;

    /**
     * Half the width and height of sprites[3] (size * 2 / 4, so a width of 15 gives 7).
     * handleInput uses them as the half-size of the pointer hit box around each scroll arrow.
     */
    static int cursorHalfW;
    static int cursorHalfH;

    static int rowHeight;
    static int lineHeight;
    static int listTop;
    static int bottomY;
    static int listBottom;
    /**
     * Set by layoutItems only when the text scrolls or the items page; otherwise it keeps its
     * earlier value.
     */
    static int scrollExtent;
    static boolean dragging;

    /**
     * Centres of the up and down scroll arrows as paintItems last drew them; x is -1 when that
     * arrow was not drawn. handleInput tests pointer presses against these, so hits always use the
     * previous frame's positions.
     */
    static int[] leftButtonXY = new int[2];
    static int[] rightButtonXY = new int[2];

    /**
     * Three quarters of the screen width; appendLine wraps message text to this width.
     */
    static int wrapWidth;

    static boolean showIntro;
    static boolean hasHeader;

    /**
     * resetState sets it back to true for every screen, so a selection that steps past either end
     * of the list jumps to the other end.
     */
    static boolean wrapAround;
    /**
     * Set by enterState for modes 2 and 6. It picks the pause variants of states 1 and 3, keeps
     * switchState from purging the sprite cache and makes applySetting start track 1 instead of 0.
     */
    static boolean inMenu;
    /**
     * Set by script opcode 4; handleInput then confirms with mask 512 instead of 131600.
     */
    static boolean useAltKeys;

    /**
     * Record which touch zones the current script asked for, so that onFrame can activate them
     * again after a relayout; resetState clears them all.
     */
    static boolean downQueued;
    static boolean selectQueued;
    static boolean upQueued;
    static boolean rightQueued;
    static boolean leftQueued;

    static boolean hasJump;

    /**
     * Text id and sub value for the scrolling panel that switchState opens when a script used
     * opcode 20.
     */
    static int jumpTarget;
    static int jumpSub;
    static int leftTarget;
    static int rightTarget;

    /**
     * Icon codes that switchState and update pass to GameScreen.setIcons; setLeftKey and
     * setRightKey leave them at 0 when a touch zone replaces the key.
     */
    static int leftLabel;
    static int rightLabel;
    /**
     * Auto-repeat countdown shared by both directions: a fresh press sets it to 5, and a held key
     * moves again each time it drops to 0, after which it restarts at 2.
     */
    static int repeatCounter;

    static byte[] headerText;

    /**
     * Parallel lists: entry i of lineBuffer, lineFlags and lineRects describes the same line.
     * Indexes below itemCount are drawn as items, and the text block is drawn from scrollIndex on,
     * which switchState sets to itemCount.
     */
    static TextBuffer lineBuffer;
    static IntList lineFlags;
    static RectList lineRects;

    /**
     * Two choice rows, index 0 and 1: the current option, the base text id that the option is
     * added to, and the wrapped label of that option.
     */
    static int[] choiceValues;
    static int[] choiceBases;
    static byte[][] choiceData;

    /**
     * Set back to -1 at the start of each handleInput call; paintItems highlights this index as
     * well as the selected one.
     */
    static int hoverIndex;

    /**
     * Selection remembered per state below 14. handleInput stores it just before a pending switch
     * fires, and switchState restores it on return.
     */
    static int[] savedSelection;
    public static int prevState;

    /**
     * The current screen number. It doubles as the index into scripts and, for values below 14,
     * into savedSelection; many values are actions that switchState runs once.
     */
    static int state;
    static int selected;
    static int itemCount;
    /**
     * Number of text rows (lines flagged 65536). A right-aligned line that shares a row with the
     * left-aligned line before it counts only once.
     */
    static int fixedCount;
    /**
     * Top y of the item list and of the text block; the offsets that layoutItems stores in
     * lineRects are added to these when painting.
     */
    static int baseY;
    static int bottomBaseY;
    static int contentHeight;
    static int scrollHeight;
    /**
     * pagedFlag means there are more items than the visible window holds; scrollable means there
     * are more text rows than fit on the screen.
     */
    static boolean pagedFlag;
    static boolean scrollable;
    /**
     * Set by script opcode 7. When it is nonzero, switchState drains the sprite loader before it
     * lays out the screen.
     */
    static int delay;
    /**
     * firstVisible is the first item in the item window and scrollIndex the first text line drawn;
     * visibleCount and visibleRows are the sizes of those two windows.
     */
    static int firstVisible;
    static int scrollIndex;
    static int visibleCount;
    static int visibleRows;
    static int itemSpacing;
    /**
     * Ticks left before pendingState is applied: 1 after a soft key or touch zone, 3 after
     * confirming an item. All input is ignored while it counts down.
     */
    static int pauseTicks;
    static int pendingState;
    /**
     * Set to 1 after each pending switch; update then counts it up and clears it when it reaches
     * 8.
     */
    static int cooldown;
    static int itemHeight;

    static short[] stateMap = {
        0,
        1,
        8,
        3,
        3,
        13,
        15,
        14,
        2,
        4,
        5,
    };

    private static byte[] mainMenuScript = new byte[] {
        1,
        12,
        2,
        21,
        65,
        74,
        12,
        2,
        21,
        66,
        75,
        12,
        1,
        21,
        57,
        102,
        12,
        3,
        21,
        65,
        98,
        12,
        3,
        21,
        66,
        99,
        21,
        16,
        3,
        21,
        17,
        5,
        21,
        19,
        6,
        25,
        20,
        24,
        26,
        21,
        24,
        12,
        6,
        21,
        22,
        20,
        15,
        1,
        0,
        16,
        2,
        20,
        2
    };
    private static byte[] startGameScript = new byte[] {
        1,
        21,
        64,
        100,
        12,
        2,
        21,
        56,
        101,
        12,
        1,
        21,
        57,
        102,
        15,
        1,
        0,
        16,
        3,
        1,
        2
    };
    private static byte[] noticeScript = new byte[] { 9, 61, 16, 3, 1, 2 };
    private static byte[] pauseMenuScript = new byte[] {
        1,
        12,
        7,
        21,
        4,
        60,
        21,
        17,
        5,
        21,
        16,
        4,
        21,
        46,
        25,
        15,
        1,
        0,
        13,
        7,
        16,
        4,
        60,
        2
    };
    private static byte[] quitScript = new byte[] { 21, 91, 56, 21, 46, 13, 15, 1, 0, 2 };
    private static byte[] emptyScript = new byte[] { 2 };
    private static byte[] optionsScript = new byte[] {
        9,
        16,
        12,
        4,
        22,
        27,
        1,
        13,
        4,
        22,
        24,
        1,
        16,
        3,
        1,
        2
    };
    private static byte[] pauseOptionsScript = new byte[] {
        9,
        16,
        12,
        4,
        22,
        27,
        1,
        13,
        4,
        22,
        24,
        1,
        16,
        3,
        1,
        2
    };
    private static byte[] helpMenuScript = new byte[] {
        1,
        21,
        65,
        17,
        21,
        66,
        18,
        21,
        38,
        30,
        21,
        39,
        31,
        15,
        1,
        0,
        16,
        3,
        1,
        2
    };
    private static byte[] aboutScript = new byte[] {
        9,
        19,
        5,
        10,
        34,
        10,
        35,
        10,
        36,
        16,
        3,
        1,
        2
    };
    private static byte[] exitPromptScript = new byte[] {
        1,
        20,
        29,
        2,
        15,
        7,
        57,
        16,
        6,
        1,
        4,
        2
    };
    private static byte[] soundPromptScript = new byte[] { 
    	1, 
    	20, 23, 2, 15, 7, 65, 16, 6, 66, 4, 2 
    };
    private static byte[] demoEndScript = new byte[] { 
    	9, 21, 12, 5, 10, 32, 
    	13, 5, 10, 33, 12, 5, 15, 5, 
    	58, 16, 2, 57, 4, 2 };
    private static byte[] continuePromptScript = new byte[] {
        1,
        20,
        31,
        2,
        15,
        7,
        58,
        16,
        6,
        1,
        4,
        2
    };
    private static byte[] resumePromptScript = new byte[] {
        1,
        20,
        30,
        2,
        15,
        7,
        63,
        16,
        6,
        1,
        4,
        2
    };
    private static byte[] resumeNoticeScript = new byte[] {
        20,
        30,
        2,
        15,
        7,
        63,
        16,
        6,
        9,
        4,
        2
    };

    // Screen scripts indexed by state number
    public static byte[][] scripts = new byte[][] {
        null,
        mainMenuScript,
        pauseMenuScript,
        optionsScript,
        pauseOptionsScript,
        helpMenuScript,
        aboutScript,
        noticeScript,
        startGameScript,
        quitScript,
        emptyScript,
        null,
        null,
        resumeNoticeScript,
        null,
        null,
        null,
        null,
        null,
        null,
        exitPromptScript,
        soundPromptScript,
        null,
        demoEndScript,
        continuePromptScript,
        resumePromptScript
    };

    /**
     * Panel lines shown per page: init sets 5, or 4 when GameInfo.largeScreen is false.
     */
    public static int pageSize;

    /**
     * Screen height left after footerPad and the logo height; measureFonts recomputes it on each
     * layout.
     */
    static int availH;
    static int footerH;
    static int margin;
    static int footerPad;
    static int totalPages;
    static int currentPage;
    static int fontHeight;

    /**
     * Panel phase: 0 hidden, 1 shown and reading input, 2 sliding out. updateScroll sets it back
     * to 0 when the slide-out ends.
     */
    static int animState;
    static boolean animDone;
    static int panelWidth;
    /**
     * Horizontal slide of the panel in fixed point with 10 fraction bits; the panel is drawn
     * shifted left by scrollOffset >> 10 pixels.
     */
    static int scrollOffset;
    /**
     * Icon codes that update shows instead of leftLabel and rightLabel while the panel is in phase
     * 1.
     */
    static int afterCode;
    static int afterArg;

    /**
     * Vertical pixel scroll inside the panel text and the target it eases toward; scrollLimit is
     * set by startScroll from the screen width.
     */
    static int scrollPos;
    static int scrollTarget;
    static int scrollLimit;
    /**
     * Five-tick highlight timers set by setFade; paintItems reads fadeUpTicks and fadeDownTicks to
     * light a choice row's arrows.
     */
    static int fadeLeftTicks;
    static int fadeRightTicks;
    static int fadeUpTicks;
    static int fadeDownTicks;
    static int lastSelected;

    static int frameCount;
    static int paintCount;

    /**
     * Output list, font index and count of lines for the wrapText call in progress; appendLine
     * reads sinkCount afterwards to add one flag per line.
     */
    static TextBuffer sink;
    static int sinkFont;
    static int sinkCount;
    /**
     * Wrapped panel text set by setPage and drawn by paintScrollPanel.
     */
    protected static byte[] pageText;

    /**
     * Cleared by startScroll; while true, updateScroll neither eases nor reads keys in panel phase
     * 1.
     */
    private static boolean scrollFrozen;

    /**
     * Twelve slots of six ints each, allocated by init.
     */
    private static int[][] animSlots = new int[12][];

    BoardScreen() {
    }

    /**
     * Works out screen geometry from GameScreen's size and sprite sizes. actors[2] and sprites[4]
     * are read unconditionally, so they must be loaded first; sprites[3] and sprites[2] are
     * optional. Example with rowHeight 12 and a 60 px logo: logoSpace = 2 + 60 + 12 = 74, so
     * bottomY = 4 + 74 + 6 + 6 = 90, and on a 320 px screen listBottom = 320 - 12 - 6 = 302.
     */
    private static void layoutScreen() {
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        wrapWidth = screenWidth * 3 / 4;
        measureFonts();
        if (SpriteCache.sprites[3] != null) {
            cursorHalfW = SpriteCache.sprites[3].getWidth() * 2 / 4;
            cursorHalfH = SpriteCache.sprites[3].getHeight() * 2 / 4;
        }
        rowHeight = SpriteCache.actors[2].getHeight();
        lineHeight = SpriteCache.actors[2].getHeight();
        int halfRow = rowHeight / 2;
        // Puts the list just below the header band that paintBackground fills from offsets[8] +
        // fontHeight with height offsets[9], plus half a row.
        listTop = SpriteCache.offsets[8] + fontHeight
                + SpriteCache.offsets[9] + halfRow;
        int logoSpace = 2;
        if (SpriteCache.sprites[2] != null) {
            logoSpace += SpriteCache.sprites[2].getHeight() + rowHeight;
        }
        bottomY = 4 + logoSpace + halfRow + halfRow;
        listBottom = screenHeight - rowHeight - halfRow;
        itemHeight = SpriteCache.sprites[4].getHeight();
    }

    /**
     * Entry point from GameScreen. It creates fresh line lists, picks the first state from mode
     * and lays the screen out before switching. Mode 4 opens the language list (40), 2 the pause
     * menu, 6 state 9 or 10 (demo), 3 reloads every sprite and opens state 23 (demo) or 1, 5 opens
     * 7 and 7 opens 8. Any other mode opens 21 the first time and 1 afterwards.
     */
    public static void enterState(int mode) {
        lineBuffer = new TextBuffer();
        lineFlags = new IntList();
        lineRects = new RectList();
        inMenu = false;
        showIntro = false;
        if (firstInit) {
            if (!BoxALMidlet.volumeSupported || BoxALMidlet.limitedSound) {
                // With limited or no volume control the sound choice has two options instead of
                // three; applySetting doubles the chosen option to match.
                choiceCounts[1] = 2;
            }

            savedSelection = new int[14];
            choiceValues = new int[2];
            choiceBases = new int[2];
            choiceData = new byte[2][];
            // The stored setting can be 2 while the choice has only two options; setChoice's first
            // cycleChoice call maps that 2 to option 1.
            choiceValues[1] = GameScreen.soundSetting;
            firstInit = false;
        }

        int next;
        if (mode == 4) {
            if (BoxALMidlet.limitedSound) {
                SpriteFormat.firstRun = false;
            }

            next = 40;
        } else if (mode == 2) {
            inMenu = true;
            next = 2;
        } else if (mode == 6) {
            inMenu = true;
            if (GameInfo.isDemo) {
                next = 10;
            } else {
                next = 9;
            }
        } else if (mode == 3) {
            SpriteCache.clearUnlocked();
            SpriteCache.releaseUnused();
            SpriteFormat.menuLoaded = true;

            // loadNext is called until it returns false, so every queued sprite is loaded before
            // the menu appears.
            while (SpriteCache.loadNext()) {
            }

            if (GameInfo.isDemo) {
                next = 23;
            } else {
                SoundPlayer.play(0, true);
                next = 1;
            }
        } else if (mode == 5) {
            next = 7;
        } else if (mode == 7) {
            next = 8;
        } else if (startupPending) {
            SpriteFormat.firstRun = false;
            next = 21;
            startupPending = false;
        } else {
            next = 1;
            SoundPlayer.play(0, true);
        }

        // Clears the keys that opened the menu so they do not act on the new screen in its first
        // tick.
        GameScreen.pressedKeys = 0;
        layoutScreen();
        switchState(next);
    }

    /**
     * Drops the line lists. resetState and switchState use them, so enterState must run again
     * before this class is used.
     */
    public static void release() {
        resetState();
        lineBuffer = null;
        lineFlags = null;
        lineRects = null;
    }

    /**
     * Called each frame. It recomputes geometry when GameScreen.state is nonzero. On a relayout it
     * also rebuilds the item rectangles, scrolls the window until the selection shows and
     * activates again each touch zone the current script queued, using the stored targets.
     */
    public static void onFrame(boolean relayout) {
        if (GameScreen.state != 0) {
            layoutScreen();
        }

        if (relayout) {
            layoutItems();
            firstVisible = 0;

            // Moves the window down one item at a time until the selection falls inside it; for
            // example, selected 4 with visibleCount 3 gives firstVisible 2.
            while (selected >= firstVisible + visibleCount) {
                ++firstVisible;
            }

            if (downQueued) {
                queueDownHold(leftTarget);
            }

            if (selectQueued) {
                queueSelectHold(rightTarget);
            }

            if (upQueued) {
                queueUpHold(leftTarget);
            }

            if (rightQueued) {
                queueRightHold(rightTarget);
            }

            if (leftQueued) {
                queueLeftHold(leftTarget);
            }

        }
    }

    /**
     * Central transition. It resets per-screen state, restarts the panel slide and records
     * prevState. It then builds the new screen from a script or from fixed steps, or performs an
     * action. Actions that call GameScreen.changeState return at once and skip layout; the other
     * cases lay out items, restore the remembered selection and either open the text panel or
     * reset the list window and icons.
     */
    private static void switchState(int newState) {
        int selectedFlags = 0;
        // The flags are read before resetState clears lineFlags; on the language list each line's
        // flags hold its language slot, which state 50 needs.
        if (selected >= 0 && selected < lineFlags.size()) {
            selectedFlags = lineFlags.get(selected);
        }

        resetState();
        startScroll();
        prevState = state;
        state = newState;
        switch (state) {
        case 1:
            // Outside the pause menu, returning to the main menu drops the music player, the match
            // screen and the body font, and marks the game inactive.
            if (inMenu) {
                state = 2;
            } else {
                if (GameScreen.musicPlayer != null) {
                    GameScreen.musicPlayer = null;
                }

                if (GameScreen.matchScreen != null) {
                    GameScreen.matchScreen = null;
                }

                if (GameScreen.bodyFont != null) {
                    GameScreen.bodyFont = null;
                }

                GameState.active = false;
            }

            runScript(scripts[state]);
            break;
        case 3:
            if (inMenu) {
                state = 4;
            }

            runScript(scripts[state]);
            break;
        case 7:
            runScript(scripts[state]);
            break;
        case 9:
            runScript(scripts[state]);
            break;
        case 10:
        case 48:
            break;
        // Help pages are built without a script: a header, message text and a right key that leads
        // back to state 5, the help menu.
        case 17:
            loadHeader(65);
            appendMessage(47);
            setRightKey(3, 5);
            break;
        case 18:
            loadHeader(66);
            appendMessage(48);
            setRightKey(3, 5);
            break;
        case 30:
            loadHeader(38);
            if (GameInfo.pointerEnabled) {
                appendMessage(50);
            }

            appendMessage(49);
            setRightKey(3, 5);
            break;
        case 31:
            loadHeader(39);
            appendMessage(53);
            if (GameInfo.showExtra && !GameInfo.isDemo) {
                appendLine("\n- " + GameInfo.extraLabel + SpriteFormat.getText(41));
            }

            if (GameInfo.isDemo) {
                appendLine("\n- " + GameInfo.extraLabel + SpriteFormat.getText(42));
            }

            appendMessage(43);
            setRightKey(3, 5);
            break;
        case 40:
            // Lists each language in use, with its slot as the line's flags. SpriteFormat.language
            // is switched while each line is added, so text 0 comes out in that language. The
            // first entry's language is then made current.
            boolean[] slots = SpriteFormat.languageUsed;

            for (int slot = 0; slot < slots.length; ++slot) {
                if (slots[slot]) {
                    SpriteFormat.language = (byte) slot;
                    appendLocalized(0, slot);
                }
            }

            selected = 0;
            SpriteFormat.language = (byte) lineFlags.get(selected);
            setLeftKey(1, 50);
            showIntro = true;
            break;
        case 49:
            setRightKey(3, 12);
            break;
        case 50:
            // Keeps the language slot captured at the start of this call, because the list itself
            // was already cleared by resetState.
            GameScreen.chosenLanguage = selectedFlags;
            GameScreen.changeState(3);
            return;
        case 56:
            GameScreen.matchScreen.reset();
            GameScreen.changeState(9);
            SoundPlayer.play(0, true);
            break;
        case 57:
            GameScreen.changeState(1);
            SoundPlayer.stop();
            return;
        case 58:
            GameScreen.changeState(11);
            SoundPlayer.stop();
            return;
        case 60:
            GameScreen.changeState(9);
            return;
        case 61:
            GameScreen.changeState(9);
            return;
        case 62:
            GameScreen.changeState(9);
            return;
        case 63:
            GameScreen.changeState(4);
            return;
        case 64:
            GameScreen.changeState(4);
            return;
        case 65:
            // Turning sound on keeps a nonzero setting and raises 0 to 2. Both this answer and the
            // next continue to the main menu script under state 1.
            if (GameScreen.soundSetting == 0) {
                GameScreen.soundSetting = 2;
                choiceValues[1] = GameScreen.soundSetting;
            }

            SoundPlayer.setEnabled(true);
            SoundPlayer.play(0, true);
            state = 1;
            runScript(scripts[1]);
            break;
        case 66:
            GameScreen.soundSetting = 0;
            choiceValues[1] = 0;
            SoundPlayer.setEnabled(false);
            state = 1;
            runScript(scripts[1]);
            break;
        case 69:
            GameScreen.changeState(9);
            return;
        case 74:
            // The demo starts a game at once in mode 1; the full version sets the mode and opens
            // state 8 first.
            if (GameInfo.isDemo) {
                GameState.mode = 1;
                GameScreen.seedRandom(GameScreen.nextRandom());
                GameScreen.soundEnabled = false;
                GameScreen.startGame(choiceValues[0], 1);
            } else {
                GameState.mode = 1;
                state = 8;
                runScript(scripts[state]);
            }
            break;
        case 75:
            if (GameInfo.isDemo) {
                GameState.mode = 2;
                GameScreen.seedRandom(GameScreen.nextRandom());
                GameScreen.soundEnabled = false;
                GameScreen.startGame(choiceValues[0], 1);
            } else {
                GameState.mode = 2;
                state = 8;
                runScript(scripts[state]);
            }
            break;
        // These states seed the random generator and start a game with the first choice's value
        // and sound turned off; 102 turns sound on and hands over to GameScreen state 8 instead.
        case 98:
            GameState.mode = 1;
            GameScreen.seedRandom(GameScreen.nextRandom());
            GameScreen.soundEnabled = false;
            GameScreen.startGame(choiceValues[0], 1);
            return;
        case 99:
            GameState.mode = 2;
            GameScreen.seedRandom(GameScreen.nextRandom());
            GameScreen.soundEnabled = false;
            GameScreen.startGame(choiceValues[0], 1);
            return;
        case 100:
            GameScreen.seedRandom(GameScreen.nextRandom());
            GameScreen.soundEnabled = false;
            GameScreen.startGame(choiceValues[0], 1);
            return;
        case 101:
            GameScreen.seedRandom(GameScreen.nextRandom());
            return;
        case 102:
            GameScreen.seedRandom(GameScreen.nextRandom());
            GameScreen.soundEnabled = true;
            GameScreen.changeState(8);
            return;
        default:
            runScript(scripts[state]);
        }

        // A nonzero delay reloads queued sprites; outside the pause menu, unlocked and unused
        // sprites are released first.
        if (delay != 0) {
            if (!inMenu) {
                SpriteCache.clearUnlocked();
            }

            if (!inMenu) {
                SpriteCache.releaseUnused();
            }

            while (SpriteCache.loadNext()) {
            }
        }

        // Only states below 14 have a remembered selection; higher states start at item 0.
        selected = 0;
        if (state < 14) {
            selected = savedSelection[state];
        }

        layoutItems();
        // A script jump replaces the normal list focus with the sliding text panel, which shows
        // text jumpTarget with the current key icons.
        if (hasJump) {
            startLocalizedAnim(jumpTarget, leftLabel, rightLabel, jumpSub);
        } else {
            firstVisible = 0;

            while (selected >= firstVisible + visibleCount) {
                ++firstVisible;
            }

            // Starts the text block right after the items, so on a screen with items only the
            // lines after the last item are drawn as text.
            scrollIndex = itemCount;
            if (GameInfo.pointerEnabled) {
                GameScreen.extraHeldKeys = 0;
            }

            GameScreen.pressedKeys = 0;
            GameScreen.setIcons(leftLabel, rightLabel);
        }
    }

    /**
     * Puts a choice row's value into effect. apply is false while a script builds the screen, so
     * building has no side effects. Choice 0 restarts the game preview with the chosen value and
     * refreshes the scene. Choice 1 sets sound; it saves only when the stored setting really
     * changed.
     */
    private static void applySetting(int index, boolean apply) {
        if (!apply) {
            return;
        }

        int value = choiceValues[index];
        boolean enabled = value != 0;
        boolean changed = false;
        switch (index) {
        case 0:
            GameScreen.startGame(value, 0);
            GameScreen.scene.refresh();
            break;
        case 1:
            if (!BoxALMidlet.volumeSupported || BoxALMidlet.limitedSound) {
                // Two-option sound maps options 0 and 1 to settings 0 and 2. For example, option 1
                // becomes 2, which turns sound on and starts track 1 in the pause menu or track 0
                // otherwise.
                value <<= 1;
            }

            if (GameScreen.soundSetting != (byte) value) {
                GameScreen.soundSetting = (byte) value;
                SoundPlayer.setEnabled(enabled);
                if (value == 2) {
                    if (inMenu) {
                        SoundPlayer.play(1, true);
                    } else {
                        SoundPlayer.play(0, true);
                    }
                } else {
                    SoundPlayer.stop();
                }

                changed = true;
            }
            break;
        }

        if (changed) {
            GameScreen.writeSave();
        }

    }

    /**
     * Each queue method records its request. Only when touch zones are enabled does it store the
     * target and activate a zone: 3 for right, 2 for left, 0 for up and down, and 1 for select.
     * handleInput maps zones 3 and 1 back to rightTarget, and zones 0 and 2 to leftTarget.
     */
    private static void queueRightHold(int target) {
        rightQueued = true;
        if (GameInfo.zonesEnabled) {
            rightTarget = target;
            GameScreen.activateZone(3);
        }

    }

    private static void queueLeftHold(int target) {
        leftQueued = true;
        if (GameInfo.zonesEnabled) {
            leftTarget = target;
            GameScreen.activateZone(2);
        }

    }

    private static void queueUpHold(int target) {
        upQueued = true;
        if (GameInfo.zonesEnabled) {
            leftTarget = target;
            GameScreen.activateZone(0);
        }

    }

    /**
     * Stores into leftTarget just as the up request does, so both share zone 0.
     */
    private static void queueDownHold(int target) {
        downQueued = true;
        if (GameInfo.zonesEnabled) {
            leftTarget = target;
            GameScreen.activateZone(0);
        }

    }

    private static void queueSelectHold(int target) {
        selectQueued = true;
        if (GameInfo.zonesEnabled) {
            rightTarget = target;
            GameScreen.activateZone(1);
        }

    }

    /**
     * Gives each line a rectangle and sizes the visible windows. Items stack from y 0 in steps of
     * itemHeight plus the gap, and text rows stack from their own y 0 in steps of lineHeight. The
     * painters add baseY or bottomBaseY and the scroll offsets later. Only when the screen has no
     * text rows is the item window limited to what fits, with at most 3 items.
     */
    private static void layoutItems() {
        short gap = SpriteCache.offsets[6];
        itemSpacing = itemHeight + gap;
        int top;
        if (showIntro) {
            // With the logo shown, the list starts under it at bottomY; otherwise it starts one
            // item spacing above the screen centre.
            top = bottomY;
        } else {
            top = centerY - itemSpacing;
        }

        int available = listBottom - top;
        int count = lineBuffer.size();
        lineRects.clear();
        itemCount = 0;
        fixedCount = 0;
        int flags = 0;
        int itemY = 0;
        int textY = 0;

        for (int index = 0; index < count; ++index) {
            byte[] text = lineBuffer.get(index);
            int previousFlags = flags;
            flags = lineFlags.get(index);
            int height = itemHeight;
            int spacing = gap;
            // 0x10000 marks a plain text line rather than a selectable item
            if ((flags & 65536) != 0) {
                height = lineHeight;
                spacing = 0;
                fixedCount++;
            } else {
                itemCount++;
            }

            // Flag 131072 places the line at one eighth of the width and 262144 right-aligns it
            // with a one-sixteenth margin; other lines are centred. For example, with screen 240
            // and width 100, centred x = 120 - 50 = 70 and right-aligned x = 240 - 15 - 100 = 125.
            int width = SpriteCache.actors[2].measureWrapped(text);
            int x;
            if ((flags & 131072) != 0) {
                x = screenWidth >> 3;
            } else if ((flags & 262144) != 0) {
                // a right-aligned line shares the row of a preceding left-aligned one
                if ((previousFlags & 131072) != 0) {
                    // Moves textY back by one row so both lines get the same y, and uncounts the
                    // extra row.
                    textY -= height;
                    fixedCount--;
                }

                x = screenWidth - (screenWidth >> 4) - width;
            } else {
                x = centerX - (width >> 1);
            }

            int[] rect = new int[4];
            rect[0] = x;
            rect[2] = x + width;
            if ((flags & 65536) != 0) {
                rect[1] = textY;
                rect[3] = textY + height;
                textY += height;
            } else {
                rect[1] = itemY;
                rect[3] = itemY + height;
                itemY += height + spacing;
            }

            lineRects.add(rect);
        }

        pagedFlag = false;
        scrollable = false;
        // Items only. The window holds as many items as fit between top and listBottom, capped at
        // 3. For example, available 150, gap 6 and itemHeight 30 give (150 + 6) / 36 = 4, which is
        // capped to 3; five items then page with contentHeight 3 * 30 + 2 * 6 = 102.
        if (fixedCount == 0) {
            if (itemCount > 0) {
                int fit;
                if ((fit = (available + gap) / (itemHeight + gap)) > 3) {
                    fit = 3;
                }

                if (itemCount > fit) {
                    pagedFlag = true;
                    visibleCount = fit;
                } else {
                    visibleCount = itemCount;
                }

                contentHeight = visibleCount * itemHeight
                        + (visibleCount - 1) * gap;
                baseY = top;
            }
        } else {
            if (itemCount > 0) {
                baseY = top;
            }

            int textTop;
            if (showIntro) {
                textTop = bottomY;
            } else {
                textTop = listTop;
            }

            // Text rows that fit below the header or logo. For example, listBottom 302, textTop 90
            // and lineHeight 12 give 17 rows, so 20 rows scroll with 17 showing.
            int rows = (listBottom - textTop) / lineHeight;
            if (fixedCount > rows) {
                scrollable = true;
                visibleRows = rows;
            } else {
                visibleRows = fixedCount;
            }

            scrollHeight = visibleRows * lineHeight;
            if (itemCount > 0) {
                bottomBaseY = textTop;
            } else if (showIntro) {
                bottomBaseY = bottomY;
            } else {
                bottomBaseY = listTop;
            }
        }

        if (scrollable) {
            scrollExtent = scrollHeight;
        } else if (pagedFlag) {
            scrollExtent = contentHeight;
        }

        // Any drag in progress ends when the layout changes.
        dragging = false;
    }

    // Opcodes above 6 carry one argument byte, above 14 a second one; opcode 2 ends the script
    private static void runScript(byte[] script) {
        // The arguments of an instruction are read before skip is tested, so a skipped instruction
        // still consumes its bytes and the next opcode stays aligned. Opcode 12 runs the next
        // instruction only if its condition holds, and 13 only if it fails. Because the loop test
        // reads op whether or not it was skipped, an end opcode stops the script even when
        // skipped.
        int pos = 0;
        byte arg1 = 0;
        byte arg2 = 0;
        boolean skip = false;

        byte op;
        do {
            op = script[pos++];
            if (op > 6) {
                arg1 = script[pos++];
            }

            if (op > 14) {
                arg2 = script[pos++];
            }

            if (skip) {
                skip = false;
            } else {
                switch (op) {
                case 1:
                    showIntro = true;
                    break;
                case 3:
                    wrapAround = true;
                    break;
                case 4:
                    useAltKeys = true;
                    break;
                case 5:
                    // In the demo, the version line gets a "Demo " prefix and the break skips the
                    // plain version line.
                    appendLine(GameInfo.appName);
                    if (GameInfo.isDemo) {
                        appendLine("Demo " + GameInfo.appVersion + "\n\n");
                        break;
                    }
                    appendLine(GameInfo.appVersion + "\n\n");
                    break;
                case 7:
                    delay = arg1;
                    break;
                case 9:
                    loadHeader(arg1);
                    break;
                case 10:
                    appendMessage(arg1);
                    break;
                case 12:
                    skip = !checkCondition(arg1);
                    break;
                case 13:
                    skip = checkCondition(arg1);
                    break;
                case 15:
                    setLeftKey(arg1, arg2);
                    break;
                case 16:
                    setRightKey(arg1, arg2);
                    break;
                case 20:
                    setJump(arg1, arg2);
                    break;
                case 21:
                    appendLocalized(arg1, arg2);
                    break;
                case 22:
                    setChoice(arg1, arg2);
                    break;
                case 25:
                    // Opcodes 25 and 26 add a line of GameInfo.extraLabel with flags arg2; 25 only
                    // in the full version and 26 only in the demo, each behind its own GameInfo
                    // flag.
                    if (!GameInfo.isDemo && GameInfo.showExtra) {
                        appendLineAt(GameInfo.extraLabel, arg2);
                    }
                    break;
                case 26:
                    if (GameInfo.isDemo && GameInfo.showExtraInDemo) {
                        appendLineAt(GameInfo.extraLabel, arg2);
                    }
                    break;
                default:
                }
            }
        } while (op != 2);

    }

    /**
     * Evaluates script conditions; unknown numbers give false. Condition 3 holds when the resource
     * "/TTPACK" opens, and the stream is closed again right away. Condition 4 means limited sound,
     * 5 and 7 mirror GameInfo flags, 6 and 8 are always true, and 1 and 2 are always false.
     */
    private static boolean checkCondition(int condition) {
        boolean result = false;
        switch (condition) {
        case 1:
            result = false;
            break;
        case 2:
            result = checkCondition(1);
            break;
        case 3:
            InputStream stream;
            result = (stream = SpriteFormat.openResource("/TTPACK")) != null;
            try {
                if (result) {
                    stream.close();
                }
            } catch (java.io.IOException e) {
            }
            break;
        case 4:
            result = !BoxALMidlet.volumeSupported || BoxALMidlet.limitedSound;
            break;
        case 5:
            result = GameInfo.featureFlag;
            break;
        case 6:
            result = true;
            break;
        case 7:
            result = GameInfo.zonesEnabled;
            break;
        case 8:
            result = true;
        }

        return result;
    }

    /**
     * Clears everything a script sets, so each screen starts from the same defaults, with
     * wrapAround on and no keys or lines. lineRects is left alone because layoutItems clears it.
     * Since lineFlags is cleared here, switchState reads the selected line's flags before it calls
     * this.
     */
    private static void resetState() {
        showIntro = false;
        hasHeader = false;
        wrapAround = true;
        useAltKeys = false;
        hasJump = false;
        delay = 0;
        rightLabel = leftLabel = rightTarget = leftTarget = 0;
        headerText = null;
        lineBuffer.clear();
        lineFlags.clear();
        itemCount = 0;
        fixedCount = 0;
        selected = 0;
        pauseTicks = 0;
        pendingState = 0;
        downQueued = upQueued = selectQueued = leftQueued = rightQueued = false;
        Effects.reset();
        if (GameInfo.zonesEnabled) {
            GameScreen.clearTouches();
        }

    }

    private static void loadHeader(int textId) {
        hasHeader = true;
        String text;
        // Text ids 20 and 21 show GameInfo.extraLabel instead of a localized string.
        if (textId == 21 || textId == 20) {
            text = GameInfo.extraLabel;
        } else {
            text = SpriteFormat.getText(textId);
        }

        headerText = SpriteCache.actors[2].wrapText(text.toLowerCase());
    }

    /**
     * On devices with both a pointer and touch zones, keys 1, 4 and 7 become touch zones through
     * the queue methods, which also store the target. The label then stays at the 0 that
     * resetState set. Any other key is stored as the label and target of the left soft key.
     */
    private static void setLeftKey(int key, int target) {
        if (GameInfo.pointerEnabled && GameInfo.zonesEnabled) {
            switch (key) {
            case 1:
                queueLeftHold(target);
                return;
            case 4:
                queueUpHold(target);
                return;
            case 7:
                queueDownHold(target);
                return;
            }
        }

        leftLabel = key;
        leftTarget = target;
    }

    /**
     * Keys 3 and 6 become touch zones when the pointer and zones are both enabled; otherwise they
     * set the right soft key's label and target.
     */
    static void setRightKey(int key, int target) {
        if (GameInfo.pointerEnabled && GameInfo.zonesEnabled) {
            switch (key) {
            case 3:
                queueRightHold(target);
                return;
            case 6:
                queueSelectHold(target);
                return;
            }
        }

        rightLabel = key;
        rightTarget = target;
    }

    /**
     * Adds a choice row whose flags combine 524288 with the choice index in the low byte.
     * cycleChoice with step 0 only normalizes the value and builds its label. paintItems reads
     * choiceData again each frame, so later changes to the label show even though the buffer keeps
     * the first copy.
     */
    private static void setChoice(int baseTextId, int index) {
        choiceBases[index] = baseTextId;
        cycleChoice(index, 0);
        applySetting(index, false);
        lineBuffer.add(choiceData[index]);
        lineFlags.add(524288 | index);
    }

    /**
     * Wraps the value around the option count. With limit 3, value 2 plus 1 gives 0 and value 0
     * minus 1 gives 2. The one exception is for two-option sound: a stored setting of 2 with step
     * 0 becomes option 1 instead of wrapping to 0.
     */
    private static void cycleChoice(int index, int step) {
        int value = choiceValues[index] + step;
        byte limit = choiceCounts[index];
        if (value < 0) {
            value = limit - 1;
        }

        if (value >= limit) {
            if (value == 2 && limit == 2 && step == 0) {
                value = 1;
            } else {
                value = 0;
            }
        }

        choiceValues[index] = value;
        // Option labels are consecutive text ids from the row's base, so option 2 of base 22 is
        // text 24.
        String label = SpriteFormat.getText(choiceBases[index] + value);
        choiceData[index] = SpriteCache.actors[2].wrapText(label.toLowerCase());
    }

    private static void setJump(int target, int sub) {
        // A jump also shows the logo, so the items are laid out from bottomY.
        showIntro = true;
        hasJump = true;
        jumpTarget = target;
        jumpSub = sub;
    }

    /**
     * flags is either the state a selectable item leads to or a layout flag such as 65536, 131072
     * or 262144.
     */
    private static void appendLocalized(int textId, int flags) {
        appendLineAt(SpriteFormat.getText(textId), flags);
    }

    /**
     * Adds exactly one line, without splitting it to wrapWidth, unlike appendLine.
     */
    private static void appendLineAt(String text, int flags) {
        lineBuffer.add(SpriteCache.actors[2].wrapText(text.toLowerCase()));
        lineFlags.add(flags);
    }

    private static void appendMessage(int textId) {
        appendLine(SpriteFormat.getText(textId));
    }

    /**
     * wrapText may add several lines; each one gets flag 65536, so every part becomes a plain text
     * row.
     */
    private static void appendLine(String text) {
        wrapText(text, wrapWidth, lineBuffer, 2);

        for (int line = 0; line < sinkCount; ++line) {
            lineFlags.add(65536);
        }

    }

    /**
     * Per-tick work, in order: fade timers and panel motion, the cooldown counter, input, and then
     * icons. The icons are refreshed only while GameScreen is in state 2, 4, 10 or 12, and they
     * show the panel's codes while the panel is in phase 1.
     */
    static void update() {
        tickAll();
        if (cooldown != 0 && ++cooldown == 8) {
            cooldown = 0;
        }

        handleInput();
        if (GameScreen.state == 4 || GameScreen.state == 10
                || GameScreen.state == 2 || GameScreen.state == 12) {
            if (animState == 1) {
                GameScreen.setIcons(afterCode, afterArg);
            } else {
                GameScreen.setIcons(leftLabel, rightLabel);
            }
        }

    }

    /**
     * Reads input in priority order, and the first source that acts ends the tick. The order is
     * the pending-switch countdown, touch zones, pointer drag and taps, key 1024 for the right
     * target, the confirm keys, and then movement with auto-repeat. A confirmed item's flags value
     * is itself the state to switch to, which is why only lines with neither 65536 nor 524288
     * (mask 589824) can be confirmed.
     */
    private static void handleInput() {
        int down = 0;
        int up = 0;
        int pressed = GameScreen.pressedKeys;
        int held = GameScreen.keySnapshot;
        if (GameInfo.pointerEnabled) {
            // Pointer-generated key bits join the real ones and are consumed here, so each press
            // acts once.
            pressed |= GameScreen.extraPressedKeys;
            GameScreen.extraPressedKeys = 0;
            held |= GameScreen.extraHeldKeys;
            GameScreen.extraHeldKeys = 0;
        }

        if (pauseTicks > 0) {
            --pauseTicks;
            // For example, a confirm sets 3 in tick t, and the switch runs in tick t + 3 after the
            // countdown reaches 0.
            if (pauseTicks == 0) {
                GameScreen.pressedKeys = 0;
                if (selected >= 0 && state < 14) {
                    savedSelection[state] = selected;
                }

                cooldown = 1;
                switchState(pendingState);
            }
            return;
        }

        // When several zones fire in one tick, the one checked last sets pendingState and the
        // sound. A zero target leaves pendingState at 0, so the code goes on to check zone 2.
        if (GameInfo.zonesEnabled) {
            int sound = 0;
            if (GameScreen.consumeZone(3)) {
                pendingState = rightTarget;
                pauseTicks = 1;
                sound = 5;
            }

            if (GameScreen.consumeZone(1)) {
                pendingState = rightTarget;
                pauseTicks = 1;
                sound = 5;
            }

            if (GameScreen.consumeZone(0)) {
                pendingState = leftTarget;
                pauseTicks = 1;
                sound = 3;
            }

            if (pendingState != 0) {
                SoundPlayer.play(sound);
                return;
            }

            // Zone 2 uses the left target when one is set, and otherwise confirms the selected
            // item if it is a plain item.
            if (GameScreen.consumeZone(2)) {
                if (leftTarget > 0) {
                    pauseTicks = 1;
                    pendingState = leftTarget;
                    SoundPlayer.play(3);
                    return;
                }

                int buttonFlags;
                if (selected >= 0 && lineFlags != null
                        && selected < lineFlags.size()
                        && ((buttonFlags = lineFlags.get(selected)) & 589824) == 0) {
                    pauseTicks = 3;
                    pendingState = buttonFlags;
                    SoundPlayer.play(3);
                }

                return;
            }
        }

        hoverIndex = -1;
        if (GameInfo.pointerEnabled) {
            if (fixedCount > 0) {
                // A drag over the text scrolls one row each time the vertical movement passes one
                // font height, and then resets dragDy. A press between the two arrow rows starts a
                // drag.
                if (dragging) {
                    if (!GameScreen.pointerDown) {
                        dragging = false;
                    } else if (fixedCount > 0) {
                        int dragStep = SpriteCache.actors[2].getHeight();
                        if (GameScreen.dragDy > dragStep) {
                            up = 1;
                        } else if (GameScreen.dragDy < -dragStep) {
                            down = 1;
                        }

                        if (up != 0 || down != 0) {
                            GameScreen.dragDy = 0;
                        }
                    }
                } else if (GameScreen.pressedIn(0, leftButtonXY[1],
                        screenWidth, rightButtonXY[1])) {
                    dragging = true;
                }
            }

            // A tap on the lower arrow acts like a down key and a tap on the upper arrow like an
            // up key.
            if (rightButtonXY[0] != -1
                    && GameScreen.pressedIn(rightButtonXY[0] - cursorHalfW,
                            rightButtonXY[1] - cursorHalfH,
                            rightButtonXY[0] + cursorHalfW,
                            rightButtonXY[1] + cursorHalfH)) {
                down = 1;
            }

            if (leftButtonXY[0] != -1
                    && GameScreen.pressedIn(leftButtonXY[0] - cursorHalfW,
                            leftButtonXY[1] - cursorHalfH,
                            leftButtonXY[0] + cursorHalfW,
                            leftButtonXY[1] + cursorHalfH)) {
                up = 1;
            }

            // The same origin paintItems uses, so tap rows match drawn rows; a single visible item
            // is shifted down one spacing in both places.
            int top = baseY - firstVisible * itemSpacing;
            if (visibleCount == 1) {
                top += itemSpacing;
            }

            for (int index = firstVisible; index < firstVisible
                    + visibleCount && index < itemCount; ++index) {
                int[] rect = lineRects.get(index);
                int itemFlags = lineFlags.get(index);
                if (GameScreen.hasPointer()) {
                    hoverIndex = index;
                }

                int buttonHeight = SpriteCache.sprites[4].getHeight();
                int rowTop = rect[1] + top - buttonHeight / 2;
                int rowBottom = rect[1] + top + buttonHeight / 2;
                // A row is the button width plus two arrow widths. On a choice row, the first tap
                // only selects the row. Taps on the selected row step the choice back from the
                // left half and forward from the right half.
                int rowWidth = SpriteCache.sprites[4].getWidth()
                        + SpriteCache.sprites[3].getWidth() * 2;
                if ((itemFlags & 524288) != 0) {
                    int choice = itemFlags & 255;
                    if (GameScreen.pressedIn(centerX - rowWidth / 2, rowTop,
                            centerX, rowBottom)) {
                        if (selected != index) {
                            selected = index;
                        } else {
                            cycleChoice(choice, -1);
                            applySetting(choice, true);
                            setFade(3, index);
                            SoundPlayer.play(4);
                        }
                    } else if (GameScreen.pressedIn(centerX, rowTop, centerX
                            + rowWidth / 2, rowBottom)) {
                        if (selected != index) {
                            selected = index;
                        } else {
                            cycleChoice(choice, 1);
                            applySetting(choice, true);
                            setFade(4, index);
                            SoundPlayer.play(4);
                        }
                    }
                } else if (GameScreen.pressedIn(centerX - (rowWidth >> 1),
                        rowTop, centerX + (rowWidth >> 1), rowBottom)) {
                    if (selected == index) {
                        if (leftTarget > 0) {
                            pendingState = leftTarget;
                            pauseTicks = 3;
                            SoundPlayer.play(3);
                            return;
                        }

                        if ((itemFlags & 589824) == 0) {
                            pendingState = itemFlags;
                            pauseTicks = 3;
                            SoundPlayer.play(3);
                            return;
                        }
                    } else {
                        selected = index;
                    }

                    return;
                }
            }
        }

        // Key 1024 only goes to the right target. It ends the tick even when no target is set.
        if ((GameScreen.pressedKeys & 1024) != 0) {
            if (rightTarget > 0) {
                pendingState = rightTarget;
                pauseTicks = 1;
                SoundPlayer.play(5);
            }

            return;
        }

        // Opcode 4 narrows confirmation to mask 512; the default mask 131600 accepts a wider set
        // of key bits.
        int confirmMask = useAltKeys ? 512 : 131600;
        if ((GameScreen.pressedKeys & confirmMask) != 0) {
            if (leftTarget > 0) {
                pauseTicks = 1;
                pendingState = leftTarget;
                SoundPlayer.play(3);
                return;
            }

            int confirmFlags;
            if (selected >= 0 && lineFlags != null
                    && selected < lineFlags.size()
                    && ((confirmFlags = lineFlags.get(selected)) & 589824) == 0) {
                pauseTicks = 3;
                pendingState = confirmFlags;
                SoundPlayer.play(3);
            }

            return;
        }

        // Pointer arrow taps count as a press. For example, holding down from tick t moves at t,
        // again at t + 5, and then every 2 ticks.
        int moveDown = down | ((pressed & 1048584) != 0 ? 1 : 0);
        int moveUp = up | ((pressed & 16388) != 0 ? 1 : 0);
        int repeatDown = (held & 1048584) != 0 ? 1 : 0;
        int repeatUp = (held & 16388) != 0 ? 1 : 0;
        if (moveDown != 0) {
            repeatCounter = 5;
        } else if (repeatDown != 0 && --repeatCounter <= 0) {
            moveDown = 1;
            repeatCounter = 2;
        }

        if (moveUp != 0) {
            repeatCounter = 5;
        } else if (repeatUp != 0 && --repeatCounter <= 0) {
            moveUp = 1;
            repeatCounter = 2;
        }

        // With a single item, that item is treated as current even if selected points elsewhere.
        int current = selected;
        if (itemCount == 1) {
            current = 0;
        }

        int currentFlags;
        if (lineFlags != null && current >= 0
                && current < lineFlags.size()
                && ((currentFlags = lineFlags.get(current)) & 524288) != 0) {
            // Bits in 262146 step a choice row forward and bits in 65537 step it back. If both
            // arrive together the steps cancel, but the fade set by the second call still shows.
            int step = 0;
            if ((pressed & 262146) != 0) {
                setFade(4, current);
                ++step;
            }

            if ((pressed & 65537) != 0) {
                setFade(3, current);
                --step;
            }

            if (step != 0) {
                cycleChoice(currentFlags & 255, step);
                applySetting(currentFlags & 255, true);
                SoundPlayer.play(4);
            }
        }

        // Scrollable text moves scrollIndex between 0 and fixedCount - visibleRows; no item is
        // selected while the text scrolls.
        if (scrollable) {
            if (moveDown != 0 && scrollIndex < fixedCount - visibleRows) {
                ++scrollIndex;
            }

            if (moveUp != 0 && scrollIndex > 0) {
                --scrollIndex;
                return;
            }
        } else if (itemCount > 0) {
            // Keeps the selection inside the window. For example, with 5 items, 3 visible,
            // selected 2 and firstVisible 0, moving down gives selected 3 and firstVisible 1.
            // Moving up from 0 with wrapping gives selected 4 and firstVisible 2.
            int previous = selected;
            int direction = 0;
            if (moveDown != 0) {
                direction = 2;
                if (selected < itemCount - 1) {
                    ++selected;
                    if (selected > firstVisible + visibleCount - 1) {
                        firstVisible = selected - visibleCount + 1;
                    }
                } else if (wrapAround) {
                    selected = 0;
                    firstVisible = 0;
                }
            }

            if (moveUp != 0) {
                direction = 1;
                if (selected > 0) {
                    --selected;
                    if (selected < firstVisible) {
                        firstVisible = selected;
                    }
                } else if (wrapAround) {
                    selected = itemCount - 1;
                    if (firstVisible < itemCount - visibleCount) {
                        firstVisible = itemCount - visibleCount;
                    }
                }
            }

            if (selected != previous) {
                setFade(direction, selected);
                SoundPlayer.play(4);
                // On the language list, moving the selection switches the current language at
                // once, so the texts drawn next use it.
                if (state == 40) {
                    SpriteFormat.language = (byte) lineFlags.get(selected);
                    GameScreen.setIcons(0, 0);
                }
            }
        }
    }

    /**
     * Draws in layers: backdrop, the logo when showIntro is set, a blinking demo label on the main
     * menu, the header band and text, the items and text, and the panel on top. The demo label
     * shows only while bit 4 of the frame count is clear, which means 4 frames on and 4 frames
     * off. Exceptions thrown while painting items are swallowed, so the panel is still drawn.
     */
    public static void paint(Graphics graphics) {
        ++paintCount;
        SpriteCache.drawBackdrop(graphics);
        if (showIntro) {
            // Subtraction binds tighter than the shift, so a 100 px logo on a 240 px screen is
            // drawn at (240 - 100) >> 1 = 70.
            int logoX = GameScreen.screenWidth - SpriteCache.sprites[2].getWidth() >> 1;
            SpriteCache.sprites[2].draw(graphics, logoX, 6, 0);
        }

        if (GameInfo.isDemo && state == 1 && (GameScreen.frameCount & 4) == 0) {
            SpriteCache.actors[2].drawString(
                    graphics,
                    SpriteFormat.getText(13).toLowerCase(),
                    GameScreen.screenWidth - SpriteCache.offsets[7],
                    SpriteCache.offsets[8], 8);
        }

        if (hasHeader) {
            paintBackground(graphics);
            drawText(graphics, headerText, SpriteCache.offsets[7],
                    SpriteCache.offsets[8], 0, 2);
        }

        try {
            paintItems(graphics);
        } catch (Throwable ignored) {
        }

        ++frameCount;
        if (animState != 0) {
            paintScrollPanel(graphics);
        }

    }

    /**
     * Two passes. The first draws the item window with button sprites, choice arrows and paging
     * arrows, and the second draws the text block with its own arrows. Both store the arrow
     * centres that handleInput tests against on the next tick.
     */
    private static void paintItems(Graphics graphics) {
        int rowY = 0;
        int top = baseY - firstVisible * itemSpacing;
        int count = lineBuffer.size();
        // Centres the font vertically inside the button sprite, then adds the font's own offset.
        int textOffset = (SpriteCache.sprites[4].getHeight() - SpriteCache.actors[2]
                .getHeight())
                / 2 + SpriteCache.offsets[3];
        // Arrow frames are 6 and 7 for most of every 57 frames and 4 and 5 for the remaining 6
        // frames.
        int blink = GameScreen.frameCount % 57 > 50 ? 0 : 2;
        Sprite arrows = SpriteCache.sprites[3];
        if (visibleCount == 1) {
            top += itemSpacing;
        }

        // Reset each frame so that arrows not drawn this time cannot be tapped.
        leftButtonXY[1] = -1;
        leftButtonXY[0] = -1;
        rightButtonXY[1] = -1;
        rightButtonXY[0] = -1;

        for (int index = firstVisible; index < firstVisible + visibleCount
                && index < itemCount; ++index) {
            byte[] text = lineBuffer.get(index);
            int[] rect = lineRects.get(index);
            int flags = lineFlags.get(index);
            boolean isChoice = false;
            if ((flags & 524288) != 0) {
                isChoice = true;
                text = choiceData[flags & 255];
            }

            boolean highlighted = false;
            if (index == selected || index == hoverIndex) {
                highlighted = true;
            }

            rowY = rect[1] + top;
            int x = screenWidth / 2;
            if (highlighted) {
                SpriteCache.sprites[4].draw(graphics, x, rowY, 3);
            } else {
                SpriteCache.sprites[5].draw(graphics, x, rowY, 3);
            }

            if (isChoice) {
                Sprite choiceArrows = SpriteCache.sprites[3];
                int leftFrame = 0;
                int rightFrame = 1;
                int arrowWidth = choiceArrows.getWidth();
                int arrowHeight = choiceArrows.getHeight();
                // Each arrow shows its lit frame (0 or 1) only for five ticks after that row was
                // stepped in its direction, and frames 2 and 3 otherwise.
                if (fadeDownTicks == 0 || lastSelected != index) {
                    rightFrame = 3;
                }

                if (fadeUpTicks == 0 || lastSelected != index) {
                    leftFrame = 2;
                }

                choiceArrows.draw(graphics, x - SpriteCache.sprites[4].getWidth() / 2
                        + arrowWidth / 2, rowY + arrowHeight / 2, leftFrame, 3);
                choiceArrows.draw(graphics, x + SpriteCache.sprites[4].getWidth() / 2
                        + arrowWidth / 2, rowY + arrowHeight / 2, rightFrame, 3);
            }

            SpriteCache.actors[2].drawText(graphics, text, x,
                    rowY + textOffset, 3, false);
            // Paging arrows go one button height above the first visible item; the lower arrow
            // goes one button height below the last row drawn.
            if (itemCount > visibleCount && index == firstVisible) {
                leftButtonXY[0] = centerX;
                leftButtonXY[1] = rowY
                        - SpriteCache.sprites[4].getHeight();
                arrows.draw(graphics, leftButtonXY[0],
                        leftButtonXY[1], 4 + blink, 0);
            }
        }

        if (itemCount > visibleCount) {
            rightButtonXY[0] = centerX;
            rightButtonXY[1] = rowY
                    + SpriteCache.sprites[4].getHeight();
            arrows.draw(graphics, rightButtonXY[0],
                    rightButtonXY[1], 5 + blink, 0);
        }

        // The offset puts the line at scrollIndex at bottomBaseY. A scrollable block is shifted
        // left by one sixteenth of the width. The dark fill behind all visible rows is drawn once,
        // at the first line.
        int textTop = bottomBaseY - scrollIndex * lineHeight;
        int indent = scrollable ? -(screenWidth >> 4) : 0;
        int shown = 0;
        int arrowsHeight = arrows.getHeight();
        graphics.setColor(20, 20, 20);

        for (int index = scrollIndex; shown < visibleRows
                && index < count; ++index) {
            if (index == scrollIndex) {
                graphics.fillRect(0,
                        lineRects.get(index)[1] + textTop - 2,
                        screenWidth,
                        SpriteCache.actors[2].getHeight() * visibleRows + 4);
            }

            byte[] text = lineBuffer.get(index);
            int[] rect = lineRects.get(index);
            int flags = lineFlags.get(index);
            SpriteCache.actors[2].drawText(graphics, text,
                    rect[0] + indent, rect[1] + textTop,
                    0, false);
            // Lines flagged 131072 do not count toward visibleRows, so a left/right pair on one
            // row uses up a single row.
            if ((flags & 131072) == 0) {
                ++shown;
            }

            rowY = rect[1];
            if (index == scrollIndex && visibleRows < count) {
                leftButtonXY[0] = screenWidth - arrows.getWidth() - 2;
                leftButtonXY[1] = rowY + textTop + arrowsHeight / 2;
                arrows.draw(graphics, leftButtonXY[0],
                        leftButtonXY[1], 4 + blink, 0);
            }
        }

        if (visibleRows > 0 && visibleRows < count) {
            rightButtonXY[0] = screenWidth - arrows.getWidth() - 2;
            rightButtonXY[1] = rowY + textTop + arrowsHeight / 2;
            arrows.draw(graphics, screenWidth - arrows.getWidth() - 2,
                    rowY + textTop + arrowsHeight / 2,
                    5 + blink, 0);
        }

    }

    // Breaks text into lines no wider than maxWidth; '|' and control characters force a break
    private static void wrapText(String text, int maxWidth, TextBuffer target,
            int fontIndex) {
        // Scans for separators. At each space, control character or '|' it measures from
        // lineStart. While the line is too wide it emits up to the last separator and carries the
        // rest over, so a single word wider than maxWidth is kept whole. For example, with
        // maxWidth 50 and every character 10 px wide, "ab cd ef" gives "ab cd" and then "ef".
        sink = target;
        sinkFont = fontIndex;
        sinkCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int pos = 0;
        boolean forceBreak = false;

        while (pos < text.length()) {
            char ch;
            if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
                if (ch >= ' ' && ch != '|') {
                    // A space at the start of a line is dropped by moving lineStart past it.
                    if (pos == lineStart) {
                        pos++;
                        breakPos = pos;
                        lineStart = pos;
                        continue;
                    }
                } else {
                    forceBreak = true;
                }

                int wordEnd = pos;
                int width = measureWord(fontIndex, text, lineStart, pos);

                while (width > maxWidth) {
                    // If no earlier separator exists on this line, the whole overlong word up to
                    // pos is emitted.
                    if (lineStart == breakPos) {
                        breakPos = pos;
                    }

                    appendWord(text, lineStart, breakPos);
                    lineStart = breakPos;
                    if (text.charAt(lineStart) == ' ') {
                        lineStart++;
                    }

                    breakPos = pos;
                    if (pos > lineStart) {
                        width = measureWord(fontIndex, text, lineStart, pos);
                    } else {
                        width = 0;
                    }

                    if (width == 0) {
                        forceBreak = false;
                    }
                }

                // This separator becomes the break point to use if the next word overflows.
                breakPos = wordEnd;
                if (forceBreak) {
                    appendWord(text, lineStart, pos);
                    breakPos = pos + 1;
                    lineStart = pos + 1;
                    forceBreak = false;
                }
            }

            pos++;
        }

        // The text after the last separator is emitted, split once at the last break if it is too
        // wide.
        if (pos > lineStart) {
            if (measureWord(fontIndex, text, lineStart, pos) > maxWidth
                    && lineStart < breakPos) {
                appendWord(text, lineStart, breakPos);
                lineStart = breakPos + 1;
            }

            if (lineStart < pos) {
                appendWord(text, lineStart, pos);
            }
        }

    }

    private static int measureWord(int fontIndex, String text, int start, int end) {
        return SpriteCache.actors[fontIndex].stringWidth(Actor.substring(text, start, end));
    }

    /**
     * Trims spaces, converts the text with font sinkFont and counts the line for appendLine.
     */
    private static void appendWord(String text, int start, int end) {
        String word = Actor.substring(text, start, end);
        sink.add(SpriteCache.actors[sinkFont].wrapText(word.trim()));
        ++sinkCount;
    }

    /**
     * Allocates the animation slots and sets the panel's page size; nothing opens a panel until
     * this has run.
     */
    public static void init() {
        for (int slot = 0; slot < 12; ++slot) {
            animSlots[slot] = new int[6];
        }

        animState = 0;
        pageSize = 5;
        if (!GameInfo.largeScreen) {
            pageSize = 4;
        }

    }

    /**
     * Sizes the panel area. For example, a 240 px screen gives margin 15 and panelWidth 192. The
     * logo height is subtracted only when sprite 2 is loaded.
     */
    private static void measureFonts() {
        fontHeight = SpriteCache.actors[2].getHeight();
        footerPad = SpriteCache.offsets[5];
        margin = GameScreen.screenWidth >> 4;
        availH = GameScreen.screenHeight - footerPad;
        if (SpriteCache.isLoaded(2)) {
            footerH = SpriteCache.sprites[2].getHeight();
        } else {
            footerH = 0;
        }

        availH -= footerH;
        panelWidth = GameScreen.screenWidth * 80 / 100;
    }

    /**
     * Each timer counts down to 0, one per tick, and stops there.
     */
    private static void decayFades() {
        if (fadeLeftTicks > 0) {
            --fadeLeftTicks;
        }

        if (fadeRightTicks > 0) {
            --fadeRightTicks;
        }

        if (fadeUpTicks > 0) {
            --fadeUpTicks;
        }

        if (fadeDownTicks > 0) {
            --fadeDownTicks;
        }

    }

    private static void tickAll() {
        decayFades();
        updateScroll();
        ++tickCount;
    }

    private static int tickCount;

    /**
     * Phase 2 slides the panel left, covering half the remaining distance per tick. On a 240 px
     * screen it finishes in about eight ticks, when the offset reaches 239 px. Phase 1 halves the
     * offset, sliding the panel in. It then eases toward scrollTarget, and otherwise reads held
     * keys and the advance press.
     */
    private static void updateScroll() {
        if (animState != 0) {
            if (animState == 2) {
                scrollOffset += (screenWidth << 10) - scrollOffset >> 1;
                if (scrollOffset >> 10 >= screenWidth - 1) {
                    animState = 0;
                    return;
                }
            } else {
                scrollOffset >>= 1;
                // The largest scroll in pixels: lines beyond one page times the font height. It is
                // 0 or negative when the text fits on one page.
                int limit = (totalPages - pageSize) * fontHeight;
                if (hasJump && scrollPos >= limit) {
                    return;
                }

                if (animDone) {
                    updateScrollKeys();
                    return;
                }

                if (!scrollFrozen) {
                    int step;
                    if (scrollTarget > scrollPos) {
                        // Covers half the distance, at most 16 px per tick, and snaps the last
                        // pixel. For example, from 0 toward 60 it passes through 16, 32, 46, 53,
                        // 56 and 58 and ends at 60.
                        if ((step = scrollTarget - scrollPos >> 1) > 16) {
                            step = 16;
                        }

                        scrollPos += step;
                        if (scrollTarget - scrollPos < 2) {
                            scrollPos = scrollTarget;
                        }

                        return;
                    }

                    if (limit > 0) {
                        // A held key scrolls 2 px per tick, kept within 0 and limit - 1. Up also
                        // moves scrollTarget so the easing does not pull the text back.
                        if (SpriteFormat.isKeyHeld(Canvas.DOWN)) {
                            scrollPos += 2;
                            if (scrollPos >= limit) {
                                scrollPos = limit - 1;
                            }

                            currentPage = scrollPos / fontHeight;
                        } else if (SpriteFormat.isKeyHeld(Canvas.UP)) {
                            scrollPos -= 2;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }

                            scrollTarget = scrollPos;
                            currentPage = scrollPos / fontHeight;
                        }
                    }

                    boolean advance = isScrollPressed();
                    if (GameInfo.pointerEnabled
                            && GameScreen.pressedIn(0, 0, GameScreen.screenWidth,
                                    GameScreen.screenHeight)) {
                        advance = true;
                    }

                    // An advance press scrolls one page, capped at limit. Once the text is already
                    // at the limit, the press starts the slide-out and clears the keys.
                    if (advance) {
                        if (scrollPos < limit) {
                            scrollTarget = scrollPos + pageSize * fontHeight;
                            if (scrollTarget > limit) {
                                scrollTarget = limit;
                            }

                            return;
                        }

                        animState = 2;
                        SpriteFormat.clearKeys();
                        return;
                    }
                }
            }

        }
    }

    /**
     * Soft-key paging by whole pages. The left key moves forward a page, or closes the panel on
     * the last page, and switches the icons when the next page is the last. The right key closes
     * the panel.
     */
    private static void updateScrollKeys() {
        if (GameScreen.consumeLeftSoftKey()) {
            if (currentPage + pageSize >= totalPages) {
                animState = 2;
                SpriteFormat.clearKeys();
                return;
            }

            currentPage += pageSize;
            if (currentPage + pageSize >= totalPages) {
                afterCode = 7;
                afterArg = 6;
            }
        } else if (GameScreen.consumeRightSoftKey()) {
            animState = 2;
            if (currentPage + pageSize >= totalPages) {
                SpriteFormat.clearKeys();
                return;
            }
        }

    }

    /**
     * FIRE is checked first, so a FIRE press does not consume a pending left soft-key press.
     */
    private static boolean isScrollPressed() {
        if (SpriteFormat.isKeyDown(Canvas.FIRE)) {
            return true;
        } else {
            return GameScreen.consumeLeftSoftKey();
        }
    }

    /**
     * Called on every state switch. A visible panel starts sliding out; otherwise the panel is
     * placed a full screen width off to the left, ready to slide in. Keys are cleared, and the
     * random generator is stepped once.
     */
    private static void startScroll() {
        if (animState != 0) {
            animState = 2;
        } else {
            scrollOffset = screenWidth << 10;
        }

        scrollFrozen = false;
        scrollLimit = GameScreen.screenWidth << 5;
        SpriteFormat.clearKeys();
        GameScreen.nextRandom();
    }

    private static void paintBackground(Graphics graphics) {
        short top = SpriteCache.offsets[8];
        short height = SpriteCache.offsets[9];
        graphics.setColor(-9408400);
        graphics.fillRect(0, top + fontHeight, GameScreen.screenWidth,
                height);
    }

    /**
     * Directions 1 and 2 come from vertical moves and 3 and 4 from stepping choices backward and
     * forward. Each call clears the opposite timer and records which row the highlight belongs to.
     */
    private static void setFade(int direction, int index) {
        switch (direction) {
        case 1:
            fadeLeftTicks = 5;
            fadeRightTicks = 0;
            break;
        case 2:
            fadeRightTicks = 5;
            fadeLeftTicks = 0;
            break;
        case 3:
            fadeUpTicks = 5;
            fadeDownTicks = 0;
            break;
        case 4:
            fadeDownTicks = 5;
            fadeUpTicks = 0;
        }

        lastSelected = index;
    }

    /**
     * totalPages holds the number of wrapped lines at that width, not pages; the panel shows
     * pageSize of them at a time.
     */
    private static void setPage(String text, int width, int fontIndex) {
        pageText = SpriteCache.actors[fontIndex].wrapText(text);
        totalPages = SpriteCache.actors[fontIndex].countLines(pageText, width);
    }

    private static void startLocalizedAnim(int textId, int leftKey, int rightKey,
            int sub) {
        startAnim(SpriteFormat.getText(textId), leftKey, rightKey, sub);
    }

    /**
     * Opens the panel at the top of its text. When the text is longer than one page, icons 4 and
     * -1 are shown until the last page; otherwise the given key codes are used.
     */
    private static void startAnim(String text, int leftKey, int rightKey, int sub) {
        setPage(text, panelWidth, 2);
        animState = 1;
        currentPage = 0;
        scrollPos = 0;
        scrollTarget = 0;
        animDone = false;
        if (totalPages > pageSize) {
            afterCode = 4;
            afterArg = -1;
        } else {
            afterCode = leftKey;
            afterArg = rightKey;
        }

        SpriteFormat.clearKeys();
    }

    private static void paintScrollPanel(Graphics graphics) {
        // The panel is one line taller than the lines it shows and is centred vertically, then
        // pushed up to stay above footerPad. For example, fontHeight 12 and 5 lines give a height
        // of 72, top 124 on a 320 px screen and text starting at 130.
        int lines = totalPages <= pageSize ? totalPages : pageSize;
        int panelHeight = fontHeight * (lines + 1);
        int top = GameScreen.screenHeight / 2 - (panelHeight >> 1);
        if (top + panelHeight > GameScreen.screenHeight - footerPad) {
            top = GameScreen.screenHeight - footerPad - panelHeight;
        }

        int slide = scrollOffset >> 10;
        int left = -slide;
        int maxScroll;
        // Scroll arrows at the panel's right edge appear only when the text is longer than a page,
        // one for each direction that can still move.
        if ((maxScroll = (totalPages - pageSize) * fontHeight) > 0) {
            if (scrollPos > 0) {
                SpriteCache.sprites[3].draw(graphics, panelWidth - slide,
                        top + panelHeight - 2, 0, 0);
            }

            if (scrollPos < maxScroll - 1) {
                SpriteCache.sprites[3].draw(graphics, panelWidth - slide,
                        top + panelHeight, 2, 0);
            }
        }

        int textTop = top + ((panelHeight - lines * fontHeight) >> 1);
        graphics.setColor(48, 32, 32);
        graphics.fillRect(left, textTop - SpriteCache.actors[2].getHeight(),
                screenWidth, SpriteCache.actors[2].getHeight()
                        * (totalPages + 2));
        // Draws the text through a window of pageSize lines starting scrollPos pixels into it; the
        // clip is then reset so later drawing is not cut off.
        SpriteCache.actors[2].drawWrapped(graphics, pageText, centerX - slide,
                textTop, 0, pageSize * fontHeight, scrollPos, 1);
        resetClip(graphics);
    }

    /**
     * Sets the clip back to the whole screen.
     */
    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.clipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private static void drawText(Graphics graphics, byte[] text, int x, int y,
            int anchor, int fontIndex) {
        SpriteCache.actors[fontIndex].drawText(graphics, text, x, y, anchor, false);
    }


    /**
     * Options per choice row: 12 for choice 0 and 3 for choice 1. enterState lowers the second to
     * 2 when sound control is limited.
     */
    private static byte[] choiceCounts = new byte[] { 12, 3 };
}
