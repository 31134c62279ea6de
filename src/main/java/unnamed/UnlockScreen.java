/*
 * Runs the unlock flow for a locked trial: it builds the LCDUI screens for the purchase notice,
 * purchase prompt, country and language lists, price information, PIN entry, help, thank-you and
 * result messages, and sends their commands through commandAction. Labels come from LanguageTable
 * through applyStrings, which replaces every Command object, so a screen shows the labels current
 * when it was built. The purchase path runs notice, then purchase prompt, then country list
 * (globalMode 0) or language choice, then applyLanguage, then price info, then midlet.send. The
 * PIN path runs showPinScreen, then PinCanvas, then verifyPin, which counts wrong codes. The
 * chosen country and the language are kept in RMS record stores and restored by the constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Purchase process and pin screens.
 * Uses LanguageTable for all label strings.
 */
public final class UnlockScreen implements CommandListener, ItemCommandListener
{
    /**
     * When false, text is appended as a plain string and the Form carries the OK command; when
     * true, a StringItem gets it as its default command. It stays false if the Platform property
     * is missing or too short, because the constructor swallows that exception.
     */
    private boolean supportsItemCommands = false;
    public LanguageTable languageTable = null;
    /**
     * Filled by applyStrings from table indices 0, 1 and 2 and shared through static access; this
     * class does not read them back.
     */
    public static String gameTitle = null;
    public static String purchaseTitle = null;
    public static String unlockHint = null;
    /**
     * These start with fixed English labels and are replaced by applyStrings. commandAction
     * compares commands by reference, so a command on a screen built before a later applyStrings
     * call no longer matches any branch.
     */
    private static Command purchaseOkCommand = new Command("OK", Command.OK, 30);
    private static Command purchaseCancelCommand = new Command("Cancel", Command.CANCEL, 21);
    private static Command countryOkCommand = new Command("OK", Command.OK, 30);
    private static Command countryBackCommand = new Command("Back", Command.CANCEL, 21);
    private static Command priceOkCommand = new Command("OK", Command.OK, 30);
    private static Command priceBackCommand = new Command("Back", Command.CANCEL, 21);
    private static String okLabel = "OK";
    private static String cancelLabel = "Cancel";
    private static Command noticeOkCommand = new Command("OK", Command.OK, 30);
    private static Command noticeCancelCommand = new Command("Cancel", Command.CANCEL, 21);
    private static Command thankYouOkCommand = new Command("OK", Command.OK, 30);
    private static Command helpBackCommand = new Command("Back", Command.CANCEL, 21);
    /**
     * Each two-element array holds the title at index 0 and the body at index 1. applyStrings
     * overwrites the elements in place, so the array objects stay the same.
     */
    public String unlockTitle = "Enter Unlocking Code";
    public String countryTitle = "Select Country";
    public String[] purchasePrompt = new String[]{"Purchase Game", "This is a locked trial version. Would you like to purchase the unlocking code for the full version?"};
    public String[] priceInfo = new String[]{"Information", "\n Price :", "\n Local :", "\n Notice : The purchase can be processed only if you are a user of network operator in the country shown above.\n Customer support: \n help@contact.example"};
    public String[] thankYouMessage = new String[]{"Thank you!", "Thank you! Your purchase has been processed. Shortly you will receive the unlocking code via SMS."};
    public String[] wrongCodeMessage = new String[]{"Warning", "The unlocking code you entered is incorrect. Please try again."};
    public String[] tooManyAttemptsMessage = new String[]{"Warning", "You have entered an incorrect code 3 times. You will now be redirected to the main menu. For any inquries, contact help@contact.example"};
    public String[] restartMessage = new String[]{"Warning", "You have entered an incorrect code 15 times. The game will now restart. For any inquries, contact help@contact.example"};
    public String[] purchaseNotice = new String[]{"Notice", "If you are a Pay As You Go user, please make sure your remaining balance is sufficient for the purchase. If you are a Pay Monthly user, your payment will be included in your monthly bill. It can take a few minutes for the unlocking code to be sent to you, depending on your network. For any inquries, contact help@contact.example"};
    public String[] unlockSuccessMessage = new String[]{"Unlocking Successful!", "Unlocking code accepted. Thank you!"};
    public String[] purchaseHelp = new String[]{"Purchase Help", "If you are a Pay As You Go user, please make sure your remaining balance is sufficient for the purchase. If you are a Pay Monthly user, your payment will be included in your monthly bill. It can take a few minutes for the unlocking code to be sent to you, depending on your network. For any inquries, contact help@contact.example"};
    private Command messageOkCommand = new Command("OK", Command.OK, 30);
    private String languageTitle = "Selete Language";
    private Command languageOkCommand = new Command("OK", Command.OK, 30);
    /**
     * Both defaults are replaced in the constructor by the midlet's lists. The two arrays are read
     * with the same index, so they must be parallel.
     */
    public String[] countryNames = {"Untied kingdom", "DE"};
    public String[] prices = {"? 5.00", "? 4.00"};
    public String[] supportedLanguages;
    public String currentLanguage = "English";
    /**
     * The constructor replaces this with the MIDlet-Name property plus a suffix, which keeps the
     * country store per application. The language store name gets no prefix.
     */
    private String countryRecordName = "countryName";
    private String languageRecordName = "remmmLang";
    /**
     * Set from the country list and used as the index into countryNames, prices,
     * getCountryLanguage, getBillingType and send. It stays 0 until a country is picked.
     */
    private int selectedCountryIndex;
    /**
     * Counts wrong PINs within one PIN session. showPinScreen(null) resets it, and verifyPin
     * resets it at 3 or at the 15-attempt limit.
     */
    private int wrongCodeCount = 0;
    /**
     * Set only when a country is picked from the list. showThankYou calls equals on it, so a
     * country must be chosen first.
     */
    private String selectedCountry = null;
    private String savedCountry = null;
    private String savedLanguage = null;
    private Display display = null;
    public EngineEntry midlet = null;
    /**
     * Rebuilt on every showPinScreen call; verifyPin reads its inputText.
     */
    private PinCanvas pinScreen;
    private List countryList;
    public List languageList = null;

