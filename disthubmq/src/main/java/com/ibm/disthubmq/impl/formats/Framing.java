package com.ibm.disthubmq.impl.formats;

/**
 * The frame header in front of every body on the wire (big-endian):
 * magic(2) full length(4) qop(1) kind(1) interpreter id(2) encoding schema id(2); for qop 6 and 14 followed by
 * send count(8) encrypted length(4) digest(32) channel MAC(32), filled by impl.security.Qop.
 */
public class Framing {

    public static final short MAGIC = (short) 0xCAB1;

    public static final int OFF_LENGTH = 2;
    public static final int OFF_QOP = 6;
    public static final int OFF_KIND = 7;
    public static final int OFF_INTERP = 8;
    public static final int OFF_SCHEMA = 10;
    /** Body offset for qop 1. */
    public static final int HEADER_LENGTH = 12;

    public static final int OFF_SEND_COUNT = 12;
    public static final int OFF_ENC_LENGTH = 20;
    public static final int OFF_DIGEST = 24;
    public static final int OFF_MAC = 56;
    /** Body offset for qop 6 and 14. */
    public static final int PROTECTED_HEADER_LENGTH = 88;

    public static final byte KIND_MESSAGE = 0;
    public static final byte KIND_PROPAGATION = 1;

    public static final byte QOP_NONE = 1;
    public static final byte QOP_INTEGRITY = 6;
    public static final byte QOP_PRIVACY = 14;

    public static byte qop(byte[] b) {
        return b[OFF_QOP];
    }

    public static byte kind(byte[] b) {
        return b[OFF_KIND];
    }

    public static int fullLength(byte[] b) {
        return getInt(b, OFF_LENGTH);
    }

    public static short interpreterId(byte[] b) {
        return getShort(b, OFF_INTERP);
    }

    public static short schemaId(byte[] b) {
        return getShort(b, OFF_SCHEMA);
    }

    /** The header room in front of the body for a frame of this qop; the same for messages and propagation. */
    public static int overhead(byte qop, MessageEncrypter mp, boolean propagation) {
        switch (qop) {
        case QOP_NONE:
            return HEADER_LENGTH;
        case QOP_INTEGRITY:
        case QOP_PRIVACY:
            return PROTECTED_HEADER_LENGTH;
        default:
            throw new IllegalArgumentException("qop " + qop);
        }
    }

    /** Writes the first HEADER_LENGTH bytes of the header of a frame len bytes long. */
    public static void writeHeader(byte[] b, byte qop, byte kind, short interpId, short schemaId, int len) {
        putShort(b, 0, MAGIC);
        putInt(b, OFF_LENGTH, len);
        b[OFF_QOP] = qop;
        b[OFF_KIND] = kind;
        putShort(b, OFF_INTERP, interpId);
        putShort(b, OFF_SCHEMA, schemaId);
    }

    /** Frames an unprotected (qop 1) message whose body starts at HEADER_LENGTH. */
    public static void frameMessage(byte[] b, short interpId, short schemaId, int len) {
        writeHeader(b, QOP_NONE, KIND_MESSAGE, interpId, schemaId, len);
    }

    /** Frames an unprotected (qop 1) schema propagation message whose body starts at HEADER_LENGTH. */
    public static void framePropagationMessage(byte[] b, int len) {
        writeHeader(b, QOP_NONE, KIND_PROPAGATION, SchemaRegistry.INTERPRETATION, (short) 0, len);
    }

    static short getShort(byte[] b, int off) {
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    static int getInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
