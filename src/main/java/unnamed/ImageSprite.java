/*
 * Wraps one image loaded through ResourceLoader and draws a sub-rectangle of it by clipping.
 * drawClipped saves the current clip and narrows it to the destination area. It then offsets the
 * whole image so the source corner lands at the destination, and restores the saved clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
  private Image image;

  public final int getWidth() {
    return image.getWidth();
  }

  public final int getHeight() {
    return image.getHeight();
  }

  public final void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height, int reserved, int destX, int destY) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // When the current clip is empty nothing is drawn, since the narrowed clip would show nothing
    // anyway.
    if (clipWidth > 0 && clipHeight > 0)
      try {
        graphics.clipRect(destX, destY, width, height);
        // Anchor 20 is TOP|LEFT. For example, srcX 32 with destX 100 places the image at x 68, so
        // its column 32 lands at 100.
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } catch (Exception ignore) {
      }
  }

  public ImageSprite(String resName) throws Exception {
    this(ResourceLoader.loadImage(resName));
  }

  private ImageSprite(Image image) {
    this.image = image;
  }
}
