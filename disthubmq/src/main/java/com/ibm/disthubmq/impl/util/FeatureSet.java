package com.ibm.disthubmq.impl.util;

import java.util.HashMap;

/** The features a peer announced, by name, each with its version and comment. */
public class FeatureSet {

    private final HashMap<String, String[]> features = new HashMap<String, String[]>();

    public synchronized void put(String name, String vers, String comm) {
        features.put(name, new String[] {vers, comm});
    }

    /** {version, comment} of the feature, or null if it was not announced. */
    public synchronized String[] get(String name) {
        return features.get(name);
    }
}
