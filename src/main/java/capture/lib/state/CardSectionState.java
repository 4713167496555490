/*
 * Keeps immutable maps from id to card section objects and from id to backend card objects, as the
 * slice of the overall state reached through index 12 of the root selector. The state starts empty
 * and ignores object changes until an Initialize action replaces it with the given arrays. After
 * that, each batch of object changes copies only the map or maps it touches, applies puts and
 * removes, freezes the result and wraps it in a new state. An untouched map is shared with the
 * previous state, and a batch with no relevant changes returns the same instance.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardSectionObject;
import capture.lib.redux.Action;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.SparseArray;

/**
 * Card section and backend card objects, by id.
 */
public class CardSectionState {

    /**
     * Base selector for accessing part of the state. Not for general consumption;
     * use {@link #cardSectionsSelector}.
     */
    public static final Selector<CardSectionState> selector = new SubStateSelector<>(State.selector, 12);

    /**
     * Map all card section objects
     */
    public static final Selector<SparseArray<CardSectionObject>> cardSectionsSelector = MappingSelector.map(selector, cardSectionState -> cardSectionState.cardSectionObjects);

    /**
     * Map all backend card objects
     */
    public static final Selector<SparseArray<BackendCardObject>> backendCardsSelector = MappingSelector.map(selector, cardSectionState -> cardSectionState.backendCardObjects);

    /**
     * Set only by the two-argument constructor; while false, onObjectsChanged ignores every
     * change.
     */
    private final boolean isInitialized;

    /**
     * List of {@link capture.lib.objectstore.objects.CardSectionObject} by id
     */
    public final SparseArray cardSectionObjects;

    /**
     * List of {@link capture.lib.objectstore.objects.BackendCardObject} by id
     */
    public final SparseArray backendCardObjects;

    /**
     * Constructor for initial state
     */
    public CardSectionState() {
        // Both maps are frozen even when empty, so the initial state holds frozen arrays just as
        // states built from changes do.
        isInitialized = false;
        cardSectionObjects = new SparseArray();
        cardSectionObjects.freeze();
        backendCardObjects = new SparseArray();
        backendCardObjects.freeze();
    }

    /**
     * Constructor for non-initial state
     */
    public CardSectionState(SparseArray cardSectionObjects,
                            SparseArray backendCardObjects) {
        // The arrays are stored as given and are not frozen here; states built by onObjectsChanged
        // freeze them before passing them in.
        this.isInitialized = true;
        this.cardSectionObjects = cardSectionObjects;
        this.backendCardObjects = backendCardObjects;
    }

    @Reducer
    public CardSectionState onInitialize(Actions.Initialize action) {
        // The current state is ignored, so a second Initialize fully replaces both maps and still
        // marks the state initialized.
        return new CardSectionState(
                action.cardSectionObjects,
                action.backendCardObjects);
    }

    @Reducer
    public CardSectionState onObjectsChanged(ObjectActions.ObjectsChanged action) {
        // Changes that arrive before Initialize are dropped, not queued, so the data given to
        // Initialize must already include them.
        if (!isInitialized) {
            return this;
        }
        // Null means this batch has not touched that map yet; a copy is made only on the first
        // change of the matching type.
        SparseArray newCardSectionObjects = null;
        SparseArray newBackendCardObjects = null;
        for (ChangeSet.Change change : (Iterable<ChangeSet.Change>) action.changes) {
            StoredObject storedObject = change.getObject();
            // Only types 20 and 21 are handled; changes for any other object type leave both maps
            // untouched.
            switch (storedObject.getObjectType()) {
                // card section objects
                case 20: {
                    if (newCardSectionObjects == null) {
                        // Copy-on-write: the current frozen map is copied once per batch with the
                        // same capacity, and later changes in the batch edit that copy.
                        newCardSectionObjects = new SparseArray(cardSectionObjects.capacity());
                        newCardSectionObjects.putAll(cardSectionObjects);
                    }
                    // A change present after the batch inserts or replaces the entry for its id,
                    // and a deletion removes it; for example, deleting id 7 drops key 7 from the
                    // copy.
                    if (change.isPresentAfter()) {
                        newCardSectionObjects.put(storedObject.id, (CardSectionObject) storedObject);
                    } else {
                        newCardSectionObjects.remove(storedObject.id);
                    }
                    break;
                }
                // backend card objects
                case 21: {
                    if (newBackendCardObjects == null) {
                        // Same copy-once step as for card sections, applied to the backend card
                        // map.
                        newBackendCardObjects = new SparseArray(backendCardObjects.capacity());
                        newBackendCardObjects.putAll(backendCardObjects);
                    }
                    if (change.isPresentAfter()) {
                        newBackendCardObjects.put(storedObject.id, (BackendCardObject) storedObject);
                    } else {
                        newBackendCardObjects.remove(storedObject.id);
                    }
                    break;
                }
            }
        }
        // A new state is built whenever a map was copied, even if its edits cancel out, for
        // example an add and a delete of the same id.
        if (newCardSectionObjects != null || newBackendCardObjects != null) {
            // A map this batch did not touch is reused as is, so it is the same object in the old
            // and new state.
            if (newCardSectionObjects == null) {
                newCardSectionObjects = this.cardSectionObjects;
            }
            if (newBackendCardObjects == null) {
                newBackendCardObjects = this.backendCardObjects;
            }
            return new CardSectionState(
                    newCardSectionObjects.freeze(),
                    newBackendCardObjects.freeze());
        }
        // No change of type 20 or 21 arrived, so the same instance is returned.
        return this;
    }

    public static class Actions {

        /**
         * Carries the arrays as given; they are not frozen here.
         */
        public static class Initialize implements Action {
            final SparseArray cardSectionObjects;
            final SparseArray backendCardObjects;

            public Initialize(SparseArray cardSectionObjects,
                              SparseArray backendCardObjects) {
                this.cardSectionObjects = cardSectionObjects;
                this.backendCardObjects = backendCardObjects;
            }
        }

    }

}
