/*
 * Paints two bars from frames of one tile map loaded by loadResources: one sized by getHealth just
 * above the getHudY line, and one on that line clipped by getHitTimer. Each bar is redrawn only
 * while its flag is set and clears the flag after painting. Callers therefore set flags through
 * refreshHud, setRedrawBottom or markDirty before paintHud. Positions come from getHudY through a
 * cast, so the concrete object must be a GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class HudScreen extends ScrollController {
    private TileMap sprites;
    private AnimPlayer leftBar;
    private AnimPlayer rightBar;
    private boolean redrawTop = true;
    private boolean redrawBottom = true;
    private boolean clearBackground;

    public void loadResources() {
        // TileMap.load returns null if any step of loading throws.
        this.setSprites(TileMap.load("/HUD.uspac", "/HUD.png", (short[])null));
        this.leftBar = new AnimPlayer(this.sprites, 0, true);
        this.rightBar = new AnimPlayer(this.sprites, 8, false);
    }

    public void unload() {
        this.sprites = null;
        this.leftBar = null;
        this.rightBar = null;
    }

    public void updateProgress(int value) {
        value = 100;
        this.leftBar.setPercent(value);
    }

    public final void refreshHud(boolean redraw) {
        this.redrawTop = redraw;
    }

    public final void setRedrawBottom(boolean redraw) {
        this.redrawBottom = redraw;
    }

    /**
     * Requests a full repaint: both bars plus the one-time black fill of the bottom 40 rows, and
     * calls setActive(true).
     */
    public final void markDirty() {
        this.redrawTop = true;
        this.redrawBottom = true;
        this.clearBackground = true;
        this.setActive(true);
    }

    public void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        // Fills rows 168 to 207 once, then clears the flag so later paints keep what the bars
        // drew.
        if (this.clearBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 168, 176, 40);
            this.clearBackground = false;
        }

        short[] data = this.sprites.getShorts();
        this.selectString(30, this.getCommandLabels(), 0);
        int margin = 22;
        // Always 4: the top bar sits this far above the HUD line, and the bottom bar is inset by
        // it.
        int padding = Math.max(1, 4);
        if (this.redrawTop) {
            // Frame records start at baseOffset and are 7 shorts each, with bounds width at +2 and
            // height at +3. Frames 0, 1 and 2 give the right cap, the left piece and the fill
            // tile.
            short capWidth = data[TileMap.baseOffset(data) + 0 + 2];
            int leftFrame = TileMap.baseOffset(data) + 7;
            short leftWidth = data[leftFrame + 2];
            short barHeight = data[leftFrame + 3];
            int fillFrame = TileMap.baseOffset(data) + 14;
            short fillWidth = data[fillFrame + 2];
            short fillHeight = data[fillFrame + 3];
            int barTop = ((GameScreen) this).getHudY() - padding - barHeight;
            int fillLeft = (margin >> 1) + leftWidth;
            int fillRight = 176 - (margin >> 1) - capWidth;
            graphics.setColor(0);
            graphics.fillRect(0, barTop, 176, barHeight);
            int fillTop = barTop + (barHeight - fillHeight >> 1);
            if (this.getHealth() != 0) {
                // The fill spans 7 pixels more than the tiled area. For example, fillLeft 40,
                // fillRight 150 and health 50 give 117 * 50 / 100 = 58.
                int healthWidth = (fillRight + 4 - (fillLeft - 3)) * this.getHealth() / 100;
                graphics.setColor(382750);
                graphics.fillRect(fillLeft - 3, fillTop, healthWidth, fillHeight);
            }

            this.sprites.paintLayers(graphics, 1, -1, margin >> 1, barTop);
            graphics.setClip(fillLeft, fillTop, fillRight - fillLeft, fillHeight);

            // Frame 2 tiles repeat from fillLeft in steps of their width, and the clip cuts the
            // last tile at fillRight.
            for(int tileX = fillLeft; tileX < fillRight; tileX += fillWidth) {
                this.sprites.paintLayers(graphics, 2, -1, tileX, fillTop);
            }

            graphics.setClip(0, 0, 176, 208);
            this.sprites.paintLayers(graphics, 0, -1, 176 - (margin >> 1) - capWidth, fillTop);
            this.redrawTop = false;
        }

        if (this.redrawBottom) {
            // Frames 3, 9 and 11 give the tile, end piece and edge sizes of the bottom bar.
            short tileWidth = data[TileMap.baseOffset(data) + 21 + 2];
            short endWidth = data[TileMap.baseOffset(data) + 63 + 2];
            int edgeFrame = TileMap.baseOffset(data) + 77;
            short edgeWidth = data[edgeFrame + 2];
            short barHeight = data[edgeFrame + 3];
            int top = ((GameScreen) this).getHudY();
            int left = margin + padding + 0;
            int right = 176 - margin - (padding << 1) - endWidth - edgeWidth;
            graphics.setColor(0);
            graphics.fillRect(left, top, 176 - (margin + padding << 1), barHeight);
            int width = right - left;
            graphics.setColor(0);
            graphics.fillRect(left + edgeWidth, top, width - (edgeWidth << 1), barHeight);
            graphics.setColor(16777215);
            graphics.drawRoundRect(left, top - 1, width - (edgeWidth >> 1), barHeight + 2, 5, 5);
            if (this.getHitTimer() > 0) {
                // The clip width scales width by timer / 10000 through FixedPoint, so only that
                // share of the tiles shows.
                graphics.setClip(left, top, FixedPoint.toInt(FixedPoint.fromInt(width) / 10000 * this.getHitTimer()), barHeight);

                for(int tileX = left; tileX < right; tileX += tileWidth) {
                    this.sprites.paintLayers(graphics, 3, -1, tileX, top);
                }

                graphics.setClip(0, 0, 176, 208);
                // The end piece is drawn after the clip is reset, so it shows at full size
                // whatever the timer.
                this.sprites.paintLayers(graphics, 9, -1, right, top);
            }

            this.redrawBottom = false;
        }

    }

    public void drawValue(Graphics graphics, int x, int y, int value, boolean highlighted) {
        int offset = 0;
        // Draws leftBar at (x, y), then the value's decimal digits in the title font above it; the
        // text sits one row lower when leftBar is on frame 8.
        this.leftBar.draw(graphics, x + offset, y);
        int shift = this.leftBar.getCurrentFrame() == 8 ? 2 : 1;
        String text = "";
        text = new String(text + value);
        char[] chars = text.toCharArray();
        // The text top is y minus one and a half font lengths minus one, plus that shift.
        this.getTitleFont().draw(graphics, chars, offset, chars.length, x - 1, y - this.getTitleFont().getLength() - (this.getTitleFont().getLength() >> 1) - 1 + shift, 1 | 16);
    }

    public void setSprites(TileMap sprites) {
        this.sprites = sprites;
    }

    public TileMap getSprites() {
        return this.sprites;
    }

    public abstract Font getTitleFont();

    public final AnimPlayer getLeftBar() {
        return this.leftBar;
    }

}