    /**
     * Builds the purchase and PIN screens for the given MIDlet.
     */
    public UnlockScreen(Display display, EngineEntry midlet)
    {
        // A missing Platform property or one shorter than four characters throws inside this try,
        // which leaves supportsItemCommands at its initial false.
        try {
            String platform = midlet.getAppProperty("Platform");
            // Only a Platform value beginning with this exact four-character prefix turns off
            // item-level commands.
            if (platform.substring(0, 4).equals("GUMI")) {
                this.supportsItemCommands = false;
            } else {
                this.supportsItemCommands = true;
            }
        } catch (Exception _ex) {
        }
        this.savedLanguage = null;
        this.midlet = midlet;
        this.display = display;
        // This must run before loadSavedCountry and loadSavedLanguage, because both open the store
        // under this name.
        this.countryRecordName = midlet.getAppProperty("MIDlet-Name") + "countryName";
        languageTable = new LanguageTable();
        supportedLanguages = languageTable.loadLanguageNames();
        try {
            // Index 9 is read directly. If the list has fewer than ten names, or is null, the
            // exception is swallowed and AppConfig.languageName keeps its previous value.
            AppConfig.languageName = supportedLanguages[9];
        } catch (Exception _ex) {
        }
        // The country and price lists must be in place before any list or price screen is built,
        // because those screens index them by selectedCountryIndex.
        this.countryNames = midlet.getCountryList();
        this.prices = midlet.getPriceList();
        // The saved country must be loaded before setLanguage, which chooses
        // loadLanguageWithFallback over loadLanguage only when savedCountry is non-null.
        this.savedCountry = loadSavedCountry();
        this.savedLanguage = loadSavedLanguage();
        // With no saved language the literal "Englsh" is passed on unchanged to setLanguage and
        // then to the table loader.
        if (this.savedLanguage == null) {
            setLanguage("Englsh");
        }else{
            setLanguage(this.savedLanguage);
        }
    }

    public final int getGameMode() {
        return midlet.getGameMode();
    }

    /**
     * Loads the language table and then refreshes every label through applyStrings. Screens
     * already shown keep their old text and commands.
     */
    public final void setLanguage(String lang)
    {
        this.currentLanguage = lang;
        // With a saved country, the pair (language, savedCountry) goes to
        // loadLanguageWithFallback; otherwise a null language falls back to "English" first.
        if (this.savedCountry != null) {
            System.out.println("load seelctLagn:" + lang + "." + this.savedCountry);
            languageTable.loadLanguageWithFallback(lang, this.savedCountry);
        } else {
            if (lang == null) lang = "English";
            languageTable.loadLanguage(lang);
        }
        applyStrings(true);
    }

