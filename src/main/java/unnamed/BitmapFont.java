package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .ssf file; glyphs are cut from one strip image per colour row.
 */
public final class BitmapFont {

    public int height;
    public int spacing;

    private int[] palette;
    private int[][] colorTable;
    private int colorIndex;
    /**
     * All glyphs side by side, stripWidth * height palette indices.
     */
    private byte[] pixels;
    private int stripWidth;
    private int[] glyphX;
    private int[] glyphWidth;
    /**
     * Glyph of each char code below 256, with lower case and unknown chars already mapped.
     */
    private short[] glyphOf = new short[256];
    /**
     * Strip images built on first use: one per colour row, the last one with the font's own palette.
     */
    private Image[] strips;
    // The box scrolling text is kept in, or null.
    private int[] box;

    public BitmapFont(byte[] data, int[][] colorTable) {
        this.colorTable = colorTable;
        // One image slot per colour table row, plus a last slot for the font's own palette.
        strips = new Image[(colorTable == null ? 0 : colorTable.length) + 1];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            palette = new int[in.readShort()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readInt();
            }
            height = in.readShort();
            spacing = in.readShort();
            int count = in.readShort();
            glyphX = new int[count];
            glyphWidth = new int[count];
            byte[][] glyphs = new byte[count][];
            for (int i = 0; i < 256; i++) {
                glyphOf[i] = -1;
            }
            for (int i = 0; i < count; i++) {
                // The code is read unsigned. A glyph with a code of 256 or more is still stored in
                // the strip, but no char maps to it.
                int code = in.readShort() & 0xFFFF;
                if (code < 256) {
                    glyphOf[code] = (short) i;
                }
                glyphWidth[i] = in.readShort();
                // Glyphs sit side by side in file order. Widths 3 and 5 give glyphX 0 and 3 and a
                // stripWidth of 8.
                glyphX[i] = stripWidth;
                stripWidth += glyphWidth[i];
                glyphs[i] = new byte[glyphWidth[i] * height];
                in.readFully(glyphs[i]);
            }
            pixels = new byte[stripWidth * height];
            for (int i = 0; i < count; i++) {
                for (int y = 0; y < height; y++) {
                    // Glyph row y goes to strip row y, whose rows are stripWidth apart.
                    System.arraycopy(glyphs[i], y * glyphWidth[i], pixels, y * stripWidth + glyphX[i], glyphWidth[i]);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad SSF font data");
        }
        // Unmapped chars fall back to '?' or else ' '. If the font has neither, they stay -1, and
        // those chars measure 0 and are not drawn.
        short unknown = glyphOf['?'] >= 0 ? glyphOf['?'] : glyphOf[' '];
        for (int c = 0; c < 256; c++) {
            if (glyphOf[c] < 0) {
                // A lower-case letter without its own glyph uses its upper-case glyph, which is 32
                // codes lower.
                if (c >= 'a' && c <= 'z' && glyphOf[c - 32] >= 0) {
                    glyphOf[c] = glyphOf[c - 32];
                } else {
                    glyphOf[c] = unknown;
                }
            }
        }
    }

    /**
     * Selects a row of the colour table; without a table or out of its range the font's own palette is used.
     */
    public void setColorIndex(int i) {
        colorIndex = i;
    }

    public int charWidth(char c) {
        // Chars of 256 and above are measured as '?'.
        int glyph = glyphOf[c < 256 ? c : '?'];
        return glyph < 0 ? 0 : glyphWidth[glyph];
    }

    /**
     * Glyph widths plus 1 px between chars, as drawText lays them out.
     */
    public int stringWidth(char[] s) {
        return width(s, 0, s.length);
    }

    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawChars(g, text, 0, text.length, alignX(x, 0, stringWidth(text), anchor), alignY(y, height, anchor));
    }

