package capture.lib.util.serialize;

import java.util.Map;

/**
 * Writes an object as a type byte followed by tagged fields, each a key byte, a value type byte
 * and the value, as Unserializer reads them. Value types: 0 boolean, 1 byte, 2 short, 3 int,
 * 4 long, 5 float, 6 double, 7 string, 8 bytes, 9 null, 10 map.
 */
public class Serializer {
    /**
     * Encoded size of each value type; -1 for types that carry their own length.
     */
    public static final int[] SIZES = {1, 1, 2, 4, 8, 4, 8, -1, -1, 0, -1};

    private final BinaryBuffer buffer;

    public Serializer(int bufferSize) {
        this(new BinaryBuffer(bufferSize));
    }

    public Serializer(BinaryBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Starts a new object of the given type, dropping anything written before.
     */
    public void initObjectSerialization(int objectType) {
        // The backing array is reused and earlier bytes remain in it, but they lie past writePos,
        // so copyWrittenBytes leaves them out.
        buffer.writePos(0);
        buffer.putByte((byte) objectType);
    }

    public byte[] copyWrittenBytes() {
        return buffer.copyWrittenBytes();
    }

    private void putHeader(int key, int type) {
        // The key is written as one byte, so only 0..255 fit.
        if (key < 0 || key > 255) {
            throw new IllegalArgumentException("key out of range: " + key);
        }
        buffer.putByte((byte) key);
        buffer.putByte((byte) type);
    }

    public void putBoolean(int key, boolean value) {
        putHeader(key, 0);
        buffer.putBoolean(value);
    }

    /**
     * A null value writes nothing, so reading gives the default.
     */
    public void putBoolean(int key, Boolean value) {
        // Unlike putString and putBytes, the boxed overloads write no field at all for null.
        if (value != null) {
            putBoolean(key, value.booleanValue());
        }
    }

    public void putInt(int key, int value) {
        putHeader(key, 3);
        buffer.putInt(value);
    }

    /**
     * A null value writes nothing, so reading gives the default.
     */
    public void putInt(int key, Integer value) {
        if (value != null) {
            putInt(key, value.intValue());
        }
    }

    public void putLong(int key, long value) {
        putHeader(key, 4);
        buffer.putLong(value);
    }

    public void putFloat(int key, float value) {
        putHeader(key, 5);
        buffer.putFloat(value);
    }

    public void putDouble(int key, double value) {
        putHeader(key, 6);
        buffer.putDouble(value);
    }

    public void putString(int key, String value) {
        putHeader(key, 7);
        // A null string still writes the header, followed by length -1.
        buffer.putStringOrNull(value);
    }

    public void putBytes(int key, byte[] value) {
        putHeader(key, 8);
        buffer.putSizedBytesOrNull(value);
    }

    /**
     * A map with string keys and values of the types above (Boolean, Byte, Short, Integer, Long,
     * Float, Double, String, byte[], null or Map).
     */
    public void putMap(int key, Map<?, ?> map) {
        putHeader(key, 10);
        putMapValue(map);
    }

    private void putMapValue(Map<?, ?> map) {
        // A placeholder for the total length, patched once the entries are written.
        int start = buffer.writePos();
        buffer.putInt(0);
        buffer.putInt(map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The instanceof check also rejects null keys.
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("map keys must be non-null strings: " + entry.getKey());
            }
            buffer.putStringOrNull((String) entry.getKey());
            putValue(entry.getValue());
        }
        int end = buffer.writePos();
        buffer.writePos(start);
        // The length counts the length field itself. Example: an empty map writes 4 + 4 bytes, so
        // the stored length is 8.
        buffer.putInt(end - start);
        // Moving writePos back to start and then forward again keeps the entries written above.
        buffer.writePos(end);
    }

    /**
     * Each value is a type byte followed by the value, with type numbers matching the SIZES
     * indices.
     */
    private void putValue(Object value) {
        if (value == null) {
            buffer.putByte((byte) 9);
        } else if (value instanceof Boolean) {
            buffer.putByte((byte) 0);
            buffer.putBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            buffer.putByte((byte) 1);
            buffer.putByte((Byte) value);
        } else if (value instanceof Short) {
            buffer.putByte((byte) 2);
            buffer.putShort((Short) value);
        } else if (value instanceof Integer) {
            buffer.putByte((byte) 3);
            buffer.putInt((Integer) value);
        } else if (value instanceof Long) {
            buffer.putByte((byte) 4);
            buffer.putLong((Long) value);
        } else if (value instanceof Float) {
            buffer.putByte((byte) 5);
            buffer.putFloat((Float) value);
        } else if (value instanceof Double) {
            buffer.putByte((byte) 6);
            buffer.putDouble((Double) value);
        } else if (value instanceof String) {
            buffer.putByte((byte) 7);
            buffer.putStringOrNull((String) value);
        } else if (value instanceof byte[]) {
            buffer.putByte((byte) 8);
            buffer.putSizedBytesOrNull((byte[]) value);
        } else if (value instanceof Map) {
            buffer.putByte((byte) 10);
            // A nested map gets its own length prefix, so a reader can skip it whole.
            putMapValue((Map<?, ?>) value);
        } else {
            throw new IllegalArgumentException("cannot serialize " + value.getClass().getName());
        }
    }
}
