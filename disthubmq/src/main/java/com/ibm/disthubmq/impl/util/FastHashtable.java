package com.ibm.disthubmq.impl.util;

import java.util.HashMap;

/** An unsynchronized table; callers lock it themselves where they share it. */
public class FastHashtable extends HashMap<Object, Object> {
}
