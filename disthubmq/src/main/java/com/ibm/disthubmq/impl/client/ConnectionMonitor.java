package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.spi.ExceptionBuilder;

import java.io.IOException;

/**
   The client's heartbeat. Every CLIENT_PING_INTERVAL ms it advances the connection's pingClock;
   when nothing came from the broker during an interval it sends a ping, and when nothing came
   during the interval after the ping either, it drops the connection with ERROR_CONNMON_TIMEOUT.
 */
class ConnectionMonitor implements Runnable {

    private final ConnectorImpl conn;

    ConnectionMonitor(ConnectorImpl conn) {
        this.conn = conn;
    }

    public void run() {
        long interval = conn.baseConfig.CLIENT_PING_INTERVAL;
        while (conn.isActive() && conn.getException() == null) {
            long previous = conn.pingClock;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ignore) {
            }
            conn.pingClock = System.currentTimeMillis();
            if (!conn.isActive()) return;
            if (conn.lastMRTime >= previous) continue; // the broker spoke during the interval
            if (conn.pingCnt > 0) {
                conn.setException(new MinimalIOException(ConnectorImpl.ERROR_CONNMON_TIMEOUT,
                    ExceptionBuilder.buildReasonString(-46578067, null)));
                try {
                    conn.socket.close(); // ends the reader thread
                } catch (IOException ignore) {
                }
                return;
            }
            conn.pingCnt++;
            try {
                conn.send(ConnectorImpl.newMessage(2, "", ConnectorImpl.CONTROL_PRIORITY));
            } catch (IOException e) {
                return; // send recorded it on the connection
            }
        }
    }
}
