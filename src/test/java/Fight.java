/*
 * Plays a real city battle by bending the game's state rather than steering the hero. enter aims
 * the map cursor by writing its coordinates, strike moves the nearest monster onto the hero's
 * strike point and presses 5, and strikeUntil and win repeat that until a condition holds. The
 * server set by start stays in the static field for the test class that uses it. saved reads the
 * role record the game writes to its record store.
 */
import java.util.function.BooleanSupplier;

/**
 * Helper of BattleTest and AutoSaveTest: starts the game on the stand-in server with a new role
 * in the world, puts the map cursor on a city and plays a city battle by the keys, as a player
 * does: turn to the nearest monster and strike.
 */
final class Fight {
    /**
     * Set by start and kept for later assertions; it is never closed here.
     */
    static server.GameServer server;

    private Fight() {
    }

    static GameScreen game() {
        return AppConfig.config;
    }

    /** Title, 开始游戏, 新建角色 with the name, the role's 进入游戏 and the given server. */
    static void start(String role, int serverIndex) throws Exception {
        server = Emulator.newRole(role);
        Emulator.enter(1, serverIndex);
    }

    /** Puts the world-map cursor on the city and presses 5. */
    static void enter(int city) throws Exception {
        Emulator.waitFor(70, 30000);
        GameScreen g = game();
        // Scroll is reset first so the city's stored point is a screen point; connState and
        // cursorMax take the cursor position, 7 pixels right of and below that point.
        g.scrollX = 0;
        g.scrollY = 0;
        g.connState = g.cityXs[city] + 7;
        g.cursorMax = g.cityYs[city] + 7;
        // Waits for the game loop to register that the cursor is on this city before 5 is pressed.
        until(() -> g.cursorOnWall && g.cursorIndex == city, 2000);
        Emulator.press(-5);
    }

    /** Waits for the condition; fails after the time limit. */
    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached; gameState " + GameScreen.gameState + " music " + game().musicFlag + " box " + (game().messageBox == null ? null : java.util.Arrays.asList(game().messageBox.labels)) + " class " + game().classMenu + " confirm " + game().confirmMenu + " err " + game().errorMessage + " errorPending " + game().errorPending);
            }
            Thread.sleep(20);
        }
    }

    static int monsters() {
        // Element 0 is skipped as in strike, so the count leaves it out; with no list the count is
        // 0.
        return GameScreen.actorList == null ? 0 : GameScreen.actorList.size() - 1;
    }

    /**
     * One round: the nearest monster stands where the hero's strike lands (its centre 20 pixels
     * below the hero's, where every strike probes first) and 5 is pressed.
     */
    static void strike() throws InterruptedException {
        if (GameScreen.gameState == 55) {
            // a script dialog: 5 reads on
            Emulator.press(-5);
            return;
        }
        SpellEffect hero = GameScreen.player;
        Monster target = null;
        // best starts at MAX_VALUE so the first eligible monster always wins. The distance is
        // Manhattan: dx 30 and dy 40 give 70.
        int best = Integer.MAX_VALUE;
        // gameState is checked on every step, so the scan stops as soon as the state leaves 11.
        for (int i = 1; GameScreen.gameState == 11 && i < GameScreen.actorList.size(); i++) {
            Monster m = (Monster) GameScreen.actorList.elementAt(i);
            int d = Math.abs(m.worldX - hero.worldX) + Math.abs(m.worldY - hero.worldY);
            // Monsters in state 3 are never targeted.
            if (m.state != 3 && d < best) {
                best = d;
                target = m;
            }
        }
        // With no target, a short wait lets the battle move on before strikeUntil calls again.
        if (target == null) {
            Thread.sleep(50);
            return;
        }
        strike(target);
    }

    /** The target stands where the hero's strike lands and 5 is pressed. */
    static void strike(Monster target) throws InterruptedException {
        target.worldX = GameScreen.player.worldX;
        target.worldY = GameScreen.player.worldY + 20;
        Emulator.press(53);
        Emulator.press(53);
    }

    /** The saved role ZG312SAVE<name>: its level, exp, base hp and gold. */
    static int[] saved(String name) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(
                "ZG312SAVE" + name, false);
        byte[] record = null;
        // Retries while record 1 is missing, 50 ms apart; the 22nd failed read is rethrown.
        for (int tries = 0; record == null; tries++) {
            try {
                record = store.getRecord(1);
            } catch (javax.microedition.rms.InvalidRecordIDException e) {
                // the game is writing it right now
                if (tries > 20) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        store.closeRecordStore();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
        // The fields before level are skipped in record order (a string, two ints, a string).
        // After gold, two ints are skipped and the next int is returned as base hp.
        in.readUTF();
        in.readInt();
        in.readInt();
        in.readUTF();
        int level = in.readInt();
        int exp = in.readInt();
        int gold = in.readInt();
        in.readInt();
        in.readInt();
        return new int[] {level, exp, in.readInt(), gold};
    }

    static int monsterHp() {
        int sum = 0;
        // Sums hitPoints over every actor after element 0; actorList must be set and all of those
        // actors must be Monsters.
        for (int i = 1; i < GameScreen.actorList.size(); i++) {
            sum += ((Monster) GameScreen.actorList.elementAt(i)).hitPoints;
        }
        return sum;
    }

    /** Strikes until the condition holds; fails after the time limit. */
    static void strikeUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached by striking; gameState " + GameScreen.gameState);
            }
            strike();
        }
    }

    /** Strikes until the battle is won (the victory screen, state 60). */
    static void win() throws InterruptedException {
        // 90 s allows many rounds, since each strike costs at least 120 ms of key pauses.
        strikeUntil(() -> GameScreen.gameState == 60, 90000);
    }
}
