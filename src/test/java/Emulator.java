/*
 * Boots the real MIDlet inside MicroEmulator's headless launcher from a temporary JAD, then plays
 * it by calling the game screen's key handlers directly and polling the static gameState. start
 * must run once per JVM before any other helper, because every other method reads
 * AppConfig.config, which the started MIDlet fills. roleList, newRole and enter build on each
 * other to reach the role list and then the world map.
 */
import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator starts it, headless, with the JAD setting Game-Server
 * pointing at the given host:port, and drives it by keys through GameScreen.keyPressed.
 */
final class Emulator {
    private Emulator() {
    }

    static void start(String server) throws Exception {
        // The JAD names AppConfig as the MIDlet class and carries Game-Server, the one setting the
        // tests vary; deleteOnExit removes the file when the JVM ends.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,AppConfig\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nGame-Server: " + server + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        // The record store is kept in memory, and the system class loader is used, so the tests
        // see the MIDlet's own statics in the same classes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "AppConfig", "--propertiesjad", jad.getPath()});
    }

    /** The MIDlet started on the server setting; from the title, 开始游戏 opens the role list. */
    static void roleList(String server) throws Exception {
        start(server);
        waitFor(104, 30000);
        press(-5);
        waitFor(36, 2000);
    }

    /** A stand-in server, the MIDlet pointed at it, and a new role made on the role list. */
    static server.GameServer newRole(String role) throws Exception {
        // Port 0 lets the server pick a free port, which is read back with port() for the JAD.
        server.GameServer server = new server.GameServer(0);
        roleList("127.0.0.1:" + server.port());
        RolesTest.create(role);
        return server;
    }

    /** From the role list: the role in the row, 进入游戏, the server in its row; waits for the world map. */
    static void enter(int row, int serverIndex) throws Exception {
        // The cursor is set directly rather than stepped by keys; each -2 below then moves one
        // server row down.
        AppConfig.config.loadSlotMenu.cursor = row;
        press(-5);
        waitFor(50, 2000);
        press(-5);
        for (int i = 0; i < serverIndex; i++) {
            press(-2);
        }
        press(-5);
        waitFor(70, 30000);
    }

    /** Waits until gameState is the given state; fails after the time limit. */
    static void waitFor(int state, long millis) throws InterruptedException {
        // The deadline is absolute, so time spent sleeping counts; a state that is never reached
        // fails with both the seen and the wanted state.
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("gameState " + GameScreen.gameState + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** A key pressed and released, as the phone's keypad sends it. */
    static void press(int keyCode) throws InterruptedException {
        AppConfig.config.keyPressed(keyCode);
        AppConfig.config.keyReleased(keyCode);
        // The 60 ms pause gives the game loop time to handle the key before the next one arrives.
        Thread.sleep(60);
    }
}
