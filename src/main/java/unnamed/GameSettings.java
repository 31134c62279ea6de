/*
 * Reads /setting.txt into static resource paths and two integers, then loads AppConfig data
 * according to the result. The constructor calls loadSettings first. When that fails or the mode
 * entry is 0, fixed fallback paths are set and defaults are loaded; otherwise dispatchPaths
 * decides what to load from the g0Path entry. The static fields keep their initial values unless
 * an entry overrides them.
 */
package unnamed;

import java.io.InputStream;

// Runtime settings loaded from /setting.txt. Each value is enclosed
// in a pair of '|' characters; the values are read in a fixed order.
public final class GameSettings {
    public static String generalDir = "/general";
    public static String g0Path = "/g0";
    public static String path176 = "/176";
    public static String f1Path = "/f1";
    public static String s0Path = "/s0";

    public static int settingMode = 0;
    public static int extraValue = 0;

    public GameSettings(int width, int height) {
        boolean loaded = this.loadSettings();
        // Entries parsed before a failure stay set, and only f1Path and g0Path are forced here.
        if (!loaded) {
            f1Path = "/f0";

            AppConfig.loadDefaults();
            g0Path = "/g1";
        } else {
            dispatchPaths(width, height);
        }
    }

    private void dispatchPaths(int width, int height) {
        // width and height are unused. Fonts load only when entry 2 was read as "f1".
        if (g0Path.equals("/g1"))
            AppConfig.loadDefaults();

        if (g0Path.equals("/f1"))
            AppConfig.loadFonts();
    }

    private boolean loadSettings() {
        // stage is printed on failure to show how far parsing got; inside the second loop it holds
        // the entry index.
        int stage = 0;

        try {
            byte[] buffer = new byte[3000];
            InputStream stream = this.getClass().getResourceAsStream("/setting.txt");
            stream.read(buffer);
            String text = new String(buffer);
            text = text.trim();
            stream.close();
            String[] entries = new String[10];
            stage = 1;
            int count = 0;
            boolean inField = false;

            int index;
            String ch;
            // entries start as null, so appending the first character
            // yields a value prefixed with "null"
            for (int pos = 0; pos < text.length(); ++pos) {
                ch = text.substring(pos, pos + 1);
                if (ch.equals("|")) {
                    if (!inField)
                        inField = true;
                    else {
                        inField = false;
                        ++count;
                    }
                } else if (inField)
                    entries[count] = entries[count] + ch;
            }

            stage = 2;

            for (index = 0; index < count; ++index) {
                stage = index;
                // strip the leading "null"
                entries[index] = entries[index].substring(4, entries[index].length());
                if (index == 0) {
                    settingMode = Integer.parseInt(entries[index]);
                    // Mode 0 stops parsing before any path is read, so the constructor falls back
                    // to defaults.
                    if (settingMode == 0)
                        return false;
                } else if (index == 1)
                    generalDir = "/" + entries[index];
                else if (index == 2)
                    g0Path = "/" + entries[index];
                else if (index == 3)
                    path176 = "/" + entries[index];
                else if (index == 4)
                    f1Path = "/" + entries[index];
                else if (index == 5)
                    s0Path = "/" + entries[index];
                else if (index == 6)
                    extraValue = Integer.parseInt(entries[index]);
            }

            stage = 3;
            return true;
        } catch (Exception e) {
            System.out.println("-----setting txt load err" + e + "." + stage);
            return false;
        }
    }
}
