// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

import java.util.Comparator;
import java.util.Locale;

public class Collator implements Comparator<Object> {
    final java.text.Collator collator;

    Collator(java.text.Collator collator) {
        this.collator = collator;
    }

    public static Collator getInstance() {
        return new Collator(java.text.Collator.getInstance());
    }

    public static Collator getInstance(Locale locale) {
        return new Collator(java.text.Collator.getInstance(locale));
    }

    public int compare(String a, String b) {
        return collator.compare(a, b);
    }

    public int compare(Object a, Object b) {
        return collator.compare(a, b);
    }

    public CollationKey getCollationKey(String source) {
        return new CollationKey(collator.getCollationKey(source));
    }
}
