/*
 * Tests the alliance features with two players on one shared server. One player is driven through
 * the emulator's keys and forms, and the other, kai, only through direct requests made by peer.
 * Tests run in name order and pass state along: the alliance created in d is managed in e to g,
 * and the city won in i takes kai's fee in j. choose, leiZhentian, manage and row reach menus by
 * moving the cursor and pressing FIRE. form types into a field and triggers its OK command. reply
 * and dismiss wait for the game to settle, and yuanbao sets coin balances inside the server by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alliances at 快意堂's 雷震天 (join, create, quit, manage), the player's own city (mines, the lord's
 * message, attack) and the alliance war on 麒麟 (booking an attack, the war result, the leader's
 * message). A second player, kai, speaks to the same stand-in server as another phone would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AllianceTest {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;
    static server.GameServer server;
    static GameScreen g;
    static String kai, kaiNo;

    @BeforeClass
    public static void start() throws Exception {
        Social.start("lu");
        // Request 1 registers the second account. Its reply is "key,number", which is split into
        // kai and kaiNo.
        server = Social.server;
        g = AppConfig.config;
        String[] account = peer(1, "kai", 2).split(",");
        kai = account[0];
        kaiNo = account[1];
        // The starter cities are taken (their hints seen), so * refreshes the cities.
        g.musicFlag = 3;
        g.storedSetting = 1;
        g.cityFlags[0] = 2;
        g.cityFlags[1] = 2;
    }

    @AfterClass
    public static void stop() {
        // The one server shared by every test is stopped only after the last of them.
        server.stop();
    }

    /** A request from kai's phone (or, with a key, any account's): its reply, "!" + text when refused. */
    static String peer(int id, String key, Object... fields) throws Exception {
        String[] reply = ShopPeer.post(server.port(), id, key, fields);
        // A reply whose status is "0" becomes "!" plus its text, so refusals can be asserted as
        // strings such as "!没有权限".
        return "0".equals(reply[0]) ? "!" + reply[1] : reply[1];
    }

    /**
     * Precondition: every account holds n 元宝. They come only by paid SMS, which the stand-in has
     * no part in, so the test sets them in its own server.
     */
    static void yuanbao(int n) throws Exception {
        // accounts is private in the server, so it is read by reflection. Every account in it,
        // both players included, gets the same balance.
        Field accounts = server.GameServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        for (Object a : (List<?>) accounts.get(server)) {
            Field f = a.getClass().getDeclaredField("yuanbao");
            f.setAccessible(true);
            f.setInt(a, n);
        }
    }

    /** Waits out the request the last key or command sent, then for the given state. */
    static void reply(int state) throws Exception {
        // Allows 10 s, enough for a server round trip before the state is reached.
        Emulator.waitFor(state, 10000);
    }

    /** * on the world map: reply 3 brings the player's 元宝, alliance and the region's cities. */
    static void refresh() throws Exception {
        Emulator.press(Canvas.KEY_STAR);
        reply(70);
    }

    /** The cursor on the city, and FIRE. */
    static void choose(int city) throws Exception {
        // Same way of placing the cursor as in AccountTest.restore. The loop fails after 2 s, and
        // its message includes gameState.
        g.connState = g.scrollX + g.cityXs[city] + 7;
        g.cursorMax = g.scrollY + g.cityYs[city] + 7;
        long end = System.currentTimeMillis() + 2000;
        while (!g.cursorOnWall || g.cursorIndex != city) {
            assertTrue("cursor on city " + city + ", state " + GameScreen.gameState, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Emulator.press(FIRE);
    }

    /** 快意堂 → 雷震天 → the given entry (加入战盟, 建立战盟, 退出战盟, 管理战盟). */
    static void leiZhentian(int entry) throws Exception {
        choose(27);
        // The first FIRE, inside choose, opens the city, and this second FIRE picks its first
        // entry, whose menu then takes the row.
        Emulator.press(FIRE);
        row(g.allianceMenu, entry);
    }

    /** 管理战盟 → the given entry of 战盟管理. */
    static void manage(int entry) throws Exception {
        leiZhentian(3);
        // The alliance administration panel appears after state 32, so the row is chosen only once
        // that state is reached.
        Emulator.waitFor(32, 2000);
        row(g.guildAdminPanel, entry);
    }

    /** Moves the menu's cursor down to the row and chooses it. */
    static void row(ItemGrid menu, int index) throws Exception {
        // At most 10 presses. The assert then fails if the row was never reached, for example an
        // index past the menu's end, or -1 from a failed indexOf.
        for (int i = 0; i < 10 && menu.selectedIndex() != index; i++) {
            Emulator.press(DOWN);
        }
        assertEquals(index, menu.selectedIndex());
        Emulator.press(FIRE);
    }

    /** The message box's text. */
    static String message() {
        // With no message box this returns "", so a contains check fails with a readable message
        // instead of throwing.
        return g.messageBox == null ? "" : String.join("", g.messageBox.labels);
    }

    /** Closes the message the way the player does, with FIRE. */
    static void dismiss(String text) throws Exception {
        // Waits for state 14 before reading the text, since a message may follow a server reply.
        Emulator.waitFor(14, 10000);
        assertTrue(message(), message().contains(text));
        Emulator.press(FIRE);
        Emulator.waitFor(70, 2000);
    }

    /** Types into the form's field and presses the form's own OK command, as the phone delivers it. */
    static void form(TextField field, String text) throws Exception {
        field.setString(text);
        Displayable form = AppConfig.display.getCurrent();
        // The display changes screens in its own thread: the form holding the field is awaited.
        for (int i = 0; i < 100 && !(form instanceof Form && ((Form) form).get(0) == field); i++) {
            Thread.sleep(20);
            form = AppConfig.display.getCurrent();
        }
        // getCommands is not public, so reflection reads the form's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                // The first OK command found is dispatched to the game's commandAction, the
                // handler the form's commands reach on the phone.
                g.commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError("no OK command on " + form.getTitle());
    }

    @Test
    public void a_quitWithoutAllianceIsRefused() throws Exception {
        leiZhentian(2);
        dismiss("没有加入战盟");
    }

    @Test
    public void b_joinAlliance() throws Exception {
        // Two coins each: enough to join but, as d shows, not enough to create an alliance.
        yuanbao(2);
        // Request 30 makes kai's alliance Wolves, with the intro howl. Its reply ends in the
        // alliance's name.
        assertTrue(peer(30, kai, "Wolves", "howl").endsWith(",Wolves"));
        leiZhentian(0);
        reply(32);
        assertEquals("[Wolves]", Arrays.toString(g.guildListPanel.labels));
        Emulator.press(FIRE);
        // Row 0 of the row menu shows the alliance's details, which are checked next. Row 1,
        // further down, joins.
        row(g.guildRowMenu, 0);
        reply(32);
        assertEquals("Wolves", g.guildName);
        assertEquals("kai", g.guildLeader);
        Emulator.press(FIRE);
        Emulator.waitFor(70, 2000);
        leiZhentian(0);
        reply(32);
        Emulator.press(FIRE);
        row(g.guildRowMenu, 1);
        reply(70);
        // Request 36 lists kai's members. The commas around lu keep a longer name that merely
        // contains lu from matching.
        assertTrue(peer(36, kai), peer(36, kai).contains(",lu,"));
        // A second join is refused by the server: the list stays open.
        leiZhentian(0);
        reply(32);
        Emulator.press(FIRE);
        row(g.guildRowMenu, 1);
        reply(32);
        // After the refused join the list panel is still set, so BACK is needed to leave it.
        assertTrue(g.guildListPanel != null);
        Emulator.press(BACK);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void c_quitAlliance() throws Exception {
        refresh();
        // Only a refresh brings the membership that the join made into myGuildTag.
        assertEquals("Wolves", g.myGuildTag);
        leiZhentian(2);
        reply(70);
        // Quitting clears myGuildName on the phone, and request 36 confirms it on the server.
        assertEquals("", g.myGuildName);
        assertTrue(peer(36, kai), !peer(36, kai).contains(",lu,"));
    }

    @Test
    public void d_createAlliance() throws Exception {
        refresh();
        assertEquals(2, g.coinBalance);
        leiZhentian(1);
        // With 2 coins creating is refused, and after yuanbao(3) and a refresh the same entry goes
        // through.
        dismiss("元宝数量不足");
        yuanbao(3);
        refresh();
        leiZhentian(1);
        // The intro is set directly, and only the name field goes through form, which triggers OK.
        g.passwordField.setString("we roar");
        // A name with a comma is refused, and the form stays open with userField still set.
        form(g.userField, "a,b");
        assertTrue("a marked name keeps the form", g.userField != null);
        form(g.userField, "Tigers");
        reply(70);
        assertEquals("Tigers", g.myGuildTag);
        assertEquals(3, g.myGuildRank);
        // Request 31 lists alliances as tag, then the value held in myGuildName. Later requests
        // pass that value to name the alliance.
        assertTrue(peer(31, kai).contains("Tigers," + g.myGuildName + ","));
    }

    @Test
    public void e_manageNoticeAndIntro() throws Exception {
        manage(0);
        // A new alliance has no notice until entry 6 writes one. Reading entry 0 again shows the
        // text stored.
        dismiss("本盟暂无公告");
        manage(6);
        form(g.priceField, "meet at noon");
        reply(70);
        manage(0);
        dismiss("meet at noon");
        manage(5);
        form(g.passwordField, "brave");
        reply(70);
        // Entry 5 sets the intro, which request 33 gives back at the end of its reply.
        assertTrue(peer(33, kai, g.myGuildName).endsWith(" brave"));
    }

    @Test
    public void f_manageMembers() throws Exception {
        String tigers = g.myGuildName;
        // kai first sends request 32, then request 34 to join Tigers, and both are answered "1".
        // The member list below finds kai under the label "kai 射手".
        assertEquals("1", peer(32, kai));
        assertEquals("1", peer(34, kai, tigers));
        int[] rows = {1, 2, 0};
        // Traced outcomes: after row 1, kai's notice request 47 is accepted. After row 2 it is
        // refused for lack of rights. After row 0, kai is no longer a member.
        String[] after = {"1", "!没有权限", "!你还没有加入战盟"};
        for (int i = 0; i < rows.length; i++) {
            manage(1);
            reply(32);
            // indexOf gives -1 if kai is missing, and row then fails its assert.
            int index = Arrays.asList(g.guildMenuPanel.labels).indexOf("kai 射手");
            row(g.guildMenuPanel, index);
            row(g.memberActionMenu, rows[i]);
            reply(70);
            assertEquals(after[i], peer(47, kai, "kai's notice"));
        }
    }

    @Test
    public void g_manageMailAndUpgrade() throws Exception {
        manage(4);
        form(g.guildField, "gather");
        reply(70);
        // Entry 4's mail reaches the player's own inbox, as shown by request 19 for the player's
        // key.
        assertTrue(peer(19, g.accountKey, 1).contains(",Tigers,"));
        g.gold = 99999;
        manage(7);
        // The upgrade costs exactly 100000: 99999 is refused, and 100000 is accepted and leaves 0.
        dismiss("金钱不足，需要100000");
        g.gold = 100000;
        manage(7);
        reply(70);
        assertEquals(0, g.gold);
        // After the upgrade, request 33 reports the alliance at 等级2.
        assertTrue(peer(33, kai, g.myGuildName).contains("等级2"));
    }

    @Test
    public void h_ownCity() throws Exception {
        // The player holds city 2 (taking it is the battle's job).
        assertEquals("1", peer(4, g.accountKey, 2, 1, 1, 1));
        refresh();
        // After the refresh, the city the server assigned shows flag 2 on the phone.
        assertEquals(2, g.cityFlags[2]);
        yuanbao(0);
        choose(2);
        row(g.ownerCityMenu, 1);
        // Row 1 of the owner's menu needs a coin: with 0 it is refused, and with 1 it goes
        // through.
        dismiss("元宝数量不足");
        yuanbao(1);
        choose(2);
        row(g.ownerCityMenu, 1);
        reply(70);
        choose(2);
        row(g.ownerCityMenu, 2);
        form(g.accountField, "keep out");
        reply(70);
        refresh();
        // After the refresh, row 1 leaves the city's cellKinds entry at 1, and row 2's text is
        // stored in cityMessages.
        assertEquals(1, g.cellKinds[2]);
        assertEquals("keep out", g.cityMessages[2]);
        choose(2);
        row(g.ownerCityMenu, 0);
        // Row 0 starts a battle in the player's own city. State 11 is allowed 30 s because it
        // waits on the server.
        Emulator.waitFor(11, 30000);
        assertEquals(2, g.currentCity);
        // All 11 cellStates entries must be 0 when the owner attacks their own city.
        assertEquals("the owner's own mines lie still", "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
                Arrays.toString(g.cellStates));
        win();
    }

    /** The city's foes are beaten: the battle ends in victory and its result goes to the server. */
    static void win() throws Exception {
        // Holds the list's lock while swapping its contents, so code that locks the same list
        // never sees it half-emptied.
        synchronized (GameScreen.actorList) {
            GameScreen.actorList.removeAllElements();
            GameScreen.actorList.addElement(GameScreen.player);
        }
        // State 60 comes first, then reply(70) waits for the result to be uploaded.
        Emulator.waitFor(60, 5000);
        reply(70);
    }

    @Test
    public void i_allianceWar() throws Exception {
        // 保存退出 and back in on the 麒麟 (alliance war) server.
        Emulator.press(LEFT_SOFT);
        // Row 6 of the bottom menu saves and exits. State 104 is allowed 10 s for the upload.
        row(g.bottomMenu, 6);
        Emulator.waitFor(104, 10000);
        Emulator.press(FIRE);
        Emulator.waitFor(36, 2000);
        // The load slot is set directly rather than moved to by key.
        g.loadSlotMenu.cursor = 1;
        Emulator.press(FIRE);
        Emulator.waitFor(50, 2000);
        Emulator.press(FIRE);
        // Row 4 of the chat dialog picks server 4, which is checked below through selectedServer.
        row(g.chatDialog, 4);
        Emulator.waitFor(70, 30000);
        assertEquals(4, GameScreen.selectedServer);
        refresh();
        choose(3);
        // Before the win, a city the alliance does not hold offers only attack and booking.
        assertEquals("[攻城, 预定攻城]", Arrays.toString(g.allianceCityMenu.labels));
        row(g.allianceCityMenu, 1);
        form(g.chatField, "30");
        // Booking with "30" is refused, and "20" is accepted.
        dismiss("发布失败");
        choose(3);
        row(g.allianceCityMenu, 1);
        form(g.chatField, "20");
        dismiss("发布成功");
        choose(3);
        row(g.allianceCityMenu, 0);
        Emulator.waitFor(11, 30000);
        win();
        refresh();
        // After the win and a refresh, city 3's owner is the alliance's value from myGuildName.
        assertEquals(g.myGuildName, g.cityOwnerIds[3]);
        choose(3);
        // Once the city is held, the menu offers mines and a message in place of booking.
        assertEquals("[攻城, 埋雷, 留言]", Arrays.toString(g.allianceCityMenu.labels));
        row(g.allianceCityMenu, 2);
        form(g.accountField, "ours");
        reply(70);
        refresh();
        assertEquals("ours", g.cityMessages[3]);
    }

    @Test
    public void j_shareMoneyAndItems() throws Exception {
        // kai pays city 3's fee to Tigers, which holds it, and joins.
        assertEquals("30", peer(15, kai, 3, 4, 1));
        peer(17, kai);
        // Request 17, then a join, make kai a member, so kai appears in the member list used
        // below.
        assertEquals("1", peer(34, kai, g.myGuildName));
        manage(2);
        reply(32);
        // The 30 from kai's fee is the alliance's whole balance.
        assertEquals(30, g.guildMoney);
        int index = Arrays.asList(g.guildMenuPanel.labels).indexOf("kai 射手");
        // Both amounts are given to kai. 500 is more than the 30 held and leaves it alone, while
        // 12 is paid out, so the balance goes from 30 to 18.
        String[] amounts = {"500", "12"};
        for (int i = 0; i < amounts.length; i++) {
            row(g.guildMenuPanel, index);
            form(g.introField, amounts[i]);
            reply(32);
        }
        assertEquals(18, g.guildMoney);
        Emulator.press(BACK);
        Emulator.waitFor(70, 2000);
        manage(3);
        reply(32);
        // The warehouse's first item has icon 204. It is given to kai by war number, and request
        // 13 then shows 204 among kai's items.
        assertEquals(204, g.warehouseIcons[0]);
        Emulator.press(FIRE);
        form(g.inputField, kaiNo);
        reply(32);
        assertTrue(peer(13, kai, 1).contains(",204,"));
    }
}
