/*
 * Checks that Serializer and Unserializer round-trip keyed fields. initObjectSerialization sets an
 * object type, each put writes a value under an integer key, and copyWrittenBytes gives the bytes
 * that initObjectUnserialization reads back, returning that type. Fields can then be fetched by
 * key in any order, with nulls, nested maps and a type mismatch covered.
 */
package capture.lib.util.serialize;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SerializerTest {

    @Test
    public void fieldsReadBackInAnyOrder() {
        Serializer s = new Serializer(8);
        // 42 is the object type later returned by initObjectUnserialization.
        s.initObjectSerialization(42);
        s.putInt(1, -7);
        s.putLong(2, 1L << 40);
        // Non-ASCII text checks that the string encoding round-trips.
        s.putString(3, "h\u00e9j");
        s.putString(4, null);
        s.putDouble(5, 2.5);
        s.putBoolean(6, true);
        s.putBytes(7, new byte[]{1, 2, 3});
        // A null Integer under key 8 reads back as the default, -1.
        s.putInt(8, (Integer) null);
        s.putFloat(9, 0.5f);
        byte[] data = s.copyWrittenBytes();

        Unserializer u = new Unserializer(4);
        assertEquals(42, u.initObjectUnserialization(data));
        // reading a later key first skips the earlier ones, which are then found again
        assertEquals(0.5f, u.getFloat(9, 0f), 0f);
        assertArrayEquals(new byte[]{1, 2, 3}, u.getBytes(7, null));
        assertEquals(-7, u.getInt(1, 0));
        assertEquals(1L << 40, u.getLong(2, 0));
        assertEquals("h\u00e9j", u.getString(3, "default"));
        // A stored null string is returned instead of the default.
        assertNull(u.getString(4, "default"));
        assertEquals(2.5, u.getDouble(5, 0), 0);
        assertEquals(true, u.getBoolean(6, false));
        assertEquals(-1, u.getInt(8, -1));
    }

    @Test
    public void mapsRoundTripWithNesting() {
        Map<String, Object> inner = new HashMap<>();
        // The inner map holds a null and a Byte, so these value types must survive nesting.
        inner.put("n", null);
        inner.put("b", (byte) 3);
        Map<String, Object> map = new HashMap<>();
        map.put("s", "text");
        map.put("l", 5L);
        map.put("i", 6);
        map.put("inner", inner);

        Serializer s = new Serializer(16);
        s.initObjectSerialization(1);
        s.putMap(1, map);
        // Written after the map, so reading key 2 first requires skipping the whole nested map.
        s.putInt(2, 99);

        Unserializer u = new Unserializer(16);
        u.initObjectUnserialization(s.copyWrittenBytes());
        assertEquals(99, u.getInt(2, 0));
        // The map is expected back equal to the original, including its Long, Integer and nested
        // map values.
        assertEquals(map, u.getMap(1, null));
    }

    @Test(expected = RuntimeException.class)
    public void typeMismatchIsAnError() {
        Serializer s = new Serializer(16);
        s.initObjectSerialization(1);
        s.putString(1, "not a number");
        Unserializer u = new Unserializer(16);
        u.initObjectUnserialization(s.copyWrittenBytes());
        // Key 1 holds a string, so reading it as an int is expected to throw a RuntimeException
        // instead of returning the default.
        u.getInt(1, 0);
    }
}
