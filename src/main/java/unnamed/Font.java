package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the device font named by an id: the face, style and size bits of
 * javax.microedition.lcdui.Font added together, so 72 is proportional small plain and 73 the
 * same in bold.
 */
public final class Font implements GlyphRenderer {
    private static Hashtable fonts = new Hashtable();

    private final javax.microedition.lcdui.Font font;

    /**
     * Prepares the fonts of the given ids; name is the font's resource name, whose glyphs the
     * device font provides here.
     */
    public static void load(int[] ids, String name) {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            fonts.put(new Integer(id), javax.microedition.lcdui.Font.getFont(id & 0x60, id & 0x7, id & 0x18));
        }
    }

    public Font(int id) {
        font = (javax.microedition.lcdui.Font) fonts.get(new Integer(id));
    }

    public int measure(char[] text, int offset, int length) {
        return font.charsWidth(text, offset, length);
    }

    /**
     * Glyphs are black, whatever colour the caller has set. Only the anchor bits that text
     * drawing accepts are kept.
     */
    public void draw(Graphics canvas, char[] text, int offset, int length, int x, int y, int anchor) {
        int color = canvas.getColor();
        canvas.setFont(font);
        canvas.setColor(0);
        canvas.drawChars(text, offset, length, x, y, anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER));
        canvas.setColor(color);
    }

    public int getLength() {
        return font.getHeight();
    }
}
