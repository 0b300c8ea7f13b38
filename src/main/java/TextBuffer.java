/*
 * Keeps encoded text lines as byte arrays in a Vector, in insertion order; get casts each element
 * back to byte[].
 */
import java.util.Vector;

// A list of encoded text lines.
final class TextBuffer {
    private final Vector items = new Vector();

    void add(byte[] text) { items.addElement(text); }
    byte[] get(int i) { return (byte[]) items.elementAt(i); }
    int size() { return items.size(); }
    void clear() { items.removeAllElements(); }
}
