import javax.microedition.lcdui.Graphics;

// Particles drawn over every screen: the win celebration drops kind 1 (confetti) from the top.
final class Effects {

    private static final int MAX = 32;
    // per particle: x, y, speed x, speed y, kind (0 = free slot)
    private static int[][] particles;

    static void init() {
        particles = new int[MAX][5];
    }

    static void reset() {
        for (int i = 0; i < MAX; i++) particles[i][4] = 0;
    }

    static void show(int kind, int x, int y) {
        for (int i = 0; i < MAX; i++) {
            int[] p = particles[i];
            if (p[4] != 0) continue;
            p[0] = x;
            p[1] = y;
            p[2] = GameScreen.randomScaled(9) - 4;
            p[3] = 1 + GameScreen.randomScaled(3);
            p[4] = kind;
            return;
        }
    }

    // moves each particle; kind 1 falls and is gone below the screen
    static void update() {
        if (particles == null) return;
        for (int i = 0; i < MAX; i++) {
            int[] p = particles[i];
            if (p[4] == 0) continue;
            p[0] += p[2];
            p[1] += p[3]++;
            if (p[1] > GameScreen.screenHeight) p[4] = 0;
        }
    }

    static void paint(Graphics g, int x, int y) {
        if (particles == null) return;
        for (int i = 0; i < MAX; i++) {
            int[] p = particles[i];
            if (p[4] == 0) continue;
            g.setColor((i * 0x3F1F7) & 0xFFFFFF | 0x404040);
            g.fillRect(x + p[0], y + p[1], 4, 4);
        }
    }
}
