package unnamed;

/**
 * Fixed game tuning values.
 */
public final class GameData {

    /** Countdown ticks before GO (20 ticks a second). */
    public static int startDelay = 80;

    /** Whether objects of this type are drawn in depth order with the bikes: only trees (type 1). */
    public static boolean isTallObject(short type) {
        // Any other type returns false, including 0 and negative types.
        return type == 1;
    }
}
