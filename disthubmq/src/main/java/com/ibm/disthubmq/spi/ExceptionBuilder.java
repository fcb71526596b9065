package com.ibm.disthubmq.spi;

import java.util.Arrays;

/** Builds the reason string of an exception from a reason id and its inserts. */
public class ExceptionBuilder {

    private static ClientTranslate translator;

    public static boolean isTranslatorSet() {
        return translator != null;
    }

    public static void setTranslator(ClientTranslate t) {
        translator = t;
    }

    /** Hands the id and inserts to the translator; without one, gives them as they are. */
    public static String buildReasonString(int id, Object[] inserts) {
        ClientTranslate t = translator;
        if (t != null) return t.translate(id, inserts);
        return inserts == null ? String.valueOf(id) : id + " " + Arrays.asList(inserts);
    }
}
