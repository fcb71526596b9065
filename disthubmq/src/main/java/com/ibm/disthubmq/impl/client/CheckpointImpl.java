package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Checkpoint;
import com.ibm.disthubmq.impl.util.VectorClock;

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

    /** The publishers whose stamps moved since an earlier checkpoint, with their new stamps. */
    public static class IncrementImpl implements Checkpoint.Increment {

        final VectorClock vc;

        IncrementImpl(VectorClock vc) {
            this.vc = vc;
        }
    }
}