    /**
     * Maps fixed table indices onto fields: 17 and 18 give the purchase prompt, 19 to 22 the price
     * text, and 23 to 36 the message pairs in order. Index 7 labels both priceOkCommand and
     * messageOkCommand, yet they stay distinct objects, so commandAction can tell them apart.
     */
    private void applyStrings(boolean isInitial)
    {
        purchasePrompt[0] = languageTable.getString(17);
        purchasePrompt[1] = languageTable.getString(18);
        purchaseOkCommand = new Command(languageTable.getString(3), Command.OK, 30);
        purchaseCancelCommand = new Command(languageTable.getString(4), Command.CANCEL, 21);
        languageTitle = languageTable.getString(41);
        languageOkCommand = new Command(languageTable.getString(42), Command.OK, 30);
        unlockHint = languageTable.getString(2);
        gameTitle = languageTable.getString(0);
        purchaseTitle = languageTable.getString(1);
        priceOkCommand = new Command(languageTable.getString(7), Command.OK, 30);
        priceBackCommand = new Command(languageTable.getString(8), Command.CANCEL, 21);
        okLabel = languageTable.getString(9);
        cancelLabel = languageTable.getString(10);
        noticeOkCommand = new Command(languageTable.getString(11), Command.OK, 30);
        noticeCancelCommand = new Command(languageTable.getString(12), Command.CANCEL, 21);
        thankYouOkCommand = new Command(languageTable.getString(13), Command.OK, 30);
        helpBackCommand = new Command(languageTable.getString(14), Command.CANCEL, 21);
        messageOkCommand = new Command(languageTable.getString(7), Command.OK, 30);
        unlockTitle = languageTable.getString(15);
        countryOkCommand = new Command(languageTable.getString(5), Command.OK, 30);
        countryBackCommand = new Command(languageTable.getString(6), Command.CANCEL, 21);
        countryTitle = languageTable.getString(16);
        priceInfo[0] = languageTable.getString(19);
        priceInfo[1] = languageTable.getString(20);
        priceInfo[2] = languageTable.getString(21);
        priceInfo[3] = languageTable.getString(22);
        thankYouMessage[0] = languageTable.getString(23);
        thankYouMessage[1] = languageTable.getString(24);
        wrongCodeMessage[0] = languageTable.getString(25);
        wrongCodeMessage[1] = languageTable.getString(26);
        tooManyAttemptsMessage[0] = languageTable.getString(27);
        tooManyAttemptsMessage[1] = languageTable.getString(28);
        restartMessage[0] = languageTable.getString(29);
        restartMessage[1] = languageTable.getString(30);
        purchaseNotice[0] = languageTable.getString(31);
        purchaseNotice[1] = languageTable.getString(32);
        unlockSuccessMessage[0] = languageTable.getString(33);
        unlockSuccessMessage[1] = languageTable.getString(34);
        purchaseHelp[0] = languageTable.getString(35);
        purchaseHelp[1] = languageTable.getString(36);
    }

    /**
     * Entry screen of the purchase flow. Its OK leads to showPurchaseScreen and its Cancel returns
     * to the main screen.
     */
    public final void showNoticeScreen()
    {
        Form purchaseForm = new Form(purchaseNotice[0]);
        // In the item-command branch the item handles OK, and the Form still gets Cancel and a
        // listener for it.
        if (supportsItemCommands) {
            Item noticeItem = new StringItem(purchaseNotice[1], null);
            purchaseForm.append(noticeItem);
            noticeItem.setDefaultCommand(noticeOkCommand);
            noticeItem.setItemCommandListener(this);
        } else {
            purchaseForm.append(purchaseNotice[1]);
            purchaseForm.addCommand(noticeOkCommand);
        }
        purchaseForm.addCommand(noticeCancelCommand);
        purchaseForm.setCommandListener(this);
        display.setCurrent(purchaseForm);
    }

    /**
     * Asks whether to buy. OK continues to country or language selection in commandAction, and
     * Cancel resumes the main screen.
     */
    public final void showPurchaseScreen()
    {
        Form purchaseForm = new Form(purchasePrompt[0]);
        if (supportsItemCommands) {
            Item menuItem = new StringItem(purchasePrompt[1], null);
            purchaseForm.append(menuItem);
            menuItem.setDefaultCommand(purchaseOkCommand);
            menuItem.setItemCommandListener(this);
        } else {
            purchaseForm.append(purchasePrompt[1]);
            purchaseForm.addCommand(purchaseOkCommand);
        }
        purchaseForm.addCommand(purchaseCancelCommand);
        purchaseForm.setCommandListener(this);
        this.display.setCurrent(purchaseForm);
        System.out.println("show buy screen12");
    }

