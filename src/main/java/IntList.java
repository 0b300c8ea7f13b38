// A growing list of ints.
final class IntList {
    private int[] items = new int[16];
    private int count;

    void add(int value) {
        // When full, the array is swapped for one twice as long, so 16 slots become 32, then 64,
        // and the old values are copied over.
        if (count == items.length) {
            int[] grown = new int[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = value;
    }

    int get(int i) { return items[i]; }
    int size() { return count; }
    void clear() { count = 0; }
}
