import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite of res.dat. The art is missing: each frame is a blank placeholder, a plain
// rectangle of the sprite's size in a colour of its own, a shade lighter per frame.
final class Sprite {

    // the table of /res.dat, by resource id
    private static int[] formats = new int[0], widths, heights, frameCounts;
    private static int screenWidth, screenHeight;
    // placeholder images already made, by resource id
    private static Hashtable images = new Hashtable();

    private final int id;
    private final int width, height, frames;
    private int frame;
    private int red = 256, green = 256, blue = 256, alpha = 256;
    private Image image;

    private Sprite(int id) {
        this.id = id;
        width = widths[id];
        height = heights[id];
        frames = frameCounts[id];
    }

    // Reads the sprite table: a line "id format width height frames" a resource.
    static void load(String path) {
        String[] lines = SpriteFormat.split(SpriteFormat.decode(SpriteFormat.readAll(path)), '\n');
        java.util.Vector rows = new java.util.Vector();
        int top = 0;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l].trim();
            // Blank lines and lines starting with # are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            String[] fields = SpriteFormat.split(line, ' ');
            int[] row = new int[5];
            // Fields must be split by single spaces: a double space gives an empty field and a
            // parse error.
            for (int i = 0; i < 5; i++) row[i] = Integer.parseInt(fields[i]);
            rows.addElement(row);
            // The table is the highest id plus one long. Ids with no row keep width, height and
            // frames of 0.
            if (row[0] >= top) top = row[0] + 1;
        }
        formats = new int[top];
        widths = new int[top];
        heights = new int[top];
        frameCounts = new int[top];
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.elementAt(i);
            formats[row[0]] = row[1];
            widths[row[0]] = row[2];
            heights[row[0]] = row[3];
            frameCounts[row[0]] = row[4];
        }
    }

    static int formatOf(int id) {
        // An id outside the table gives format 0.
        return id >= 0 && id < formats.length ? formats[id] : 0;
    }

    static Sprite load(int id, int flags) {
        return new Sprite(id);
    }

    // the screen, outside which nothing is drawn
    static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // begins a new layout: placeholders are made again at their next use
    static void start() {
        // Only the shared cache is cleared; sprites that already hold an image keep it.
        images.clear();
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    // multiplies the colour channels and the alpha by the given amount / 256
    void setTint(int r, int g, int b, int a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
        // The tinted image is made again at the next draw.
        image = null;
    }

    // makes the placeholder: all frames side by side in one image
    void prepare() {
        boolean plain = alpha == 256 && red == 256 && green == 256 && blue == 256;
        // Only untinted placeholders are shared by id. A tinted one belongs to this sprite alone.
        image = plain ? (Image) images.get(new Integer(id)) : null;
        if (image != null) return;
        int[] rgb = new int[width * frames * height];
        // Sprites 240 or more wide are opaque, narrower ones partly see-through, and both are
        // scaled by alpha, e.g. alpha 128 gives 0xA0 * 128 >> 8 = 0x50.
        int fillAlpha = (width >= 240 ? 0xFF : 0xA0) * alpha >> 8;
        for (int f = 0; f < frames; f++) {
            // Each id gets its own base shade from 50 to 159 and each frame is 16 lighter, e.g. id
            // 1, frame 0 has red 50 + 53 = 103.
            int r = 50 + (id * 53) % 110 + f * 16, g = 50 + (id * 97) % 110 + f * 16, b = 50 + (id * 29) % 110 + f * 16;
            if (!plain) {
                r = r * red >> 8;
                g = g * green >> 8;
                b = b * blue >> 8;
            }
            int fill = fillAlpha << 24 | r << 16 | g << 8 | b;
            // The one-pixel border is 60 lighter, capped at 255. Its alpha ignores the width rule
            // of the fill.
            int border = (0xFF * alpha >> 8) << 24 | (r + 60 > 255 ? 255 : r + 60) << 16 | (g + 60 > 255 ? 255 : g + 60) << 8 | (b + 60 > 255 ? 255 : b + 60);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                    // Frame f fills columns f * width to f * width + width - 1 of the strip.
                    rgb[y * width * frames + f * width + x] = edge ? border : fill;
                }
            }
        }
        image = Image.createRGBImage(rgb, width * frames, height, true);
        if (plain) images.put(new Integer(id), image);
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        draw(g, x, y, frame, anchor);
    }

    // anchor: Graphics constants, 0 = top-left
    void draw(Graphics g, int x, int y, int frame, int anchor) {
        // HCENTER takes precedence over RIGHT, and VCENTER over BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width;
        if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
        // A sprite wholly off screen returns before its image is made.
        if (x >= screenWidth || y >= screenHeight || x + width <= 0 || y + height <= 0) return;
        if (image == null) prepare();
        // Copies only this frame's slice of the strip.
        g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
