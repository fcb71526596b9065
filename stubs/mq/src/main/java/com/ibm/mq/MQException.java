// Stand-in for the queue manager's com.ibm.mq.MQException (the real client library can't be had);
// called members only.
package com.ibm.mq;

/**
 * A failed queue manager call: completion code and reason code as the queue manager gives them.
 */
public class MQException extends Exception {
    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode);
        this.reasonCode = reasonCode;
    }
}
