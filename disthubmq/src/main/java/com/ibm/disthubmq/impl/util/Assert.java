package com.ibm.disthubmq.impl.util;

/** Internal consistency checks; a failed one throws an unchecked error. */
public class Assert {

    public static void condition(boolean ok) {
        if (!ok) failure();
    }

    public static void failure() {
        failure("assertion failed");
    }

    public static void failure(String why) {
        throw new IllegalStateException(why);
    }
}
