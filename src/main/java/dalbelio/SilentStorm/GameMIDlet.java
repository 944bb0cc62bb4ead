package dalbelio.SilentStorm;

import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. The first startApp loads the settings and any saved game;
 * destroyApp keeps both.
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
