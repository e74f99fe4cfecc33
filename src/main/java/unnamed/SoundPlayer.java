package unnamed;

/**
 * A stand-in for the phone's sound device (no sound files ship with the game).
 */
public final class SoundPlayer {

    /**
     * Starts true. It is a plain public static field, so any class can change it.
     */
    public static boolean volumeAvailable = true;
}
