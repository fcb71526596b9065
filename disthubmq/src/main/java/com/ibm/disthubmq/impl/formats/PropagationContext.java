package com.ibm.disthubmq.impl.formats;

import java.util.HashSet;
import java.util.Set;

/** One peer's side of schema propagation: the peer's release and the schemas it has been given. */
public class PropagationContext {

    /** The peer's release, e.g. 0x00010002 for 1.2. */
    protected int releaseVersion;

    /** Ids of the schemas already given to the peer; guarded by itself. */
    final Set<Short> given = new HashSet<Short>();
}
