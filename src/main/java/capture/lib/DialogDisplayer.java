/*
 * Declares the UI dialog service used by the shared code: confirmation dialogs returning
 * AsyncResult<Boolean>, error dialogs, progress dialogs, item and radio menus, text input and an
 * in-app review launch. Menus are built from MenuItem values. Each item's id is either an int or
 * an enum constant's ordinal, and its options field is a bit set; DestructiveItem always turns bit
 * 1 on.
 */
package capture.lib;

import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

public interface DialogDisplayer {
    /**
     * A named null to pass as a menu title when no header is wanted.
     */
    public static final String NO_MENU_HEADER = null;

    /**
     * Handle returned by the progress dialog methods, which lets the caller dismiss the dialog or
     * ask whether it is still showing.
     */
    public interface Menu {
        public void dismiss();

        public boolean isShowing();
    }

    public static class MenuItem {
        public final String automationId;
        public final String label;
        public final int options;
        public final int id;
        public final Integer icon;

        public interface Handler {
            public void onChoice(int id);
        }

        /**
         * Every other constructor funnels into this one; the shorter forms pass 0 as options.
         */
        public MenuItem(String label, int id, Integer icon, String automationId, int options) {
            this.label = label;
            this.options = options;
            this.id = id;
            this.icon = icon;
            this.automationId = automationId;
        }

        public MenuItem(String label, int id, Integer icon, String automationId) {
            this(label, id, icon, automationId, 0);
        }

        /**
         * The id is the enum constant's ordinal, so reordering that enum's constants changes the
         * ids of these items.
         */
        public MenuItem(String label, Enum<?> id, Integer icon, String automationId) {
            this(label, id.ordinal(), icon, automationId, 0);
        }

        public MenuItem(String label, Enum<?> id, Integer icon, String automationId, int options) {
            this(label, id.ordinal(), icon, automationId, options);
        }
    }

    public static class DestructiveItem extends MenuItem {
        public DestructiveItem(String label, int id, Integer icon, String automationId) {
            this(label, id, icon, automationId, 1);
        }

        public DestructiveItem(String label, int id, Integer icon, String automationId, int options) {
            // ORs in bit 1, so options always carries it. For example, options 4 becomes 5, and
            // the value 1 passed by the four-argument constructor stays 1.
            super(label, id, icon, automationId, options | 1);
        }
    }

    public static class RadioItem extends MenuItem {
        public RadioItem(String label, int id, String automationId) {
            // Radio items carry no icon and options 0.
            super(label, id, null, automationId);
        }
    }

    public enum Button {
        Ok,
        Cancel,
        OkCancel,
        DeleteCancel
    }

    AsyncResult<Boolean> showDialog(String title, String message, Button buttonSetConfig, String okButtonTitle, String cancelButtonTitle, Runnable onOk);

    AsyncResult<Boolean> showDialog(String title, String message, Button buttonSetConfig, String okButtonTitle, String cancelButtonTitle, Runnable onOk, Runnable onCancel);

    void showErrorDialog(long msgDescId, String errorSummary, Runnable onDismiss);

    void showErrorDialog(long msgDescId, Throwable error, Runnable onDismiss);

    public Menu showProgressDialog(String title, String message, Runnable onCancelListener);

    void showMenu(String title, MenuItem.Handler handler, MenuItem... arr);

    void showMenu(String title, MenuItem.Handler handler, Runnable onDismiss, MenuItem... arr);

    void showRadioButtonMenu(String title, MenuItem.Handler handler, int checkedItemId, RadioItem... arr);

    void dismiss();

    void launchInAppReview(Runnable onActivityLaunchComplete, Runnable onActivityLaunchFailed);

    public AsyncResult<String> showTextInputDialog(final String intlAlertTitle, final String intlAlertMessage,
                                               final String placeholder, boolean isPassword);

    public Menu showDelayedProgressDialog(String i18nTitle, String i18nMessage, CancellationToken cancellationToken, long delayMillis);
}
