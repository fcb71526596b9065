package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Listener;
import com.ibm.disthubmq.client.SubscriptionListener;
import com.ibm.disthubmq.spi.ExceptionBuilder;

import java.util.Iterator;
import java.util.LinkedList;

/**
   The delivery thread of a connection: hands the queued messages to the listener in the order
   they were queued. A null entry tells the listener that the connection dropped. Gaps and
   silences go to a SubscriptionListener's onEvent. Delivering an event of a durable subscription
   moves its delivered clock and makes it the subscription's latest event (checkpoint position).
 */
class Dispatcher implements Runnable {

    private static final DebugObject debug = new DebugObject("Dispatcher");

    SubscriptionListener sublistener;
    private final Listener listener;
    private final ConnectorImpl conn;
    private final LinkedList queue = new LinkedList();
    private boolean shut;

    Dispatcher(SubscriptionListener sublistener, ConnectorImpl conn) {
        this((Listener) sublistener, conn);
        this.sublistener = sublistener;
    }

    Dispatcher(Listener listener, ConnectorImpl conn) {
        this.listener = listener;
        this.conn = conn;
    }

    /** Queues a message; null = the connection dropped. Ignored after shutdown. */
    synchronized void enqueue(MessageImpl msg) {
        if (shut) return;
        queue.addLast(msg);
        notifyAll();
    }

    /** Drops the queued messages of a removed subscription. */
    synchronized void purgeQ(SubscriptionInfo subInfo) {
        for (Iterator it = queue.iterator(); it.hasNext(); ) {
            MessageImpl m = (MessageImpl) it.next();
            if (m != null && m.subInfo == subInfo) it.remove();
        }
    }

    /** Takes no more messages; the thread ends once the queued ones are delivered. */
    synchronized void shutdown() {
        shut = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            MessageImpl msg;
            synchronized (this) {
                while (queue.isEmpty() && !shut) {
                    try {
                        wait();
                    } catch (InterruptedException ignore) {
                    }
                }
                if (queue.isEmpty()) return;
                msg = (MessageImpl) queue.removeFirst();
            }
            try {
                deliver(msg);
            } catch (RuntimeException e) {
                // a failing listener does not stop delivery to it
                if (debug.debugIt(16)) debug.debug(-153415734321212L, "run", e);
            }
        }
    }

    private void deliver(MessageImpl msg) {
        if (msg == null) {
            MinimalIOException e = new MinimalIOException(ConnectorImpl.ERROR_CONNECTION_DROPPED,
                ExceptionBuilder.buildReasonString(-46578067, null));
            e.initCause(conn.getException());
            listener.exception(e);
            return;
        }
        SubscriptionInfo s = msg.subInfo;
        if (s != null && s.subMode == 4) {
            synchronized (s) {
                if (!s.active) return; // removed after it was queued
                long pub = msg.publisher();
                if (pub != 0) s.Delivered.set(Long.valueOf(pub), msg.tick());
                s.latest = msg;
            }
        }
        if ((msg.gapMsg || msg.silenceMsg) && sublistener != null) sublistener.onEvent(msg);
        else if (!msg.gapMsg && !msg.silenceMsg) listener.onMessage(msg);
    }
}
