import javax.microedition.lcdui.Graphics;

// The match engine, with the phone as the other player: the player is side 0, the phone
// side 1. The screen (GameScreen2) sends its moves through write(); each answer comes at the
// next update as enterState(state, event, hand), the event as send() lays it out.
// Classic (mode 1): state 1 = the player chooses a category, 2 = the phone does, 3 = over.
// Challenge (mode 2): state = action * 10 + 1 + side for actions 1..6, 7 = over.
public final class GameState {

    static boolean active;
    // 1 = classic, 2 = challenge
    static int mode;
    static byte[] startScript;

    static final int TOKENS_TO_WIN = 9;

    // each side's cards, top first
    final byte[][] stacks = new byte[2][];
    final int[] sizes = new int[2];
    // classic: the cards that draws left in the middle
    byte[] pile;
    int pileSize;
    final int[] tokens = new int[2];
    // challenge: the turn's action (1..6) and the side that plays it
    int action, turn;
    // the category of a drawn comparison, played again
    int drawnCategory = -1;
    int round;
    private byte[] message;
    private boolean phoneToPlay;
    private final byte[] event = new byte[11];

    // requests the match's sprites
    static void begin() {
        for (int slot = 6; slot < 39; slot++) SpriteCache.requestLoad(slot);
    }

    // makes the match screen
    static void finish() {
        Screen screen = new GameScreen2();
        screen.engine = GameScreen.scene;
        GameScreen.matchScreen = screen;
    }

    void release() {
        GameScreen.matchScreen.begin();
    }

    // the options changed: deal anew
    void refresh() {
        // Byte 3 set to 1 makes the next update deal instead of playing a move.
        write(new byte[] { 0, 0, 0, 1 });
    }

    static void paint(Graphics g) {
        if (GameScreen.matchScreen != null) GameScreen.matchScreen.drawFrame(g);
    }

    void write(byte[] data) {
        // The data is copied, so the caller may reuse its array. It is acted on at the next
        // update, and a later write before then replaces it.
        message = new byte[data.length];
        System.arraycopy(data, 0, message, 0, data.length);
    }

    // a tick of the screen, then the engine's answer; the right soft key pauses
    void update(int ms) {
        GameScreen.matchScreen.tick();
        if (message != null) {
            byte[] m = message;
            // Cleared before the answer is sent, so a message written while the screen takes the
            // answer is kept for the next update.
            message = null;
            if (m[3] == 1) deal();
            else play(0, m[1], m[2]);
        } else if (phoneToPlay && GameScreen2.phoneMoveShown) {
            // After a draw the phone replays the drawn category. It moves only once the screen has
            // shown its turn.
            play(1, drawnCategory >= 0 ? drawnCategory : phoneCategory(), phoneGuesses());
        }
        if (GameScreen.consumeRightSoftKey()) GameScreen.changeState(10);
    }

    void deal() {
        int n = Counter.count();
        byte[] cards = new byte[n];
        for (int i = 0; i < n; i++) cards[i] = (byte) i;
        // Fisher–Yates shuffle of the card ids.
        for (int i = n - 1; i > 0; i--) {
            int j = GameScreen.randomScaled(i + 1);
            byte t = cards[i];
            cards[i] = cards[j];
            cards[j] = t;
        }
        for (int side = 0; side < 2; side++) {
            // Room for the whole pack, since one side can end up with every card.
            stacks[side] = new byte[n];
            // Side 0 takes the first half and side 1 the second. With an odd count the last card
            // is dealt to no one, e.g. 25 cards give 12 each.
            System.arraycopy(cards, side * n / 2, stacks[side], 0, n / 2);
            sizes[side] = n / 2;
            tokens[side] = 0;
        }
        pile = new byte[n];
        pileSize = 0;
        round = 1;
        drawnCategory = -1;
        turn = GameScreen.randomScaled(2);
        action = 1 + GameScreen.randomScaled(6);
        // Winner 126 tells the screen that no comparison has happened yet.
        send(126, 0, stacks[0][0], stacks[1][0], 0, 0, 0, nextState(false));
    }

