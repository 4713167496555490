/*
 * Maps each JsonWriter call directly onto a Jackson JsonGenerator, so the output has the nesting
 * and order the caller issues. Because the interface methods declare no checked exceptions, every
 * IOException from the generator is rethrown unchanged as an undeclared checked exception.
 */
package capture.app.libimpl.json;

import capture.lib.json.JsonWriter;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class JsonWriterImpl implements JsonWriter {
	/**
	 * Every write goes straight to this generator; close() closes it along with its target.
	 */
	private final JsonGenerator generator;

	public JsonWriterImpl(JsonGenerator generator) {
		this.generator = generator;
	}

	@Override
	public void writeStartObject() {
		try {
			generator.writeStartObject();
		} catch (IOException e) {
			// sneakyThrow never returns; the throw keyword only tells the compiler that the method
			// ends here.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeEndObject() {
		try {
			generator.writeEndObject();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeStartArray() {
		try {
			generator.writeStartArray();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeEndArray() {
		try {
			generator.writeEndArray();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeFieldName(String name) {
		try {
			generator.writeFieldName(name);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeString(String value) {
		try {
			generator.writeString(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeNumber(long value) {
		try {
			generator.writeNumber(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeNumber(double value) {
		try {
			generator.writeNumber(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeBoolean(boolean value) {
		try {
			generator.writeBoolean(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void writeNull() {
		try {
			generator.writeNull();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void flush() {
		try {
			generator.flush();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Closing the generator also flushes it and closes the target stream.
	 */
	@Override
	public void close() {
		try {
			generator.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so it never fails, and the original exception leaves
		// unwrapped with its stack trace intact.
		throw (T) thrown;
	}

}
