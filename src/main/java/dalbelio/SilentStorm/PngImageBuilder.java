/*
 * Builds an indexed-colour PNG in memory from three kinds of packed resource files and passes it
 * to the MIDP Image decoder. readSection opens a .jbg, .pal or .tsp file into one of three stream
 * slots. It then jumps to a section through the offset table at the start of that file and fills
 * the pixel rows, the palette or the transparency table. flipHorizontal and rotate can change the
 * loaded pixels in place. toImage writes the signature and the IHDR, PLTE, optional tRNS, IDAT and
 * IEND chunks, storing the pixel rows uncompressed inside a zlib stream, so palette and pixels
 * must both be loaded first.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImageBuilder
{
  
  /**
   * One alpha byte per palette index, -1 for opaque and 0 for clear; null means toImage writes no
   * tRNS chunk.
   */
  private byte[] transparency = null;
  /**
   * RGB triples, one row of three bytes per palette index.
   */
  private byte[][] palette = null;
  /**
   * Palette indices, indexed [row][column].
   */
  private byte[][] pixels = null;
  private short width = 0, height = 0;
  
  /**
   * Three slots indexed by file kind: 0 for .jbg pixels, 1 for .pal palettes and 2 for .tsp
   * transparency; streams, res, ofs and pos all share these indices.
   */
  private DataInputStream[] streams;
  private InputStream[] res;
  /**
   * Per slot, the section start offsets read from the file header.
   */
  private int[][] ofs;
  /**
   * Per slot, the bytes consumed since the start of the file, so that a section offset can be
   * turned into a forward skip.
   */
  private int[] pos;

  public PngImageBuilder ()
  {
    this.streams = new DataInputStream[3];
    this.res = new InputStream[3];
    this.ofs = new int[3][];
    this.pos = new int[3];
  }
  
  
  /**
   * Drops the pixel, palette and transparency data and forgets the stream slots, so the next
   * readSection of any type opens its file again.
   */
  public final void release ()
  {
    transparency = null;
    palette = null;
    this.pixels = null;
    for (int i = 0; i < 3; i++)
    {
      this.streams[i] = null;
      this.res[i] = null;
    }    
  }
  
  
  /**
   * Maps the file name to a slot by extension; if several extensions match, the last check wins,
   * and -1 means none matched. A slot that is already open is reused without rereading its header,
   * so its pos keeps counting from where the last read stopped.
   */
  private final byte openResource (String f)
  {
    int id = -1;
    if (f.indexOf (".jbg") != -1)
    {
      id = 0;
    }
    if (f.indexOf (".pal") != -1)
    {
      id = 1;
    }
    if (f.indexOf (".tsp") != -1)
    {
      id = 2;
    }
    
    if (id == -1)
    {
      // unknown file type
      return (byte) id;
    }
    
    if (this.streams [id] != null)
    {
      // already open
      return (byte) id;
    }
    
    this.res [id] = getClass ().getResourceAsStream (f);
    this.streams [id] = new DataInputStream(this.res [id]);
    try
    {
      // The first byte holds the section count minus one, so 2 means three offsets; read() gives
      // -1 at end of stream, which yields an empty table, and a stored 255 is treated as a single
      // section.
      int icount = this.streams [id].read() + 1;
      this.pos [id]++;
      if (icount == 256)
        icount = 1;
      this.ofs [id] = new int[icount];
      for (int i = 0; i < icount; i++)
      {
        // Each offset is a big-endian int measured from the start of the file, which is why pos
        // also counts the header bytes.
        this.ofs [id][i] = this.streams [id].readInt ();
        this.pos [id] += 4;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }    
    
    return (byte) id;
  }
  
  
  /**
   * Closes one slot and rewinds its position bookkeeping; ids outside 0 to 2 are ignored.
   */
  public final void closeResource (int id)
  {
    if (id < 0 || id >= 3)
    {
      return;
    }
    
    try
    {
      if (this.streams [id] != null)
      {
        this.streams [id].close ();
        // Dropped so that the next readSection of this type opens the file again.
        this.streams [id] = null;
      }
      // Zeroing pos keeps it in step with the fresh stream that openResource will create next
      // time.
      this.pos [id] = 0;
      if (this.ofs [id] != null)
      {
        for (int i = 0; i < this.ofs [id].length; i++)
        {
          this.ofs [id][i] = 0;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }
    
  
  /**
   * Reads section number section of file f, with t choosing what to load: 0 for pixels, 1 for the
   * palette, 2 for transparency. The stream only skips forward, so within one open slot sections
   * have to be read in ascending offset order; closeResource starts the file over.
   */
  public final void readSection (String f, int section, byte t)
  {
    byte id = openResource (f);
    if (id == -1)
    {
      System.out.println ("Can't open file '" + f + "'");
      return;
    }
    
    try
    {
      // Distance from the current position to the section start: with two offsets the header
      // leaves pos at 1 + 8 = 9, so a section at offset 120 skips 111 bytes.
      int sz = this.ofs [id][section] - this.pos [id];
      if (sz > 0)
        this.streams [id].skipBytes (sz);
      this.pos [id] += sz;
      if (t == 0)
      {
        // A pixel section holds width and height as big-endian shorts, then height rows of width
        // palette-index bytes each.
        this.width = this.streams [id].readShort ();
        this.pos [id] += 2;
        this.height = this.streams [id].readShort ();
        this.pos [id] += 2;
        this.pixels = new byte [this.height][this.width];
        for (int i = 0; i < this.height; i++)
        {
          this.streams [id].readFully (this.pixels [i]);
          this.pos [id] += this.pixels [i].length;
        }
      }
      else if (t == 1)
      {
        // Palette count byte: 0 to 254 mean one entry more, so 3 gives four colours, while 255
        // stays 255.
        int count = this.streams [id].read () & 0xff;
        this.pos [id]++;
        if (count != 255)
          count++;
        palette = new byte [count][3];
        for (int p = 0; p < count; p++)
        {
          for (int c = 0; c < 3; c++)
          {
            palette [p][c] = this.streams [id].readByte ();
            this.pos [id]++;
          }
        }
      }
      else if (t == 2)
      {
        // The masked read is never -1, so the check acts only on 255; every value then gains one,
        // giving 1 to 256 entries.
        int count = this.streams [id].read () & 0xff;
        this.pos [id]++;
        if (count == -1 || count == 255)
          count = 255;
        count++;
        transparency = new byte [count];
        for (int p = 0; p < count; p++)
        {
          // Any nonzero byte becomes alpha 255, stored as -1; zero becomes fully transparent.
          if (this.streams [id].read () != 0)
            transparency [p] = -1;
          else
            transparency [p] = 0;
          this.pos [id]++;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }
  
  
  /**
   * Table-driven CRC-32 with the reflected polynomial 0xEDB88320 used by PNG; the table is built
   * anew on each call. Callers pass 0xFFFFFFFF as the start value and the result comes back
   * complemented, so it is the finished chunk CRC, written big-endian after the chunk data.
   */
  final private int crc32(int crc, byte[] buf, int off, int len)
  {
    int i, j, k, ofs = 0;
    int[] crcTbl = new int[256];
    
    for (i = 0; i < 256; i++)
    {
      k = i;
      for (j = 0; j < 8; j++)
        if ((k & 1) != 0)
          k = 0xedb88320 ^ (k >>> 1);
        else
          k = k >>> 1;
      crcTbl[i] = k;
    }
    i = crc;
    while (ofs < len)
    {
      i = crcTbl[(i ^ buf[ofs + off]) & 0xff] ^ (i >>> 8);
      ofs++;
    }
    return ~i;
  }
  
  /**
   * Returns null if any step throws, for instance when the palette or the pixels have not been
   * loaded.
   */
  public final Image toImage ()
  {
    try
    {
      // Chunk headers, CRCs, the zlib and block headers and IEND need 92 fixed bytes. Four bytes
      // per palette entry cover its three PLTE bytes plus one tRNS byte, and each row takes one
      // filter byte plus width index bytes.
      byte[] p = new byte[99 + palette.length * 4 + (width + 1) * height];
      int pp = 0;
      
      // write PNG header
      p[pp++] = (byte) 0x89;
      p[pp++] = (byte) 'P';
      p[pp++] = (byte) 'N';
      p[pp++] = (byte) 'G';
      p[pp++] = (byte) '\r';
      p[pp++] = (byte) '\n';
      p[pp++] = (byte) '\032';
      p[pp++] = (byte) '\n';
      
      // write IHDR chunk
      p[pp++] = 0;
      p[pp++] = 0;
      p[pp++] = 0;
      p[pp++] = 13; // IHDR chunk size
      p[pp++] = (byte) 'I';
      p[pp++] = (byte) 'H';
      p[pp++] = (byte) 'D';
      p[pp++] = (byte) 'R';
      // Width and height go into IHDR as 4-byte big-endian values.
      p[pp++] = (byte) (width >> 24);
      p[pp++] = (byte) (width >> 16);
      p[pp++] = (byte) (width >> 8);
      p[pp++] = (byte) width;
      p[pp++] = (byte) (height >> 24);
      p[pp++] = (byte) (height >> 16);
      p[pp++] = (byte) (height >> 8);
      p[pp++] = (byte) height;
      p[pp++] = 8; // bit depth
      p[pp++] = 3; // color type
      p[pp++] = 0; // compression method
      p[pp++] = 0; // filter method
      p[pp++] = 0; // interlace method
      // write CRC32
      int crc = 0xFFFFFFFF;
      // The CRC covers the type name and the 13 data bytes from offset 12, just past the 8-byte
      // signature and the 4-byte length; a chunk CRC never includes the length field.
      crc = crc32(crc, p, 12, 17); // data size
      p[pp++] = (byte) (crc >> 24);
      p[pp++] = (byte) (crc >> 16);
      p[pp++] = (byte) (crc >> 8);
      p[pp++] = (byte) (crc);
      
      // write palette
      int sz = 3 * palette.length;
      p[pp++] = (byte) (sz >> 24);
      p[pp++] = (byte) (sz >> 16);
      p[pp++] = (byte) (sz >> 8);
      p[pp++] = (byte) sz;
      p[pp++] = (byte) 'P';
      p[pp++] = (byte) 'L';
      p[pp++] = (byte) 'T';
      p[pp++] = (byte) 'E';
      // Entries are written at pp without moving it, so the CRC below can start at pp - 4, the 'P'
      // of the type name, and span the type name plus the data.
      for (int i = 0; i < palette.length; i++)
      {
        p[pp + i * 3] = palette[i][0];
        p[pp + i * 3 + 1] = palette[i][1];
        p[pp + i * 3 + 2] = palette[i][2];
      }
      crc = 0xFFFFFFFF;
      crc = crc32(crc, p, pp - 4, sz + 4);
      pp = pp + palette.length * 3;
      p[pp + 0] = (byte) (crc >> 24);
      p[pp + 1] = (byte) (crc >> 16);
      p[pp + 2] = (byte) (crc >> 8);
      p[pp + 3] = (byte) (crc);
      pp += 4;
      
      // write transparency
      if (transparency != null)
      {
        // The tRNS length is one byte per alpha entry; as with PLTE, the type and data are laid
        // down first, and pp moves past them only after the CRC is taken from the type name
        // onward.
        p[pp++] = (byte) (transparency.length >> 24);
        p[pp++] = (byte) (transparency.length >> 16);
        p[pp++] = (byte) (transparency.length >> 8);
        p[pp++] = (byte) transparency.length;
        p[pp] = (byte) 't';
        p[pp + 1] = (byte) 'R';
        p[pp + 2] = (byte) 'N';
        p[pp + 3] = (byte) 'S';        
        for (int i = 0; i < transparency.length; i++)
        {
          p[pp + 4 + i] = transparency[i];
        }
        crc = 0xFFFFFFFF;
        crc = crc32(crc, p, pp, transparency.length + 4);
        pp = pp + transparency.length + 4;
        p[pp++] = (byte) (crc >> 24);
        p[pp++] = (byte) (crc >> 16);
        p[pp++] = (byte) (crc >> 8);
        p[pp++] = (byte) (crc);
      }
        
      // write IDAT chunk
      int sa = pp;
      pp += 4; // reserve space for chunk size
      p[pp++] = (byte) 'I';
      p[pp++] = (byte) 'D';
      p[pp++] = (byte) 'A';
      p[pp++] = (byte) 'T';
      // zlib header according to RFC 1950
      p[pp++] = 8;
      p[pp++] = 29;
      // write PNG data as a single stored block
      sz = (width + 1) * height;  
      int adlerOfs = -1;
      // Header byte 1 sets BFINAL with block type 00 (stored), followed by LEN low byte first and
      // its one's complement NLEN, as RFC 1951 requires.
      p[pp++] = 1;
      p[pp++] = (byte) sz;
      p[pp++] = (byte) (sz >> 8);
      p[pp++] = (byte) (sz ^ 0xFFFF);
      p[pp++] = (byte) ((sz ^ 0xFFFF) >> 8);
      for (int i = 0; i < height; i++)
      {
        // adlerOfs ends up at the first filter byte, because Adler-32 covers only the uncompressed
        // data, not the zlib or block headers.
        if (adlerOfs == -1)
          adlerOfs = pp;
        // Filter 0 leaves the row bytes exactly as stored.
        p[pp++] = 0; // filter type
        for (int x = 0; x < width; x++)
        {
          p[pp++] = pixels[i][x]; // color index
        }
      }
      // write chunk size
      p[sa] = (byte) ((pp - (sa + 4)) >> 24);
      p[sa + 1] = (byte) ((pp - (sa + 4)) >> 16);
      p[sa + 2] = (byte) ((pp - (sa + 4)) >> 8);
      p[sa + 3] = (byte) ((pp - (sa + 4)));
      // calculate adler32
      int s1 = 1;
      int s2 = 0;
      for (int k = 0; k < pp - adlerOfs; k++)
      {
        int v = p[k + adlerOfs];
        if (v < 0)
          v += 256;
        s1 += v;
        s1 %= 65521;
        s2 += s1;
        s2 %= 65521;
      }
      // write adler32
      int adler = (s2 << 16) + s1;
      p[pp++] = (byte) (adler >> 24);
      p[pp++] = (byte) (adler >> 16);
      p[pp++] = (byte) (adler >> 8);
      p[pp++] = (byte) (adler);
      // write CRC32
      crc = 0xFFFFFFFF;
      // The IDAT CRC spans the type name and all the data through the Adler checksum.
      crc = crc32(crc, p, sa + 4, pp - sa - 4);
      p[pp++] = (byte) (crc >> 24);
      p[pp++] = (byte) (crc >> 16);
      p[pp++] = (byte) (crc >> 8);
      p[pp++] = (byte) (crc);
      
      // write end-of-file
      p[pp++] = 0;
      p[pp++] = 0;
      p[pp++] = 0;
      p[pp++] = 0; // size
      p[pp++] = 'I';
      p[pp++] = 'E';
      p[pp++] = 'N';
      p[pp++] = 'D';
      // crc
      p[pp++] = (byte) 174;
      p[pp++] = (byte) 66;
      p[pp++] = (byte) 96;
      p[pp++] = (byte) 130;
      
      // Only the first pp bytes are passed to the decoder, so any spare room at the end of p is
      // ignored.
      return Image.createImage(p, 0, pp);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
      return null;
    }
  }
  
  
  /**
   * Mirrors each row in place by swapping column px with its counterpart from the right edge for
   * the first half of the row; in an odd-width row the middle column stays put, and width and
   * height are unchanged.
   */
  public final void flipHorizontal (boolean reverse)
  {
    for (int py = 0; py < this.pixels.length; py++)
    {
      for (int px = 0; px < this.pixels[py].length / 2; px++)
      {
        byte tempPx = this.pixels [py][px];
        this.pixels [py][px] = this.pixels [py][this.pixels[py].length - px - 1];
        this.pixels [py][this.pixels[py].length - px - 1] = tempPx;
      }
    }
  }
  
  
  /**
   * Swaps dimensions, so 3 wide by 2 high becomes 2 wide by 3 high. With counterclockwise set,
   * source column px becomes row W-1-px, so the top-left pixel ends at the bottom-left; otherwise
   * it turns clockwise and ends at the top-right. Needs at least one row.
   */
  public final void rotate (boolean counterclockwise)
  {
    byte[][] tempPixels = new byte[this.pixels [0].length][this.pixels.length];
    
    for (int py = 0; py < this.pixels.length; py++)
    {
      for (int px = 0; px < this.pixels [0].length; px++)
      {
        if (counterclockwise)
        {
          // Counterclockwise: source (px, py) lands at row W-1-px, column py.
          tempPixels [this.pixels [0].length - px - 1][py] =  this.pixels [py][px];
        }
        else
        {
          // Clockwise: source (px, py) lands at row px, column H-1-py, so the top-left pixel of a
          // 3 by 2 image goes to row 0, column 1.
          tempPixels [px][this.pixels.length - py - 1] = this.pixels [py][px];
        }
      }
    }
    
    this.pixels = tempPixels;
    
    // The new row length is the old height and the new row count is the old width, which keeps the
    // header fields in step for toImage.
    this.width = (short)this.pixels [0].length;
    this.height = (short)this.pixels.length;
  }
}
