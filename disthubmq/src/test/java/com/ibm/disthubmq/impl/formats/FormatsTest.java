/*
 * Exercises the message format layer: a MessageHandle from the SchemaRegistry is encoded into a
 * frame with Framing's header and decoded back. A decoder reads a body only after the registry
 * took in the body's schema through a propagation frame. So frame() first feeds every schema not
 * yet sent under the context peer back into the registry, then encodes. The tests check that every
 * field kind, table and choice round trips, that header fields are right and broken frames are
 * refused, and that propagation sends each schema once per context.
 */
package com.ibm.disthubmq.impl.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.disthubmq.client.MessageBodyHandle;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** Encoding, framing, decoding and schema propagation of messages. */
public class FormatsTest {

    /**
     * Records which schemas were already propagated; JUnit makes a new instance for each test
     * method, so each test starts with nothing sent.
     */
    private final PropagationContext peer = new PropagationContext();

    /** Frames m at qop 1 the way RealSecurity.outgoing does. */
    static byte[] encode(MessageHandle m) {
        // overhead gives the header size for qop 1 without propagation; the body goes right after
        // it, and frameMessage then writes interpreter id, schema id and full length into the
        // header.
        int off = Framing.overhead((byte) 1, null, false);
        int size = m.getEncodedLength(null);
        byte[] b = new byte[off + size];
        m.toByteArray(b, off, size, null);
        Framing.frameMessage(b, m.getInterpreterId(), m.getEncodingSchema().getId(), b.length);
        return b;
    }

    /** Frames a propagation body the way RealSecurity.framePropagationMessage does. */
    static byte[] propagationFrame(ByteSequence bs) {
        // The header reserved for propagation at qop 1 is the 12 bytes checked in
        // headerOverheadAndBadFrames, which is why the body is copied to offset 12.
        byte[] b = new byte[Framing.overhead((byte) 1, null, true) + bs.framelen];
        System.arraycopy(bs.frame, bs.offset, b, 12, bs.framelen);
        Framing.framePropagationMessage(b, b.length);
        return b;
    }

    /** Encodes m after handing the reader (this VM's registry) the schemas it was not given yet. */
    byte[] frame(MessageHandle m) throws IOException {
        // Walks the chain of propagation messages; reading a propagation frame registers its
        // schema and returns null rather than a message.
        for (ByteSequence bs = SchemaRegistry.getPropagationMessages(m.getSchemata(), peer); bs != null; bs = bs.next) {
            assertNull(SchemaRegistry.getMessageHandle(propagationFrame(bs), null));
        }
        return encode(m);
    }

