package com.ibm.disthubmq.spi;

import java.io.IOException;

/** Where log records go once a recorder is set up (ClientServices.logRecorder). */
public interface LogRecorder {

    /** Fixes the recorder's settings before it starts. */
    void locked() throws IOException;

    void start() throws IOException;

    void stop() throws IOException;

    /** Records one entry: its id, the class it comes from and its inserts. */
    void log(long id, String source, Object[] inserts);
}
