package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The stage being played: its rooms (layers) of tile rows, the tile flags that collision reads,
 * and the outcome. A stage is the file "/level" + stage + ".dat", read by loadLevelData, all
 * values big-endian:
 * <pre>
 * u8 rooms, u8 wallMode, u8 compactLayout           (Camera)
 * u8 tilesets, per tileset: UTF image, u8 tile width, u8 tile height
 * u8 flags, per tile index: u16 tile flags          (0x8000 solid, 0x1000 floor that only
 *                                                    stops a fall, 1024 ladder, its top tile
 *                                                    also 0x1000, 64 and 128 the tile above a
 *                                                    ledge that is grabbed from its larger-x,
 *                                                    smaller-x side)
 * u8 first animated tile, u8 count, per animated tile: u8 tile index, s8 transform
 * per room: s16 x, s16 y (tiles), s32 start x, s32 start y (the player's centre, 40960 a
 *           tile), u8 rows, u8 main row (the row collision reads)
 * per row, rooms in order: u8 tileset, s16 origin x, s16 origin y (pixels), u8 wrap x,
 *           u8 wrap y, u8 width, u8 height
 * per row, in the same order: width * height s8 tiles, row by row (-1 empty)
 * per room: s8 head, middle, end and trailing object counts          (ObjectLayer.readRowHeader)
 * per room: per head, middle and end object: s8 kind, s32 x, s32 y (4096 a tile, centre x,
 *           bottom y), s8 flags                                       (ObjectLayer.readRowBody)
 * u8 sheets, per sheet: u8 slot of AssetPaths                          (ObjectLayer.loadSheets)
 * u16 script length, the script bytes, per room: u16 offset of its first entry   (ScriptRunner)
 * </pre>
 */
public abstract class GameModel extends ScriptRunner {
    public int[] rowTileset, rowOriginX, rowOriginY, rowWidth, rowHeight, rowDataOffset;
    public boolean[] rowWrapX, rowWrapY;
    public byte[] tileData;
    public ImageSprite[] tilesets;
    public int[] tileWidths, tileHeights;
    public int[] layerX, layerY;
    public int animatedTileStart;
    public int[] animatedTileIndex;
    public byte[] animatedTileTransform;
    private int[] tileFlags;
    private int[] rowBase, rowCount, mainRow, startX, startY;
    private boolean[] marked;
    private int[] sheetSlots;
    private int currentLayer;
    private int outcome;
    private int probeMode;

