/*
 * Tests JsonUtil's reading and writing through small reader and writer factories built on
 * Jackson's streaming parser and generator. The reader turns each Jackson token into the integer
 * code JsonUtil consumes. The writer forwards each call to the generator. The tests read mixed
 * values into plain Java types, reject a non-object root and truncated input, and round-trip
 * written fields through the writer and back through the reader.
 */
package capture.lib.json;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JsonUtilTest {
    /**
     * A single shared factory, which makes a new parser or generator for each input or output.
     */
    private static final JsonFactory jackson = new JsonFactory();

    /** Jackson-backed reader with the token codes of the platform's JsonReaderImpl. */
    private static final JsonReaderFactory readers = in -> {
        final JsonParser parser;
        try {
            // Any IOException from creating the parser is rethrown unchecked.
            parser = jackson.createParser(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new JsonReader() {
            @Override
            public int nextToken() throws com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
                JsonToken token;
                try {
                    token = parser.nextToken();
                } catch (com.fasterxml.jackson.core.JsonParseException | StreamConstraintsException e) {
                    throw e;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Jackson returns null at the end of input, and that maps to code 0.
                if (token == null) {
                    return 0;
                }
                // Field names and string values share code 5, so they look the same to the caller.
                // VALUE_NULL and any other token fall to 10; for example, "z": null yields 5 and
                // then 10.
                switch (token) {
                    case START_OBJECT: return 1;
                    case END_OBJECT: return 2;
                    case START_ARRAY: return 3;
                    case END_ARRAY: return 4;
                    case FIELD_NAME: case VALUE_STRING: return 5;
                    case VALUE_NUMBER_FLOAT: return 6;
                    case VALUE_NUMBER_INT: return 7;
                    case VALUE_TRUE: return 8;
                    case VALUE_FALSE: return 9;
                    default: return 10;
                }
            }

            @Override
            public long getLongValue() {
                try {
                    return parser.getLongValue();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public double getDoubleValue() {
                try {
                    return parser.getDoubleValue();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String getStringValue() {
                // getValueAsString returns the key for a field-name token and the text for a
                // string token, so it serves both kinds of code 5.
                try {
                    return parser.getValueAsString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void close() {
            }
        };
    };

    /** Jackson-backed writer. */
    private static final JsonWriterFactory writers = out -> {
        // The generator writes UTF-8 to the given stream.
        final JsonGenerator g = jackson.createGenerator(out, JsonEncoding.UTF8);
        return new JsonWriter() {
            // Turns a generator call's IOException into an unchecked one, so the writer methods
            // declare none.
            private void run(IoAction action) {
                try {
                    action.run();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public void writeStartObject() { run(g::writeStartObject); }
            public void writeEndObject() { run(g::writeEndObject); }
            public void writeStartArray() { run(g::writeStartArray); }
            public void writeEndArray() { run(g::writeEndArray); }
            public void writeFieldName(String name) { run(() -> g.writeFieldName(name)); }
            public void writeString(String value) { run(() -> g.writeString(value)); }
            public void writeNumber(long value) { run(() -> g.writeNumber(value)); }
            public void writeNumber(double value) { run(() -> g.writeNumber(value)); }
            public void writeBoolean(boolean value) { run(() -> g.writeBoolean(value)); }
            public void writeNull() { run(g::writeNull); }
            public void flush() { run(g::flush); }
            public void close() { run(g::close); }
        };
    };

    /**
     * Works like Runnable but may throw IOException, so method references such as
     * g::writeStartObject fit run.
     */
    private interface IoAction {
        void run() throws IOException;
    }

    @Test
    public void readsValuesAsPlainJavaTypes() throws Exception {
        // This one input covers every token kind, including an array that holds an object with an
        // empty array.
        HashMap<String, Object> map = JsonUtil.readJsonObject(readers,
                "{\"n\": 12, \"d\": 1.5, \"s\": \"x\", \"t\": true, \"f\": false, \"z\": null, \"a\": [1, {\"k\": []}]}");

        // Integers come back as Long, so 12 reads as 12L and not as an Integer.
        assertEquals(12L, map.get("n"));
        assertEquals(1.5, map.get("d"));
        assertEquals("x", map.get("s"));
        assertEquals(Boolean.TRUE, map.get("t"));
        assertEquals(Boolean.FALSE, map.get("f"));
        // A null value keeps its key, which sets it apart from a missing key.
        assertTrue(map.containsKey("z"));
        assertNull(map.get("z"));
        // Arrays are read into ArrayList and objects into HashMap.
        ArrayList<?> array = (ArrayList<?>) map.get("a");
        assertEquals(1L, array.get(0));
        assertEquals(new ArrayList<>(), ((HashMap<?, ?>) array.get(1)).get("k"));
    }

    @Test
    public void arrayWhereObjectExpectedIsAParseError() throws Exception {
        try {
            // The root here is an array, but readJsonObject requires an object.
            JsonUtil.readJsonObject(readers, "[1, 2]");
            fail("expected JsonParseException");
        } catch (JsonParseException expected) {
            // expected
        }
    }

    @Test
    public void truncatedInputFails() throws Exception {
        try {
            // Both the array and the object are left open, so the input ends with two scopes
            // unclosed.
            JsonUtil.readJsonObject(readers, "{\"a\": [1, 2");
            fail("expected a parse error");
        } catch (JsonParseException | IOException expected) {
            // a missing end is reported either by the reader or by JsonUtil
        }
    }

    @Test
    public void writtenFieldsReadBack() throws Exception {
        // LinkedHashMap keeps the keys in insertion order. The list mixes an Integer, a String and
        // a null.
        Map<String, Object> nested = new LinkedHashMap<>();
        nested.put("list", Arrays.asList(1, "two", null));
        // The returned bytes are decoded as UTF-8 below, so the é in "café" checks that the
        // encoding round-trips.
        byte[] bytes = JsonUtil.withWriter(writers, w -> {
            w.writeStartObject();
            JsonUtil.writeField(w, "name", "caf\u00e9");
            // The cast selects the String overload of writeField. The field then reads back as
            // present with a null value.
            JsonUtil.writeField(w, "none", (String) null);
            JsonUtil.writeField(w, "count", 3L);
            JsonUtil.writeField(w, "ratio", 0.25);
            JsonUtil.writeField(w, "on", true);
            // The nested map is written as a JSON object, and its list as an array.
            JsonUtil.writeField(w, "nested", nested);
            w.writeEndObject();
        });

        HashMap<String, Object> map = JsonUtil.readJsonObject(readers, new String(bytes, StandardCharsets.UTF_8));
        assertEquals("caf\u00e9", map.get("name"));
        assertTrue(map.containsKey("none"));
        assertEquals(3L, map.get("count"));
        assertEquals(0.25, map.get("ratio"));
        assertEquals(Boolean.TRUE, map.get("on"));
        // The Integer 1 reads back as 1L, because integers are read as Long; the null element is
        // kept in place.
        assertEquals(Arrays.asList(1L, "two", null), ((Map<?, ?>) map.get("nested")).get("list"));
    }
}
