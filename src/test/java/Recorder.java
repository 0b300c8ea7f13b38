import javax.microedition.lcdui.Graphics;

// A match screen that keeps the engine's last answer, for the rules tests.
class Recorder extends Screen {
    int lastState = -1;
    byte[] lastEvent;
    byte[] lastHand;

    void begin() {
    }

    void tick() {
    }

    void drawFrame(Graphics g) {
    }

    void enterState(int state, byte[] event, byte[] hand) {
        lastState = state;
        // The event is copied at the time of the call. The hand is kept as passed, so lastHand
        // reflects later changes to that array.
        lastEvent = (byte[]) event.clone();
        lastHand = hand;
    }

    // a new engine in the given mode, dealt, with this screen as its screen
    GameState newEngine(int mode) {
        // Mode is static and is set before the engine is made.
        GameState.mode = mode;
        GameScreen.matchScreen = this;
        GameState engine = new GameState();
        // The deal runs first, and rig then overwrites the top of each stack.
        engine.deal();
        return engine;
    }

    // gives each side these cards, top first
    static void rig(GameState engine, int[] player, int[] phone) {
        int[][] cards = { player, phone };
        for (int side = 0; side < 2; side++) {
            // Entries past the given cards keep what the deal put there; sizes is set to the
            // number of cards given.
            for (int i = 0; i < cards[side].length; i++) engine.stacks[side][i] = (byte) cards[side][i];
            engine.sizes[side] = cards[side].length;
        }
    }
}
