/*
 * Reads a language file with DataInputStream and fills a shared static array of 57 strings for one
 * language, or for two languages split by key. Each loader reopens the resource and reads the
 * header and every language's strings in order, because UTF entries have variable length and can
 * only be passed over by reading them. Loads overlay each other: an entry that is "x" or belongs
 * to another language keeps whatever an earlier load left in strings, or null if nothing did. The
 * constructor loads English.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

// Localized strings loaded from /mo_lang.dat. The file holds a UTF
// header, the number of languages, the number of strings per language,
// the language names and then all strings, language by language.
// A string "x" means the entry is left unchanged.
public final class LanguageTable {
    public static String[] langNames;
    public static String[] strings = new String[57];

    private String langPath = "/mo_lang.dat";

    public LanguageTable() {
        this.loadLanguage("English");
    }

    public final String[] loadLanguageNames() {
        try {
            InputStream input = this.getClass().getResourceAsStream(this.langPath);
            DataInputStream stream = new DataInputStream(input);
            stream.readUTF();
            int languageCount = stream.readInt();
            // The per-language string count is read only to advance past it.
            stream.readInt();
            langNames = new String[languageCount];

            for (int i = 0; i < languageCount; ++i) {
                langNames[i] = stream.readUTF();
                langNames[i] = langNames[i].trim();
            }

            stream.close();
            return langNames;
        } catch (Exception e) {
            System.out.println("load lang error:" + e);
            // Callers get null on a missing or malformed file.
            return null;
        }
    }

    public final boolean loadLanguage(String language) {
        language = language.trim();

        try {
            InputStream input = this.getClass().getResourceAsStream(this.langPath);
            DataInputStream stream = new DataInputStream(input);
            stream.readUTF();

            int languageCount = stream.readInt();
            int stringCount = stream.readInt();
            // A name that matches no language leaves selected at 0, so the first language in the
            // file is used.
            int selected = 0;
            langNames = new String[languageCount];

            int lang;
            for (lang = 0; lang < languageCount; ++lang) {
                langNames[lang] = stream.readUTF().trim();
                if (language.equals(langNames[lang]))
                    selected = lang;
            }

            // If stringCount exceeds 57, storing key 57 for the selected language throws, so the
            // load returns false after keys 0-56 are already replaced.
            for (lang = 0; lang < languageCount; ++lang)
                for (int key = 0; key < stringCount; ++key) {
                    String value = stream.readUTF();
                    if (lang == selected) {
                        value = value.trim();
                        if (!value.equals("x"))
                            strings[key] = value;
                    }
                }

            stream.close();
            return true;
        } catch (Exception e) {
            System.out.println("load lang error:" + e);
            return false;
        }
    }

    // Strings 0-2 come from headLanguage, all others from bodyLanguage.
    public final boolean loadLanguageWithFallback(String headLanguage, String bodyLanguage) {
        headLanguage = headLanguage.trim();
        int headIndex = 0;
        int bodyIndex = 0;

        try {
            InputStream input = this.getClass().getResourceAsStream(this.langPath);
            DataInputStream stream = new DataInputStream(input);
            stream.readUTF();

            int languageCount = stream.readInt();
            int stringCount = stream.readInt();
            langNames = new String[languageCount];

            int lang;
            for (lang = 0; lang < languageCount; ++lang) {
                langNames[lang] = stream.readUTF().trim();
                if (headLanguage.equals(langNames[lang]))
                    headIndex = lang;

                // bodyLanguage is not trimmed, so it matches only an exact trimmed name. Either
                // name without a match selects language 0.
                if (bodyLanguage.equals(langNames[lang]))
                    bodyIndex = lang;
            }

            for (lang = 0; lang < languageCount; ++lang)
                for (int key = 0; key < stringCount; ++key) {
                    String raw = stream.readUTF();
                    String value;
                    // For example, with head at index 2 and body at index 0, keys 0-2 come from
                    // language 2 and keys 3 onward from language 0. The two tests never both hold
                    // for one key.
                    if (lang == bodyIndex && key != 0 && key != 1 && key != 2) {
                        value = raw.trim();
                        if (!value.equals("x"))
                            strings[key] = value;
                    }

                    if (lang == headIndex && (key == 0 || key == 1 || key == 2)) {
                        value = raw.trim();
                        if (!value.equals("x"))
                            strings[key] = value;
                    }
                }

            stream.close();
            return true;
        } catch (Exception e) {
            System.out.println("load lang error:" + e);
            return false;
        }
    }

    /**
     * index must be within 0-56, and a key that was never loaded returns null.
     */
    public final String getString(int index) {
        return strings[index];
    }
}
