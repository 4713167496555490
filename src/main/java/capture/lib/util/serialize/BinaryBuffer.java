/*
 * Lays values out back to back in one byte array: reads consume from readPos toward writePos, so
 * values come back in the order they were written. Every read goes through take, which checks
 * bounds, and every write through ensureWritable, which grows the array. Moving writePos back, as
 * Serializer does to patch a map's length, also pulls readPos back so it never passes writePos.
 */
package capture.lib.util.serialize;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer with separate read and write positions; numbers are big-endian. Reads may
 * not pass the write position. Strings and byte arrays are stored as an int length (-1 for null)
 * followed by the bytes (UTF-8 for strings).
 */
public class BinaryBuffer {
    private byte[] data;
    private int readPos;
    private int writePos;

    public BinaryBuffer(int capacity) {
        // A capacity of 0 is allowed, because the first write grows the array to at least 16
        // bytes.
        this.data = new byte[capacity];
    }

    /**
     * Wraps the array; both positions start at 0.
     */
    public BinaryBuffer(byte[] data) {
        // The caller's array is used without copying, and writePos starts at 0, so nothing can be
        // read until writePos(n) marks n bytes as valid.
        this.data = data;
    }

    /**
     * The backing array, which may be longer than what was written.
     */
    public byte[] buffer() {
        return data;
    }

    public byte[] copyWrittenBytes() {
        // The copy holds bytes 0 to writePos, including bytes already read.
        return Arrays.copyOf(data, writePos);
    }

    public int readPos() {
        return readPos;
    }

    public void readPos(int position) {
        // readPos may equal writePos, which means nothing is left to read, but it may not go past
        // it.
        if (position < 0 || position > writePos) {
            throw new IndexOutOfBoundsException("read position " + position + " outside 0.." + writePos);
        }
        readPos = position;
    }

    public int writePos() {
        return writePos;
    }

    public void writePos(int position) {
        if (position < 0 || position > data.length) {
            throw new IndexOutOfBoundsException("write position " + position + " outside 0.." + data.length);
        }
        writePos = position;
        // Keeps readPos at or below writePos after writePos is moved back.
        if (readPos > writePos) {
            readPos = writePos;
        }
    }

    public int readAvailable() {
        return writePos - readPos;
    }

    private void ensureWritable(int count) {
        // The new size is the largest of the needed size, twice the old length, and 16; for
        // example, length 10, writePos 8 and count 5 give max(13, 20) = 20.
        if (writePos + count > data.length) {
            data = Arrays.copyOf(data, Math.max(writePos + count, Math.max(16, data.length * 2)));
        }
    }

    private int take(int count) {
        // The check comes before readPos moves, so a failed read leaves the position unchanged.
        if (readAvailable() < count) {
            throw new IndexOutOfBoundsException("reading " + count + " bytes with " + readAvailable() + " available");
        }
        int position = readPos;
        readPos += count;
        return position;
    }

    public void putByte(byte value) {
        ensureWritable(1);
        data[writePos++] = value;
    }

    /**
     * Appends the bytes as they are, without a length.
     */
    public void putBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writePos, bytes.length);
        writePos += bytes.length;
    }

    public void putBoolean(boolean value) {
        putByte((byte) (value ? 1 : 0));
    }

    public void putShort(short value) {
        ensureWritable(2);
        // High byte first: 0x1234 is stored as 0x12 then 0x34.
        data[writePos++] = (byte) (value >> 8);
        data[writePos++] = (byte) value;
    }

    public void putInt(int value) {
        ensureWritable(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            data[writePos++] = (byte) (value >> shift);
        }
    }

    public void putLong(long value) {
        ensureWritable(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            data[writePos++] = (byte) (value >> shift);
        }
    }

    public void putFloat(float value) {
        putInt(Float.floatToIntBits(value));
    }

    public void putDouble(double value) {
        putLong(Double.doubleToLongBits(value));
    }

    public void putSizedBytesOrNull(byte[] bytes) {
        if (bytes == null) {
            putInt(-1);
        } else {
            putInt(bytes.length);
            putBytes(bytes);
        }
    }

    public void putStringOrNull(String value) {
        putSizedBytesOrNull(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public byte getByte() {
        return data[take(1)];
    }

    public boolean getBoolean() {
        return getByte() != 0;
    }

    public short getShort() {
        int p = take(2);
        // The & 0xff masks stop sign extension: bytes 0xFF and 0x80 give 0xFF80, and the cast
        // turns that into -128.
        return (short) (((data[p] & 0xff) << 8) | (data[p + 1] & 0xff));
    }

    public int getInt() {
        int p = take(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each step moves the earlier bytes up by 8 bits; without the mask, a negative byte
            // would set every upper bit.
            value = (value << 8) | (data[p + i] & 0xff);
        }
        return value;
    }

    public long getLong() {
        int p = take(8);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[p + i] & 0xff);
        }
        return value;
    }

    public float getFloat() {
        return Float.intBitsToFloat(getInt());
    }

    public double getDouble() {
        return Double.longBitsToDouble(getLong());
    }

    public byte[] getSizedBytesOrNull() {
        int length = getInt();
        // Any negative length reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        // take checks the stored length against the bytes available, so a corrupt, oversized
        // length throws instead of reading past the written data.
        int p = take(length);
        return Arrays.copyOfRange(data, p, p + length);
    }

    public String getStringOrNull() {
        byte[] bytes = getSizedBytesOrNull();
        // Null and the empty string stay distinct, stored with lengths -1 and 0.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