    /**
     * An IMPLICIT list fires List.SELECT_COMMAND when an entry is picked. commandAction treats
     * any command from this list other than Back as a selection.
     */
    private void showCountryList()
    {
        // The list entries are exactly countryNames, so getSelectedIndex lines up with
        // countryNames and prices.
        this.countryList = new List(this.countryTitle, List.IMPLICIT, this.countryNames, null);
        this.countryList.addCommand(countryOkCommand);
        this.countryList.addCommand(countryBackCommand);
        this.countryList.setCommandListener(this);
        display.setCurrent(this.countryList);
    }

    private void showPriceInfo()
    {
        Form priceForm = new Form(priceInfo[0]);
        // Example: with selectedCountryIndex 1 the text is the MIDlet name, then a newline, the
        // price label and prices[1], a newline, the local label and countryNames[1], and a final
        // newline, followed by the notice text.
        String priceText = midlet.getAppProperty("MIDlet-Name") + "\n" + priceInfo[1] + prices[selectedCountryIndex] + "\n" + priceInfo[2] + countryNames[selectedCountryIndex] + "\n";
        String noticeText = priceText + priceInfo[3];
        if (supportsItemCommands) {
            Item priceItem = new StringItem(noticeText, null);
            priceForm.append(priceItem);
            priceItem.setDefaultCommand(priceOkCommand);
            priceItem.setItemCommandListener(this);
        } else {
            priceForm.append(noticeText);
            priceForm.addCommand(priceOkCommand);
        }
        priceForm.addCommand(priceBackCommand);
        priceForm.setCommandListener(this);
        display.setCurrent(priceForm);
    }

    /**
     * A null alert means a fresh session and resets the wrong-code count. A non-null alert is
     * shown first, and the display then moves to the new PIN canvas while the count is kept.
     */
    public final void showPinScreen(Alert errorAlert)
    {
        if (errorAlert == null) {
            this.wrongCodeCount = 0;
        }
        pinScreen = new PinCanvas(this.unlockTitle, null, this);
        pinScreen.setFooter(okLabel, cancelLabel);
        if (errorAlert == null) {
            this.display.setCurrent(pinScreen);
        } else {
            this.display.setCurrent(errorAlert, pinScreen);
        }
    }

    /**
     * In the item-command branch no Form listener is set; the item listener alone handles
     * helpBackCommand, which resumes the main screen.
     */
    public final void showPurchaseHelp()
    {
        Form helpForm = new Form(purchaseHelp[0]);
        if (supportsItemCommands) {
            Item helpItem = new StringItem(purchaseHelp[1], null);
            helpForm.append(helpItem);
            helpItem.setDefaultCommand(helpBackCommand);
            helpItem.setItemCommandListener(this);
        } else {
            helpForm.append(purchaseHelp[1]);
            helpForm.addCommand(helpBackCommand);
            helpForm.setCommandListener(this);
        }
        display.setCurrent(helpForm);
    }

    /**
     * Uses the thankYouMessage pair unless the chosen country is one of two names. Those two use
     * table indices 38 and 39 instead. OK exits the MIDlet.
     */
    public final void showThankYou()
    {
        String thankYouTitle = thankYouMessage[0];
        String thankYouText = thankYouMessage[1];
        if (selectedCountry.equals("France") || selectedCountry.equals("Portugal")) {
            thankYouTitle = languageTable.getString(38);
            thankYouText = languageTable.getString(39);
        }
        Form thankYouForm = new Form(thankYouTitle);
        if (supportsItemCommands) {
            Item thankYouItem = new StringItem(thankYouText, null);
            thankYouForm.append(thankYouItem);
            thankYouItem.setDefaultCommand(thankYouOkCommand);
            thankYouItem.setItemCommandListener(this);
        } else {
            thankYouForm.append(thankYouText);
            thankYouForm.addCommand(thankYouOkCommand);
            thankYouForm.setCommandListener(this);
        }
        display.setCurrent(thankYouForm);
    }

