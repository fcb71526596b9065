// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

public class CollationKey implements Comparable<CollationKey> {
    final java.text.CollationKey key;

    CollationKey(java.text.CollationKey key) {
        this.key = key;
    }

    public int compareTo(CollationKey other) {
        return key.compareTo(other.key);
    }
}
