/*
 * Drives the role list through the emulator on one shared MIDlet. Setup opens the list against a
 * loopback address. create and submit fill and confirm the name form, and each test then reads the
 * list's labels, so roles made by one test stay for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The role list: a role is created, a bad or taken name refused, a role deleted. */
public class RolesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.roleList("127.0.0.1:1");
    }

    /** The role list's labels. */
    static String roles() {
        // Joins the labels in List.toString form, so a test can look for a name with contains and
        // compare two snapshots as plain strings.
        return Arrays.asList(AppConfig.config.loadSlotMenu.labels).toString();
    }

    /** 新建角色 with the name typed and OK pressed; true when the form closed. */
    static boolean create(String name) throws Exception {
        // Row 0 is the 新建角色 entry. Pressing -5 there opens the name form that submit then fills.
        AppConfig.config.loadSlotMenu.cursor = 0;
        Emulator.press(-5);
        return submit(name);
    }

    /**
     * Needs the name form open, since nameField is non-null only while it is. OK goes to the same
     * commandAction the form's own button would reach. A null nameField afterwards means the form
     * closed and the name was accepted. A refused name leaves the form open for the next try.
     */
    static boolean submit(String name) {
        assertNotNull(AppConfig.config.nameField);
        AppConfig.config.nameField.setString(name);
        AppConfig.config.commandAction(AppConfig.config.okCommand, AppConfig.display.getCurrent());
        return AppConfig.config.nameField == null;
    }

    @Test
    public void createdRoleIsListed() throws Exception {
        assertTrue(create("lee"));
        assertTrue(roles(), roles().contains("lee"));
    }

    @Test
    public void blankMarkedOrTakenNamesAreRefused() throws Exception {
        // ann is created first so that the last bad name is a taken one.
        create("ann");
        String before = roles();
        // The form is opened once, and because every refused name keeps it open, the loop reuses
        // it.
        AppConfig.config.loadSlotMenu.cursor = 0;
        Emulator.press(-5);
        // Blank, then names holding =, a comma, a single quote or a double quote, then a
        // duplicate.
        String[] bad = {"  ", "a=b", "a,b", "a'b", "a\"b", "ann"};
        for (int i = 0; i < bad.length; i++) {
            assertTrue("refused: " + bad[i], !submit(bad[i]));
        }
        // Back closes the form that is still open. The list must equal the snapshot, so no refused
        // name was added.
        AppConfig.config.commandAction(AppConfig.config.backCommand, AppConfig.display.getCurrent());
        assertEquals(before, roles());
    }

    @Test
    public void deletedRoleLeavesTheListAndItsSave() throws Exception {
        create("bob");
        // the save that entering the world leaves
        RecordStore.openRecordStore("ZG312SAVEbob", true).closeRecordStore();
        String[] labels = AppConfig.config.loadSlotMenu.labels;
        // Puts the cursor on bob's row, wherever the list placed it.
        AppConfig.config.loadSlotMenu.cursor = Arrays.asList(labels).indexOf("bob");
        // Opening the row leads to state 50. Down then -5 there deletes, and the list returns as
        // state 36.
        Emulator.press(-5);
        Emulator.waitFor(50, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(36, 2000);
        assertTrue(roles(), !roles().contains("bob"));
        // The save store named from the prefix and the role must be gone too, not only the label.
        assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("ZG312SAVEbob"));
    }
}