    /**
     * Draws at most maxLines wrapped lines from line firstLine on. Vertically the block is centred on y
     * (VCENTER), ends at y (BOTTOM, BASELINE) or starts at y, where lines below y + h are left out.
     */
    public void drawTextLines(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int firstLine, int maxLines) {
        Vector lines = wrap(text, w);
        if (firstLine < 0) {
            firstLine = 0;
        }
        // This is 0 or less when firstLine is at or past the last wrapped line, and then nothing
        // is drawn.
        int count = Math.min(maxLines, lines.size() - firstLine);
        if (count <= 0) {
            return;
        }
        // n lines take n line heights plus n - 1 spacings. For 3 lines of height 10 with spacing 2
        // that is 34.
        int top = alignY(y, count * (height + spacing) - spacing, anchor);
        // Only a block that starts at y is cut off at y + h. The other anchors draw every counted
        // line.
        boolean topAnchored = (anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) == 0;
        drawLines(g, text, lines, firstLine, count, x, top, w, anchor, topAnchored ? y + h : Integer.MAX_VALUE);
    }

    /**
     * Draws all wrapped lines, the block aligned inside the box by anchor.
     */
    public void drawTextBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        Vector lines = wrap(text, w);
        int blockHeight = lines.size() * (height + spacing) - spacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // A block taller than the box gets a top above y.
            top = y + (h - blockHeight) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y + h - blockHeight;
        }
        drawLines(g, text, lines, 0, lines.size(), x, top, w, anchor, Integer.MAX_VALUE);
    }

    /**
     * Draws the wrapped text in the box moved up by scroll pixels. Text taller than the box scrolls by
     * itself (the result is the next scroll, back to -h once the last line has left the top) with a bar
     * at the box's right edge; text that fits returns 0.
     */
    public int drawScrollText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int scroll, int barWidth, int barColor) {
        int pitch = height + spacing;
        Vector lines = wrap(text, w);
        // First checks whether the text fits at the full width. Only text that does not fit is
        // wrapped again, narrower by the bar and a 2 px gap.
        if (lines.size() * pitch - spacing <= h) {
            drawLines(g, text, lines, 0, lines.size(), x, y, w, anchor, y + h);
            return 0;
        }
        int textWidth = w - barWidth - 2;
        lines = wrap(text, textWidth);
        int total = lines.size() * pitch;
        // A scroll outside -h..total restarts with the text just below the box.
        if (scroll > total || scroll < -h) {
            scroll = -h;
        }
        int color = g.getColor();
        // While box is set, drawChars narrows each glyph clip to the box, so lines scrolled partly
        // out of it are cut at its edges.
        box = new int[]{x, y, w, h};
        drawLines(g, text, lines, 0, lines.size(), x, y - scroll, textWidth, anchor, y + h);
        box = null;
        g.setClip(x, y, w, h);

        // Thumb length is h * h / (total + h), at least 4 px. For h 100 and total 300 it is 25.
        int thumb = Math.max(4, h * h / (total + h));
        g.setColor(barColor);
        g.drawRect(x + w - barWidth, y, barWidth - 1, h - 1);
        // scroll runs from -h to total, and that range is mapped onto thumb tops from y to y + h -
        // thumb.
        g.fillRect(x + w - barWidth, y + (h - thumb) * (scroll + h) / (total + h), barWidth, thumb);
        g.setColor(color);

        // Moves one pixel per call.
        scroll++;
        if (scroll > total) {
            scroll = -h;
        }
        return scroll;
    }

    /**
     * Word-wraps text to width w: int[] {offset, length} per line. Lines break at spaces (dropped) and
     * at '\n'; a word wider than w is split.
     */
    Vector wrap(char[] text, int w) {
        Vector lines = new Vector();
        int from = 0;
        // Empty text gives no lines. Because from may equal the length, text ending in '\n' gets a
        // last empty line.
        while (from <= text.length && text.length > 0) {
            int to = from;
            while (to < text.length && text[to] != '\n') {
                to++;
            }
            int lineStart = -1;
            int lineEnd = from;
            int i = from;
            while (i < to) {
                if (text[i] == ' ') {
                    i++;
                    continue;
                }
                int j = i;
                while (j < to && text[j] != ' ') {
                    j++;
                }
                // The candidate width is measured from lineStart, so the spaces between words
                // count.
                if (lineStart >= 0 && width(text, lineStart, j - lineStart) <= w) {
                    lineEnd = j;
                } else {
                    if (lineStart >= 0) {
                        lines.addElement(new int[]{lineStart, lineEnd - lineStart});
                    }
                    // A word too wide for w is cut into pieces of at least one char each. The rest
                    // of the word starts the next line.
                    while (j - i > 1 && width(text, i, j - i) > w) {
                        int k = i + 1;
                        while (k + 1 < j && width(text, i, k + 1 - i) <= w) {
                            k++;
                        }
                        lines.addElement(new int[]{i, k - i});
                        i = k;
                    }
                    lineStart = i;
                    lineEnd = j;
                }
                i = j;
            }
            // Every paragraph adds at least one line. An empty one adds a line of length 0.
            lines.addElement(new int[]{lineStart < 0 ? from : lineStart, lineStart < 0 ? 0 : lineEnd - lineStart});
            from = to + 1;
        }
        return lines;
    }

    private int width(char[] s, int offset, int length) {
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            w += charWidth(s[i]) + 1;
        }
        // The 1 px gap goes only between chars. Widths 3 and 4 give 3 + 1 + 4 = 8.
        return length > 0 ? w - 1 : 0;
    }

    private static int alignX(int x, int boxWidth, int textWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (boxWidth - textWidth) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            return x + boxWidth - textWidth;
        }
        return x;
    }

    private static int alignY(int y, int blockHeight, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - blockHeight;
        }
        return y;
    }

    /**
     * Draws lines first..first+count-1 from top, each aligned inside [x, x + w]; stops at stopY.
     */
    private void drawLines(Graphics g, char[] text, Vector lines, int first, int count, int x, int top, int w, int anchor, int stopY) {
        for (int i = 0; i < count; i++) {
            int lineY = top + i * (height + spacing);
            if (lineY >= stopY) {
                return;
            }
            int[] line = (int[]) lines.elementAt(first + i);
            drawChars(g, text, line[0], line[1], alignX(x, w, width(text, line[0], line[1]), anchor), lineY);
        }
    }

    private void drawChars(Graphics g, char[] s, int offset, int length, int x, int y) {
        // A colour index outside the table, or no table at all, selects the last slot, which holds
        // the font palette.
        int slot = colorTable != null && colorIndex >= 0 && colorIndex < colorTable.length ? colorIndex : strips.length - 1;
        if (strips[slot] == null) {
            // An empty font builds no strip and draws nothing.
            if (stripWidth == 0 || height <= 0) {
                return;
            }
            int[] colors = new int[palette.length];
            System.arraycopy(palette, 0, colors, 0, palette.length);
            if (slot < strips.length - 1) {
                for (int i = 0; i < colorTable[slot].length; i++) {
                    int entry = colorTable[slot][i];
                    // A table entry holds a palette index in its top byte and an RGB value in its
                    // low 24 bits, which is made opaque. Indices beyond the palette are ignored.
                    if ((entry >>> 24) < colors.length) {
                        colors[entry >>> 24] = 0xFF000000 | (entry & 0xFFFFFF);
                    }
                }
            }
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                int p = pixels[i] & 0xFF;
                // Pixel indices beyond the palette become fully transparent.
                argb[i] = p < colors.length ? colors[p] : 0;
            }
            strips[slot] = Image.createRGBImage(argb, stripWidth, height, true);
        }
        for (int i = offset; i < offset + length; i++) {
            int glyph = glyphOf[s[i] < 256 ? s[i] : '?'];
            if (glyph >= 0 && glyphWidth[glyph] > 0) {
                // Each glyph is cut from the strip with the clip, like the tiles and frames.
                g.setClip(x, y, glyphWidth[glyph], height);
                if (box != null) {
                    g.clipRect(box[0], box[1], box[2], box[3]);
                }
                // The strip is shifted left by glyphX so that this glyph lands at x, and the clip
                // hides its neighbours.
                g.drawImage(strips[slot], x - glyphX[glyph], y, Graphics.TOP | Graphics.LEFT);
            }
            // The pen still advances for glyphs that were skipped, matching width().
            x += charWidth(s[i]) + 1;
        }
    }
}
