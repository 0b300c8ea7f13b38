// The card pack of /TTPACK. Its first line is the number of categories, then a line
// "name;unit" a category, then a line "title;description;value;value..." a card.
final class Counter {

    static Counter current;
    // the cards' pictures as image files where a pack has them (GameScreen.imagesEnabled);
    // this pack has none, and its pictures are res.dat's placeholders
    static byte[][] imageData;

    private final String[] names, units, titles, texts;
    private final int[][] values;

    private Counter(String pack) {
        String[] lines = SpriteFormat.split(pack, '\n');
        // The header must be a whole number; trim lets a trailing carriage return through.
        int categories = Integer.parseInt(lines[0].trim());
        names = new String[categories];
        units = new String[categories];
        for (int i = 0; i < categories; i++) {
            String[] f = SpriteFormat.split(lines[1 + i], ';');
            names[i] = f[0];
            units[i] = f[1];
        }
        int cards = 0;
        // Blank lines after the categories are skipped, so a trailing newline adds no card.
        for (int i = 1 + categories; i < lines.length; i++) if (lines[i].trim().length() > 0) cards++;
        titles = new String[cards];
        texts = new String[cards];
        values = new int[cards][categories];
        // The inner loop skips the same blank lines the count skipped, so every card slot finds a
        // line.
        for (int c = 0, l = 1 + categories; c < cards; c++, l++) {
            while (lines[l].trim().length() == 0) l++;
            String[] f = SpriteFormat.split(lines[l], ';');
            titles[c] = f[0];
            texts[c] = f[1];
            // Values start at the third field, in category order; a card line with fewer than 2 +
            // categories fields throws.
            for (int i = 0; i < categories; i++) values[c][i] = Integer.parseInt(f[2 + i].trim());
        }
    }

    // loads the pack
    static void reset() {
        current = new Counter(SpriteFormat.decode(SpriteFormat.readAll("/TTPACK")));
    }

    // the number of cards
    static int count() {
        return current.titles.length;
    }

    // the number of categories
    static int size() {
        return current.names.length;
    }

    static String name(int category) {
        return current.names[category];
    }

    static String getLabel(int card) {
        return current.titles[card];
    }

    static String getLabel(int card, int category) {
        // The value, one space, then the unit, e.g. 12 and "kg" give "12 kg".
        return current.values[card][category] + " " + current.units[category];
    }

    static int getValue(int card, int category) {
        return current.values[card][category];
    }

    static String getLongLabel(int card) {
        return current.texts[card];
    }
}
