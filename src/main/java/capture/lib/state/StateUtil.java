/*
 * Keeps id-keyed SparseArray maps of stored objects in step with an object store. loadObjectMap
 * builds such a map from a list of ids, and updatedObjectsSatisfyingPredicate applies a change set
 * to it, limited to the changes a predicate accepts. OfTypeUnderParent is one such predicate,
 * matching objects of a given type whose parent equals a given id.
 */
package capture.lib.state;

import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ReadOnlyObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.SparseArray;

import com.google.common.base.Predicate;

public class StateUtil {
    public static class OfTypeUnderParent implements Predicate {
        private final int type;
        private final long parent;

        public OfTypeUnderParent(int type, long parent) {
            this.type = type;
            this.parent = parent;
        }

        /**
         * Bridges the raw Predicate interface; any input that is not a Change fails with
         * ClassCastException.
         */
        @Override
        public boolean apply(Object input) {
            return apply((ChangeSet.Change) input);
        }

        public boolean apply(ChangeSet.Change change) {
            StoredObject obj = change.getObject();
            return obj.getObjectType() == type && obj.parent == parent;
        }
    }

    public static <T extends StoredObject> SparseArray loadObjectMap(
            ReadOnlyObjectStore store, long[] ids, boolean includePendingDeletion) {
        SparseArray.Builder builder = SparseArray.builder();
        // One missing id aborts the whole load with ObjectNotFoundException, so no partial map is
        // returned.
        for (long id : ids) {
            StoredObject object = store.getObject(id);
            if (object == null) {
                throw new ObjectNotFoundException(id);
            }
            // With ids {4, 8} and object 8 pending deletion, the map holds only 4 unless
            // includePendingDeletion is true.
            if (includePendingDeletion || !object.isPendingDeletion()) {
                builder.put(id, object);
            }
        }
        return builder.build();
    }

    public static <T extends StoredObject> SparseArray updatedObjectsSatisfyingPredicate(
            Predicate predicate, SparseArray objectMap,
            ChangeSet changes, boolean includePendingDeletion) {
        // The outer loop only finds the first matching change; the inner loop then applies every
        // matching change to one copy and returns it. When nothing matches, the original map is
        // returned as the same object.
        for (ChangeSet.Change change : (Iterable<ChangeSet.Change>) changes) {
            if (!predicate.apply(change)) {
                continue;
            }

            SparseArray newObjectMap = new SparseArray(objectMap);
            for (ChangeSet.Change ch : (Iterable<ChangeSet.Change>) changes) {
                if (!predicate.apply(ch)) {
                    continue;
                }
                Object objectaAfter = ch.after;
                // A null after-value means the object no longer exists, so its id is removed.
                if (objectaAfter == null) {
                    newObjectMap.remove(ch.getObjectId());
                } else {
                    StoredObject obj = (StoredObject) objectaAfter;
                    // An object now pending deletion is removed when those are excluded, matching
                    // the rule loadObjectMap uses.
                    if (!includePendingDeletion && obj.isPendingDeletion()) {
                        newObjectMap.remove(obj.id);
                    } else {
                        newObjectMap.put(obj.id, obj);
                    }
                }
            }
            return newObjectMap;
        }
        return objectMap;
    }
}
