import javax.microedition.lcdui.Graphics;

// The match screen's half of the protocol with the engine (GameState): the engine's last
// event, the player's cards, and the message the screen sends back through engine.write.
public abstract class Screen {

    // the last event: see GameState.send
    static byte[] stateData = new byte[11];

    GameState engine;
    // the player's side
    byte side = 0;
    // the player's cards, top first; 127 = empty
    byte[] states = new byte[Counter.count() + 1];
    // the message: side, category, right guesses, 1 = ready for a new deal
    byte[] data_buffer = new byte[4];

    // the engine's state: who plays (and in a challenge match, which action)
    int engineState;
    int mode, step, subStep, counter;
    // who won the last comparison: a side, 2 = draw, 126 = none yet
    byte lastWinner;
    int round;
    // tokens of the player and of the phone
    int leftCount, rightCount;
    boolean myTurn, moved;

    abstract void begin();

    abstract void tick();

    abstract void drawFrame(Graphics g);

    abstract void enterState(int state, byte[] event, byte[] hand);

    void clearMessage() {
        // A zeroed message has byte 3 at 0, so the engine takes it as a move, not a deal.
        for (int i = 0; i < data_buffer.length; i++) data_buffer[i] = 0;
    }

    // the number of cards in the player's hand
    int cardCount() {
        int cards = 0;
        // Counts every non-empty slot, not only a leading run.
        for (int i = 0; i < states.length; i++) if (states[i] != 127) cards++;
        return cards;
    }

    // play again: a new deal
    void reset() {
        begin();
    }
}
