/*
 * Redux actions for the error list: an empty Initialize, and SetCurrentErrorType, whose field is
 * public but not final.
 */
package capture.lib.actions;

import capture.lib.redux.Action;

public class ErrorListAction {

    public static final class Initialize implements Action {
    }

    public static final class SetCurrentErrorType implements Action {
        public int currentErrorType;

        public SetCurrentErrorType(int currentErrorType) {
            this.currentErrorType = currentErrorType;
        }
    }
}
