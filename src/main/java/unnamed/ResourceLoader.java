package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads pictures and raw bytes from the jar's resources by file name.
 */
public final class ResourceLoader {

    public Image loadImage(String name) {
        try {
            // Names are relative to the jar root. A missing image gives null, not an exception, so
            // callers must check for null.
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Missing image ").append(name).append(": ").append(e).toString());
            return null;
        }
    }

    public byte[] loadBytes(String name) {
        return TrigTable.readResource("/" + name);
    }
}
