package unnamed;

/**
 * {@link MenuController} extension that computes the corner
 * points of rectangles.
 */
public abstract class QuadPoints extends MenuController
{
    /**
     * Fills the corner points of a rectangle: upper left, upper right,
     * lower left and lower right. Arrays of length six also receive the
     * midpoints of the left and right edges.
     * 
     * @param xPoints x coordinates of the points
     * @param yPoints y coordinates of the points
     * @param x x coordinate of the upper left corner
     * @param y y coordinate of the upper left corner
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    public void fillQuad(int[] xPoints, int[] yPoints, int x, int y, int width, int height)
    {
        xPoints[0] = x;         yPoints[0] = y;
        xPoints[2] = x;         yPoints[2] = y + height;
        xPoints[1] = x + width; yPoints[1] = y;
        xPoints[3] = x + width; yPoints[3] = y + height;

        // Only an array of length exactly six gets midpoints. Arrays of length four or five keep
        // indexes 4 and 5 untouched.
        if(xPoints.length == 6)
        {
            // height >> 1 halves and rounds down, so y 20 with height 9 puts both midpoints at y
            // 24.
            xPoints[5] = x + width;  yPoints[5] = (y + (height >> 1));
            xPoints[4] = x;          yPoints[4] = (y + (height >> 1));
        }

    }
}
