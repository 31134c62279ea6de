/*
 * Starts the game or an unlock screen when the application starts, suspends and stops the game
 * canvas, and reacts to the end of an SMS send and to platform events. Most state lives in static
 * fields, so instance, unlockScreen and mode outlive a single call. startApp must run before the
 * SMS and event callbacks, which dereference unlockScreen. The canvas is created lazily by
 * startGame or resumeMainScreen and then reused.
 */
package unnamed;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

// MIDlet entry point: handles the application lifecycle and the
// SMS and event callbacks of MoMIDlet.
public class EngineEntry extends MoMIDlet {
    public static int gameMode = -1;
    public static int mode = 1;
    public static UnlockScreen unlockScreen = null;
    public static boolean fullVersion = false;
    public static int globalMode = 0;

    public static EngineEntry instance;

    public Display mDisplay;
    public GameScreen MileCanvas;

    public int platform = 0;

    public void startApp() {
        // A full version forces the game mode to 1 before it is read below.
        if (fullVersion)
            setGameMode(1);

        // If the Mode property is missing or not a number, parseInt throws and mode keeps its
        // previous value, which is 1 on the first start.
        try {
            mode = Integer.parseInt(getAppProperty("Mode"));
        } catch (Exception e) {
        }

        instance = this;
        // Only the first call sets up the unlock screen, so later startApp calls, such as after
        // pauseApp, skip this whole block. A mode other than -1, 0 or 1 shows nothing at all.
        if (unlockScreen == null) {
            unlockScreen = new UnlockScreen(mDisplay, this);
            int startMode = getGameMode();

            // -1 and 1 start the game, 0 shows the pin screen first
            if (startMode == -1) {
                startGame();
            } else if (startMode == 0) {
                unlockScreen.showPinScreen(null);
            } else if (startMode == 1) {
                startGame();
            }
        }
    }

    public void pauseApp() {
        // The hidden flag keeps repeated pauses from suspending the game twice.
        if (!GameScreen.hidden)
            GameScreen.suspend();

        GameScreen.hidden = true;
    }

    public void destroyApp(boolean unconditional) {
        if (MileCanvas != null)
            MileCanvas.stopThread();
        MileCanvas = null;
    }

    public EngineEntry() {
        if (globalMode == 0) {
            platform = getPlatform();
            setPlatform(platform);
        }

        if (mDisplay == null)
            mDisplay = Display.getDisplay(this);
    }

    public void startGame() {
        gameMode = getGameMode();
        // The canvas and its thread are created once, and later calls only resume a suspended
        // game.
        if (MileCanvas == null) {
            MileCanvas = new GameScreen(mDisplay, this);
            MileCanvas.startThread();
            mDisplay.setCurrent(MileCanvas);
        }

        if (GameScreen.suspended)
            GameScreen.resume();
    }

    public void resumeMainScreen() {
        if (mode == 1)
            System.gc();

        gameMode = getGameMode();
        if (mDisplay == null)
            mDisplay = Display.getDisplay(this);

        if (MileCanvas == null) {
            MileCanvas = new GameScreen(mDisplay, this);
            MileCanvas.startThread();
            mDisplay.setCurrent(MileCanvas);
        } else
            mDisplay.setCurrent(MileCanvas);

        if (GameScreen.suspended)
            GameScreen.resume();
    }

    public void smsSendEnd(String result) {
        // Mode 0 makes the next start open the pin screen.
        setGameMode(0);
        unlockScreen.showThankYou();
    }

    public void smsReceiveEnd(String source, String message) {
    }

    public void sendingSMS() {
        unlockScreen.showHelpScreen();
    }

    public void eventAction(int event, String data) {
        Alert alert = new Alert(unlockScreen.languageTable.getString(48));
        // The alert stays until dismissed, and then MileCanvas is shown.
        // MileCanvas must be non-null here, and event and data are unused.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(unlockScreen.languageTable.getString(49));
        mDisplay.setCurrent(alert, MileCanvas);
    }
}
