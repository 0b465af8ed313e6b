/*
 * Drives the arena flow on the emulator as "ann" while the test plays "bea" by posting her packets
 * through ShopPeer. The tests run in name order and share the static server, screen and bea key,
 * so each test starts where the previous one stopped: a and b register and enter, c to h challenge
 * and duel, and i leaves. until() polls any condition against a 15 s limit and key() waits with it
 * before every press. enter(), leave() and challenge() compose those steps, and poll() reads bea's
 * request 59 until something other than "0," comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The arena (对战场, city 28): entering, the opponent list, challenges and their stakes, the duel
 * and leaving. The emulator plays "ann"; the test plays the opponent "bea" by sending her request
 * packets to the stand-in server as sendRequest builds them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {
    /**
     * Key codes as Emulator.press takes them: negative values for the arrows, fire and both soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static server.GameServer server;
    static GameScreen g;
    /**
     * Key of every packet bea sends after start(); the first comma-separated field of her reply to
     * request 1.
     */
    static String bea;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.newRole("ann");
        Emulator.enter(1, 1);
        g = AppConfig.config;
        // Request 1 goes out under the plain key "bea". The first field of its reply is kept and
        // passed as the key of every later packet from her.
        bea = send(1, "bea", 1).split(",")[0];
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** One request packet from "bea" (int 0, int 1, id, key, then ints or strings); the reply text. */
    static String send(int id, String key, Object... fields) throws Exception {
        // reply[0] echoes the request id, so a reply that belongs to another request fails here
        // rather than being read as text.
        String[] reply = ShopPeer.post(server.port(), id, key, fields);
        assertEquals(String.valueOf(id), reply[0]);
        return reply[1];
    }

    /**
     * Checks the condition every 20 ms for up to 15 s. On timeout the error names the wait and the
     * current gameState, which shows where the flow stopped; an exception from the condition
     * propagates unchanged.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " (gameState " + GameScreen.gameState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** A key once no request is on its way and the next arena poll is not due (keys are dropped while busy). */
    static void key(int code) throws Exception {
        // Ready when not busy, gameState is not 127 and, while battleFlag is 2, less than 2500 ms
        // have passed since lastSendTime. For example, 2400 ms since the last poll passes, while
        // 2600 ms waits until the next poll resets lastSendTime, so the key never lands as a poll
        // goes out.
        until("idle", () -> !g.busy && GameScreen.gameState != 127
                && (g.battleFlag != 2 || System.currentTimeMillis() - g.lastSendTime < 2500));
        Emulator.press(code);
    }

    /** The world-map cursor put on city 28, then 5. */
    static void selectArena() throws Exception {
        Emulator.waitFor(70, 5000);
        // The scroll, connection state and cursor limit are set directly instead of by key
        // presses; the until then waits for the screen itself to place the cursor on city 28
        // before FIRE picks it.
        g.scrollX = 0;
        g.scrollY = 0;
        g.connState = 20;
        g.cursorMax = 130;
        until("cursor on city 28", () -> g.cursorOnWall && g.cursorIndex == 28);
        Emulator.press(FIRE);
    }

    /** City 28, 是 on the warning prompt, and the opponent list (reply 57) shown. */
    static void enter() throws Exception {
        selectArena();
        // FIRE on the prompt in state 22 takes its default entry. State 23 follows, but the list
        // counts as arrived only once the menu exists and battleFlag is 2, the same pair later
        // helpers wait on.
        Emulator.waitFor(22, 2000);
        Emulator.press(FIRE);
        Emulator.waitFor(23, 5000);
        until("opponent list", () -> g.commandMenu != null && g.battleFlag == 2);
        assertTrue("the list is drawn", g.commandMenu.isVisible);
    }

    static void leave() throws Exception {
        // Goes through key() so the soft key is not dropped while a poll is out; up to 10 s for
        // the map state.
        key(RSOFT);
        Emulator.waitFor(70, 10000);
    }

    /** The list row of bea chosen, then the fight type (0 练习, 1 切磋, 2 决斗). */
    static void challenge(int type) throws Exception {
        // The list accepts a challenge only while autoBattle is true. FIRE picks the highlighted
        // row and opens the fight-type prompt, and `type` DOWN presses move down from 练习: type 2
        // presses DOWN twice for 决斗.
        until("may challenge", () -> g.autoBattle);
        key(FIRE);
        until("fight type menu", () -> g.commandPrompt != null && g.commandPrompt.isFocused());
        for (int i = 0; i < type; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** The next reply 59 for bea other than "0,". */
    static String poll() throws Exception {
        // At most 100 tries 100 ms apart, about 10 s plus request time. "0," means nothing is
        // pending for bea, and it is returned on timeout so the caller's assertEquals shows it.
        for (int i = 0; i < 100; i++) {
            String r = send(59, bea);
            if (!r.equals("0,")) {
                return r;
            }
            Thread.sleep(100);
        }
        return "0,";
    }

    static void showsMessage(String text) throws Exception {
        // Only the first label of the box in state 14 is compared.
        Emulator.waitFor(14, 5000);
        assertEquals(text, g.messageBox.labels[0]);
    }

    /** Ann's move countdown cut short: the move (boxType) goes out as 63 when it ends. */
    static void timeOut() throws Exception {
        // Setting comboCount to 1 in phase 1 of state 24 ends the countdown early. Phase 2 means
        // ann's move has gone out as request 63.
        until("move phase", () -> GameScreen.gameState == 24 && g.battlePhase == 1);
        g.comboCount = 1;
        until("move sent", () -> g.battlePhase == 2);
    }

    @Test
    public void a_unregisteredIsRefused() throws Exception {
        // ann has no account yet, so city 28 answers with 请先注册 and never builds arenaEntryMenu.
        selectArena();
        showsMessage("请先注册");
        assertNull(g.arenaEntryMenu);
        Emulator.waitFor(70, 5000);
    }

    @Test
    public void b_entersAfterTheTrafficWarning() throws Exception {
        // LSOFT, DOWN twice and FIRE pick the third bottom-menu entry; a changed accountKey shows
        // registration. On the warning prompt, DOWN then FIRE takes the second entry, which goes
        // back to the map; enter() then accepts with the default entry.
        Emulator.press(LSOFT);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        until("registered", () -> !g.accountKey.equals("0") && GameScreen.gameState == 70);
        selectArena();
        Emulator.waitFor(22, 2000);
        assertEquals("进入对战区", g.arenaEntryMenu.detailLines[0]);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitFor(70, 2000);
        enter();
        // Page 1 with an empty first row, since bea has not yet sent her stats with request 57.
        assertEquals(1, g.battleRound);
        assertEquals("", g.commandMenu.labels[0]);
    }

    @Test
    public void c_opponentListPagesAndRefresh() throws Exception {
        // bea's request 57 puts her on the list, but ann sees it only after the LSOFT refresh.
        send(57, bea, 5, 100, 40, 10, 7);
        ItemGrid before = g.commandMenu;
        // Every refresh or page turn builds a new ItemGrid, so each wait compares against the
        // previous object. Page 2 is empty, and LEFT on page 1 still rebuilds the list yet leaves
        // battleRound at 1.
        key(LSOFT);
        until("refreshed", () -> g.commandMenu != before && g.battleFlag == 2);
        assertEquals("bea", g.enemyNames[0]);
        assertEquals("5级战士 无 67", g.commandMenu.labels[0]);
        assertTrue("the list is drawn", g.commandMenu.isVisible);
        ItemGrid page1 = g.commandMenu;
        key(RIGHT);
        until("page 2", () -> g.commandMenu != page1 && g.battleFlag == 2);
        assertEquals(2, g.battleRound);
        assertEquals("", g.commandMenu.labels[0]);
        ItemGrid page2 = g.commandMenu;
        key(LEFT);
        until("page 1", () -> g.commandMenu != page2 && g.battleFlag == 2);
        assertEquals(1, g.battleRound);
        assertEquals("bea", g.enemyNames[0]);
        ItemGrid again = g.commandMenu;
        key(LEFT);
        until("still page 1", () -> g.commandMenu != again && g.battleFlag == 2);
        assertEquals(1, g.battleRound);
    }

    @Test
    public void d_challengeNeedsItsStake() throws Exception {
        // 999 is one below the 切磋 stake named in the message, and ann wears nothing for 决斗. Each
        // refusal sends bea nothing, and leave then enter resets the list. At 1000 gold, bea reads
        // fight type plus one in the last field (2 here, 1 for 练习 in e). Her answer of 1 to
        // request 61 leaves the gold untouched.
        g.gold = 999;
        challenge(1);
        showsMessage("钱不够1000");
        assertEquals("0,", send(59, bea));
        Emulator.waitFor(23, 5000);
        leave();
        enter();
        challenge(2);
        showsMessage("身上无装备");
        assertEquals("0,", send(59, bea));
        Emulator.waitFor(23, 5000);
        leave();
        enter();
        g.gold = 1000;
        challenge(1);
        assertEquals("3,3,1,ann,2,", poll());
        assertEquals("1", send(61, bea, 1));
        assertEquals(1000, g.gold);
    }

    @Test
    public void e_acceptedChallengeStartsTheDuel() throws Exception {
        // An answer of 0 to request 61 starts the duel. The second field of bea's reply 4 is again
        // the fight type plus one, and enemyHp equals the second value of her request 57.
        challenge(0);
        assertEquals("3,3,1,ann,1,", poll());
        assertEquals("1", send(61, bea, 0));
        assertTrue(poll().startsWith("4,1,3,"));
        Emulator.waitFor(24, 10000);
        assertEquals(1, g.battleMode);
        assertEquals(100, g.enemyHp);
    }

    @Test
    public void f_duelRoundsAndTheEnd() throws Exception {
        // Six RIGHT and one LEFT, a net five steps, must end on boxType 5. FIRE sends the move at
        // once, so phase 2 holds straight after.
        until("move phase", () -> g.battlePhase == 1);
        key(RIGHT);
        key(RIGHT);
        key(LEFT);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(5, g.boxType);
        key(FIRE);
        assertEquals(2, g.battlePhase);
        send(63, bea, 5);
        // bea's poll after her move 63 starts with "5,"; ann's damage figures must match her own
        // HP drop and the enemy's drop from 100.
        assertTrue(poll().startsWith("5,0,1,1,"));
        until("round result", () -> g.battlePhase == 3);
        assertEquals(1, g.ownAttackResult);
        assertEquals(1, g.enemyAttackResult);
        assertEquals(g.duelMaxHp - g.duelHp, g.damageTaken);
        assertTrue(g.damageTaken > 0);
        assertEquals(100 - g.enemyHp, g.damageDealt);
        // bea's stats are resent with the third value at 100000. The next round, after ann times
        // out and bea plays 1, ends with "6," for bea and attackStyle 2 for ann.
        send(57, bea, 5, 100, 100000, 10, 7);
        timeOut();
        send(63, bea, 1);
        assertEquals("6,", poll());
        until("defeat", () -> g.attackStyle == 2);
        Emulator.waitFor(23, 10000);
        until("list again", () -> g.commandMenu != null && g.battleFlag == 2);
    }

    @Test
    public void g_challengedToSparPaysTheStake() throws Exception {
        // With 500 gold, bea's spar challenge (request 60, type 2) brings no prompt, and polling
        // stops with battleFlag 0 in state 23. Her request 64, a fresh 57 and LSOFT bring polling
        // back.
        g.gold = 500;
        assertEquals("1", send(60, bea, "ann", 2));
        until("challenge read", () -> g.battleFlag == 0 && GameScreen.gameState == 23);
        assertNull("no prompt below 1000", g.battleMenu);
        send(64, bea);
        send(57, bea, 5, 100, 40, 10, 7);
        key(LSOFT);
        until("polling again", () -> g.battleFlag == 2);
        // At 1500 gold the prompt names bea and the spar. Accepting sends reply 4 with type code
        // 2, and the gold falls to 500, a stake of 1000.
        g.gold = 1500;
        assertEquals("1", send(60, bea, "ann", 2));
        until("challenge prompt", () -> g.battleMenu != null);
        assertTrue(g.battleMenu.detailLines[0].contains("bea"));
        assertTrue(String.join("", g.battleMenu.detailLines).contains("要求以切磋方式对战"));
        key(FIRE);
        assertTrue(poll().startsWith("4,2,"));
        Emulator.waitFor(24, 10000);
        assertEquals(500, g.gold);
        send(64, bea);
        timeOut();
        until("victory", () -> g.attackStyle == 1);
        Emulator.waitFor(23, 10000);
        // Restores bea's high third value, so the list and stats are in place for h.
        send(57, bea, 5, 100, 100000, 10, 7);
    }

    @Test
    public void h_challengedToDuelStakesAnEquippedItem() throws Exception {
        // Puts item 7 at level 3, count 1, in equipment slot 2, which a duel (type 3) requires as
        // its stake.
        GameScreen.avatarIds[2] = 7;
        GameScreen.bankLevels[2] = 3;
        GameScreen.bankCounts[2] = 1;
        until("polling", () -> g.battleFlag == 2 && g.commandMenu != null);
        assertEquals("1", send(60, bea, "ann", 3));
        until("challenge prompt", () -> g.battleMenu != null);
        assertTrue(String.join("", g.battleMenu.detailLines).contains("要求以决斗方式对战"));
        key(FIRE);
        assertTrue(poll().startsWith("4,3,"));
        Emulator.waitFor(24, 10000);
        // Once the duel starts, the item moves into the loot fields and its slot is emptied to -1.
        // After ann loses, bea's request 13 lists an item with type 7, level 3 and count 1.
        assertEquals(7, g.lootType);
        assertEquals(3, g.lootLevel);
        assertEquals(-1, GameScreen.avatarIds[2]);
        timeOut();
        send(63, bea, 1);
        assertEquals("6,", poll());
        Emulator.waitFor(23, 10000);
        String store = send(13, bea, 1);
        assertTrue(store, store.matches("\\d+,7,3,1,0,"));
    }

    @Test
    public void i_leaveReturnsToTheMap() throws Exception {
        until("polling", () -> g.battleFlag == 2 && g.commandMenu != null);
        leave();
        // After ann leaves, bea's request 58 returns this reply with empty names and zero values.
        assertEquals(",0,0,,0,", send(58, bea, 1));
    }
}
