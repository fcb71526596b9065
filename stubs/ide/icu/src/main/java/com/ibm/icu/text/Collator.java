// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text. Only what the jobs' paths load and
// call (the workbench sorts names with the Collator); com.ibm.icu.util is exported empty so that
// the importing bundles resolve.
package com.ibm.icu.text;

public class Collator {
    final java.text.Collator collator = java.text.Collator.getInstance();

    public static Collator getInstance() {
        return new Collator();
    }

    public int compare(String a, String b) {
        return collator.compare(a, b);
    }
}
