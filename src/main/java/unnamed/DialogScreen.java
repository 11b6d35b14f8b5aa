/*
 * Lays out and paints paged dialog screens on a fixed 176×208 canvas, choosing a layout from the
 * collection's negative page index. layoutItem has to run when the page changes. It stores a
 * content height in the height field, which getListHeight then supplies to drawPage, paintEntries
 * and the scroller set up by push. drawPage picks a layout per page: text in a centered, clipped
 * box; entry lists through paintEntries; or an image with a caption box along the bottom. Every
 * framed area is drawn by paintBox, and all vertical spacing comes from the font length through
 * getRowHeight, getBlockHeight and measureRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DialogScreen extends MainMenuCanvas {

	/**
	 * Sets the content height for the new page, then swaps the scroller: the previous page's entry
	 * is popped and a new one pushed. setHeight must come first because push reads getListHeight.
	 * Pages -1, -2, -4 and -5 never push, so they are never popped either.
	 */
	public final void layoutItem(final PagedCollection collection, final int previousPageIndex) {
		switch (collection.getPageIndex()) {
		case -10:
		case -3:
			// paintLines with a null Graphics only measures, so this is the bottom edge of the
			// label panel, and the rest of the screen height is left for the list.
			int textHeight = collection.getLabels() == null ? 0 : this.paintLines(null, collection.getLabels(), 0);
			this.setHeight(this.getScreenHeight() - textHeight);
			break;
		case -9:
		case -8:
			// The ternary wraps the whole sum, so with no labels the header is 0 rather than
			// getRowHeight() + 3.
			int headerHeight = collection.getLabels() == null ? 0 : this.paintLines(null, collection.getLabels(), 0)
					+ this.getRowHeight() + 3;
			if (collection.getPageIndex() == -9) {
				// measureRows(2) reserves the two-line footer box that paintEntries draws at 208 -
				// measureRows(2) on page -9.
				this.setHeight(208 - headerHeight - this.measureRows(2) + 0);
			} else {
				this.setHeight(this.getScreenHeight() - headerHeight);
			}
			break;
		case -5:
		case -4:
		case -2:
			if (collection.getPageIndex() != -2 && collection.getPageIndex() != -4
					&& collection.getPageIndex() == -5) {
			}

			// The label area is counted as one row height (font length + 3) per label, and one
			// more font length is subtracted for the bottom label.
			int listHeight = 208 - (collection.getLabels() == null ? 0
					: this.getFont().getLength() * collection.getLabels().length + 3 * collection.getLabels().length)
					- this.getFont().getLength() + this.getItemOffset(collection.getPageIndex());
			this.setHeight(listHeight);
			break;
		default:
			break;
		}

		// The pop is guarded by the same page set as the push below, so the scroller stack stays
		// balanced across page changes.
		if (previousPageIndex != -1 && previousPageIndex != -2 && previousPageIndex != -4 && previousPageIndex != -5) {
			this.pop();
		}

		if (collection.getPageIndex() != -1 && collection.getPageIndex() != -2
				&& collection.getPageIndex() != -4 && collection.getPageIndex() != -5) {
			if (collection.getPageIndex() != -8 && collection.getPageIndex() != -9) {
				int captionHeight = 2 * this.getFont().getLength();
				// Text pages scroll in row-height steps. Two font lengths are taken off the list
				// height for the upper and lower label boxes that drawPage overlays.
				this.push(this.getListHeight() - captionHeight, collection.getTotalCount(), this.getRowHeight(), 0, false);
			} else {
				// Entry pages -8 and -9 scroll in block-height steps, matching one entry box plus
				// its gap.
				this.push(this.getListHeight(), collection.getTotalCount(), this.getBlockHeight(), 0, false);
			}
		}
	}

	public final void drawPage(final Graphics graphics, final PagedCollection collection, final int previousPageIndex) {
		// Each case assumes the full-screen clip and resets to it after any narrowed clip.
		graphics.setClip(0, 0, 176, 208);
		switch (collection.getPageIndex()) {
		case -10:
		case -3:
			this.paintBackground(graphics);
			int top = 0;
			if (collection.getLabels() != null) {
				top = this.paintLines(graphics, collection.getLabels(), top);
			}

			int boxHeight;
			// The box fits the lines actually shown, which is the smaller of the page length and
			// getStep. With a font length of 12 and step 5, it is 5 × 15 - 3 = 72 pixels high.
			if (collection.getPages()[0].length > this.getStep()) {
				boxHeight = this.getStep() * this.getRowHeight() - 3;
			} else {
				boxHeight = collection.getPages()[0].length * this.getRowHeight() - 3;
			}

			// Centers the box vertically in the list height below the label panel.
			int boxY = top + (this.getListHeight() - boxHeight) / 2;
			this.paintBox(graphics, 0, boxY - 3, 176, boxHeight + 6, false);
			// One pixel is taken off the clip height so scrolled lines cannot draw over the box's
			// bottom border.
			graphics.setClip(0, boxY - 3, 176, boxHeight + 6 - 1);
			this.drawLines(graphics, this.getFont(), collection.getPages()[0], 0, boxY, 176,
					this.getPosition(), this.getStep(), true);
			graphics.setClip(0, 0, 176, 208);
			int labelWidth = this.getFont().measure(this.getSoundLabel(), 0, this.getSoundLabel().length);
			// The subtraction binds before the shift, so this is (176 - labelWidth) / 2, which
			// centers the label horizontally.
			int labelX = 176 - labelWidth >> 1;
			int upperY = top;
			int lowerY = this.getListHeight() - this.getFont().getLength() + top;
			// The upper label appears only while the scroller can still move back, and the lower
			// one only while it can still move forward.
			if (!this.isAtStart()) {
				this.paintBox(graphics, labelX - 3, upperY, labelWidth + 6, this.getFont().getLength(), false);
				this.getFont().draw(graphics, this.getSoundLabel(), 0, this.getSoundLabel().length, labelX, upperY,
						20);
			}

			if (!this.isFinished()) {
				this.paintBox(graphics, labelX - 3, lowerY, labelWidth + 6, this.getFont().getLength() + 0, false);
				this.getFont().draw(graphics, this.getMusicLabel(), 0, this.getMusicLabel().length, labelX,
						lowerY, 20);
			}

			char[] title = this.getTitleText();
			char[] footer = (char[]) this.getSecond();
			this.drawTitle(graphics, title, footer);
			break;
		case -9:
		case -8:
		case -5:
		case -4:
		case -2:
			int start = 0;
			this.paintEntries(graphics, 0, 0, this.getListHeight(), 176, collection, previousPageIndex);
			break;
		case -7:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 208);
			// 88 and 104 are half of 176 and 208, so the background image is centered on the
			// screen.
			graphics.drawImage(this.getBackgroundImage(), 88 - this.getBackgroundImage().getWidth() / 2,
					104 - this.getBackgroundImage().getHeight() / 2, 20);
			// While the blink is hidden, only the image and the title are drawn.
			if (this.isBlinkVisible()) {
				// The caption is anchored to the screen bottom: the page's lines times the font
				// length, plus 6 pixels of padding.
				int imageTextY = 208 - this.getFont().getLength() * collection.getPages()[0].length - 6 + 0;
				// A first line of length zero means there is no caption to frame, so the box is
				// skipped but drawLines still runs.
				if (collection.getPages()[0][0].length > 0) {
					this.paintBox(graphics, 0, imageTextY - 3, 176,
							this.getFont().getLength() * collection.getPages()[0].length + 6, false);
				}

				this.drawLines(graphics, this.getFont(), collection.getPages()[0], 0, imageTextY,
						176, this.getPosition(), this.getStep(), true);
			}

			char[] imageTitle = this.getTitleText();
			char[] imageFooter = (char[]) this.getSecond();
			this.drawTitle(graphics, imageTitle, imageFooter);
			break;
		case -6:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			// The top image sits at y = 0, and the cursor icon, when present, is placed directly
			// below it.
			graphics.drawImage(this.getTopImage(), (176 - this.getTopImage().getWidth()) / 2, 0, 20);
			if (this.getCursorIcon() != null) {
				graphics.drawImage(this.getCursorIcon(), (176 - this.getCursorIcon().getWidth()) / 2,
						this.getTopImage().getHeight(), 20);
			}

			int coverTextY = 208 - this.getFont().getLength() * collection.getPages()[0].length - 6 + 0;
			if (collection.getPages()[0][0].length > 0) {
				this.paintBox(graphics, 0, coverTextY - 3, 176,
						this.getFont().getLength() * collection.getPages()[0].length + 6, false);
			}

			this.drawLines(graphics, this.getFont(), collection.getPages()[0], 0, coverTextY, 176,
					this.getPosition(), this.getStep(), true);
			char[] coverTitle = this.getTitleText();
			char[] coverFooter = (char[]) this.getSecond();
			this.drawTitle(graphics, coverTitle, coverFooter);
			break;
		default:
			break;
		}
	}

	public abstract int getItemCount();

	public abstract Image getTopImage();

	public abstract Image getCursorIcon();

	public abstract int getScreenHeight();

	public abstract int getIconHeight();

	public final void paintBackground(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		if (this.getCursorIcon() != null) {
			// The clip is a band getIconHeight tall, centered vertically, so only that slice of
			// the centered icon shows.
			graphics.setClip(0, 208 - this.getIconHeight() >> 1, 176, this.getIconHeight());
			graphics.drawImage(this.getCursorIcon(), (176 - this.getCursorIcon().getWidth()) / 2,
					(208 - this.getCursorIcon().getHeight()) / 2, 20);
			graphics.setClip(0, 0, 176, 208);
		}

	}

	/**
	 * One text line plus 3 pixels of spacing, used for labels and the text-page scroller.
	 */
	public final int getRowHeight() {
		return this.getFont().getLength() + 3;
	}

	/**
	 * One entry box pitch: the font length plus 6 pixels of box padding plus a 3-pixel gap.
	 */
	public final int getBlockHeight() {
		return this.getFont().getLength() + 9;
	}

	/**
	 * The height of an entry box holding the given number of lines, with 3 pixels of padding above
	 * and below the text.
	 */
	public final int measureRows(final int rows) {
		return rows * this.getFont().getLength() + 6;
	}

	public final void paintEntries(final Graphics graphics, final int x, final int y,
			final int height, final int width, final PagedCollection collection,
			final int previousPageIndex) {
		int top = 0;
		this.paintBackground(graphics);
		// States 6, 4 and 5 draw the settled screen, and states 1 and 2 draw the slide-in
		// animation. Any other state paints only the background.
		if (this.getTransitionState() == 6 || this.getTransitionState() == 4 || this.getTransitionState() == 5) {
			if (collection.getLabels() != null) {
				top = this.paintLines(graphics, collection.getLabels(), top);
			}

			if (collection.getPages() != null) {
				int listSpace = this.getScreenHeight() - top - this.getRowHeight()
						- (collection.getPageIndex() == -9 ? this.getBlockHeight() : 0)
						+ this.getItemOffset(collection.getPageIndex());
				int upperLabelY = top + 3;
				int listStart = top + this.getRowHeight();
				int rowY = listStart;
				boolean showUpper = false;
				boolean showLower = false;
				// The number of whole entry blocks that fit. Scrolling assumes every entry takes
				// one block, although boxes are actually sized by their line count.
				int visibleRows = listSpace / this.getBlockHeight();
				int totalCount = collection.getTotalCount();
				int clipTop = listStart;
				int clipHeight = collection.getPageIndex() == -9 ? this.getListHeight()
						: this.getScreenHeight() - 3 - clipTop + this.getItemOffset(collection.getPageIndex());
				if (collection.getPageIndex() != -8 && collection.getPageIndex() != -9) {
					if (totalCount > visibleRows) {
						showLower = true;
						showUpper = true;
						int selected = collection.getSelectedOffset();
						// Scroll so that the selected entry stays in view
						if (this.getBlockHeight() * selected > listSpace / 2) {
							int firstRow = selected - visibleRows / 2;
							int scroll = this.getBlockHeight() * firstRow;
							int maxScroll = (totalCount - visibleRows) * this.getBlockHeight();
							if (scroll < maxScroll) {
								rowY -= scroll;
							} else {
								rowY -= maxScroll;
							}
						}
					}
				} else {
					// Pages -8 and -9 take their offset from the scroller pushed in layoutItem,
					// and the indicators follow its limits instead of the entry count.
					rowY -= this.getScaledValue();
					if (!this.isAtStart()) {
						showUpper = true;
					}

					if (!this.isFinished()) {
						showLower = true;
					}
				}

				if (collection.getPageIndex() == -9 && showLower) {
					// This keeps the clipped list clear of the lower label box, which sits inside
					// the clip area on page -9.
					clipHeight -= this.getRowHeight() + 3;
				}

				graphics.setClip(x, clipTop, width, clipHeight);
				int boxWidth = this.getBoxWidth();

				for (int row = 0; row < collection.getPages().length; ++row) {
					// Only page -2 shows a selection highlight, on the box at the cursor row.
					boolean highlighted = collection.getCursor() == row && collection.getPageIndex() == -2;
					this.paintBox(graphics, 176 - boxWidth >> 1, rowY,
							boxWidth, this.measureRows(collection.getPages()[row].length), highlighted);
					// Adding 3 here and 6 after the lines gives 3 pixels of bottom padding plus a
					// 3-pixel gap, so each entry takes measureRows + 3.
					rowY = rowY + 3;

					for (int line = 0; line < collection.getPages()[row].length; ++line) {
						this.getFont().draw(graphics,
								collection.getPages()[row][line], 0,
								collection.getPages()[row][line].length, 88,
								rowY, 17);
						rowY += this.getFont().getLength();
					}

					rowY += 6;
				}

				graphics.setClip(0, 0, 176, 208);
				int labelWidth = this.getFont().measure(this.getSoundLabel(), 0,
						this.getSoundLabel().length);
				int labelX = 176 - labelWidth >> 1;
				int upperY = upperLabelY;
				int lowerY = collection.getPageIndex() == -9 ? clipTop + this.getListHeight() - this.getRowHeight()
						: this.getScreenHeight() + this.getItemOffset(collection.getPageIndex());
				if (showUpper) {
					this.paintBox(graphics, labelX - 3, upperY, labelWidth + 6, this.getFont().getLength(), false);
					this.getFont().draw(graphics, this.getSoundLabel(), 0, this.getSoundLabel().length, labelX, upperY, 20);
				}

				if (showLower) {
					this.paintBox(graphics, labelX - 3, lowerY, labelWidth + 6, this.getFont().getLength() + 0, false);
					this.getFont().draw(graphics, this.getMusicLabel(), 0, this.getMusicLabel().length, labelX, lowerY, 20);
				}

				if (collection.getPageIndex() == -9) {
					// The footer box is flush with the screen bottom, in the space layoutItem
					// reserved for page -9.
					rowY = 208 - this.measureRows(2) + 0;
					this.paintBox(graphics, 176 - this.getBoxWidth() >> 1, rowY, this.getBoxWidth(), this.measureRows(2), false);
					rowY = rowY + 3;
					// A single footer line is moved down half a font length so it sits centered in
					// the two-line box.
					if (this.getFooterText().length == 1) {
						rowY += this.getFont().getLength() >> 1;
					}

					for (int helpLine = 0; helpLine < this.getFooterText().length; ++helpLine) {
						this.getFont().draw(graphics, this.getFooterText()[helpLine], 0, this.getFooterText()[helpLine].length, 88,
										rowY, 273);
						rowY += this.getFont().getLength();
					}
				}
			}

			char[] title = this.getTitleText();
			char[] footer = (char[]) this.getSecond();
			this.drawTitle(graphics, title, footer);
		} else if (this.getTransitionState() == 1 || this.getTransitionState() == 2) {
			top = this.paintLines(null, collection.getLabels(), top);
			// The label panel slides down from above until getSlideX reaches its measured height.
			// After that it stays at y = 0.
			int labelsY = this.getSlideX() <= top
					? this.getSlideX() - top
					: 0;
			if (this.getSlideX() > top) {
				int stackY = top + this.getRowHeight();
				int boxWidth = this.getBoxWidth();
				int fittingRows = 0;
				// Counts how many entries fit completely above the slide position. With a font
				// length of 12, top 60 (so stackY 75) and slideX 120, remaining is 48. A two-line
				// entry uses 33, leaving 15, so it fits. A following one-line entry needs 21, so
				// the count stops at 1.
				int remaining = this.getSlideX() - stackY + 3;

				for (int row = 0; row < collection.getPages().length; ++row) {
					remaining -= this.measureRows(collection.getPages()[row].length) + 3;
					if (remaining < 0) {
						break;
					}

					++fittingRows;
				}

				if (fittingRows != collection.getPages().length) {
					// The first entry that does not fit is drawn with its bottom edge at the slide
					// position, so it appears to descend into place. In the example above, that
					// puts it at y = 102.
					int lastY = this.getSlideX() - this.measureRows(collection.getPages()[fittingRows].length);
					this.paintBox(graphics, 176 - boxWidth >> 1, lastY, boxWidth,
							this.measureRows(collection.getPages()[fittingRows].length), false);
					lastY = lastY + 3;

					for (int line = 0; line < collection.getPages()[fittingRows].length; ++line) {
						this.getFont().draw(graphics,
								collection.getPages()[fittingRows][line], 0,
								collection.getPages()[fittingRows][line].length, 88,
								lastY, 17);
						lastY += this.getFont().getLength();
					}
				}

				// Entries that fit are drawn at their settled positions, with the same spacing as
				// the settled state.
				for (int row = 0; row < fittingRows; ++row) {
					this.paintBox(graphics, 176 - boxWidth >> 1, stackY,
							boxWidth, this.measureRows(collection.getPages()[row].length), false);
					stackY += 3;

					for (int line = 0; line < collection.getPages()[row].length; ++line) {
						this.getFont().draw(graphics,
								collection.getPages()[row][line], 0,
								collection.getPages()[row][line].length, 88,
								stackY, 17);
						stackY += this.getFont().getLength();
					}

					stackY += 6;
				}
			}

			// The labels are painted last so the sliding panel covers the entry boxes it passes
			// over.
			this.paintLines(graphics, collection.getLabels(), labelsY);
		}
	}

	private final int getPanelWidth() {
		return 132;
	}

	// With a null graphics only the resulting bottom position is computed
	public final int paintLines(final Graphics graphics, final char[][] lines, final int y) {
		// The panel begins one row below y. It is (lines + 1) rows tall, and its text starts half
		// a row inside the top edge.
		int boxY = y + this.getRowHeight();
		int panelWidth = this.getPanelWidth();
		int boxHeight = (lines.length + 1) * this.getRowHeight();
		if (graphics != null) {
			this.paintBox(graphics, 176 - panelWidth >> 1, boxY, panelWidth, boxHeight, false);
		}

		int lineY = boxY + (this.getRowHeight() >> 1);

		for (int i = 0; i < lines.length; ++i) {
			if (graphics != null) {
				this.getFont().draw(graphics,
						lines[i], 0, lines[i].length, 88,
						lineY, 17);
			}

			lineY += this.getRowHeight();
		}

		// The returned value is half a row past the last line, close to the panel's bottom. With a
		// font length of 12 (row 15), two lines and y = 0, lineY goes 22, 37, 52 and returns 59,
		// while the box ends at 60.
		lineY += this.getRowHeight() >> 1;
		return lineY;
	}

	public int getListHeight() {
		return this.height;
	}

	private void setHeight(final int height) {
		this.height = height;
	}

	public final void paintBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean highlighted) {
		short[] data = this.getFrontend().getShorts();
		// The corner tile width and height are read from the frontend's short data, at fixed
		// positions after TileMap.baseOffset.
		int offset = TileMap.baseOffset(data) + 0;
		short cornerWidth = data[offset + 2];
		short cornerHeight = data[offset + 3];
		graphics.setColor(0);
		// Two black rectangles, one inset vertically and one horizontally, leave the corners open
		// for the corner tiles.
		graphics.fillRect(x, y + cornerHeight, width, height - (cornerHeight << 1));
		graphics.fillRect(x + cornerWidth, y, width - (cornerWidth << 1), height);
		graphics.setColor(16777215);
		// The white fills are one pixel inside the black ones, which leaves a one-pixel black
		// border.
		graphics.fillRect(x + 1, y + cornerHeight, width - 2, height - (cornerHeight << 1));
		graphics.fillRect(x + cornerWidth, y + 1, width - (cornerWidth << 1), height - 2);
		// Layers 0 to 3 are drawn at the top-left, top-right, bottom-left and bottom-right corners
		// of the box.
		this.getFrontend().paintLayers(graphics, 0, -1, x, y);
		this.getFrontend().paintLayers(graphics, 1, -1, x + width, y);
		this.getFrontend().paintLayers(graphics, 2, -1, x, y + height);
		this.getFrontend().paintLayers(graphics, 3, -1, x + width, y + height);
		if (highlighted) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// The clip is widened to the full screen so the animation at the box's left edge is
			// not cut off by a list clip. The caller's clip is restored afterward.
			graphics.setClip(0, 0, 176, 208);
			this.getFrontendAnim().draw(graphics, x, y + (height >> 1));
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	public char[][] layoutText(final char[] text, final char[][] lines, final int pageIndex,
			final int type, final boolean panel) {
		int width;
		// A panel wraps to 126 (132 - 6). On page -2, type 22 wraps to 126 and other types to 87
		// (117 - 30). Every other case uses 170.
		if (panel) {
			width = this.getPanelWidth() - 6;
		} else if (pageIndex == -2) {
			if (type == 22) {
				width = 126;
			} else {
				width = this.getNarrowWidth();
			}
		} else {
			width = 170;
		}

		return this.wrapText(this.getFont(), text, width, lines);
	}

	public final int getBoxWidth() {
		return 117;
	}

	public final int getNarrowWidth() {
		return this.getBoxWidth() - 30;
	}

	public final int paintTextLines(final Graphics graphics, final Font font,
			final char[][] lines, final int x, final int y, final int width,
			final int first, final int count, final boolean centered, final int anchor) {
		int length = lines.length;
		int lineY = y;
		int index = first;

		// Draws from index first until either count lines are drawn or the array ends. An empty
		// range returns y unchanged.
		for (int drawn = 0; index < length && drawn < count; ++drawn) {
			int lineX = x;
			if (centered) {
				// The subtraction binds before the shift, so each line is offset by half of the
				// width it leaves unused.
				lineX = x + (width - font.measure(lines[index], 0,
										lines[index].length) >> 1);
			}

			font.draw(graphics,
					lines[index], 0, lines[index].length, lineX,
					lineY, 20 | anchor);
			// Line pitch equals getRowHeight, so box sizes computed from rows match what is drawn
			// here.
			lineY += font.getLength() + 3;
			++index;
		}

		return lineY;
	}

	public final int drawLines(final Graphics graphics, final Font font,
			final char[][] lines, final int x, final int y, final int width,
			final int first, final int count, final boolean centered) {
		return this.paintTextLines(graphics, font, lines, x, y,
				width, first, count, centered, 0);
	}

	/**
	 * Always returns 0, so every height and position that adds this offset is unchanged.
	 */
	private int getItemOffset(int pageIndex) {
		return 0;
	}

	/**
	 * Written only by setHeight from layoutItem and read through getListHeight, so it holds the
	 * value computed for the most recent page change.
	 */
	private int height;
}
