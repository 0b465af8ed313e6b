/*
 * Checks that a level-up won in battle is written to the record store at once and survives a
 * save-and-quit and reload. The role "sav" registers through the bottom menu so that saving
 * returns to the title. In city 0 it is put one experience point short of a level and strikes
 * until it levels. The saved stats and the record label "sav 2级" are checked both before and after
 * reopening the role from the load menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The automatic save: a level-up in battle is saved at once and the reopened role shows it. */
public class AutoSaveTest {
    /**
     * Opened without creating it. Ids run from 1 to getNumRecords, and each record starts with a
     * UTF string, the slot label the load menu shows.
     */
    static List<String> roleRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ZG312RLS", false);
        List<String> roles = new ArrayList<String>();
        for (int id = 1; id <= store.getNumRecords(); id++) {
            roles.add(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF());
        }
        store.closeRecordStore();
        return roles;
    }

    @Test
    public void levelUpInBattleIsSavedAndShownOnReopening() throws Exception {
        Fight.start("sav", 1);
        GameScreen g = Fight.game();
        // registered, so that 保存退出 goes back to the title
        Emulator.press(-6);
        g.bottomMenu.cursor = 2;
        Emulator.press(-5);
        Fight.until(() -> !"0".equals(g.accountKey), 10000);
        Emulator.waitFor(70, 10000);

        Fight.enter(0);
        Emulator.waitFor(11, 20000);
        SpellEffect hero = GameScreen.player;
        int maxHp = hero.baseMaxHp;
        // One point short, so the next kill's experience levels up. The saved level is 2, the
        // experience is reset to 0 and the max HP is 10 higher.
        hero.exp = g.expToNextLevel - 1;
        Fight.strikeUntil(() -> hero.level > 1, 60000);
        int[] saved = Fight.saved("sav");
        assertEquals(2, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(maxHp + 10, saved[2]);
        assertTrue(roleRecords().toString(), roleRecords().contains("sav 2级"));
        Fight.win();
        Emulator.waitFor(70, 30000);

        // 保存退出, then the role again from the title
        Emulator.press(-6);
        // Entry 6 is 保存退出. FIRE on the title in state 104 opens the slot menu in state 36, and the
        // role is reopened by the index of its label.
        g.bottomMenu.cursor = 6;
        Emulator.press(-5);
        Emulator.waitFor(104, 20000);
        Emulator.press(-5);
        Emulator.waitFor(36, 2000);
        assertTrue(Arrays.asList(g.loadSlotMenu.labels).contains("sav 2级"));
        Emulator.enter(Arrays.asList(g.loadSlotMenu.labels).indexOf("sav 2级"), 1);
        assertEquals(2, GameScreen.player.level);
        assertEquals(maxHp + 10, GameScreen.player.baseMaxHp);
    }
}
