/*
 * Boots the emulator and fails unless state 104 appears within 30 seconds.
 */
import org.junit.Test;

/** The program starts as the emulator starts it and reaches the title menu. */
public class StartTest {
    @Test
    public void startsToTheTitleMenu() throws Exception {
        Emulator.start("127.0.0.1:1");
        Emulator.waitFor(104, 30000);
    }
}
