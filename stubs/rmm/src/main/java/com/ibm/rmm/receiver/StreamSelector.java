// Stand-in for the reliable multicast receiving library (com.ibm.rmm.receiver), which can't be had:
// decides which announced streams a stream set joins.
package com.ibm.rmm.receiver;

import java.net.InetAddress;

/** Asked for each announced stream not yet joined; true joins it. */
public interface StreamSelector {

    boolean acceptStream(byte[] announcement, int len, long streamId, InetAddress source, int port);
}
