package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.spi.LogRecorder;

/** Services shared by all connections of the client library. */
public class ClientServices {

    /** Where Logger hands its records; null = none. */
    public static LogRecorder logRecorder;
}
