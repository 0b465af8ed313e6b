/*
 * Drives the chat room through one shared emulator session, with the tests run in name order so
 * each one starts where the previous one left the room. start logs amy in and registers bob, whose
 * requests go straight to the server through Social.send. room() waits for the room's first update
 * and for its answer before reading lines(), and say() types into the TextBox the game shows. The
 * last test leaves, after which chatRoom is null again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chat room (key 0): entered after the warning, messages sent and seen, friends, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static GameScreen game;
    static String[] bob;

    @BeforeClass
    public static void start() throws Exception {
        Social.start("amy");
        game = AppConfig.config;
        bob = Social.register("bob");
        Social.send(52, bob[0]);
    }

    /** The room's lines as shown, once the request in flight has been answered. */
    static String room() throws Exception {
        // lastUpdate stays 0 until the room has had its first answer; this poll has no time limit,
        // so a room that never updates hangs the test.
        while (game.chatRoom.lastUpdate == 0) {
            Thread.sleep(20);
        }
        Social.idle();
        // State 21 must be reached within 2 s before the lines are read.
        Emulator.waitFor(21, 2000);
        return game.chatRoom.lines().toString();
    }

    /** 5 opens the TextBox; the text is sent with its 发送 command. */
    static void say(String text) throws Exception {
        Emulator.press(53);
        TextBox box = (TextBox) AppConfig.display.getCurrent();
        box.setString(text);
        game.chatRoom.commandAction(game.chatRoom.sendCommand, box);
    }

    @Test
    public void a_entersAfterTheWarning() throws Exception {
        // On the first visit the warning's other row is chosen, which returns to the map (state
        // 70) with no room. The second visit accepts with the default row and enters an empty
        // room.
        Emulator.press(48);
        Emulator.waitFor(20, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);
        assertNull(game.chatRoom);
        Emulator.press(48);
        Emulator.press(-5);
        Social.idle();
        assertEquals("[]", room());
    }

    @Test
    public void b_sentMessageShowsInTheRoom() throws Exception {
        // Text of spaces only is never sent, so counter stays 0.
        say("  ");
        assertEquals(0, game.chatRoom.counter);
        say("hello room");
        Social.idle();
        String room = room();
        assertTrue(room, room.contains("amy: hello room"));
    }

    @Test
    public void c_refreshShowsOthersMessages() throws Exception {
        // Bob posts to the room directly on the server; key 1 then refreshes amy's view.
        Social.send(53, bob[0], 0, 1, 0, 0, 0, "hi from bob");
        Emulator.press(49);
        String room = room();
        assertTrue(room, room.contains("bob: hi from bob"));
    }

    @Test
    public void d_friendListChoosesTheRecipient() throws Exception {
        Emulator.press(51);
        room();
        assertTrue(game.chatRoom.listReady);
        // Row 0 of the friend list is a fixed entry, and the players follow it.
        assertEquals("\u6240\u6709\u4eba", game.chatRoom.friendNames[0]);
        assertEquals("bob", game.chatRoom.friendNames[1]);
        // Moving down picks bob, so the next message is private: amy sees it with a prefix, and
        // bob can fetch it with request 54.
        Emulator.press(-2);
        say("just you");
        Social.idle();
        String room = room();
        assertTrue(room, room.contains("amy: (\u79c1)just you"));
        assertTrue(Social.send(54, bob[0], 0).contains("(\u79c1)just you"));
    }

    @Test
    public void e_linesOfPlayersWhoLeftStay() throws Exception {
        // After bob leaves with request 55, his earlier line must survive three more refreshes.
        Social.send(55, bob[0]);
        for (int i = 0; i < 3; i++) {
            say("message " + i);
            Social.idle();
            String room = room();
            assertTrue(room, room.contains("bob: hi from bob"));
        }
    }

    @Test
    public void f_leaves() throws Exception {
        Emulator.press(-7);
        Social.idle();
        Emulator.waitFor(70, 2000);
        // Leaving drops the room: chatRoom is null once the map is back.
        assertNull(game.chatRoom);
    }
}
