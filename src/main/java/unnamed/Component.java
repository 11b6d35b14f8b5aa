/*
 * Holds the two command objects for the left and right soft keys; CanvasBase draws them as labels
 * and SceneTransition looks up their targets.
 */
package unnamed;

public abstract class Component extends LinkScreen {
    private Object first;
    private Object second;

    public final void setFirst(Object a) {
        this.first = a;
    }

    public final void setSecond(Object b) {
        this.second = b;
    }

    public Object getFirst() {
        return this.first;
    }

    public Object getSecond() {
        return this.second;
    }
}
