package javax.wireless.messaging;

/** Stand-in for the JSR-120 (Wireless Messaging) type, which no registry here serves. */
public interface Message {
    /**
     * Only the setter is declared here; the JSR-120 Message also declares getAddress and
     * getTimestamp.
     */
    void setAddress(String address);
}
