/*
 * Tests one account's life in a single emulator session. The methods run in name order, and each
 * one relies on the state the one before it left: the recharge refusal comes before registration,
 * registration gives the key that the SMS must carry, and save-and-exit writes the gold that
 * restore must bring back. grid and systemMenu reach menus by simulated key presses. waitUntil
 * polls game fields, and savedAccount reads the role's record store directly so the results can be
 * compared with what is in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The account: recharge gate, online registration, SMS recharge, save and exit, and restore. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    /**
     * grid moves right once per icon, so RECHARGE is three presses from the first icon. systemMenu
     * uses REGISTER as two rows down.
     */
    static final int ATTRIBUTES = 0, RECHARGE = 3, REGISTER = 2;
    static server.GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Every test in the class shares this one server and the game entered here.
        server = Emulator.newRole("zoe");
        Emulator.enter(1, 0);
    }

    /** The right soft key's grid (属性 / 物品 / 技能 / 充值), the given icon chosen. */
    static void grid(int icon) throws Exception {
        Emulator.press(-7);
        // Icon 0 takes no moves, and icon 3 takes three.
        for (int i = 0; i < icon; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
    }

    /** The system menu's entry: 1 down per row, or up from the top for the last rows. */
    static void systemMenu(int down) throws Exception {
        Emulator.press(-6);
        // Waits for state 18 first, so the movement keys reach the menu once it is open.
        Emulator.waitFor(18, 2000);
        // A negative argument moves up instead: systemMenu(-1) is a single press up from the top
        // row.
        for (int i = 0; i < Math.abs(down); i++) {
            Emulator.press(down > 0 ? -2 : -1);
        }
        Emulator.press(-5);
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> test) throws Exception {
        // The deadline is 5 s, with a poll every 20 ms. When the deadline passes, assertTrue fails
        // with the given label.
        long end = System.currentTimeMillis() + 5000;
        while (!test.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Record 1 of the role's save: the account key, then the war number after the map scroll. */
    static String[] savedAccount() throws Exception {
        // The store name is the fixed prefix plus the role name. false means it is not created, so
        // a missing save throws instead of reading empty.
        RecordStore save = RecordStore.openRecordStore("ZG312SAVEzoe", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save.getRecord(1)));
        String key = in.readUTF();
        // Skipping these two ints puts the next readUTF on the war number.
        in.readInt();
        in.readInt();
        return new String[] {key, in.readUTF()};
    }

    @Test
    public void a_rechargeNeedsRegistration() throws Exception {
        grid(RECHARGE);
        ForumTest.message("请先注册");
        assertEquals(null, AppConfig.config.noticeMenu);
    }

    @Test
    public void b_registerOnline() throws Exception {
        systemMenu(REGISTER);
        // accountKey stays "0" until the server has answered, so a change from "0" marks
        // registration as done.
        waitUntil("registered", () -> !AppConfig.config.accountKey.equals("0"));
        Emulator.waitFor(70, 2000);
        String key = AppConfig.config.accountKey, warNo = GameScreen.player.roleName;
        assertTrue(warNo, warNo.matches("\\d{8}"));
        // Memory and the save must agree on both values, in the order key, then war number.
        assertEquals(Arrays.asList(key, warNo), Arrays.asList(savedAccount()));
        grid(ATTRIBUTES);
        Emulator.waitFor(54, 2000);
        assertEquals("战号：" + warNo, AppConfig.config.chatInput.labels[0]);
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);

        // A second registration must be refused and must keep the first key.
        systemMenu(REGISTER);
        ForumTest.message("您已注册了");
        assertEquals(key, AppConfig.config.accountKey);
    }

    @Test
    public void c_smsRechargeIsUnpaidUnlessDelivered() throws Exception {
        // The balance is remembered, so the first attempt can be shown to add nothing.
        int yuanbao = AppConfig.config.coinBalance;
        grid(RECHARGE);
        Emulator.waitFor(33, 2000);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);
        // With deliver off, no message is recorded as sent and no coins are credited.
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals(yuanbao, AppConfig.config.coinBalance);

        // The finally block turns delivery off again, so later tests run without it even if a step
        // throws.
        org.microemu.cldc.sms.Connection.deliver = true;
        try {
            grid(RECHARGE);
            Emulator.waitFor(33, 2000);
            Emulator.press(-5);
        } finally {
            org.microemu.cldc.sms.Connection.deliver = false;
        }
        String sms = (String) org.microemu.cldc.sms.Connection.sent.elementAt(0);
        // The message must end with the account key, which ties the payment to this account.
        assertTrue(sms, sms.startsWith("sms://12345678 303") && sms.endsWith(AppConfig.config.accountKey));
    }

    @Test
    public void d_saveAndExitUploads() throws Exception {
        // An unusual gold value, so the saved record can be checked against it.
        AppConfig.config.gold = 500;
        systemMenu(-1);
        // Up to 10 s, because saving and exiting includes a round trip to the server.
        Emulator.waitFor(104, 10000);
        RecordStore save = RecordStore.openRecordStore("ZG312SAVEzoe", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save.getRecord(1)));
        // Record layout: key, two ints, war number, two more ints, then gold.
        in.readUTF();
        in.skipBytes(8);
        in.readUTF();
        in.skipBytes(8);
        assertEquals(500, in.readInt());
    }

    @Test
    public void e_restoreWithPassword() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor(36, 2000);
        Emulator.enter(1, 0);
        // Gold 7 shows that a refused restore changes nothing, while a granted one must bring back
        // the 500 saved in d.
        AppConfig.config.gold = 7;
        // The password comes in the welcome letter: # opens the mailbox, the letter is read.
        Emulator.press(35);
        Emulator.waitFor(29, 5000);
        Emulator.press(-5);
        Emulator.press(-5);
        waitUntil("letter", () -> AppConfig.config.letterLines != null);
        // The letter's lines are joined, so a password split across two lines still matches.
        Matcher password = Pattern.compile("密码是(\\d+)").matcher(String.join("", AppConfig.config.letterLines));
        assertTrue(password.find());
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);

        restore("12345");
        ForumTest.message("角色名或密码错误");
        assertEquals(7, AppConfig.config.gold);
        // The password from the letter is the one that works, and waitUntil waits for the restored
        // gold.
        restore(password.group(1));
        waitUntil("restored", () -> AppConfig.config.gold == 500);
        Emulator.waitFor(70, 5000);
    }

    /** The cursor put on 快意堂 (city 27), 隐士 → 等级恢复, the password typed and OK pressed. */
    static void restore(String password) throws Exception {
        GameScreen game = AppConfig.config;
        // These two fields are set to city 27's map point plus the scroll and 7. The wait below
        // confirms that the cursor has really settled on the city.
        game.connState = game.scrollX + game.cityXs[27] + 7;
        game.cursorMax = game.scrollY + game.cityYs[27] + 7;
        waitUntil("on 快意堂", () -> game.cursorOnWall && game.cursorIndex == 27);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        // The password is typed into the field, and the OK command is sent straight to
        // commandAction with the screen now showing, rather than by a key press.
        game.noticeField.setString(password);
        game.commandAction(game.noticeOkCommand, AppConfig.display.getCurrent());
    }
}
