package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Objects of all levels share one set of parallel arrays, and each level owns a contiguous block
 * laid out as head, middle, end, then trailing entries. Subclasses must also be a ScoreCounter,
 * and an Achievements where notifyNearby gets hp 8, because this is cast to those types.
 */
public abstract class ObjectLayer extends ParticleSystem {

	private int[] trailStart; // first index of the trailing (spawn) section per level
	public int[] anchorX, anchorY; // object anchor coordinates (center x, bottom y)
	public byte[] flags; // per-object state bit flags
	public byte[] kinds; // object type identifiers
	private int[] headCount; // number of entries in header section per level
	private int[] endCount; // number of entries in end section per level
	private int[] midCount; // number of entries in middle section per level
	private int baseIndex[]; // first object index per level
	private int selected; // index of the selected object, -1 if none
	private AnimPlayer[] behaviors; // sprite animation player per object
	private TileMap[] sheets; // sprite sheets used by behaviors
	public int[] linkIndex; // index of a linked object drawn after this one (0 if none)
	private int[] trailCount; // number of entries in the trailing section per level

	public abstract int[] getSheetSlots();

	public abstract boolean isFacingRight();

	// Per-frame update of a single object; the last argument is its position within the level group.
	public abstract void updateObject(int table, int index, int layer);

	public abstract boolean applyEffect(int index, int points, boolean health, boolean facingRight);

	public abstract int[] getXPositions();

	public abstract int[] getYPositions();

	public abstract void onReset();

	public abstract void allocateSlots(int count);

	public abstract boolean isSeen(int index);

	public abstract void onVisible(int index);

	public abstract void setTargetId(int index);

	/*
	 * Allocates the per-level section counters.
	 */
	public final void allocate(int slots) {
		// Must run before readRowHeader, which fills these per-level counters.
		this.headCount = new int[slots];
		this.endCount = new int[slots];
		this.midCount = new int[slots];
		this.trailCount = new int[slots];
		this.trailStart = new int[slots];
		this.baseIndex = new int[slots];
	}

	/*
	 * Computes the per-level start indices and allocates the per-object arrays.
	 */
	public final void initArrays() {
		// Needs every readRowHeader call done first. The base indices set here replace the ones
		// set while reading headers.
		int total = 0;
		for (int level = 0; level < this.headCount.length; level++) {
			// Example: level 0 with counts 2, 3, 1, 4 gets base 0 and trailStart 6. Level 1 with
			// 1, 0, 0, 2 then gets base 10 and trailStart 11, for 13 objects in all.
			int startIndex = 0 + this.headCount[level] + this.midCount[level] + this.endCount[level];
			this.trailStart[level] = total + startIndex;
			total += startIndex + this.trailCount[level];
			this.baseIndex[level] = total - (startIndex + this.trailCount[level]);
		}
		// New arrays are zero-filled, so trailing slots start at position 0,0 with no flags, which
		// placeItem treats as free.
		this.anchorX = new int[total];
		this.anchorY = new int[total];
		this.kinds = new byte[total];
		this.flags = new byte[total];
		this.linkIndex = new int[total];
	}

	/*
	 * Releases all object data and clears the selection.
	 */
	public final void releaseObjects() {
		this.headCount = null;
		this.endCount = null;
		this.midCount = null;
		this.baseIndex = null;
		this.anchorX = null;
		this.anchorY = null;
		this.kinds = null;
		this.flags = null;
		this.selected = -1;
		this.behaviors = null;
		this.sheets = null;
		this.onReset();
	}

	/*
	 * Reads the section counts of one level; returns the number of values read.
	 */
	public final int readRowHeader(DataInputStream in, int row) {
		// Counts the values actually read. A failed read is swallowed and yields 0 to 3, so a
		// result below 4 means a short header.
		int loaded = 0;
		try {
			this.headCount[row] = in.readByte(); // length of start
			loaded++;
			this.midCount[row] = in.readByte(); // length of middle
			loaded++;
			if (row == 0) {
				this.baseIndex[row] = 0;
			} else {
				this.baseIndex[row] = this.baseIndex[row - 1] + this.midCount[row];
			}
			this.endCount[row] = in.readByte(); // length of end
			loaded++;
			this.trailCount[row] = in.readByte(); // length of trailing section
			loaded++;
		} catch (Exception e) {
		}
		return loaded;
	}

