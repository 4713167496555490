/*
 * Keeps whether the error list has been initialized and which error type is current, as a
 * read-only state with a selector for the current type. Both reducers copy the fields into a
 * private Builder, change one field and construct a new instance. The exception is that setting
 * the same error type returns this instance.
 */
package capture.lib.state;

import capture.lib.actions.ErrorListAction;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

public class ErrorListState {
    public static final Selector<ErrorListState> selector = new SubStateSelector<>(ViewStateGroup.selector, 1);

    public static Selector<Integer> currentErrorTypeSelector = new MappingSelector<ErrorListState, Integer>(selector) {
        @Override
        public Integer map(ErrorListState subState) {
            return subState.currentErrorType;
        }
    };

    public final boolean isInitialized;
    public final int currentErrorType;

    public ErrorListState() {
        isInitialized = false;
        currentErrorType = 0;
    }

    /**
     * The Builder type is private, so only this class's reducers can pass it here; validate runs
     * before any field is copied.
     */
    public ErrorListState(Builder builder) {
        builder.validate();
        isInitialized = builder.isInitialized;
        currentErrorType = builder.currentErrorType;
    }

    @Reducer
    public ErrorListState onInitialize(ErrorListAction.Initialize action) {
        // Always builds a new instance, even when already initialized; no data from the action is
        // read.
        final Builder builder = new Builder(this);
        builder.isInitialized = true;
        return new ErrorListState(builder);
    }

    @Reducer
    public ErrorListState onSetCurrentErrorType(ErrorListAction.SetCurrentErrorType action) {
        // A repeated error type keeps this instance; any other value, including a return to the
        // default 0, builds a new one.
        if (this.currentErrorType == action.currentErrorType) return this;
        final ErrorListState.Builder builder = new ErrorListState.Builder(this);
        builder.currentErrorType = action.currentErrorType;
        return new ErrorListState(builder);
    }

    private static class Builder {
        boolean isInitialized;
        int currentErrorType;

        Builder(ErrorListState state) {
            this.isInitialized = state.isInitialized;
            this.currentErrorType = state.currentErrorType;
        }

        void validate() {
        }
    }
}