    /**
     * Shared by verifyPin for its success, restart and too-many-attempts results. messageOkCommand
     * always resumes the main screen.
     */
    private void showMessage(String title, String text)
    {
        Form messageForm = new Form(title);
        if (supportsItemCommands) {
            Item messageItem = new StringItem(text, null);
            messageForm.append(messageItem);
            messageItem.setDefaultCommand(messageOkCommand);
            messageItem.setItemCommandListener(this);
        } else {
            messageForm.append(text);
            messageForm.addCommand(messageOkCommand);
            messageForm.setCommandListener(this);
        }
        display.setCurrent(messageForm);
    }

    /**
     * The IMPLICIT list reports picks through commandAction, which handles this list by target
     * identity, not by command.
     */
    private void showLanguageList(String[] languages)
    {
        languageList = new List(this.languageTitle, List.IMPLICIT, languages, null);
        languageList.addCommand(languageOkCommand);
        languageList.setCommandListener(this);
        display.setCurrent(languageList);
    }

    /**
     * Tested first: a midlet attempt count of 15 or more formats the midlet and forces a restart.
     * Below that limit, local wrong attempts 1 and 2 show an alert over a new PIN screen, and the
     * third resets the count and shows a message instead.
     */
    public final void verifyPin()
    {
        String pin = pinScreen.inputText;
        boolean pinValid = this.midlet.checkPin(pin);
        // This count comes from the midlet, which checkPin may update, so it is separate from the
        // local wrongCodeCount.
        int lastAccount = this.midlet.getInputAccount();
        if (pinValid) {
            GameEngine.menuSelection = 0;
            showMessage(unlockSuccessMessage[0], unlockSuccessMessage[1]);
        } else {
            wrongCodeCount++;
            // Example: if the midlet reports 15 after a wrong entry, the local count is cleared,
            // format is called and the restart message is shown, whatever the local count was.
            if (lastAccount >= 15) {
                wrongCodeCount = 0;
                this.midlet.format();
                showMessage(restartMessage[0], restartMessage[1]);
                return;
            }
            // Example: a first wrong code makes the count 1, below 3, so the alert is shown. The
            // third wrong code makes it 3 and takes the next branch.
            if (wrongCodeCount < 3) {
                Alert errorAlert = new Alert(wrongCodeMessage[0]);
                errorAlert.setTimeout(Alert.FOREVER);
                errorAlert.setString(wrongCodeMessage[1]);
                showPinScreen(errorAlert);
            } else if (wrongCodeCount == 3) {
                wrongCodeCount = 0;
                showMessage(tooManyAttemptsMessage[0], tooManyAttemptsMessage[1]);
            }
        }
    }

    /**
     * Lets callers leave the unlock screens and return to the main screen.
     */
    public final void returnToGame()
    {
        this.midlet.resumeMainScreen();
    }

    @Override
    public final void commandAction(Command action, Item source)
    {
        // Item commands arrive with a new empty Form as the target, so only the command-identity
        // branches can match. The languageList and countryList branches below never fire from
        // here.
        commandAction(action, new Form(""));
    }

    /**
     * The command chain and the target checks run one after the other, so a list selection falls
     * through the chain and is handled by the target checks. The method is synchronized, so
     * commands from the two listener paths are not handled at the same time.
     */
    public final synchronized void commandAction(Command action, Displayable target)
    {
        if (action == this.noticeOkCommand) {
            showPurchaseScreen();
        } else if (action == this.noticeCancelCommand) {
            this.midlet.resumeMainScreen();
        } else if (action == this.purchaseOkCommand) {
            // When globalMode is not 0 the country list is skipped and country 0's languages are
            // used. A single language goes straight to applyLanguage.
            this.midlet.languageIndex = 0;
            if (EngineEntry.globalMode == 0) {
                showCountryList();
            } else {
                String[] languages = this.midlet.getCountryLanguage(0);
                this.midlet.languageIndex = 0;
                if (languages.length > 1) {
                    showLanguageList(languages);
                } else {
                    applyLanguage(languages[0]);
                }
            }
        } else if (action == this.purchaseCancelCommand) {
            this.midlet.resumeMainScreen();
        } else if (action == this.helpBackCommand) {
            this.midlet.resumeMainScreen();
        } else if (action == this.priceOkCommand) {
            // Starts the purchase for the country picked earlier; selectedCountryIndex stays 0 if
            // none was picked.
            this.midlet.send(0, selectedCountryIndex);
        } else if (action == this.priceBackCommand) {
            // Back returns to the screen that came before price info: the country list in
            // globalMode 0, otherwise the purchase prompt.
            if (EngineEntry.globalMode == 0) {
                showCountryList();
            } else {
                showPurchaseScreen();
            }
        } else if (action == this.thankYouOkCommand) {
            // Exits the MIDlet after the thank-you screen.
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
        } else if (action == this.messageOkCommand) {
            this.midlet.resumeMainScreen();
        }

        // Any command from the language list, including its OK or a SELECT, counts as a pick. The
        // languages are looked up for selectedCountryIndex.
        if (target == this.languageList) {
            this.midlet.languageIndex = this.languageList.getSelectedIndex();
            String[] languages = this.midlet.getCountryLanguage(this.selectedCountryIndex);
            applyLanguage(languages[languageList.getSelectedIndex()]);
            return;
        } else if (target == this.countryList) {
            // Back from the country list returns to the purchase prompt; every other command from
            // this list counts as a country pick.
            if (action == this.countryBackCommand) {
                showPurchaseScreen();
                return;
            }
            // Records the pick before the languages are looked up, so that showPriceInfo and send
            // use this index later.
            this.selectedCountryIndex = this.countryList.getSelectedIndex();
            this.selectedCountry = countryNames[selectedCountryIndex];
            String[] languages = this.midlet.getCountryLanguage(selectedCountryIndex);
            if (languages.length > 1) {
                showLanguageList(languages);
                return;
            }
            applyLanguage(languages[0]);
        }
    }

