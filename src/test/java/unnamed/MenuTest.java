/*
 * Drives the main menu through Phone's key presses and checks engine states, loaded texts and
 * saved records. mainMenu() picks Deutsch the first time and otherwise returns to state 3. Tests
 * that change shared game state restore it before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {
    /**
     * Opening with false creates no store, so a store the game never wrote makes the test fail.
     */
    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void chosenLanguageLoadsItsTextsAndFontsAndIsSaved() throws Exception {
        mainMenu();
        // Deutsch loads its texts and a wider font sheet, and the language is saved as the first
        // UTF string of its record.
        assertEquals("Deutsch", engine().language);
        assertEquals("Spielen", TextBank.getText(0, 0));
        assertEquals("Spiel kaufen", UnlockScreen.gameTitle);
        assertEquals(128, engine().fontSprite.width);
        assertEquals("Deutsch", record("remmmLang").readUTF());
    }

    @Test
    public void languageScreenOffersTheLanguagesOfThePlatform() {
        mainMenu();
        int[] platforms = {com.mbizglobal.MoMIDlet.SUWON_GSM_XE, com.mbizglobal.MoMIDlet.GUMI_GSM_XX};
        String[] last = {AppConfig.secondLanguage, "Espa\u00f1ol"};
        int[] count = {2, 5};
        try {
            // Six presses down pass the end of each list; the test expects the selection to stay
            // on the last entry, e.g. index 1 of the two languages of the first platform.
            for (int i = 0; i < 2; i++) {
                EngineEntry.instance.platform = platforms[i];
                engine().enterState(6);
                press(DOWN, 6);
                assertEquals(last[i], engine().language);
                assertEquals(count[i] - 1, GameEngine.languageIndex);
            }
        } finally {
            EngineEntry.instance.platform = 0;
            press(UP, 6);
            press(DOWN, 3);
            press(FIRE);
        }
        assertEquals("Deutsch", engine().language);
    }

    @Test
    public void soundEntryTogglesAndSavesTheSoundMode() throws Exception {
        mainMenu();
        press(DOWN, 2);
        press(FIRE);
        assertEquals(0, SoundPlayer.getSoundMode());
        DataInputStream saved = record("Lemmings");
        // The sound mode is the int after the first 16 bytes of the game's record, and the toggle
        // saves it at once.
        saved.skipBytes(16);
        assertEquals(0, saved.readInt());
        press(FIRE);
        assertEquals(2, SoundPlayer.getSoundMode());
    }

    @Test
    public void trialMenuAddsThePurchaseEntries() {
        mainMenu();
        assertEquals(7, engine().menuItemCount);
        assertEquals("Code eingeben", TextBank.getTextForMode(2, 5, EngineEntry.gameMode));
        // Nine presses on seven entries stop at index 6; six up gives 0 and three down reach exit,
        // whose confirm screen (4) goes back to 0 on fire.
        press(DOWN, 9);
        assertEquals(6, GameEngine.menuSelection);
        press(UP, 6);
        press(DOWN, 3);
        press(FIRE);
        assertEquals(4, engine().nextState);
        press(FIRE);
        assertEquals(0, engine().nextState);
    }

    @Test
    public void worldMenuKeepsTheLockedWorldsShutInTheTrial() {
        mainMenu();
        press(FIRE);
        assertEquals(9, engine().nextState);
        // In the trial, down from the first world lands on entry 3, past the two locked worlds.
        press(DOWN);
        assertEquals(3, GameEngine.menuSelection);
        press(UP);
        assertEquals(0, GameEngine.menuSelection);
        press(FIRE);
        assertEquals(8, engine().nextState);
        assertEquals(1, engine().levelNumber);
    }

    @Test
    public void poundCodeOpensEveryLevelAndTheThirdWorld() {
        mainMenu();
        EngineEntry.gameMode = 1;
        try {
            press(FIRE);
            press(DOWN, 2);
            press(FIRE);
            assertEquals("the third world is locked", 9, engine().nextState);
            // After nine pound presses the last world opens and its level screen starts at 28;
            // nine presses left stop at 21, that world's first level.
            press(POUND, 9);
            assertEquals(0, engine().lastWorldLocked);
            press(FIRE);
            assertEquals(8, engine().nextState);
            assertEquals(2, engine().worldIndex);
            assertEquals(28, engine().levelNumber);
            press(LEFT, 9);
            assertEquals(21, engine().levelNumber);
        } finally {
            EngineEntry.gameMode = -1;
            engine().worldIndex = 0;
            engine().unlockedLevels = new int[]{1, 1, 1};
            engine().lastWorldLocked = 1;
        }
    }

    @Test
    public void levelInfoShowsTheRequiredPercentThenLoadsTheLevel() {
        mainMenu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, engine().nextState);
        // Level info fills the required percent of level 1 (50) into text 56; leaving it puts the
        // template back.
        assertEquals("Rette 50% zum Sieg", TextBank.getText(56, 0));
        press(FIRE);
        waitState(5);
        assertEquals(1, GameEngine.levelIndex);
        assertEquals("Rette % zum Sieg", TextBank.getText(56, 0));
    }

    @Test
    public void optionsOpenTheirFourPagedScreens() {
        // Options entries 0-3 open these screens, and each returns to the options menu (3) on
        // right then fire. The last steps leave the options by their fifth entry.
        int[] screens = {5, 11, 6, 10};
        for (int i = 0; i < 4; i++) {
            mainMenu();
            press(DOWN);
            press(FIRE);
            assertEquals(3, engine().nextState);
            press(DOWN, i);
            press(FIRE);
            assertEquals(screens[i], engine().nextState);
            press(RIGHT);
            press(FIRE);
            assertEquals(3, engine().nextState);
        }
        press(RIGHT);
        press(DOWN, 4);
        press(FIRE);
        assertEquals(0, engine().nextState);
    }

    @Test
    public void exitMenuSavesAndAsksThePhoneToCloseTheGame() throws Exception {
        mainMenu();
        press(DOWN, 3);
        press(FIRE);
        assertEquals(4, engine().nextState);
        press(FIRE);
        assertEquals("no", 0, engine().nextState);
        int closes = EmulatorRunner.closeRequests;
        // Sound is set to 0 so the saved record shows whether exit saved; the runner counts the
        // close request instead of ending the game, and reopen gives the MIDlet its place back.
        SoundPlayer.setSoundMode(0);
        press(DOWN, 3);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(closes + 1, EmulatorRunner.closeRequests);
        EmulatorRunner.reopen();
        DataInputStream saved = record("Lemmings");
        saved.skipBytes(16);
        assertEquals(0, saved.readInt());
        SoundPlayer.setSoundMode(2);
    }
}
