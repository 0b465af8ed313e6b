/*
 * Starts the MIDlet against a port where nothing listens, changes a setting in a menu reached from
 * the title, and exits. It then checks that record 1 of ZG312SET holds the new byte.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit from the title: the loop ends, the settings are saved and the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitSavesTheSettings() throws Exception {
        Emulator.start("127.0.0.1:1");
        Emulator.waitFor(104, 30000);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(47, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        // Read right after the change, so the assertion compares against the value the game should
        // save.
        byte weather = GameScreen.saveData[1];
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(-1, 2000);
        Thread.sleep(500);
        RecordStore settings = RecordStore.openRecordStore("ZG312SET", false);
        assertEquals(weather, settings.getRecord(1)[1]);
    }
}
