// Stand-in for the queue manager's com.ibm.mq.pcf.PCFMessageAgent: connects to a queue manager of the
// stand-in (a folder under the data directory, see GetQMNames) and carries out create commands by
// writing each object's definition into it, answering with MQ reason codes; called members only.
package com.ibm.mq.pcf;

import com.ibm.mq.MQException;
import com.ibm.mq.util.win32.GetQMNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class PCFMessageAgent {
    File qmgr;
    int waitInterval;
    int encoding;
    int characterSet;

    /** Fails with 2059 when there is no data directory, 2058 when the queue manager is not in it. */
    public void connect(String qmgrName) throws MQException {
        File dir = GetQMNames.dataDirectory();
        if (dir == null || !dir.isDirectory())
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NOT_AVAILABLE, this);
        File qm = new File(dir, qmgrName == null ? "" : qmgrName.trim());
        if (qmgrName == null || qmgrName.trim().length() == 0 || !qm.isDirectory())
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NAME_ERROR, this);
        qmgr = qm;
    }

    /**
     * The value is only stored, and nothing in this stub reads it, whereas the real agent waits
     * this many seconds for the command server's replies.
     */
    public void setWaitInterval(int seconds) {
        waitInterval = seconds;
    }

    /**
     * Stored but never used here, since this stub builds no PCF messages; the real agent encodes
     * its requests with it, as it does with the character set below.
     */
    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public void setCharacterSet(int ccsid) {
        characterSet = ccsid;
    }

    /**
     * Carries out MQCMD_CREATE_Q or MQCMD_CREATE_CHANNEL: the object's parameters are kept in
     * queues/NAME or channels/NAME of the queue manager's folder.
     */
    public void send(PCFMessage request) throws MQException, IOException {
        if (qmgr == null)
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HCONN_ERROR, this);
        int nameId, typeId;
        String folder;
        Object type;
        if (request.command == CMQCFC.MQCMD_CREATE_Q) {
            nameId = CMQC.MQCA_Q_NAME;
            typeId = CMQC.MQIA_Q_TYPE;
            folder = "queues";
            type = request.getParameterValue(typeId);
            Integer t = (Integer) type;
            if (t != null && t != CMQC.MQQT_LOCAL && t != CMQC.MQQT_MODEL && t != CMQC.MQQT_ALIAS && t != CMQC.MQQT_REMOTE)
                throw failed(CMQCFC.MQRCCF_Q_TYPE_ERROR);
        } else if (request.command == CMQCFC.MQCMD_CREATE_CHANNEL) {
            nameId = CMQXC.MQCACH_CHANNEL_NAME;
            typeId = CMQXC.MQIACH_CHANNEL_TYPE;
            folder = "channels";
            type = request.getParameterValue(typeId);
        } else
            throw failed(CMQCFC.MQRCCF_CFH_COMMAND_ERROR);
        Object name = request.getParameterValue(nameId);
        if (name == null || type == null)
            throw failed(CMQCFC.MQRCCF_PARM_COUNT_TOO_SMALL);

        File file = new File(new File(qmgr, folder), name.toString());
        Properties definition = new Properties();
        if (file.exists()) {
            if (!Integer.valueOf(1).equals(request.getParameterValue(CMQCFC.MQIACF_REPLACE)))
                throw failed(CMQCFC.MQRCCF_OBJECT_ALREADY_EXISTS);
            Properties old = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                old.load(in);
            }
            if (!type.toString().equals(old.getProperty(Integer.toString(typeId))))
                throw failed(CMQCFC.MQRCCF_OBJECT_WRONG_TYPE);
        }
        definition.setProperty(Integer.toString(typeId), type.toString());
        for (Map.Entry<Integer, Object> p : request.parameters.entrySet())
            if (p.getKey().intValue() != CMQCFC.MQIACF_REPLACE)
                definition.setProperty(p.getKey().toString(), p.getValue().toString());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            definition.store(out, null);
        }
    }

    public void disconnect() throws MQException {
        if (qmgr == null)
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HCONN_ERROR, this);
        qmgr = null;
    }

    MQException failed(int reason) {
        return new MQException(CMQC.MQCC_FAILED, reason, this);
    }
}
