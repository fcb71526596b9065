// Stand-in for the queue manager's constants (com.ibm.mq.pcf.CMQC): the values used, as MQ defines them.
package com.ibm.mq.pcf;

public interface CMQC {
    int MQCC_FAILED = 2;

    int MQRC_HCONN_ERROR = 2018;
    int MQRC_Q_MGR_NAME_ERROR = 2058;
    int MQRC_Q_MGR_NOT_AVAILABLE = 2059;

    int MQCA_Q_DESC = 2013;
    int MQCA_Q_NAME = 2016;
    int MQIA_DEF_PERSISTENCE = 5;
    int MQIA_USAGE = 12;
    int MQIA_MAX_Q_DEPTH = 15;
    int MQIA_Q_TYPE = 20;

    int MQQT_LOCAL = 1;
    int MQQT_MODEL = 2;
    int MQQT_ALIAS = 3;
    int MQQT_REMOTE = 6;
    int MQPER_NOT_PERSISTENT = 0;
    int MQPER_PERSISTENT = 1;
    int MQUS_NORMAL = 0;
    int MQUS_TRANSMISSION = 1;
}
