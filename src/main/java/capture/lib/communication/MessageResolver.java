/*
 * Resolves a message with its context, logging rather than throwing failures.
 */
package capture.lib.communication;

import capture.lib.logger.Logger;

public abstract class MessageResolver {
	public static Message of(Messages m, MessageContext context) {
		Message message = m.getMessage().setContext(context);

		try{
			return message.resolve();
		} catch (Exception e) {
			// The message is still returned, possibly with only its title resolved.
			Logger.exception(e, "Failed to resolve message");
		}

		return message;
	}

	public static Message of(Messages m) {
		return of(m, new MessageContext());
	}
}
