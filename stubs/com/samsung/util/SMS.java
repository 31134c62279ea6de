// Stand-in for the phone maker's SMS API (com.samsung.util); not the maker's code.
// Sends a short message through the phone's sms:// connection.
package com.samsung.util;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMS {
    public static void send(SM msg) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + msg.getDestAddress());
        try {
            TextMessage text = (TextMessage) connection.newMessage("text");
            text.setPayloadText(msg.getData());
            connection.send(text);
        } finally {
            connection.close();
        }
    }
}
