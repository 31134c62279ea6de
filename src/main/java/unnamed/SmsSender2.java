package unnamed;

import com.mbizglobal.MoMIDlet;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender2
        implements Runnable {

    private String label;
    private String address;
    private String message;
    private MoMIDlet midlet;
    private MessageConnection connection;

    /**
     * connection stays null until run opens it, which lets the finally block tell whether there is
     * anything to close.
     */
    public SmsSender2(String address, String label, String message, MoMIDlet midlet) {
        this.connection = null;
        this.address = address;
        this.label = label;
        this.message = message;
        this.midlet = midlet;
    }

    public final void run() {
        try {
            this.midlet.sendingSMS();
            this.connection =
                    (MessageConnection) Connector.open(
                    new StringBuffer().append("sms://").append(this.address).toString());
            sendText(this.connection, this.message);
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            // After a successful send the connection is closed here and again in finally; any
            // exception from the second close is ignored.
            this.midlet.smsSendEnd("Sending OK");
        } catch (Exception e) {
            // The failure event carries code 1 and a text made of the address, the label and the
            // exception.
            this.midlet.eventAction(1,
                    new StringBuffer().append("address:").append(this.address).append(":").append(this.label).append(".").append(e).toString());
            return;
        } finally {
            // Runs after both success and failure.
            MoMIDlet.ready = true;
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void sendText(MessageConnection connection, String text)
            throws IOException, InterruptedIOException {
        // Logs the address and the full text to standard output before sending.
        System.out.println(new StringBuffer().append("JSRSMS send: address-").append(this.address).append(",txt-").append(text).toString());
        TextMessage textMessage = (TextMessage) connection.newMessage("text");
        textMessage.setPayloadText(text);
        connection.send(textMessage);
    }
}
