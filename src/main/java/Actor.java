import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A font of SpriteCache.actors. Its glyph art is missing, so it draws with the phone's own
// font in its colour. Text is a byte[] of Latin-1 characters with '\n' between lines.
final class Actor {

    private final int colour;
    private final int size;
    private Font font;

    // sprite and map are the font's resources in res.dat: map 0, 2, 4 = small, small, medium
    Actor(int sprite, int map, int colour, int flags, String resources) {
        this.colour = colour;
        size = map < 4 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        setMode(map == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD);
    }

    void setMode(int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    // the spacing of the missing glyph art; the phone's font keeps its own
    void setOffset(int spacing) {
    }

    static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    // encodes a text; '|' breaks the line as '\n' does
    byte[] wrapText(String s) {
        byte[] text = new byte[s.length()];
        for (int i = 0; i < text.length; i++) {
            char c = s.charAt(i);
            text[i] = (byte) (c == '|' ? '\n' : c);
        }
        return text;
    }

    private static String line(byte[] text, int start, int end) {
        char[] chars = new char[end - start];
        for (int i = start; i < end; i++) chars[i - start] = (char) (text[i] & 0xFF);
        return new String(chars);
    }

    private static int lineEnd(byte[] text, int start) {
        while (start < text.length && text[start] != '\n') start++;
        return start;
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // the width of the widest line
    int measureWrapped(byte[] text) {
        int widest = 0;
        for (int start = 0; start <= text.length; ) {
            int end = lineEnd(text, start);
            int w = font.stringWidth(line(text, start, end));
            if (w > widest) widest = w;
            start = end + 1;
        }
        return widest;
    }

    // breaks the text in place (a space becomes '\n') so that each line fits width; the line count
    int countLines(byte[] text, int width) {
        int lines = 1, lineStart = 0, lastSpace = -1;
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != ' ' && text[i] != '\n') continue;
            if (font.stringWidth(line(text, lineStart, i)) > width && lastSpace > lineStart) {
                text[lastSpace] = '\n';
                lineStart = lastSpace + 1;
                lines++;
            }
            if (i < text.length && text[i] == '\n') {
                lineStart = i + 1;
                lines++;
                lastSpace = -1;
            } else {
                lastSpace = i;
            }
        }
        return lines;
    }

    // anchor: Graphics constants (HCENTER, RIGHT, VCENTER, BOTTOM), 0 = top-left
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s, x, y, anchor, colour);
    }

    private void drawLine(Graphics g, String s, int x, int y, int anchor, int rgb) {
        if ((anchor & Graphics.HCENTER) != 0) x -= font.stringWidth(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= font.stringWidth(s);
        if ((anchor & Graphics.VCENTER) != 0) y -= font.getHeight() / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= font.getHeight();
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws each line of the text, the block placed by the anchor
    void drawText(Graphics g, byte[] text, int x, int y, int anchor, boolean shadow) {
        if (text == null) return;
        int lines = 1;
        for (int i = 0; i < text.length; i++) if (text[i] == '\n') lines++;
        if ((anchor & Graphics.VCENTER) != 0) y -= lines * font.getHeight() / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= lines * font.getHeight();
        for (int start = 0; start <= text.length; y += font.getHeight()) {
            int end = lineEnd(text, start);
            String s = line(text, start, end);
            int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
            if (shadow) drawLine(g, s, x + 1, y + 1, h, 0);
            drawLine(g, s, x, y, h, colour);
            start = end + 1;
        }
    }

    // draws the lines of a broken text inside [y + top, y + top + height), scrolled up by
    // scroll pixels; align 0 = left at x, 1 = centred on x
    void drawWrapped(Graphics g, byte[] text, int x, int y, int top, int height, int scroll, int align) {
        g.clipRect(0, y + top, g.getClipX() + g.getClipWidth(), height);
        drawText(g, text, x, y + top - scroll, align == 1 ? Graphics.HCENTER : 0, false);
    }

    // wraps a text to width and draws it centred on (x, y)
    void drawWrapped(Graphics g, String s, int x, int y, int width, int align) {
        byte[] text = wrapText(s);
        int lines = countLines(text, width);
        drawText(g, text, x, y - lines * font.getHeight() / 2, align == 1 ? Graphics.HCENTER : 0, false);
    }
}
