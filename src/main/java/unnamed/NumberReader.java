/*
 * Reads one number from a stream in the encoding given by type: 0 unsigned byte, 1 unsigned short,
 * 2 signed byte, 3 signed short. Any other type reads nothing and returns 0.
 */
package unnamed;

import java.io.DataInputStream;

public final class NumberReader {
    private NumberReader() {
    }

    public static final short readBits(DataInputStream in, int type) throws Exception {
        short value = 0;
        switch (type) {
            case 0:
                value = (short) in.readUnsignedByte();
                break;
            case 1:
                // Values above 32767 wrap when cast to short: 40000 becomes -25536.
                value = (short) in.readUnsignedShort();
                break;
            case 2:
                value = (short) in.readByte();
                break;
            case 3:
                value = in.readShort();
                break;
        }
        return value;
    }
}
