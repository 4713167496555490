/*
 * Actions for the uploads screen: Initialize stores a frozen map of show-error flags, and
 * SetShowErrorList sets a single boolean.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.util.SparseArray;

public class UploadsAction {
    public static final class Initialize implements Action {
        /**
         * Package-private, so only classes in capture.lib.actions can read it directly.
         */
        final SparseArray showErrorList;

        public Initialize(final SparseArray showErrorList) {
            // Frozen on construction; a null argument throws NullPointerException here.
            this.showErrorList = showErrorList.freeze();
        }
    }

    public static final class SetShowErrorList implements Action {
        /**
         * Not final, unlike the other action fields here, so it can be reassigned after
         * construction.
         */
        public boolean showErrorList;

        public SetShowErrorList(final boolean showErrorList) {
            this.showErrorList = showErrorList;
        }
    }
}
