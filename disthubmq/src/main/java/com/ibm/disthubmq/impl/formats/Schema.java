package com.ibm.disthubmq.impl.formats;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The layout of one field set: its field ids in ascending order and the kind of each. A body encoded with a schema
 * holds just the values in that order, so a reader needs the schema (given to it by propagation) to decode it.
 * The id is taken from the content, so every side gives the same layout the same id.
 */
public final class Schema {

    final int[] ids;
    final byte[] kinds;
    private final short id;

    Schema(int[] ids, byte[] kinds) {
        this.ids = ids;
        this.kinds = kinds;
        CRC32 crc = new CRC32();
        crc.update(toBytes());
        int h = (int) crc.getValue();
        short s = (short) (h ^ (h >>> 16));
        id = s == 0 ? 1 : s; // 0 names no schema (propagation frames)
    }

    public short getId() {
        return id;
    }

    /** The propagation body: field count, then each field's id and kind. */
    byte[] toBytes() {
        byte[] b = new byte[4 + 5 * ids.length];
        Framing.putInt(b, 0, ids.length);
        for (int i = 0; i < ids.length; i++) {
            Framing.putInt(b, 4 + 5 * i, ids[i]);
            b[8 + 5 * i] = kinds[i];
        }
        return b;
    }

    /** Reads a propagation body written by toBytes. */
    static Schema fromBytes(byte[] b, int off, int len) throws IOException {
        int n = len >= 4 ? Framing.getInt(b, off) : -1;
        if (n < 0 || len != 4 + 5L * n) throw new IOException("bad schema length " + len);
        int[] ids = new int[n];
        byte[] kinds = new byte[n];
        for (int i = 0; i < n; i++) {
            ids[i] = Framing.getInt(b, off + 4 + 5 * i);
            kinds[i] = b[off + 8 + 5 * i];
            if (kinds[i] < MessageHandle.BYTES || kinds[i] > MessageHandle.TABLE || (i > 0 && ids[i] <= ids[i - 1])) {
                throw new IOException("bad schema field " + ids[i]);
            }
        }
        return new Schema(ids, kinds);
    }

    public boolean equals(Object o) {
        return o instanceof Schema && Arrays.equals(ids, ((Schema) o).ids) && Arrays.equals(kinds, ((Schema) o).kinds);
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return "Schema" + id + Arrays.toString(ids);
    }
}
