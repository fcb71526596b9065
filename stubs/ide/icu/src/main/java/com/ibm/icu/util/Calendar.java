// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.util;

public class Calendar {
    final java.util.Calendar calendar;

    Calendar(java.util.Calendar calendar) {
        this.calendar = calendar;
    }

    public static Calendar getInstance() {
        return new Calendar(java.util.Calendar.getInstance());
    }

    public int get(int field) {
        return calendar.get(field);
    }
}
