package com.ibm.disthubmq.impl.util;

/** One entry of a vector clock: a publisher id and its stamp. */
public class StampPair {

    public final long pid;
    public final long stamp;

    public StampPair(long pid, long stamp) {
        this.pid = pid;
        this.stamp = stamp;
    }
}
