package capture.lib.json;

import com.fasterxml.jackson.core.exc.StreamConstraintsException;

/**
 * Streaming JSON reader. nextToken() returns: 0 end of input, 1 start object, 2 end object,
 * 3 start array, 4 end array, 5 field name or string, 6 floating-point number, 7 integer,
 * 8 true, 9 false, 10 null.
 */
public interface JsonReader extends AutoCloseable {
    /**
     * Returns one of the codes listed above. The checked exception here is Jackson's, not this
     * package's JsonParseException.
     */
    int nextToken() throws com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException;

    long getLongValue();

    double getDoubleValue();

    /**
     * The field name for token 5 read as a key, the string itself for a string value.
     */
    String getStringValue();

    /**
     * Throws nothing checked, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
