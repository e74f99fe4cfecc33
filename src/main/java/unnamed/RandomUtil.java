package unnamed;

import java.util.Random;

/**
 * Random whole numbers in a range.
 */
public final class RandomUtil {

    private static Random random = new Random();

    /** A random int in [min, max]. */
    public static int range(int min, int max) {
        // If max is below min, the bound is zero or negative and nextInt throws. If max equals
        // min, the result is always min.
        return min + random.nextInt(max - min + 1);
    }
}
