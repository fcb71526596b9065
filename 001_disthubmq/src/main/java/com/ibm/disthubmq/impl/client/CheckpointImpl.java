package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Checkpoint;
import com.ibm.disthubmq.impl.util.StampPair;
import com.ibm.disthubmq.impl.util.VectorClock;

import java.util.Enumeration;

/** A durable subscription's topic, selector and delivered clock. */
public class CheckpointImpl implements Checkpoint {

    final String topic;
    final String selector;
    final VectorClock vc;

    CheckpointImpl(String topic, String selector, VectorClock vc) {
        this.topic = topic;
        this.selector = selector;
        this.vc = vc;
    }

    /** The stamps of the increment replace this checkpoint's stamps of the same publishers. */
    public Checkpoint add(Checkpoint.Increment increment) {
        VectorClock sum = vc.clonep();
        for (Enumeration e = ((IncrementImpl) increment).vc.allElements(); e.hasMoreElements(); ) {
            StampPair p = (StampPair) e.nextElement();
            sum.set(Long.valueOf(p.pid), p.stamp);
        }
        return new CheckpointImpl(topic, selector, sum);
    }

    public String toString() {
        return topic + " " + selector + " " + vc;
    }

    /** The publishers whose stamps moved since an earlier checkpoint, with their new stamps. */
    public static class IncrementImpl implements Checkpoint.Increment {

        final VectorClock vc;

        IncrementImpl(VectorClock vc) {
            this.vc = vc;
        }

        public String toString() {
            return String.valueOf(vc);
        }
    }
}
