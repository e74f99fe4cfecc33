/*
 * Checks BitmapFont on a four-glyph font written in memory: header fields, per-character widths
 * and fallbacks, string width, and how wrap breaks text into lines at spaces, inside over-long
 * words and at newlines. A last test opens each game .ssf font on the classpath. wrap returns a
 * Vector of {start, length} pairs, which lines() joins with '|' so each case reads as one string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import org.junit.Test;

/**
 * Tests BitmapFont's .ssf reading, widths and word wrapping (no image is built, so no device is needed).
 */
public class BitmapFontTest {

    /**
     * Height 2, spacing 1; ' ' 2 px, 'A' 3 px, 'B' 4 px, '?' 1 px wide.
     */
    private static BitmapFont tinyFont(int[][] colorTable) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeInt(0);
        out.writeInt(0xFFFFFFFF);
        out.writeInt(0xFF000000);
        out.writeShort(2);
        out.writeShort(1);
        char[] codes = {' ', 'A', 'B', '?'};
        int[] widths = {2, 3, 4, 1};
        out.writeShort(codes.length);
        for (int i = 0; i < codes.length; i++) {
            out.writeShort(codes[i]);
            out.writeShort(widths[i]);
            // Each glyph takes width times height (2) pixel bytes; a space is all 0, and every
            // other glyph alternates 1 and 2.
            for (int p = 0; p < widths[i] * 2; p++) {
                out.writeByte(codes[i] == ' ' ? 0 : 1 + p % 2);
            }
        }
        return new BitmapFont(bytes.toByteArray(), colorTable);
    }

    private static String lines(BitmapFont font, String text, int w) {
        Vector lines = font.wrap(text.toCharArray(), w);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            // line[0] is the start index in text and line[1] is the length, so each line's
            // characters are cut straight from text.
            sb.append(i > 0 ? "|" : "").append(new String(text.toCharArray(), line[0], line[1]));
        }
        return sb.toString();
    }

    @Test
    public void readsHeaderAndWidths() throws IOException {
        BitmapFont font = tinyFont(null);
        assertEquals(2, font.height);
        assertEquals(1, font.spacing);
        // Lower-case 'a' gets the width of 'A'. Characters the font lacks, such as 'Z' and the
        // euro sign, get width 1, the same as '?'.
        assertEquals(3, font.charWidth('A'));
        assertEquals(3, font.charWidth('a'));
        assertEquals(1, font.charWidth('Z'));
        assertEquals(1, font.charWidth('\u20ac'));
    }

    @Test
    public void stringWidthIsGlyphsPlusOnePixelBetween() throws IOException {
        BitmapFont font = tinyFont(null);
        assertEquals(0, font.stringWidth(new char[0]));
        assertEquals(3, font.stringWidth("A".toCharArray()));
        // Spacing is added only between neighbouring glyphs and never after the last one: "A B" is
        // 3 + 1 + 2 + 1 + 4 = 11.
        assertEquals(3 + 1 + 2 + 1 + 4, font.stringWidth("A B".toCharArray()));
        char[] s = "AB?xA".toCharArray();
        int sum = 0;
        for (int i = 0; i < s.length; i++) {
            sum += font.charWidth(s[i]);
        }
        assertEquals(sum + s.length - 1, font.stringWidth(s));
    }

    @Test
    public void wrapsAtSpaces() throws IOException {
        BitmapFont font = tinyFont(null);
        // The words measure "AA" 7, "BB" 9 and "AB" 8 pixels. At 12 px, "AA BB" would be 7 + 1 + 2
        // + 1 + 9 = 20, too wide, so each word gets its own line. At 20 px it fits exactly, so the
        // limit is inclusive.
        assertEquals("AA|BB|AB", lines(font, "AA BB AB", 12));
        assertEquals("AA BB|AB", lines(font, "AA BB AB", 20));
        // A run of spaces at a break is dropped and carried to neither line.
        assertEquals("AA|BB", lines(font, "AA   BB", 9));
        assertEquals("AA BB AB", lines(font, "AA BB AB", 1000));
        assertEquals(0, font.wrap(new char[0], 100).size());
    }

    @Test
    public void splitsWordsWiderThanTheBox() throws IOException {
        BitmapFont font = tinyFont(null);
        assertEquals("AA|AA|AA", lines(font, "AAAAAA", 10));
        // A word moves to a fresh line before it is split. "B A" would just fit in 11 px, yet
        // "AAAA" (15 px) starts a new line and splits into "AAA", exactly 11 px, and "A".
        assertEquals("B|AAA|A", lines(font, "B AAAA", 11));
        // Each line holds at least one character, even when that glyph alone is wider than the
        // box.
        assertEquals("A|B", lines(font, "AB", 1));
    }

    @Test
    public void newlinesForceBreaks() throws IOException {
        BitmapFont font = tinyFont(null);
        assertEquals("A|B", lines(font, "A\nB", 100));
        // Newline characters are left out of the lines, and two in a row give an empty line.
        assertEquals("A||B A", lines(font, "A\n\nB A", 100));
    }

    @Test
    public void colorIndexOutOfRangeDoesNotThrow() throws IOException {
        // The colour table has two entries, so indexes 2 and -1 are out of range. With a null
        // table, any index is out of range.
        BitmapFont font = tinyFont(new int[][]{{0x01FFC446}, {0x01F1FF9F}});
        font.setColorIndex(1);
        font.setColorIndex(2);
        font.setColorIndex(-1);
        tinyFont(null).setColorIndex(3);
    }

    @Test
    public void gameFontsHoldPrintableAscii() throws IOException {
        String[] names = {"fontMenu", "fontMenu2", "fontSmall", "fontSmall2", "fontNumbersBig", "fontNumbersSmall"};
        for (int i = 0; i < names.length; i++) {
            InputStream in = getClass().getResourceAsStream("/" + names[i] + ".ssf");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The stream is copied one byte at a time until read returns -1. Each named .ssf must
            // be on the test classpath.
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            in.close();
            BitmapFont font = new BitmapFont(data.toByteArray(), null);
            assertTrue(names[i], font.height >= 7 && font.height <= 14);
            // Every printable ASCII character from '!' (33) to '~' (126) must have a positive
            // width.
            for (char c = 33; c < 127; c++) {
                assertTrue(names[i] + " " + c, font.charWidth(c) > 0);
            }
        }
    }
}
