package com.ibm.disthubmq.client;

/**
   The listener of a durable connection. Messages come to onMessage (each also an Event of its
   subscription, usable as a checkpoint position); gap and silence signals come to onEvent.
 */
public interface SubscriptionListener extends Listener {

    void onEvent(Event event);
}
