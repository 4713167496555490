/*
 * Write side of the JSON layer: JsonUtil.withWriter creates one per document, hands it to a
 * callback, then flushes and closes it.
 */
package capture.lib.json;

/**
 * Streaming JSON writer; write errors are thrown unchecked.
 */
public interface JsonWriter extends AutoCloseable {
    void writeStartObject();

    void writeEndObject();

    void writeStartArray();

    void writeEndArray();

    void writeFieldName(String name);

    void writeString(String value);

    /**
     * JsonUtil sends int, long and integral Number values through this overload, and float and
     * double through the one below.
     */
    void writeNumber(long value);

    void writeNumber(double value);

    void writeBoolean(boolean value);

    void writeNull();

    void flush();

    @Override
    void close();
}
