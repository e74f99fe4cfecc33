package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stand-in for the overlay a phone's operator/ad service drew over the main menu.
 */
public final class MenuOverlay {

    /**
     * Draws nothing, and g is left unchanged.
     */
    public static void draw(Graphics g) {
    }
}
