/*
 * Static tables of resource paths. imagePaths and uspacPaths both hold 12 entries whose base names
 * match position by position. Some imagePaths entries pack several paths into one comma-separated
 * string, and overlayPaths holds seven entries, some of them empty.
 */
package unnamed;

public class AssetPaths {
    public static final String[] imagePaths = new String[] { "/Butcher.png", "/Villains.png", "/Animated_Objects.png", "/Cross.png", "/Fox.png", "/Sloan.png", "/abattoirObjects.png,/SharedObjects.png", "/zip_45.png", "/chicagoObjects.png,/Train_Vent.png,/Bob_Flakes.png", "/euroObjects.png,/SharedObjects.png,/Train_Vent.png,/Roberto_Flakes.png", "/RDD.png", "/Car.png" };

    public static final String[] uspacPaths = new String[] { "/Butcher.uspac", "/Villains.uspac", "/Animated_Objects.uspac", "/Cross.uspac", "/Fox.uspac", "/Sloan.uspac", "/abattoirObjects.uspac", "/zip_45.uspac", "/chicagoObjects.uspac", "/euroObjects.uspac", "/RDD.uspac", "/Car.uspac" };

    public static final String[] overlayPaths = new String[] { "/abattoir_wall_test.png", "", "/abattoir_wall_test.png", "", "/euro_tileset.png", "/euro_overlay2.png", "/chic_overlays2.png" };
}
