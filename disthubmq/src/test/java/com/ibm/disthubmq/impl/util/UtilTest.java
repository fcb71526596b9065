/*
 * Runs SegmentReader over in-memory streams. Whole frames come out one per prepGet and get pair,
 * then null at the end of the stream, and bad or oversized frames fail with one exact exception
 * class each. Also checks that VectorClock.getIncrementFromOld keeps only changed or new entries,
 * and that Release parses "major.minor" strings.
 */
package com.ibm.disthubmq.impl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.disthubmq.impl.formats.Framing;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

/** Frame reader limits and end of stream, vector clock increments, release numbers. */
public class UtilTest {

    private static byte[] frame(int len, int fill) {
        byte[] b = new byte[len];
        Arrays.fill(b, (byte) fill);
        // The reader compares the first two bytes with Framing.MAGIC; the wrongMagic case changes
        // the second byte to make a foreign frame.
        b[0] = (byte) 0xCA;
        b[1] = (byte) 0xB1;
        // Bytes 2 to 5 hold the length of the whole frame, header included, high byte first: len
        // 40 gives 00 00 00 28.
        b[2] = (byte) (len >> 24);
        b[3] = (byte) (len >> 16);
        b[4] = (byte) (len >> 8);
        b[5] = (byte) len;
        return b;
    }

    private static SegmentReader reader(byte[] stream, int limit) {
        SegmentReader r = new SimplestSegmentReader(new ByteArrayInputStream(stream), 16);
        // The limit is the largest frame length accepted, so 40 is taken and 41 is refused.
        r.setParms(Framing.MAGIC, limit);
        return r;
    }

    private static byte[] get(SegmentReader r) throws IOException {
        // prepGet comes before each get; at the end of the stream, a get with no fresh prepGet
        // throws IllegalStateException.
        r.prepGet(null);
        return r.get();
    }

    @Test
    public void readerGivesWholeFramesThenNull() throws IOException {
        byte[] a = frame(12, 1), b = frame(40, 2);
        // Puts a and b back to back in one 52-byte stream, so the reader must split them by the
        // length field.
        byte[] both = Arrays.copyOf(a, 52);
        System.arraycopy(b, 0, both, 12, 40);
        SegmentReader r = reader(both, 40);
        assertArrayEquals(a, get(r));
        assertArrayEquals(b, get(r));
        assertNull(get(r));
        try {
            r.get();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void readerRefusesLongShortTruncatedAndForeignFrames() throws IOException {
        byte[] wrongMagic = frame(12, 0);
        wrongMagic[1] = 0;
        Object[][] cases = {
            {frame(41, 0), IOException.class},                      // over the limit
            {frame(11, 0), IOException.class},                      // shorter than a header
            {Arrays.copyOf(frame(20, 0), 19), EOFException.class},  // stream ends inside the frame
            {new byte[] {(byte) 0xCA}, EOFException.class},
            {wrongMagic, IOException.class},
        };
        for (Object[] c : cases) {
            try {
                get(reader((byte[]) c[0], 40));
                fail();
            } catch (IOException e) {
                // The exact class is compared, so an EOFException fails where a plain IOException
                // is expected, and the reverse.
                assertEquals(c[1], e.getClass());
            }
        }
    }

    @Test
    public void vectorClockIncrements() {
        VectorClock vc = new VectorClock();
        vc.set(1L, 10);
        vc.set(2L, 20);
        VectorClock old = vc.clonep();
        vc.set(2L, 21);
        vc.set(3L, 30);
        // Setting an entry to its present value is no increment, so pid 1 stays out of inc.
        vc.set(1L, 10);
        // old still shows the earlier values, so later set calls on vc leave the clonep copy
        // unchanged.
        assertEquals("{1=10, 2=20}", old.toString());
        VectorClock inc = vc.getIncrementFromOld(old);
        assertEquals("{2=21, 3=30}", inc.toString());
        assertEquals(0, vc.getIncrementFromOld(vc.clonep()).size());
        // With null as the old clock every entry counts, giving all 3.
        assertEquals(3, vc.getIncrementFromOld(null).size());
        Enumeration e = inc.allElements();
        StampPair p = (StampPair) e.nextElement();
        assertEquals(2L, p.pid);
        assertEquals(21L, p.stamp);
    }

    @Test
    public void releaseNumbers() {
        // The major number goes in the high 16 bits and the minor in the low 16: "1.2" gives
        // 0x0001 and 0x0002.
        assertEquals(0x00010002, Release.getRemoteRelease("1.2"));
        for (String bad : new String[] {null, "x.1", "1.-2"}) {
            try {
                Release.getRemoteRelease(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
