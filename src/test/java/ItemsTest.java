/*
 * Exercises the bag, the equipment and the auction screens of one role, ann, in name order, so
 * each test finds the bag as the previous test left it. put plants items straight into the static
 * bag arrays. A second client, ShopPeer as bob, posts and buys offers on the same server. openBag
 * and openOffers reach the screens by key, and offer finds an item's row on the shown page by its
 * id in iconCodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag and the equipment (物品), and the auction house (key 1): selling, the offer pages, buying. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static server.GameServer server;
    static GameScreen game;
    static ShopPeer peer;

    @BeforeClass
    public static void start() throws Exception {
        Social.start("ann");
        server = Social.server;
        game = AppConfig.config;
        // bob talks to the server ann's game uses, so his offers show up in her lists.
        peer = new ShopPeer(server.port(), "bob");
    }

    /** An item in a bag slot, as loot would leave it (id, level, kind). */
    static void put(int slot, int id, int level, int kind) {
        // The casts match the arrays' types: the id as a short, the level and kind as bytes;
        // nothing else about the slot changes.
        GameScreen.bagItemIds[slot] = (short) id;
        GameScreen.bagItemLevels[slot] = (byte) level;
        GameScreen.bagItemKinds[slot] = (byte) kind;
    }

    /** The message box's text; a key closes it, back to the world map. */
    static String message() throws Exception {
        Emulator.waitFor(14, 5000);
        // Read before the key press, which closes the box.
        String text = Arrays.toString(AppConfig.config.messageBox.labels);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);
        return text;
    }

    static void openBag() throws Exception {
        Emulator.press(-7);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(56, 2000);
    }

    /** 买物品 with the type, class (-1: none asked) and order rows chosen: the offers (request 9). */
    static void openOffers(int type, int cls, int order) throws Exception {
        Emulator.press(49);
        Emulator.waitFor(61, 2000);
        Emulator.press(-5);
        game.buyTypeMenu.cursor = type;
        Emulator.press(-5);
        if (cls >= 0) {
            game.armorTypeMenuObj.cursor = cls;
            Emulator.press(-5);
        }
        game.armorMenu.cursor = order;
        Emulator.press(-5);
        Emulator.waitFor(52, 5000);
    }

    /** The row of the offer of this item id on the page shown. */
    static int offer(int id) {
        // Searches the 16 rows of one page; on failure it lists the ids shown.
        for (int i = 0; i < 16; i++) {
            if (GameScreen.iconCodes[i] == id) {
                return i;
            }
        }
        throw new AssertionError("no offer of " + id + " in " + Arrays.toString(GameScreen.iconCodes));
    }

    @Test
    public void a_potionIsUsedAndGearEquippedAndTakenOff() throws Exception {
        // Item 120 at level 3, kind 9, goes in slot 4. Using what slot 0 already holds raises hp
        // from 10 to 110 and empties that slot.
        put(4, 120, 3, 9);
        GameScreen.player.hp = 10;
        openBag();
        game.currentMenu.cursor = 0;
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(110, GameScreen.player.hp);
        assertEquals(-1, GameScreen.bagItemIds[0]);
        game.currentMenu.cursor = 4;
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(120, GameScreen.avatarIds[0]);
        assertEquals(-1, GameScreen.bagItemIds[4]);
        // Equipping 120 sets equipAttack to 17. Taking it off returns equipAttack to 0 and puts
        // the item in slot 0, which is free.
        assertEquals(17, GameScreen.player.equipAttack);
        game.currentMenu.cursor = 0;
        Emulator.press(-3);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(-1, GameScreen.avatarIds[0]);
        assertEquals(120, GameScreen.bagItemIds[0]);
        assertEquals(0, GameScreen.player.equipAttack);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void b_itemIsPawnedAndTheBagSorted() throws Exception {
        int gold = game.gold;
        // Slot 9 gets item 0 of kind 1. After item 120 in slot 0 is pawned for 10 gold, # sorts
        // the bag so the items close up from the front, and item 0 lands in slot 0 with its kind.
        put(9, 0, 1, 1);
        openBag();
        game.currentMenu.cursor = 0;
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(gold + 10, game.gold);
        assertEquals(-1, GameScreen.bagItemIds[0]);
        Emulator.press(35);
        assertEquals("[0, 180, 183, 184, -1, -1]", Arrays.toString(Arrays.copyOf(GameScreen.bagItemIds, 6)));
        assertEquals(1, GameScreen.bagItemKinds[0]);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void c_gearOfAnotherClassIsNotEquipped() throws Exception {
        // Slot 0 now holds item 0, which this role can't wear; the bag and the equipment stay as
        // they were.
        openBag();
        game.currentMenu.cursor = 0;
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue(message().contains("不能装备"));
        assertEquals(0, GameScreen.bagItemIds[0]);
        assertEquals(-1, GameScreen.avatarIds[0]);
    }

    @Test
    public void d_soldItemLeavesTheBagAndIsOffered() throws Exception {
        Emulator.press(49);
        Emulator.waitFor(61, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(53, 2000);
        // Row 3 of the sell list is bag slot 3, holding item 184; keys 1, 0, 0 type the price 100.
        game.auctionSellMenu.cursor = 3;
        Emulator.press(-5);
        Emulator.press(49);
        Emulator.press(48);
        Emulator.press(48);
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertEquals(-1, GameScreen.bagItemIds[3]);
        openOffers(4, -1, 0);
        int row = offer(184);
        assertEquals(100, GameScreen.cardIds[row]);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void e_offersArePagedAndBought() throws Exception {
        // 17 offers of item 181, priced 1 to 17 and listed cheapest first in order row 0, fill
        // page 1 with prices 1–16 and leave 17 for page 2.
        for (int price = 1; price <= 17; price++) {
            peer.send(11, Short.valueOf((short) 181), 0, 0, price);
        }
        game.gold = 1000;
        openOffers(4, -1, 0);
        assertEquals(1, GameScreen.cardIds[0]);
        assertEquals(16, GameScreen.cardIds[15]);
        game.itemMenu.cursor = 15;
        // From the last row of a page, -4 loads the next page.
        Emulator.press(-4);
        Emulator.waitFor(52, 5000);
        assertEquals(2, game.currentPage);
        assertEquals(17, GameScreen.cardIds[0]);
        game.itemMenu.cursor = 0;
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        // Buying the offer priced 17 leaves 1000 − 17 = 983 gold, and the item fills slot 3, which
        // the sale in d emptied.
        assertEquals(983, game.gold);
        assertEquals(181, GameScreen.bagItemIds[3]);
    }

    @Test
    public void f_typeAndClassChooseTheOffers() throws Exception {
        // An offer of item 120 with kind 9 at price 5. With type row 0 and class row 2 it is the
        // only offer listed, so row 1 is empty.
        peer.send(11, Short.valueOf((short) 120), 0, 9, 5);
        openOffers(0, 2, 0);
        assertEquals(5, GameScreen.cardIds[offer(120)]);
        assertEquals(-1, GameScreen.iconCodes[1]);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void g_buyingIsRefusedForReputationSoldOutOrMoney() throws Exception {
        // Three refusals in turn: first this offer of 180; then the 184 offer, which bob buys
        // first with request 10; then 180 again with 10 gold against its price of 50, after which
        // gold is unchanged.
        peer.send(11, Short.valueOf((short) 180), 5, 0, 50);
        openOffers(4, -1, 1);
        game.itemMenu.cursor = offer(180);
        Emulator.press(-5);
        assertTrue(message().contains("声望不足"));
        openOffers(4, -1, 1);
        int row = offer(184);
        // bob buys by the value itemPriceTable holds for the row, so ann's later buy finds the
        // item gone.
        assertEquals("1", peer.send(10, GameScreen.itemPriceTable[row], 1)[1]);
        game.itemMenu.cursor = row;
        Emulator.press(-5);
        assertTrue(message().contains("物品已卖出"));
        game.gold = 10;
        openOffers(4, -1, 1);
        game.itemMenu.cursor = offer(180);
        Emulator.press(-5);
        assertTrue(message().contains("金钱不足"));
        assertEquals(10, game.gold);
    }

    @Test
    public void h_sellingWithoutAPriceKeepsTheItem() throws Exception {
        Emulator.press(49);
        Emulator.waitFor(61, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(53, 2000);
        // Row 2 is confirmed with no price typed, and the item stays in slot 2.
        game.auctionSellMenu.cursor = 2;
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertEquals(183, GameScreen.bagItemIds[2]);
    }
}
