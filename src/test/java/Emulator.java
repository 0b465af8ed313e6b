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
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,AppConfig\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nGame-Server: " + server + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "AppConfig", "--propertiesjad", jad.getPath()});
    }

    /** Waits until gameState is the given state; fails after the time limit. */
    static void waitFor(int state, long millis) throws InterruptedException {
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
        Thread.sleep(60);
    }
}
