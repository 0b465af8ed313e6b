/*
 * Sends one request packet as an HTTP POST on a background thread and keeps the reply for polling.
 * The caller calls start, then send, then polls getData and hasFailed until one of them gives an
 * answer, and finally calls release. The static server setting overrides the URL for every
 * instance. Otherwise mode picks between a gateway URL, with the real address in a header, and a
 * direct URL to the address.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The connection to the game server. It carries one request packet, POSTed over HTTP, and brings
 * back one reply packet. Mode 0 goes through the cmwap gateway with the server named in
 * X-Online-Host; mode 1 goes to the server directly (cmnet). When the setting {@link #server} is
 * given, both modes go to that host:port instead.
 */
public class ServerConnection implements Runnable {
    /** host:port of the game server from the JAD, or null for the addresses the code names. */
    static String server;

    /**
     * Any value other than 0 gives the direct URL.
     */
    int mode;
    private final String address;
    /** Tenths of a second to wait for the reply before the request counts as failed. */
    private final int waitLimit;
    private long startTime;
    private byte[] request;
    private byte[] data;
    private boolean failed;
    private HttpConnection connection;

    public ServerConnection(String address, int waitLimit) {
        this.address = address;
        this.waitLimit = waitLimit;
    }

    public void start() {
        // This starts the clock that hasFailed measures against. If start is never called,
        // startTime stays 0, and hasFailed is true as soon as it is polled with no reply.
        startTime = System.currentTimeMillis();
    }

    public boolean send(byte[] packet) throws Exception {
        request = packet;
        // Each call starts a new thread that reads the shared fields request, data, failed and
        // connection.
        new Thread(this).start();
        return true;
    }

    public void run() {
        InputStream in = null;
        try {
            String url;
            if (server != null) {
                url = "http://" + server + "/";
            } else if (mode == 0) {
                url = "http://10.0.0.172:80/";
            } else {
                url = "http://" + address + "/";
            }
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            // The header is sent only on the gateway route, where the URL itself does not name the
            // game server.
            if (server == null && mode == 0) {
                connection.setRequestProperty("X-Online-Host", address);
            }
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(request);
            out.close();
            // Any status other than 200 counts as failure, and the body is not read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                failed = true;
                return;
            }
            in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int value;
            // The reply is read one byte at a time until the end of the stream. data is set only
            // after all of it has arrived, so getData never gives a partial reply.
            while ((value = in.read()) != -1) {
                reply.write(value);
            }
            data = reply.toByteArray();
        } catch (Exception e) {
            failed = true;
        } finally {
            // Only the input stream is closed here, and the connection stays open until release.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** The reply, or null while it has not arrived. */
    public byte[] getData() {
        return data;
    }

    /** True once the request has failed or has waited too long for its reply. */
    public boolean hasFailed() {
        return data == null
                && (failed || System.currentTimeMillis() - startTime > waitLimit * 100L);
    }

    public void release() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        // The field is cleared even if close throws, so a second release does nothing.
        connection = null;
    }
}
