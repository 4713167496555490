/*
 * Creates a JsonWriter over a stream; JsonUtil.withWriter rethrows its IOException unchecked.
 */
package capture.lib.json;

import java.io.IOException;
import java.io.OutputStream;

public interface JsonWriterFactory {
    JsonWriter createJsonWriter(OutputStream out) throws IOException;
}