    // plays the turn: side's choice of category, and its right guesses (higher or lower)
    void play(int side, int category, int guesses) {
        // Read before take and rotate move the cards.
        int a = stacks[0][0], b = stacks[1][0];
        int winner = compare(a, b, category);
        int won = 0, what = 3;
        round++;
        if (mode == 1) {
            take(0);
            take(1);
            // In a classic match the pile also holds cards left by earlier draws. The winner takes
            // all of it onto the bottom of its stack; after a draw the pile grows and the turn
            // stays.
            pile[pileSize++] = (byte) a;
            pile[pileSize++] = (byte) b;
            if (winner < 2) {
                for (int i = 0; i < pileSize; i++) stacks[winner][sizes[winner]++] = pile[i];
                pileSize = 0;
                turn = winner;
            }
            // a draw that leaves only one side with cards: that side wins the match
            if (winner == 2 && (sizes[0] == 0) != (sizes[1] == 0)) winner = sizes[0] == 0 ? 1 : 0;
            // The match ends once either stack is empty. No tokens are won in classic, so won
            // stays 0.
            send(winner, category, a, b, what, 0, 1, nextState(sizes[0] == 0 || sizes[1] == 0));
            return;
        }
        // e.g. action 3 gives 41.
        what = action * 10 + 11;
        switch (action) {
        case 3:
            // Only the guesses count, not the comparison: any right guess wins the turn for the
            // side playing. Only that side's stack rotates.
            won = guesses;
            winner = won > 0 ? side : 1 - side;
            rotate(side);
            break;
        case 4:
            // Steal takes a token only when the other side has one; otherwise the other side wins
            // the turn with nothing.
            if (tokens[1 - side] > 0) {
                tokens[1 - side]--;
                won = 1;
            }
            winner = won > 0 ? side : 1 - side;
            break;
        case 5:
            won = 2;
            winner = side;
            break;
        default:
            // Top Trump and Blind Trump win 1 token, Double Trump 2, and a draw wins nothing. Both
            // top cards go to the bottom, draw or not.
            if (winner < 2) won = action == 2 ? 2 : 1;
            rotate(0);
            rotate(1);
            break;
        }
        // On a draw the turn and the action stay as they are, so the same action is played again
        // on this category.
        drawnCategory = winner == 2 ? category : -1;
        if (winner < 2) {
            // Caps the total at 9, e.g. 8 tokens plus a Double Trump win 1, not 2.
            won = Math.min(won, TOKENS_TO_WIN - tokens[winner]);
            tokens[winner] += won;
            turn = 1 - turn;
            action = 1 + GameScreen.randomScaled(6);
        }
        boolean over = tokens[0] >= TOKENS_TO_WIN || tokens[1] >= TOKENS_TO_WIN;
        send(winner, category, a, b, what, won, winner < 2 ? 1 : 0, nextState(over));
    }

    // 0 or 1: the side whose card is higher in the category; 2 = a draw
    static int compare(int a, int b, int category) {
        int va = Counter.getValue(a, category), vb = Counter.getValue(b, category);
        return va > vb ? 0 : vb > va ? 1 : 2;
    }

    private int nextState(boolean over) {
        if (mode == 1) return over ? 3 : turn + 1;
        // e.g. action 4 with side 1 to play gives 42.
        return over ? 7 : action * 10 + 1 + turn;
    }

    private void take(int side) {
        // Needs sizes[side] > 0; it shifts the stack up one place and drops the top card.
        System.arraycopy(stacks[side], 1, stacks[side], 0, --sizes[side]);
    }

    // the top card goes to the bottom
    private void rotate(int side) {
        byte top = stacks[side][0];
        take(side);
        stacks[side][sizes[side]++] = top;
    }

    // the phone's choice: the category where its top card beats most of the pack;
    // a blind comparison (action 6) is a guess
    int phoneCategory() {
        if (mode == 2 && action == 6) return GameScreen.randomScaled(Counter.size());
        int best = 0, bestRank = -1;
        for (int category = 0; category < Counter.size(); category++) {
            int rank = rank(stacks[1][0], category);
            // The strict > keeps the first category on a tie.
            if (rank > bestRank) {
                best = category;
                bestRank = rank;
            }
        }
        return best;
    }

    // how many cards of the pack are lower than the card in the category
    static int rank(int card, int category) {
        int rank = 0;
        for (int other = 0; other < Counter.count(); other++) {
            // Only strictly lower values count, so the card itself and any equal card add nothing.
            if (Counter.getValue(other, category) < Counter.getValue(card, category)) rank++;
        }
        return rank;
    }

    // higher or lower (action 3) for the phone, on its next two cards: it says higher where
    // the card is in the lower half of the pack, and stops at the first wrong guess
    int phoneGuesses() {
        if (mode != 2 || action != 3) return 0;
        int category = phoneCategory(), right = 0;
        // At most two guesses, and only while the phone has a next card.
        for (int i = 0; i < 2 && i + 1 < sizes[1]; i++) {
            int card = stacks[1][i], next = stacks[1][i + 1];
            // The phone says higher when fewer than half the pack is lower, e.g. rank 10 in a pack
            // of 25 (25 / 2 = 12).
            boolean higher = rank(card, category) < Counter.count() / 2;
            int v = Counter.getValue(card, category), w = Counter.getValue(next, category);
            // An equal value counts as a right guess either way.
            if (higher ? w < v : w > v) break;
            right++;
        }
        return right;
    }

    // event: [0] winner, [1] category, [2] / [3] the cards of side 0 / 1, [4] / [5] their
    // tokens, [6] what happened (3 = classic comparison, action * 10 + 11 = a challenge
    // action's result), [7] tokens won, [8] the round, [9] 1 = show the result, [10] 127 =
    // the match goes on; hand: the player's cards, 127 = empty
    private void send(int winner, int category, int a, int b, int what, int won, int shown, int state) {
        event[0] = (byte) winner;
        event[1] = (byte) category;
        event[2] = (byte) a;
        event[3] = (byte) b;
        event[4] = (byte) tokens[0];
        event[5] = (byte) tokens[1];
        event[6] = (byte) what;
        event[7] = (byte) won;
        // Capped at 127 to fit in a byte.
        event[8] = (byte) Math.min(round, 127);
        event[9] = (byte) shown;
        event[10] = (byte) (state == 3 || state == 7 ? 0 : 127);
        byte[] hand = new byte[Counter.count() + 1];
        // The hand has one slot more than the pack, so it always ends in at least one 127.
        for (int i = 0; i < hand.length; i++) hand[i] = i < sizes[0] ? stacks[0][i] : 127;
        // The phone moves by itself at a later update whenever the new state is its turn: 2 in
        // classic, or a state ending in 2 in challenge.
        phoneToPlay = state == 2 || state % 10 == 2;
        GameScreen.matchScreen.enterState(state, event, hand);
    }
}
