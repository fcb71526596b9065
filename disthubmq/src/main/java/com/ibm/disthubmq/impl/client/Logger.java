package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.spi.LogRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
   The client's log. Records are a numeric id, a source and inserts. Between start() and
   connect() they are held; connect() hands them and every later one to ClientServices.logRecorder.
   Without a recorder they are printed on System.err (id and inserts as they are).
 */
public class Logger {

    private static List pending;        // records held between start and connect
    private static LogRecorder recorder; // set by connect

    public static synchronized void start() {
        if (pending == null) pending = new ArrayList();
    }

    /** Attaches the log to ClientServices.logRecorder and hands it the held records. */
    public static synchronized void connect() {
        LogRecorder r = ClientServices.logRecorder;
        if (r == null) throw new IllegalStateException("no log recorder");
        recorder = r;
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                Object[] rec = (Object[]) pending.get(i);
                r.log(((Long) rec[0]).longValue(), (String) rec[1], (Object[]) rec[2]);
            }
            pending = null;
        }
    }

    /** Every record is kept: by the recorder, held for it, or printed. */
    public static boolean logIt(long id) {
        return true;
    }

    public static synchronized void log(long id, String source, Object[] inserts) {
        if (recorder != null && recorder == ClientServices.logRecorder)
            recorder.log(id, source, inserts);
        else if (pending != null && ClientServices.logRecorder != null)
            pending.add(new Object[] {Long.valueOf(id), source, inserts});
        else
            System.err.println(source + " " + id + (inserts == null ? "" : " " + Arrays.asList(inserts)));
    }
}
