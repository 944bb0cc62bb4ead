/*
 * Checks GameConfig's packed-image loading, text and number drawing, windowed drawing and random
 * numbers inside the running emulator, where startApp has already set the font sheets and texts.
 * Each test draws onto a fresh black 100-by-40 image with three synthetic glyph sheets whose pixel
 * colours encode sheet and cell, so one pixel read tells which sheet and which glyph cell landed
 * there. The MIDlet's own sheets and text array are kept before the class runs and put back after
 * it, since GameConfig's state is static and shared with the other test classes.
 */
package dalbelio.SilentStorm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameConfigTest {
    /**
     * Shallow copy of the MIDlet's sheet slots, taken before any test replaces slots 0, 8 and 9.
     */
    private static Image[] savedSheets;
    /**
     * The tests swap GameConfig.texts for a four-slot array, so the MIDlet's array is held here to
     * restore.
     */
    private static byte[][] startTexts;
    private Image target;
    private Graphics g;

    @BeforeClass
    public static void startMIDlet() {
        Emulator.start();
        savedSheets = GameConfig.fontSheets.clone();
        startTexts = GameConfig.texts;
    }

    @AfterClass
    public static void restoreTheMIDletsFontAndTexts() {
        // Copies the references back into the existing array rather than replacing it.
        System.arraycopy(savedSheets, 0, GameConfig.fontSheets, 0, savedSheets.length);
        GameConfig.texts = startTexts;
    }

    /** A glyph sheet whose 6-by-7 cell i has the colour tag << 16 | i. */
    private static Image sheet(int tag) {
        // 14 columns by 6 rows of 6-by-7 cells; cell i sits at column i % 14, row i / 14, so cell
        // 18 starts at x 24, y 7.
        Image sheet = Image.createImage(84, 42);
        Graphics cells = sheet.getGraphics();
        for (int i = 0; i < 84; i++) {
            cells.setColor(tag << 16 | i);
            cells.fillRect(i % 14 * 6, i / 14 * 7, 6, 7);
        }
        return sheet;
    }

    @Before
    public void blankTargetAndTestSheets() {
        target = Image.createImage(100, 40);
        g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        // The red byte, 0x80, 0x40 or 0x20, tells which of sheets 8, 9 and 0 drew a pixel.
        GameConfig.fontSheets[8] = sheet(0x80);
        GameConfig.fontSheets[9] = sheet(0x40);
        GameConfig.fontSheets[0] = sheet(0x20);
        GameConfig.texts = new byte[4][];
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    private int at(int x, int y) {
        return rgb(target, x, y) & 0xffffff;
    }

    private static int alpha(Image image, int x, int y) {
        return rgb(image, x, y) >>> 24;
    }

    private void assertClip(int x, int y, int width, int height) {
        assertEquals(x, g.getClipX());
        assertEquals(y, g.getClipY());
        assertEquals(width, g.getClipWidth());
        assertEquals(height, g.getClipHeight());
    }

    /** Writes one packed file: count byte, offset table by id, then the sections of ids 0 and 1. */
    private static void writePacked(File folder, String name, byte[] first, byte[] second) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        // The header is 1 + 4 + 4 = 9 bytes, so the first section starts at offset 9 and the
        // second right after the first's bytes.
        out.write(1);
        out.writeInt(9);
        out.writeInt(9 + first.length);
        out.write(first);
        out.write(second);
        out.close();
    }

    @Test
    public void packedImagesLoadMirrorRotateAndReuseTheirPixels() throws Exception {
        // Files go into the test classpath root, where "/packed" finds them because the emulator
        // runs with the system class loader.
        File folder = new File(GameConfigTest.class.getResource("/").toURI());
        // id 0: 3 by 2, rows {0, 1, 1} and {1, 0, 0}; id 1: 2 by 1, both pixels 1
        writePacked(folder, "packed.jbg", new byte[] {0, 3, 0, 2, 0, 1, 1, 1, 0, 0}, new byte[] {0, 2, 0, 1, 1, 1});
        // two palette entries, red and blue; entry 0 transparent
        byte[] palette = {1, (byte) 255, 0, 0, 0, 0, (byte) 255};
        writePacked(folder, "packed.pal", palette, palette);
        writePacked(folder, "packed.tsp", new byte[] {1, 0, 1}, new byte[] {1, 0, 1});

        // A first read of each file; pixel index 1 comes out opaque blue 0xff0000ff and index 0
        // fully transparent.
        Image image = GameConfig.loadImage(0, -1, "/packed", 0);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals(0, alpha(image, 0, 0));
        assertEquals(0xff0000ff, rgb(image, 1, 0));
        assertEquals(0xff0000ff, rgb(image, 0, 1));
        assertEquals(0, alpha(image, 2, 1));

        // the same id again reuses the pixels read and mirrors them: {1, 1, 0} and {0, 0, 1}
        image = GameConfig.loadImage(0, 0, "/packed", 1);
        assertEquals(255, alpha(image, 0, 0));
        assertEquals(0, alpha(image, 2, 0));
        assertEquals(0, alpha(image, 0, 1));

        // rotating swaps width and height: {0, 1}, {0, 1} and {1, 0}
        image = GameConfig.loadImage(0, 0, "/packed", 2);
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(0, alpha(image, 0, 0));
        assertEquals(255, alpha(image, 1, 1));
        assertEquals(255, alpha(image, 0, 2));
        assertEquals(0, alpha(image, 1, 2));

        // Id 1 is read forward from where id 0 ended in the same open streams; initResources then
        // closes them.
        image = GameConfig.loadImage(1, 0, "/packed", 0);
        assertEquals(2, image.getWidth());
        assertEquals(1, image.getHeight());
        assertEquals(0xff0000ff, rgb(image, 1, 0));
        GameConfig.initResources();

        // a closed slot opens its file again, so id 0 is read after id 1
        PngImageBuilder builder = new PngImageBuilder();
        builder.readSection("/packed.jbg", 1, (byte) 0);
        // Reading id 1 first leaves the stream past id 0's section, so dropping slot 0 lets the
        // next read reopen the file.
        builder.closeResource(0);
        builder.readSection("/packed.jbg", 0, (byte) 0);
        builder.readSection("/packed.pal", 0, (byte) 1);
        builder.readSection("/packed.tsp", 0, (byte) 2);
        assertEquals(3, builder.toImage().getWidth());
    }

    @Test
    public void aPngPathLoadsDirectly() {
        Image image = GameConfig.loadImage(4, -1, "/plane.png", 0);
        assertEquals(16, image.getWidth());
        assertEquals(16, image.getHeight());
    }

    @Test
    public void measureTextCountsGlyphWidthsSpacesAndStopsAtTheEnd() {
        GameConfig.texts[1] = new byte[] {20, 1, 3, 0};
        // glyph 20 is 5 wide, a space is spacing + 2, glyph 3 is 4 wide
        assertEquals(6 + 3 + 5, GameConfig.measureText(1, 0, -1, 1));
        // A limit of 1 stops after the first glyph: its width 5 plus spacing 1.
        assertEquals(6, GameConfig.measureText(1, 0, 1, 1));
    }

    @Test
    public void drawTextDrawsEachGlyphCellKeepsTheClipAndPicksTheSheetByColour() {
        GameConfig.texts[1] = new byte[] {20, 1, 3, 85, 20, 0};
        g.setClip(1, 2, 90, 30);
        // Colour 0 reads sheet 8, glyph spacing is 1 and line spacing 2; limit -1 draws the whole
        // text.
        GameConfig.drawText(g, 10, 5, 1, 0, -1, 0, 1, 2);
        assertClip(1, 2, 90, 30);
        // code 20 is cell 18: shown 6 wide, then the next glyph after its width, spacing and a space
        assertEquals(0x800000 | 18, at(10, 5));
        assertEquals(0x800000 | 18, at(15, 11));
        assertEquals(0, at(16, 5));
        // Glyph 20 advances 5 + 1 to x 16 and the space 1 + 2 to x 19, where code 3 shows as cell
        // 1: each code lands on the cell two lower.
        assertEquals(0x800000 | 1, at(19, 5));
        // code 85: a new line back at x, 7 + lineSpacing lower
        assertEquals(0x800000 | 18, at(10, 14));

        // Colour 2 picks sheet 9 and limit 1 draws only the first glyph, so x 19 stays black.
        GameConfig.drawText(g, 10, 30, 1, 0, 1, 2, 1, 2);
        assertEquals(0x400000 | 18, at(10, 30));
        assertEquals(0, at(19, 30));
        // Colour 5 falls to sheet 0, tag 0x20.
        GameConfig.drawText(g, 50, 5, 1, 0, -1, 5, 1, 2);
        assertEquals(0x200000 | 18, at(50, 5));
    }

    @Test
    public void concatTextJoinsTextsWithTheSeparator() {
        GameConfig.texts[1] = new byte[] {2, 3, 0};
        GameConfig.texts[2] = new byte[] {4, 0};
        GameConfig.concatText(3, new int[] {1, 2}, 1);
        assertArrayEquals(new byte[] {2, 3, 1, 4, 0}, GameConfig.texts[3]);
    }

    @Test
    public void numberToTextWritesTheLowDigitsAsGlyphCodesAndSpacesForLeadingZeros() {
        // Three places keep 207 of 1207; digit d becomes code 34 + d, so 2, 0, 7 give 36, 34, 41.
        GameConfig.numberToText(1207, 3, 3, false);
        assertArrayEquals(new byte[] {36, 34, 41, 0}, GameConfig.texts[3]);
        // Without zeros the two empty places become code 1, the space that measureText widens by
        // spacing + 2.
        GameConfig.numberToText(7, 3, 3, false);
        assertArrayEquals(new byte[] {1, 1, 41, 0}, GameConfig.texts[3]);
        GameConfig.numberToText(7, 3, 3, true);
        assertArrayEquals(new byte[] {34, 34, 41, 0}, GameConfig.texts[3]);
    }

    @Test
    public void drawNumberRightAlignsDigitsWithOrWithoutZerosAndKeepsTheClip() {
        g.setClip(1, 2, 90, 30);
        // Three 5-pixel places from x 10, each digit one pixel in, start at x 11, 16 and 21;
        // colour 0 draws from sheet 8.
        GameConfig.drawNumber(g, 10, 5, 47, 3, 0, false);
        assertClip(1, 2, 90, 30);
        // digit d is the sheet's cell 32 + d, one pixel in
        assertEquals(0x800000 | 39, at(21, 5));
        assertEquals(0x800000 | 36, at(16, 5));
        assertEquals(0, at(11, 5));

        // Colour 1 switches to sheet 9, and zeros fill the first place with digit 0, cell 32.
        GameConfig.drawNumber(g, 10, 20, 47, 3, 1, true);
        assertEquals(0x400000 | 32, at(11, 20));
        assertEquals(0x400000 | 39, at(21, 20));
    }

    @Test
    public void drawClippedShowsOneWindowOfTheImage() {
        // The window at 24, 7, 6 by 7, is exactly cell 18; pixels just left, right and below it
        // stay black.
        GameConfig.drawClipped(g, GameConfig.fontSheets[8], 10, 10, 24, 7, 6, 7);
        assertEquals(0x800000 | 18, at(10, 10));
        assertEquals(0x800000 | 18, at(15, 16));
        assertEquals(0, at(9, 10));
        assertEquals(0, at(16, 10));
        assertEquals(0, at(10, 17));
    }

    @Test
    public void randomIntStaysWithinZeroToBoundMinusOne() {
        boolean sawTop = false;
        // A thousand draws must all lie in 0 to 2 and must reach the top value 2 at least once.
        for (int i = 0; i < 1000; i++) {
            int value = GameConfig.randomInt(3);
            assertTrue(value >= 0 && value < 3);
            sawTop |= value == 2;
        }
        assertTrue(sawTop);
    }
}
