/*
 * Shows snackbars on a SnackbarView, and each show path first dismisses the current one so only
 * one is visible. Undo snackbars undo on their action and commit the pending action on dismissal,
 * then report which of the two happened to an optional callback. The other variants either show an
 * OK message or run a callback on their action.
 */
package capture.lib.views.misc;

import capture.lib.CaptureStrings;
import capture.lib.services.UndoService;
import capture.lib.util.async.Consumer;

public class SnackbarBinder {

    private final SnackbarView view;

    public SnackbarBinder(SnackbarView view) {
        this.view = view;
    }

    public void showUndoSnackbar(final UndoService.UndoableAction undoableAction, String message) {
        showUndoSnackbar(undoableAction, message, null);
    }

    /**
     * The callback receives false after an undo and true after a commit; commit failures are only
     * logged.
     */
    public void showUndoSnackbar(final UndoService.UndoableAction undoableAction, String message, Consumer<Boolean> undoCompletionCallback) {
        view.dismiss();

        String undoLabel = CaptureStrings.getString("Generic_Undo");
        int duration = 8000;
        view.showSnackbar(message, undoLabel, new SnackbarView.SnackbarActions() {
            @Override
            public void onAction() {
                undoableAction.undo();
                if (undoCompletionCallback != null) {
                    undoCompletionCallback.call(false);
                }

            }

            @Override
            public void onDismissed() {
                undoableAction.commit().logException("Error committing " + undoableAction.getClass().getSimpleName());
                if (undoCompletionCallback != null) {
                    undoCompletionCallback.call(true);
                }
            }
        }, duration);
    }

    /**
     * A count of 0 or less shows nothing. A count of 1 uses the singular string, and a count of 3,
     * for example, formats the plural string with 3.
     */
    public void showAssetAddedSnackbar(int count) {
        if (count <= 0) {
            return;
        }
        view.dismiss();

        String message = (count == 1)
                ? CaptureStrings.getString("Photos_AddedSinglePhotoMessage")
                : CaptureStrings.formatString("Photos_AddedPhotosMessage", count);
        showOkSnackbarForMessage(message);
    }

    public void showAssetAddedFailureSnackbar() {
        view.dismiss();
        showOkSnackbarForMessage(CaptureStrings.getString("Photos_AddPhotosFailed"));
    }

    public void showOkSnackbarForMessage(String message) {
        view.dismiss();
        String okLabel = CaptureStrings.getString("Generic_Ok");
        int duration = 8000;
        view.showSnackbar(message, okLabel, SnackbarView.SnackbarActions.ignoreActions, duration);
    }

    public void dismiss() {
        view.dismiss();
    }

    public void showSnackbarPrompt(String message, String okLabel, Runnable callback) {
        final int duration = 8_000;
        showSnackbarPrompt(message, okLabel, callback, duration);
    }

    /**
     * Only the action runs the callback; dismissal keeps the default no-op.
     */
    public void showSnackbarPrompt(String message, String okLabel, Runnable callback, int duration) {
        view.dismiss();
        view.showSnackbar(message, okLabel, new SnackbarView.SnackbarActions() {
            @Override
            public void onAction() {
                callback.run();
            }
        }, duration);
    }


}
