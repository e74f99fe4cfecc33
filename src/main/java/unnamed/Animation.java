package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette-indexed frames and timed animations read from a .lqa file, drawn around each frame's anchor.
 */
public final class Animation {

    // Per frame: w, h, anchorX, anchorY, offsetX, offsetY, extentY
    private short[][] frames;
    private Image[] images;
    // Per animation: frame index and duration in ms, in pairs
    private short[][] anims;

    public Animation(byte[] data) {
        this(data, 0);
    }

    /**
     * Every palette is read so the stream reaches the frames, but only palette variant %
     * paletteCount is kept: variant 5 with 3 palettes keeps palette 2.
     */
    public Animation(byte[] data, int variant) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int paletteCount = in.readShort();
            int colors = in.readShort();
            int[] palette = new int[colors];
            for (int p = 0; p < paletteCount; p++) {
                for (int c = 0; c < colors; c++) {
                    int argb = in.readInt();
                    if (p == variant % paletteCount) {
                        palette[c] = argb;
                    }
                }
            }

            // Seven shorts per frame, in the order listed at the frames field.
            frames = new short[in.readShort()][7];
            images = new Image[frames.length];
            for (int f = 0; f < frames.length; f++) {
                for (int i = 0; i < 7; i++) {
                    frames[f][i] = in.readShort();
                }
                // Each pixel is one unsigned byte indexing the chosen palette. A frame with zero
                // width or height gets no image, and drawFrame skips it.
                int[] argb = new int[frames[f][0] * frames[f][1]];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = palette[in.readUnsignedByte()];
                }
                if (argb.length > 0) {
                    images[f] = Image.createRGBImage(argb, frames[f][0], frames[f][1], true);
                }
            }

            anims = new short[in.readShort()][];
            for (int a = 0; a < anims.length; a++) {
                // The stored count is in pairs, so the array holds two shorts per entry: frame
                // index, then duration.
                anims[a] = new short[in.readShort() * 2];
                for (int i = 0; i < anims[a].length; i++) {
                    anims[a][i] = in.readShort();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append("Bad LQA data: ").append(e.toString()).toString());
        }
    }

    public int frameWidth(int f) {
        return frames[f][0];
    }

    public int frameHeight(int f) {
        return frames[f][1];
    }

    public int frameOffsetX(int f) {
        return frames[f][4];
    }

    public int frameOffsetY(int f) {
        return frames[f][5];
    }

    public int frameExtentY(int f) {
        return frames[f][6];
    }

    /**
     * Draws the frame with its anchor at (x, y); like a sprite sheet cut, it sets the clip to the frame.
     */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        if (images[frame] != null) {
            // The clip is replaced, not intersected, and it is not restored afterwards, so callers
            // must set their own clip again.
            g.setClip(x - frames[frame][2], y - frames[frame][3], frames[frame][0], frames[frame][1]);
            g.drawImage(images[frame], x - frames[frame][2], y - frames[frame][3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * time is in ms since the animation started; without loop it stays on the last frame.
     */
    public void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
        int frame = frameAt(anim, time, loop);
        if (frame >= 0) {
            drawFrame(g, frame, x, y);
        }
    }

    /**
     * The frame whose duration window holds time, or -1 for an empty animation.
     */
    int frameAt(int anim, long time, boolean loop) {
        short[] a = anims[anim];
        if (a.length == 0) {
            return -1;
        }
        // Total length of the animation in ms: the sum of the durations at the odd positions.
        long total = 0;
        for (int i = 1; i < a.length; i += 2) {
            total += a[i];
        }
        if (time < 0) {
            time = 0;
        } else if (loop && total > 0) {
            time %= total;
        }
        for (int i = 0; i < a.length; i += 2) {
            if (time < a[i + 1]) {
                return a[i];
            }
            time -= a[i + 1];
        }
        // Reached when time is past every window, that is without loop or with a total of 0: the
        // last frame is held.
        return a[a.length - 2];
    }
}
