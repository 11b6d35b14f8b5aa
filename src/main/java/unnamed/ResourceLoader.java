/*
 * Forwards image and resource loading to ResourceUtil.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    public static Image loadImage(String name) {
        return ResourceUtil.loadImage(name);
    }

    public static final DataInputStream openResource(String name) {
        return ResourceUtil.openResource(name);
    }
}
