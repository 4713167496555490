/*
 * Display contract for a single snackbar with one action label. Callbacks default to no-ops, and
 * ignoreActions is a shared instance that reacts to nothing.
 */
package capture.lib.views.misc;

public interface SnackbarView {
    public interface SnackbarActions
    {
        SnackbarActions ignoreActions = new SnackbarActions()
        {
        };

        default void onAction() {
        }

        default void onDismissed() {
        }
    }

    void dismiss();

    void showSnackbar(String message, String actionLabel, SnackbarActions callback, int duration);
}
