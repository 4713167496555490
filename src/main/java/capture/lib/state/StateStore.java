/*
 * Specializes the redux store to the root State type, passing the initial state, and optionally a
 * delegate, to ReduxStore.
 */
package capture.lib.state;

import capture.lib.redux.ReduxStore;

public class StateStore extends ReduxStore<State> {
    public StateStore(State state) {
        super(state);
    }

    public StateStore(Delegate delegate, State state) {
        super(delegate, state);
    }
}
