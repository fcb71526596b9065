package com.ibm.disthubmq.impl.util;

/** The debug switches: a bit mask of levels, read from the system property disthubmq.debug. */
public class DebugState {

    static volatile int levels;

    static {
        update();
    }

    /** Refreshes the switches from the system property. */
    public static void update() {
        levels = Integer.getInteger("disthubmq.debug", 0).intValue();
    }

    public static boolean isOn(int level) {
        return (levels & level) != 0;
    }
}
