/*
 * Decodes a sprite description into one short array, kept with per-image flag words and loaded
 * images, and draws its frames. load reads a bit-packed resource into that layout and shares
 * images through a static cache keyed by path. paintLayers looks up a frame record, draws its
 * parent frame first, then draws each part from its module's image region. clearCache must run
 * before the first load: the cache starts null, and a failed lookup just leaves that image slot
 * empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends ObjectTable {
    private static Hashtable cache;

    /**
     * Element 0 holds the short layout, element 1 the flags and element 2 the images; the getters
     * cast these slots back.
     */
    public TileMap(short[] data, int[] flags, ImageSprite[] sprites) {
        super(3);
        setElement(0, data);
        setElement(1, flags);
        setElement(2, sprites);
    }

    public static int baseOffset(short[] data) {
        return 3;
    }

    public static int secondOffset(short[] data) {
        // Animation records follow the frames. For example, 4 frames put them at 3 + 28 = 31, and
        // 2 animations put the modules at thirdOffset 35.
        return 3 + data[1] * 7;
    }

    public static int thirdOffset(short[] data) {
        return 3 + data[1] * 7 + data[2] * 2;
    }

    public short[] getShorts() {
        return (short[]) getElement(0);
    }

    public ImageSprite[] getSprites() {
        return (ImageSprite[]) getElement(2);
    }

    /**
     * Returns bit 1 if any part was drawn and bit 2 if any part's image slot was null, OR-ed over
     * the whole parent chain. The chain must end in -1, because a frame that is its own ancestor
     * recurses without end.
     */
    public int paintLayers(Graphics graphics, int frame, int rootFrame, int x, int y) {
        short[] data = getShorts();
        int result = 0;
        if (rootFrame == -1) {
            rootFrame = frame;
        }

        int frameBase = baseOffset(data) + frame * 7;
        short parentFrame = data[frameBase + 4];
        if (parentFrame != -1) {
            // The parent is drawn first at the same origin, so the child's parts land on top.
            result |= paintLayers(graphics, parentFrame, rootFrame, x, y);
        }

        short partStart = data[frameBase + 5];
        short partCount = data[frameBase + 6];
        ImageSprite[] sprites = getSprites();
        int moduleStart = thirdOffset(data);

        for (int part = 0; part < partCount; ++part) {
            // Part records are 4 shorts: module index, x and y offsets, and a transform index.
            // Module records are 5 shorts: image index, source x, source y, width and height.
            int partBase = partStart + part * 4;
            short transform = data[partBase + 3];
            int moduleBase = moduleStart + data[partBase + 0] * 5;
            short sourceX = data[moduleBase + 1];
            short sourceY = data[moduleBase + 2];
            short width = data[moduleBase + 3];
            short height = data[moduleBase + 4];
            ImageSprite sprite = sprites[data[moduleBase + 0]];
            int drawX = data[partBase + 1] + x;
            int drawY = data[partBase + 2] + y;
            if (sprite != null) {
                result |= 1;
                sprite.drawClipped(graphics, sourceX, sourceY, width, height, transform, drawX, drawY);
            } else {
                result |= 2;
            }
        }

        return result;
    }

    public static void clearCache() {
        // Images already held by loaded TileMaps stay with them; only later loads miss the dropped
        // entries.
        cache = null;
        System.gc();
        cache = new Hashtable();
    }

    // Layout: data[0] modules, data[1] frames (7 shorts each, from offset 3),
    // data[2] animations (2 shorts each), then modules (5 shorts each) and part lists.
    public static TileMap load(String path, String imagePaths, short[] data) {
        TileMap map = null;

        try {
            int imageCount = 0;
            // Paths are comma-separated. For example, "/a.png,/b.png" has one comma and gives two
            // images. A null or empty list gives no image array and no flags.
            if (imagePaths != null && imagePaths.length() != 0) {
                imageCount = 1;
                int comma = -1;

                while ((comma = imagePaths.indexOf(',', comma + 1)) != -1) {
                    ++imageCount;
                }
            }

            ImageSprite[] images = imageCount != 0 ? new ImageSprite[imageCount] : null;
            int start = 0;

            for (int index = 0; index < imageCount; ++index) {
                int end = imagePaths.indexOf(',', start);
                if (end == -1) {
                    end = imagePaths.length();
                }

                String imagePath = imagePaths.substring(start, end);
                start = end + 1;

                try {
                    System.gc();
                    // An exception here, such as from a null cache or an unreadable image, is
                    // caught per image and leaves that slot null.
                    images[index] = (ImageSprite) cache.get(imagePath);
                    if (images[index] == null) {
                        images[index] = new ImageSprite(imagePath);
                        cache.put(imagePath, images[index]);
                    }
                } catch (Exception e) {
                }
            }

            DataInputStream stream = ResourceLoader.openResource(path);
            try {
                short length = NumberReader.readBits(stream, 1);
                // A caller-supplied array is used as is and must hold 3 plus the length read here;
                // any overflow throws, and load returns null.
                if (data == null) {
                    data = new short[3 + length];
                }

                short format = NumberReader.readBits(stream, 1);
                int[] flags = imageCount != 0 ? new int[imageCount] : null;
                // The format word packs 2-bit width codes for readBits: bits 0-1 module index, 2-3
                // module position, 4-5 module size, 6-7 frame index, 8-9 bounds position, 10-11
                // bounds size, 12-13 part count, 14-15 part offset.
                int moduleIndexBits = format >>> 0 & 3;
                short moduleCount = NumberReader.readBits(stream, moduleIndexBits);
                data[0] = (short) moduleCount;
                int frameIndexBits = format >>> 6 & 3;
                short frameCount = NumberReader.readBits(stream, frameIndexBits);
                data[1] = (short) frameCount;
                int animationCount = stream.readUnsignedShort();
                data[2] = (short) animationCount;
                int modulePosBits = format >>> 2 & 3;
                int moduleSizeBits = format >>> 4 & 3;
                // Modules are written first at the thirdOffset position, so each part's image
                // index can be looked up from its module while frames are read; part lists follow
                // the modules.
                int dataPos = 3 + 7 * frameCount + 2 * animationCount;
                int moduleStart = dataPos;

                for (int module = 0; module < moduleCount; ++module) {
                    data[dataPos++] = NumberReader.readBits(stream, 0);
                    data[dataPos++] = NumberReader.readBits(stream, modulePosBits);
                    data[dataPos++] = NumberReader.readBits(stream, modulePosBits);
                    data[dataPos++] = NumberReader.readBits(stream, moduleSizeBits);
                    data[dataPos++] = NumberReader.readBits(stream, moduleSizeBits);
                }

                int partCountBits = format >>> 12 & 3;
                int boundsPosBits = format >>> 8 & 3;
                int boundsSizeBits = format >>> 10 & 3;
                int partOffsetBits = format >>> 14 & 3;
                int headerPos = 3;
                boolean hasBounds = stream.readBoolean();

                for (int frame = 0; frame < frameCount; ++frame) {
                    short partCount = NumberReader.readBits(stream, partCountBits);
                    data[headerPos++] = hasBounds ? NumberReader.readBits(stream, boundsPosBits) : (short) 0;
                    data[headerPos++] = hasBounds ? NumberReader.readBits(stream, boundsPosBits) : (short) 0;
                    data[headerPos++] = hasBounds ? NumberReader.readBits(stream, boundsSizeBits) : (short) 0;
                    data[headerPos++] = hasBounds ? NumberReader.readBits(stream, boundsSizeBits) : (short) 0;
                    // Parents are stored one higher in the file, so 0 becomes -1, meaning no
                    // parent.
                    data[headerPos++] = (short) (NumberReader.readBits(stream, frameIndexBits) - 1);
                    data[headerPos++] = (short) dataPos;
                    data[headerPos++] = partCount;

                    for (short part = 0; part < partCount; ++part) {
                        short module = NumberReader.readBits(stream, moduleIndexBits);
                        data[dataPos++] = module;
                        data[dataPos++] = NumberReader.readBits(stream, partOffsetBits);
                        data[dataPos++] = NumberReader.readBits(stream, partOffsetBits);
                        short flag = NumberReader.readBits(stream, 0);
                        short image = data[moduleStart + module * 5 + 0];
                        if (flags != null) {
                            // Each part's flag bits are OR-ed into the flag word of the image its
                            // module uses.
                            flags[image] |= flag;
                        }

                        short transform = (short) flagToIndex(flag);
                        data[dataPos++] = transform;
                    }
                }

                for (int animation = 0; animation < animationCount; ++animation) {
                    short stepCount = NumberReader.readBits(stream, 1);
                    // headerPos continues past the frame records, so animation records land at
                    // secondOffset. Each record holds a step-list start and a step count, and each
                    // step is a frame index minus one followed by one more value.
                    data[headerPos++] = (short) dataPos;
                    data[headerPos++] = stepCount;

                    for (short step = 0; step < stepCount; ++step) {
                        data[dataPos++] = (short) (NumberReader.readBits(stream, frameIndexBits) - 1);
                        data[dataPos++] = NumberReader.readBits(stream, 1);
                    }
                }

                map = new TileMap(data, flags, images);
            } finally {
                // The stream is closed even when parsing throws; the outer catch then turns any
                // failure into a null return.
                stream.close();
            }
        } catch (Exception e) {
        }

        return map;
    }

    public static final int flagToIndex(int flag) {
        // Maps a single bit to an index from 1 to 7, so 16 gives 2; zero, combined bits or any
        // other value give 0.
        switch (flag) {
            case 2:
                return 5;
            case 4:
                return 3;
            case 8:
                return 6;
            case 16:
                return 2;
            case 32:
                return 7;
            case 64:
                return 1;
            case 128:
                return 4;
            default:
                return 0;
        }
    }
}
