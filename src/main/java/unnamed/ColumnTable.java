/*
 * Reads one table from a data stream: a name, an id and two ints, then a count followed by that
 * many entries of key, label, value and text. It returns the entry count, or -1 when reading
 * fails, and it closes the stream in both cases.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ColumnTable {
    public String name;
    public int first;
    public int second;
    public int id;
    public int count;
    public String[] labels;
    public int[] values;
    public int[] keys;
    public String[] texts;

    public int read(DataInputStream in) {
        int result = -1;
        boolean cleanedUp = false;
        try {
            this.name = in.readUTF();
            this.id = in.readInt();
            this.first = in.readInt();
            this.second = in.readInt();
            int count = in.readInt();
            // The arrays are replaced only when the new count is larger: after a table of 5, one
            // of 3 reuses them and entries 3 and 4 keep old data.
            if (count > this.count) {
                this.keys = new int[count];
                this.labels = new String[count];
                this.values = new int[count];
                this.texts = new String[count];
            }
            this.count = count;
            for (int i = 0; i < this.count; i++) {
                this.keys[i] = in.readInt();
                this.labels[i] = in.readUTF();
                this.values[i] = in.readInt();
                this.texts[i] = null;
                this.texts[i] = in.readUTF();
            }
            cleanedUp = true;
            result = count;
        } catch (IOException ex) {
            /* ignore and fall through to cleanup */
        } finally {
            // Any failure before the end returns -1, although fields read up to that point have
            // already been overwritten.
            if (!cleanedUp) {
                result = -1;
            }
            try {
                // The stream is closed on success too, so the caller cannot read more from it.
                in.close();
            } catch (IOException ex2) {
            }
        }
        return result;
    }
}
