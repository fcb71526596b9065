package com.ibm.disthubmq.impl.formats;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and decodes messages. A body is decoded with a schema taken in from a propagation frame before it; the
 * schemas taken in are kept for the life of the VM (their ids come from their content, so every peer agrees).
 */
public class SchemaRegistry {

    /** The interpretation messages are built in. */
    static final short INTERPRETATION = 1;

    private static final Map<Short, Schema> known = new HashMap<Short, Schema>();

    /** Keeps s. A different layout under a known id is refused. */
    static synchronized void takeIn(Schema s) throws IOException {
        Schema old = known.get(s.getId());
        if (old == null) known.put(s.getId(), s);
        else if (!old.equals(s)) throw new IOException("schema id " + s.getId() + " names " + old + " and " + s);
    }

    static synchronized Schema lookup(short id) throws IOException {
        Schema s = known.get(id);
        if (s == null) throw new IOException("unknown schema " + id);
        return s;
    }

    /** An empty message. */
    public static MessageHandle getMessageHandle() {
        return new MessageHandle(INTERPRETATION);
    }

    /**
     * Decodes a whole frame. A schema propagation frame is taken in and gives null. The body is read in place
     * (a privacy body is already decrypted), so the encrypter only sizes the header.
     */
    public static MessageHandle getMessageHandle(byte[] frame, MessageEncrypter e) throws IOException {
        if (frame.length < Framing.HEADER_LENGTH || Framing.getShort(frame, 0) != Framing.MAGIC) {
            throw new IOException("not a frame");
        }
        boolean propagation = Framing.kind(frame) == Framing.KIND_PROPAGATION;
        if (!propagation && Framing.kind(frame) != Framing.KIND_MESSAGE) throw new IOException("frame kind " + Framing.kind(frame));
        int off;
        try {
            off = Framing.overhead(Framing.qop(frame), e, propagation);
        } catch (IllegalArgumentException x) {
            throw new IOException(x.getMessage());
        }
        int end = Framing.fullLength(frame);
        if (end < off || end > frame.length) throw new IOException("frame length " + end);
        if (propagation) {
            takeIn(Schema.fromBytes(frame, off, end - off));
            return null;
        }
        short interp = Framing.interpreterId(frame);
        if (!ReleaseTable.knowsInterpretation(interp)) throw new IOException("interpretation " + interp);
        return MessageHandle.decode(frame, off, end - off, lookup(Framing.schemaId(frame)), interp);
    }

    /** The message as a peer reading interpretation interpId needs it; messages are built in the one there is. */
    public static MessageHandle reEncode(short interpId, MessageHandle msg) {
        if (interpId != msg.getInterpreterId()) throw new IllegalArgumentException("interpretation " + interpId);
        return msg;
    }

    /**
     * The propagation bodies (unframed, one schema each) of those schemas in s that ctx has not been given yet;
     * they count as given from now on. Null if there are none.
     */
    public static ByteSequence getPropagationMessages(Schema[] s, PropagationContext ctx) {
        ByteSequence first = null;
        synchronized (ctx.given) {
            for (int i = 0; i < s.length; i++) {
                if (!ctx.given.add(s[i].getId())) continue;
                byte[] b = s[i].toBytes();
                ByteSequence bs = new ByteSequence(b, 0, b.length);
                if (first == null) first = bs;
                else first.append(bs);
            }
        }
        return first;
    }
}