    public final void applySettings(int level, int stage) {
        DataInputStream in = ResourceLoader.openResource("/level" + level + ".dat");
        try {
            loadLevelData(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        resetScript();
        allocate();
        outcome = 0;
        currentLayer = stage - 1;
        nextLevel();
    }

    /**
     * A null stream leaves no stage loaded.
     */
    public final void loadLevelData(DataInputStream in) {
        clearLayers();
        releaseTiles();
        if (in == null) {
            return;
        }
        try {
            int rooms = in.readUnsignedByte();
            wallMode = in.readUnsignedByte();
            compactLayout = in.readBoolean();
            int count = in.readUnsignedByte();
            tilesets = new ImageSprite[count];
            tileWidths = new int[count];
            tileHeights = new int[count];
            for (int i = 0; i < count; i++) {
                tilesets[i] = new ImageSprite(in.readUTF());
                tileWidths[i] = in.readUnsignedByte();
                tileHeights[i] = in.readUnsignedByte();
            }
            tileFlags = new int[in.readUnsignedByte()];
            for (int i = 0; i < tileFlags.length; i++) {
                tileFlags[i] = in.readUnsignedShort();
            }
            animatedTileStart = in.readUnsignedByte();
            count = in.readUnsignedByte();
            animatedTileIndex = new int[count];
            animatedTileTransform = new byte[count];
            for (int i = 0; i < count; i++) {
                animatedTileIndex[i] = in.readUnsignedByte();
                animatedTileTransform[i] = in.readByte();
            }
            readRooms(in, rooms);
            allocate(rooms);
            for (int room = 0; room < rooms; room++) {
                readRowHeader(in, room);
            }
            initArrays();
            for (int room = 0; room < rooms; room++) {
                readRowBody(in, room);
            }
            int[] slots = new int[in.readUnsignedByte()];
            sheetSlots = new int[AssetPaths.uspacPaths.length];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = in.readUnsignedByte();
                sheetSlots[slots[i]] = i;
            }
            loadSheets(slots);
            buildBehaviors(sheetSlots);
            allocCode(in.readUnsignedShort());
            in.readFully(code);
            starts = new int[rooms];
            for (int room = 0; room < rooms; room++) {
                starts[room] = in.readUnsignedShort();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private void readRooms(DataInputStream in, int rooms) throws IOException {
        layerX = new int[rooms];
        layerY = new int[rooms];
        startX = new int[rooms];
        startY = new int[rooms];
        rowBase = new int[rooms];
        rowCount = new int[rooms];
        mainRow = new int[rooms];
        int rows = 0;
        for (int room = 0; room < rooms; room++) {
            layerX[room] = in.readShort();
            layerY[room] = in.readShort();
            startX[room] = in.readInt();
            startY[room] = in.readInt();
            rowBase[room] = rows;
            rowCount[room] = in.readUnsignedByte();
            mainRow[room] = in.readUnsignedByte();
            rows += rowCount[room];
        }
        rowTileset = new int[rows];
        rowOriginX = new int[rows];
        rowOriginY = new int[rows];
        rowWrapX = new boolean[rows];
        rowWrapY = new boolean[rows];
        rowWidth = new int[rows];
        rowHeight = new int[rows];
        rowDataOffset = new int[rows];
        int tiles = 0;
        for (int row = 0; row < rows; row++) {
            rowTileset[row] = in.readUnsignedByte();
            rowOriginX[row] = in.readShort();
            rowOriginY[row] = in.readShort();
            rowWrapX[row] = in.readBoolean();
            rowWrapY[row] = in.readBoolean();
            rowWidth[row] = in.readUnsignedByte();
            rowHeight[row] = in.readUnsignedByte();
            rowDataOffset[row] = tiles;
            tiles += rowWidth[row] * rowHeight[row];
        }
        tileData = new byte[tiles];
        in.readFully(tileData);
        marked = new boolean[tiles];
    }

    public final void clearLayers() {
        layerX = layerY = startX = startY = rowBase = rowCount = mainRow = null;
        rowTileset = rowOriginX = rowOriginY = rowWidth = rowHeight = rowDataOffset = null;
        rowWrapX = rowWrapY = null;
        sheetSlots = null;
    }

    public final void releaseTiles() {
        tilesets = null;
        tileWidths = tileHeights = tileFlags = null;
        tileData = null;
        marked = null;
        animatedTileIndex = null;
        animatedTileTransform = null;
    }

    public final int getRowBase(int layer) {
        return rowBase[layer];
    }

    public final int getMainRow(int layer) {
        return mainRow[layer];
    }

    public final int getRowCount(int layer) {
        return rowCount[layer];
    }

    /**
     * Wrapping rows repeat, so any tile position falls inside the row.
     */
    public final int getTileOffset(int layer, int row, int x, int y) {
        int width = rowWidth[rowBase[layer] + row];
        int height = rowHeight[rowBase[layer] + row];
        return ((y % height + height) % height) * width + (x % width + width) % width;
    }

    public final int getCurrentLayer() {
        return currentLayer;
    }

    public final int getLevelCount() {
        return layerX.length;
    }

    /**
     * Moves to the next room and puts the player on its start, ending any move under way.
     */
    public final void nextLevel() {
        int room = ++currentLayer;
        setState(0);
        spawnAt(startX[room], startY[room], true);
        int row = rowBase[room] + mainRow[room];
        int halfWidth = unitsToScale(88);
        int halfHeight = unitsToScale(getPlayAreaHeight() >> 1);
        setBounds(new int[] { layerX[room] * 40960 + halfWidth, layerY[room] * 40960 + halfHeight,
                (layerX[room] + rowWidth[row]) * 40960 - halfWidth, (layerY[room] + rowHeight[row]) * 40960 - halfHeight });
        setPosX(getScreenX());
        setPosY(getScreenY());
        updateScroll(0);
        clearState();
    }

    /**
     * Keeps the room to start from when the stage is played again: the next one, or the first
     * once the stage is won.
     */
    public final void completeLevel(boolean won) {
        CanvasBase.setSubStage(won ? 0 : currentLayer + 1);
    }

    /**
     * Starts the script entry of the tile the player stands in, until that tile is marked; a
     * room change that a script asked for (setPaused) happens here, and a fall out of the room
     * starts the fall that ends the stage.
     */
    public final void tickMap(int dt) {
        int x = getScreenX() / 40960;
        int y = getScreenY() / 40960;
        int offset = tileAt(x, y);
        if (offset != -1 && !marked[offset]) {
            selectAt(currentLayer, x, y, true);
        }
        if (((CanvasBase) this).flagEnabled) {
            ((CanvasBase) this).setPaused(false);
            if (currentLayer + 1 < getLevelCount()) {
                completeLevel(false);
                nextLevel();
            } else {
                changeState(1);
            }
        }
        if (y >= layerY[currentLayer] + rowHeight[rowBase[currentLayer] + mainRow[currentLayer]] && getState() != 19) {
            setState(19);
        }
    }

    /**
     * The player is drawn over the world while the stage is played, unless an object holds it
     * (the object layer draws it then); over the message of phase 4 it is not.
     */
    public final boolean shouldDrawActor() {
        return !hasSelected() && ((CanvasBase) this).getPlayPhase() == 1;
    }

    public final int getOutcome() {
        return outcome;
    }

    public final void changeState(int newState) {
        outcome = newState;
    }

    public final void continueGame() {
        switchTo(10);
    }

    public final int[] getSheetSlots() {
        return sheetSlots;
    }

    /**
     * Marks a tile whose script entry has run, so the player standing on it starts it no more.
     */
    public final void addEntity(int x, int y, int value, boolean flag) {
        int offset = tileAt(x, y);
        if (offset != -1) {
            marked[offset] = value != 0;
        }
    }

    // Offset into tileData of the main-row tile of the current room, or -1 outside the room.
    private int tileAt(int x, int y) {
        int row = rowBase[currentLayer] + mainRow[currentLayer];
        x -= layerX[currentLayer];
        y -= layerY[currentLayer];
        if (x < 0 || y < 0 || x >= rowWidth[row] || y >= rowHeight[row]) {
            return -1;
        }
        return rowDataOffset[row] + y * rowWidth[row] + x;
    }

    public final int lookupTile(int x, int y) {
        int offset = tileAt(x, y);
        return offset == -1 || tileData[offset] < 0 || tileData[offset] >= tileFlags.length ? 0 : tileFlags[tileData[offset]];
    }

    public final boolean isBlocked(int x, int y, int mask) {
        return (lookupTile(x, y) & mask) != 0;
    }

    /**
     * 0 is the player; other values are set by enemies, particles and attacks.
     */
    public final void setDelay(int mode) {
        probeMode = mode;
    }

    public final int getDepth() {
        return probeMode;
    }

    /**
     * Moves the points by dx, then dy, stopping at solid tiles (40960 a tile); with objects the
     * objects in the way stop it too. Arrays of four or six points are a box from fillQuad, one
     * point is a point. A floor that only stops a fall does not stop the player climbing (state
     * 1) or moving to a target (state 8). Moving the player also sets its triggers, each from the
     * tiles beside the box after the move:
     * 0, 1: it stands on an edge whose floor falls away towards smaller, larger x;
     * 4, 5: as 0, 1, where the tile above the floor under the other foot is a ledge (128, 64);
     * 2, 3: a wall beside the middle point towards smaller, larger x, solid in the middle row and
     *       the row above, free two rows above, so the hands reach its top;
     * 11, 12: a wall beside the feet (running into one that is not a wall of 2, 3 hops him back);
     * 6: a ladder tile at the feet, in the column of the lower left point or the next one; 7: it
     *    is the ladder's foot (no ladder below); 8: the ladder's top is in the row of the hands;
     * 9, 10: while falling or jumping, a ledge (64, 128) beside the hands, one column before or
     *        after the one of the upper right point;
     * 13, 14: a line object (kind 31, 92) in the tile of the upper right, upper left point.
     */
    public final void moveWithCollision(int dx, int dy, int[] xs, int[] ys, boolean objects) {
        boolean player = objects && xs == getXPositions();
        int left = xs[0];
        int right = xs[xs.length > 1 ? 1 : 0];
        int top = ys[0];
        int bottom = ys[xs.length > 1 ? 2 : 0];
        dx = clamp(dx, left, right, top / 40960, bottom / 40960, true, 0x8000);
        if (objects && dx != 0) {
            int edge = dx > 0 ? right : left;
            int y = (top + bottom) >> 1;
            int col = (edge + dx) / 40960;
            int margin = probeDistance(16, col, y / 40960, edge - col * 40960, y % 40960, edge + dx - col * 40960, y % 40960, true, dx > 0);
            if (margin != -1) {
                dx = margin;
            }
        }
        left += dx;
        right += dx;
        dy = clamp(dy, top, bottom, left / 40960, right / 40960, false, player && (getState() == 1 || getState() == 8) ? 0x8000 : 0x9000);
        if (objects && dy != 0) {
            int edge = dy > 0 ? bottom : top;
            int x = (left + right) >> 1;
            int row = (edge + dy) / 40960;
            int margin = probeDistance(16, x / 40960, row, x % 40960, edge - row * 40960, x % 40960, edge + dy - row * 40960, false, dy > 0);
            if (margin != -1) {
                dy = margin;
            }
        }
        for (int i = 0; i < xs.length; i++) {
            xs[i] += dx;
            ys[i] += dy;
        }
        if (player) {
            boolean[] triggers = getTriggers();
            int before = (xs[0] - 1) / 40960;
            int after = (xs[1] + 1) / 40960;
            int hands = ys[0] / 40960;
            int middle = ys[4] / 40960;
            int feet = ys[2] / 40960;
            boolean onLeft = isBlocked(xs[2] / 40960, feet + 1, 0x9000);
            boolean onRight = isBlocked(xs[3] / 40960, feet + 1, 0x9000);
            triggers[0] = onRight && !onLeft;
            triggers[1] = onLeft && !onRight;
            triggers[4] = triggers[0] && isBlocked(xs[3] / 40960, feet, 128);
            triggers[5] = triggers[1] && isBlocked(xs[2] / 40960, feet, 64);
            triggers[2] = isWallOfTwo(before, middle);
            triggers[3] = isWallOfTwo(after, middle);
            triggers[11] = isBlocked(before, feet, 0x8000);
            triggers[12] = isBlocked(after, feet, 0x8000);
            int ladder = xs[2] / 40960 + (isBlocked(xs[2] / 40960, feet, 1024) ? 0 : 1);
            triggers[6] = isBlocked(ladder, feet, 1024);
            triggers[7] = triggers[6] && !isBlocked(ladder, feet + 1, 1024);
            triggers[8] = isBlocked(ladder, hands, 1024) && !isBlocked(ladder, hands - 1, 1024);
            boolean airborne = getState() == 2 || getState() == 3;
            triggers[9] = airborne && isBlocked(xs[1] / 40960 - 1, hands, 64);
            triggers[10] = airborne && isBlocked(xs[1] / 40960 + 1, hands, 128);
            triggers[13] = findSwitchAt(xs[1] / 40960, hands, 0, 0, 1, 1, true) == 0;
            triggers[14] = findSwitchAt(xs[0] / 40960, hands, 0, 0, 1, 1, true) == 1;
        }
    }

    // Whether the column is solid in the row and the row above, and free two rows above.
    private boolean isWallOfTwo(int col, int row) {
        return isBlocked(col, row, 0x8000) && isBlocked(col, row - 1, 0x8000) && !isBlocked(col, row - 2, 0x8000);
    }

    /**
     * How far a move of d from the edges low and high (along x for columns, else y) goes before
     * a tile line with one of the flags stops it; only solid tiles stop a move towards smaller
     * values.
     */
    private int clamp(int d, int low, int high, int first, int last, boolean column, int mask) {
        if (d > 0) {
            for (int line = high / 40960 + 1; line <= (high + d) / 40960; line++) {
                if (spans(line, first, last, column, mask)) {
                    return line * 40960 - 1 - high;
                }
            }
        } else {
            for (int line = low / 40960 - 1; line >= (low + d) / 40960; line--) {
                if (spans(line, first, last, column, 0x8000)) {
                    return (line + 1) * 40960 - low;
                }
            }
        }
        return d;
    }

    // Whether any tile from first to last across the given column (or row) has one of the flags.
    private boolean spans(int line, int first, int last, boolean column, int mask) {
        for (int i = first; i <= last; i++) {
            if (isBlocked(column ? line : i, column ? i : line, mask)) {
                return true;
            }
        }
        return false;
    }
}
