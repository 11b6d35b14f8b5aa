/*
 * Wraps a fixed-length Object array with indexed get and set; TileMap keeps its three parts there.
 */
package unnamed;

public abstract class ObjectTable {

    public Object[] elements;

    public ObjectTable(int length) {
        elements = new Object[length];
    }

    public final Object getElement(int i) {
        return elements[i];
    }

    public final void setElement(int i, Object o) {
        elements[i] = o;
    }
}
