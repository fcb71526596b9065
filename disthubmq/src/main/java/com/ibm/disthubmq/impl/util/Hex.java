package com.ibm.disthubmq.impl.util;

/** Hex text of bytes, for debug output. */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toString(byte[] b) {
        if (b == null) return "null";
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            c[2 * i] = DIGITS[(b[i] >> 4) & 15];
            c[2 * i + 1] = DIGITS[b[i] & 15];
        }
        return new String(c);
    }
}
