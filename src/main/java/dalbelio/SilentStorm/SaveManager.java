/*
 * Saves and restores settings and game state through MIDP record stores, each kept as a single
 * record 1 built by writing fields with DataOutputStream into a byte array. Every save deletes the
 * store, reopens it and adds one fresh record. Every load reads the same fields in exactly the
 * order the matching save wrote them, so the methods of each pair have to change together. Lists
 * go through the length-prefixed writeInts and readInts helpers, and units are flattened into int
 * arrays by packEntry and rebuilt by unpackEntry through GameContext.
 */
package dalbelio.SilentStorm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SaveManager
{
  /**
   * Each load or save reopens this store and closes it on the paths shown, so no store stays open
   * between calls.
   */
  private RecordStore recordStore;
  
  
  public SaveManager ()
  {
    this.recordStore = null;
  }
  
  
  /**
   * An empty store resets the three settings to 0 and leaves the profile value and the tables as
   * they are. A record is read as four ints followed by nine pairs of tables; an IOException
   * partway keeps whatever was read up to then.
   */
  public final void loadSettings ()
  {
    try
    {
      System.out.println ("loading setting");
      this.recordStore = RecordStore.openRecordStore ("ssm_settings", true);
      if (0 == this.recordStore.getNumRecords ())
      {
        GameConfig.primarySetting = GameConfig.secondarySetting = GameConfig.tertiarySetting = 0;
      }
      else
      {
        try
        {
          byte[] saveData = this.recordStore.getRecord (1);
          DataInputStream inputStream = new DataInputStream (new ByteArrayInputStream (saveData));
          GameConfig.primarySetting = inputStream.readInt ();
          GameConfig.secondarySetting = inputStream.readInt ();
          GameConfig.tertiarySetting = inputStream.readInt ();
          GameContext.getInstance ().profileValue = inputStream.readInt ();
          for (int i = 0; i < 9; i++)
          {
            // Tables 300 to 308 and 311 to 319 alternate, matching the write order in
            // saveSettings.
            readInts (inputStream, GameConfig.tables [300 + i]);
            readInts (inputStream, GameConfig.tables [311 + i]);
          }         
          inputStream.close ();
        }
        catch (IOException e)
        {
        }
      }
      this.recordStore.closeRecordStore ();
    }
    catch (RecordStoreException ex)
    {
    }
  }
  
  
  /**
   * Deleting the old store first makes the new record the first in a fresh store, hence record 1,
   * which is the id loadSettings asks for.
   */
  public final void saveSettings ()
  {
    try
    {
      System.out.println ("save setting");
      if (hasRecordStore ("ssm_settings"))
      {
        RecordStore.deleteRecordStore ("ssm_settings");
      }
      this.recordStore = RecordStore.openRecordStore ("ssm_settings", true);
      try
      {
        ByteArrayOutputStream outputStream  = new ByteArrayOutputStream ();
        DataOutputStream dataOutputStream = new DataOutputStream (outputStream);
        dataOutputStream.writeInt (GameConfig.primarySetting);
        dataOutputStream.writeInt (GameConfig.secondarySetting);
        dataOutputStream.writeInt (GameConfig.tertiarySetting);
        dataOutputStream.writeInt (GameContext.getInstance ().profileValue);
        for (int i = 0; i < 9; i++)
        {
          writeInts (dataOutputStream, GameConfig.tables [300 + i]); 
          writeInts (dataOutputStream, GameConfig.tables [311 + i]);
        }      
        
        // The DataOutputStream writes straight through to the byte array, so the bytes are
        // complete here even before close.
        byte[] saveData = outputStream.toByteArray (); 
        dataOutputStream.close ();
        this.recordStore.addRecord (saveData, 0, saveData.length);
      }
      catch (IOException e)
      {
        System.out.println ("error record1");
      }
      finally
      {
        // The store is closed on every path. After an IOException it stays empty, which the next
        // loadSettings treats as all-zero settings.
        this.recordStore.closeRecordStore ();
      }
    }
    catch (RecordStoreException ex)
    {
      System.out.println ("error record2");
    }
  }
  
  
  /**
   * Returns false only when the store holds no record; otherwise it returns true, including when
   * reading stops early on an exception.
   */
  public final boolean loadRecord (int slot)
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore ("SSMRec", true);
      if (0 == this.recordStore.getNumRecords ())
      {
        this.recordStore.closeRecordStore ();
        return false;
      }
      try
      {
        byte[] saveData = this.recordStore.getRecord (1);
        DataInputStream inputStream = new DataInputStream (new ByteArrayInputStream (saveData));
        // Stored as an int by saveRecord and narrowed back to a byte here.
        GameContext.getInstance ().progressLevel = (byte)inputStream.readInt ();
        GameContext.getInstance ().progressFlag = inputStream.readBoolean ();
        // The unit count is read as the argument before readIntArrays runs, matching the count
        // that writeEntries puts ahead of each list.
        readIntArrays (inputStream, GameContext.getInstance ().primaryUnits, inputStream.readInt ());
        readIntArrays (inputStream, GameContext.getInstance ().secondaryUnits, inputStream.readInt ());
        readIntArrays (inputStream, GameContext.getInstance ().tertiaryUnits, inputStream.readInt ());
        GameContext.getInstance ().onUnitsLoaded ();
        
        readInts (inputStream, GameContext.getInstance ().stateValues);
        // Tables 129 to 140 are read in the same order that saveRecord writes them.
        readInts (inputStream, GameConfig.tables [129]);
        readInts (inputStream, GameConfig.tables [130]);
        readInts (inputStream, GameConfig.tables [131]);
        readInts (inputStream, GameConfig.tables [132]);
        readInts (inputStream, GameConfig.tables [133]);
        readInts (inputStream, GameConfig.tables [134]);
        readInts (inputStream, GameConfig.tables [135]);
        readInts (inputStream, GameConfig.tables [136]);
        readInts (inputStream, GameConfig.tables [137]);
        readInts (inputStream, GameConfig.tables [138]);
        readInts (inputStream, GameConfig.tables [139]);
        readInts (inputStream, GameConfig.tables [140]);
        
        int linksCount = inputStream.readInt ();
        GameContext.getInstance ().links.removeAllElements ();
        for (int i = 0; i < linksCount; i++)
        {
          // Each link holds four ints; readInts keeps the first four saved values and reads past
          // any others.
          int[] linkData = new int[4];
          readInts (inputStream, linkData);
          GameContext.getInstance ().links.addElement (linkData);
        }
        
        // Restore sectors list. The saved count is peeked at to size the array, so exactly the
        // saved sectors come back.
        inputStream.mark (2);
        int sectors[] = new int [inputStream.readShort ()];
        inputStream.reset ();
        readInts (inputStream, sectors);
        GameContext.getInstance ().sectors.removeAllElements ();
        for (int i = 0; i < sectors.length; i++)
        {
          // Each sector is added through GameContext.addSector rather than straight into the
          // vector.
          GameContext.getInstance ().addSector (sectors [i]);
        }
        
        inputStream.close ();  
      }
      catch (IOException e)
      {
      }
      this.recordStore.closeRecordStore ();
    }
    catch (RecordStoreException ex)
    {
    }
    return true;
  }
  
  
  /**
   * Clears the vector, then reads size units, each as an int count followed by that many ints. The
   * ints go into one reused 120-slot buffer, which unpackEntry turns into a unit appended to the
   * vector. An IOException stops reading and keeps the units built so far.
   */
  public final void readIntArrays (DataInputStream dataInputStream, Vector vector, int size)
  {
    vector.removeAllElements ();
    if (0 == size)
    {
      return;
    }
    try
    {
      int[] fileData = new int [120];
      for (int i = 0; i < size; i++)
      {
        int itemSize = dataInputStream.readInt ();
        for (int j = 0; j < itemSize; j++)
        {
          fileData [j] = dataInputStream.readInt ();
        }
        unpackEntry (fileData, vector);
      }
    }
    catch (IOException e)
    {
    }
  }


  
  /**
   * Writes the full game state into a fresh SSMRec store in the order loadRecord reads it:
   * progress level and flag, the three unit lists, state values, tables 129 to 140, links with a
   * leading count, then sectors.
   */
  public final void saveRecord (int slot)
  {
    String recordName = "SSMRec";
    try
    {
      System.out.println ("delete prev record = " + recordName);
      if (hasRecordStore (recordName))
      {
        RecordStore.deleteRecordStore (recordName);
      }
      System.out.println ("open record = " + recordName);
      this.recordStore = RecordStore.openRecordStore (recordName, true);
      try
      {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream ();
        DataOutputStream dataOutputStream  = new DataOutputStream (outStream);
        dataOutputStream.writeInt (GameContext.getInstance ().progressLevel);
        dataOutputStream.writeBoolean (GameContext.getInstance ().progressFlag);
        writeEntries (dataOutputStream, GameContext.getInstance ().primaryUnits);
        writeEntries (dataOutputStream, GameContext.getInstance ().secondaryUnits);
        writeEntries (dataOutputStream, GameContext.getInstance ().tertiaryUnits);
        
        writeInts (dataOutputStream, GameContext.getInstance ().stateValues);
        writeInts (dataOutputStream, GameConfig.tables [129]);
        writeInts (dataOutputStream, GameConfig.tables [130]);
        writeInts (dataOutputStream, GameConfig.tables [131]);
        writeInts (dataOutputStream, GameConfig.tables [132]);
        writeInts (dataOutputStream, GameConfig.tables [133]);
        writeInts (dataOutputStream, GameConfig.tables [134]);
        writeInts (dataOutputStream, GameConfig.tables [135]);
        writeInts (dataOutputStream, GameConfig.tables [136]);
        writeInts (dataOutputStream, GameConfig.tables [137]);
        writeInts (dataOutputStream, GameConfig.tables [138]);
        writeInts (dataOutputStream, GameConfig.tables [139]);
        writeInts (dataOutputStream, GameConfig.tables [140]);
        
        // Links get an int count, then each link is written as its own length-prefixed int list.
        int linksCount = GameContext.getInstance ().links.size ();
        dataOutputStream.writeInt (linksCount);
        for (int i = 0; i < linksCount; i++)
        {
          writeInts (dataOutputStream, (int[])GameContext.getInstance ().links.elementAt (i));
        }
        
        // Save sectors list
        int sectors[] = new int [GameContext.getInstance ().sectors.size ()];
        for (int i = 0; i < sectors.length; i++)
        {
          sectors [i] = ((Integer)GameContext.getInstance ().sectors.elementAt (i)).intValue ();
        }
        writeInts (dataOutputStream, sectors);
                
        byte[] saveData = outStream.toByteArray ();
        dataOutputStream.close ();
        this.recordStore.addRecord (saveData, 0, saveData.length);
      }
      catch (IOException e)
      {
        System.out.println ("error record1");
      }
      finally
      {
        this.recordStore.closeRecordStore ();
      }
    }
    catch (RecordStoreException ex)
    {
      System.out.println ("error record2");
      System.out.println(ex.getMessage ());
    }
  }
  
  
  /**
   * Flattens a unit into savedData: indexes 0 to 13 hold scalar fields, 14 holds the number n of
   * used items and 15 onward the n items, followed by 37 stats, 4 extras and the slot data. The
   * used length is kept at index 120, so two items and 8 slot entries use 15 + 2 + 37 + 4 + 8 = 66
   * ints.
   */
  final void packEntry (SavedUnit selectedEntry, int[] savedData)
  {
    savedData [0] = selectedEntry.kind;
    savedData [1] = selectedEntry.tileX;
    savedData [2] = selectedEntry.tileY;
    savedData [3] = selectedEntry.mode;
    savedData [4] = selectedEntry.rank;
    savedData [5] = selectedEntry.facing; 
    savedData [6] = selectedEntry.amount;   
    savedData [7] = selectedEntry.reserve;
    savedData [8] = selectedEntry.group;
    savedData [9] = selectedEntry.active ? 1:0;
    savedData [10] = selectedEntry.progress;
    savedData [11] = selectedEntry.bonus;
    savedData [12] = selectedEntry.taskId;
    savedData [13] = selectedEntry.taskParam;
    
    // Pack each used item as (count << 16) + id
    int idx = 15;
    for (int i = 0; i < selectedEntry.itemIds.length; i++)
    {
      if (selectedEntry.itemIds [i] != -1)
      {
        // The item count goes in the high 16 bits and the id in the low 16, so count 3 and id 42
        // give 196650; slots with id -1 are skipped, so the used items move up into consecutive
        // positions.
        savedData [idx++] = ((selectedEntry.itemCounts [i]) << 16) + (selectedEntry.itemIds [i]);
      }
    }
    
    savedData [14] = idx - 15;
    // Stats and extras follow directly after the last packed item, so their position depends on n.
    System.arraycopy (selectedEntry.stats, 0, savedData, idx, 37);   
    idx += 37;
    System.arraycopy (selectedEntry.extras, 0, savedData, idx, 4);   
    idx += 4;
    for (int i = 0; i < selectedEntry.slotData.length; i++)
    {
      savedData [idx + i] = selectedEntry.slotData [i];
    }
    idx += selectedEntry.slotData.length;
    // writeEntries uses this as the number of ints to write, and it stays clear of the data only
    // while the total is at most 120.
    savedData [120] = idx;
  }
  
  
  /**
   * Reverses packEntry into a new unit that createUnit adds to unitsVector. Items land at indexes
   * 0 to n-1 in saved order, and later item slots keep the values createUnit gave them.
   */
  final void unpackEntry (int[] savedData, Vector unitsVector)
  {
    SavedUnit savedEntry = GameContext.getInstance ().createUnit (unitsVector);
    savedEntry.kind = (byte)savedData [0];
    savedEntry.tileX = (byte)savedData [1];
    savedEntry.tileY = (byte)savedData [2];
    savedEntry.mode = (byte)savedData [3];
    savedEntry.rank = (byte)savedData [4];
    savedEntry.facing = (byte)savedData [5];
    savedEntry.amount = savedData [6];
    savedEntry.reserve = savedData [7];
    savedEntry.group = (byte)savedData [8];
    savedEntry.active = savedData [9] == 1;
    savedEntry.progress = savedData [10];
    savedEntry.bonus = savedData [11];
    savedEntry.taskId = savedData [12];
    savedEntry.taskParam = savedData [13];
    
    for (int i = 0; i < savedData [14]; i++)
    {
      // The low 16 bits give the id and the arithmetic shift gives the count, so 196650 becomes id
      // 42 and count 3.
      savedEntry.itemIds [i] = (short)(savedData [15 + i] & 0xffff);
      savedEntry.itemCounts [i] = (short)(savedData [15 + i] >> 16);
    }
    System.arraycopy (savedData, 15 + savedData [14], savedEntry.stats, 0, 37);
    System.arraycopy (savedData, 15 + savedData [14] + 37, savedEntry.extras, 0, 4);
    for (int i = 0; i < savedEntry.slotData.length; i++)
    {
      savedEntry.slotData [i] = (byte)savedData [15 + savedData [14] + 37 + 4 + i];
    }
    // Derived fields are rebuilt rather than saved: primaryStat comes from stats 23, secondaryStat
    // from stats 22, and the pixel position is the tile times 16, so tile 5 gives 80.
    savedEntry.primaryStat = (short)savedEntry.stats [23];
    savedEntry.secondaryStat = (short)savedEntry.stats [22];
    savedEntry.pixelX = (short)(savedEntry.tileX << 4);
    savedEntry.pixelY = (short)(savedEntry.tileY << 4); 
  }
  
  
  /**
   * Writes the unit count, then for each unit its used length from savedData[120] and that many
   * ints. Returns the bytes written, so two units of 60 ints give 4 + 2 * (4 + 240) = 492; after
   * an IOException it returns what was counted so far.
   */
  public final int writeEntries (DataOutputStream dataOutputStream, Vector teamEntities)
  {
    int size = 0;
    int unitsSize = teamEntities.size ();
    try
    { 
      dataOutputStream.writeInt (unitsSize);
      size += 4;
      // One 121-int buffer is reused for every unit, with index 120 reserved for the length.
      int[] savedData = new int [121];
      for (int i = 0; i < unitsSize; i ++)
      {
        packEntry ((SavedUnit)teamEntities.elementAt (i), savedData);
        dataOutputStream.writeInt (savedData [120]);
        for (int k = 0; k < savedData [120]; k++)
        {
          dataOutputStream.writeInt (savedData [k]);
        }
        size += 4 + (savedData [120] << 2);
      }
    }
    catch (IOException e)
    {
      System.out.println ("error record1");
    }
    return size;
  }
  
  
  /**
   * Writes the length as a short and then the elements; returns false on an IOException, which
   * leaves a partial list in the stream.
   */
  final boolean writeBytes (DataOutputStream dataOutputStream, byte[] items)
  {
    int size = items.length;
    
    try
    {
      dataOutputStream.writeShort (size);
      for (int i = 0; i < size; i++)
      {
        dataOutputStream.writeByte (items [i]);
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }
  
  
  final boolean writeBooleans (DataOutputStream dataOutputStream, boolean[] items)
  {
    int size = items.length;
    
    try
    {
      dataOutputStream.writeShort (size);
      for (int i = 0; i < size; i++)
      {
        dataOutputStream.writeBoolean (items [i]);
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }  
  
  
  /**
   * Used for every int list in both saves; the short prefix reads back as written for lengths from
   * 0 to 32767.
   */
  final boolean writeInts (DataOutputStream dataOutputStream, int[] items)
  {
    int size = items.length;

    try
    {
      dataOutputStream.writeShort (size);
      for (int i = 0; i < size; i++)
      {
        dataOutputStream.writeInt (items [i]);
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }
  
  
  /**
   * Fills items from index 0 with the saved values. Values beyond items.length are read and
   * dropped, so the stream stays in step. Returns false if the stream ends early.
   */
  final boolean readInts (DataInputStream dataInputStream, int[] items)
  {
    short size = 0;
    try
    {
      size = dataInputStream.readShort ();
      for (int i = 0; i < size; i++)          
      {
        int value = dataInputStream.readInt ();
        if (i < items.length)
          items[i] = value;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }
  
  
  /**
   * Same layout as readInts but with bytes: saved values beyond items.length are read and dropped.
   */
  final boolean readBytes (DataInputStream dataInputStream, byte[] items)
  {
    short size = 0;
    try
    {
      size = dataInputStream.readShort ();
      for (int i = 0; i < size; i++)          
      {
        byte value = dataInputStream.readByte ();
        if (i < items.length)
          items[i] = value;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }
  
  
  /**
   * Same layout as readInts but with booleans, one byte each.
   */
  final boolean readBooleans (DataInputStream dataInputStream, boolean[] items)
  {
    short size = 0;
    try
    {
      size = dataInputStream.readShort ();
      for (int i = 0; i < size; i++)          
      {
        boolean value = dataInputStream.readBoolean ();
        if (i < items.length)
          items[i] = value;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }
  
  
  /**
   * listRecordStores gives null when the suite owns no stores, which counts as not found; names
   * must match exactly.
   */
  final boolean hasRecordStore (String name)
  {
    String[] recordStores = RecordStore.listRecordStores ();
    if (recordStores != null)
    {
      for (int i = 0; i < recordStores.length; i++)
      {
        if (name.compareTo (recordStores [i]) == 0)
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Reads only the leading progress level from the saved record and leaves the rest of the game
   * state untouched; returns false when there is no saved record and true otherwise.
   */
  public final boolean loadHeader (int slot)
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore ("SSMRec", true);
      if (0 == this.recordStore.getNumRecords ())
      {
        this.recordStore.closeRecordStore ();
        return false;
      }
      try
      {
        byte[] saveData = this.recordStore.getRecord (1);
        DataInputStream inputStream = new DataInputStream (new ByteArrayInputStream (saveData));
        GameContext.getInstance ().progressLevel = (byte)inputStream.readInt ();
        inputStream.close ();  
      }
      catch (IOException e)
      {
      }
      this.recordStore.closeRecordStore ();
    }
    catch (RecordStoreException ex)
    {
    }
    return true;
  }
  
}
