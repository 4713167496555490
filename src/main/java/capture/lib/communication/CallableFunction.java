/*
 * Text producers that read a message context, plus an adapter binding one to a context as a
 * Callable.
 */
package capture.lib.communication;

import java.util.concurrent.Callable;

interface CallableFunction {

	String call(MessageContext context);

	static Callable callable(CallableFunction callable, Object context) {
		return () -> callable.call((MessageContext)context);
	}
}
