package com.ibm.disthubmq.impl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

/** The latest stamp seen from each publisher. */
public class VectorClock {

    private final TreeMap<Long, Long> stamps = new TreeMap<Long, Long>();

    public synchronized void set(Long pid, long stamp) {
        stamps.put(pid, stamp);
    }

    public synchronized int size() {
        return stamps.size();
    }

    /** The entries as StampPairs, as they are now. */
    public synchronized Enumeration<StampPair> allElements() {
        ArrayList<StampPair> l = new ArrayList<StampPair>(stamps.size());
        for (Map.Entry<Long, Long> e : stamps.entrySet()) l.add(new StampPair(e.getKey(), e.getValue()));
        return Collections.enumeration(l);
    }

    public synchronized VectorClock clonep() {
        VectorClock c = new VectorClock();
        c.stamps.putAll(stamps);
        return c;
    }

    /** The entries that are new or have another stamp than in old (all of them if old is null). */
    public VectorClock getIncrementFromOld(VectorClock old) {
        VectorClock was = old == null ? new VectorClock() : old.clonep();
        VectorClock inc = new VectorClock();
        synchronized (this) {
            for (Map.Entry<Long, Long> e : stamps.entrySet()) {
                if (!e.getValue().equals(was.stamps.get(e.getKey()))) inc.stamps.put(e.getKey(), e.getValue());
            }
        }
        return inc;
    }

    public synchronized String toString() {
        return stamps.toString();
    }
}
