/*
 * Holds the game's shared static tables and a few helpers that load images, draw digits and text,
 * and build text buffers. Two static blocks fill everything at class load: sprite file bases by
 * image id, glyph tables, neighbour offsets, grids, layout constants and groups. loadImage sends
 * every non-PNG load through one shared PngImageBuilder, which reads three sections per id and
 * converts them, so loads run one after another through that single loader; initResources closes
 * it down. Texts live in texts as byte arrays of glyph codes: 0 ends a text, 1 is a space, and
 * most other codes minus 2 index charWidths and the 14-column font sheets in fontSheets.
 * measureText, drawText, concatText and numberToText all share this encoding, so a width from
 * measureText matches how far drawText advances on one line.
 */
package dalbelio.SilentStorm;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig{
    public static int primarySetting = 0;
    public static int secondarySetting = 0;
    public static int tertiarySetting = 0;
    /**
     * Each entry is one text in the glyph code encoding. The array starts with no entries, so
     * every index the helpers below use must already have been assigned.
     */
    public static byte texts[][] = new byte[0][];//text
    /**
     * The index into sprites, fontSheets and spritePaths is the image id. Slots never assigned
     * stay null.
     */
    public static Image sprites[] = new Image[200];//sprites
    /**
     * drawNumber and drawText read slot 8 for colour 0, slot 9 for colours 1 and 2, and slot 0 for
     * any other colour.
     */
    public static Image fontSheets[] = new Image[200];
    public static String spritePaths[] = new String[200];//sprite's paths
    /**
     * charMap, charIsSpecial and charLayers each have 128 entries, filled sparsely in the second
     * static block; entries never assigned stay 0 or false.
     */
    public static int charMap[];
    public static boolean[] charIsSpecial;
    public static byte charLayers[][];
    public static byte charData[][];
    public static int indexI;
    public static int indexII;
    public static short shortTableS[][];
    public static short shortTableP[][][];
    public static short shortTableL[][];
    /**
     * Both grids are 26 by 26 and start zero-filled.
     */
    public static byte gridA[][];
    public static byte gridB[][];
    /**
     * 320 rows of 10 ints. SaveManager keeps rows 129 to 140 with the saved game and rows 300 to
     * 308 and 311 to 319 with the settings, filling them in place.
     */
    public static int tables[][];
    public static byte directionOffsets[][];
    public static int tileSize ;
    public static int cellSize ;
    public static int rowHeight ;
    public static int colSpacing ;
    public static int maxLevel;
    public static int gridOffset ;
    public static int highlightColor ;
    public static int panelHeight ;
    public static int maxItems ;
    public static int stepCount ;
    public static int digitSpacing;
    /**
     * groupIndices and groupFlags each hold ten rows, and every flag starts true.
     */
    public static int[][] groupIndices;
    public static boolean[][] groupFlags;
    public static int[] keyCodes;
    /**
     * counters starts as ten zeros and slots as ten -1 values.
     */
    public static int[] counters;
    public static int[] slots;
    public static int currentIndex;
    public static int gameSpeed;
    public static int screenHeight;
    static int bufferSize;
    static int paletteA[];
    static int paletteB[];
    /**
     * One builder serves every non-PNG load. Section data read for one id stays in it, and
     * loadImage reuses that data when the next call passes the same id as previousId.
     */
    private static PngImageBuilder loader;
    /**
     * Stays null until the first randomInt call creates it.
     */
    private static Random random;
    /**
     * Indexed by glyph code minus 2. Its 84 entries cover codes 2 to 85, with widths from 0 to 6.
     */
    public static int charWidths[];
	static {
    	// Maps image ids to resource paths. A path containing ".png" is loaded whole; any other
    	// path is a base name that loadImage extends with .jbg, .pal and .tsp. Ids 10, 21 and 58
    	// are assigned more than once, and the last assignment is the one kept.
    	spritePaths[4] = "/plane.png";
    	spritePaths[7] = "/loading.png";
    	spritePaths[5] = "/ts2";
        spritePaths[17] = "/ts2";
        spritePaths[6] = "/ts2";
        spritePaths[0] = "/ts2";
        spritePaths[1] = "/ts2";
        spritePaths[10] = "/ts2";
        spritePaths[10] = "/ts2";
        spritePaths[30] = "/ts2";
        spritePaths[11] = "/ts2";
        spritePaths[20] = "/ts2";
        spritePaths[21] = "/ts2";
        spritePaths[26] = "/ts2";
        spritePaths[27] = "/ts2";
        spritePaths[28] = "/ts2";
        spritePaths[64] = "/ts2";
        spritePaths[63] = "/ts4";
        spritePaths[13] = "/ts2";
        spritePaths[12] = "/ts2";
        spritePaths[14] = "/ts2";
        spritePaths[15] = "/ts2";
        spritePaths[16] = "/ts2";
        spritePaths[29] = "/ts2";
        spritePaths[18] = "/ts2";
        spritePaths[31] = "/ts3";
        spritePaths[114] = "/ts1_62";
        spritePaths[116] = "/ts1_62";
        spritePaths[117] = "/ts1_62";
        spritePaths[118] = "/ts1_62";
        spritePaths[119] = "/ts1_63";
        spritePaths[120] = "/ts1_63";
        spritePaths[126] = "/ts1_61";
        spritePaths[127] = "/ts1_61";
        spritePaths[123] = "/ts1_62";
        spritePaths[125] = "/ts1_62";
        spritePaths[121] = "/ts1_62";
        spritePaths[122] = "/ts1_62";
        spritePaths[132] = "/ts1_61";
        spritePaths[133] = "/ts1_61";
        spritePaths[134] = "/ts1_61";
        spritePaths[135] = "/ts1_61";
        spritePaths[136] = "/ts1_61";
        spritePaths[137] = "/ts1_61";
        spritePaths[138] = "/ts1_61";
        spritePaths[139] = "/ts1_61";
        spritePaths[141] = "/ts1_61";
        spritePaths[140] = "/ts1_61";
        spritePaths[142] = "/ts1_61";
        spritePaths[143] = "/ts1_61";
        spritePaths[144] = "/ts1_61";
        spritePaths[145] = "/ts1_61";
        spritePaths[146] = "/ts1_61";
        spritePaths[147] = "/ts1_61";
        spritePaths[148] = "/ts1_61";
        spritePaths[128] = "/ts1_63";
        spritePaths[129] = "/ts1_63";
        spritePaths[130] = "/ts1_63";
        spritePaths[131] = "/ts1_63";
        spritePaths[149] = "/ts1_61";
        spritePaths[150] = "/ts1_61";
        spritePaths[151] = "/ts1_61";
        spritePaths[62] = "/ts1_51";
        spritePaths[65] = "/ts1_51";
        spritePaths[66] = "/ts1_51";
        spritePaths[67] = "/ts1_51";
        spritePaths[68] = "/ts1_51";
        spritePaths[69] = "/ts1_51";
        spritePaths[70] = "/ts1_51";
        spritePaths[71] = "/ts1_51";
        spritePaths[72] = "/ts1_51";
        spritePaths[73] = "/ts1_51";
        spritePaths[74] = "/ts1_51";
        spritePaths[75] = "/ts1_51";
        spritePaths[76] = "/ts1_51";
        spritePaths[77] = "/ts1_51";
        spritePaths[81] = "/ts1_51";
        spritePaths[82] = "/ts1_51";
        spritePaths[83] = "/ts1_51";
        spritePaths[84] = "/ts1_51";
        spritePaths[85] = "/ts1_51";
        spritePaths[86] = "/ts1_51";
        spritePaths[87] = "/ts1_51";
        spritePaths[88] = "/ts1_51";
        spritePaths[89] = "/ts1_51";
        spritePaths[90] = "/ts1_51";
        spritePaths[91] = "/ts1_51";
        spritePaths[92] = "/ts1_51";
        spritePaths[102] = "/ts1_52";
        spritePaths[103] = "/ts1_52";
        spritePaths[104] = "/ts1_52";
        spritePaths[105] = "/ts1_52";
        spritePaths[106] = "/ts1_52";
        spritePaths[107] = "/ts1_52";
        spritePaths[108] = "/ts1_52";
        spritePaths[109] = "/ts1_52";
        spritePaths[110] = "/ts1_52";
        spritePaths[111] = "/ts1_52";
        spritePaths[112] = "/ts1_52";
        spritePaths[113] = "/ts1_52";
        spritePaths[58] = "/ts1";
        spritePaths[24] = "/ts2";
        spritePaths[25] = "/ts2";
        spritePaths[21] = "/ts2";
        spritePaths[152] = "/ts1_61";
        spritePaths[153] = "/ts1_61";
        spritePaths[154] = "/ts1_61";
        spritePaths[155] = "/ts1_61";
        spritePaths[159] = "/ts1_63";
        spritePaths[160] = "/ts1_63";
        spritePaths[78] = "/ts1_51";
        spritePaths[79] = "/ts1_51";
        spritePaths[80] = "/ts1_51";
        spritePaths[156] = "/ts3";
        spritePaths[157] = "/ts3";
        spritePaths[158] = "/ts3";
        spritePaths[100] = "/ts1_52";
        spritePaths[93] = "/ts1_52";
        spritePaths[94] = "/ts1_52";
        spritePaths[95] = "/ts1_52";
        spritePaths[96] = "/ts1_52";
        spritePaths[97] = "/ts1_52";
        spritePaths[162] = "/ts1_61";
        spritePaths[161] = "/ts1_61";
        spritePaths[98] = "/ts1_52";
        spritePaths[99] = "/ts1_52";
        spritePaths[101] = "/ts1_52";
        spritePaths[32] = "/ts2";
        spritePaths[35] = "/ts5";
        spritePaths[36] = "/ts5";
        spritePaths[37] = "/ts5";
        spritePaths[46] = "/ts6";
        spritePaths[47] = "/ts6";
        spritePaths[48] = "/ts6";
        spritePaths[44] = "/ts5";
        spritePaths[45] = "/ts5";
        spritePaths[55] = "/ts7";
        spritePaths[56] = "/ts7";
        spritePaths[57] = "/ts7";
        spritePaths[52] = "/ts7";
        spritePaths[53] = "/ts7";
        spritePaths[54] = "/ts7";
        // This replaces the "/ts1" set for id 58 earlier in the block, so id 58 loads from "/ts7".
        spritePaths[58] = "/ts7";
    }
    static {
     	// The special flags are set for 40 to 42, 45 to 50, 84, 86, 88 and 92 to 97; every other
     	// index reads false.
     	charMap = new int[128];
         charIsSpecial = new boolean[128];
         charIsSpecial[40] = true;
         charIsSpecial[41] = true;
         charIsSpecial[42] = true;
         charIsSpecial[84] = true;
         charIsSpecial[86] = true;
         charIsSpecial[88] = true;
         charIsSpecial[92] = true;
         charIsSpecial[94] = true;
         charIsSpecial[96] = true;
         charIsSpecial[93] = true;
         charIsSpecial[95] = true;
         charIsSpecial[97] = true;
         charIsSpecial[45] = true;
         charIsSpecial[46] = true;
         charIsSpecial[47] = true;
         charIsSpecial[48] = true;
         charIsSpecial[49] = true;
         charIsSpecial[50] = true;
         // Some rows get all four bytes and some only the first. For example, row 45 holds 40, 35,
         // 9, -50, while row 70 holds 40 followed by three zeros, the same as an unset row's
         // trailing bytes.
         charLayers = new byte[128][4];
         charLayers[40][0] = 40;
         charLayers[41][0] = 41;
         charLayers[42][0] = 42;
         charLayers[43][0] = 43;
         charLayers[44][0] = 44;
         charLayers[45][0] = 40;
         charLayers[45][1] = 35;
         charLayers[45][2] = 9;
         charLayers[45][3] = -50;
         charLayers[46][0] = 40;
         charLayers[46][1] = 36;
         charLayers[46][2] = 4;
         charLayers[46][3] = -50;
         charLayers[47][0] = 41;
         charLayers[47][1] = 35;
         charLayers[47][2] = 9;
         charLayers[47][3] = -50;
         charLayers[48][0] = 41;
         charLayers[48][1] = 36;
         charLayers[48][2] = 4;
         charLayers[48][3] = -50;
         charLayers[49][0] = 42;
         charLayers[49][1] = 35;
         charLayers[49][2] = 9;
         charLayers[49][3] = -50;
         charLayers[50][0] = 42;
         charLayers[50][1] = 36;
         charLayers[50][2] = 4;
         charLayers[50][3] = -50;
         charLayers[53][0] = 51;
         charLayers[53][1] = 120;
         charLayers[53][2] = 0;
         charLayers[53][3] = -50;
         charLayers[54][0] = 52;
         charLayers[54][1] = 120;
         charLayers[54][2] = 0;
         charLayers[54][3] = -50;
         charLayers[55][0] = 51;
         charLayers[55][1] = 121;
         charLayers[55][2] = 0;
         charLayers[55][3] = -50;
         charLayers[56][0] = 52;
         charLayers[56][1] = 121;
         charLayers[56][2] = 0;
         charLayers[56][3] = -50;
         charLayers[57][0] = 51;
         charLayers[57][1] = 122;
         charLayers[57][2] = 9;
         charLayers[57][3] = -50;
         charLayers[58][0] = 52;
         charLayers[58][1] = 122;
         charLayers[58][2] = 9;
         charLayers[58][3] = -50;
         charLayers[59][0] = 51;
         charLayers[59][1] = 127;
         charLayers[59][2] = 9;
         charLayers[59][3] = -50;
         charLayers[60][0] = 52;
         charLayers[60][1] = 127;
         charLayers[60][2] = 9;
         charLayers[60][3] = -50;
         charLayers[61][0] = 51;
         charLayers[61][1] = 31;
         charLayers[61][2] = 0;
         charLayers[61][3] = -15;
         charLayers[62][0] = 52;
         charLayers[62][1] = 31;
         charLayers[62][2] = 0;
         charLayers[62][3] = -15;
         charLayers[63][0] = 51;
         charLayers[63][1] = 32;
         charLayers[63][2] = 0;
         charLayers[63][3] = -15;
         charLayers[64][0] = 52;
         charLayers[64][1] = 32;
         charLayers[64][2] = 0;
         charLayers[64][3] = -15;
         charLayers[70][0] = 40;
         charLayers[71][0] = 40;
         charLayers[72][0] = 41;
         charLayers[73][0] = 41;
         charLayers[74][0] = 42;
         charLayers[75][0] = 42;
         charLayers[76][0] = 43;
         charLayers[77][0] = 43;
         charLayers[78][0] = 44;
         charLayers[79][0] = 44;
         charLayers[90][0] = 43;
         charLayers[90][1] = 34;
         charLayers[90][2] = 4;
         charLayers[90][3] = -52;
         charLayers[98][0] = 44;
         charLayers[98][1] = 34;
         charLayers[98][2] = 4;
         charLayers[98][3] = -52;
         charLayers[92][0] = 40;
         charLayers[92][1] = 34;
         charLayers[92][2] = 4;
         charLayers[92][3] = -52;
         charLayers[94][0] = 41;
         charLayers[94][1] = 34;
         charLayers[94][2] = 4;
         charLayers[94][3] = -52;
         charLayers[96][0] = 42;
         charLayers[96][1] = 34;
         charLayers[96][2] = 4;
         charLayers[96][3] = -52;
         charLayers[100][0] = 51;
         charLayers[100][1] = 124;
         charLayers[100][2] = 4;
         charLayers[100][3] = -53;
         charLayers[102][0] = 52;
         charLayers[102][1] = 124;
         charLayers[102][2] = 4;
         charLayers[102][3] = -53;
         // Several keys share a value, so the map cannot be inverted uniquely. For example, 29 and
         // 30 both map to 107, and 40, 92 and 93 all map to 114.
         charMap[0] = 65;
         charMap[1] = 66;
         charMap[2] = 67;
         charMap[6] = 68;
         charMap[5] = 69;
         charMap[13] = 70;
         charMap[8] = 71;
         charMap[4] = 72;
         charMap[7] = 73;
         charMap[14] = 78;
         charMap[15] = 79;
         charMap[12] = 80;
         charMap[68] = 161;
         charMap[69] = 162;
         charMap[9] = 74;
         charMap[10] = 75;
         charMap[11] = 76;
         charMap[18] = 81;
         charMap[19] = 82;
         charMap[27] = 83;
         charMap[35] = 84;
         charMap[36] = 85;
         charMap[25] = 86;
         charMap[22] = 87;
         charMap[20] = 88;
         charMap[21] = 89;
         charMap[23] = 90;
         charMap[24] = 91;
         charMap[26] = 92;
         charMap[104] = 93;
         charMap[105] = 94;
         charMap[106] = 95;
         charMap[114] = 96;
         charMap[115] = 97;
         charMap[116] = 98;
         charMap[117] = 99;
         charMap[108] = 101;
         charMap[107] = 100;
         charMap[28] = 106;
         charMap[29] = 107;
         charMap[30] = 107;
         charMap[31] = 108;
         charMap[32] = 109;
         charMap[33] = 110;
         charMap[120] = 102;
         charMap[121] = 103;
         charMap[122] = 104;
         charMap[127] = 105;
         charMap[125] = 111;
         charMap[126] = 112;
         charMap[123] = 113;
         charMap[40] = 114;
         charMap[41] = 115;
         charMap[42] = 116;
         charMap[43] = 117;
         charMap[44] = 118;
         charMap[51] = 119;
         charMap[52] = 120;
         charMap[84] = 123;
         charMap[86] = 124;
         charMap[88] = 125;
         charMap[80] = 121;
         charMap[82] = 122;
         charMap[90] = 117;
         charMap[92] = 114;
         charMap[94] = 115;
         charMap[96] = 116;
         charMap[98] = 118;
         charMap[100] = 119;
         charMap[102] = 120;
         charMap[91] = 117;
         charMap[93] = 114;
         charMap[95] = 115;
         charMap[97] = 116;
         charMap[99] = 118;
         charMap[101] = 119;
         charMap[103] = 119;
         charMap[37] = 129;
         charMap[38] = 131;
         charMap[34] = 128;
         charMap[124] = 130;
         gridA = new byte[26][26];
         gridB = new byte[26][26];
         tables = new int[320][10];
         // Each row is a flat list of (dx, dy) pairs, so reads must start at an even index. Row 0
         // is the 8 neighbours clockwise from straight up with y pointing down. Rows 1 to 3 hold
         // 12, 16 and 32 pairs lying farther out.
         directionOffsets = new byte[][] {
             {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1}, 
             {
                 0, -2, 1, -2, 2, -1, 2, 0, 2, 1, 1, 2, 0, 2, -1, 2, -2, 1, -2, 0, 
                 -2, -1, -1, -2
             }, {
                 -1, -3, 0, -3, 1, -3, -2, -2, 2, -2, -3, -1, 3, -1, -3, 0, 3, 0, -3, 1, 
                 3, 1, -2, 2, 2, 2, -1, 3, 0, 3, 1, 3
             }, {
                 -2, -4, -1, -4, 0, -4, 1, -4, 2, -4, -3, -3, -2, -3, 2, -3, 3, -3, -4, -2, 
                 -3, -2, 3, -2, 4, -2, -4, -1, 4, -1, -4, 0, 4, 0, -4, 1, 4, 1, -4, 2, 
                 -3, 2, 3, 2, 4, 2, -3, 3, -2, 3, 2, 3, 3, 3, -2, 4, -1, 4, 0, 4, 
                 1, 4, 2, 4
             }
         };
         tileSize = 16;
     	cellSize = 8;
     	rowHeight = 12;
     	colSpacing = 12;
     	maxLevel = 69;
     	gridOffset = 25;
     	highlightColor = 0xff9f74;
     	panelHeight = 48;
     	maxItems = 15;
     	stepCount = 4;
     	digitSpacing = 9;
     	// Rows vary in length from two entries to ten, so readers must use each row's own length.
     	groupIndices = (new int[][] {
             {
                 32, 51, 33, 34, 35, 36
             }, {
                 181, 182, 184
             }, {
                 45, 46, 47
             }, {
                 48, 32, 49, 52, 50, 47
             }, {
                 55, 58, 47
             }, {
                 169, 170, 179, 175, 171, 172, 173, 178, 176, 177
             }, {
                 185, 186
             }, {
                 187, 188, 189, 190
             }, {
                 297, 298, 299, 47
             }, {
                 75, 76, 77, 47
             }
         });
         groupFlags = (new boolean[][] {
             {
                 true, true, true, true, true, true
             }, {
                 true, true, true, true
             }, {
                 true, true, true
             }, {
                 true, true, true, true, true, true
             }, {
                 true, true, true
             }, {
                 true, true, true, true, true, true, 
                 true, true, true, true
             }, {
                 true, true
             }, {
                 true, true, true, true
             }, {
                 true, true, true, true
             }, {
                 true, true, true, true
             }
         });
         keyCodes = (new int[] {
             37, -1, 38, 39, 42, -1, -1, -1, 41, 40
         });
         counters = (new int[] {
             0, 0, 0, 0, 0, 0, 0, 0, 0, 0
         });
         slots = (new int[] {
             -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
         });
         currentIndex = 0;
         gameSpeed = 60;
         screenHeight = 154;
         bufferSize = 8;
         paletteA = (new int[] {
             50, 54, 52, 55
         });
         paletteB = (new int[] {
             56, 53, 50, 53
         });
         String keyEntries[] = (new String[] {
             "0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
         });
         // Created once here and shared by all loads; random is left for randomInt to create.
         loader = new PngImageBuilder();
         random = null;
         short charCodesA[] = (new short[] {
             0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
             10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
             20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 
             30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 
             40, 41, 42, 43, 44, 2, 3, 4, 5, 6, 
             7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
             17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 
             27, 28, 29, 30, 31, 32, 33, 34, 71, 72, 
             73, 74, 75, 76, 77, 78, 79, 80, 45, 46, 
             47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 
             57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 
             67, 68, 69, 70, 45, 46, 47, 48, 49, 50, 
             51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 
             61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 
             81, 82, 83, 84, 85, 86
         });
         short charCodesB[] = (new short[] {
             0, 1, 45, 46, 47, 48, 49, 50, 51, 52, 
             53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 
             63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 
             73, 74, 75, 76, 35, 36, 37, 38, 39, 40, 
             41, 42, 43, 44, 113, 114, 115, 116, 117, 118, 
             119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 
             129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 
             77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 
             139, 140, 141, 142, 143, 144, 145
         });
         charWidths = (new int[] {
             4, 4, 4, 4, 6, 4, 5, 5, 4, 4, 
             4, 4, 5, 4, 4, 4, 4, 4, 5, 4, 
             5, 5, 5, 4, 5, 6, 5, 6, 4, 4, 
             6, 4, 4, 3, 4, 4, 4, 4, 4, 4, 
             4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
             1, 3, 4, 4, 5, 5, 4, 4, 5, 4, 
             4, 5, 4, 5, 5, 5, 5, 4, 3, 3, 
             3, 2, 1, 1, 3, 5, 3, 5, 4, 1, 
             3, 6, 1, 0
         });
     }

    /**
     * Closes resources 0, 1 and 2 on the shared loader one by one, then releases it; all three
     * closes happen before the release.
     */
    public static final void initResources()
    {
        for(int j = 0; j < 3; j++){
            loader.closeResource(j);
        }
        loader.release();
    }    
    /**
     * Returns the image for id, or null if anything throws, after printing the path and stack
     * trace. A path containing ".png" anywhere goes straight to Image.createImage. Otherwise the
     * base path gets .jbg, .pal and .tsp appended, each is read as section 0, 1 and 2 for id, and
     * toImage builds the result. For example, id 63 with "/ts4" reads "/ts4.jbg", "/ts4.pal" and
     * "/ts4.tsp". A null path, such as an unassigned spritePaths slot, throws in indexOf and so
     * also yields null.
     */
    public static final Image loadImage(int id, int previousId, String path, int transform) {
        Image image = null;
        System.out.println("load " + path + " id:" + id);
        try {
            if (path.indexOf(".png") != -1) {
                image = Image.createImage(path);
            } else {
                // When id equals previousId the three sections are not read again, so the data
                // already in the loader is reused and only the transform below is applied.
                if (id != previousId) {
                    loader.readSection(path + ".jbg", id, (byte) 0);
                    loader.readSection(path + ".pal", id, (byte) 1);
                    loader.readSection(path + ".tsp", id, (byte) 2);
                }
                // Transform 1 mirrors horizontally and 2 rotates; any other value, including 0,
                // leaves the loaded data as is. The transform runs even when the reads were
                // skipped.
                switch (transform) {
                    case 1:
                        loader.flipHorizontal(true);
                        break;

                    case 2:
                        loader.rotate(false);
                        break;
                    default:
                        break;
                }
                image = loader.toImage();
            }
        } catch (Exception e) {
            // The catch covers both branches, so a missing resource or bad section is reported and
            // the method still returns normally with null.
            System.out.println("Can't load " + path + " id:" + id);
            e.printStackTrace();
        }
        return image;
    }
    /**
     * For example, x 10, y 20, offsets 32 and 0 and a 16 by 16 size draw img at (-22, 20), so
     * image columns 32 to 47 and rows 0 to 15 fill the box at (10, 20).
     */
    public static final void drawClipped(Graphics g, Image img, int x, int y, int xOffset, int yOffset, int width, int height) {
        g.setClip(x, y, width, height);
        // Shifting by the offsets puts the (xOffset, yOffset) point of img at (x, y), so only a
        // width-by-height window shows. The clip is left set for the caller.
        g.drawImage(img, x - xOffset, y - yOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns a value from 0 to bound minus 1 for a positive bound; a bound of 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(int bound) {
        if (random == null) {
            random = new Random();
        }
        // Masking clears the sign bit so the remainder is never negative. For example, nextInt of
        // -5 becomes 2147483643, which gives 3 with bound 10.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Sums the advance of each glyph from charIdx, stopping before lastIdx or, when lastIdx is -1,
     * at the first 0 byte; a 0 also stops it early before lastIdx. Spacing is added after every
     * glyph, including the last. The text must reach a 0 or lastIdx before its end, or indexing
     * fails.
     */
    public static final int measureText(int textArrayIdx, int charIdx, int lastIdx, int spacing) {
        int totalWidth = 0;
        for (int idx = charIdx; (lastIdx == -1 || idx != lastIdx) && (texts[textArrayIdx][idx] & 0xff) != 0; ++idx) {
            int ch = texts[textArrayIdx][idx] & 0xff;
            // Example with spacing 1: codes 2, 1, 6 give 4 + 1, then 1 + 2, then 6 + 1, for a
            // total of 15.
            if (ch == 1) {
                totalWidth += spacing + 2;
            } else {
                // Unlike in drawText, code 85 is not a line break here. It maps to index 83, whose
                // width is 0, so it adds only spacing.
                ch -= 2;
                totalWidth += charWidths[ch] + spacing;
            }
        }
        return totalWidth;
    }
    // Draws the number right-aligned, digit by digit from the lowest one
    public static final void drawNumber(Graphics g, int x, int y, int number, int numDigits, int colorIdx, boolean padZeros) {
        // Saved because each digit narrows the clip to a 5 by 7 cell; it is restored after the
        // loop.
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origWidth = g.getClipWidth();
        int origHeight = g.getClipHeight();
        
        // Starts at the rightmost cell and moves 5 left per digit. For x 100 and 3 digits, the
        // cells are at 110, 105 and 100.
        int drawX = x + (numDigits - 1) * 5;
        
        for (int digit = 0; digit < numDigits; ++digit) {
            g.setClip(drawX, y, 5, 7);
            
            int digitValue = number % 10;
            
            
            // Colour 0 uses sheet 8, colours 1 and 2 use sheet 9, and any other value falls back
            // to sheet 0.
            int sheetIdx = 0;
            switch (colorIdx) {
                case 0: sheetIdx = 8; break;
                case 1:
                case 2:
                	sheetIdx = 9; break;
                default: break;
            }
            
            // The sheet is shifted so that pixel column 23 + 6 * digit, row 15 lands at the cell
            // origin. Digit 3, for example, draws the image at (drawX - 41, y - 15). In MIDP an
            // anchor of 0 counts as top-left.
            g.drawImage(fontSheets[sheetIdx], drawX - 23 - 6 * digitValue, y - 15, 0);
            
            drawX -= 5;
            number /= 10;
            
            // Without padZeros the loop stops once nothing is left, after at least one digit. So 0
            // shows a single 0, and 7 in 3 cells fills only the rightmost cell. Digits beyond
            // numDigits are dropped: 1234 in 3 cells shows 234.
            if (!padZeros && number == 0) {
                break;
            }
        }
        g.setClip(origClipX, origClipY, origWidth, origHeight);
    }

    /**
     * Draws texts[textIdx] from startIdx with the same stop rules as measureText, then restores
     * the caller's clip. Code 85 returns to x and moves down 7 plus lineSpacing, and code 1
     * advances by spacing plus 2. Every other code draws one glyph through a 6 by 7 clip and
     * advances by its width plus spacing.
     */
    public static final void drawText(Graphics g, int x, int y, int textIdx, int startIdx, int endIdx, int colorIdx, int spacing, int lineSpacing) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawX = x;
        int idx = startIdx;

        while ((endIdx == -1 || idx != endIdx) && (texts[textIdx][idx] & 0xff) != 0) {
        	int code = texts[textIdx][idx] & 0xff;
            // Checked before the glyph branch, so code 85 never reaches charWidths in this method.
            if (code == 85) {
            	drawX = x;
                y += 7 + lineSpacing;
            } else if (code == 1) { //пробел
                drawX += spacing + 2;
            } else {
                int charIndex = code - 2;
                // The whole sheet is drawn for each glyph, so this clip is what limits the output
                // to one cell.
                g.setClip(drawX,y,6,7);                
                int sheetIdx;
                switch(colorIdx) {
                    case 0: sheetIdx = 8;break;
                    case 1:
                    case 2: sheetIdx = 9;break;
                    default : sheetIdx = 0;
                }
                // Example: code 20 is index 18, which is column 4 and row 1, so the sheet is drawn
                // at (drawX - 24, y - 7).
                int sheetX =  charIndex % 14 * 6;  // 14 glyphs per row
                int sheetY =  charIndex / 14 * 7;
                g.drawImage(fontSheets[sheetIdx], drawX - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
                // Advancing by the glyph's own width rather than the 6-pixel cell packs narrow
                // glyphs closer; this is the same sum that measureText adds.
                drawX += charWidths[charIndex] + spacing;
            }
            ++idx;
        }
        g.setClip(clipX,clipY,clipWidth,clipHeight);
    }

    /**
     * Joins the texts whose indexes are listed in array into texts[targetIdx]. Each part is copied
     * whole, but the last byte of every part except the final one is overwritten with separator,
     * so only the final terminator survives. For example, {5, 6, 0} and {7, 0} with separator 1
     * give {5, 6, 1, 7, 0}. The target is set to null first, so listing targetIdx among the
     * sources throws NullPointerException when its length is read.
     */
    public static final void concatText(int targetIdx, int[] array, int separator) {
        texts[targetIdx] = null;
        int length = 0;

        int k;
        for(k = 0; k < array.length; ++k) {
            length += texts[array[k]].length;
        }

        texts[targetIdx] = new byte[length];
        int offset = 0;

        // Copying starts only after the total length is known, so the target is allocated once at
        // its exact size.
        for(k = 0; k < array.length; ++k) {
            System.arraycopy(texts[array[k]], 0, texts[targetIdx], offset, texts[array[k]].length);
            offset += texts[array[k]].length;
            if (k < array.length - 1) {
                texts[targetIdx][offset - 1] = (byte)separator;
            }
        }

    }

    // Writes the number's digits as glyph codes into a zero-terminated text
    public static final void numberToText(int number, int textIdx, int numDigits, boolean padZeros) {
        // Glyph code 34 + d is digit d (index 32 + d after drawText subtracts 2), and the extra
        // byte is the terminator. For example, 7 with 3 digits gives 34, 34, 41, 0, or without
        // padZeros 1, 1, 41, 0, as code 1 is a space. The last position always holds a digit.
        texts[textIdx] = new byte[numDigits + 1];
        texts[textIdx][texts[textIdx].length - 1] = 0;
        // Fills from the right, taking the lowest remaining digit on each pass, so a number wider
        // than numDigits loses its high digits: 1234 in 3 positions gives 36, 37, 38.
        for (int k = numDigits - 1; k >= 0; k--) {
            int digitValue;
            // The remaining number still includes the current digit, so inner zeros are kept. For
            // example, 105 in 4 positions without padZeros gives 1, 35, 34, 39.
            if ((digitValue = number % 10) == 0 && padZeros || number != 0 || k == numDigits - 1) {
                texts[textIdx][k] = (byte) (34 + digitValue);
            } else {
                texts[textIdx][k] = 1;
            }
            number /= 10;
        }
    }

}
