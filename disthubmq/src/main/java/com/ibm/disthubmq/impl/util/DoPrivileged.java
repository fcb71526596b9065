package com.ibm.disthubmq.impl.util;

/** Starts the library's own threads. */
public class DoPrivileged {

    /** Starts r in a new thread, a daemon one if daemon is set (it then does not keep the VM alive). */
    public static Thread createAndStartThread(Runnable r, boolean daemon) {
        Thread t = new Thread(r);
        t.setDaemon(daemon);
        t.start();
        return t;
    }
}
