/*
 * Stand-in for the database server's driver (com.selberix.jdbc), which cannot be had here:
 * reads a list in the encoding that CacheListBuilder describes. Numbers read back as the
 * wrapper types (null for a null element), except getByte().
 */
package com.selberix.jdbc;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

public class CacheListReader {
    private final byte[] data;
    private final int end;
    private final Charset charset;
    int pos;

    public CacheListReader(byte[] bytes, int length, String charset) {
        data = bytes;
        end = length;
        this.charset = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }

    /** Reads the builder's unread part and leaves the builder read to its end. */
    public CacheListReader(CacheListBuilder builder) {
        this(Arrays.copyOfRange(builder.buf, builder.readPos, builder.length),
                builder.length - builder.readPos, null);
        builder.readPos = builder.length;
    }

    private int readInt(int at) {
        return ((data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16)
                | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
    }

    /** The next element: null, String, Long, Double or byte[]. */
    public Object read() {
        if (pos >= end)
            throw new IllegalStateException("Read past the end of the list.");
        byte tag = data[pos++];
        if (tag == CacheListBuilder.NULL)
            return null;
        if (tag == CacheListBuilder.INTEGER || tag == CacheListBuilder.DOUBLE) {
            long bits = 0;
            for (int i = 0; i < 8; i++)
                bits = (bits << 8) | (data[pos++] & 0xff);
            return tag == CacheListBuilder.INTEGER ? (Object) bits : (Object) Double.longBitsToDouble(bits);
        }
        int len = readInt(pos);
        pos += 4 + len;
        byte[] bytes = Arrays.copyOfRange(data, pos - len, pos);
        return tag == CacheListBuilder.STRING ? new String(bytes, charset) : bytes;
    }

    private Number number() throws SQLException {
        Object value = read();
        try {
            if (value == null || value instanceof Number)
                return (Number) value;
            String text = value instanceof String ? (String) value : new String((byte[]) value, charset);
            return new BigDecimal(text.trim());
        } catch (NumberFormatException ex) {
            throw new SQLException("Not a number: " + value);
        }
    }

    public String getString() throws SQLException {
        Object value = read();
        return value instanceof byte[] ? new String((byte[]) value, charset)
                : value == null ? null : value.toString();
    }

    public Integer getInt() throws SQLException {
        Number n = number();
        return n == null ? null : n.intValue();
    }

    public Long getLong() throws SQLException {
        Number n = number();
        return n == null ? null : n.longValue();
    }

    public Short getShort() throws SQLException {
        Number n = number();
        return n == null ? null : n.shortValue();
    }

    public Float getFloat() throws SQLException {
        Number n = number();
        return n == null ? null : n.floatValue();
    }

    public Double getDouble() throws SQLException {
        Number n = number();
        return n == null ? null : n.doubleValue();
    }

    public Boolean getBoolean() throws SQLException {
        Number n = number();
        return n == null ? null : n.longValue() != 0;
    }

    /** 0 for a null element. */
    public byte getByte() throws SQLException {
        Number n = number();
        return n == null ? 0 : n.byteValue();
    }

    public Date getDate() throws SQLException {
        String s = getString();
        return s == null ? null : Date.valueOf(s);
    }

    public Time getTime() throws SQLException {
        String s = getString();
        return s == null ? null : Time.valueOf(s);
    }

    public Timestamp getTimestamp() throws SQLException {
        String s = getString();
        return s == null ? null : Timestamp.valueOf(s);
    }

    public java.util.Date getUtilDate() throws SQLException {
        Timestamp t = getTimestamp();
        return t == null ? null : new java.util.Date(t.getTime());
    }

    public BigDecimal getBigDecimal() throws SQLException {
        String s = getString();
        return s == null ? null : new BigDecimal(s);
    }

    /** The next element's bytes; null for a null element. */
    public byte[] getBytesXEP() {
        Object value = read();
        if (value == null || value instanceof byte[])
            return (byte[]) value;
        return value.toString().getBytes(charset);
    }

    public byte[] getBytes(int start) throws SQLException {
        byte[] bytes = getBytesXEP();
        return bytes == null ? null : Arrays.copyOfRange(bytes, start, bytes.length);
    }

    /** The next element read as a nested list; null for a null element. */
    public CacheListReader getInnerList() throws SQLException {
        byte[] bytes = getBytesXEP();
        return bytes == null ? null : new CacheListReader(bytes, bytes.length, charset.name());
    }

    public void next() throws SQLException {
        read();
    }

    public boolean isEnd() {
        return pos >= end;
    }

    /** Number of elements left. */
    public int count() {
        int saved = pos, n = 0;
        while (!isEnd()) {
            read();
            n++;
        }
        pos = saved;
        return n;
    }

    public int getLength() {
        return end;
    }

    private interface Getter<T> {
        T get() throws SQLException;
    }

    /** Fills the array with the elements left. */
    private <T> T[] fill(T[] array, Getter<T> getter) throws SQLException {
        for (int i = 0; i < array.length; i++)
            array[i] = getter.get();
        return array;
    }

    public String[] getStringArray() throws SQLException {
        return fill(new String[count()], this::getString);
    }

    public Integer[] getIntWArray() throws SQLException {
        return fill(new Integer[count()], this::getInt);
    }

    public Long[] getLongWArray() throws SQLException {
        return fill(new Long[count()], this::getLong);
    }

    public Short[] getShortWArray() throws SQLException {
        return fill(new Short[count()], this::getShort);
    }

    public Double[] getDoubleWArray() throws SQLException {
        return fill(new Double[count()], this::getDouble);
    }

    public Float[] getFloatWArray() throws SQLException {
        return fill(new Float[count()], this::getFloat);
    }

    public Boolean[] getBooleanWArray() throws SQLException {
        return fill(new Boolean[count()], this::getBoolean);
    }

    public Byte[] getByteWArray() throws SQLException {
        return fill(new Byte[count()], () -> {
            Short s = getShort();
            return s == null ? null : s.byteValue();
        });
    }

    public Character[] getCharWArray() throws SQLException {
        return fill(new Character[count()], () -> {
            Integer i = getInt();
            return i == null ? null : (char) i.intValue();
        });
    }

    public Date[] getDateArray() throws SQLException {
        return fill(new Date[count()], this::getDate);
    }

    public Time[] getTimeArray() throws SQLException {
        return fill(new Time[count()], this::getTime);
    }

    public Timestamp[] getTimestampArray() throws SQLException {
        return fill(new Timestamp[count()], this::getTimestamp);
    }

    public java.util.Date[] getUtilDateArray() throws SQLException {
        return fill(new java.util.Date[count()], this::getUtilDate);
    }

    public BigDecimal[] getBigDecimalArray() throws SQLException {
        return fill(new BigDecimal[count()], this::getBigDecimal);
    }

    /** The boxed values as an array of the primitive type. */
    private static Object unbox(Object[] boxed, Class type) {
        Object array = java.lang.reflect.Array.newInstance(type, boxed.length);
        for (int i = 0; i < boxed.length; i++)
            java.lang.reflect.Array.set(array, i, boxed[i]);
        return array;
    }

    public int[] getIntArray() throws SQLException {
        return (int[]) unbox(getIntWArray(), int.class);
    }

    public long[] getLongArray() throws SQLException {
        return (long[]) unbox(getLongWArray(), long.class);
    }

    public short[] getShortArray() throws SQLException {
        return (short[]) unbox(getShortWArray(), short.class);
    }

    public double[] getDoubleArray() throws SQLException {
        return (double[]) unbox(getDoubleWArray(), double.class);
    }

    public float[] getFloatArray() throws SQLException {
        return (float[]) unbox(getFloatWArray(), float.class);
    }

    public boolean[] getBooleanArray() throws SQLException {
        return (boolean[]) unbox(getBooleanWArray(), boolean.class);
    }
}
