/*
 * Covers the mailbox, marriage and rankings for amy, with bob as a second account whose requests
 * go straight to the server through Social.send. All tests share one session in name order, so
 * letters pile up from test to test. read and write drive the mailbox and the letter forms by keys
 * and commands, enter aims the map cursor at a city, and matchmaker reaches a service. bobsLetter
 * scans bob's letter list for the id of a given type so that bob can answer it. The marriage tests
 * set both game.coinBalance on the client and Social.yuanbao on the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mailbox, letters, marriage at the matchmaker (月老) and the rankings (英雄殿). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    static GameScreen game;
    static String[] bob;

    @BeforeClass
    public static void start() throws Exception {
        Social.start("amy");
        game = AppConfig.config;
        // bob[0] goes first in bob's requests; bob[1] is what amy types, or looks for in a letter,
        // to name him.
        bob = Social.register("bob");
    }

    /** Opens the mailbox (#) and reads the letter at index, or the last when index is -1. */
    static String read(int index) throws Exception {
        Emulator.press(35);
        Social.idle();
        Emulator.waitFor(29, 2000);
        // -1 picks the last row, the newest letter in the tests below.
        game.friendMenu.cursor = index < 0 ? game.friendNames.length - 1 : index;
        Emulator.press(-5);
        Emulator.press(-5);
        Social.idle();
        return String.join("", game.letterLines);
    }

    /** Writes a letter (key 9): recipient and text in their forms, then 发送; the reply's message. */
    static String write(String to, String text) throws Exception {
        Emulator.press(57);
        Emulator.waitFor(28, 2000);
        // -1 and -2 step between the recipient and text fields, and 5 opens each one for typing.
        Emulator.press(-1);
        Emulator.press(53);
        game.inputField.setString(to);
        // The recipient form is closed with formClearCommand and the text form with
        // formNextCommand; -6 then sends.
        game.commandAction(game.formClearCommand, AppConfig.display.getCurrent());
        Emulator.press(-2);
        Emulator.press(53);
        game.formField.setString(text);
        game.commandAction(game.formNextCommand, AppConfig.display.getCurrent());
        Emulator.press(-6);
        Social.idle();
        return Social.message();
    }

    /** Puts the world map's cursor on the city and presses 5. */
    static void enter(int city) throws Exception {
        // Unlike Fight.enter, the scroll is kept and added, so the city's point is found wherever
        // the map is.
        game.connState = game.scrollX + game.cityXs[city] + 7;
        game.cursorMax = game.scrollY + game.cityYs[city] + 7;
        long end = System.currentTimeMillis() + 2000;
        while (game.cursorIndex != city || !game.cursorOnWall) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Emulator.press(-5);
    }

    /** 快意堂 → 月老 → the service at index. */
    static void matchmaker(int service) throws Exception {
        // City 27, then row 2 of panelGA, then the service's row in chatMenu.
        enter(27);
        game.panelGA.cursor = 2;
        Emulator.press(-5);
        game.chatMenu.cursor = service;
        Emulator.press(-5);
    }

    /** The id of bob's last letter of the given type. */
    static String bobsLetter(int type) throws Exception {
        String[] f = Social.send(19, bob[0]).split(",");
        String id = null;
        // After the first field, the fields come in threes: id, an unread field, type. The last
        // matching letter wins, so with two type-2 letters the later id is returned.
        for (int i = 1; i + 2 < f.length; i += 3) {
            if (f[i + 2].equals(String.valueOf(type))) {
                id = f[i];
            }
        }
        assertNotNull(Arrays.toString(f), id);
        return id;
    }

    @Test
    public void a_mailboxListsReadsAndDeletes() throws Exception {
        String welcome = read(0);
        // Row 0 is the system sender; its letter names the role and has no answer menu.
        assertEquals("\u7cfb\u7edf", game.friendNames[0]);
        assertTrue(welcome, welcome.contains(GameScreen.player.roleName));
        assertNull(game.letterAnswerMenu);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
        Emulator.press(35);
        Social.idle();
        // The second visit deletes the only letter through the menu's second row, so a third visit
        // finds the mailbox empty.
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Social.idle();
        Emulator.waitFor(70, 2000);
        Emulator.press(35);
        Social.idle();
        assertEquals("\u6ca1\u6709\u4fe1\u4ef6", Social.message());
    }

    @Test
    public void b_letterIsSentAndListed() throws Exception {
        assertEquals("\u53d1\u4fe1\u6210\u529f", write(GameScreen.player.roleName, "hello me"));
        assertEquals("hello me", read(-1));
        assertEquals("amy", game.friendNames[game.friendNames.length - 1]);
        Emulator.press(-7);
    }

    @Test
    public void c_letterToAnUnknownNumberFails() throws Exception {
        // No account has this number, so the send fails.
        assertEquals("\u53d1\u4fe1\u5931\u8d25", write("99999999", "lost"));
    }

    @Test
    public void d_yesNoLetterIsAnswered() throws Exception {
        // Bob sends request 24 naming amy; the letter carries his bob[1] and an answer menu, which
        // 5 answers.
        Social.send(24, bob[0], bob[1], GameScreen.player.roleName);
        assertTrue(read(-1).contains(bob[1]));
        assertNotNull(game.letterAnswerMenu);
        Emulator.press(-5);
        Social.idle();
        Emulator.waitFor(70, 2000);
        // Answered: the server has settled it, so it asks no more.
        read(game.friendNames.length - 2);
        assertNull(game.letterAnswerMenu);
        Emulator.press(-7);
    }

    @Test
    public void e_marriageAgreedByThePartnerThenDivorce() throws Exception {
        // Both sides get 4: coinBalance in the game and yuanbao on the server.
        game.coinBalance = 4;
        Social.yuanbao("amy", 4);
        matchmaker(0);
        game.inputField.setString(bob[1]);
        game.commandAction(game.formOkCommand, AppConfig.display.getCurrent());
        Social.idle();
        Emulator.waitFor(70, 2000);
        // bob accepts the type 2 proposal letter with request 50; the server answers 1, and amy
        // then gets the confirming letter.
        assertEquals("1", Social.send(50, bob[0], Integer.parseInt(bobsLetter(2)), 0));
        assertTrue(read(-1).contains("\u7ed3\u4e3a\u592b\u59bb"));
        Emulator.press(-7);

        // Service 1 is the divorce request, and bob accepts its type 6 letter the same way;
        // chatMenu is gone after -7.
        matchmaker(1);
        Social.idle();
        Emulator.press(-7);
        assertNull(game.chatMenu);
        assertEquals("1", Social.send(50, bob[0], Integer.parseInt(bobsLetter(6)), 0));
        assertTrue(read(-1).contains("\u5df2\u7ecf\u79bb\u5a5a"));
        Emulator.press(-7);
    }

    @Test
    public void f_forcedDivorce() throws Exception {
        Social.yuanbao("bob", 3);
        Social.send(24, bob[0], bob[1], GameScreen.player.roleName);
        read(-1);
        Emulator.press(-5);
        Social.idle();
        game.coinBalance = 6;
        Social.yuanbao("amy", 5);
        // Service 2 is paid from a balance of 6 and settles without bob's consent; bob's type 0
        // letter, fetched with request 20, reports it.
        matchmaker(2);
        Social.idle();
        Emulator.press(-7);
        assertTrue(Social.send(20, bob[0], Integer.parseInt(bobsLetter(0))).contains("\u5f3a\u5236\u79bb\u5a5a"));
    }

    @Test
    public void g_tooFewYuanbaoRefused() throws Exception {
        // Each balance is too low for its service (for example 3 where service 0 was paid with 4);
        // every time the refusal message is shown and chatMenu is dropped.
        int[] balance = {3, 1, 5};
        for (int service = 0; service < 3; service++) {
            game.coinBalance = balance[service];
            matchmaker(service);
            assertEquals("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", Social.message());
            assertNull(game.chatMenu);
        }
    }

    @Test
    public void h_rankingsFiveLists() throws Exception {
        // Request 4 puts amy on the lists first; list 1 has no entry for her, so its first row is
        // empty.
        Social.send(4, game.accountKey, 2, 1, GameScreen.selectedServer, 1);
        String[] titles = {"\u5168\u670d\u57ce\u4e3b\u699c", "\u5168\u670d\u6218\u76df\u699c",
            "\u82f1\u96c4\u58f0\u671b\u699c", "\u82f1\u96c4\u7b49\u7ea7\u699c", "\u82f1\u96c4\u8d22\u5bcc\u699c"};
        for (int type = 0; type < 5; type++) {
            enter(26);
            Emulator.waitFor(25, 2000);
            game.heroMenu.cursor = type;
            Emulator.press(-5);
            Social.idle();
            Emulator.waitFor(25, 2000);
            assertEquals(titles[type], game.rankingPanel.detailLines[0]);
            String first = game.rankingPanel.labels[0];
            assertTrue(type + first, type == 1 ? first.isEmpty() : first.startsWith("1 amy "));
            Emulator.press(-7);
            Emulator.waitFor(70, 2000);
        }
    }

    @Test
    public void i_longLetterScrollsDownToItsEndAndBackUp() throws Exception {
        Social.send(22, bob[0], bob[1], GameScreen.player.roleName, "一\n二\n三\n四\n五\n六\n七\n八");
        read(-1);
        assertEquals(8, game.letterLines.length);
        for (int i = 0; i < 20; i++) {
            Emulator.press(-2);
        }
        // eight lines of 20 px in the 125 px window: 35 px to scroll
        assertEquals(-35, game.noticeIndex);
        // One up press moves 5 px back, so the 20 down presses, more than the 7 needed, stop at
        // the end.
        Emulator.press(-1);
        assertEquals(-30, game.noticeIndex);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
    }
}
