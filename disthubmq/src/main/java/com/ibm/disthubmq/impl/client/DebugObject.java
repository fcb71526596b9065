package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.impl.util.DebugState;

/** Debug output of one class, printed when its level is switched on in DebugState. */
public class DebugObject {

    private final String name;

    public DebugObject(String name) {
        this.name = name;
    }

    public boolean debugIt(int level) {
        return DebugState.isOn(level);
    }

    /** Prints the numeric id and the arguments. */
    public void debug(long id, Object... args) {
        StringBuilder sb = new StringBuilder(name).append(' ').append(id);
        for (Object a : args) sb.append(' ').append(a);
        System.err.println(sb);
    }
}
