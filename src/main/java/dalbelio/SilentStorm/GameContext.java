package dalbelio.SilentStorm;

import java.util.Vector;

/**
 * The running game's state that SaveManager keeps: one instance, made on first use.
 */
final class GameContext
{
  private static GameContext instance = null;
  
  public int profileValue = 0;
  // Level reached and its flag, the first two fields of the saved game.
  public byte progressLevel = 0;
  public boolean progressFlag = false;
  // SavedUnit entries of the three sides.
  public Vector primaryUnits = new Vector ();
  public Vector secondaryUnits = new Vector ();
  public Vector tertiaryUnits = new Vector ();
  // int [4] entries.
  public Vector links = new Vector ();
  // Integer entries.
  public Vector sectors = new Vector ();
  public int[] stateValues = new int [10];
  
  
  public static final GameContext getInstance ()
  {
    if (instance == null)
    {
      instance = new GameContext ();
    }
    return instance;
  }
  
  
  /**
   * Adds an empty unit to units and returns it for the caller to fill.
   */
  public final SavedUnit createUnit (Vector units)
  {
    SavedUnit unit = new SavedUnit ();
    units.addElement (unit);
    return unit;
  }
  
  
  public final void addSector (int sector)
  {
    this.sectors.addElement (new Integer (sector));
  }
  
  
  /**
   * Puts the loaded units on the map grid: gridB is cleared, then each unit's tile is marked 1, 2
   * or 3 for the primary, secondary or tertiary side.
   */
  public final void onUnitsLoaded ()
  {
    for (int y = 0; y < GameConfig.gridB.length; y++)
    {
      for (int x = 0; x < GameConfig.gridB [y].length; x++)
      {
        GameConfig.gridB [y][x] = 0;
      }
    }
    markUnits (this.primaryUnits, (byte)1);
    markUnits (this.secondaryUnits, (byte)2);
    markUnits (this.tertiaryUnits, (byte)3);
  }
  
  
  private final void markUnits (Vector units, byte side)
  {
    for (int i = 0; i < units.size (); i++)
    {
      SavedUnit unit = (SavedUnit)units.elementAt (i);
      GameConfig.gridB [unit.tileY][unit.tileX] = side;
    }
  }
}
