package unnamed;

/**
 * Settings that differ between phones.
 */
public final class DeviceConfig {

    /** A phone whose left and right soft keys are swapped sets this; this device doesn't. */
    public static boolean softKeysSwapped = false;
}
