/*
 * Battles in cities on one role, "kai", with the tests run in name order and sharing the static
 * screen. Each test enters a city through Fight.enter or battle(), plays through the helpers, and
 * ends on the map (state 70) by Fight.win or 返回地图, so the next test starts there. Values a test
 * forces, such as hero.level, cellKinds[0] or the revival pills, are set back where a later test
 * depends on them. lay(), stepOn() and sturdy() set up cells and monsters directly instead of
 * waiting for the game to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle in a city: the fight (strikes, spells, potions, monsters, mines), the pause menu, the
 * inventory in battle, death, victory and capture, level-up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameScreen g;

    @BeforeClass
    public static void start() throws Exception {
        Fight.start("kai", 1);
        g = Fight.game();
    }

    /** Enters the city and waits for the battle, reading past a script dialog. */
    static void battle(int city) throws Exception {
        Fight.enter(city);
        long end = System.currentTimeMillis() + 20000;
        // the city's script runs to its end
        while (GameScreen.gameState != 11 || g.labelIndex != 0) {
            assertTrue("gameState " + GameScreen.gameState, System.currentTimeMillis() < end);
            if (GameScreen.gameState == 55) {
                Emulator.press(-5);
            }
            Thread.sleep(20);
        }
    }

    static String message() {
        return g.messageBox == null ? "" : String.join("", g.messageBox.labels);
    }

    static int maxHp() {
        // Full HP as the screen counts it, base plus equipment plus bonus; hp below it shows a
        // monster has hit.
        return GameScreen.player.baseMaxHp + GameScreen.player.equipHp + g.bonus;
    }

    /**
     * Each bag slot holds one item id, so this counts units of the item.
     */
    static int count(int item) {
        int n = 0;
        for (short id : GameScreen.bagItemIds) {
            n += id == item ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_monstersComeAndHitThenPotionsAndStrikes() throws Exception {
        battle(0);
        SpellEffect hero = GameScreen.player;
        Fight.until(() -> hero.hp < maxHp(), 30000);

        // In battle, key 42 uses one item 180, which raises hp, and key 35 uses one item 183.
        int hp = hero.hp;
        int potions = count(180);
        Emulator.press(42);
        assertEquals(potions - 1, count(180));
        assertTrue(hero.hp > hp);
        int pills = count(183);
        Emulator.press(35);
        assertEquals(pills - 1, count(183));

        int monsters = Fight.monsters();
        Fight.strikeUntil(() -> Fight.monsters() < monsters, 60000);
        assertTrue(hero.exp > 0);
        Fight.win();
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void b_spellsNeedTheirLevelAndMana() throws Exception {
        battle(0);
        SpellEffect hero = GameScreen.player;
        // At level 1, key 51 refuses with the level message. At level 15 with 3 mp, key 49 refuses
        // because it costs 4.
        Emulator.press(51);
        assertTrue(message(), message().contains("等级不足,需要7级"));
        Emulator.waitFor(11, 5000);
        hero.level = 15;
        hero.mp = 3;
        Emulator.press(49);
        assertTrue(message(), message().contains("法力不足4"));
        Emulator.waitFor(11, 5000);

        hero.mp = hero.maxMp = 300;
        // the monsters outlast the four spells, so that the battle goes on
        sturdy(1000);
        int monsterHp = Fight.monsterHp();
        int[] keys = {49, 51, 55, 57};
        int[] mana = {4, 20, 35, 50};
        // Each spell waits for an idle hero (state 0, no animation), then takes its cost: from 300
        // mp, 296, 276, 241 and 191. keyPressed is called directly so the state is read before the
        // release.
        for (int i = 0; i < 4; i++) {
            long end = System.currentTimeMillis() + 10000;
            while (hero.state != 0 || g.animation != null) {
                assertTrue("spell " + i + " hero state " + hero.state + " animation " + g.animation + " gs " + GameScreen.gameState, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            int mp = hero.mp;
            // read at once: the hero on the screen plays the spell's steps and is soon idle
            AppConfig.config.keyPressed(keys[i]);
            assertEquals(11 + i, hero.state);
            assertEquals(mp - mana[i], hero.mp);
            AppConfig.config.keyReleased(keys[i]);
        }
        // 天雷震 strikes every monster on the screen
        Fight.until(() -> hero.state != 14, 10000);
        assertTrue(Fight.monsterHp() < monsterHp);
        sturdy(1);
        Fight.win();
        Emulator.waitFor(70, 30000);
        hero.level = 1;
    }

    @Test
    public void c_pauseMenu() throws Exception {
        battle(0);
        // The cursor is set directly before FIRE. Entry 1 opens state 103 and RSOFT returns, entry
        // 2 opens optionMenu and RSOFT gives focus back to the pause menu, and entry 3 returns to
        // the map.
        String[] entries = {"返回游戏", "操作说明", "游戏设置", "返回地图"};
        Emulator.press(-6);
        Emulator.waitFor(19, 2000);
        assertEquals(Arrays.asList(entries), Arrays.asList(g.cityMenu.labels));
        Emulator.press(-5);
        Emulator.waitFor(11, 2000);

        Emulator.press(-6);
        g.cityMenu.cursor = 1;
        Emulator.press(-5);
        Emulator.waitFor(103, 2000);
        Emulator.press(-7);
        Emulator.waitFor(11, 2000);

        Emulator.press(-6);
        g.cityMenu.cursor = 2;
        Emulator.press(-5);
        assertNotNull(g.optionMenu);
        Emulator.press(-7);
        assertTrue(g.cityMenu.isFocused());

        g.cityMenu.cursor = 3;
        Emulator.press(-5);
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void d_inventoryUsesPotionsButDoesNotEquip() throws Exception {
        battle(0);
        SpellEffect hero = GameScreen.player;
        // -1 marks an empty slot, as the used potion's slot shows afterwards, so indexOf finds the
        // first free one for the sword.
        int potion = Arrays.asList(box()).indexOf((short) 180);
        int sword = Arrays.asList(box()).indexOf((short) -1);
        // a sword in the bag, as a drop or a purchase puts it there
        GameScreen.bagItemIds[sword] = 0;
        GameScreen.bagItemLevels[sword] = 1;
        GameScreen.bagItemKinds[sword] = 1;
        int weapon = GameScreen.avatarIds[0];
        Emulator.press(-7);
        Emulator.waitFor(56, 2000);

        hero.hp = 20;
        g.currentMenu.cursor = potion;
        Emulator.press(-5);
        assertEquals("使用", g.buyMenu.labels[0]);
        Emulator.press(-5);
        assertEquals(-1, GameScreen.bagItemIds[potion]);
        assertTrue(hero.hp > 20);

        g.currentMenu.cursor = sword;
        Emulator.press(-5);
        // Equipping in battle is refused with a message: the sword stays in its slot and the
        // weapon slot keeps its id.
        assertEquals("装备", g.buyMenu.labels[0]);
        Emulator.press(-5);
        assertTrue(message(), message().contains("战斗中不能装备"));
        assertEquals(0, GameScreen.bagItemIds[sword]);
        assertEquals(weapon, GameScreen.avatarIds[0]);
        Emulator.waitFor(11, 5000);
        Emulator.press(-6);
        g.cityMenu.cursor = 3;
        Emulator.press(-5);
        Emulator.waitFor(70, 30000);
    }

    /** Past a dialog, lays the cell of the kind under the hero and waits until it is stepped on. */
    static void stepOn(int kind) throws Exception {
        // Done when slot 10 has been cleared and the state has left 11, within 2 s.
        if (GameScreen.gameState == 55) {
            Emulator.press(-5);
        }
        Emulator.waitFor(11, 5000);
        lay(kind);
        Fight.until(() -> g.cellStates[10] == 0 && GameScreen.gameState != 11, 2000);
    }

    /** Every monster on the map gets the hit points. */
    static void sturdy(int hp) {
        // Starts at 1: element 0 is not cast to Monster.
        for (int i = 1; i < GameScreen.actorList.size(); i++) {
            ((Monster) GameScreen.actorList.elementAt(i)).hitPoints = hp;
        }
    }

    /**
     * One cell of the kind (1 dung, 2 mine, 3 deadly mine) under the hero, in the last slot that
     * the lord's cells fill, the others taken up.
     */
    static void lay(int kind) {
        // All slots are cleared so only slot 10 can fire; the tile is world position over 32, so
        // worldX 144 and worldY 204 give column 4 and row 6.
        for (int i = 0; i < g.cellStates.length; i++) {
            g.cellStates[i] = 0;
        }
        g.cellCols[10] = GameScreen.player.worldX / 32;
        g.cellRows[10] = GameScreen.player.worldY / 32;
        g.cellStates[10] = (byte) kind;
    }

    @Test
    public void e_minesOfTheLordHurt() throws Exception {
        // the lord of the city laid common mines (the kind reply 2 names)
        g.cellKinds[0] = 1;
        battle(0);
        SpellEffect hero = GameScreen.player;
        int laid = 0;
        for (int i = 1; i < 10; i++) {
            laid += g.cellStates[i] == 2 ? 1 : 0;
        }
        assertTrue(laid > 5);
        // a mine takes a quarter of the hit points: one left, the hero lives
        hero.hp = maxHp() / 4 + 1;
        stepOn(2);
        Fight.until(() -> hero.hp == 1, 2000);
        hero.hp = maxHp();
        assertTrue(message(), message().contains("被城主的地雷炸了"));
        Emulator.waitFor(11, 5000);
        stepOn(1);
        // The dung sets tradePending as well as showing its message.
        assertTrue(message(), message().contains("踩中了狗屎"));
        assertTrue(g.tradePending);
        Emulator.waitFor(11, 5000);
        Emulator.press(-6);
        g.cityMenu.cursor = 3;
        Emulator.press(-5);
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void f_deathRevivesWithThePillElseDefeat() throws Exception {
        // the lord laid deadly mines
        g.cellKinds[0] = 2;
        Fight.enter(0);
        SpellEffect hero = GameScreen.player;
        assertEquals(1, count(184));
        // (a mine may lie where the hero comes in)
        Fight.until(() -> GameScreen.gameState == 11 || GameScreen.gameState == 14 || GameScreen.gameState == 30, 20000);
        Thread.sleep(500);
        // (or the dung in slot 0, which only poisons)
        if (GameScreen.gameState == 14 && !message().contains("踩中必杀雷")) {
            Emulator.waitFor(11, 5000);
        }
        if (GameScreen.gameState == 11) {
            stepOn(3);
            assertTrue(message(), message().contains("踩中必杀雷"));
        }
        Emulator.waitFor(30, 5000);
        assertEquals(0, hero.hp);
        assertEquals("使用回生丹", g.revivalMenu.detailLines[0]);
        Emulator.press(-5);
        Emulator.waitFor(11, 2000);
        assertTrue(hero.hp > maxHp() - 20);
        assertEquals(0, count(184));

        stepOn(3);
        Emulator.waitFor(59, 5000);
        Emulator.waitFor(70, 30000);
        assertTrue(hero.hp > 0);
        g.cellKinds[0] = 0;
    }

    @Test
    public void g_victoryTakesTheStarterCitiesAndReportsTheOthers() throws Exception {
        // Winning city 1 sets pendingPrice and flag 2, and the unregistered player is told to
        // register. City 2 is then refused until registration, after which a confirm menu leads
        // into its battle; winning it makes kai its owner.
        assertEquals(2, g.cityFlags[0]);
        battle(1);
        Fight.win();
        Fight.until(() -> g.pendingPrice > 0, 2000);
        // back on the map, unregistered players are told to register
        Fight.until(() -> message().contains("请在系统菜单中进行网络注册"), 30000);
        assertEquals(2, g.cityFlags[1]);
        Fight.until(() -> GameScreen.gameState == 70 && g.musicFlag == 3, 30000);
        Fight.enter(2);
        Fight.until(() -> message().contains("请先注册"), 10000);
        Emulator.waitFor(70, 10000);

        Emulator.press(-6);
        g.bottomMenu.cursor = 2;
        Emulator.press(-5);
        Fight.until(() -> !"0".equals(g.accountKey), 10000);
        Emulator.waitFor(70, 10000);
        Fight.enter(2);
        Fight.until(() -> g.confirmMenu != null && GameScreen.gameState == 70, 10000);
        Emulator.press(-5);
        Emulator.waitFor(11, 20000);
        // the marquee of request 17
        Fight.until(() -> g.marqueeLines != null, 10000);
        assertTrue(Arrays.asList(g.marqueeLines).toString(), g.marqueeLines[0].startsWith("第2城"));
        Fight.win();
        Fight.until(() -> GameScreen.gameState == 70 && g.cityFlags[2] == 2, 30000);
        assertTrue(g.cityOwners[2], g.cityOwners[2].startsWith("kai"));

        // the stand-in holds it: * fetches every city of the country (request 3)
        g.cityOwners[2] = null;
        // Clearing the owner and pressing 42 on the map shows the owner comes back from the
        // server, not from local state.
        Emulator.press(42);
        Fight.until(() -> g.cityOwners[2] != null, 10000);
        assertTrue(g.cityOwners[2], g.cityOwners[2].startsWith("kai"));
    }

    @Test
    public void h_aScoreBelowTheLordsTakesNothing() throws Exception {
        // another player holds city 3 with a score of 100000
        ShopPeer rival = new ShopPeer(Fight.server.port(), "riv");
        assertEquals("1", rival.send(4, 3, 100000, 1, 9)[1]);
        // the fee of city 3
        g.gold = 100;
        Fight.enter(3);
        Fight.until(() -> g.confirmMenu != null && GameScreen.gameState == 70, 10000);
        assertEquals(100000, g.cityScores[3]);
        Emulator.press(-5);
        Emulator.waitFor(11, 20000);
        Fight.win();
        Fight.until(() -> g.loggedIn, 3000);
        Emulator.waitFor(70, 30000);
        assertEquals(1, g.cityFlags[3]);
        g.cityOwners[3] = null;
        Emulator.press(42);
        Fight.until(() -> g.cityOwners[3] != null, 10000);
        assertTrue(g.cityOwners[3], g.cityOwners[3].startsWith("riv"));
    }

    @Test
    public void i_levelUpRaisesTheStats() throws Exception {
        battle(0);
        SpellEffect hero = GameScreen.player;
        int level = hero.level;
        int maxHp = hero.baseMaxHp;
        int maxMp = hero.maxMp;
        int attack = hero.baseAttack;
        hero.exp = g.expToNextLevel - 1;
        // watched closely after each strike: the hero on the screen plays the level-up and is
        // soon idle
        long end = System.currentTimeMillis() + 60000;
        while (hero.level == level) {
            assertTrue(System.currentTimeMillis() < end);
            Fight.strike();
            for (int t = 0; t < 50 && hero.level == level; t++) {
                Thread.sleep(20);
            }
        }
        assertEquals(15, hero.state);
        assertNotNull(GameScreen.levelUpImage);
        assertEquals(level + 1, hero.level);
        assertEquals(maxHp + 10, hero.baseMaxHp);
        assertEquals(maxMp + 10, hero.maxMp);
        assertTrue(hero.baseAttack > attack);
        assertEquals(0, hero.exp);
        Fight.win();
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void j_theSpriteOfCity1DrawsMoney() throws Exception {
        battle(1);
        Monster box = null;
        // The last actor with typeId 0 is kept.
        for (int i = 1; i < GameScreen.actorList.size(); i++) {
            Monster actor = (Monster) GameScreen.actorList.elementAt(i);
            if (actor.typeId == 0) {
                box = actor;
            }
        }
        assertNotNull(box);
        int gold = g.gold;
        java.util.Random random = MainCanvas.random;
        // its round end draws 2: money
        MainCanvas.random = new java.util.Random() {
            public int nextInt() {
                return 2;
            }
        };
        try {
            while (GameScreen.actorList.contains(box)) {
                Fight.strike(box);
            }
        } finally {
            MainCanvas.random = random;
        }
        Fight.until(() -> message().contains("得到500元"), 2000);
        assertEquals(gold + 500, g.gold);
        Fight.win();
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void k_aBattleAfterADefeatPlacesTheHeroAfresh() throws Exception {
        // the lord laid deadly mines
        g.cellKinds[0] = 2;
        for (int i = 0; i < GameScreen.bagItemIds.length; i++) {
            if (GameScreen.bagItemIds[i] == 184) {
                GameScreen.bagItemIds[i] = -1;
            }
        }
        Fight.enter(0);
        SpellEffect hero = GameScreen.player;
        long end = System.currentTimeMillis() + 30000;
        boolean walked = false;
        // the hero walks to the bottom edge of the map and steps on a deadly mine there (or a
        // mine where it comes in kills it first)
        while (GameScreen.gameState != 59) {
            assertTrue("gameState " + GameScreen.gameState, System.currentTimeMillis() < end);
            if (GameScreen.gameState == 55) {
                Emulator.press(-5);
            } else if (GameScreen.gameState == 11 && g.labelIndex == 0 && !walked) {
                walked = true;
                hero.worldX = 144;
                hero.worldY = 204;
                lay(3);
            }
            Thread.sleep(20);
        }
        hero.worldX = 144;
        hero.worldY = 204;
        Emulator.waitFor(70, 30000);
        g.cellKinds[0] = 0;
        battle(0);
        // the script's two steps right and down, from the map's origin
        assertEquals(64, hero.worldX);
        assertEquals(64, hero.worldY);
        Fight.win();
        Emulator.waitFor(70, 30000);
    }

    /**
     * Boxed so Arrays.asList gives a list of items; on a short[] it would give one element, the
     * array, and indexOf would find nothing.
     */
    static Short[] box() {
        Short[] ids = new Short[GameScreen.bagItemIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = GameScreen.bagItemIds[i];
        }
        return ids;
    }
}
