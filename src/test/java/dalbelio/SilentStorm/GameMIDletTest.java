/*
 * Checks what GameMIDlet's startApp leaves behind in the headless emulator and that destroyApp
 * writes the settings and the game to the record stores.
 */
package dalbelio.SilentStorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMIDletTest {
    @BeforeClass
    public static void startMIDlet() {
        Emulator.start();
    }

    private static GameMIDlet midlet() {
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startLoadsEverySpriteAndTheFontAndShowsTheScreen() {
        for (int id = 0; id < GameConfig.spritePaths.length; id++) {
            if (GameConfig.spritePaths[id] != null) {
                assertNotNull("sprite " + id + " " + GameConfig.spritePaths[id], GameConfig.sprites[id]);
            }
        }
        assertEquals(16, GameConfig.sprites[58].getWidth());
        int[] sheets = {0, 8, 9};
        for (int i = 0; i < sheets.length; i++) {
            // Slots 0, 8 and 9 all hold the one 84-by-42 font sheet.
            assertEquals(84, GameConfig.fontSheets[sheets[i]].getWidth());
            assertEquals(42, GameConfig.fontSheets[sheets[i]].getHeight());
        }
        assertTrue(Display.getDisplay(midlet()).getCurrent() instanceof GameScreen);
    }

    @Test
    public void closingTheMIDletKeepsSettingsAndGame() {
        // A separate SaveManager reads back what the MIDlet's own instance wrote.
        SaveManager saves = new SaveManager();
        GameConfig.primarySetting = 6;
        GameContext.getInstance().progressLevel = 9;
        midlet().destroyApp(true);

        // Zeroing both values first shows the loads bring back 6 and 9; loadHeader alone restores
        // the level.
        GameConfig.primarySetting = 0;
        GameContext.getInstance().progressLevel = 0;
        saves.loadSettings();
        assertTrue(saves.loadHeader(0));
        assertEquals(6, GameConfig.primarySetting);
        assertEquals(9, GameContext.getInstance().progressLevel);
    }
}
