/*
 * Contract for measuring and drawing ranges of a char array at an anchored position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GlyphRenderer
{
	int measure(char[] text, int offset, int length);

	void draw(Graphics canvas, char[] text, int offset, int length, int x, int y, int anchor);

	int getLength();
}
