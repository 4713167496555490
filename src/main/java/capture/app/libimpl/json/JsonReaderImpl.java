/*
 * Adapts a Jackson JsonParser to the library's JsonReader interface by translating the parser's
 * tokens into integer codes. The parser's IOExceptions are rethrown without wrapping, so most of
 * them reach callers undeclared.
 */
package capture.app.libimpl.json;

import capture.lib.json.JsonReader;
import capture.lib.logger.Logger;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.io.IOException;

public class JsonReaderImpl implements JsonReader {
	private final JsonParser parser;

	public JsonReaderImpl(JsonParser parser) {
		this.parser = parser;
	}

	@Override
	public void close() {
		try {
			parser.close();
		} catch (IOException e) {
			// A failure to close is logged and swallowed, so close never throws.
			Logger.exception(e, "error closing json parser");
		}
	}

	@Override
	public int nextToken() throws JsonParseException, StreamConstraintsException {
		JsonToken token;
		try {
			token = parser.nextToken();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		// A null token marks the end of input and yields 0, the same code as id 0.
		if (token == null) {
			return 0;
		}
		// maps the parser's token id to the JsonReader token code
		switch (token.id()) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		// Ids 5 and 6 collapse to code 5, id 8 becomes 6, and ids 9 to 11 shift down by one. Any
		// other id is rejected as a bad token.
		case 5:
		case 6:
			return 5;
		case 7:
			return 7;
		case 8:
			return 6;
		case 9:
			return 8;
		case 10:
			return 9;
		case 11:
			return 10;
		default:
			throw sneakyThrow(new IOException("bad token"));
		}
	}

	@Override
	public long getLongValue() {
		try {
			return parser.getLongValue();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public double getDoubleValue() {
		try {
			return parser.getDoubleValue();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String getStringValue() {
		try {
			return parser.getValueAsString();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the compiler lets the checked
		// exception through. The return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
