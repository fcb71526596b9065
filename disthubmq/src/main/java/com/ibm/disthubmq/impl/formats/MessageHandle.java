/*
 * Holds a message's fields in id order and converts them to and from the wire body. Setters store
 * a value with its kind under an id, replacing any earlier field with that id. Getters check the
 * kind and give null, false or zero for an absent field. getEncodingSchema, getSchemata and encode
 * all walk the same id-ordered map, so the schemas describe exactly the body written. decode
 * reverses this from a given Schema, fetching each nested row's schema from SchemaRegistry by the
 * id written before the row.
 */
package com.ibm.disthubmq.impl.formats;

import com.ibm.disthubmq.client.MessageBodyHandle;
import com.ibm.disthubmq.impl.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * A message (or a table row): a set of fields by int id, each of one kind. The body is encoded with the set's
 * schema (ids and kinds, see Schema) as the values in id order: byte[] and String as int length (-1 for null) and
 * bytes (UTF-8), boolean and byte as one byte, int and choice as 4 bytes, long as 8, a table as its row count
 * (-1 for null) and each row as its schema id and its own body.
 */
public class MessageHandle implements MessageDataHandle {

    /**
     * Kind codes stored per field and in a Schema's kinds; they select how write and read handle a
     * value. Both switches treat any code not listed before their default as TABLE.
     */
    public static final byte BYTES = 1, BOOLEAN = 2, BYTE = 3, INT = 4, LONG = 5, STRING = 6, CHOICE = 7, TABLE = 8;

    private static final class Field {
        final byte kind;
        final Object value;

        Field(byte kind, Object value) {
            this.kind = kind;
            this.value = value;
        }
    }

    /**
     * Sorted by id, which fixes both the schema's id order and the order values are written, so
     * the two agree.
     */
    private final TreeMap<Integer, Field> fields = new TreeMap<Integer, Field>();
    /**
     * Passed on to every table row made by newTableRow or read, so a decoded tree shares one
     * interpreter id.
     */
    private final short interpId;

    MessageHandle(short interpId) {
        this.interpId = interpId;
    }

    public short getInterpreterId() {
        return interpId;
    }

    private void set(int id, byte kind, Object value) {
        fields.put(id, new Field(kind, value));
    }

    /**
     * An absent id gives null, which each typed getter turns into its default. A present id of
     * another kind throws, for example getInt on a field set with setLong.
     */
    private Object get(int id, byte kind) {
        Field f = fields.get(id);
        if (f == null) return null;
        if (f.kind != kind) throw new IllegalArgumentException("field " + id + " is of kind " + f.kind + ", not " + kind);
        return f.value;
    }

    public boolean isPresent(int id) {
        return fields.containsKey(id);
    }

    public void setByteArray(int id, byte[] value) {
        set(id, BYTES, value);
    }

    public byte[] getByteArray(int id) {
        return (byte[]) get(id, BYTES);
    }

    public void setBoolean(int id, boolean value) {
        set(id, BOOLEAN, value);
    }

    public boolean getBoolean(int id) {
        Object v = get(id, BOOLEAN);
        return v != null && (Boolean) v;
    }

    public void setByte(int id, byte value) {
        set(id, BYTE, value);
    }

    public byte getByte(int id) {
        Object v = get(id, BYTE);
        return v == null ? 0 : (Byte) v;
    }

    public void setInt(int id, int value) {
        set(id, INT, value);
    }

    public int getInt(int id) {
        Object v = get(id, INT);
        return v == null ? 0 : (Integer) v;
    }

    public void setLong(int id, long value) {
        set(id, LONG, value);
    }

    public long getLong(int id) {
        Object v = get(id, LONG);
        return v == null ? 0L : (Long) v;
    }

    public void setString(int id, String value) {
        set(id, STRING, value);
    }

    public String getString(int id) {
        return (String) get(id, STRING);
    }

    public void setChoice(int id, int value) {
        set(id, CHOICE, value);
    }

    public int getChoice(int id) {
        Object v = get(id, CHOICE);
        return v == null ? 0 : (Integer) v;
    }

    /**
     * The array is copied so later changes to the caller's array do not alter the table, though
     * the rows themselves are shared. Every row must be a MessageHandle, which also rejects a null
     * row, since write casts each row and asks for its schema.
     */
    public void setTable(int id, MessageBodyHandle[] rows) {
        if (rows != null) {
            rows = rows.clone();
            for (int i = 0; i < rows.length; i++) {
                if (!(rows[i] instanceof MessageHandle)) throw new IllegalArgumentException("row " + i + " of table " + id);
            }
        }
        set(id, TABLE, rows);
    }

    public MessageBodyHandle[] getTable(int id) {
        return (MessageBodyHandle[]) get(id, TABLE);
    }

    /**
     * The id is not used and the row is not added to any table; the caller fills it and passes it
     * in a setTable array.
     */
    public MessageBodyHandle newTableRow(int id) {
        return new MessageHandle(interpId);
    }

    /** The schema of this field set. */
    public Schema getEncodingSchema() {
        int[] ids = new int[fields.size()];
        byte[] kinds = new byte[ids.length];
        int i = 0;
        for (Map.Entry<Integer, Field> e : fields.entrySet()) {
            ids[i] = e.getKey();
            kinds[i++] = e.getValue().kind;
        }
        return new Schema(ids, kinds);
    }

    /** Every schema the body needs: those of all rows (nested ones first), then this set's own. */
    public Schema[] getSchemata() {
        // A LinkedHashSet keeps first-insertion order and drops a schema equal to one already
        // added, so a schema shared by many rows appears once, ahead of the schema of the set
        // holding them.
        LinkedHashSet<Schema> all = new LinkedHashSet<Schema>();
        collectSchemata(all);
        return all.toArray(new Schema[all.size()]);
    }

