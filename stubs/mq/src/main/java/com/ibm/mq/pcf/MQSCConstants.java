// Stand-in for the queue manager's com.ibm.mq.pcf.MQSCConstants: maps the MQSC attribute names that
// sample definitions use to PCF parameters; called members only.
package com.ibm.mq.pcf;

import java.util.Locale;

public class MQSCConstants {

    /**
     * Maps an MQSC keyword and its value to a typed PCF parameter. Named values (qtype, chltype,
     * defpsist, usage, trptype) may also be given as numbers. An unknown keyword or value throws
     * IllegalArgumentException.
     */
    public static PCFParameter createPCFParameter(String name, String value) {
        String key = name.toLowerCase(Locale.ROOT);
        String v = value == null ? null : value.trim().toLowerCase(Locale.ROOT);
        switch (key) {
            case "descr": return new PCFParameter(CMQC.MQCA_Q_DESC, value);
            case "conname": return new PCFParameter(CMQXC.MQCACH_CONNECTION_NAME, value);
            case "xmitq": return new PCFParameter(CMQXC.MQCACH_XMIT_Q_NAME, value);
            case "maxdepth": return new PCFParameter(CMQC.MQIA_MAX_Q_DEPTH, Integer.valueOf(Integer.parseInt(v)));
            case "qtype": return new PCFParameter(CMQC.MQIA_Q_TYPE, named(v, new String[] {"qlocal", "local", "qmodel", "model", "qalias", "alias", "qremote", "remote"},
                    new int[] {CMQC.MQQT_LOCAL, CMQC.MQQT_LOCAL, CMQC.MQQT_MODEL, CMQC.MQQT_MODEL, CMQC.MQQT_ALIAS, CMQC.MQQT_ALIAS, CMQC.MQQT_REMOTE, CMQC.MQQT_REMOTE}));
            case "defpsist": return new PCFParameter(CMQC.MQIA_DEF_PERSISTENCE, named(v, new String[] {"yes", "no"},
                    new int[] {CMQC.MQPER_PERSISTENT, CMQC.MQPER_NOT_PERSISTENT}));
            case "usage": return new PCFParameter(CMQC.MQIA_USAGE, named(v, new String[] {"normal", "xmitq"},
                    new int[] {CMQC.MQUS_NORMAL, CMQC.MQUS_TRANSMISSION}));
            case "chltype": return new PCFParameter(CMQXC.MQIACH_CHANNEL_TYPE, named(v, new String[] {"sdr", "svr", "rcvr", "rqstr", "clntconn", "svrconn"},
                    new int[] {CMQXC.MQCHT_SENDER, CMQXC.MQCHT_SERVER, CMQXC.MQCHT_RECEIVER, CMQXC.MQCHT_REQUESTER, CMQXC.MQCHT_CLNTCONN, CMQXC.MQCHT_SVRCONN}));
            case "trptype": return new PCFParameter(CMQXC.MQIACH_XMIT_PROTOCOL_TYPE, named(v, new String[] {"tcp"}, new int[] {CMQXC.MQXPT_TCP}));
            default: throw new IllegalArgumentException("Unknown MQSC attribute: " + name);
        }
    }

    /** The value of a named constant, or the number given. */
    static Integer named(String value, String[] names, int[] values) {
        if (value == null)
            throw new IllegalArgumentException("Missing value");
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(value))
                return Integer.valueOf(values[i]);
        try {
            return Integer.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown value: " + value);
        }
    }
}
