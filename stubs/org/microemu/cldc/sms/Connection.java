package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS gateway, which can't be had here: MicroEmulator opens it for "sms://"
 * addresses. It is a billing service, so it answers unpaid: send() refuses every message, unless
 * a test's own call has set {@link #deliver}; a delivered message is only kept in {@link #sent}.
 */
public class Connection implements ClosedConnection {
    /** Set by tests only. */
    public static boolean deliver;
    /** The messages delivered, as "address payload". */
    public static final Vector sent = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public void send(Message message) throws IOException {
                if (!deliver) {
                    throw new IOException("not delivered: unpaid");
                }
                Text text = (Text) message;
                sent.addElement(text.address + " " + text.payload);
            }

            public void close() {
            }
        };
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
