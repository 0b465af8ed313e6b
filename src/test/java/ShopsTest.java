/*
 * Runs shop and trade flows in a fixed order against an in-process server. Setup registers cat
 * through Social and a second player, dan, through ShopPeer. Each test then drives menus by key
 * presses and checks bag slots, messages or the peer's mail. Methods run in name order because
 * state carries over: e recharges the 元宝 the hermit spends, and g's warehouse list holds what
 * earlier tests bought. visit, hermit, recharge and trade wrap the key sequences that reach each
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Direct trade (key 7), tasks, the hermit, the blacksmith and the online warehouse (key 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopsTest {
    static server.GameServer server;
    static GameScreen game;
    static ShopPeer peer;

    @BeforeClass
    public static void start() throws Exception {
        Social.start("cat");
        server = Social.server;
        game = AppConfig.config;
        // dan is the trade partner. Its war number is the target in test a, and its key reads the
        // mail the trade sends.
        peer = new ShopPeer(server.port(), "dan");
        // Both starter cities taken: key * then refreshes the cities and the 元宝 count (request 3).
        game.cityFlags[0] = 2;
        game.cityFlags[1] = 2;
        // Setting the flags brings two message boxes. Each is awaited and closed with -5 before
        // state 70 is expected.
        for (int hint = 0; hint < 2; hint++) {
            Emulator.waitFor(14, 5000);
            Emulator.press(-5);
        }
        Emulator.waitFor(70, 2000);
    }

    /** 快意堂 (city 27) under the cursor, opened, and the person in the given row chosen. */
    static void visit(int person) throws Exception {
        // Resets the scroll and sets connState and cursorMax, then polls every 20 ms for up to 2
        // seconds until the game reports city 27 under the cursor. It goes on after the limit even
        // if that never happens.
        game.scrollX = 0;
        game.scrollY = 0;
        game.connState = 33;
        game.cursorMax = 200;
        long end = System.currentTimeMillis() + 2000;
        while (!(game.cursorOnWall && game.cursorIndex == 27) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Emulator.press(-5);
        // Sets the panelGA row that picks the person. hermit uses row 1 and test f uses row 3.
        game.panelGA.cursor = person;
        Emulator.press(-5);
    }

    /** The hermit's (隐士) row chosen. */
    static void hermit(int row) throws Exception {
        // Each -2 moves one row down from entry 0 of the hermit's menu, so row counts the steps.
        visit(1);
        for (int i = 0; i < row; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /**
     * 充值 sent and paid: the gateway delivers (this test's own call), and each delivered SMS is
     * billed as the carrier bills it, 2 元宝 to the account it names; key * brings the count.
     */
    static void recharge(int messages) throws Exception {
        // deliver makes the emulator's SMS connection record each message as sent. Each loop pass
        // opens the fourth entry of the character menu and confirms one message.
        org.microemu.cldc.sms.Connection.deliver = true;
        for (int i = 0; i < messages; i++) {
            Emulator.press(-7);
            game.characterMenu.cursor = 3;
            Emulator.press(-5);
            Emulator.waitFor(33, 2000);
            Emulator.press(-5);
            Emulator.waitFor(70, 2000);
        }
        // The credit happens here, not in the game. The account is found by the client's
        // accountKey in the server's private byKey map. Its private yuanbao field then rises by 2
        // for each recorded SMS whose text ends with that key. So recharge(4) adds 4 × 2 = 8.
        Field field = server.GameServer.class.getDeclaredField("byKey");
        field.setAccessible(true);
        Object account = ((Map<?, ?>) field.get(server)).get(game.accountKey);
        Field yuanbao = account.getClass().getDeclaredField("yuanbao");
        yuanbao.setAccessible(true);
        for (Object sent : org.microemu.cldc.sms.Connection.sent) {
            assertTrue((String) sent, ((String) sent).endsWith(game.accountKey));
            yuanbao.setInt(account, yuanbao.getInt(account) + 2);
        }
        // Clearing sent and turning deliver off keeps later sends from being counted again.
        org.microemu.cldc.sms.Connection.sent.clear();
        org.microemu.cldc.sms.Connection.deliver = false;
        // Key * (42) fetches the new balance. Waiting for state 70 lets the reply arrive before
        // tests read coinBalance.
        Emulator.press(42);
        Emulator.waitFor(70, 5000);
    }

    /** Key 7: the item in this slot offered to the war number at the price (request 16). */
    static void trade(int slot, String warNo, String price) throws Exception {
        // Key 7 opens the trade bag (state 26). Two presses pick the slot and reach the number
        // field, which the send command submits. A row down and -5 reach the price field, which
        // its back command submits. -6 then sends, and the test waits for state 70.
        Emulator.press(55);
        Emulator.waitFor(26, 2000);
        game.tradeBagMenu.cursor = slot;
        Emulator.press(-5);
        Emulator.press(-5);
        game.inputField.setString(warNo);
        game.commandAction(game.mailSendCommand, AppConfig.display.getCurrent());
        Emulator.press(-2);
        Emulator.press(-5);
        game.mailField.setString(price);
        game.commandAction(game.mailBackCommand, AppConfig.display.getCurrent());
        Emulator.press(-6);
        Emulator.waitFor(70, 5000);
    }

    @Test
    public void a_tradeOffersTheItemToTheOtherPlayer() throws Exception {
        ItemsTest.put(4, 120, 4, 9);
        trade(4, peer.warNo, "500");
        // The slot reads -1 once the offer has gone.
        assertEquals(-1, GameScreen.bagItemIds[4]);
        // Request 19 replies with a comma list. Its first entry is skipped and the rest come in
        // threes: letter number, sender, flag. The last letter from cat with flag 1 wins; for
        // example "x,7,cat,1" gives 7. Request 20 then reads that letter.
        String[] mail = peer.send(19)[1].split(",");
        int letter = -1;
        for (int i = 1; i + 2 < mail.length; i += 3) {
            if (mail[i + 1].equals("cat") && mail[i + 2].equals("1")) {
                letter = Integer.parseInt(mail[i]);
            }
        }
        String text = peer.send(20, Integer.valueOf(letter))[1];
        assertTrue(text, text.contains("500钱") && text.contains("4级物品(编号120)"));
    }

    @Test
    public void b_tradeToAnUnknownNumberKeepsTheItem() throws Exception {
        // Slot 4 is refilled with item 121, and a number no player has must leave it there.
        ItemsTest.put(4, 121, 1, 9);
        trade(4, "99999999", "5");
        assertEquals(121, GameScreen.bagItemIds[4]);
    }

    @Test
    public void c_taskIsAcceptedAndHandedIn() throws Exception {
        // Row 0 takes a task naming one treasure. Row 1 hands it in, and is refused until
        // ItemsTest.put places missionItemId in slot 5. After that the slot is emptied.
        hermit(0);
        String task = ItemsTest.message();
        assertTrue(task, task.contains("1件宝物(编号" + game.missionItemId + ")"));
        assertEquals(1, game.missionItemCount);
        hermit(1);
        assertTrue(ItemsTest.message().contains("任务未完成"));
        ItemsTest.put(5, game.missionItemId, 0, 0);
        hermit(1);
        assertTrue(ItemsTest.message().contains("任务完成"));
        assertEquals(-1, GameScreen.bagItemIds[5]);
    }

    @Test
    public void d_hermitRefusesWithTooFewYuanbao() throws Exception {
        // Rows 3 to 8 are the paid entries. With no recharge yet each one refuses, and by name
        // order this runs before e.
        for (int row = 3; row <= 8; row++) {
            hermit(row);
            assertTrue(ItemsTest.message().contains("元宝数量不足"));
        }
    }

    @Test
    public void e_hermitPurchasesLandInTheWarehouse() throws Exception {
        // recharge(4) credits 8 元宝, enough for all six purchases made in row order.
        recharge(4);
        assertEquals(8, game.coinBalance);
        // said[row - 3] is the message expected for each row. The last one turns doubleExp on.
        String[] said = {"5个金创药已放入您的仓库", "5个还神丹已放入您的仓库", "1个回生丹已放入您的仓库",
            "3000元已放入您的仓库", "您的声望已增加", "双倍经验已打开"};
        for (int row = 3; row <= 8; row++) {
            hermit(row);
            String text = ItemsTest.message();
            assertTrue(text, text.contains(said[row - 3]));
        }
        assertTrue(game.doubleExp);
    }

    @Test
    public void f_blacksmithExchangesTokensAndUpgrades() throws Exception {
        // Person 3 is the blacksmith. Entry 1 exchanges item 202: with none in the bag it refuses,
        // and with one in slot 6 it takes it. Then the default entry opens the upgrade list (state
        // 31), and row 7 takes item 150 from slot 7.
        visit(3);
        game.blacksmithMenu.cursor = 1;
        Emulator.press(-5);
        assertTrue(ItemsTest.message().contains("数量不够不能兑换"));
        ItemsTest.put(6, 202, 0, 0);
        visit(3);
        game.blacksmithMenu.cursor = 1;
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertEquals(-1, GameScreen.bagItemIds[6]);
        ItemsTest.put(7, 150, 2, 11);
        visit(3);
        Emulator.press(-5);
        Emulator.waitFor(31, 2000);
        game.upgradeMenu.cursor = 7;
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertEquals(-1, GameScreen.bagItemIds[7]);
    }

    @Test
    public void g_warehouseGivesMoneyAndItems() throws Exception {
        // Key 3 opens the warehouse (state 27). Its first entry takes out money, here 4000, which
        // is added to gold.
        int gold = game.gold;
        Emulator.press(51);
        Emulator.waitFor(27, 2000);
        Emulator.press(-5);
        assertTrue(ItemsTest.message().contains("取回4000钱"));
        assertEquals(gold + 4000, game.gold);
        // The second entry lists the warehouse items. The 16 rows are snapshotted as id:level,
        // with -1:-1 for empty rows. The expected list holds what earlier tests put in, so it
        // holds only after them.
        Emulator.press(51);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(27, 5000);
        String[] ids = new String[16];
        for (int i = 0; i < 16; i++) {
            ids[i] = game.mailItemIds[i] + ":" + game.mailItemLevels[i];
        }
        assertEquals("[180:0, 180:0, 180:0, 180:0, 180:0, 183:0, 183:0, 183:0, 183:0, 183:0, 184:0, 135:0, 150:3,"
                + " -1:-1, -1:-1, -1:-1]", java.util.Arrays.toString(ids));
        // Row 12 holds 150 at level 3. Taking it puts it into bag slot 5, which c emptied.
        game.mailMenu.cursor = 12;
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertEquals(150, GameScreen.bagItemIds[5]);
        assertEquals(3, GameScreen.bagItemLevels[5]);
    }
}
