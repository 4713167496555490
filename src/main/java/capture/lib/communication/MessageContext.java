package capture.lib.communication;

import java.util.HashMap;

/**
 * Key/value data handed to the title and body callables of a message when it is resolved.
 */
public class MessageContext extends HashMap<String, Object> {
	/**
	 * The value under key, typed as the caller reads it; a value of another type fails with a
	 * ClassCastException where it is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) super.get(key);
	}
}
