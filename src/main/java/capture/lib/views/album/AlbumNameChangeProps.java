/*
 * Immutable set of values for an album rename dialog: title, current name, hint, and two callbacks
 * that receive a string, each with its button title.
 */
package capture.lib.views.album;

import capture.lib.util.async.Function;

public final class AlbumNameChangeProps {
    public final String currentName;
    public final String dialogTitle;
    public final String hint;
    public final Function<String, Void> positiveAction;
    public final Function<String, Void> negativeAction;
    public final String positiveActionTitle;
    public final String negativeActionTitle;

    /**
     * Takes the dialog title before the current name, unlike the field order, so callers must
     * follow this parameter order.
     */
    public AlbumNameChangeProps(String dialogTitle, String currentName, String hint, Function<String, Void> positiveAction, Function<String, Void> negativeAction, String positiveActionTitle, String negativeActionTitle) {
        this.dialogTitle = dialogTitle;
        this.currentName = currentName;
        this.hint = hint;
        this.positiveAction = positiveAction;
        this.negativeAction = negativeAction;
        this.positiveActionTitle = positiveActionTitle;
        this.negativeActionTitle = negativeActionTitle;
    }
}
