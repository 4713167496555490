/*
 * Converts between JSON token streams and plain Java values. Reading is recursive descent:
 * parseValue pulls one token and doParseValue dispatches on its number, while doParseObject and
 * doParseArray loop until their closing token and recurse into nested values. parseObject and
 * parseArray first insist on the opening token, and readJsonObject wraps a string in a reader that
 * it closes itself. Writing goes the other way: withWriter hands a fresh writer to a callback and
 * collects the output, and the writeField overloads emit a name followed by a value, with
 * writeValue walking maps and collections recursively.
 */
package capture.lib.json;

import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads JSON into plain values (HashMap, ArrayList, Long, Double, Boolean, String or null) and
 * writes fields and values.
 */
public final class JsonUtil {
    /**
     * Writes one JSON document.
     */
    public interface WriteFunction {
        /**
         * Receives a writer positioned at the start of the document; withWriter flushes and closes
         * it afterwards, so the function must not close it.
         */
        void write(JsonWriter writer);
    }

    private JsonUtil() {
    }

    /**
     * Reads the next value from the reader.
     */
    public static Object parseValue(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        // Consumes exactly the tokens of one value, so for an object or array the reader ends just
        // past its closing token.
        return doParseValue(reader, reader.nextToken());
    }

    /**
     * Reads the value that starts with the given, already read token.
     */
    public static Object doParseValue(JsonReader reader, int token) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        // Numbers come back boxed through the Object return type, so integers read as Long and
        // fractions as Double, never Integer or Float.
        switch (token) {
            case 1:
                return doParseObject(reader);
            case 3:
                return doParseArray(reader);
            case 5:
                return reader.getStringValue();
            case 6:
                return reader.getDoubleValue();
            case 7:
                return reader.getLongValue();
            case 8:
                return Boolean.TRUE;
            case 9:
                return Boolean.FALSE;
            case 10:
                return null;
            // Token 0 here means the input ended where a value was required, for example after a
            // field name with nothing following it.
            case 0:
                throw new JsonParseException("unexpected end of JSON input");
            // A closing token 2 or 4 where a value should start, for example "[,]" or a stray "}",
            // lands here.
            default:
                throw new JsonParseException("unexpected JSON token " + token);
        }
    }

    public static HashMap<String, Object> parseObject(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        // Unlike parseValue, this rejects a top-level array or scalar instead of returning it.
        int token = reader.nextToken();
        if (token != 1) {
            throw new JsonParseException("expected JSON object, got token " + token);
        }
        return doParseObject(reader);
    }

    /**
     * The cast is unchecked: elements are not tested against T, so a caller expecting
     * ArrayList<String> over [1] receives a Long where it reads a String.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> parseArray(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token != 3) {
            throw new JsonParseException("expected JSON array, got token " + token);
        }
        return (ArrayList<T>) doParseArray(reader);
    }

    /**
     * Parses a string holding one JSON object.
     */
    public static HashMap<String, Object> readJsonObject(JsonReaderFactory factory, String json) throws JsonParseException, IOException {
        // Reading stops at the object's closing brace; the reader is closed on every path, and
        // Jackson's parse exceptions reach the caller through the declared IOException.
        try (JsonReader reader = factory.createJsonReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))) {
            return parseObject(reader);
        }
    }

    /**
     * Expects the opening token to have been consumed already; loops over name-value pairs until
     * token 2.
     */
    private static HashMap<String, Object> doParseObject(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        HashMap<String, Object> result = new HashMap<>();
        while (true) {
            int token = reader.nextToken();
            if (token == 2) {
                return result;
            }
            if (token != 5) {
                throw new JsonParseException("expected field name in JSON object, got token " + token);
            }
            String key = reader.getStringValue();
            // HashMap.put keeps only the last value for a repeated key, so {"a":1,"a":2} yields
            // a=2, and field order is not kept.
            result.put(key, parseValue(reader));
        }
    }

    /**
     * Expects token 3 to have been consumed already; element order is kept.
     */
    private static ArrayList<Object> doParseArray(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        ArrayList<Object> result = new ArrayList<>();
        while (true) {
            // The token is read here to spot the closing 4 and then passed on, which is why
            // doParseValue takes an already-read token instead of reading its own.
            int token = reader.nextToken();
            if (token == 4) {
                return result;
            }
            result.add(doParseValue(reader, token));
        }
    }

    /**
     * Runs the function on a fresh writer and returns the UTF-8 bytes written.
     */
    public static byte[] withWriter(JsonWriterFactory factory, WriteFunction function) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is closed before the bytes are taken below, so anything it buffers is already
        // in the stream by then.
        try (JsonWriter writer = factory.createJsonWriter(out)) {
            function.write(writer);
            writer.flush();
        } catch (IOException e) {
            // Only createJsonWriter declares IOException; it is rethrown unchecked so
            // WriteFunction callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static void writeField(JsonWriter writer, String name, String value) {
        writer.writeFieldName(name);
        // A null string is written as JSON null, not as an empty string or a skipped field.
        if (value == null) {
            writer.writeNull();
        } else {
            writer.writeString(value);
        }
    }

    public static void writeField(JsonWriter writer, String name, boolean value) {
        writer.writeFieldName(name);
        writer.writeBoolean(value);
    }

    /**
     * The int widens to the long overload of writeNumber, so it is written as an integer.
     */
    public static void writeField(JsonWriter writer, String name, int value) {
        writer.writeFieldName(name);
        writer.writeNumber(value);
    }

    public static void writeField(JsonWriter writer, String name, long value) {
        writer.writeFieldName(name);
        writer.writeNumber(value);
    }

    /**
     * The float widens to double before writing, so 0.1f comes out as 0.10000000149011612.
     */
    public static void writeField(JsonWriter writer, String name, float value) {
        writer.writeFieldName(name);
        writer.writeNumber(value);
    }

    public static void writeField(JsonWriter writer, String name, double value) {
        writer.writeFieldName(name);
        writer.writeNumber(value);
    }

    /**
     * Writes a plain value: null, String, Boolean, Number, Map (string keys) or Collection.
     */
    public static void writeField(JsonWriter writer, String name, Object value) {
        // Chosen when the static type is Object, so a boxed Boolean or Integer held in an Object
        // variable goes through writeValue, not the primitive overloads.
        writer.writeFieldName(name);
        writeValue(writer, value);
    }

    private static void writeValue(JsonWriter writer, Object value) {
        if (value == null) {
            writer.writeNull();
        } else if (value instanceof String) {
            writer.writeString((String) value);
        } else if (value instanceof Boolean) {
            writer.writeBoolean((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            // This test runs before the general Number branch, so only Double and Float keep their
            // fractions.
            writer.writeNumber(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            // Integer, Long, Short and other Number types go through longValue, which drops
            // fractions: a BigDecimal of 2.75 is written as 2.
            writer.writeNumber(((Number) value).longValue());
        } else if (value instanceof Map) {
            writer.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so an Integer key 7 becomes "7" and a null key
                // becomes "null"; values recurse through writeField.
                writeField(writer, String.valueOf(entry.getKey()), entry.getValue());
            }
            writer.writeEndObject();
        } else if (value instanceof Collection) {
            // Elements are written in the collection's iteration order, each recursing through
            // writeValue.
            writer.writeStartArray();
            for (Object item : (Collection<?>) value) {
                writeValue(writer, item);
            }
            writer.writeEndArray();
        } else {
            // Any other type falls back to its toString text written as a JSON string.
            writer.writeString(value.toString());
        }
    }
}
