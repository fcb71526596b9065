package com.ibm.disthubmq.client;

/**
 * A set of fields addressed by int ids: a whole message or one row of a table. Each id holds one kind of value;
 * choices are int-valued fields that select a variant. An absent field reads as its kind's default (null, 0,
 * false) and is not present.
 */
public interface MessageBodyHandle {

    boolean isPresent(int id);

    void setByteArray(int id, byte[] value);

    byte[] getByteArray(int id);

    void setBoolean(int id, boolean value);

    boolean getBoolean(int id);

    void setByte(int id, byte value);

    byte getByte(int id);

    void setInt(int id, int value);

    int getInt(int id);

    void setLong(int id, long value);

    long getLong(int id);

    void setString(int id, String value);

    String getString(int id);

    void setChoice(int id, int value);

    int getChoice(int id);

    /** Rows must come from newTableRow; null is a present but empty-valued table. */
    void setTable(int id, MessageBodyHandle[] rows);

    MessageBodyHandle[] getTable(int id);

    /** A new empty row for the table id (not yet part of it: see setTable). */
    MessageBodyHandle newTableRow(int id);
}
