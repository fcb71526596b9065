// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

import java.math.BigInteger;
import java.text.ParsePosition;

public class NumberFormat {
    final java.text.NumberFormat format;

    NumberFormat(java.text.NumberFormat format) {
        this.format = format;
    }

    public static NumberFormat getIntegerInstance() {
        return new NumberFormat(java.text.NumberFormat.getIntegerInstance());
    }

    public static NumberFormat getNumberInstance() {
        return new NumberFormat(java.text.NumberFormat.getNumberInstance());
    }

    public String format(long number) {
        return format.format(number);
    }

    public String format(double number) {
        return format.format(number);
    }

    public String format(BigInteger number) {
        return format.format(number);
    }

    public String format(Object number) {
        return format.format(number);
    }

    public Number parse(String text, ParsePosition pos) {
        return format.parse(text, pos);
    }
}
