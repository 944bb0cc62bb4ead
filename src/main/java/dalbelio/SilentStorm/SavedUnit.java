package dalbelio.SilentStorm;

/**
 * One unit of a side, as SaveManager packs it into the saved game and rebuilds it.
 */
final class SavedUnit
{
  public byte kind, tileX, tileY, mode, rank, facing, group;
  public int amount, reserve, progress, bonus, taskId, taskParam;
  public boolean active;
  // primaryStat and secondaryStat mirror stats [23] and [22]; pixelX and pixelY are the tile
  // position times 16.
  public short primaryStat, secondaryStat, pixelX, pixelY;
  // One slot per item; an id of -1 marks an empty slot.
  public short[] itemIds = new short [GameConfig.maxItems];
  public short[] itemCounts = new short [GameConfig.maxItems];
  public int[] stats = new int [37];
  public int[] extras = new int [4];
  public byte[] slotData = new byte [4];
  
  
  public SavedUnit ()
  {
    for (int i = 0; i < this.itemIds.length; i++)
    {
      this.itemIds [i] = -1;
    }
  }
}
