// Stand-in for ICU4J (com.ibm.icu, which the Eclipse 3.3 workbench, JFace text, forms and data
// binding import; not fetched here): hands on to java.text / java.util. Members called by those
// bundles only.
package com.ibm.icu.text;

import java.text.CharacterIterator;

public class BreakIterator {
    public static final int DONE = java.text.BreakIterator.DONE;
    final java.text.BreakIterator iterator;

    BreakIterator(java.text.BreakIterator iterator) {
        this.iterator = iterator;
    }

    public static BreakIterator getWordInstance() {
        return new BreakIterator(java.text.BreakIterator.getWordInstance());
    }

    public static BreakIterator getLineInstance() {
        return new BreakIterator(java.text.BreakIterator.getLineInstance());
    }

    public void setText(String text) {
        iterator.setText(text);
    }

    public void setText(CharacterIterator text) {
        iterator.setText(text);
    }

    public int first() {
        return iterator.first();
    }

    public int next() {
        return iterator.next();
    }

    public int following(int offset) {
        return iterator.following(offset);
    }

    public int preceding(int offset) {
        return iterator.preceding(offset);
    }

    public boolean isBoundary(int offset) {
        return iterator.isBoundary(offset);
    }
}
