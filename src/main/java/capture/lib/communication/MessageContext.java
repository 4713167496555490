package capture.lib.communication;

import java.util.HashMap;

/**
 * Key/value data handed to the title and body callables of a message when it is resolved.
 */
public class MessageContext extends HashMap {}
