/*
 * Ignores size-change notifications: sizeChanged has an empty body.
 */
package unnamed;

public abstract class ResizableScreen extends MidletHost {
    public final void sizeChanged(int width, int height) {
    }
}
