package capture.lib.communication;

/**
 * Callers create it with a diamond; the text it yields is always a String, whatever T is.
 */
class CallableWithMessageContext<T> implements CallableFunction {
	private final CallableFunction fn;

	/**
	 * Fixed text that ignores the context.
	 */
	CallableWithMessageContext(String s) {
		this.fn = context -> s;
	}

	CallableWithMessageContext(CallableFunction f) {
		this.fn = f;
	}

	@Override
	public String call(MessageContext context) {
		return this.fn.call(context);
	}
}
