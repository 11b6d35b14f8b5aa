/*
 * Saves game state and settings in two separate record stores, "a" and "b", each holding a single
 * record with id 1. Subclasses do the serialization through the abstract read and write methods;
 * this class only moves the bytes between stream and store. Writes are refused until one of the
 * read methods has run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class RecordStorage extends TextLoader {
    private boolean loaded;

    public final boolean writeRecords(int slot) {
        boolean ok = false;

        // Refused for slots above 4 and until a read method has set loaded; errors return false.
        if (slot <= 4 && loaded) {

            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(sink);
            try {
                writeState(out);
                out.flush();
                ok = saveRecord(sink.toByteArray(), "a");
            } catch (Exception ex) {
            } finally {
                try {
                    out.close();
                } catch (Exception ex2) {
                }
            }
        }
        return ok;
    }

    public final boolean writeSettings(int slot) {
        boolean ok = false;

        if (slot <= 4 && loaded) {

            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(sink);

            try {
                writeOptions(out);
                out.flush();
                ok = saveRecord(sink.toByteArray(), "b");
            } catch (Exception ex) {
            } finally {
                try {
                    out.close();
                } catch (Exception ex2) {
                }
            }

        }
        return ok;
    }

    public final void readRecords() {
        byte[] data = readRecord("a");
        if (data != null) {

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);

            try {
                // A failed or partial read is ignored and leaves whatever readState already
                // applied.
                readState(in);
            } catch (Exception ex) {
            } finally {
                try {
                    in.close();
                } catch (Exception ex2) {
                }
            }
        }

        // Set even when no record exists or reading fails, so a first run can still save.
        loaded = true;
    }

    public final void readSettings() {
        byte[] data = readRecord("b");
        if (data != null) {

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                readOptions(in);
            } catch (Exception ex) {
            } finally {
                try {
                    in.close();
                } catch (Exception ex2) {
                }
            }
        }

        loaded = true;
    }

    public abstract void writeState(DataOutputStream out) throws IOException;

    public abstract void readState(DataInputStream in) throws IOException;

    public abstract void writeOptions(DataOutputStream out) throws IOException;

    public abstract void readOptions(DataInputStream in) throws IOException;

    /**
     * Returns false on any exception; the store is deleted and created anew, so it starts empty
     * and the record is added rather than replaced.
     */
    public final boolean saveRecord(byte[] data, String id) throws RecordStoreException {
        boolean ok;
        try {
            RecordStore store = null;

            ok = true;

            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
                // Failure to delete, such as when the store does not exist yet, is ignored.
                RecordStore.deleteRecordStore(id);
            } catch (Exception ex) {
            }

            if (store == null) {
                store = RecordStore.openRecordStore(id, true);
            }

            try {
                if (store.getNumRecords() == 0) {
                    // In a new store the first added record gets id 1, which readRecord asks for.
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing fails.
                store.closeRecordStore();
            }

        } catch (Exception ex) {
            ok = false;
        }

        return ok;
    }

    /**
     * Opens without creating, so a missing store, a missing record 1 or any other error returns
     * null.
     */
    public final byte[] readRecord(String id) {
        byte[] data;
        try {
            RecordStore store = RecordStore.openRecordStore(id, false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            data = null;
        }

        return data;
    }

}
