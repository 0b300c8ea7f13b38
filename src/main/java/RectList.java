import java.util.Vector;

// A list of rectangles, each int[4]: left, top, right, bottom.
final class RectList {
    private final Vector items = new Vector();

    void add(int[] rect) { items.addElement(rect); }
    int[] get(int i) { return (int[]) items.elementAt(i); }
    void clear() { items.removeAllElements(); }
}
