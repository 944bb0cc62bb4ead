package dalbelio.SilentStorm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. The first startApp loads the settings, any saved game, the font
 * sheet and every sprite while its screen shows; destroyApp keeps the settings and the game.
 */
public final class GameMIDlet extends MIDlet
{
  // Made on the first startApp; startApp runs again after every pauseApp.
  private SaveManager saveManager = null;
  
  
  protected final void startApp ()
  {
    if (this.saveManager != null)
    {
      return;
    }
    this.saveManager = new SaveManager ();
    this.saveManager.loadSettings ();
    if (this.saveManager.loadHeader (0))
    {
      this.saveManager.loadRecord (0);
    }
    // Room for the one text the screen makes.
    GameConfig.texts = new byte [1][];
    // Colour 0 reads sheet 8, colours 1 and 2 sheet 9, any other sheet 0: one font serves all.
    GameConfig.fontSheets [0] = GameConfig.fontSheets [8] = GameConfig.fontSheets [9] = GameConfig.loadImage (0, -1, "/font.png", 0);
    Canvas screen = new GameScreen ();
    Display.getDisplay (this).setCurrent (screen);
    // One file at a time, its ids in ascending order: the loader reads each file forward only
    // and keeps one stream per extension until initResources closes them.
    for (int id = 0; id < GameConfig.spritePaths.length; id++)
    {
      String path = GameConfig.spritePaths [id];
      if (path != null && GameConfig.sprites [id] == null)
      {
        int previousId = -1;
        for (int other = id; other < GameConfig.spritePaths.length; other++)
        {
          if (path.equals (GameConfig.spritePaths [other]))
          {
            GameConfig.sprites [other] = GameConfig.loadImage (other, previousId, path, 0);
            previousId = other;
          }
        }
        GameConfig.initResources ();
      }
    }
    screen.repaint ();
  }
  
  
  protected final void pauseApp ()
  {
  }
  
  
  protected final void destroyApp (boolean unconditional)
  {
    this.saveManager.saveSettings ();
    this.saveManager.saveRecord (0);
  }
}
