// Stand-in for the phone's SMS radio; not the phone's code. The emulator opens this class for
// sms:// URLs: sms://NUMBER[:PORT] sends, sms://:PORT receives. A message sent to a port that a
// receiving connection holds open is delivered there, and every message sent is printed.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    // receiving connections by port
    private static final Hashtable receivers = new Hashtable();

    private String address;
    private String port;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        String target = name.substring("sms://".length());
        if (target.startsWith(":")) {
            connection.port = target.substring(1);
            receivers.put(connection.port, connection);
        } else {
            // a phone number, and a port after a colon
            for (int i = 0; i < target.length(); i++)
                if ("+0123456789:".indexOf(target.charAt(i)) == -1)
                    throw new IllegalArgumentException("not an SMS address: " + target);
            connection.address = target;
        }
        return connection;
    }

    /**
     * The type argument is ignored and a text message is always returned, unlike WMA, which throws
     * IllegalArgumentException for a type it does not define.
     */
    public Message newMessage(String type) {
        return new Sms("sms://" + address);
    }

    /**
     * The message's own address is ignored, and the text always goes to this connection's address.
     */
    public void send(Message msg) throws IOException {
        if (address == null)
            throw new IOException("no address to send to");
        String text = ((TextMessage) msg).getPayloadText();
        System.out.println("SMS sent to " + address + ": " + text);
        int colon = address.indexOf(':');
        Connection receiver = colon == -1 ? null : (Connection) receivers.get(address.substring(colon + 1));
        if (receiver != null) {
            Sms incoming = new Sms("sms://localhost");
            incoming.setPayloadText(text);
            receiver.deliver(incoming);
        }
    }

    private void deliver(Message msg) {
        synchronized (inbox) {
            inbox.addElement(msg);
            inbox.notifyAll();
        }
        if (listener != null)
            listener.notifyIncomingMessage(this);
    }

    // waits for a message; null once the connection is closed
    public Message receive() throws IOException {
        // Where this stub returns null for a closed connection, WMA's receive throws an
        // IOException instead.
        synchronized (inbox) {
            while (inbox.isEmpty() && !closed) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (inbox.isEmpty())
                return null;
            Message msg = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) {
        listener = l;
    }

    public void close() {
        synchronized (inbox) {
            closed = true;
            inbox.notifyAll();
        }
        if (port != null && receivers.get(port) == this)
            receivers.remove(port);
    }

    private static final class Sms implements TextMessage {
        private final String address;
        private String text;

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
