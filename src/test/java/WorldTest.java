import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new role enters the world; its attributes, spells and automatic save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.roleList("127.0.0.1:1");
        RolesTest.create("lee");
    }

    @Test
    public void a_entersTheWorldMap() throws Exception {
        Emulator.enter(1, 1);
        assertEquals(1, GameScreen.selectedServer);
        assertEquals(1, GameScreen.player.level);
    }

    @Test
    public void b_attributesPanel() throws Exception {
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.waitFor(54, 2000);
        String lines = Arrays.asList(AppConfig.config.chatInput.labels).toString();
        assertTrue(lines, lines.contains("\u7b49\u7ea7\uff1a1"));
        // The panel's labels must hold the expected text, and none may have rendered as "null".
        assertTrue(lines, !lines.contains("null"));
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void c_spellList() throws Exception {
        Emulator.press(-7);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(54, 2000);
        // A new role is expected to list exactly four spells.
        assertEquals(4, AppConfig.config.overlayMenu.labels.length);
        Emulator.press(-5);
        Emulator.waitFor(70, 2000);
    }

    @Test
    public void d_unregisteredRoleIsSaved() throws Exception {
        ItemsTest.openBag();
        // The cursor is set directly, so the presses that follow act on the bag's first entry
        // wherever the cursor was left.
        AppConfig.config.currentMenu.cursor = 0;
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.waitFor(70, 2000);
        // The client's gold must equal field 3 of what Fight.saved returns for "lee", which shows
        // the save ran for a role that never registered.
        assertEquals(AppConfig.config.gold, Fight.saved("lee")[3]);
        assertTrue(AppConfig.config.gold > 0);
    }
}
