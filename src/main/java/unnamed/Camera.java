package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view settings of the stage being played: the overlay drawn over the world, taken from
 * AssetPaths.overlayPaths by stage, and the two flags the level file sets.
 */
public abstract class Camera extends SpriteAnimator {
    private Image overlay;

    /**
     * 2 makes the player's health fixed (setHealth changes nothing).
     */
    public int wallMode;

    /**
     * The player's sprite sits on the bottom of its box instead of 8 pixels lower.
     */
    public boolean compactLayout;

    public final void setupView() {
        String path = AssetPaths.overlayPaths[CanvasBase.getStage()];
        overlay = path.length() == 0 ? null : ResourceLoader.loadImage(path);
    }

    /**
     * The overlay lies on the world at its origin, so it scrolls with the map.
     */
    public final void paintView(Graphics g) {
        if (overlay != null) {
            g.drawImage(overlay, -getOffsetX(), -getOffsetY(), 20);
        }
    }

    public final void resetView() {
        overlay = null;
    }

    public final int getWallMode() {
        return wallMode;
    }

    public final boolean isCompactLayout() {
        return compactLayout;
    }
}
