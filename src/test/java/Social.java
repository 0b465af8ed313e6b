import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import server.GameServer;

/**
 * For MailTest and ChatTest: the stand-in server in-process, a role that entered the world and
 * registered on it through the program, and a second player who speaks the request protocol
 * directly, as another phone would.
 */
final class Social {
    static GameServer server;

    private Social() {
    }

    /** Starts the server and the MIDlet; the role enters the world and registers (注册登陆). */
    static void start(String role) throws Exception {
        server = new GameServer(0);
        Emulator.start("127.0.0.1:" + server.port());
        Emulator.waitFor(104, 30000);
        Emulator.press(-5);
        Emulator.waitFor(36, 2000);
        RolesTest.create(role);
        AppConfig.config.loadSlotMenu.cursor = 1;
        Emulator.press(-5);
        Emulator.waitFor(50, 2000);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(70, 30000);
        Emulator.press(-6);
        Emulator.waitFor(18, 2000);
        AppConfig.config.bottomMenu.cursor = 2;
        Emulator.press(-5);
        idle();
        if ("0".equals(AppConfig.config.currentName2)) {
            throw new AssertionError("not registered");
        }
    }

    /** Waits until no request is pending. */
    static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.gameState == 127 || GameScreen.busy) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply");
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** The lines of the message box shown (state 14), which key 5 then closes. */
    static String message() throws InterruptedException {
        Emulator.waitFor(14, 2000);
        String text = String.join("", AppConfig.config.messageBox.labels);
        Emulator.press(-5);
        return text;
    }

    /** One request of another player: "int:N" and "byte:N" fields, any other is a string. */
    static String send(int id, String key, String... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(id);
        out.writeUTF(key);
        for (String f : fields) {
            if (f.startsWith("int:")) {
                out.writeInt(Integer.parseInt(f.substring(4)));
            } else if (f.startsWith("byte:")) {
                out.writeByte(Integer.parseInt(f.substring(5)));
            } else {
                out.writeUTF(f);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(bytes.toByteArray());
        DataInputStream in = new DataInputStream(c.getInputStream());
        int code = in.readInt();
        String text = in.readUTF();
        return code == id ? text : "refused " + text;
    }

    /** Registers another player; its account key and war number. */
    static String[] register(String name) throws Exception {
        return send(1, name, "int:1").split(",");
    }

    /** Sets the server-side 元宝 balance of an account: a precondition the SMS top-up would give. */
    static void yuanbao(String name, int amount) throws Exception {
        Field accounts = GameServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        for (Object a : (List<?>) accounts.get(server)) {
            Field n = a.getClass().getDeclaredField("name");
            n.setAccessible(true);
            if (name.equals(n.get(a))) {
                Field y = a.getClass().getDeclaredField("yuanbao");
                y.setAccessible(true);
                y.setInt(a, amount);
            }
        }
    }
}
