package javax.wireless.messaging;

/** Stand-in for the JSR-120 (Wireless Messaging) type, which no registry here serves. */
public interface TextMessage extends Message {
    /**
     * The JSR-120 TextMessage also declares getPayloadText, which is missing here.
     */
    void setPayloadText(String text);
}
