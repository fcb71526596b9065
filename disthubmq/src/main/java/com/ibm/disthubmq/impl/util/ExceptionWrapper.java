package com.ibm.disthubmq.impl.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Prints a Throwable with its stack trace where a reason insert or debug text needs it. */
public class ExceptionWrapper {

    private final Throwable t;

    public ExceptionWrapper(Throwable t) {
        this.t = t;
    }

    public String toString() {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
