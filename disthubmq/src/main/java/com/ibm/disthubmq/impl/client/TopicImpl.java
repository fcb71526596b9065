package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Topic;

import java.util.Hashtable;

/** A topic: its name, whether it is temporary, and the properties the broker gave for it. */
public class TopicImpl implements Topic {

    /** The properties asked of the broker, and their values for a pre-1.2 broker. */
    static String[] propertyKeys = {"gapless", "persistent"};
    static String[] propertyDefaults = {"true", "false"};

    final String fullName;
    private final boolean temporary;
    volatile boolean propertiesSet;
    private final Hashtable properties = new Hashtable();

    TopicImpl(String name) {
        this(name, false);
    }

    TopicImpl(String name, boolean temporary) {
        this.fullName = name;
        this.temporary = temporary;
    }

    /** Sets the properties from {keys, values}. */
    synchronized void setProperties(String[][] keysValues) {
        for (int i = 0; i < keysValues[0].length; i++) {
            if (keysValues[0][i] != null && keysValues[1][i] != null)
                properties.put(keysValues[0][i], keysValues[1][i]);
        }
        propertiesSet = true;
    }

    /** Takes the properties of the cached instance of the same topic. */
    void setProperties(TopicImpl other) {
        synchronized (other) {
            properties.putAll(other.properties);
            propertiesSet = other.propertiesSet;
        }
    }

    boolean isTemporary() {
        return temporary;
    }

    public String toStringInternal() {
        return fullName;
    }

    public String toString() {
        return fullName;
    }
}
