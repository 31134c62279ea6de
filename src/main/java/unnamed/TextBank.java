/*
 * Loads per-language text tables from resource files and serves their strings by table and index.
 * loadLanguage and loadGameLanguage map a language name to an entry of files or gamefiles and load
 * it once through loadTable. loadTable reads the whole resource as UTF-8, wraps it into lines with
 * wordWrap at a width derived from the screen, and groups the lines into tables split at lines
 * starting with '#'. The getters index these static arrays, which stay loaded for the rest of the
 * run; fillPlaceholder puts a number into the first string that has a '%'.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class TextBank {
    public static int lineLength;
    public static String[][] texts;
    public static String[][] gameTexts;
    public static final String[] files = {"text_en.txt", "text_fr.txt", "text_it.txt", "text_de.txt", "text_es.txt", "text_ru.txt"};
    public static final String[] gamefiles = {"text_game_en.txt", "text_game_fr.txt", "text_game_it.txt", "text_game_de.txt", "text_game_es.txt", "text_game_ru.txt"};

    /**
     * Inserts the number before the first '%' in the first string that has one, changes that array
     * entry in place and returns the same array. ["Score %"] with 12 becomes ["Score 12%"].
     * Returns null when no string has a '%'.
     */
    public static final String[] fillPlaceholder(String[] all_strings, int value) {
        for (int index = 0; index < all_strings.length; index++) {
            StringBuffer each_str = new StringBuffer(all_strings[index]);
            for (int pos = 0; pos < each_str.length(); pos++) {
                if (each_str.charAt(pos) == '%') {
                    each_str.insert(pos, value);
                    all_strings[index] = each_str.toString();
                    return all_strings;
                }
            }
        }
        return null;
    }

    public static final String[][] loadTable(String res_name) {
        Object res = new Object();
        // A missing resource gives a null stream; the read below then throws and the catch returns
        // null.
        InputStream is = res.getClass().getResourceAsStream(res_name);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int s = 0;
        try {
            while (true) {
                int j = is.read(data);
                if (j == -1) {
                    break;
                }
                baos.write(data, 0, j);
            }
            baos.close();
            is.close();
            byte[] bs = baos.toByteArray();
            Vector v = new Vector();
            // Fixed-point ratio of screen width to reference width, truncated to an integer: 240
            // and 176 give (61440/176)>>8 = 349>>8 = 1.
            lineLength = ((GameScreen.screenWidth << 8) / AppConfig.referenceWidth) >> 8;
            String[] filledArr = wordWrap(new String(bs, 0, bs.length, "UTF-8"), lineLength);
            for (int x = 0; x < filledArr.length; x++) {
                v.addElement(filledArr[x]);
            }
            Enumeration lineEnum = v.elements();
            Vector v2 = new Vector();
            Vector v3 = new Vector();
            // lines starting with '#' separate the tables
            while (lineEnum.hasMoreElements()) {
                String e = (String) lineEnum.nextElement();
                if (e.startsWith("#")) {
                    v3.addElement(v2);
                    v2 = new Vector();
                } else {
                    v2.addElement(e);
                }
            }
            v3.addElement(v2);
            int IE = v3.size();
            Enumeration d = v3.elements();
            String[][] strArr = new String[IE][];
            while (d.hasMoreElements()) {
                Vector vn = (Vector) d.nextElement();
                int aa = vn.size();
                strArr[s] = new String[aa];
                for (int b = 0; b < aa; b++) {
                    strArr[s][b] = (String) vn.elementAt(b);
                }
                s++;
            }
            return strArr;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Packs space-separated words, each keeping its trailing space, into lines of at most pv
     * characters. A newline forces a break and is not kept. With pv 10, "aaa bbb ccc\nd" gives
     * "aaa bbb ", "ccc", "d": "ccc" would make 11 characters, so it goes on its own line because
     * the newline follows it.
     */
    public static final String[] wordWrap(String cd, int pv) {
        Vector vector = new Vector();
        StringBuffer replaceStr = new StringBuffer(cd);
        StringBuffer one = new StringBuffer();
        int means = 0;
        int space = 1;
        // space turns 0 when charAt runs past the end of the text, which ends the outer loop after
        // the last line is stored.
        while (space != 0) {
            boolean moreWords = true;
            boolean line = false;
            // A word that didn't fit on the previous line starts this one.
            StringBuffer eachLine = new StringBuffer(one.toString());
            int lineLen = eachLine.length();
            while (moreWords) {
                one = new StringBuffer("");
                char perChar = 0;
                int wordLen = 0;
                while (true) {
                    try {
                        int means2 = means + 1;
                        // means advances only after charAt succeeds, so it always points at the
                        // next unread character.
                        perChar = replaceStr.charAt(means);
                        means = means2;
                        if (perChar == '\n') {
                            moreWords = false;
                            line = true;
                            break;
                        } else {
                            one.append(perChar);
                            wordLen++;
                            if (perChar == ' ') {
                                break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        moreWords = false;
                        space = 0;
                        break;
                    }
                }
                if (lineLen + wordLen > pv) {
                    break;
                }
                eachLine.append(one.toString());
                lineLen += wordLen;
                one = new StringBuffer("");
            }
            vector.addElement(eachLine.toString());
            // At a newline or the end of the text, a word that didn't fit is stored as its own
            // line instead of being carried over.
            if ((line || space == 0) && !one.toString().equals("")) {
                vector.addElement(one.toString());
                one = new StringBuffer("");
            }
        }
        vector.trimToSize();
        String[] counts = new String[vector.size()];
        for (int planCount = 0; planCount < counts.length; planCount++) {
            counts[planCount] = (String) vector.elementAt(planCount);
        }
        return counts;
    }

    public static final void loadLanguage(String arl) {
        int languId = 0;
        // A name that matches none of these keeps index 0, the English file.
        if (arl.equals("English")) {
            languId = 0;
        } else if (arl.equals("Français")) {
            languId = 1;
        } else if (arl.equals("Italiano")) {
            languId = 2;
        } else if (arl.equals("Deutsch")) {
            languId = 3;
        } else if (arl.equals("Español")) {
            languId = 4;
        } else if (arl.equals(AppConfig.defaultLanguage)) {
            languId = 5;
        }
        // Only the first call loads anything; a later call with another language leaves the tables
        // unchanged.
        if (texts == null) {
            texts = loadTable(new StringBuffer().append(GameSettings.generalDir).append("/").append(files[languId]).toString());
            if (EngineEntry.gameMode < 1) {
                // Outside mode 1 and above, entry 1 of table 4 is replaced by entry 2.
                texts[4][1] = texts[4][2];
            }
        }
    }

    public static final void loadGameLanguage(String arl) {
        int languId = 0;
        if (arl.equals("English")) {
            languId = 0;
        } else if (arl.equals("Français")) {
            languId = 1;
        } else if (arl.equals("Italiano")) {
            languId = 2;
        } else if (arl.equals("Deutsch")) {
            languId = 3;
        } else if (arl.equals("Español")) {
            languId = 4;
        } else if (arl.equals(AppConfig.defaultLanguage)) {
            languId = 5;
        }
        if (gameTexts == null) {
            gameTexts = loadTable(new StringBuffer().append(GameSettings.generalDir).append("/").append(gamefiles[languId]).toString());
        }
    }

    public static final String getText(int line, int num) {
        return texts[line][num];
    }

    /**
     * In mode 1, or for tables above 2, the text comes from the file. Otherwise entries 4, 5 and 6
     * of tables 0 to 2 come from UnlockScreen's static fields.
     */
    public static final String getTextForMode(int line, int num, int gameMode) {
        if (gameMode == 1) {
            return texts[line][num];
        }
        if (line > 2) {
            return texts[line][num];
        }
        if (num == 4) {
            return UnlockScreen.gameTitle;
        }
        if (num == 5) {
            return UnlockScreen.purchaseTitle;
        }
        if (num == 6) {
            return UnlockScreen.unlockHint;
        }
        return texts[line][num];
    }

    public static final String getGameText(int line, int num) {
        return gameTexts[line][num];
    }
}