    /**
     * Uses table indices 46 and 47 and adds no commands or listener to the form.
     */
    public final void showHelpScreen() {
        Form form = new Form(languageTable.getString(46));
        form.append(languageTable.getString(47));
        display.setCurrent(form);
    }

    /**
     * Stores the chosen entry in the country store, reloads the table from it, refreshes the
     * labels, and then shows price info for selectedCountryIndex.
     */
    private void applyLanguage(String lang){
        System.out.println("setting language:" + lang);
        // The value is trimmed before saving. On the next start loadSavedCountry returns it, and
        // setLanguage passes it as the second argument to loadLanguageWithFallback, as here.
        saveCountry(lang.trim());
        languageTable.loadLanguageWithFallback(currentLanguage, lang);
        applyStrings(false);
        this.midlet.getBillingType(selectedCountryIndex);
        showPriceInfo();
    }

    /**
     * Returns null when the store does not exist. Otherwise it returns the UTF string in record 1,
     * or "English" if reading fails.
     */
    private String loadSavedCountry()
    {
        RecordStore recordStore = null;
        boolean recordExists;
        try {
            // Opening without create throws when the store is absent. That is caught and treated
            // as not existing, so this test never creates a store.
            recordExists = (recordStore = RecordStore.openRecordStore(this.countryRecordName, false)) != null;
        } catch (Exception _ex) {
            recordExists = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
                recordStore = null;
            }
        }
        if (!recordExists) return null;

        String country = "English";
        try {
            recordStore = RecordStore.openRecordStore(this.countryRecordName, true);
            // Record 1 is the record id saveCountry writes: the first addRecord in a new store and
            // setRecord(1) afterwards.
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            country = dis.readUTF();
        } catch (Exception ex) {
            System.out.println("load GameData err:" + ex);
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return country;
    }

    /**
     * Stores one UTF string as record 1, adding it when the store is empty and overwriting it
     * otherwise. All exceptions are swallowed, so a failed save leaves the earlier value in place.
     */
    private void saveCountry(String country)
    {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.countryRecordName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(country);

            byte[] buffer = baos.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception _ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The existence test uses the country store name, so this returns null until a country has
     * been saved. The value itself is read from the language store and defaults to "English" when
     * that read fails.
     */
    public final String loadSavedLanguage()
    {
        RecordStore recordStore = null;
        boolean recordExists;
        try {
            recordExists = (recordStore = RecordStore.openRecordStore(this.countryRecordName, false)) != null;
        } catch (Exception _ex) {
            recordExists = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
                recordStore = null;
            }
        }
        if (!recordExists) return null;

        String language = "English";
        try {
            recordStore = RecordStore.openRecordStore(this.languageRecordName, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            language = dis.readUTF();
        } catch (Exception ex) {
            System.out.println("load GameData err:" + ex);
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return language;
    }

    /**
     * Same layout as saveCountry, written to the language store read by loadSavedLanguage.
     * Failures are swallowed.
     */
    public final void saveLanguage(String language)
    {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.languageRecordName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(language);

            byte[] buffer = baos.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception _ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

}