    @Test
    public void everyKindRoundTripsWithTablesAndChoices() throws IOException {
        MessageHandle m = SchemaRegistry.getMessageHandle();
        m.setByteArray(0, new byte[] {1, 2, 3});
        // Explicit nulls must decode as present but null, unlike fields never set.
        m.setByteArray(20, null);
        m.setBoolean(1, true);
        m.setByte(2, (byte) -40);
        m.setInt(47, -123456);
        m.setLong(5, Long.MIN_VALUE + 7);
        m.setString(4, "t/\u00e9\u4e2d");
        m.setString(51, null);
        m.setChoice(149, 10);
        m.setTable(43, null);
        MessageBodyHandle[] rows = new MessageBodyHandle[2];
        // Rows are made by the message for their table field; a row can make rows for a nested
        // table of its own.
        rows[0] = m.newTableRow(87);
        rows[0].setLong(0, 9L);
        rows[0].setString(1, "x");
        rows[1] = m.newTableRow(87);
        rows[1].setBoolean(3, false);
        MessageBodyHandle[] inner = {rows[1].newTableRow(5)};
        inner[0].setChoice(7, 3);
        rows[1].setTable(5, inner);
        m.setTable(87, rows);
        // An empty table must decode as a zero-length array, not as null.
        m.setTable(88, new MessageBodyHandle[0]);

        byte[] f = frame(m);
        assertEquals(Framing.MAGIC, Framing.getShort(f, 0));
        assertEquals(f.length, Framing.fullLength(f));
        assertEquals(1, Framing.qop(f));
        assertEquals(Framing.KIND_MESSAGE, Framing.kind(f));
        assertEquals(m.getEncodingSchema().getId(), Framing.schemaId(f));

        // Decoding needs only the registered schema; the null argument is passed as in every
        // decode here.
        MessageHandle d = SchemaRegistry.getMessageHandle(f, null);
        assertArrayEquals(new byte[] {1, 2, 3}, d.getByteArray(0));
        assertTrue(d.isPresent(20));
        assertNull(d.getByteArray(20));
        assertTrue(d.getBoolean(1));
        assertEquals(-40, d.getByte(2));
        assertEquals(-123456, d.getInt(47));
        assertEquals(Long.MIN_VALUE + 7, d.getLong(5));
        assertEquals("t/\u00e9\u4e2d", d.getString(4));
        assertTrue(d.isPresent(51));
        assertNull(d.getString(51));
        assertEquals(10, d.getChoice(149));
        assertTrue(d.isPresent(43));
        assertNull(d.getTable(43));
        assertEquals(0, d.getTable(88).length);
        MessageBodyHandle[] t = d.getTable(87);
        assertEquals(2, t.length);
        assertEquals(9L, t[0].getLong(0));
        assertEquals("x", t[0].getString(1));
        assertFalse(t[0].isPresent(3));
        assertFalse(t[1].getBoolean(3));
        assertEquals(3, t[1].getTable(5)[0].getChoice(7));
        // toString must agree, and re-encoding the decoded message must give identical bytes; this
        // frame call propagates nothing new because peer has already sent these schemas.
        assertEquals(m.toString(), d.toString());
        assertArrayEquals(f, frame(d));

        // absent fields read as defaults
        assertFalse(d.isPresent(99));
        // Unset fields read as 0, false or null.
        assertEquals(0, d.getInt(99));
        assertEquals(0L, d.getLong(99));
        assertNull(d.getString(99));
        assertNull(d.getTable(99));
        assertFalse(d.getBoolean(99));
        // one kind per field
        try {
            // Field 4 holds a string, so reading it as int throws IllegalArgumentException.
            d.getInt(4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // the body must fit the room given
        try {
            // A size one byte below getEncodedLength is refused.
            m.toByteArray(new byte[100], 0, m.getEncodedLength(null) - 1, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void headerOverheadAndBadFrames() throws IOException {
        // qop 1 with propagation needs 12 bytes, qops 6 and 14 need 88, and qop 2 is refused.
        assertEquals(12, Framing.overhead((byte) 1, null, true));
        assertEquals(88, Framing.overhead((byte) 6, null, false));
        assertEquals(88, Framing.overhead((byte) 14, null, true));
        try {
            Framing.overhead((byte) 2, null, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        MessageHandle m = SchemaRegistry.getMessageHandle();
        m.setInt(47, 5);
        byte[] good = frame(m);
        // Four broken copies: zeroed magic, a body one byte short under a header restamped for
        // that length, interpreter id 77, which the registry does not know, and a header claiming
        // one byte more than present; each must throw IOException.
        byte[] badMagic = good.clone();
        badMagic[0] = 0;
        byte[] shortBody = Arrays.copyOf(good, good.length - 1);
        Framing.frameMessage(shortBody, m.getInterpreterId(), m.getEncodingSchema().getId(), shortBody.length);
        byte[] unknownInterp = good.clone();
        Framing.frameMessage(unknownInterp, (short) 77, m.getEncodingSchema().getId(), good.length);
        byte[] tooLong = good.clone();
        Framing.frameMessage(tooLong, m.getInterpreterId(), m.getEncodingSchema().getId(), good.length + 1);
        for (byte[] bad : new byte[][] {badMagic, shortBody, unknownInterp, tooLong}) {
            try {
                SchemaRegistry.getMessageHandle(bad, null);
                fail();
            } catch (IOException expected) {
            }
        }
        // Only copies were damaged, so the original frame still decodes.
        assertEquals(5, SchemaRegistry.getMessageHandle(good, null).getInt(47));
    }

    @Test
    public void propagationIsGivenOncePerContextAndTakenIn() throws IOException {
        MessageHandle m = SchemaRegistry.getMessageHandle();
        // The table row brings its own schema, so the message has two schemata with the encoding
        // schema last.
        m.setInt(1000, 1);
        MessageBodyHandle row = m.newTableRow(1001);
        row.setLong(0, 2L);
        m.setTable(1001, new MessageBodyHandle[] {row});
        Schema[] s = m.getSchemata();
        assertEquals(2, s.length);
        assertEquals(m.getEncodingSchema(), s[1]);

        PropagationContext a = new PropagationContext();
        // The first request under context a returns both as a two-link chain; asking again returns
        // null since a has seen them.
        ByteSequence bs = SchemaRegistry.getPropagationMessages(s, a);
        assertNotNull(bs.next);
        assertNull(bs.next.next);
        assertNull(SchemaRegistry.getPropagationMessages(s, a));
        // A new field gives the message a new encoding schema, and only that one is sent; a fresh
        // context gets the whole set again.
        m.setString(1002, "more");
        bs = SchemaRegistry.getPropagationMessages(m.getSchemata(), a);
        assertNull(bs.next); // only the message's new schema
        assertNotNull(SchemaRegistry.getPropagationMessages(s, new PropagationContext()));

        // a body cannot be read before its schema was taken in
        MessageHandle n = SchemaRegistry.getMessageHandle();
        // A negative and a large field id both encode; without propagation the registry lacks the
        // schema, so decoding throws IOException.
        n.setLong(-5, 42L);
        n.setString(123456789, "ok");
        byte[] f = encode(n);
        try {
            SchemaRegistry.getMessageHandle(f, null);
            fail();
        } catch (IOException expected) {
        }
        // Propagating through a fresh context registers the schema, after which the same bytes
        // decode.
        bs = SchemaRegistry.getPropagationMessages(n.getSchemata(), new PropagationContext());
        assertNull(SchemaRegistry.getMessageHandle(propagationFrame(bs), null));
        MessageHandle d = SchemaRegistry.getMessageHandle(f, null);
        assertEquals(42L, d.getLong(-5));
        assertEquals("ok", d.getString(123456789));
    }
}
