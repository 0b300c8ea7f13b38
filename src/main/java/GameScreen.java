/*
 * Drives the application from one static state machine: tick() runs once per frame, reads input,
 * and advances the current top-level state and its stage counter, and drawFrame() paints whichever
 * screen id that state selected. State changes go through changeState(), which runs exitState()
 * for the old state and then enterState() for the new one, so resources are released before the
 * next screen sets its labels and screen id. Boot runs in stages across ticks (logo, subsystem
 * setup, language and sprite loading alongside the splash list) before handing over to the board
 * menus. startGame() then routes through a time-budgeted loading state into the match, whose
 * update and paint go to GameState. Key and pointer events build shared bit masks and touch points
 * that readInput() turns into per-tick pressed edges, soft-key bits and a double-tap bit.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Top-level MIDlet screen/controller for Top Trumps.
// Owns boot state, menu transitions, touch handling, rendering coordination,
// splash playback, save-slot preferences, and handoff into the active GameState match.
public final class GameScreen extends SpriteFormat {

    static GameState scene;
    /**
     * Copy of the second argument given to startGame(); a nonzero value is what sends the app into
     * the loading state 5.
     */
    static int mode;

    /**
     * Incremented once at the top of every tick, including ticks spent paused.
     */
    static int frameCount;

    // Current top-level state of the application.
    static int state;

    /**
     * Sub-step inside the current top-level state; enterState() resets it to 0, and boot, asset
     * loading and state 12 each use it as their own counter.
     */
    static int stage = 0;

    // active screen used for rendering
    // Maps directly to drawScreen() branches.
    static int screen;

    static int screenWidth, screenHeight;
    static int centerX, centerY;

    /**
     * Absolute time in milliseconds at which state 1 quits the MIDlet; set to now plus 4000 or
     * 2000 by enterState(1).
     */
    static long deadline;

    /**
     * Held-key mask as sampled at the start of this tick, plus the double-tap bit 0x1000000 while
     * a double tap is still being held.
     */
    static int keySnapshot;
    /**
     * Keys that went down since the previous tick (edge-detected), plus soft-key bits 0x200 (left)
     * and 0x400 (right) and the double-tap bit; consumers clear bits to claim them.
     */
    static int pressedKeys;
    static int prevHeldKeys;

    /**
     * Written by the key callbacks between ticks: digits '0'..'9' use bits 0x1000..0x200000,
     * directions 1/2/4/8, fire 0x10, GAME_C 0x800000, GAME_D 0x400000.
     */
    static int heldKeys = 0;

    /**
     * Set by pointer taps on a soft-key bar and folded into pressedKeys on the next readInput(),
     * then cleared.
     */
    static boolean queuedLeftSoftKey;
    static boolean queuedRightSoftKey;

    // double-tap detection
    static long lastTapTime;
    static int  lastTapKey;
    static boolean tapLatched = false;

    /**
     * Pre-wrapped label text for the left and right soft keys, rebuilt only when setIcons()
     * receives a different id.
     */
    static byte[] iconDataA = null, iconDataB = null;
    /**
     * Text ids of the current soft-key labels; -1 means no label is drawn, and the initial -1
     * forces the first setIcons() call to build text.
     */
    static int iconA = -1, iconB = -1;
    /**
     * Top of the soft-key bar, recomputed every painted frame from the label font height and a
     * layout offset.
     */
    static int hudY = 0;
    static int iconWidthA;
    static int iconWidthB;

    static int chosenLanguage = 0;

    /**
     * Milliseconds between this tick and the previous one with paused time removed; passed to the
     * match update in state 9.
     */
    static int frameTime;
    static long lastFrameTime = 1L;

    static long pauseStart;

    /**
     * Total milliseconds spent paused; subtracting it from the clock keeps lastFrameTime
     * continuous across a pause.
     */
    static long pausedTotal;

    // pause state while app is hidden/suspended
    static int paused = 0;

    // Saved header icon ids restored when the game resumes from pause.
    // The pause overlay temporarily clears soft-key icons, then puts the
    // previous labels back when the MIDlet returns to the foreground.
    static int savedIconA;
    static int savedIconB;

    /**
     * Sound preference persisted in save byte 1; any value above 0 enables sound when a save is
     * read.
     */
    static byte soundSetting;

    /**
     * Fixed-point loading fraction where 256 means complete, drawn by the loading layers on screen
     * 6.
     */
    static int progress = 0;
    static int loadedCount, loadTotal;

    /**
     * Seeded from the clock in initGame(), so randomScaled(), seedRandom() and nextRandom() must
     * not be used before boot stage 1 has run.
     */
    private static java.util.Random random;

    public static boolean soundEnabled;

    public static boolean vibraEnabled;

    private static int barStep;
    /**
     * Wrapped prompt shown by state 6.
     */
    private static byte[] promptText;

    public static Counter musicPlayer;

    public static Screen matchScreen, bodyFont;

	public static int layoutMode = 2;

    // card pictures from Counter.imageData rather than from the sprite cache
    static boolean imagesEnabled = false;

    /**
     * Layout waits for the first paint because the canvas size is only read in drawFrame().
     */
    private static boolean firstPaint = true;

    static Image asImage(Image image) {
        return image;
    }


    /**
     * Puts the app at boot state 0, stage 0, with screen 0, which draws nothing until the boot
     * sets the logo screen.
     */
    public GameScreen() {
        state  = 0;
        stage  = 0;
        screen = 0;
    }

    // reset core runtime state used at startup
    private static void initGame() {
        // Clearing touch and pointer coordinates to -1 means pressedIn() reports no tap until a
        // real pointer press arrives.
        pressedKeys = 0;
        touchY   = -1;
        touchX   = -1;
        pointerY = -1;
        pointerX = -1;
        pausedTotal = 0;
        random = new java.util.Random(currentTime());
    }

    // recompute layout metrics after the drawable area size is known
    private static void layout(int width, int height) {
        screenWidth  = width;
        screenHeight = height;
        centerX      = screenWidth / 2;
        centerY      = screenHeight / 2;
        // Tall when height/width is at least 9/8, compared in integers to avoid division; for
        // 240x320, 2880 >= 2160 so the screen counts as tall.
        GameInfo.tallScreen = screenHeight * 8 >= screenWidth * 9;
        Sprite.setSize(screenWidth, screenHeight);
        Sprite.start();
        // Passes whether the board menus are currently active so they can react to the new size.
        BoardScreen.onFrame(state == 4);
    }

    // advance the top-level app state machine.
    public final void tick() {
        frameCount++;
         // Boot ticks skip input and pause handling, since the sprite and label data these need is
         // not loaded yet.
         if (state != 0) {
            if (pointerDown) {
                GameInfo.pointerEnabled = true;
            }
            readInput();
            if (GameInfo.zonesEnabled) updateTouchZones();

            // While paused, only a key press or a tap anywhere wakes the app; the pause time is
            // added to pausedTotal before the clock is read below, and the tick returns so no
            // state logic runs on the waking frame.
            if (paused > 0) {
                boolean wake = false;
                if (GameInfo.pointerEnabled && pressedIn(0, 0, screenWidth, screenHeight)) wake = true;
                if (pressedKeys != 0) wake = true;
                if (wake) {
                    pausedTotal += currentTime() - pauseStart;
                    paused = 0;
                    // Restores the soft-key labels that onHide() saved before clearing them.
                    setIcons(savedIconA, savedIconB);
                    onShow();
                    flushFrame();
                }
                return;
            }

            SoundPlayer.stopAll();
        }

        long prevTime = lastFrameTime;
        // Subtracting pausedTotal makes the next frameTime exclude the pause: paused 5000 ms
        // between ticks, the delta still reflects only running time.
        lastFrameTime = currentTime() - pausedTotal;
        frameTime = (int)(lastFrameTime - prevTime);

        switch (state) {
        case 0:
            // Boot is spread across ticks so each heavy step gets its own frame and the logo or
            // splash can repaint between them.
            switch (stage) {
            case 0:
                loadLogo();

                addSplash("/winningmoves.png", 1500);
                // Displays wider than 320 pixels get the larger splash image variant.
                if (displayWidth()>320) addSplash("/toptrumpsgame_240x432.png", 3000);
                else  addSplash("/toptrumpsgame.png", 3000);
                addSplash("/gamebaby.png", 1500);

                // Deadline is set to now so the first splash entry loads on the first splash
                // frame.
                deadline = currentTime();
                screen = 1;
                stage++;
                break;

            case 1:
                paused = 0;

                initGame();

                GameInfo.loadInfo();

                Sprite.load("/res.dat");
                stage++;
                break;

            case 2:
                BoardScreen.init();
                Effects.init();
                initSound();
                loadSave();

                SpriteCache.loadLayout(2);
                SpriteCache.init(2);
                stage++;
                break;
            case 3:
                // A negative language means none chosen yet: the menu sprites are preloaded and
                // state 2 opens the board in its state 4; otherwise state 3 loads the chosen
                // language directly.
                if (chosenLanguage < 0) {
                    SpriteCache.loadSprite(4);
                    SpriteCache.loadSprite(5);
                    SpriteCache.loadSprite(3);
                    // Screens taller than 320 pixels request sprite set 1 instead of set 0.
                    if (screenHeight>320) { 
                    	SpriteCache.requestLoad(1); 
                    }
                    else { 
                    	SpriteCache.requestLoad(0); 
                    }
                    SpriteCache.loadNext();
                    SpriteCache.requestLoad(2);
                    SpriteCache.loadNext();                        
                    changeState(2);
                } else {
                    changeState(3);
                }
                break;
            default:
                break;
            }
            break;

        case 1:
            // Exit screen: after the deadline the MIDlet quits; with the link enabled, the left
            // soft key opens the link and quits, and the right soft key quits at once.
            if (currentTime() >= deadline) {
                quitGame();
                break;
            }
            if (GameInfo.linkEnabled) {
                if ((pressedKeys & 0x200) != 0) { requestUrl(GameInfo.linkUrl); quitGame(); }
                if ((pressedKeys & 0x400) != 0) quitGame();
            }
            break;

        case 2:
        case 4:
        case 10:
            BoardScreen.update();
            break;

        case 3:
        	// Every branch falls through to the stage++ below, so each stage runs once per tick in
        	// order.
        	switch (stage) {
            case 0:
                break;
            case 1:
                // While loadNext() reports more work, stage-- cancels the increment and this stage
                // repeats next tick; once it returns false the splash screen is shown.
                if (SpriteCache.loadNext()) {
                    stage--;
                    break;
                }
                screen = 2;
                break;
            case 2:
                loadLanguage(chosenLanguage);
                // The text store is reset and sprite ids assigned only when no current text set
                // exists.
                if (Counter.current == null) {
					Counter.reset();
                    SpriteCache.assignIds();
                }
                break;
            case 3:
                SoundPlayer.playMusic();
                initProgress();
                break;
            default:
                // Loads one requested item per tick; progress is loadedCount*256/loadTotal, so 3
                // of 12 gives 64. The match menus are entered only when all items are loaded and
                // the splash list has finished.
                SpriteCache.loadNext();
                loadedCount++;
                progress = loadedCount << 8;
                progress /= loadTotal;
                if (loadedCount >= loadTotal && splashDone) {
                    resetPlayback();
                    splashImage = null;
                    changeState(4);
                }
                break;
            }
            stage++;
            break;

        case 5:
            switch (stage) {
            // Stage 0 clears unlocked cache entries and starts the match setup, stage 1 loads
            // sounds and finishes it, and later stages load sprites until done.
            case 0:
                loading = true;
                SpriteCache.clearUnlocked();
                GameState.begin();
                stage++;
                break;
            case 1:
                SoundPlayer.loadSounds();
                SpriteCache.releaseUnused();
                GameState.finish();
                // loadTotal is offset by the current stage (1) because the later stages count up
                // from 2; with 10 requested items loadTotal is 11 and progress at stage 2 is
                // 512/11 = 46.
                loadTotal = stage + SpriteCache.countRequested();
                stage++;
                break;
            default:
                long start = currentTime();
                boolean loop = true;
                // Loads as many items as fit in twice the frame budget per tick, so loading is
                // fast without freezing the display; the last item switches to the match state 9
                // and starts sound 1.
                while (loop) {
                    SpriteCache.loadNext();
                    progress = stage << 8;
                    progress /= loadTotal;
                    if (stage >= loadTotal) {
                        loading = false;
                        resetPlayback();
                        scene.release();
                        changeState(9);
                        SpriteCache.updateSprites();
                        SoundPlayer.play(1, true);
                        loop = false;
                    }
                    stage++;
                    long t2 = currentTime();
                    if (t2 - start > (Timing.frameBudget << 1)) loop = false;
                }
                break;
            }
            break;

        case 9:
            scene.update(frameTime);
            break;

        case 11:
            requestUrl(GameInfo.linkUrl);
            quitGame();
            break;

        case 12:
            BoardScreen.update();
            if (GameInfo.fastMode) {
                // In fast mode this waits about 60 ticks, then sets state 4 directly instead of
                // through changeState(), so no exitState() or enterState() hooks run for this
                // switch.
                if (stage++ > 60) {
                    BoardScreen.enterState(3);
                    screen = 7;
                    state = 4;
                }
            }
            break;

        default:
            break;
        }

        Effects.update();
        flushFrame();
    }

    final void drawFrame(Graphics g) {
        if (firstPaint) {
            layout(canvasWidth, canvasHeight);
            firstPaint = false;
        }
        drawScreen(g);
    }

    private void drawScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // Paused frames draw only the loading text, and only when paused is exactly 1; the screen
        // branches and HUD are skipped.
        if (paused > 0) {
            if (paused == 1) drawLoading(g);
            return;
        }

        switch (screen) {
        case 1:
            drawLogo(g);
            break;
        case 2:
            drawSplash(g);
            break;
        case 6:
            SpriteCache.drawLayers(g, progress);
            break;
        case 7:
            BoardScreen.paint(g);
            break;
        case 9:
            // Screens taller than 320 pixels are cleared to black before the match paints.
            if (screenHeight > 320) {
				g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            GameState.paint(g);
            break;
        case 10:
            BoardScreen.paint(g);
            break;
        case 11:
            drawLogo(g);
            break;
        case 12:
            BoardScreen.paint(g);
            if (!BoardScreen.showIntro) {
                GameState.paint(g);
            }
            break;
        default:
            break;
        }

        // Boot screens have no effects, touch zones or soft-key labels, because the sprites these
        // use are not yet loaded.
        if (state == 0) return;

        Effects.paint(g, 0, 0);
        if (GameInfo.zonesEnabled) drawZoneIcons(g);

        int fontIndex = labelFontIndex();
        int barH = SpriteCache.actors[fontIndex].getHeight();
        hudY = screenHeight - barH - SpriteCache.offsets[10];

        short pad = SpriteCache.offsets[11];
        // The left label sits at the edge padding and the right label ends the same padding from
        // the right edge, using the width measured in setIcons().
        int lbx = pad, rbx = screenWidth - pad - iconWidthB;

        if (iconA != -1) drawLabel(g, iconDataA, lbx, hudY, fontIndex, 13, 2);
        if (iconB != -1) drawLabel(g, iconDataB, rbx, hudY, fontIndex, 15, 2);
    }

    static int labelFontIndex() {
		return 2;
    }


    static String[] splashPaths = new String[4];
    static int[] splashDelays = new int[4];
    static int splashDelay = 1500;
    
    static Image splashImage;
    static int splashWidth, splashHeight;
    static long splashStart;
    static int splashIndex = 0, splashCount = 0;
    static boolean splashDone = false;
    static int splashBackground = 16777215;

    static Image logoImage;
    static int logoWidth, logoHeight;

    private static int splashSpin;

    static int touchX, touchY;
    static int lastTouchX, lastTouchY;
    static int dragDx, dragDy;
    static int touchFrames;
    static long touchTime;
    static int extraPressedKeys;
    static int extraHeldKeys;
    static boolean dragging = false;

    // On-screen touch zones along the bottom edge.
    // Flag bits: 1 = active, 2 = pointer inside, 4 = release pending.
    static int[] touchZoneKeys = new int[0];
    static int[] zoneFlags = new int[8];
    static int[] zoneSide = new int[8];
    static int zoneWidth, zoneHeight;

    /**
     * Queues one splash entry with its hold time in milliseconds; an empty path is ignored, and at
     * most four entries fit in the arrays.
     */
    private static void addSplash(String path, int hold) {
        if (path.length() > 0) {
            splashPaths[splashCount] = path;
            splashDelays[splashCount] = hold;
            splashCount++;
        }
    }

    // draw and advance the startup splash list
    private static void drawSplash(Graphics g) {
        // The splash list is advanced from paint rather than from tick: the first call loads entry
        // 0, and later calls load the next entry once the current hold time has passed.
        long now = currentTime();

        if (splashIndex == 0 || now > splashStart + splashDelay) {
            // When the list is exhausted, splashDone lets the loading stage leave state 3; the
            // last image keeps being drawn until then.
            if (splashIndex >= splashCount) {
                splashDone = true;
            } else {
                splashImage = null;
                try {
                    String path = splashPaths[splashIndex];
                    splashDelay = splashDelays[splashIndex];
                    splashIndex++;

                    splashImage = Image.createImage(path);
                    splashBackground = 16777215;
                    splashWidth  = splashImage.getWidth();
                    splashHeight = splashImage.getHeight();
                    splashStart = currentTime();
                } catch (Throwable e) {
                    splashImage = null;
                }
            }
        }

        if (splashImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(splashBackground);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(
                splashImage,
                (screenWidth  - splashWidth)  >> 1,
                (screenHeight - splashHeight) >> 1,
                Graphics.TOP | Graphics.LEFT
            );
        }

        // Cycles the spinner phase 0..3, one quarter turn per painted frame.
        if (++splashSpin == 4) splashSpin = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        drawSpinner(g, screenWidth - 24, screenHeight - 24, splashSpin);
    }


    // Load the startup logo shown while the app is booting.
    private static void loadLogo() {
    	String logoPath = "/c2m_logo.png";

        try {
            logoImage = Image.createImage(logoPath);
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        } catch (Throwable e) {
            logoImage = null;
        }
    }

    private static void clearLogo() {
        logoImage = null;
    }

    // draw the logo screen
    private static void drawLogo(Graphics g) {
        fillScreen(g, 16777215);
        if (logoImage != null) {
            g.drawImage(logoImage, (screenWidth - logoWidth) >> 1, (screenHeight - logoHeight) >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draw the animated spinner used by the splash screen.
    private static void drawSpinner(Graphics g, int x, int y, int phase) {
        // A 22-pixel light ring behind a 20-pixel dark disc, with a light quarter arc whose start
        // angle moves by -90 degrees per phase.
        g.setColor(208, 208, 208);
        g.fillArc(x - 1, y - 1, 22, 22, 0, 360);
        g.setColor(32, 32, 32);
        g.fillArc(x,     y,     20, 20, 0, 360);
        g.setColor(208, 208, 208);
        g.fillArc(x + 1, y + 1, 18, 18, -phase * 90, 90);
    }


    private static void drawLoading(Graphics g) {
        fillScreen(g, 2105376);
        // Text 12 is wrapped to three quarters of the screen width and drawn at the screen center.
        SpriteCache.actors[2].drawWrapped(g, getText(12), centerX, centerY, screenWidth * 3 / 4, 1);
    }


    // start a new game scene instance when leaving menus/setup.
	static void startGame(int action, int state) {
        // The parameter named state shadows the static field; it is stored in mode, and a nonzero
        // value enters the loading state 5.
        scene = new GameState();
        GameState.active = true;
		mode = state;
        GameState.startScript = null;
        if (state != 0) changeState(5);
    }

    // exit the current top-level app state, then enter the new one.
	static void changeState(int newState) {
        // Exit runs before enter, and enterState() receives the old state as fromState before
        // state is overwritten.
        exitState(state);
        enterState(newState, state);
    }

    // Release state-specific resources before leaving the current state
	private static void exitState(int oldState) {
        switch (oldState) {
        // Leaving boot drops the logo image; leaving the board menus releases their resources.
        case 0:
            clearLogo();
            return;
        case 4:
            BoardScreen.release();
            break;
        default:
            break;
        }
    }


    // Initialise top-level state transitions, including screen and icons.
    private static void enterState(int newState, int fromState) {
        state = newState;
        stage = 0;

        switch (newState) {
        case 1:
            loadLogo();

            // With the link enabled, the exit screen shows two labels and waits 4 seconds;
            // otherwise it shows none and waits 2 seconds.
            if (GameInfo.linkEnabled) {
				if (GameInfo.fastMode) setIcons(5, 2);
                else setIcons(20, 2);
                deadline = currentTime() + 4000L;
           } else {
                setIcons(0,0);
                deadline = currentTime() + 2000L;
            }
            screen = 11;
            return;
        case 2:
            BoardScreen.enterState(4);
            screen = 7;
            return;
        case 3:
			setIcons(0, 0);
            return;
        case 4:
			// Returning from the match (9) or its pause overlay (10) opens board state 3; entry
			// from any other state opens board state 0.
			BoardScreen.enterState(fromState != 9 && fromState != 10 ? 0 : 3);
            screen = 7;
            return;
        case 5:
            setIcons(0, 0);
            progress = 0;
            screen = 6;
            return;
        case 6:
            promptText = SpriteCache.actors[2].wrapText(getText(63));
            SpriteCache.actors[2].countLines(promptText, 3 * screenWidth / 4);
            setIcons(0, 3);
            BoardScreen.setRightKey(3, 8);
            screen = 8;
            return;
        case 7:
            screen = 8;
            // Rows that fit in a third of the screen at double the font-0 height: 320 high with a
            // 16-pixel font gives 106/32 = 3.
            barStep = screenHeight / 3 / (SpriteCache.actors[0].getHeight() * 2);

            setIcons(1, 3);

            BoardScreen.setRightKey(3, 8);
            return;
        case 8:
            screen = 8;
            setIcons(0, 3);
            
            // The right soft key target depends on which board state opened this screen.
            if (BoardScreen.prevState == 1)
            	BoardScreen.setRightKey(3, 1);
            else 
            	BoardScreen.setRightKey(3, 7);

            return;
        case 9:
            BoardScreen.savedSelection[2] = 0;
            // With touch zones active no soft-key labels are shown; otherwise the right key is
            // labeled and mapped to board state 2.
            if (GameInfo.zonesEnabled) { 
            	setIcons(0,0); 
            } else { 
            	setIcons(0, 8); 
            	BoardScreen.setRightKey(8,2); 
            }
            SoundPlayer.playAll();
            screen = 9;
            return;
        case 10:
            SoundPlayer.pauseAll();
            BoardScreen.enterState(2);
            screen = 10;
            return;
        case 11:
            setIcons(0,0);
            screen = 11;
            break;
        case 12:
            SoundPlayer.pauseAll();
            BoardScreen.enterState(6);
            screen = 12;
            return;
        default:
            break;
        }
    }
	
	// Terminate the MIDlet and notify the launcher that the app has exited.
	private static void quitGame() {
        // State is set to 1 before destroying the app so the state machine stays on the exit state
        // while shutdown happens.
        state = 1;
        BoxALMidlet.instance.destroyApp(false);
        SpriteFormat.notifyExit();
    }

    private void readInput() {
        keySnapshot = heldKeys;
        int pressed;
        // Edge detection: a key counts as pressed only on the tick its bit first appears in
        // heldKeys.
        pressedKeys = pressed = heldKeys & ~prevHeldKeys;
        prevHeldKeys = heldKeys;

        if (GameInfo.pointerEnabled) {
            // Each soft-key hit area spans from the bar top to the bottom edge and is at least a
            // third of the screen wide: on a 240-wide screen a 50-pixel label still gets an
            // 80-pixel target.
            int barH = screenHeight - SpriteCache.offsets[5];
			int wa = iconWidthA + 4;
			int wb = iconWidthB + 4;
			int minW = screenWidth / 3;
			if (wa < minW) wa = minW;
			if (wb < minW) wb = minW;

            int lx = 0, rx = screenWidth - wb;

            if (iconA != -1 && pressedIn(lx, barH, lx + wa, screenHeight)) 
            	queueSoftKey(false);
            if (iconB != -1 && pressedIn(rx, barH, rx + wb, screenHeight)) 
            	queueSoftKey(true);
        }

        if (queuedLeftSoftKey)  pressedKeys |= 0x200;
        if (queuedRightSoftKey) pressedKeys |= 0x400;
        queuedLeftSoftKey = queuedRightSoftKey = false;

        if (pressed != 0) {
            // The tap window comes from the MIDlet unless it holds -999, else 400 ms; pressing the
            // same key mask twice within it sets the double-tap bit 0x1000000.
            int window = BoxALMidlet.tapWindow != -999 ? BoxALMidlet.tapWindow : 400;
            if (pressed == lastTapKey && (currentTime() - lastTapTime) < window) {
                pressedKeys |= 0x1000000;
                tapLatched = true;
            } else {
                lastTapKey = pressed;
            }
            lastTapTime = currentTime();
        }

        // The double-tap bit stays in keySnapshot only while exactly the double-tapped keys are
        // held; any other held mask drops the latch.
        if (tapLatched && keySnapshot == lastTapKey) {
            keySnapshot |= 0x1000000;
        } else {
            tapLatched = false;
        }

        if (GameInfo.pointerEnabled) updateTouchTimer();
    }

    final protected void onKeyPressed(int key) {
        // Digit keys '0'..'9' map to bits 4096 << digit, so '3' sets 0x8000.
        if (key >= '0' && key <= '9') {
            heldKeys |= 4096 << (key - '0');
            return;
        }

        switch (getGameAction(key)) {
        // Each direction clears its opposite before setting its own bit, so up and down, or left
        // and right, are never held together.
        case UP:
            heldKeys &= ~8;
            heldKeys |= 4;
            return;
        case LEFT:
            heldKeys &= ~2;
            heldKeys |= 1;
            return;
        case RIGHT:
            heldKeys &= ~1;
            heldKeys |= 2;
            return;
        case DOWN:
            heldKeys &= ~4;
            heldKeys |= 8;
            return;
        case FIRE:
            heldKeys |= 0x10;
            return;
        case GAME_C:
            heldKeys |= 0x800000;
            return;
        case GAME_D:
            heldKeys |= 0x400000;
            break;
        default:
            break;
        }
    }

    final protected void onKeyReleased(int key) {
        if (key >= '0' && key <= '9') {
            heldKeys &= ~(4096 << (key - '0'));
            return;
        }

        switch (getGameAction(key)) {
        case UP:
            heldKeys &= ~4;
            return;
        case LEFT:
            heldKeys &= ~1;
            return;
        case RIGHT:
            heldKeys &= ~2;
            return;
        case DOWN:
            heldKeys &= ~8;
            return;
        case FIRE:
            heldKeys &= ~0x10;
            return;
        case GAME_C:
            heldKeys &= ~0x800000;
            return;
        case GAME_D:
            heldKeys &= ~0x400000;
            break;
        default:
            break;
        }
    }

    final void queueSoftKey(boolean right) {
        if (right) queuedRightSoftKey = true;
        else queuedLeftSoftKey = true;
    }

    static void setIcons(int left, int right) {
        Actor font = SpriteCache.actors[labelFontIndex()];

        // Label text is rebuilt only for a side whose id changed; ids of 0 or below drop the text,
        // and -1 hides the label entirely.
        if (left != iconA) {
            iconA = left;
            if (left > 0) {
                iconDataA = font.wrapText(getText(left).toLowerCase());
                iconWidthA = font.measureWrapped(iconDataA);
            } else {
                iconDataA = null;
            }
        }

        if (right != iconB) {
            iconB = right;
            if (right > 0) {
                iconDataB = font.wrapText(getText(right).toLowerCase());
                iconWidthB = font.measureWrapped(iconDataB);
            } else {
                iconDataB = null;
            }
        }
    }

    public static boolean consumeLeftSoftKey() {
        // Clearing the bit lets only the first caller in a tick act on one soft-key press.
        if ((pressedKeys & 0x200) != 0) {
            pressedKeys &= ~0x200;
            return true;
        }
        return false;
    }

    public static boolean consumeRightSoftKey() {
        if ((pressedKeys & 0x400) != 0) {
            pressedKeys &= ~0x400;
            return true;
        }
        return false;
    }

    final void beginTouch() {
        dragging = true;
        touchX = lastTouchX = pointerX;
        touchY = lastTouchY = pointerY;
        dragDy = dragDx = 0;
        touchTime = currentTime();
        // The tap position stays visible to pressedIn() for two input updates unless a hit
        // consumes it first.
        touchFrames = 2;
    }

    final void endTouch() {
        dragging = false;
        dragDy = dragDx = 0;
    }

    private static void updateTouchTimer() {
        // Counts down from beginTouch(); reaching zero clears the saved tap to -1.
        if (touchFrames > 0 && --touchFrames == 0) {
            touchX = touchY = -1;
        }

        if (dragging) {
            // Accumulates total drag distance since beginTouch(); endTouch() resets it to zero.
            dragDx += pointerX - lastTouchX;
            lastTouchX = pointerX;
            dragDy += pointerY - lastTouchY;
            lastTouchY = pointerY;
        }
    }

    // treat the saved pointer-down position as a tap inside the rectangle.
    static boolean pressedIn(int left, int top, int right, int bottom) {
        // Right and bottom bounds are exclusive; a hit clears the saved tap so one tap can trigger
        // only one rectangle.
        if (touchX < 0 || touchY < 0) return false;
        if (touchX < left) return false;
        if (touchX >= right) return false;
        if (touchY < top) return false;
        if (touchY >= bottom) return false;
        touchX = touchY = -1;
        return true;
    }

    // check whether an ongoing drag is inside the rectangle
    private static boolean draggedIn(int left, int top, int right, int bottom) {
        if (!dragging) return false;
        if (pointerX < left) return false;
        if (pointerX >= right) return false;
        if (pointerY < top) return false;
        if (pointerY >= bottom) return false;
        return true;
    }

    // always reports no pointer
    static boolean hasPointer() {
        return false;
    }

    // clear all touch-zone state
    static void clearTouches() {
        for (int i = 0; i < 8; i++) {
            zoneFlags[i] = 0;
        }
    }

    // clear the touch-zone state for one slot
    static void clearZone(int index) {
        zoneFlags[index] = 0;
    }

    // activate a touch-zone slot using the edge placement for that index
    static void activateZone(int index) {
        // Activating an already active zone leaves its flags alone, so a pending release is not
        // lost; indices 0 and 2 sit on the left edge, all others on the right.
        if ((zoneFlags[index] & 1) != 0) return;
        zoneFlags[index] = 1;

        switch (index) {
        case 0:
        case 2:
            zoneSide[index] = 0; // left edge
            break;
        default:
            zoneSide[index] = 1; // right edge
            break;
        }
    }

    // consume one completed release from a touch zone and report whether it fired.
    static boolean consumeZone(int index) {
        // Clearing bit 4 and stopping the drag makes each release fire once.
        boolean fired = (zoneFlags[index] & 4) != 0;
        if (fired) {
            zoneFlags[index] &= ~4;
            dragging = false;
        }
        return fired;
    }

    // update active touch zones from the current pointer state.
    private static void updateTouchZones() {
        for (int i = 0; i < 8; i++) {
            if ((zoneFlags[i] & 1) == 0) continue;

            int bottom = screenHeight;
            int top = screenHeight - zoneHeight;
            int left = 0;
            if (zoneSide[i] == 1) left = screenWidth - zoneWidth;
            int right = left + zoneWidth;

            // A tap inside sets bit 2; dragging out clears it and cancels; lifting while still
            // inside turns bit 2 into the pending-release bit 4.
            if ((zoneFlags[i] & 2) == 0) {
                if (pressedIn(left, top, right, bottom)) zoneFlags[i] |= 2;
            } else {
                if (dragging) {
                    if (!draggedIn(left, top, right, bottom)) {
                        zoneFlags[i] &= ~2;
                    }
                } else {
                    zoneFlags[i] = (zoneFlags[i] & ~2) | 4;
                }
            }
        }
    }

    // paint visible touch-zone icons over the current frame
    private static void drawZoneIcons(Graphics g) {
        for (int i = 0; i < 8; i++) {
            int flags = zoneFlags[i];
            if ((flags & 1) == 0) continue;

            int x = 0;
            int y = screenHeight;
            // The low 8 bits of the zone key select the sprite, which is drawn at the bottom-left
            // or bottom-right corner.
            int idx = touchZoneKeys[i] & 255;
            int frame = 32;
            if (zoneSide[i] == 1) {
                x = screenWidth;
                frame = 40;
            }
            // A pressed zone is drawn 1 pixel right and 2 down so it looks pushed in.
            if ((flags & 2) != 0) {
                x++;
                y += 2;
            }
            Sprite sprite = SpriteCache.sprites[idx];
            sprite.draw(g, x, y, 0, frame);
        }
    }

    protected final void onHide() {
        // Only states 4 and above pause; held and pressed keys are cleared so a key held while
        // hidden does not act after resume.
        if (paused != 0 || state < 4) return;
        resetPlayback();
        SoundPlayer.pauseAll();
        paused = 1;
        // The start of the pause is moved back by pauseDelay, which is later added to pausedTotal
        // along with the rest of the pause.
        pauseStart = currentTime() - pauseDelay;
        savedIconA = iconA;
        savedIconB = iconB;
        setIcons(0, 0);
        heldKeys = 0;
        pressedKeys = 0;
        keySnapshot = 0;
    }

    protected final void onShow() {
        // Sound resumes only when not paused; a paused app resumes it from tick() once input wakes
        // it.
        if (paused == 0) SoundPlayer.playAll();
    }

    private static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void initProgress() {
        SpriteCache.markStates(BoardScreen.stateMap, 4);
        progress = 0;
        loadedCount = 0;
        // Total items to load in state 3; progress divides by it.
        loadTotal = SpriteCache.countRequested();
    }

    // draw a soft-key label on a tiled bar sized to the text
    private static void drawLabel(Graphics g, byte[] text, int x, int y, int fontIndex, int slot, int anchor) {
        int textX = 0, textY = 0, tileW = 0;

        Sprite bar = SpriteCache.sprites[slot];
        if (text != null && bar != null) {
            int cap = bar.getWidth();
            int raw = SpriteCache.actors[fontIndex].measureWrapped(text);
            // Rounds the text width up to the next tile multiple with at least one spare tile
            // width: tile 10 and text 35 give 40, text 40 gives 50; the text is centered, here at
            // offset 2.
            int total = (raw + cap) / cap * cap;
            textX = (total - raw) >> 1;
            tileW = cap;

            int startX = -cap;
            // The bar is shifted left if its right end would pass the screen edge, then right if
            // its left cap would start before x = 0.
            if (x + total + tileW > screenWidth) {
                x = screenWidth - total - tileW - SpriteCache.offsets[11];
            }
            if (x - cap < 0) x = cap;

            // Tile piece 0 is the left cap at x-cap, piece 1 fills the middle, and piece 2 closes
            // the bar at x+total.
            bar.draw(g, x + startX, y, 0, anchor);
            startX += cap;
            while (startX < total) {
                bar.draw(g, x + startX, y, 1, anchor);
                startX += cap;
            }
            bar.draw(g, x + startX, y, 2, anchor);

            if (bar != null) {
                textY = (bar.getHeight() - SpriteCache.actors[fontIndex].getHeight()) / 2 + SpriteCache.offsets[2];
            }
        }

        SpriteCache.actors[fontIndex].drawText(g, text, x + textX, y + textY, anchor, false);
    }

    private static void initSound() {
        initSaveSlot(2);
        // Defaults to setting 2 with sound on; loadSave() then replaces it with a stored value.
        soundSetting = 2;
        SoundPlayer.setEnabled(true);
    }

    private static void loadSave() {
        // A valid save is kept unless fast mode is on; otherwise the current settings are written
        // as a new save.
        if (readSave() && !GameInfo.fastMode) return;
        writeSave();
    }

    private static boolean readSave() {
        byte[] buf = readRecord(0);
        if (buf == null) return false;
        // Byte 0 must be 20 for the record to count as a save; byte 1 holds the sound setting.
        if (buf[0] != 20) return false;
        soundSetting = buf[1];
        SoundPlayer.setEnabled(soundSetting > 0);
        return true;
    }

    static void writeSave() {
        // A 37-byte record of which only bytes 0 and 1 are set; the rest stay zero.
        byte[] buf = new byte[37];
        buf[0] = 20;
        buf[1] = soundSetting;
        writeRecord(0, buf);
    }

    // scale a random 16-bit sample into the caller's requested range.
    public static int randomScaled(int max) {
        // Uses the low 16 bits as a fraction of 65536, giving 0..max-1 for positive max: max 52
        // with sample 0xFFFF gives 51; max above 32768 overflows the int product.
        return (max * (random.nextInt() & 0xFFFF)) >> 16;
    }

    // reseed the game-owned RNG.
    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

    // expose the raw 32-bit RNG output.
    public static int nextRandom() {
        return random.nextInt();
    }

    // load the language pack and apply it.
    private static void loadLanguage(int language) {
		// The language pack is loaded before GameInfo is told which language to use.
		loadResource("/language", null, language);
        GameInfo.setLanguage(language);
    }
}
