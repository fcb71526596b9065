// Stand-in for the queue manager's channel constants (com.ibm.mq.pcf.CMQXC): the values used.
package com.ibm.mq.pcf;

public interface CMQXC {
    int MQIACH_XMIT_PROTOCOL_TYPE = 1501;
    int MQIACH_CHANNEL_TYPE = 1511;
    int MQCACH_CHANNEL_NAME = 3501;
    int MQCACH_XMIT_Q_NAME = 3505;
    int MQCACH_CONNECTION_NAME = 3506;

    int MQCHT_SENDER = 1;
    int MQCHT_SERVER = 2;
    int MQCHT_RECEIVER = 3;
    int MQCHT_REQUESTER = 4;
    int MQCHT_CLNTCONN = 6;
    int MQCHT_SVRCONN = 7;
    int MQXPT_TCP = 2;
}
