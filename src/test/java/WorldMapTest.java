/*
 * Takes one role, kim, from its first map through cities and countries in name order, each test
 * going on where the last left the game. holdUntil and waitUntil poll shared game fields with a 5
 * second limit, hover waits for the cursor on a city, and drawn collects the text paint would
 * show. request speaks the protocol as another phone through ShopPeer.post. The online half begins
 * in d, which registers kim and stores an owner for city 5 that f and g then read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The starter cities and walking in a city; then, online, the cities refreshed, the world map's
 * cursor, scrolling and travel between countries, and a city entered for its fee.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    static server.GameServer server;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.newRole("kim");
        Emulator.enter(1, 1);
        game = AppConfig.config;
    }

    /** A key held until the condition holds (the game moves on it every frame), then let go. */
    static void holdUntil(int key, BooleanSupplier done) throws Exception {
        // The game moves on a held key every frame, so the key stays down while the condition is
        // polled each millisecond. It is released before failing too, so no later test finds it
        // held. The method waits 100 ms after release before returning.
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                game.keyReleased(key);
                fail("key " + key + " held 5 s, gameState " + GameScreen.gameState);
            }
            Thread.sleep(1);
        }
        game.keyReleased(key);
        Thread.sleep(100);
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls every 20 ms. The assertion fails with the current gameState once 5 seconds have
        // passed.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("gameState " + GameScreen.gameState, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void hover(int city) throws Exception {
        // cursorOnWall, together with cursorIndex, identifies the city under the cursor.
        waitUntil(() -> game.cursorOnWall && game.cursorIndex == city);
    }

    /** The texts paint draws on the current screen. */
    static String drawn() {
        final StringBuilder text = new StringBuilder();
        // Only the string calls record anything: each string or substring is appended with a |
        // after it, so a check such as "义渠|" matches a whole drawn string. The clip reports 176 by
        // 220, and chars, images and shapes add nothing.
        game.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('|');
            }
            public void drawSubstring(String s, int o, int n, int x, int y, int a) {
                text.append(s.substring(o, o + n)).append('|');
            }
            public void drawChar(char c, int x, int y, int a) {}
            public void drawChars(char[] c, int o, int n, int x, int y, int a) {}
            public void clipRect(int x, int y, int w, int h) {}
            public void setClip(int x, int y, int w, int h) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 176; }
            public int getClipHeight() { return 220; }
            public void translate(int x, int y) {}
            public int getTranslateX() { return 0; }
            public int getTranslateY() { return 0; }
            public void setColor(int c) {}
            public void setColor(int r, int g, int b) {}
            public void setGrayScale(int v) {}
            public int getColor() { return 0; }
            public int getRedComponent() { return 0; }
            public int getGreenComponent() { return 0; }
            public int getBlueComponent() { return 0; }
            public int getGrayScale() { return 0; }
            public int getDisplayColor(int c) { return c; }
            public void setFont(Font f) {}
            public Font getFont() { return Font.getDefaultFont(); }
            public void setStrokeStyle(int s) {}
            public int getStrokeStyle() { return 0; }
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) {}
            public void drawRGB(int[] p, int o, int s, int x, int y, int w, int h, boolean a) {}
            public void drawLine(int a, int b, int c, int d) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRoundRect(int x, int y, int w, int h, int a, int b) {}
            public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
            public void drawArc(int x, int y, int w, int h, int a, int b) {}
            public void fillArc(int x, int y, int w, int h, int a, int b) {}
            public void fillTriangle(int a, int b, int c, int d, int e, int f) {}
            public void copyArea(int a, int b, int c, int d, int e, int f, int g) {}
        });
        return text.toString();
    }

    /** A request from another player's phone to the stand-in; its reply text. */
    static String request(int id, String key, Object... fields) throws Exception {
        // Unlike Social.send, a reply code other than the request id fails the test here.
        String[] reply = ShopPeer.post(server.port(), id, key, fields);
        assertEquals(String.valueOf(id), reply[0]);
        return reply[1];
    }

    /** Back to the world map by the pause menu's 返回地图. */
    static void backToMap() throws Exception {
        // -6 opens the pause menu, and row 3 is 返回地图. The wait for state 70 allows up to 30
        // seconds.
        Emulator.press(-6);
        game.cityMenu.cursor = 3;
        Emulator.press(-5);
        Emulator.waitFor(70, 30000);
    }

    @Test
    public void a_starterCityRunsStartScriptFirst() throws Exception {
        // One frame left of the cursor's start lies 屯留, not yet open.
        holdUntil(-3, () -> game.connState <= 74);
        // With city 5 under the cursor, fire shows 不可进入. That box returns to state 70 within 3
        // seconds with no key pressed.
        hover(5);
        Emulator.press(-5);
        assertEquals(14, GameScreen.gameState);
        assertEquals("不可进入", game.messageBox.labels[0]);
        Emulator.waitFor(70, 3000);

        // Further left to city 0, a starter city.
        holdUntil(-3, () -> game.connState <= 32);
        hover(0);
        // A starter city shows its name only.
        String shown = drawn();
        assertTrue(shown, shown.contains("义渠|") && !shown.contains("城主："));
        Emulator.press(-5);
        Emulator.waitFor(55, 5000);
        assertEquals("/start.s", game.currentScript);
        assertEquals("老兵", game.dialogTitle);
        // The dialog advances one line per press. Every press before the last keeps state 55, and
        // the last ends the script, after which state 11 follows.
        int lines = game.dialogLines.length;
        for (int i = 1; i < lines; i++) {
            Emulator.press(-5);
            assertEquals(55, GameScreen.gameState);
        }
        Emulator.press(-5);
        Emulator.waitFor(11, 2000);
        // /1.s loaded the city map and its two soldiers before /start.s.
        assertEquals(6, game.mapCols);
        assertEquals(3, GameScreen.actorList.size());
        assertTrue(game.timerRunning);
    }

    @Test
    public void b_walkingStopsAtWallsAndStepsOnScriptedTile() throws Exception {
        // Waits for gameMode 5. The hero starts at worldY 64.
        waitUntil(() -> GameScreen.gameMode == 5);
        assertEquals(64, GameScreen.player.worldY);
        // Up to the city wall (row 0 is blocked): the hero stops below it.
        game.keyPressed(-1);
        Thread.sleep(1200);
        game.keyReleased(-1);
        assertTrue("y " + GameScreen.player.worldY, GameScreen.player.worldY >= 30 && GameScreen.player.worldY < 40);
        // Left onto the named tile of row 1: its script talks, then gives a sword (item 0).
        holdUntil(-3, () -> GameScreen.gameState == 55);
        assertEquals("/b.s", game.currentScript);
        assertEquals("铁匠", game.dialogTitle);
        // Key 8 (56) is pressed until the dialog closes.
        while (GameScreen.gameState == 55) {
            Emulator.press(56);
        }
        Emulator.waitFor(14, 2000);
        assertEquals("得到:剑1", game.messageBox.labels[0]);
        boolean sword = false;
        // A sword in any bag slot counts.
        for (int i = 0; i < GameScreen.bagItemIds.length; i++) {
            sword |= GameScreen.bagItemIds[i] == 0;
        }
        assertTrue(sword);
        Emulator.waitFor(11, 3000);
    }

    @Test
    public void c_secondStarterCityRunsItsOwnScript() throws Exception {
        backToMap();
        // These connState and cursorMax values put the cursor on city 1.
        game.connState = 50;
        game.cursorMax = 66;
        hover(1);
        Emulator.press(-5);
        Emulator.waitFor(11, 5000);
        assertEquals("/2.s", game.currentScript);
        // the hero, the sprite of d0 and two soldiers
        assertEquals(4, GameScreen.actorList.size());
        backToMap();
    }

    @Test
    public void d_starRefreshesTheCountrysCities() throws Exception {
        // Before cities 0 and 1 are taken, * asks nothing.
        Emulator.press(42);
        // While the starter cities are open, * stays in state 70 and leaves city 5's flag at 0.
        assertEquals(70, GameScreen.gameState);
        assertEquals(0, game.cityFlags[5]);

        // Registers kim through row 2 of bottomMenu, as Social.start does.
        Emulator.press(-6);
        game.bottomMenu.cursor = 2;
        Emulator.press(-5);
        Emulator.waitFor(70, 5000);
        assertTrue(!"0".equals(game.accountKey));
        // han registers with class 1. Requests 4 and 5 are then sent for city 5 under han's key,
        // the second carrying the message 此城有主, and each must reply "1".
        String key = request(1, "han", 1);
        key = key.substring(0, key.indexOf(','));
        assertEquals("1", request(4, key, 5, 500, GameScreen.selectedServer, 3));
        assertEquals("1", request(5, key, 5, "此城有主", GameScreen.selectedServer));
        // Taking cities 0 and 1 brings two message boxes, closed one by one.
        game.cityFlags[0] = 2;
        game.cityFlags[1] = 2;
        for (int hint = 0; hint < 2; hint++) {
            Emulator.waitFor(14, 5000);
            Emulator.press(-5);
        }
        Emulator.waitFor(70, 2000);

        // Now * asks the server, and the wait ends when city 5 gains a flag. The refresh brings
        // owner "han 战士", level 50, the message, flag 1 for cities 5 and 25, and one letter.
        Emulator.press(42);
        waitUntil(() -> GameScreen.gameState == 70 && game.cityFlags[5] != 0);
        assertEquals("han 战士", game.cityOwners[5]);
        assertEquals(50, game.cityLevels[5]);
        assertEquals("此城有主", game.cityMessages[5]);
        assertEquals(1, game.cityFlags[5]);
        assertEquals(1, game.cityFlags[25]);
        assertEquals(1, game.letterCount);
    }

    @Test
    public void e_travelBetweenCountriesAtTheEdges() throws Exception {
        // 中国 has no country to its left.
        holdUntil(-3, () -> game.connState <= 10);
        game.keyPressed(-3);
        Thread.sleep(200);
        game.keyReleased(-3);
        assertNull(game.mailDetailMenu);

        // Holding right reaches the edge and offers 进入高丽, with the 200-wide map scrolled to 176 -
        // 200 = -24. Down and fire decline: actionType stays 0 and the image stays 200 wide.
        holdUntil(-4, () -> game.mailDetailMenu != null);
        assertEquals("进入高丽", game.mailDetailMenu.detailLines[0]);
        assertEquals(176 - 200, game.scrollX);
        Emulator.press(-2);
        Emulator.press(-5);
        assertNull(game.mailDetailMenu);
        assertEquals(0, game.actionType);
        assertEquals(200, game.boardImage.getWidth());

        // Fire on the first option enters 高丽, giving actionType 1 and a 176-wide image at scroll
        // 0.
        holdUntil(-4, () -> game.mailDetailMenu != null);
        Emulator.press(-5);
        assertEquals(1, game.actionType);
        assertEquals(176, game.boardImage.getWidth());
        assertEquals(0, game.scrollX);
        holdUntil(-4, () -> game.cursorOnWall);
        assertEquals("马转里", game.cityNames[game.cursorIndex]);

        // The right edge of 高丽 offers 日本, and entering it replaces the board image.
        holdUntil(-4, () -> game.mailDetailMenu != null);
        assertEquals("进入日本", game.mailDetailMenu.detailLines[0]);
        Image korea = game.boardImage;
        Emulator.press(-5);
        assertEquals(2, game.actionType);
        assertTrue(game.boardImage != korea);

        // Left edges lead back from 日本 to 高丽 to 中国, restoring actionType 0 and the 200-wide image.
        holdUntil(-3, () -> game.mailDetailMenu != null);
        assertEquals("进入高丽", game.mailDetailMenu.detailLines[0]);
        Emulator.press(-5);
        holdUntil(-3, () -> game.mailDetailMenu != null);
        assertEquals("进入中国", game.mailDetailMenu.detailLines[0]);
        Emulator.press(-5);
        assertEquals(0, game.actionType);
        assertEquals(200, game.boardImage.getWidth());
    }

    @Test
    public void f_cursorScrollsAndShowsTheCityUnderIt() throws Exception {
        // The cursor goes down to the screen's edge, then the map (229 high) scrolls up.
        holdUntil(-2, () -> game.scrollY == MainCanvas.screenHeight - 229);
        // While the map is scrolled, cursorMax stays within 12 of the bottom. Holding up brings
        // both the scroll and the cursor back to the top.
        assertTrue(game.cursorMax >= MainCanvas.screenHeight - 12);
        holdUntil(-1, () -> game.scrollY == 0 && game.cursorMax <= 10);

        // cursorMax 94, then connState 74, reaches city 5. Its drawn text now holds the owner, fee
        // and message stored in d.
        holdUntil(-2, () -> game.cursorMax >= 94);
        holdUntil(-3, () -> game.connState <= 74);
        hover(5);
        String shown = drawn();
        assertTrue(shown, shown.contains("屯留|"));
        assertTrue(shown, shown.contains("城主：han 战士|"));
        assertTrue(shown, shown.contains("攻城费：50|"));
        assertTrue(shown, shown.contains("城主留言:此城有主|"));
    }

    @Test
    public void g_cityEnteredForItsFeeOrRefused() throws Exception {
        // With 10 gold the fee shown in f, 50, is refused and gold is untouched. With 100 the fee
        // is paid, leaving 50, and city 5 is entered, running /6.s.
        game.gold = 10;
        Emulator.press(-5);
        waitUntil(() -> GameScreen.gameState == 70 && game.confirmMenu != null);
        assertEquals("是否进入？", game.confirmMenu.detailLines[0]);
        Emulator.press(-5);
        waitUntil(() -> GameScreen.gameState == 14 && "金钱不足".equals(game.messageBox.labels[0]));
        assertEquals(10, game.gold);
        Emulator.waitFor(70, 5000);

        game.gold = 100;
        Emulator.press(-5);
        waitUntil(() -> GameScreen.gameState == 70 && game.confirmMenu != null);
        Emulator.press(-5);
        Emulator.waitFor(11, 10000);
        assertEquals(50, game.gold);
        assertEquals(5, game.currentCity);
        assertEquals("/6.s", game.currentScript);
    }
}
