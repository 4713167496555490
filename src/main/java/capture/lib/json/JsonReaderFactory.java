/*
 * Creates a JsonReader over a byte stream; JsonUtil.readJsonObject passes it a string's UTF-8
 * bytes.
 */
package capture.lib.json;

import java.io.InputStream;

public interface JsonReaderFactory {
    JsonReader createJsonReader(InputStream inputStream);
}
