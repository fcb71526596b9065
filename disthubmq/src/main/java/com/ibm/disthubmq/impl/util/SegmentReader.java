package com.ibm.disthubmq.impl.util;

import java.io.IOException;

/** Reads whole frames (segments) from a stream. */
public interface SegmentReader {

    /** The frames' magic number and the longest full frame (header included) accepted. */
    void setParms(short magic, int maxLength);

    /** Arms the next get. */
    void prepGet(Object unused);

    /** The next whole frame, or null at the end of the stream. */
    byte[] get() throws IOException;
}
