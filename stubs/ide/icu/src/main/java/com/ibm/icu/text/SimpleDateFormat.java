// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

public class SimpleDateFormat extends DateFormat {
    public SimpleDateFormat(String pattern) {
        super(new java.text.SimpleDateFormat(pattern));
    }
}
