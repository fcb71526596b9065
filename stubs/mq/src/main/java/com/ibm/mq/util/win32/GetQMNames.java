// Stand-in for the queue manager's com.ibm.mq.util.win32.GetQMNames: lists the queue managers of the
// queue manager stand-in, which are the folders under its data directory.
package com.ibm.mq.util.win32;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetQMNames {

    /** Names of the queue managers there are, sorted; none when there is no data directory. */
    public static String[] getQMNames() {
        List<String> names = new ArrayList<String>();
        File dir = dataDirectory();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory())
                    names.add(f.getName());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Stand-in only: the data directory, from the system property mq.standin.data or else the
     * environment variable MQ_STANDIN_DATA; null when neither is set.
     */
    public static File dataDirectory() {
        String dir = System.getProperty("mq.standin.data");
        if (dir == null)
            dir = System.getenv("MQ_STANDIN_DATA");
        return dir == null ? null : new File(dir);
    }
}
