package dalbelio.SilentStorm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the loading picture, how many sprites are loaded so far, and the saved game's
 * level centred below it.
 */
final class GameScreen extends Canvas
{
  protected final void paint (Graphics g)
  {
    int width = getWidth ();
    int height = getHeight ();
    g.setColor (0);
    g.fillRect (0, 0, width, height);
    // The picture is still null while the sprites load.
    if (GameConfig.sprites [7] != null)
    {
      GameConfig.drawClipped (g, GameConfig.sprites [7], 0, 0, 0, 0, width, height);
    }
    int loaded = 0;
    for (int id = 0; id < GameConfig.sprites.length; id++)
    {
      if (GameConfig.sprites [id] != null)
      {
        loaded++;
      }
    }
    GameConfig.drawNumber (g, (width - 15) / 2, height - 24, loaded, 3, 0, false);
    // Text 0 is the level as two digits.
    GameConfig.numberToText (GameContext.getInstance ().progressLevel, 0, 2, true);
    GameConfig.drawText (g, (width - GameConfig.measureText (0, 0, -1, 0)) / 2, height - 12, 0, 0, -1, 0, 0, 0);
  }
}
