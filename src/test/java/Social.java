/*
 * Gives MailTest, ChatTest and ShopsTest one shared setup and a few helpers. start brings up the
 * server and a role and registers it. idle and message wait on the game between steps, while send,
 * register and yuanbao act as or on other players. server is static, so every helper called after
 * start addresses the same server.
 */
import java.lang.reflect.Field;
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
        // -6, then row 2 of bottomMenu, is 注册登陆. idle waits for the reply, and an accountKey still
        // "0" means the role did not register.
        server = Emulator.newRole(role);
        Emulator.enter(1, 1);
        Emulator.press(-6);
        Emulator.waitFor(18, 2000);
        AppConfig.config.bottomMenu.cursor = 2;
        Emulator.press(-5);
        idle();
        if ("0".equals(AppConfig.config.accountKey)) {
            throw new AssertionError("not registered");
        }
    }

    /** Waits until no request is pending. */
    static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // State 127 or busy counts as a request in flight. After 10 seconds the wait fails, and
        // once it ends a further 100 ms pass before returning.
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
        // Labels are joined with no separator, so callers can match text that spans lines.
        String text = String.join("", AppConfig.config.messageBox.labels);
        Emulator.press(-5);
        return text;
    }

    /** One request of another player (Integer or String fields); "refused " + text when refused. */
    static String send(int id, String key, Object... fields) throws Exception {
        String[] reply = ShopPeer.post(server.port(), id, key, fields);
        // A reply code equal to the request id is success. Anything else comes back prefixed
        // "refused ", so callers can tell with startsWith.
        return reply[0].equals(String.valueOf(id)) ? reply[1] : "refused " + reply[1];
    }

    /** Registers another player; its account key and war number. */
    static String[] register(String name) throws Exception {
        // Registers with class 1, where ShopPeer uses 3. The reply "key,warNo" splits into the
        // two.
        return send(1, name, 1).split(",");
    }

    /** Sets the server-side 元宝 balance of an account: a precondition the SMS top-up would give. */
    static void yuanbao(String name, int amount) throws Exception {
        // Walks the private accounts list by reflection and sets yuanbao on every account with
        // this name. If no account matches, nothing changes.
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
