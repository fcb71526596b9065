// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

/** The static format(String, Object[]) is java.text.MessageFormat's. */
public class MessageFormat extends java.text.MessageFormat {
    public MessageFormat(String pattern) {
        super(pattern);
    }
}
