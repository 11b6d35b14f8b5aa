/*
 * Draws the tile layers of the map. drawLayerBounds clips to the part of the layer's main row that
 * overlaps the panel, drawRow draws the visible tiles of one row, and drawTile maps each tile
 * index to a source rectangle in its tileset image. The rows of all layers share flat arrays in
 * GameModel, indexed from the layer's row base.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TileRenderer extends GameModel {
    public final int getPlayAreaHeight() {
        return 168;
    }

    public final void drawRow(Graphics g, int layer, int row) {
        // Rows of all layers sit in one set of arrays; a layer's rows start at getRowBase.
        int absRow = this.getRowBase(layer) + row;
        int tilesetId = super.rowTileset[absRow];
        int originTileX = super.rowOriginX[absRow];
        int originTileY = super.rowOriginY[absRow];
        boolean wrapX = super.rowWrapX[absRow];
        boolean wrapY = super.rowWrapY[absRow];
        int width = super.rowWidth[absRow];
        int height = super.rowHeight[absRow];
        int tileWidth = super.tileWidths[tilesetId];
        int tileHeight = super.tileHeights[tilesetId];

        // Integer division rounds toward zero, so a view start left of or above the origin is moved
        // one tile back: -30 / 24 = -1 becomes -2, and -10 / 24 = 0 becomes -1.
        int startX = (this.getLimitX() - originTileX) / tileWidth;
        if (this.getLimitX() < originTileX)
            startX--;
        int startY = (this.getLimitY() - originTileY) / tileHeight;
        if (this.getLimitY() < originTileY)
            startY--;
        // Two extra tiles cover partial tiles at both edges: an extent of 176 with 24-pixel tiles
        // gives 7 + 2 = 9 columns.
        int numX = this.getExtentY() / tileWidth + 2;
        int numY = this.getExtentX() / tileHeight + 2;
        int endX = startX + numX - 1;
        int endY = startY + numY - 1;

        // Without wrapping the range is clamped to the row size; with wrapping, indexes past the
        // edges go to getTileOffset unchanged.
        if (!wrapX) {
            if (startX < 0) {
                startX = 0;
            }
            if (endX >= width) {
                endX = width - 1;
            }
        }

        if (!wrapY) {
            if (startY < 0) {
                startY = 0;
            }
            if (endY >= height) {
                endY = height - 1;
            }
        }
        // After clamping, a row fully outside the view can give a count of 0 or less, and the
        // loops then draw nothing.
        numX = endX - startX + 1;
        numY = endY - startY + 1;

        // Only rows that use the main row's tileset get animated tile substitution in drawTile.
        boolean front = super.rowTileset[absRow] == super.rowTileset[this.getRowBase(layer) + this.getMainRow(layer)];
        int screenY = startY * tileHeight + originTileY - this.getOffsetY();
        int row2 = 0;
        while (row2 < numY) {
            int screenX = startX * tileWidth + originTileX - this.getOffsetX();
            int col = 0;
            while (col < numX) {
                int indexLocal = 0;
                // The byte cast makes stored values signed, so -1 marks an empty cell that is
                // skipped.
                int tileIndex = (byte) super.tileData[super.rowDataOffset[absRow]
                        + this.getTileOffset(layer, row, startX + col, startY + row2)];
                if (tileIndex != -1) {
                    drawTile(g, tilesetId, tileIndex, screenX, screenY, front);
                }
                col++;
                screenX += tileWidth;
            }
            row2++;
            screenY += tileHeight;
        }
    }

    public void drawLayerBounds(Graphics g, int layer) {
        // Layer position and main-row size are in 24-pixel units: layer x 2 with offset 10 gives a
        // map left edge at 38.
        int mapX = super.layerX[layer] * 24 - this.getOffsetX();
        int mapY = super.layerY[layer] * 24 - this.getOffsetY();
        int mapW = super.rowWidth[this.getRowBase(layer) + this.getMainRow(layer)] * 24;
        int mapH = super.rowHeight[this.getRowBase(layer) + this.getMainRow(layer)] * 24;

        int clipX = Math.max(mapX, this.getPanelX());
        int clipY = Math.max(mapY, this.getPanelY());
        // The clip is the overlap of map and panel; with no overlap the width or height comes out
        // zero or negative.
        int clipW = mapX + mapW;
        clipW = Math.min(clipW, this.getPanelX() + this.getExtentY());
        clipW -= clipX;
        int clipH = mapY + mapH;
        clipH = Math.min(clipH, this.getPanelY() + this.getExtentX());
        clipH -= clipY;

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawTile(Graphics g, int tilesetId, int tileIndex, int px, int py, boolean animated) {
        byte transform = 0;
        int index = tileIndex;
        // Indexes at or above animatedTileStart go through the animation tables: with a start of
        // 40, tile 43 uses entry 3 for its index and transform.
        if (animated && tileIndex >= super.animatedTileStart) {
            int animIndex = tileIndex - super.animatedTileStart;
            index = super.animatedTileIndex[animIndex];
            transform = super.animatedTileTransform[animIndex];
        }
        int tileWidth = super.tileWidths[tilesetId];
        int tileHeight = super.tileHeights[tilesetId];
        int tilesPerRow = super.tilesets[tilesetId].getWidth() / tileWidth;
        // With a 120-pixel-wide tileset of 24-pixel tiles there are 5 tiles per row, so index 7 is
        // at x 48, y 24.
        int sourceX = index % tilesPerRow * tileWidth;
        int sourceY = index / tilesPerRow * tileHeight;
        // Transform 2 draws from the next tileset image, tilesetId + 1, using the same source
        // rectangle.
        if (transform == 2) {
            super.tilesets[tilesetId + 1].drawClipped(g, sourceX, sourceY, tileWidth, tileHeight, transform, px, py);
        } else {
            super.tilesets[tilesetId].drawClipped(g, sourceX, sourceY, tileWidth, tileHeight, transform, px, py);
        }
    }
}
