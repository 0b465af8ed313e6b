/*
 * Tests the forum screens reached from the system menu against a local GameServer, in name order
 * so that earlier posts appear on later pages. open walks the menu to an entry; message and page
 * wait for the game's result, either in its message box or on the Form it puts on the display.
 * command delivers LCDUI commands as the emulator would, and back returns to the map. The last
 * tests point the static GameScreen.serverUrl at a closed port or at a small socket server, and
 * always restore it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player forum (玩家论坛) of the system menu: notices, pages, highlights and posting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest {
    /**
     * Rows of the forum menu, in the order open steps through them with -2.
     */
    static final int NOTICE = 0, FORUM = 1, POST = 2, HIGHLIGHTS = 3;
    static server.GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.newRole("kai");
        Emulator.enter(1, 0);
    }

    /** System menu → 玩家论坛 → the given entry. */
    static void open(int entry) throws Exception {
        Emulator.press(-6);
        Emulator.waitFor(18, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(37, 2000);
        for (int i = 0; i < entry; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /** Waits until the game shows a message holding the text, and it stays; then lets it close. */
    static void message(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Fails after 5 s if the text never appears in the box.
        while (!shown().contains(text)) {
            assertTrue("message " + text + ", shown " + shown(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A second look 150 ms later catches a message that is replaced right after being shown.
        // The box is then left to close on its own, with no key, back to state 70 within 8 s.
        Thread.sleep(150);
        assertTrue("message " + text + " stays", shown().contains(text));
        Emulator.waitFor(70, 8000);
    }

    static String shown() {
        ItemGrid box = AppConfig.config.messageBox;
        // Only state 14 counts as a message on screen; any other state, or no box, gives "", so
        // contains fails.
        return GameScreen.gameState == 14 && box != null ? String.join("", box.labels) : "";
    }

    /** Waits for the forum page form that replaces the one shown (if any) and gives its text. */
    static String page(Displayable shown) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Also waits while a dialog is open and while the previous form is still current, so the
        // text comes from the new page; page(null) accepts the first Form.
        while (!(AppConfig.display.getCurrent() instanceof Form) || AppConfig.display.getCurrent() == shown
                || AppConfig.config.dialog != null) {
            assertTrue("no page", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Form form = (Form) AppConfig.display.getCurrent();
        // The title, a colon, then every item's text joined without separators; every item is cast
        // to StringItem.
        StringBuilder text = new StringBuilder(form.getTitle()).append(':');
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** The form's command, as the emulator delivers it; gives the form it was given on. */
    static Displayable command(javax.microedition.lcdui.Command command) {
        Displayable form = AppConfig.display.getCurrent();
        AppConfig.config.commandAction(command, form);
        return form;
    }

    /** 返回: the game screen is shown again on the world map. */
    static void back() throws Exception {
        command(AppConfig.config.forumBackCommand);
        Emulator.waitFor(70, 2000);
        // Both the state and the display must switch; this loop waits until the canvas is current
        // again.
        long end = System.currentTimeMillis() + 2000;
        while (AppConfig.display.getCurrent() != AppConfig.config) {
            assertTrue("still on the form", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A server on this machine that gives every request the same HTTP answer. */
    static ServerSocket answering(final String answer) throws Exception {
        // Backlog of 5, bound to loopback only; port 0 picks a free port.
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    // The loop runs until accept throws, which happens once the test closes the
                    // socket.
                    while (true) {
                        Socket s = socket.accept();
                        // A single read of up to 4 KB takes in the request without parsing it. The
                        // answer is then written whole and the socket closed, so a reply without
                        // Content-Length ends at the close.
                        s.getInputStream().read(new byte[4096]);
                        OutputStream out = s.getOutputStream();
                        out.write(answer.getBytes("UTF-8"));
                        s.close();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }.start();
        return socket;
    }

    static void post(String text) {
        AppConfig.config.postField.setString(text);
        command(AppConfig.config.sendCommand);
    }

    @Test
    public void a_noticeIsShown() throws Exception {
        open(NOTICE);
        message("江湖告示");
    }

    @Test
    public void b_postIsSentAndListed() throws Exception {
        open(POST);
        // Mixing &, + and % with Chinese text shows that these characters reach the list
        // unchanged.
        post("初来乍到 1+1=2 & 50%");
        message("消息发送成功！");
        open(FORUM);
        String page = page(null);
        assertTrue(page, page.contains("kai\n初来乍到 1+1=2 & 50%\n"));
        back();
    }

    @Test
    public void c_forumPagesTurnBothWays() throws Exception {
        // Five more posts, numbered 2 to 6, push the first post off page 1: post 6 leads the page
        // and the first post moves to page 2.
        for (int i = 2; i <= 6; i++) {
            open(POST);
            post("post " + i);
            message("消息发送成功！");
        }
        open(FORUM);
        String first = page(null);
        assertTrue(first, first.startsWith("游戏论坛:kai\npost 6\n") && !first.contains("初来乍到"));
        // command returns the form it was sent on, so page waits for a different form.
        assertTrue(page(command(AppConfig.config.nextPageCommand)).contains("初来乍到"));
        back();
        // opened again, the forum starts at page 1 and 下一页 is page 2
        open(FORUM);
        assertEquals(first, page(null));
        assertTrue(page(command(AppConfig.config.nextPageCommand)).contains("初来乍到"));
        assertEquals(first, page(command(AppConfig.config.prevPageCommand)));
        back();
    }

    @Test
    public void d_highlightsAreTheirOwnList() throws Exception {
        open(HIGHLIGHTS);
        String highlights = page(null);
        // The highlights list shares no posts with the forum and shows its empty-list text.
        assertTrue(highlights, highlights.contains("没有更多留言") && !highlights.contains("post"));
        back();
    }

    @Test
    public void e_emptyPostIsRefused() throws Exception {
        open(POST);
        post("   ");
        long end = System.currentTimeMillis() + 2000;
        while (!(AppConfig.display.getCurrent() instanceof Alert)) {
            assertTrue("no warning", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals("请将内容填写完整！", ((Alert) AppConfig.display.getCurrent()).getString());
        // The refusal comes as an Alert, and nothing is sent: the dialog's url stays null.
        assertEquals("nothing sent", null, AppConfig.config.dialog.url);
        back();
    }

    @Test
    public void f_failedConnectionIsReported() throws Exception {
        String url = GameScreen.serverUrl;
        // A port is taken and released at once so that connecting to it fails; serverUrl is
        // restored even when the test fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        GameScreen.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/jhxq/RC?";
        closed.close();
        try {
            open(NOTICE);
            message("连接失败，请重试！");
        } finally {
            GameScreen.serverUrl = url;
        }
    }

    @Test
    public void g_oldVersionIsToldToUpdate() throws Exception {
        // Content-Length 7 covers the newline and the six digits. With this body, the notice, a
        // post and the forum page all end in the update message.
        ServerSocket old = answering("HTTP/1.0 200 OK\r\nContent-Length: 7\r\n\r\n\n999999");
        String url = GameScreen.serverUrl;
        GameScreen.serverUrl = "http://127.0.0.1:" + old.getLocalPort() + "/jhxq/RC?";
        try {
            open(NOTICE);
            message("请更新版本");
            open(POST);
            post("hi");
            message("请更新版本");
            open(FORUM);
            message("请更新版本");
        } finally {
            GameScreen.serverUrl = url;
            old.close();
        }
    }

    @Test
    public void h_replyWithoutLengthIsReadWhole() throws Exception {
        // 7 bytes are the newline plus two 3-byte characters, and the result comes back without
        // the newline; a zero length gives "".
        assertEquals("告示", GameScreen.decodeUtf8("\n告示".getBytes("UTF-8"), 0, 7));
        assertEquals("", GameScreen.decodeUtf8(new byte[0], 0, 0));
        StringBuilder notice = new StringBuilder();
        // 150 numbered pieces make a body of over a kilobyte. Its last two pieces must appear, so
        // a reply without a length has to be read to its end.
        for (int i = 0; i < 150; i++) {
            notice.append("告示").append(i);
        }
        ServerSocket plain = answering("HTTP/1.0 200 OK\r\n\r\n\n" + notice);
        String url = GameScreen.serverUrl;
        GameScreen.serverUrl = "http://127.0.0.1:" + plain.getLocalPort() + "/jhxq/RC?";
        try {
            open(NOTICE);
            message("告示148告示149");
        } finally {
            GameScreen.serverUrl = url;
            plain.close();
        }
    }
}
