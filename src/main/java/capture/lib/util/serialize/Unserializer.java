/*
 * Reads keyed, typed records from a BinaryBuffer in whatever order callers ask for them, where
 * each record is a one-byte key, a one-byte type code and then the value bytes. Every getter first
 * scans forward from the current read position. Records it passes over are saved by recordOffset
 * as key, type and start-position triples in offsetMap. A later request for one of those keys
 * jumps back to it, reads it, restores the read position and drops the triple. Data must be loaded
 * with initObjectUnserialization, which also resets state, before any getter runs; a key that is
 * never found yields the caller's default.
 */
package capture.lib.util.serialize;

import capture.lib.util.ArrayUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of -Unserializer- store data and provide methods for extracting each data value by key.
 * Any type mismatches will result in RuntimeExceptions.
 */
public class Unserializer {
    /**
     * Lets getWithReader share the scan-and-lookup logic with a type-specific decoder, which
     * receives the stored type code and the buffer positioned at the start of the value.
     */
    private interface ObjectReader {
        Object readObject(int valueType, BinaryBuffer src);
    }

    private final BinaryBuffer binaryBuffer;
    /**
     * Flat array of triples (key, type, value start position), with initial room for 16 triples.
     */
    private int[] offsetMap = new int[3 * 16];
    /**
     * Number of triples in offsetMap that are in use; slots beyond 3 * offsetCount are stale.
     */
    private int offsetCount = 0;

    public Unserializer(int bufferSize) {
        this.binaryBuffer = new BinaryBuffer(bufferSize);
    }

    public Unserializer(BinaryBuffer inputBuffer) {
        this.binaryBuffer = inputBuffer;
    }

    /**
     * Called with the read position just after a record's key and type bytes; it records where the
     * value starts and moves the read position past it so scanning can continue at the next key
     * byte.
     */
    private void recordOffset(int key, int type) {
        int position = binaryBuffer.readPos();
        int readLength = Serializer.SIZES[type];
        // A negative entry in Serializer.SIZES marks a variable-length type whose size has to be
        // read from the data.
        if (readLength < 0) {
            // variable-length values carry their size in a leading int
            switch (type) {
                case 7: // string
                    readLength = binaryBuffer.getInt();
                    // A negative length is clamped to zero, so only the 4-byte length field is
                    // skipped; for example, a stored length of 5 skips 5 + 4 = 9 bytes.
                    if (readLength < 0) { readLength = 0; }
                    readLength += 4;
                    break;
                case 8: // bytes
                    readLength = binaryBuffer.getInt();
                    if (readLength < 0) { readLength = 0; }
                    readLength += 4;
                    break;
                case 10: // map, size includes its own length field
                    // No 4 is added here because the stored map length already counts its own
                    // length field, which matches the size check in doGetMap.
                    readLength = binaryBuffer.getInt();
                    break;
                default: throw new RuntimeException("bad type: " + type);
            }
        }
        // Makes room for one more triple before it is written at index offsetCount.
        offsetMap = ArrayUtil.ensureLength(offsetMap, 3 * (offsetCount + 1));
        offsetMap[3 * offsetCount    ] = key;
        offsetMap[3 * offsetCount + 1] = type;
        // The stored position is before any length prefix, so a later read from it decodes the
        // value exactly as a direct read would.
        offsetMap[3 * offsetCount + 2] = position;
        offsetCount++;
        binaryBuffer.readPos(position + readLength);
    }

    /**
     * Shifts the later triples down one slot, keeping their order, so each skipped record can be
     * served from the map at most once.
     */
    private void removeOffset(int index) {
        System.arraycopy(offsetMap, 3 * (index + 1), offsetMap, 3 * index, 3 * (offsetCount - index - 1));
        offsetCount -= 1;
    }

    private static RuntimeException makeTypeException(int expected, int found) {
        return new RuntimeException("type mismatch: expected " + expected + "; found " + found);
    }

    /**
     * Rewinds both positions and forgets every recorded offset, so the next putBytes writes from
     * the start of the buffer.
     */
    public void reset() {
        binaryBuffer.writePos(0);
        binaryBuffer.readPos(0);
        offsetCount = 0;
    }

