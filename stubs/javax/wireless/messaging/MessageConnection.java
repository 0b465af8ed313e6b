package javax.wireless.messaging;

import java.io.IOException;

/** Stand-in for the JSR-120 (Wireless Messaging) type, which no registry here serves. */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    /**
     * Only these two methods are declared; JSR-120 also defines a two-argument newMessage,
     * receive, setMessageListener and numberOfSegments.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