	/*
	 * Reads kind, position and flags of every stored object of one level.
	 */
	public final void readRowBody(DataInputStream in, int row) {
		// Only head, middle and end entries are stored, and trailing slots stay as allocated.
		// Coordinates are scaled by 40960, the tile span findObjectAt uses. A failed read stops
		// filling silently and leaves the remaining entries zero.
		try {
			int i = this.baseIndex[row];
			for (int j = 0; j < this.headCount[row]; j++) {
				this.kinds[i] = in.readByte();
				this.anchorX[i] = FixedPoint.mul(in.readInt(), 40960);
				this.anchorY[i] = FixedPoint.mul(in.readInt(), 40960);
				this.flags[i] = in.readByte();
				i++;
			}
			for (int j = 0; j < this.midCount[row]; j++) {
				this.kinds[i] = in.readByte();
				this.anchorX[i] = FixedPoint.mul(in.readInt(), 40960);
				this.anchorY[i] = FixedPoint.mul(in.readInt(), 40960);
				this.flags[i] = in.readByte();
				i++;
			}
			for (int j = 0; j < this.endCount[row]; j++) {
				this.kinds[i] = in.readByte();
				this.anchorX[i] = FixedPoint.mul(in.readInt(), 40960);
				this.anchorY[i] = FixedPoint.mul(in.readInt(), 40960);
				this.flags[i] = in.readByte();
				i++;
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Places a new object of the given kind in the first free trailing slot of the level,
	 * at the position of the parent object.
	 */
	public final void placeItem(int parentIndex, int kind, int level) {
		int x = this.getLeft(parentIndex);
		int y = this.getTop(parentIndex);
		// A slot is free while flag 4 is clear and its position is still 0,0. Only the first free
		// slot is taken, and nothing happens when all are used.
		for (int i = this.trailStart[level]; i < this.trailStart[level] + this.trailCount[level]; i++) {
			if ((this.flags[i] & 4) == 0 && this.anchorX[i] == 0 && this.anchorY[i] == 0) {
				this.anchorX[i] = x;
				this.anchorY[i] = y - 1;
				// Flag 2 keeps the item active at any distance in isObjectActive, and 0x40 makes it a
				// target of notifyNearby.
				this.flags[i] = (byte) (this.flags[i] | 16);
				this.flags[i] = (byte) (this.flags[i] | 0x40);
				this.flags[i] = (byte) (this.flags[i] | 0x20);
				this.flags[i] = (byte) (this.flags[i] | 2);
				this.kinds[i] = (byte) kind;
				// Makes paintObject draw the parent right after this item.
				this.linkIndex[i] = parentIndex;
				int animId = 0;
				int sheetSlot = -1;
				int animMode = -1;
				boolean loop = false;
				switch (kind) {
					case 19:
					case 20:
					case 60:
					case 61:
					case 90:
					case 91:
						loop = true;
						animMode = 1;
						animId = 0;
						sheetSlot = 1;
						break;
				}
				// Kinds not listed keep whatever player the slot already holds.
				if (sheetSlot != -1) {
					this.behaviors[i] = new AnimPlayer(
							this.sheets[this.getSheetSlots()[sheetSlot]], animId, loop);
					this.behaviors[i].setMode(animMode);
				}
				// Toggles the parent's animation, so the parent must already have a player.
				this.setBehaviorState(parentIndex);
				break;
			}
		}
	}

	/*
	 * Loads the sprite sheets for the given asset slots.
	 */
	public final void loadSheets(int[] sheetSlots) {
		// A null argument keeps the previous sheets.
		if (sheetSlots != null) {
			this.sheets = new TileMap[sheetSlots.length];
			for (int i = 0; i < this.sheets.length; i++) {
				this.sheets[i] = TileMap.load(
						AssetPaths.uspacPaths[sheetSlots[i]], AssetPaths.imagePaths[sheetSlots[i]], null);
			}
		}
	}

	/*
	 * Creates the animation player of every object according to its kind.
	 */
	public final void buildBehaviors(int[] behaviorSlots) {
		// Needs initArrays for kinds and loadSheets for sheets. behaviorSlots maps the slot chosen
		// below to an index into sheets.
		this.behaviors = new AnimPlayer[this.kinds.length];
		for (int i = 0; i < this.behaviors.length; i++) {
			int animId = 0;
			// When false, all objects of one kind share the player built for the first of them.
			// The value is also passed to the AnimPlayer constructor.
			boolean shareInstance = false;
			int applyState = 0;
			int startMode = -1;
			int sheetSlot = -1;
			kindSwitch: switch (this.kinds[i]) {
				case 1:
					animId = 7;
					sheetSlot = 6;
					break;
				case 2:
					animId = 3;
					sheetSlot = 6;
					break;
				case 3:
					shareInstance = true;
					animId = 0;
					sheetSlot = 6;
					break;
				case 4:
					shareInstance = true;
					animId = 1;
					sheetSlot = 6;
					break;
				case 21:
					applyState = 1;
					// falls through
				case 5:
					shareInstance = true;
					animId = 2;
					sheetSlot = 6;
					break;
				case 8:
					animId = 16;
					sheetSlot = 6;
					break;
				case 19:
				case 20:
				case 60:
				case 61:
				case 90:
				case 91:
					shareInstance = true;
					startMode = 1;
					animId = 1;
					sheetSlot = 1;
					// Set at load and cleared again by triggerObject.
					this.flags[i] = (byte) (this.flags[i] | 0x10);
					this.flags[i] = (byte) (this.flags[i] | 0x40);
					this.flags[i] = (byte) (this.flags[i] | 0x20);
					break;
				case 35:
					shareInstance = true;
					animId = 3;
					sheetSlot = 6;
					break;
				case 110:
					animId = 28;
					sheetSlot = 6;
					break;
				default:
					// Picks sheet 8 kinds. Those kinds then reach the default of the next switch,
					// which leaves kindSwitch and keeps these values.
					switch (this.kinds[i]) {
						case 41:
							animId = 19;
							sheetSlot = 8;
							break;
						case 50:
							animId = 13;
							sheetSlot = 8;
							break;
						case 52:
						case 56:
						case 63:
							animId = 21;
							sheetSlot = 8;
							this.flags[i] = (byte) (this.flags[i] | 0x20);
							break;
						case 55:
							animId = 17;
							sheetSlot = 8;
							break;
						case 98:
							animId = 26;
							sheetSlot = 8;
							break;
					}
					// kinds of sheet 9; only 118 and 120 reach the shared setup below
					switch (this.kinds[i]) {
						case 59:
							animId = 1;
							sheetSlot = 9;
							break kindSwitch;
						case 78:
							this.flags[i] = (byte) (this.flags[i] | 0x10);
							animId = 3;
							sheetSlot = 9;
							break kindSwitch;
						case 102:
							animId = 5;
							sheetSlot = 9;
							break kindSwitch;
						case 103:
							animId = 11;
							sheetSlot = 9;
							break kindSwitch;
						case 105:
							animId = 4;
							sheetSlot = 9;
							break kindSwitch;
						case 116:
							animId = 12;
							sheetSlot = 9;
							this.flags[i] = (byte) (this.flags[i] | 0x20);
							break kindSwitch;
						case 117:
							animId = 6;
							sheetSlot = 9;
							break kindSwitch;
						case 118:
							break;
						case 120:
							applyState = 1;
							break;
						default:
							break kindSwitch;
					}
					shareInstance = true;
					animId = 0;
					sheetSlot = 9;
					break;
			}
			if (sheetSlot != -1) {
				sheetSlot = behaviorSlots[sheetSlot];
				if (!shareInstance) {
					// Only earlier indices are searched, so the first object of a kind creates the
					// shared player.
					for (int ii = 0; ii < i; ii++) {
						if (this.kinds[i] == this.kinds[ii]) {
							this.behaviors[i] = this.behaviors[ii];
							break;
						}
					}
				}
				if (this.behaviors[i] == null) {
					this.behaviors[i] = new AnimPlayer(this.sheets[sheetSlot], animId,
							shareInstance);
				}
				// A shared player gets setMode again for every object using it.
				this.behaviors[i].setMode(startMode);
				if (applyState != 0) {
					this.setBehaviorState(i);
				}
			}
		}
		// Largest head plus trailing count over all levels, the range of the layer counter
		// tickGroup passes, plus one. Example: head 2 and trail 4 give allocateSlots(7).
		int mla = 0;
		for (int i = 0; i < this.headCount.length; i++) {
			if (mla < this.headCount[i] + this.trailCount[i]) {
				mla = this.headCount[i] + this.trailCount[i];
			}
		}
		this.allocateSlots(mla + 1);
	}

	/*
	 * Sets the animation mode of an object from its kind and current state.
	 */
	public final void setBehaviorState(int index) {
		// The object must have a player.
		int state = this.behaviors[index].getState();
		int setTo = -1;
		switch (this.kinds[index]) {
			case 35:
				if (state == -1) {
					setTo = 1;
				}
				break;
			case 3:
			case 5:
			case 6:
			case 4:
			case 21:
			case 120:
			case 118:
			case 82:
				// Toggle: state 0 becomes 3, and any other state becomes 0.
				if (state == 0) {
					setTo = 3;
				} else {
					setTo = 0;
				}
				break;
		}
		// Unlisted kinds, and kind 35 in a state other than -1, get mode -1.
		this.behaviors[index].setMode(setTo);
	}

	/*
	 * Returns the current animation frame of an object.
	 */
	public final int getBehaviorState(int index) {
		return this.behaviors[index].getFrameIndex();
	}

	/*
	 * Updates the objects of the current level and advances their animations.
	 */
	public final void tickGroup(int table) {
		// The current level comes from getCurrentLayer(). The layer counter numbers head objects first,
		// then trailing ones, from 0.
		int level = this.getCurrentLayer();
		int size = this.getGroupSize(level);
		int table2 = 0;
		for (int i = this.baseIndex[level]; i < this.baseIndex[level] + this.headCount[level]; i++) {
			this.updateObject(table, i, table2++);
		}
		for (int i = this.trailStart[level]; i < this.trailStart[level] + this.trailCount[level]; i++) {
			this.updateObject(table, i, table2++);
		}
		// Animations advance for the whole level, middle and end included, but only for active
		// objects with a player.
		int lvlFrame = this.baseIndex[level];
		for (int i = lvlFrame; i < lvlFrame + size; i++) {
			if (this.behaviors[i] != null && this.isObjectActive(i)) {
				this.behaviors[i].update(table);
				if (this.kinds[i] == 35) {
					// While its state is not -1, kind 35 hits nearby objects with 100 every tick.
					// Otherwise it is held on frame 24.
					if (this.behaviors[i].getState() != -1) {
						this.notifyNearby(i, 100);
					} else {
						this.behaviors[i].setFrame(24);
					}
				}
			}
		}
	}

	/*
	 * Determines if an object should be active based on its flags and distance.
	 */
	public final boolean isObjectActive(int index) {
		// Flag 4 overrides flag 2.
		if ((this.flags[index] & 4) == 4) {
			return false;
		}
		if ((this.flags[index] & 2) == 2) {
			return true;
		}
		int diffX = Math.abs(this.getScreenX() - this.getLeft(index));
		int diffY = Math.abs(this.getScreenY() - this.getTop(index));
		// 245760 is six tiles of 40960, so objects within six tiles of getScreenX() and
		// getScreenY() on both axes count as active.
		if (diffX <= 245760 && diffY <= 245760) {
			return true;
		}
		return false;
	}

	/*
	 * Starts a movement mode on an object's animation.
	 */
	public final void startMove(int index, int moveMode) {
		this.behaviors[index].start(moveMode, this.behaviors[index].getState(), 0, true);
	}

	/*
	 * Sets the animation frame of an object.
	 */
	public final void setFrame(int index, int i) {
		this.behaviors[index].setFrame(i);
	}

	/*
	 * Draws the middle and end sections of a level, then the rest.
	 */
	public final void paintGroup(Graphics g, int level) {
		int size = this.getGroupSize(level);
		// Middle and end are drawn first, so trailing and header objects from paintLayer cover
		// them.
		int i2 = this.baseIndex[level] + this.headCount[level];
		for (int i = i2; i < this.baseIndex[level] + size - this.trailCount[level]; i++) {
			this.paintObject(g, i, level);
		}
		this.paintLayer(g, level);
	}

	/*
	 * Draws the trailing section (back to front) and the header section of a level.
	 */
	public final void paintLayer(Graphics g, int level) {
		int size = this.getGroupSize(level);
		int i2 = this.baseIndex[level] + size - 1;
		// Trailing slots are drawn back to front, so lower indices end on top. Header objects come
		// last.
		for (int i = i2; i >= this.trailStart[level]; i--) {
			this.paintObject(g, i, level);
		}

		for (int i = this.baseIndex[level]; i < this.baseIndex[level] + this.headCount[level]; i++) {
			this.paintObject(g, i, level);
		}
	}

	/*
	 * Draws an object sprite if it is on screen, followed by its linked object.
	 * Objects without a sprite of the line kinds are drawn as a diagonal line.
	 */
	private final void paintObject(Graphics g, int i, int table) {
		AnimPlayer anim = this.behaviors[i];
		// Flag 4 hides an object unless it is kind 22. Objects with no player go to the line
		// branch.
		if (anim != null && ((this.flags[i] & 4) != 4 || this.kinds[i] == 22)) {
			int drawX = 0;
			int drawY = 0;
			drawX += this.scaleToUnits(this.anchorX[i]);
			drawX -= this.getOffsetX();
			drawY += this.scaleToUnits(this.anchorY[i]);
			drawY -= this.getOffsetY();
			int imageHeight = 0;
			// These kinds have their bottom drawn 8 pixels lower.
			if (this.kinds[i] == 60 || this.kinds[i] == 61 || this.kinds[i] == 90
					|| this.kinds[i] == 91 || this.kinds[i] == 19 || this.kinds[i] == 20
					|| this.kinds[i] == 125 || this.kinds[i] == 26 || this.kinds[i] == 18
					|| this.kinds[i] == 74 || this.kinds[i] == 28 || this.kinds[i] == 76) {
				imageHeight = 8;
			}
			if (i == this.selected) {
				this.drawOverlay(g);
			}
			// Frame records are 7 shorts past TileMap.baseOffset. Entries 2 and 3 serve as width
			// and height, giving a box centred on drawX.
			short[] data = anim.getSource().getShorts();
			int index = 7 * (anim.getFrameIndex());
			index += TileMap.baseOffset(data);
			// The visible area is 176 wide and getPlayAreaHeight() tall.
			int halfW = data[index + 2] >> 1;
			// Draw only if on screen
			if (RectUtil.rectsOverlap(drawX - halfW, drawY + imageHeight - data[index + 3], drawX + halfW,
					drawY + imageHeight, 0, 0, 176, this.getPlayAreaHeight())) {
				anim.draw(g, drawX, drawY + imageHeight);
				// Fires only when drawn on screen and not yet seen.
				if ((this.kinds[i] == 60 || this.kinds[i] == 61 || this.kinds[i] == 90
						|| this.kinds[i] == 91 || this.kinds[i] == 19 || this.kinds[i] == 20
						|| this.kinds[i] == 22 || this.kinds[i] == 28)
						&& !this.isSeen(i)) {
					this.onVisible(i);
				}
			}
			// Link 0 means none, so object 0 cannot be a link target. The recursion follows
			// chains, which must not loop.
			if (this.linkIndex[i] != 0) {
				this.paintObject(g, this.linkIndex[i], table);
			}
		} else if (this.kinds[i] == 31 || this.kinds[i] == 106
				|| this.kinds[i] == 92 || this.kinds[i] == 108) {
			// Snaps to the tile grid: 100000 / 40960 = 2, giving 81920.
			boolean swOn = this.kinds[i] == 31 || this.kinds[i] == 106;
			int drawX = 0;
			drawX += this.scaleToUnits((this.anchorX[i] / 40960) * 40960);
			drawX -= this.getOffsetX();
			int drawY = 0;
			drawY += this.scaleToUnits((this.anchorY[i] / 40960) * 40960);
			drawY -= this.getOffsetY();
			this.drawBeam(g, drawX, drawY, swOn);
		}
	}

	/*
	 * Draws a tile-sized diagonal line with a darker line below; the flag picks the slant.
	 */
	public final void drawBeam(Graphics g, int x, int y, boolean swOn) {
		g.setColor(0xc0c0c0);
		// The second corner is one tile right and down.
		int x2 = x + this.scaleToUnits(40960);
		int y2 = y + this.scaleToUnits(40960);
		int swX = swOn ? x : x2;
		int noX = swOn ? x2 : x;
		g.drawLine(swX, y, noX, y2);
		g.setColor(0x808080);
		g.drawLine(swX, y + 1, noX, y2 + 1);
	}

	public void setSelected(int i) {
		this.selected = i;
	}

	public boolean hasSelected() {
		return this.selected != -1;
	}

	/*
	 * Returns how far a move from start to end can go along one axis before it hits an
	 * object in the given tile, or -1 if nothing is hit.
	 */
	public int probeDistance(int table, int spriteIndex, int frameX, int startX, int startY, int endX,
			int endY, boolean dirX, boolean pos) {
		// Start and end are relative to the tile given by spriteIndex and frameX, since object
		// boxes are shifted by that tile's origin. Margin stays equal to path unless blocked,
		// which gives -1. A stop exactly at path also gives -1.
		int path = dirX ? endX - startX : endY - startY;
		int margin = path;
		int objDirX = path > 0 ? 1 : 0;
		int i = -1;
		// Each search resumes after the last hit.
		while ((i = this.findObjectAt(table, spriteIndex, frameX, i + 1)) != -1) {
			int x = this.getLeft(i) - spriteIndex * 40960;
			int y = this.getTop(i) - frameX * 40960;
			boolean collides = RectUtil.rectsOverlap(
					startX < endX ? startX : endX,
					startY < endY ? startY : endY,
					startX > endX ? startX : endX,
					startY > endY ? startY : endY,
					x, y,
					x + this.getWidth(i),
					y + this.getObjectHeight(i));
			if (collides) {
				// These kinds never block. At depth 0 they become the target instead.
				if (this.kinds[i] != 60 && this.kinds[i] != 61
						&& this.kinds[i] != 90 && this.kinds[i] != 91
						&& this.kinds[i] != 19 && this.kinds[i] != 20) {
					if (dirX) {
						// Stops one unit before the near edge. Example: moving right from 1000 to
						// 5000 toward an object whose left is 3000 gives 1999. The closest block
						// wins, by min here and by max for negative moves.
						int pathX = startX < endX ? x - startX - 1 : -startX + (x + this.getWidth(i) + 1);
						margin = objDirX != 0 ? Math.min(pathX, margin) : Math.max(pathX, margin);
					} else {
						int pathY = startY < endY ? y - startY - 1 : -startY + (y + this.getObjectHeight(i) + 1);
						margin = objDirX != 0 ? Math.min(pathY, margin) : Math.max(pathY, margin);
					}
				} else if (this.getDepth() == 0) {
					this.setTargetId(i);
				}
			}
		}
		return margin == path ? -1 : margin;
	}

	/*
	 * Returns 0 or 1 for the line object in the given tile that the segment touches, -1 if none.
	 */
	public int findSwitchAt(int tileX, int tileY, int startX, int startY, int endX, int endY,
			boolean dirX) {
		int level = this.getCurrentLayer();
		int size = this.getGroupSize(level);
		int i2 = this.baseIndex[level];
		for (int i = i2; i < i2 + size; i++) {
			// Only kinds 31 and 92 count. Tiles come from integer division, and the segment is
			// tested against the whole tile in tile-local coordinates.
			if (this.kinds[i] == 31 || this.kinds[i] == 92) {
				int spriteY = this.getLeft(i) / 40960;
				int frameW = this.getTop(i) / 40960;
				if (spriteY == tileX && frameW == tileY) {
					boolean collides = RectUtil.rectsOverlap(
							startX < endX ? startX : endX,
							startY < endY ? startY : endY,
							startX > endX ? startX : endX,
							startY > endY ? startY : endY,
							0, 0, 40960, 40960);
					if (collides) {
						return this.kinds[i] == 31 ? 0 : 1;
					}
				}
			}
		}
		return -1;
	}

	public int findObjectAt(int role, int tx, int ty, int fromObject) {
		// Converts tile numbers to a one-tile box.
		return this.findHit(role, tx * 40960, ty * 40960, 40960, 40960, -1, fromObject);
	}

	public int findHit(int flag, int x, int y, int width, int height, int avoidIndex, int fromObject) {
		int level = this.getCurrentLayer();
		int size = this.getGroupSize(level);
		int i2 = this.baseIndex[level];
		// fromObject lets callers resume after a previous hit. Indices below the level base are
		// clamped.
		for (int i = Math.max(fromObject, i2); i < i2 + size; i++) {
			// Any shared bit matches, but objects with flag 4 are skipped.
			if (i != avoidIndex && (this.flags[i] & flag) != 0) {
				if ((this.flags[i] & 4) == 4) {
					continue;
				}
				if (RectUtil.rectsOverlap(
						this.getLeft(i),
						this.getTop(i),
						this.getLeft(i) + this.getWidth(i),
						this.getTop(i) + this.getObjectHeight(i),
						x,
						y,
						x + width,
						y + height)) {
					return i;
				}
			}
		}
		return -1;
	}

	public void activate(int index) {
		// The direction passed is the inverse of isFacingRight().
		if (this.triggerObject(index, !this.isFacingRight())) {
			this.recordHit(-1);
			this.addBonusStep();
		}
	}

	public void setFacing(int index, int fromObjectParent, boolean keepDirection) {
		if (this.triggerObject(index, keepDirection)) {
			int objType = 1;
			// With no parent, the hit is recorded as 1.
			if (fromObjectParent != -1) {
				objType = this.getKind(fromObjectParent);
			}
			this.recordHit(objType);
			this.addBonusStep();
		}
	}

	public boolean triggerObject(int index, boolean keepDirection) {
		// These kinds take 20 points through applyEffect, and kind 28 passes false for health. The
		// result is applyEffect's.
		if (this.kinds[index] == 60 || this.kinds[index] == 61 || this.kinds[index] == 90
				|| this.kinds[index] == 91 || this.kinds[index] == 88
				|| this.kinds[index] == 19 || this.kinds[index] == 20
				|| this.kinds[index] == 28) {
			return this.applyEffect(index, 20, this.kinds[index] != 28, keepDirection);
		} else if (this.kinds[index] == 33 || this.kinds[index] == 52
				|| this.kinds[index] == 56 || this.kinds[index] == 63
				|| this.kinds[index] == 116) {
			// These kinds ignore triggers, so callers score nothing.
			return false;
		} else {
			// Clearing 0x20, 0x10 and 0x40 takes the object out of findHit searches on those bits,
			// including notifyNearby's.
			this.setBehaviorState(index);
			this.setFlag(index, 0x20, false);
			this.setFlag(index, 0x10, false);
			this.setFlag(index, 0x40, false);
			this.notifyNearby(index, 8);
		}
		return true;
	}

	public void setFlag(int index, int flag, boolean b) {
		if (b) {
			this.flags[index] = (byte) (this.flags[index] | flag);
		} else {
			this.flags[index] = (byte) (this.flags[index] & ~flag);
		}
	}

	/**
	 * anchorX is the centre and anchorY the bottom, with 4096 per unit. Example: kind 60 is 24576
	 * wide, so centre 50000 gives left 37712.
	 */
	public int getLeft(int i) {
		return this.anchorX[i] - this.getWidth(i) / 2;
	}

	/**
	 * Takes a left edge and stores the centre.
	 */
	public final void setCenterX(int side, int side3) {
		this.anchorX[side] = side3 + this.getWidth(side) / 2;
	}

	/**
	 * Takes a top edge and stores the bottom.
	 */
	public final void setBottom(int side, int side2) {
		this.anchorY[side] = side2 + this.getObjectHeight(side);
	}

	public int getTop(int i) {
		return this.anchorY[i] - this.getObjectHeight(i);
	}

	public int getWidth(int i) {
		// Unlisted kinds have zero width and height.
		switch (this.kinds[i]) {
			case 60:
			case 61:
			case 91:
			case 90:
			case 19:
			case 20:
				return 6 * 4096;
		}
		if (this.kinds[i] == 35) {
			return 18 * 4096;
		}
		return 0;
	}

	public int getObjectHeight(int i) {
		switch (this.kinds[i]) {
			case 60:
			case 61:
			case 91:
			case 90:
			case 76:
			case 19:
			case 20:
				return 11 * 4096;
			case 6:
				return 10 * 4096;
		}
		if (this.kinds[i] == 35) {
			// Half a unit.
			return 2048;
		}
		return 0;
	}

	public int getObjectKind(int i) {
		return this.kinds[i];
	}

	public final byte[] getFlags() {
		return this.flags;
	}

	/**
	 * Counts every entry of the level, trailing slots included.
	 */
	public final int getGroupSize(int index) {
		return this.headCount[index] + this.midCount[index] + this.endCount[index] + this.trailCount[index];
	}

	/*
	 * Applies an effect to the objects and the player overlapping the area around an object.
	 */
	public final void notifyNearby(int i, int hp) {
		// The area grows by 2 units on each side. Kind 35, 18 by 0.5 units, is searched as 22 by
		// 4.5 units.
		int i2 = this.findHit(
				0x40,
				this.getLeft(i) - 2 * 4096,
				this.getTop(i) - 2 * 4096,
				this.getWidth(i) + 2 * (2 * 4096),
				this.getObjectHeight(i) + 2 * (2 * 4096),
				i, 0);
		// Resumes after each hit. The object itself is excluded as avoidIndex.
		while (i2 != -1) {
			if (i2 != i && this.applyEffect(i2, hp, true, this.getLeft(i) < this.getLeft(i2))) {
				// Only hp 8 records a hit of 5.
				if (hp == 8) {
					this.recordHit(5);
				}
				this.addBonusStep();
			}
			i2 = this.findHit(
					0x40,
					this.getLeft(i) - 2 * 4096,
					this.getTop(i) - 2 * 4096,
					this.getWidth(i) + 2 * (2 * 4096),
					this.getObjectHeight(i) + 2 * (2 * 4096),
					i, i2 + 1);
		}
		// The player box is 6 by 11 units at origin entry 0, checked only while energy is above 0.
		if (this.getHealth() > 0) {
			boolean collides = RectUtil.rectsOverlap(
					this.getXPositions()[0],
					this.getYPositions()[0],
					this.getXPositions()[0] + 6 * 4096,
					this.getYPositions()[0] + 11 * 4096,
					this.getLeft(i) - 2 * 4096,
					this.getTop(i) - 2 * 4096,
					this.getLeft(i) + this.getWidth(i) + 2 * (2 * 4096),
					this.getTop(i) + this.getObjectHeight(i) + 2 * (2 * 4096));

			if (collides) {
				this.setHealth(this.getHealth() - hp);
				if (hp != 100 && hp == 8) {
					this.tick();
				}
			}
		}
	}
}