    /**
     * Returns the first byte as an unsigned value from 0 to 255 (a 0xFF byte gives 255); that byte
     * is consumed before the first record is scanned.
     */
    public int initObjectUnserialization(byte[] data) {
        reset();
        binaryBuffer.putBytes(data);
        return binaryBuffer.getByte() & 0xff;
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        // Only triples recorded before this call are searched afterwards, because any triple
        // recorded during the scan below has already been compared with key and did not match.
        int limit = offsetCount;
        // The loop runs only while more than two bytes remain, that is, a key byte, a type byte
        // and at least one value byte.
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 0) { throw makeTypeException(0, type); }
                // A direct hit is never recorded, and the read position is left just after the
                // boolean for the next getter.
                return binaryBuffer.getBoolean();
            }
            recordOffset(dataKey, type);
        }
        // Searches from the newest recorded triple backward, so if a key occurs more than once,
        // the latest skipped copy is returned first.
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 0) { throw makeTypeException(0, type); }
                int position = binaryBuffer.readPos();
                // Jumps to the saved value, reads it, then puts the forward-scan position back so
                // later scanning is not disturbed.
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                boolean value = binaryBuffer.getBoolean();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup as getBoolean, but expects type code 3 and reads a 4-byte int.
     */
    public int getInt(int key, int defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 3) { throw makeTypeException(3, type); }
                return binaryBuffer.getInt();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 3) { throw makeTypeException(3, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                int value = binaryBuffer.getInt();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup pattern, expecting type code 4 and reading a long.
     */
    public long getLong(int key, long defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 4) { throw makeTypeException(4, type); }
                return binaryBuffer.getLong();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 4) { throw makeTypeException(4, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                long value = binaryBuffer.getLong();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup pattern, expecting type code 5 and reading a float.
     */
    public float getFloat(int key, float defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 5) { throw makeTypeException(5, type); }
                return binaryBuffer.getFloat();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 5) { throw makeTypeException(5, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                float value = binaryBuffer.getFloat();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup pattern, expecting type code 6 and reading a double.
     */
    public double getDouble(int key, double defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 6) { throw makeTypeException(6, type); }
                return binaryBuffer.getDouble();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 6) { throw makeTypeException(6, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                double value = binaryBuffer.getDouble();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup pattern for type code 7; a stored value may come back as null rather
     * than the default, because the default is used only when no record has the key.
     */
    public String getString(int key, String defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 7) { throw makeTypeException(7, type); }
                return binaryBuffer.getStringOrNull();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 7) { throw makeTypeException(7, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                String value = binaryBuffer.getStringOrNull();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same scan-then-lookup pattern for type code 8, returning the length-prefixed bytes or null
     * as getSizedBytesOrNull decides.
     */
    public byte[] getBytes(int key, byte[] defaultValue) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() > 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                if (type != 8) { throw makeTypeException(8, type); }
                return binaryBuffer.getSizedBytesOrNull();
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int type = offsetMap[3 * i + 1];
                if (type != 8) { throw makeTypeException(8, type); }
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                byte[] value = binaryBuffer.getSizedBytesOrNull();
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Generic form of the getters with the type check left to the reader; unlike the typed
     * getters, it keeps scanning while at least two bytes remain.
     */
    private Object getWithReader(int key, Object defaultValue, ObjectReader reader) {
        int limit = offsetCount;
        while (binaryBuffer.readAvailable() >= 2) {
            int dataKey = binaryBuffer.getByte() & 0xff;
            int type = binaryBuffer.getByte() & 0xff;
            if (key == dataKey) {
                return reader.readObject(type, binaryBuffer);
            }
            recordOffset(dataKey, type);
        }
        for (int i = limit-1; i >= 0; i--) {
            if (offsetMap[3 * i] == key) {
                int position = binaryBuffer.readPos();
                binaryBuffer.readPos(offsetMap[3 * i + 2]);
                Object value = reader.readObject(offsetMap[3 * i + 1], binaryBuffer);
                binaryBuffer.readPos(position);
                removeOffset(i);
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * The result is the HashMap with String keys built by doGetMap, or defaultValue if the key is
     * absent.
     */
    public Map getMap(int key, Map defaultValue) {
        return (Map)getWithReader(key, defaultValue, Unserializer::doGetMap);
    }

    /**
     * Maps each type code to its decoder; code 9 returns null without reading any value bytes, and
     * codes 1 and 2 appear only here, so they can occur as map values.
     */
    private static Object doGetObject(int valueType, BinaryBuffer src) {
        switch (valueType) {
            case 9:  return null;
            case 0:  return src.getBoolean();
            case 1:  return src.getByte();
            case 2:  return src.getShort();
            case 3:  return src.getInt();
            case 4:  return src.getLong();
            case 5:  return src.getFloat();
            case 6:  return src.getDouble();
            case 7:  return src.getStringOrNull();
            case 8:  return src.getSizedBytesOrNull();
            case 10: return doGetMap(valueType, src);
        }
        throw new RuntimeException("unrecognized value type: " + valueType);
    }

    /**
     * A map is laid out as an int total length counted from the start of that int, an int entry
     * count, and then entries of a string key followed by a type byte and a value.
     */
    private static Map<String, ?> doGetMap(int valueType, BinaryBuffer src) {
        if (valueType != 10) {
            throw makeTypeException(10, valueType);
        }
        int position = src.readPos();
        int length   = src.getInt();
        int entries  = src.getInt();
        HashMap<String, Object> map = new HashMap<>();
        // A zero or negative entry count builds an empty map; an empty map written correctly has a
        // length of 8, covering the two ints.
        for (int i = 0; i < entries; i++) {
            String key = src.getStringOrNull();
            if (key == null) { throw new RuntimeException("non-null key string expected"); }
            // Each value is read with its own type byte, so maps can nest to any depth.
            map.put(key, doGetObject(src));
        }
        // Checks that the bytes consumed match the declared length, which catches a length field
        // that disagrees with the entries actually read.
        if (src.readPos() - position != length) {
            throw new RuntimeException("bad size while reading map");
        }
        return map;
    }

    /**
     * Reads the unsigned type byte that precedes each map value and then decodes that value.
     */
    private static Object doGetObject(BinaryBuffer src) {
        int valueType = src.getByte() & 0xff;
        return doGetObject(valueType, src);
    }

}
