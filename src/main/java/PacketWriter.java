/*
 * Builds a request packet in memory: each write method appends one big-endian value through the
 * DataOutputStream, in call order, and toBytes copies out everything appended so far.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Builds one request packet for the game server: big-endian numbers and strings as
 * DataOutputStream writes them (a string is writeUTF's length and modified UTF-8).
 */
public class PacketWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeInt(int value) throws Exception {
        out.writeInt(value);
    }

    public void writeShort(short value) throws Exception {
        out.writeShort(value);
    }

    public void writeByte(byte value) throws Exception {
        out.writeByte(value);
    }

    /**
     * writeUTF puts an unsigned 16-bit byte count before the modified UTF-8 bytes, so a string
     * whose encoding passes 65535 bytes throws UTFDataFormatException.
     */
    public void writeString(String value) throws Exception {
        out.writeUTF(value);
    }

    public void finish() throws Exception {
        out.flush();
    }

    public byte[] toBytes() {
        // The array is a copy, so later writes leave an array already returned unchanged.
        return bytes.toByteArray();
    }

    public void close() throws Exception {
        out.close();
    }
}
