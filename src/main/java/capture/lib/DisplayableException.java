/*
 * An exception that carries a separate message for display next to the ordinary exception message.
 */
package capture.lib;

public class DisplayableException extends Exception {
    private final String displayMessage;

    public DisplayableException(String displayMessage) {
        super();
        this.displayMessage = displayMessage;
    }

    public DisplayableException(String displayMessage, Throwable cause) {
        // With this constructor, getMessage comes from the cause, while displayMessage is kept
        // apart.
        super(cause);
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
