/*
 * Receives one SMS on a given port and hands its sender and text to the MIDlet. run opens a
 * message connection on the port if none exists, registers itself as listener, blocks in receive,
 * turns the payload into text (binary data as hex) and calls finishReceive. finishReceive clears
 * the static receiving flag, sets MoMIDlet.ready, closes the connection and calls smsReceiveEnd.
 * notifyIncomingMessage starts a thread only while receiving is set and no listener thread exists
 * yet. An IOException from opening or reading ends in finishReceive with null text.
 */
package unnamed;

import com.mbizglobal.MoMIDlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsReceiver implements Runnable, MessageListener {
    public String[] connectionList;
    public MessageConnection conn;
    public MoMIDlet midlet;
    public String port;
    public String senderAddress;
    public Message message = null;
    public Thread listenerThread = null;
    /**
     * Shared by all instances: set on the first run and cleared by finishReceive.
     */
    private static boolean receiving = false;

    public SmsReceiver(String port, MoMIDlet midlet) {
        this.port = port;
        this.midlet = midlet;
    }

    public final void openConnection() {
        String connString = new StringBuffer().append("sms://:").append(this.port).toString();
        if (this.conn == null) {
            try {
                this.conn = (MessageConnection) Connector.open(connString);
                this.conn.setMessageListener(this);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Returns the push connections that have input waiting; here the result only decides
        // whether to print the waiting message.
        this.connectionList = PushRegistry.listConnections(true);
        if (this.connectionList == null || this.connectionList.length == 0) {
            System.out.println(new StringBuffer().append("Waiting for SMS on port ").append(this.port).append("...").toString());
        }
    }

    public final void finishReceive(String address, String text) {
        receiving = false;
        MoMIDlet.ready = true;
        // Closing releases the port, so a later openConnection has to open a fresh connection.
        if (this.conn != null) {
            try {
                this.conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.midlet.smsReceiveEnd(address, text);
    }

    @Override // javax.wireless.messaging.MessageListener
    public final void notifyIncomingMessage(MessageConnection conn) {
        // listenerThread is never reset, so each instance starts at most one thread from here.
        if (receiving && this.listenerThread == null) {
            this.listenerThread = new Thread(this);
            this.listenerThread.start();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            if (!receiving) {
                openConnection();
                receiving = true;
            }
            // conn stays null when Connector.open failed; that failure is logged inside
            // openConnection and ends up here as an IOException.
            if (this.conn == null) {
                throw new IOException(new StringBuffer().append("SMS port ").append(this.port).append(" not open").toString());
            }
            // Blocks until a message arrives on the port.
            this.message = this.conn.receive();
            if (this.message != null) {
                this.senderAddress = this.message.getAddress();
                System.out.println(new StringBuffer().append("From: ").append(this.senderAddress).toString());
                String text = null;
                if (this.message instanceof TextMessage) {
                    text = ((TextMessage) this.message).getPayloadText();
                } else {
                    // binary payload is shown as hex bytes
                    StringBuffer sb = new StringBuffer();
                    // Each byte is masked to 0-255 and written as two lowercase hex digits plus a
                    // space, so bytes 10 and -1 give "0a ff ". Any message that is not a
                    // TextMessage is cast to BinaryMessage.
                    byte[] data = ((BinaryMessage) this.message).getPayloadData();
                    for (int i = 0; i < data.length; i++) {
                        int k = data[i] & 255;
                        if (k < 16) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(k));
                        sb.append(' ');
                    }
                    text = sb.toString();
                }
                finishReceive(this.senderAddress, text);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // senderAddress is still null if the failure came before a message was read.
            finishReceive(this.senderAddress, null);
        }
    }
}
