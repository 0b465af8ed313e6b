/*
 * Exercises the title menu on one MIDlet, started once and tested in name order. Each test begins
 * and ends at state 104, so a test that stops elsewhere breaks the ones after it. choose steps the
 * cursor down until the wanted entry is selected and fires it. The help and settings tests read
 * and set menu cursors directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title menu, help, settings and network mode, each from the title and back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Key codes the game reads for up, down, right, fire and back.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("127.0.0.1:1");
        Emulator.waitFor(104, 30000);
    }

    /**
     * Moves only down and counts on the menu wrapping, so the entry must exist or the loop never
     * ends.
     */
    private static void choose(int entry) throws InterruptedException {
        while (AppConfig.config.menuCursor != entry) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    @Test
    public void titleMenuMovesWrapsAndChooses() throws Exception {
        choose(0);
        Emulator.waitFor(36, 2000);
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
        // Up from entry 0 wraps to 3 and down from 3 wraps to 0, which shows the menu has four
        // entries.
        Emulator.press(UP);
        assertEquals(3, AppConfig.config.menuCursor);
        Emulator.press(DOWN);
        assertEquals(0, AppConfig.config.menuCursor);
        choose(1);
        Emulator.waitFor(41, 2000);
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
    }

    @Test
    public void helpPagesOpenAndClose() throws Exception {
        choose(1);
        Emulator.waitFor(41, 2000);
        // Help entries 0 to 3 open pages 102, 101, 103 and 102. # must leave each page open, and
        // back returns to state 41.
        int[] pages = {102, 101, 103, 102};
        for (int i = 0; i < pages.length; i++) {
            AppConfig.config.helpMenu.cursor = i;
            Emulator.press(FIRE);
            Emulator.waitFor(pages[i], 2000);
            Emulator.press(Canvas.KEY_POUND);
            assertEquals("a key other than back keeps the page", pages[i], GameScreen.gameState);
            Emulator.press(BACK);
            Emulator.waitFor(41, 2000);
        }
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
    }

    @Test
    public void helpMenuWrapsRightFromItsLastEntry() throws Exception {
        choose(1);
        Emulator.waitFor(41, 2000);
        ItemGrid help = AppConfig.config.helpMenu;
        // Up wraps to the last entry, then right wraps to entry 0, which opens page 102.
        Emulator.press(UP);
        assertEquals(help.itemCount - 1, help.selectedIndex());
        Emulator.press(RIGHT);
        assertEquals(0, help.selectedIndex());
        Emulator.press(FIRE);
        Emulator.waitFor(102, 2000);
        Emulator.press(BACK);
        Emulator.waitFor(41, 2000);
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
    }

    @Test
    public void settingsToggleOnScreen() throws Exception {
        choose(2);
        Emulator.waitFor(47, 2000);
        ItemGrid options = AppConfig.config.optionMenu;
        // Entry 1 flips saveData[1] between 1 and 0 and changes its label. Entry 2 flips
        // autoHealFlag to 1 minus its old value.
        byte weather = GameScreen.saveData[1];
        String label = options.labels[1];
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(weather == 1 ? 0 : 1, GameScreen.saveData[1]);
        assertTrue(!label.equals(options.labels[1]));
        int autoHeal = AppConfig.config.autoHealFlag;
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(1 - autoHeal, AppConfig.config.autoHealFlag);
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
    }

    @Test
    public void networkModeIsChosenAndKept() throws Exception {
        choose(2);
        Emulator.waitFor(47, 2000);
        // Entry 4 opens listMenu with focus. Its second row sets inputStep to 1 and gives focus
        // back to optionMenu.
        AppConfig.config.optionMenu.cursor = 4;
        Emulator.press(FIRE);
        assertTrue(AppConfig.config.listMenu.isFocused());
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(1, AppConfig.config.inputStep);
        assertTrue(AppConfig.config.optionMenu.isFocused());
        Emulator.press(BACK);
        Emulator.waitFor(104, 2000);
    }
}
