/*
 * Stand-in for the database server's driver (com.selberix.jdbc), which cannot be had here:
 * builds an encoded list. The encoding is this stand-in's own: each element is a tag byte,
 * then 0 null; 1 string (4-byte length, UTF-8 bytes); 2 integer (8 bytes); 3 double (8 bytes);
 * 4 byte string (4-byte length, bytes). Nested lists and arrays are byte strings. Numbers are
 * big-endian.
 */
package com.selberix.jdbc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class CacheListBuilder {
    static final byte NULL = 0, STRING = 1, INTEGER = 2, DOUBLE = 3, BYTES = 4;

    byte[] buf = new byte[64];
    int length;
    int readPos;

    private void ensure(int more) {
        if (length + more > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + more));
    }

    private void putInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8)
            buf[length++] = (byte) (value >> shift);
    }

    private void put(byte tag, long value) {
        ensure(9);
        buf[length++] = tag;
        for (int shift = 56; shift >= 0; shift -= 8)
            buf[length++] = (byte) (value >> shift);
    }

    private void put(byte tag, byte[] bytes, int len) {
        ensure(1);
        buf[length++] = tag;
        putInt(len);
        ensure(len);
        System.arraycopy(bytes, 0, buf, length, len);
        length += len;
    }

    public void set(String value) throws SQLException {
        if (value == null)
            setNull();
        else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            put(STRING, bytes, bytes.length);
        }
    }

    public void set(int value) throws SQLException {
        put(INTEGER, value);
    }

    public void set(long value) throws SQLException {
        put(INTEGER, value);
    }

    public void set(double value) throws SQLException {
        put(DOUBLE, Double.doubleToLongBits(value));
    }

    /** A float keeps its decimal value: 0.1f is written as the double 0.1, not as 0.1f widened. */
    public void set(float value) throws SQLException {
        set(Double.parseDouble(Float.toString(value)));
    }

    public void set(boolean value) throws SQLException {
        put(INTEGER, value ? 1 : 0);
    }

    public void set(byte[] value) throws SQLException {
        if (value == null)
            setNull();
        else
            put(BYTES, value, value.length);
    }

    /** Writes the other list as one byte-string element. */
    public void set(CacheListBuilder list) {
        put(BYTES, list.buf, list.length);
    }

    /** Writes the elements of any array (of objects or primitives) as one nested list. */
    private void setArray(Object array) throws SQLException {
        if (array == null) {
            setNull();
            return;
        }
        CacheListBuilder nested = new CacheListBuilder();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++)
            nested.setObject(java.lang.reflect.Array.get(array, i));
        set(nested);
    }

    public void set(Object[] value) throws SQLException {
        setArray(value);
    }

    public void set(int[] value) throws SQLException {
        setArray(value);
    }

    public void set(long[] value) throws SQLException {
        setArray(value);
    }

    public void set(short[] value) throws SQLException {
        setArray(value);
    }

    public void set(double[] value) throws SQLException {
        setArray(value);
    }

    public void set(float[] value) throws SQLException {
        setArray(value);
    }

    public void set(boolean[] value) throws SQLException {
        setArray(value);
    }

    public void setNull() {
        ensure(1);
        buf[length++] = NULL;
    }

    /**
     * Integers (and Character, Boolean as 1/0) as integers, Float and Double as doubles, byte[]
     * and lists as byte strings, dates, times and BigDecimal as their text.
     */
    public void setObject(Object value) throws SQLException {
        if (value == null)
            setNull();
        else if (value instanceof String)
            set((String) value);
        else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte)
            set(((Number) value).longValue());
        else if (value instanceof Float || value instanceof Double)
            set(((Number) value).doubleValue());
        else if (value instanceof Boolean)
            set(((Boolean) value).booleanValue());
        else if (value instanceof Character)
            set((int) (Character) value);
        else if (value instanceof byte[])
            set((byte[]) value);
        else if (value instanceof CacheListBuilder)
            set((CacheListBuilder) value);
        else if (value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof Timestamp || value instanceof BigDecimal)
            set(value.toString());
        else if (value instanceof java.util.Date)
            set(new Timestamp(((java.util.Date) value).getTime()).toString());
        else
            throw new SQLException("Unsupported list element type: " + value.getClass().getName());
    }

    public int getLength() {
        return length;
    }

    /** A copy of the list's bytes. */
    public byte[] getData() {
        return Arrays.copyOf(buf, length);
    }

    public void clearList() {
        length = 0;
        readPos = 0;
    }

    /** Appends raw list bytes (elements already encoded). */
    public void append(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, buf, length, data.length);
        length += data.length;
    }

    public void copyData(byte[] target, int offset) {
        System.arraycopy(buf, 0, target, offset, length);
    }

    public boolean atEnd() {
        return readPos >= length;
    }

    /** Reads the next element as bytes. */
    public byte[] getBytes() {
        CacheListReader reader = new CacheListReader(buf, length, null);
        reader.pos = readPos;
        byte[] bytes = reader.getBytesXEP();
        readPos = reader.pos;
        return bytes;
    }
}
