/*
 * Records the changes made to stored objects, both as an ordered list and as one merged change per
 * object id. Each Change holds an object's state before and after, and derives presence, dirtiness
 * and the change in object count from them. addChange appends to the list and folds the new change
 * into the entry already held for the same id. Listeners are told before and after the object
 * store changes, and get the set as its argument.
 */
package capture.lib.objectstore;

import capture.lib.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChangeSet implements Iterable<ChangeSet.Change> {

	public interface ChangeListener {
		void objectStoreWillChange(ChangeSet changes);
		void objectStoreChanged(ChangeSet changes);
	}

	public static final class Change {
		public final StoredObject before, after;

		/**
		 * Note the argument order: after comes first, then before. Either one may be null, but not
		 * both.
		 */
		public Change(StoredObject after, StoredObject before) {
			if (before == null && after == null) {
				throw new IllegalArgumentException("both after and before are null");
			}

			this.after = after;
			this.before = before;
		}

		/**
		 * Prefers the after state, so for a deletion with no after state the before state supplies
		 * the type and id.
		 */
		public StoredObject getObject() {
			return after != null ? after : before;
		}

		public int getObjectType() {
			return getObject().getObjectType();
		}

		public long getObjectId() {
			return getObject().getId();
		}

		/**
		 * An object marked pending deletion counts as absent, even though it still exists.
		 */
		public boolean isPresentAfter() {
			return after != null && !after.isPendingDeletion();
		}

		public boolean isPresentBefore() {
			return before != null && !before.isPendingDeletion();
		}

		public boolean isDirtyAfter() {
			return after != null && after.isDirty();
		}

		public boolean isDirtyBefore() {
			return before != null && before.isDirty();
		}

		/**
		 * Example: before is present, and after is flagged pending deletion. That gives 0 - 1 =
		 * -1.
		 */
		public int getCountDiff() {
			int start = isPresentBefore() ? 1 : 0;
			int end = isPresentAfter() ? 1 : 0;

			return end - start;
		}
	}

	/**
	 * Every added change, in insertion order, with possibly several per object. size() counts
	 * these entries, not distinct objects.
	 */
	private final ArrayList changes;
	/**
	 * Merged net change per object id, spanning from the earliest before state to the latest after
	 * state.
	 */
	private final SparseArray changesById = new SparseArray();


	public ChangeSet() {
		changes = new ArrayList();
	}

	/**
	 * Shares the other set's Change instances and looks up each id's merged entry again. An id
	 * listed twice is simply put twice with the same value.
	 */
	public ChangeSet(ChangeSet other) {
		changes = new ArrayList(other.changes);

		// Copy the merged per-object changes of the other set
		for (Change c : (ArrayList<Change>) changes) {
			changesById.put(c.getObject().getId(), other.changesById.get(c.getObject().getId()));
		}
	}

	public void addChange(Change newChange) {
		changes.add(newChange);

		long objectId = newChange.getObjectId();
		Change existingChange = (Change) changesById.get(objectId);
		if (existingChange == null) {
			changesById.put(objectId, newChange);
		}
		else {
			// Merge example: A (before null, after v1), then B (before v1, after v2), gives
			// (before null, after v2). If an object created here is then deleted, both sides would
			// be null, so the deleting change itself is kept.
			if (newChange.after != null || existingChange.before != null) {
				changesById.put(objectId, new Change(newChange.after, existingChange.before));
			}
			else {
				// Object was both created and deleted within this set, use last one.
				changesById.put(objectId, newChange);
			}

		}
	}

	public int size() {
		return changes.size();
	}

	public Change getChangeForObject(long objId) {
		return (Change) changesById.get(objId);
	}

	@Override
	public Iterator iterator() {
		return changes.iterator();
	}

}
