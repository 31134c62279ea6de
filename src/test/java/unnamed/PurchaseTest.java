/*
 * Exercises the purchase and unlock-code screens of the running game: SMS and HTTP billing, notice
 * and help screens, the code canvas and its misses, failed sends and receives. choose and select
 * call the listeners the phone would, with labels taken by index from the unlock screen's language
 * table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.mbizglobal.MoMIDlet;

@RunWith(EmulatorRunner.class)
public class PurchaseTest {
    static UnlockScreen unlock() {
        return EngineEntry.unlockScreen;
    }

    /**
     * Labels the commands carry, looked up by index so they match the current language.
     */
    static String label(int index) {
        return unlock().languageTable.getString(index);
    }

    /**
     * The first item holds the message, as its label or, when there is none, its text.
     */
    static String text(Displayable form) {
        StringItem item = (StringItem) ((Form) form).get(0);
        return item.getLabel() != null ? item.getLabel() : item.getText();
    }

    /** Opens the trial menu's entry 4, 5 or 6 in the given billing mode. */
    static Displayable menuEntry(int entry, int mode) {
        // Mode and screen are set first so mainMenu sees that billing mode; next waits until the
        // phone leaves the canvas.
        EngineEntry.instance.setGameMode(mode);
        EngineEntry.instance.resumeMainScreen();
        waitShown(screen());
        mainMenu();
        press(DOWN, entry);
        press(FIRE);
        return next(screen());
    }

    static Displayable waitTitle(String title) {
        long deadline = System.currentTimeMillis() + 20000;
        while (shown() == null || !title.equals(shown().getTitle()))
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("no screen " + title + ", shown " + shown().getTitle());
        return shown();
    }

    static PinCanvas pin() throws Exception {
        // pinScreen is private; hidden reads it as a method or, failing that, a field.
        return (PinCanvas) hidden(unlock(), UnlockScreen.class, "pinScreen");
    }

    @After
    public void backToTheGame() {
        EmulatorRunner.properties.clear();
        // the screens of a simulated start go, those the running game built stay
        EngineEntry.unlockScreen = engine().unlockScreen;
        EngineEntry.instance.format();
        EngineEntry.instance.resumeMainScreen();
        waitShown(screen());
    }

    @Test
    public void buyingSendsTheSmsThanksAndClosesTheGame() throws Exception {
        int from = EmulatorRunner.printed.length();
        Displayable prompt = menuEntry(4, -1);
        assertEquals(unlock().purchasePrompt[0], prompt.getTitle());
        // Label 3 leads to the countries; the third leads to a language list before the price
        // form.
        choose(label(3));
        assertEquals(unlock().countryTitle, shown().getTitle());
        select(2);
        List languages = (List) shown();
        assertEquals("Fran\u00e7ais", languages.getString(1));
        select(1);
        Displayable price = shown();
        assertEquals("Information", price.getTitle());
        assertTrue(text(price).startsWith("Cave Walkers\nPrix :CHF 4.00\nPays :Switzerland"));
        // Label 7 sends the request; the thank-you title shows and the billing mode becomes 0.
        choose(label(7));
        waitTitle(unlock().thankYouMessage[0]);
        assertEquals(0, EngineEntry.instance.getGameMode());
        while (!MoMIDlet.ready)
            Thread.yield();
        // A text reply through the emulator's messaging must reach the game's receiver, which logs
        // its sender.
        MessageConnection radio = (MessageConnection) Connector.open("sms://5550100:16500");
        TextMessage reply = (TextMessage) radio.newMessage("text");
        reply.setPayloadText("CODE 424242");
        radio.send(reply);
        radio.close();
        long deadline = System.currentTimeMillis() + 20000;
        while (EmulatorRunner.printed.toString().indexOf("From: sms://localhost", from) == -1)
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the reply did not reach the receiver");
        // The purchase message the game sent is logged with its address and text.
        assertTrue(EmulatorRunner.printed.toString().indexOf("JSRSMS send: address-84003,txt-BUY Cave Walkers", from) != -1);
        // Closing clears the canvas field, so the test keeps it and reopens the MIDlet afterwards.
        GameScreen game = screen();
        int closes = EmulatorRunner.closeRequests;
        choose(label(13));
        assertEquals(closes + 1, EmulatorRunner.closeRequests);
        assertNull(EngineEntry.instance.MileCanvas);
        EngineEntry.instance.MileCanvas = game;
        EmulatorRunner.reopen();
        // the next start opens the code screen first
        EngineEntry.unlockScreen = null;
        // With mode 0 and no unlock screen, a start builds a new one that opens on the code
        // screen.
        EngineEntry.instance.startApp();
        waitShown(pin());
    }

    @Test
    public void franceGetsItsThankYouAndAfterASendTheNoticeComesFirst() throws Exception {
        Displayable notice = menuEntry(4, 0);
        assertEquals(unlock().purchaseNotice[0], notice.getTitle());
        // Label 11 goes on past the notice; the first country has one language, so the price form
        // follows directly.
        choose(label(11));
        choose(label(3));
        select(1);
        assertEquals("one language: the price follows", "Information", shown().getTitle());
        choose(label(7));
        waitTitle("Merci !");
        assertEquals(unlock().languageTable.getString(39), text(shown()));
    }

    @Test
    public void backAndCancelGoWhereTheyLead() throws Exception {
        assertEquals(unlock().purchaseNotice[0], menuEntry(4, 0).getTitle());
        // Label 12 leaves the notice for the game; in the prompt, 6 goes back, 8 goes from a price
        // to the countries and 4 back to the game.
        choose(label(12));
        waitShown(screen());
        Displayable prompt = menuEntry(4, -1);
        choose(label(3));
        choose(label(6));
        assertEquals(prompt.getTitle(), shown().getTitle());
        choose(label(3));
        select(0);
        choose(label(8));
        assertEquals(unlock().countryTitle, shown().getTitle());
        select(0);
        choose(label(8));
        choose(label(6));
        choose(label(4));
        waitShown(screen());
        Displayable help = menuEntry(6, -1);
        assertEquals(unlock().purchaseHelp[0], help.getTitle());
        choose(label(14));
        waitShown(screen());
    }

    @Test
    public void httpBillingSendsItsRequestsToTheServerAndShowsTheirStatus() throws Exception {
        // Serves two requests on a free local port: each request line is read up to its newline
        // and answered with status 200 and body OK; an exception is recorded where the assertion
        // shows it.
        final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("localhost"));
        final StringBuffer requests = new StringBuffer();
        Thread serving = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket client = server.accept();
                        InputStream in = client.getInputStream();
                        int c;
                        while ((c = in.read()) != '\n')
                            requests.append((char) c);
                        OutputStream response = client.getOutputStream();
                        response.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes());
                        client.close();
                    }
                } catch (Exception e) {
                    requests.append(e);
                }
            }
        };
        serving.start();
        String base = "http://localhost:" + server.getLocalPort();
        // Two space-separated URLs replace the suite's value for this test.
        EmulatorRunner.properties.put("Billing-URLs", base + "/buy " + base + "/confirm");
        menuEntry(4, -1);
        choose(label(3));
        // The fourth country bills over HTTP: its status alert lists each URL with the body
        // returned and leaves the mode at -1.
        select(3);
        Displayable price = shown();
        choose(label(7));
        Alert status = (Alert) waitTitle("HTTP CONNECT");
        // The server thread ends after its two requests; OK leads back to the price form.
        serving.join(20000);
        while (!MoMIDlet.ready)
            Thread.yield();
        choose("OK");
        waitShown(price);
        server.close();
        assertTrue(requests.toString(), requests.toString().indexOf("GET /buy") != -1 && requests.toString().indexOf("GET /confirm") != -1);
        assertTrue(status.getString(), status.getString().startsWith("sending end\n" + base + "/buy:OK\n" + base + "/confirm:OK"));
        assertEquals("still unpaid", -1, EngineEntry.instance.getGameMode());
    }

    @Test
    public void codeScreenTakesSixDigitsRefusesCodesAndCountsTheMisses() throws Exception {
        EngineEntry.instance.setGameMode(0);
        EngineEntry.unlockScreen = null;
        EngineEntry.instance.startApp();
        PinCanvas pin = pin();
        waitShown(pin);
        // Eight digits, pound and key -8: only six digits are kept, pound adds nothing and -8
        // deletes one, leaving 12345.
        for (int key = '1'; key <= '8'; key++)
            pin.keyPressed(key);
        pin.keyPressed('#');
        pin.keyPressed(-8);
        assertEquals("12345", pin.inputText);
        for (int miss = 1; miss <= 2; miss++) {
            // Key -6 submits; each miss shows the wrong-code alert, and the pin screen is read
            // again so waitShown waits for the current one.
            pin.keyPressed(-6);
            assertEquals(unlock().wrongCodeMessage[0], shown().getTitle());
            pin = pin();
            choose("OK");
            waitShown(pin);
        }
        // The third miss gives the too-many-attempts screen, and label 7 returns to the game.
        pin.keyPressed(-6);
        waitTitle(unlock().tooManyAttemptsMessage[0]);
        choose(label(7));
        waitShown(screen());
        // Misses 4 to 14 are counted without wiping: the count is 14 and the mode stays 0.
        for (int miss = 4; miss < 15; miss++) {
            unlock().showPinScreen(null);
            pin().keyPressed(-6);
        }
        assertEquals(14, EngineEntry.instance.getInputAccount());
        assertEquals(0, EngineEntry.instance.getGameMode());
        // The fifteenth miss shows the restart message, wipes the mode to -1 and resets the count.
        unlock().showPinScreen(null);
        pin().keyPressed(-6);
        waitTitle(unlock().restartMessage[0]);
        assertEquals("wiped", -1, EngineEntry.instance.getGameMode());
        assertEquals(0, EngineEntry.instance.getInputAccount());
        unlock().showPinScreen(null);
        pin().keyPressed(-7);
        waitShown(screen());
    }

    @Test
    public void failedSendShowsTheAlertAndReturnsToTheGame() throws Exception {
        MoMIDlet.ready = false;
        // Run on the test thread with an unusable number, the sender fails, sets ready again and
        // shows the alert of labels 48 and 49.
        new SmsSender2("no number", "Nowhere", "BUY", EngineEntry.instance).run();
        assertTrue(MoMIDlet.ready);
        Alert alert = (Alert) shown();
        assertEquals(label(48), alert.getTitle());
        assertEquals(label(49), alert.getString());
        choose("OK");
        waitShown(screen());
    }

    @Test
    public void failedReceiveEndsReceivingSoThatTheNextPurchaseCanSend() {
        MoMIDlet.ready = false;
        SmsReceiver receiver = new SmsReceiver("16501", EngineEntry.instance);
        // A connection whose receive throws: run must still end and set ready, so a later purchase
        // may send.
        receiver.conn = new MessageConnection() {
            public Message newMessage(String type) {
                return null;
            }

            public void send(Message msg) {
            }

            public Message receive() throws IOException {
                throw new IOException("radio off");
            }

            public void setMessageListener(MessageListener l) {
            }

            public void close() {
            }
        };
        receiver.run();
        assertTrue(MoMIDlet.ready);
    }

    @Test
    public void otherPhonesGetItemCommandsThatAnswerToo() throws Exception {
        // With this platform the prompt's text is a form item, and choose reaches the commands
        // through the item's listener.
        EmulatorRunner.properties.put("Platform", "SUWON_GSM_XA");
        EngineEntry.unlockScreen = new UnlockScreen(EngineEntry.instance.mDisplay, EngineEntry.instance);
        unlock().showPurchaseScreen();
        Form prompt = (Form) next(screen());
        assertEquals(unlock().purchasePrompt[1], prompt.get(0).getLabel());
        choose(label(3));
        choose(label(6));
        assertSame(prompt.getTitle(), shown().getTitle());
        choose(label(4));
        waitShown(screen());
    }

    @Test
    public void paidVersionShowsTheFullMenu() {
        // In paid mode the main menu has four entries and entry 2 shows its paid-mode text.
        EngineEntry.instance.setGameMode(1);
        EngineEntry.instance.resumeMainScreen();
        mainMenu();
        assertEquals(4, engine().menuItemCount);
        assertEquals(TextBank.getText(2, 0), TextBank.getTextForMode(2, 0, EngineEntry.gameMode));
    }
}
