/*
 * Integer sine and cosine in whole degrees, scaled by 1024 and built from one quarter-wave table,
 * plus two helpers that share nothing with it: reading a whole classpath resource into bytes, and
 * replacing every occurrence of a substring. sin folds any angle into 0..359 and then into the
 * first quadrant by symmetry, and cos calls sin shifted by 90 degrees.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sine and cosine in whole degrees scaled by 1024, plus resource reading and string replacing.
 */
public final class TrigTable {

    /** sin(0..90 degrees) * 1024, rounded. */
    private static final short[] SIN = {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
            282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527,
            543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749,
            761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912,
            920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
    };

    public static int sin(int deg) {
        // Java's % keeps the sign of deg, so -30 stays -30 here and is then moved up to 330, while
        // 720 becomes 0.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SIN[deg];
        } else if (deg <= 180) {
            // The second quadrant mirrors the first, so sin(120) reads SIN[60].
            return SIN[180 - deg];
        } else if (deg <= 270) {
            // The third and fourth quadrants are the negatives of the first two: sin(200) returns
            // -SIN[20] and sin(330) returns -SIN[30].
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    public static int cos(int deg) {
        // The % keeps the argument small before 90 is added, and sin normalises the rest. So
        // cos(-100) becomes sin(-10), which folds to 350 and returns -SIN[10].
        return sin(deg % 360 + 90);
    }

    /** The whole resource at path (starting with "/"), or null if it is missing or unreadable. */
    public static byte[] readResource(String path) {
        InputStream in = TrigTable.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop. The stream is closed
            // in finally on every path, and a failure while closing is ignored.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        // An empty from would match at every index without start ever moving on, so s is returned
        // unchanged.
        if (s == null || from.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        // Matches are found left to right and never overlap, so replacing "aa" with "b" in "aaa"
        // gives "ba".
        while ((at = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }
}
