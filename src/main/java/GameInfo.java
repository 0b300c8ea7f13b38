// Facts about this build (from the JAD) and this phone.
final class GameInfo {
    static String appName = "";
    static String appVersion = "";
    // the "more games" link: More-Games-URL and More-Games-Label in the JAD
    static String linkUrl;
    static boolean linkEnabled;
    static String extraLabel = "";
    static boolean showExtra;
    static boolean showExtraInDemo;

    static boolean pointerEnabled;
    static boolean zonesEnabled;
    static boolean largeScreen;
    static boolean tallScreen;
    static boolean isDemo;
    static boolean fastMode;
    static boolean featureFlag;

    static void loadInfo() {
        BoxALMidlet midlet = BoxALMidlet.instance;
        appName = midlet.getAppProperty("MIDlet-Name");
        appVersion = midlet.getAppProperty("MIDlet-Version");
        linkUrl = midlet.getAppProperty("More-Games-URL");
        // linkEnabled and showExtra are set together, and both are true only when the JAD gives a
        // non-empty More-Games-URL.
        linkEnabled = showExtra = linkUrl != null && linkUrl.length() > 0;
        pointerEnabled = SpriteFormat.canvas.hasPointerEvents();
        largeScreen = SpriteFormat.canvas.getHeight() > 320;

        SpriteFormat.loadResource("/language", null, -1);
        String locale = System.getProperty("microedition.locale");
        // Starts at -1, so the value stays -1 when the phone reports no locale or no entry
        // matches.
        GameScreen.chosenLanguage = -1;
        for (int i = 0; i < SpriteFormat.locales.length; i++) {
            // The entries are matched as prefixes, and a later match overwrites an earlier one, so
            // the last matching entry in SpriteFormat.locales wins.
            if (locale != null && locale.startsWith(SpriteFormat.locales[i])) GameScreen.chosenLanguage = i;
        }
    }

    static void setLanguage(int language) {
        SpriteFormat.language = (byte) language;
        String label = BoxALMidlet.instance.getAppProperty("More-Games-Label");
        // SpriteFormat.language is set on the line above, before getText(21) is called as the
        // fallback when More-Games-Label is absent.
        extraLabel = label != null ? label : SpriteFormat.getText(21);
    }
}
