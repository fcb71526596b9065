// Stand-in for the queue manager's PCF command constants (com.ibm.mq.pcf.CMQCFC): the values used.
package com.ibm.mq.pcf;

public interface CMQCFC {
    int MQCMD_CREATE_Q = 11;
    int MQCMD_CREATE_CHANNEL = 25;

    int MQIACF_REPLACE = 1006;

    int MQRCCF_CFH_COMMAND_ERROR = 3007;
    int MQRCCF_PARM_COUNT_TOO_SMALL = 3019;
    int MQRCCF_Q_TYPE_ERROR = 3022;
    int MQRCCF_OBJECT_ALREADY_EXISTS = 4001;
    int MQRCCF_OBJECT_WRONG_TYPE = 4002;
}
