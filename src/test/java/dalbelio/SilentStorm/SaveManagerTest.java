/*
 * Round-trips the settings and the saved game through the emulator's in-memory record stores with
 * SaveManager, then checks what a load restores, replaces or leaves alone. The tests share the one
 * GameContext instance, GameConfig's static tables and grid, and saved-game record 0 with
 * GameMIDletTest. So each test sets the values it checks before saving and changes them before
 * loading, and a matching read can only have come from the store.
 */
package dalbelio.SilentStorm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveManagerTest {
    private final SaveManager saves = new SaveManager();
    private final GameContext game = GameContext.getInstance();

    @BeforeClass
    public static void startMIDlet() {
        Emulator.start();
    }

    private void setSettings(int primary, int secondary, int tertiary) {
        GameConfig.primarySetting = primary;
        GameConfig.secondarySetting = secondary;
        GameConfig.tertiarySetting = tertiary;
    }

    private void assertSettings(int primary, int secondary, int tertiary) {
        assertEquals(primary, GameConfig.primarySetting);
        assertEquals(secondary, GameConfig.secondarySetting);
        assertEquals(tertiary, GameConfig.tertiarySetting);
    }

    @Test
    public void settingsComeBackAfterTheyChange() {
        setSettings(1, 2, 3);
        game.profileValue = 44;
        // The first and last cells of tables 300 to 308 and 311 to 319 mark each kept range's
        // ends.
        GameConfig.tables[300][0] = 5;
        GameConfig.tables[308][9] = 6;
        GameConfig.tables[311][0] = 7;
        GameConfig.tables[319][9] = 8;
        // Table 309 holds 9 when saved and 10 when loaded, so reading 10 back shows the load left
        // it alone.
        GameConfig.tables[309][0] = 9;
        saves.saveSettings();

        setSettings(0, 0, 0);
        game.profileValue = 0;
        GameConfig.tables[300][0] = GameConfig.tables[308][9] = GameConfig.tables[311][0] = GameConfig.tables[319][9] = 0;
        GameConfig.tables[309][0] = 10;
        saves.loadSettings();

        assertSettings(1, 2, 3);
        assertEquals(44, game.profileValue);
        assertEquals(5, GameConfig.tables[300][0]);
        assertEquals(6, GameConfig.tables[308][9]);
        assertEquals(7, GameConfig.tables[311][0]);
        assertEquals(8, GameConfig.tables[319][9]);
        // tables 309 and 310 are not kept
        assertEquals(10, GameConfig.tables[309][0]);
    }

    @Test
    public void anEmptySettingsStoreSetsTheSettingsToZero() throws Exception {
        // Deleting the store, when present, leaves loadSettings nothing to read; with --rms memory
        // this touches only the emulator's memory.
        if (saves.hasRecordStore("ssm_settings")) {
            RecordStore.deleteRecordStore("ssm_settings");
        }
        setSettings(1, 2, 3);
        saves.loadSettings();
        assertSettings(0, 0, 0);
    }

    @Test
    public void savedGameComesBack() {
        game.progressLevel = 12;
        game.progressFlag = true;
        game.primaryUnits.removeAllElements();
        game.secondaryUnits.removeAllElements();
        game.tertiaryUnits.removeAllElements();
        SavedUnit unit = game.createUnit(game.primaryUnits);
        unit.kind = 4;
        unit.tileX = 3;
        unit.tileY = 5;
        // 100000 needs more than 16 bits, and -7 checks that the sign survives.
        unit.amount = 100000;
        unit.active = true;
        unit.taskParam = -7;
        // slot 1 stays empty between two used slots
        unit.itemIds[0] = 7;
        unit.itemCounts[0] = 3;
        unit.itemIds[2] = 9;
        unit.itemCounts[2] = 1;
        // Stats 22 and 23 are expected back as secondaryStat and primaryStat, which were never set
        // here, so the load derives them.
        unit.stats[22] = 40;
        unit.stats[23] = 50;
        unit.stats[36] = 11;
        unit.extras[3] = 12;
        unit.slotData[3] = 13;
        // The other two sides get one unit each, at tiles 10, 0 and 0, 25, to check their grid
        // marks.
        game.createUnit(game.secondaryUnits).tileX = 10;
        game.createUnit(game.tertiaryUnits).tileY = 25;
        game.stateValues[9] = 77;
        GameConfig.tables[129][0] = 1;
        GameConfig.tables[140][9] = 2;
        game.links.removeAllElements();
        game.links.addElement(new int[] {1, 2, 3, 4});
        game.sectors.removeAllElements();
        // Sectors 20 to 28; the ninth, element 8, is expected back as 28.
        for (int i = 0; i < 9; i++) {
            game.addSector(20 + i);
        }
        saves.saveRecord(0);

        game.progressLevel = 0;
        game.progressFlag = false;
        // Only the primary list is cleared; the other two still hold a unit, so sizes of 1 after
        // the load show each list is replaced, not appended to.
        game.primaryUnits.removeAllElements();
        game.stateValues[9] = 0;
        GameConfig.tables[129][0] = GameConfig.tables[140][9] = 0;
        game.links.removeAllElements();
        game.sectors.removeAllElements();
        // A stray mark on a tile no unit uses.
        GameConfig.gridB[7][7] = 9;
        assertTrue(saves.loadRecord(0));

        assertEquals(12, game.progressLevel);
        assertTrue(game.progressFlag);
        assertEquals(1, game.primaryUnits.size());
        assertEquals(1, game.secondaryUnits.size());
        assertEquals(1, game.tertiaryUnits.size());
        SavedUnit loaded = (SavedUnit) game.primaryUnits.elementAt(0);
        assertEquals(4, loaded.kind);
        assertEquals(100000, loaded.amount);
        assertTrue(loaded.active);
        assertEquals(-7, loaded.taskParam);
        // items are compacted: the empty slot moves to the end
        assertEquals(7, loaded.itemIds[0]);
        assertEquals(3, loaded.itemCounts[0]);
        assertEquals(9, loaded.itemIds[1]);
        assertEquals(1, loaded.itemCounts[1]);
        assertEquals(-1, loaded.itemIds[2]);
        assertEquals(11, loaded.stats[36]);
        assertEquals(12, loaded.extras[3]);
        assertEquals(13, loaded.slotData[3]);
        assertEquals(50, loaded.primaryStat);
        assertEquals(40, loaded.secondaryStat);
        // Tile 3, 5 times 16 gives pixels 48, 80.
        assertEquals(48, loaded.pixelX);
        assertEquals(80, loaded.pixelY);
        // onUnitsLoaded cleared the grid and marked each side's tiles
        assertEquals(1, GameConfig.gridB[5][3]);
        assertEquals(2, GameConfig.gridB[0][10]);
        assertEquals(3, GameConfig.gridB[25][0]);
        assertEquals(0, GameConfig.gridB[7][7]);
        assertEquals(77, game.stateValues[9]);
        assertEquals(1, GameConfig.tables[129][0]);
        assertEquals(2, GameConfig.tables[140][9]);
        assertEquals(1, game.links.size());
        assertArrayEquals(new int[] {1, 2, 3, 4}, (int[]) game.links.elementAt(0));
        assertEquals(9, game.sectors.size());
        assertEquals(new Integer(28), game.sectors.elementAt(8));

        // loadHeader reads the level alone
        game.progressLevel = 0;
        game.progressFlag = false;
        // The level comes back as 12 while the flag stays false.
        assertTrue(saves.loadHeader(0));
        assertEquals(12, game.progressLevel);
        assertFalse(game.progressFlag);
    }

    @Test
    public void aLoadReplacesEachListWithTheSavedOneWhateverItsLength() {
        game.tertiaryUnits.removeAllElements();
        game.sectors.removeAllElements();
        game.addSector(5);
        game.addSector(6);
        // Saved with no tertiary units and sectors 5 and 6; one unit and nine sectors are added
        // before the load, eleven sectors in all.
        saves.saveRecord(0);
        game.createUnit(game.tertiaryUnits);
        for (int i = 0; i < 9; i++) {
            game.addSector(i);
        }
        assertTrue(saves.loadRecord(0));
        assertEquals(0, game.tertiaryUnits.size());
        assertEquals(2, game.sectors.size());

        // Nine more on top of the two loaded make eleven, saved and loaded again; the last,
        // element 10, is 8.
        for (int i = 0; i < 9; i++) {
            game.addSector(i);
        }
        saves.saveRecord(0);
        assertTrue(saves.loadRecord(0));
        assertEquals(11, game.sectors.size());
        assertEquals(new Integer(8), game.sectors.elementAt(10));

        // a longer saved array fills the caller's shorter one from its start
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saves.writeInts(new DataOutputStream(bytes), new int[] {1, 2, 3});
        int[] shorter = new int[2];
        saves.readInts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), shorter);
        assertArrayEquals(new int[] {1, 2}, shorter);
    }

    @Test
    public void withNoSavedGameLoadRecordAndLoadHeaderReturnFalse() throws Exception {
        // Without the game store there is no record 0, so both loads return false.
        if (saves.hasRecordStore("SSMRec")) {
            RecordStore.deleteRecordStore("SSMRec");
        }
        assertFalse(saves.loadRecord(0));
        assertFalse(saves.loadHeader(0));
    }
}
