/*
 * Tests whether two rectangles, given as inclusive corner pairs with x1 <= x2 and y1 <= y2,
 * overlap; shared edges count.
 */
package unnamed;

public abstract class RectUtil extends BaseLayer {

    public static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (bx1 <= ax2 && bx2 >= ax1 && by1 <= ay2 && by2 >= ay1) {
            return true;
        } else if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1) {
            return true;
        } else {
            return false;
        }
    }
}