    private void collectSchemata(LinkedHashSet<Schema> all) {
        for (Field f : fields.values()) {
            if (f.kind == TABLE && f.value != null) {
                for (MessageBodyHandle row : (MessageBodyHandle[]) f.value) ((MessageHandle) row).collectSchemata(all);
            }
        }
        all.add(getEncodingSchema());
    }

    /** The body's length; the protection does not change it. */
    public int getEncodedLength(MessageEncrypter mp) {
        // Encodes the whole body to measure it, so the length matches what toByteArray writes as
        // long as no field changes in between; mp is ignored.
        return encode().length;
    }

    /** Writes the body into buf at off (at most len bytes) and gives the number of its leading bytes that it
     * protected itself with mp, which the caller leaves out of the digest: none, since it protects nothing.
     */
    public int toByteArray(byte[] buf, int off, int len, MessageEncrypter mp) {
        // The body is built in full before the room is checked, so a too-small len throws without
        // writing anything into buf.
        byte[] body = encode();
        if (body.length > len) throw new IllegalArgumentException("body of " + body.length + " bytes, room for " + len);
        System.arraycopy(body, 0, buf, off, body.length);
        return 0;
    }

    private byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e); // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    private void write(DataOutputStream out) throws IOException {
        for (Field f : fields.values()) {
            switch (f.kind) {
            case BYTES:
                writeBytes(out, (byte[]) f.value);
                break;
            case BOOLEAN:
                out.writeBoolean((Boolean) f.value);
                break;
            case BYTE:
                out.writeByte((Byte) f.value);
                break;
            case INT:
            case CHOICE:
                out.writeInt((Integer) f.value);
                break;
            case LONG:
                out.writeLong((Long) f.value);
                break;
            case STRING:
                // Strings share the byte-array form: "ab" is written as 00 00 00 02 61 62, six
                // bytes, and a null string as the four bytes FF FF FF FF.
                writeBytes(out, f.value == null ? null : ((String) f.value).getBytes(StandardCharsets.UTF_8));
                break;
            default: // TABLE
                MessageBodyHandle[] rows = (MessageBodyHandle[]) f.value;
                // A null table is written as count -1 with no rows; an empty one as count 0.
                out.writeInt(rows == null ? -1 : rows.length);
                if (rows != null) {
                    for (MessageBodyHandle r : rows) {
                        MessageHandle row = (MessageHandle) r;
                        // Each row carries its own schema id, so rows of one table may have
                        // different field sets.
                        out.writeShort(row.getEncodingSchema().getId());
                        row.write(out);
                    }
                }
            }
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) out.write(b);
    }

    /** Decodes a body of len bytes at off, encoded with schema s; IOException if it does not fit exactly. */
    static MessageHandle decode(byte[] b, int off, int len, Schema s, short interp) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(b, off, len);
        MessageHandle m = read(new DataInputStream(bytes), bytes, s, interp);
        // Truncated input ends in an EOFException from the stream; this check catches the opposite
        // case, a body longer than the schema accounts for.
        if (bytes.available() != 0) throw new IOException(bytes.available() + " bytes after the body");
        return m;
    }

    private static MessageHandle read(DataInputStream in, ByteArrayInputStream left, Schema s, short interp)
        throws IOException {
        MessageHandle m = new MessageHandle(interp);
        // Fields are created in the schema's order, so the decoded map holds exactly the schema's
        // ids and kinds.
        for (int i = 0; i < s.ids.length; i++) {
            Object v;
            switch (s.kinds[i]) {
            case BYTES:
                v = readBytes(in, left);
                break;
            case BOOLEAN:
                v = in.readBoolean();
                break;
            case BYTE:
                v = in.readByte();
                break;
            case INT:
            case CHOICE:
                v = in.readInt();
                break;
            case LONG:
                v = in.readLong();
                break;
            case STRING:
                byte[] utf = readBytes(in, left);
                v = utf == null ? null : new String(utf, StandardCharsets.UTF_8);
                break;
            default: // TABLE
                int n = in.readInt();
                // Every row needs at least its two-byte schema id, so a count above half the
                // remaining bytes cannot be real. With 10 bytes left, a count of 6 is rejected
                // before the array is allocated.
                if (n < -1 || n > left.available() / 2) throw new IOException("bad row count " + n);
                MessageBodyHandle[] rows = n < 0 ? null : new MessageBodyHandle[n];
                for (int r = 0; r < n; r++) rows[r] = read(in, left, SchemaRegistry.lookup(in.readShort()), interp);
                v = rows;
            }
            m.set(s.ids[i], s.kinds[i], v);
        }
        return m;
    }

    private static byte[] readBytes(DataInputStream in, ByteArrayInputStream left) throws IOException {
        int n = in.readInt();
        // The length is checked against the bytes left before allocating, so a corrupt length
        // cannot request a huge array; -1 stands for null.
        if (n < -1 || n > left.available()) throw new IOException("bad length " + n);
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<Map.Entry<Integer, Field>> it = fields.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Field> e = it.next();
            Object v = e.getValue().value;
            sb.append(e.getKey()).append('=');
            // Byte arrays are shown as hex and tables through Arrays.toString, which prints each
            // row with this same method.
            if (v instanceof byte[]) sb.append(Hex.toString((byte[]) v));
            else if (v instanceof Object[]) sb.append(java.util.Arrays.toString((Object[]) v));
            else if (v instanceof String) sb.append('"').append(v).append('"');
            else sb.append(v);
            if (it.hasNext()) sb.append(", ");
        }
        return sb.append('}').toString();
    }
}
