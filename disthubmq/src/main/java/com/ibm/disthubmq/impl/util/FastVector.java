package com.ibm.disthubmq.impl.util;

import java.util.Arrays;
import java.util.Enumeration;

/** An unsynchronized vector whose count and array callers may read directly. */
public class FastVector {

    public int m_count;
    public Object[] m_data = new Object[8];

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public void addElement(Object o) {
        if (m_count == m_data.length) m_data = Arrays.copyOf(m_data, m_count * 2);
        m_data[m_count++] = o;
    }

    public int indexOf(Object o) {
        for (int i = 0; i < m_count; i++) {
            if (o == null ? m_data[i] == null : o.equals(m_data[i])) return i;
        }
        return -1;
    }

    public void removeElementAt(int i) {
        System.arraycopy(m_data, i + 1, m_data, i, m_count - i - 1);
        m_data[--m_count] = null;
    }

    public int size() {
        return m_count;
    }

    public Enumeration elements() {
        return java.util.Collections.enumeration(Arrays.asList(toArray()));
    }

    public Object[] toArray() {
        return Arrays.copyOf(m_data, m_count);
    }
}
