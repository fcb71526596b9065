/*
 * STAND-IN broker (see Broker): builds and copies messages of the client's wire format with the
 * library's own format classes, with the same header fields ConnectorImpl.newMessage sets.
 */
package com.ibm.disthubmq.broker.standin;

import com.ibm.disthubmq.client.MessageBodyHandle;
import com.ibm.disthubmq.impl.formats.Framing;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.SchemaRegistry;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Message helpers of the broker stand-in. Field numbers: see ConnectorImpl. */
final class Wire {

    static final int CONTROL_PRIORITY = 40;

    private Wire() {
    }

    /** A message of the given kind (choice 149), header fields as ConnectorImpl.newMessage sets them. */
    static MessageHandle newMessage(int kind) {
        MessageHandle m = SchemaRegistry.getMessageHandle();
        m.setByteArray(0, new byte[0]);
        m.setBoolean(1, false);
        m.setChoice(145, 0);
        m.setByte(2, (byte) CONTROL_PRIORITY); // forwarded normal messages keep theirs
        m.setBoolean(3, false);
        m.setString(4, "");
        m.setLong(5, 0L);
        m.setLong(6, 0L);
        m.setBoolean(7, false);
        m.setBoolean(8, false);
        m.setBoolean(9, false);
        m.setBoolean(10, false);
        m.setChoice(147, 1);
        m.setChoice(149, kind);
        return m;
    }

    /** A control message (kind 10) with reply/request id (choice 162) and tracking number (47). */
    static MessageHandle newControl(int id, int tracking) {
        MessageHandle m = newMessage(10);
        if (tracking == 0) m.setChoice(161, 0);
        else m.setInt(47, tracking);
        m.setChoice(162, id);
        return m;
    }

    /** A table of (long, long) rows from a publisher -> stamp map. */
    static void setClock(MessageHandle m, int table, Map<Long, Long> clock) {
        MessageBodyHandle[] rows = new MessageBodyHandle[clock.size()];
        int i = 0;
        for (Map.Entry<Long, Long> e : clock.entrySet()) {
            rows[i] = m.newTableRow(table);
            rows[i].setLong(0, e.getKey().longValue());
            rows[i].setLong(1, e.getValue().longValue());
            i++;
        }
        m.setTable(table, rows);
    }

    /** Reads a (long, long) table into a publisher -> stamp map (absent or null table: empty). */
    static Map<Long, Long> getClock(MessageHandle m, int table) {
        Map<Long, Long> into = new LinkedHashMap<Long, Long>();
        MessageBodyHandle[] rows = m.getTable(table);
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                into.put(Long.valueOf(rows[i].getLong(0)), Long.valueOf(rows[i].getLong(1)));
            }
        }
        return into;
    }

    /** The message as a plain (qop 1) frame: the broker's own copy, decoded again per recipient. */
    static byte[] encode(MessageHandle m) {
        int off = Framing.overhead((byte) 1, null, false);
        int n = m.getEncodedLength(null);
        byte[] f = new byte[off + n];
        m.toByteArray(f, off, n, null);
        Framing.frameMessage(f, m.getInterpreterId(), m.getEncodingSchema().getId(), f.length);
        return f;
    }

    /** A fresh message from a frame made by encode. */
    static MessageHandle decode(byte[] frame) throws IOException {
        return SchemaRegistry.getMessageHandle(frame, null);
    }
}
