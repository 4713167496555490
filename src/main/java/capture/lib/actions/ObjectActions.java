/*
 * Wraps a ChangeSet from the object store into a single action so that changes reach consumers
 * through the same Action path as the other messages.
 */
package capture.lib.actions;

import capture.lib.objectstore.ChangeSet;
import capture.lib.redux.Action;

public class ObjectActions {
    public static final class ObjectsChanged implements Action {
        public final ChangeSet changes;

        public ObjectsChanged(ChangeSet changes) {
            this.changes = changes;
        }
    }
}
