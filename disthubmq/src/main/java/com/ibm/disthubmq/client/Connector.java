package com.ibm.disthubmq.client;

/** A connection to a broker (ConnectorImpl): topics, subscriptions, delivery and publishing. */
public interface Connector {
}
