/*
 * Plays a second client over HTTP. The constructor registers a role and keeps the key and war
 * number from the reply, and send then posts further requests under that key. post does the
 * framing for every caller, so Social and WorldMapTest reuse it to act as players of their own.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second player on the stand-in server: it sends request packets as the client writes them
 * (int 0, int 1, id, UTF key, then the fields) and reads the reply (int code, UTF text).
 */
final class ShopPeer {
    private final int port;
    final String key;
    final String warNo;

    /** Registers a role of class 3 under the given name (request 1). */
    ShopPeer(int port, String name) throws Exception {
        this.port = port;
        String[] reply = post(port, 1, name, Integer.valueOf(3));
        // The reply text is "key,warNo", so both halves are split at its first comma.
        key = reply[1].substring(0, reply[1].indexOf(','));
        warNo = reply[1].substring(reply[1].indexOf(',') + 1);
    }

    /** Sends request id with the given fields (Integer, Short or String); returns {code, text}. */
    String[] send(int id, Object... fields) throws Exception {
        return post(port, id, key, fields);
    }

    /**
     * Builds the body in memory so that it goes out in one write. Fields are framed by Java type:
     * Short as 2 bytes, Integer as 4, and anything else is cast to String and written as UTF. A
     * field of any other type therefore throws ClassCastException. The reply code is turned into a
     * string so callers can compare it with the request id.
     */
    static String[] post(int port, int id, String key, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(id);
        out.writeUTF(key);
        for (Object field : fields) {
            if (field instanceof Short) {
                out.writeShort(((Short) field).shortValue());
            } else if (field instanceof Integer) {
                out.writeInt(((Integer) field).intValue());
            } else {
                out.writeUTF((String) field);
            }
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream body = http.getOutputStream();
        body.write(bytes.toByteArray());
        body.close();
        DataInputStream in = new DataInputStream(http.getInputStream());
        String[] reply = {String.valueOf(in.readInt()), in.readUTF()};
        in.close();
        return reply;
    }
}
