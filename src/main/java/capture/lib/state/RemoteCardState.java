/*
 * Holds the redux sub-state for remote cards and service messages, stored at REMOTE_CARD_INDEX of
 * the root State. SetCards and SetServiceMessages each replace one collection wholesale and mark
 * it loaded; isInitialized becomes true only after both have arrived. Until then, object-store
 * changes and last-activated-card actions are ignored. Each reducer returns this unchanged or a
 * new instance made by copying the current fields into the private Builder and overriding some, so
 * a state is never modified after it is built.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.redux.Action;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;

import com.google.common.collect.ImmutableMap;

public class RemoteCardState {
    public static final Selector<RemoteCardState> selector = new SubStateSelector<>(State.selector, State.REMOTE_CARD_INDEX);
    public static final Selector<ImmutableMap<String, RemoteCard>> remoteCardsByKeySelector = MappingSelector.map(
            selector, input -> input.remoteCardsByKey);
    public static final Selector<SparseArray<ServiceMessageObject>> serviceMessagesByIdSelector = MappingSelector.map(
            selector, input -> input.serviceMessagesById);

    /**
     * Each action carries only the payload its reducer copies into the new state.
     */
    public static class Actions {
        public static class SetCards implements Action {
            private final ImmutableMap remoteCards;

            public SetCards(ImmutableMap remoteCards) {
                this.remoteCards = remoteCards;
            }
        }

        public static class SetServiceMessages implements Action {
            public final SparseArray serviceMessagesById;

            public SetServiceMessages(SparseArray serviceMessagesById) {
                this.serviceMessagesById = serviceMessagesById;
            }
        }

        /**
         * The timestamp, in seconds, is taken when the action is constructed, not when it is
         * reduced.
         */
        public static class SetLastActivatedCard implements Action {
            private final String remoteId;
            private final double time;

            public SetLastActivatedCard(String remoteId) {
                this.remoteId = remoteId;
                time = TimeUtil.currentTimeSeconds();
            }
        }
    }

    public final boolean isInitialized;
    public final ImmutableMap remoteCardsByKey;
    private final boolean remoteCardsInitialized;
    public final SparseArray serviceMessagesById;
    private final boolean serviceMessagesInitialized;
    public final String lastActivatedCardRemoteId;
    public final double lastActivatedTime;

    /**
     * Starting state used by State.createInitialState: both collections empty and not loaded, no
     * last activated card (empty id, time 0).
     */
    RemoteCardState() {
        this.isInitialized = false;
        this.remoteCardsByKey = ImmutableMap.of();
        this.remoteCardsInitialized = false;
        this.serviceMessagesById = SparseArray.of();
        this.serviceMessagesInitialized = false;
        this.lastActivatedCardRemoteId = "";
        this.lastActivatedTime = 0;
    }

    private RemoteCardState(Builder builder) {
        // Both flags are needed: after SetCards alone, remoteCardsInitialized is true but
        // isInitialized stays false until SetServiceMessages arrives.
        this.isInitialized = builder.serviceMessagesInitialized && builder.remoteCardsInitialized;
        this.remoteCardsByKey = builder.remoteCardsByKey;
        this.remoteCardsInitialized = builder.remoteCardsInitialized;
        this.serviceMessagesById = builder.serviceMessagesById;
        this.serviceMessagesInitialized = builder.serviceMessagesInitialized;
        this.lastActivatedCardRemoteId = builder.lastActivatedCardRemoteId;
        this.lastActivatedTime = builder.lastActivatedTime;
    }

    private static class Builder {
        private ImmutableMap remoteCardsByKey;
        private boolean remoteCardsInitialized;
        private SparseArray serviceMessagesById;
        private boolean serviceMessagesInitialized;
        private String lastActivatedCardRemoteId;
        private double lastActivatedTime;

        /**
         * Copies every field except isInitialized, which the new state's constructor recomputes
         * from the two loaded flags.
         */
        Builder(RemoteCardState state) {
            this.remoteCardsByKey = state.remoteCardsByKey;
            this.serviceMessagesById = state.serviceMessagesById;
            this.serviceMessagesInitialized = state.serviceMessagesInitialized;
            this.remoteCardsInitialized = state.remoteCardsInitialized;
            this.lastActivatedCardRemoteId = state.lastActivatedCardRemoteId;
            this.lastActivatedTime = state.lastActivatedTime;
        }

        private RemoteCardState state() {
            return new RemoteCardState(this);
        }

        /**
         * Marks cards as loaded even when the map is empty, so an empty result still counts toward
         * isInitialized.
         */
        Builder setRemoteCards(ImmutableMap remoteCardsByKey) {
            this.remoteCardsByKey = remoteCardsByKey;
            this.remoteCardsInitialized = true;
            return this;
        }

        Builder setServiceMessages(SparseArray serviceMessagesById) {
            this.serviceMessagesById = serviceMessagesById;
            this.serviceMessagesInitialized = true;
            return this;
        }
    }

    private Builder builder() {
        return new Builder(this);
    }

    @Reducer
    public RemoteCardState onSetServiceMessages(Actions.SetServiceMessages action) {
        return builder()
                .setServiceMessages(action.serviceMessagesById)
                .state();
    }

    @Reducer
    public RemoteCardState onSetCards(Actions.SetCards action) {
        return builder()
                .setRemoteCards(action.remoteCards)
                .state();
    }

    @Reducer
    public RemoteCardState onObjectsChanged(ObjectActions.ObjectsChanged action) {
        // Until both collections are loaded there is nothing to update incrementally; the later
        // SetServiceMessages brings the full set.
        if (!isInitialized) {
            return this;
        }

        // Stays null while no change touches service messages, so such a change set returns this
        // without copying the array.
        SparseArray newServiceMessagesById = null;
        for (ChangeSet.Change change : (Iterable<ChangeSet.Change>) action.changes) {
            // Object type 15: service messages
            if (change.getObjectType() != 15) {
                continue;
            }
            long id = change.getObjectId();
            if (newServiceMessagesById == null) {
                // The array is copied once, on the first relevant change, and every later change
                // in the set modifies that copy.
                newServiceMessagesById = new SparseArray(serviceMessagesById);
            }
            // A change present afterwards inserts or overwrites its object; otherwise the id is
            // removed. With messages {5, 7}, a set adding 9 and deleting 5 yields {7, 9}.
            if (change.isPresentAfter()) {
                newServiceMessagesById.put(id, (ServiceMessageObject) change.getObject());
            } else {
                newServiceMessagesById.remove(id);
            }
        }
        if (newServiceMessagesById != null) {
            return builder()
                    .setServiceMessages(newServiceMessagesById.freeze())
                    .state();
        } else {
            return this;
        }
    }

    @Reducer
    public RemoteCardState onSetLastActivatedCard(Actions.SetLastActivatedCard action) {
        // A card activated before both collections are loaded is not recorded.
        if (!isInitialized) {
            return this;
        }

        // The fields are set directly because Builder has no setters for the last-activated
        // values.
        Builder builder = builder();
        builder.lastActivatedCardRemoteId = action.remoteId;
        builder.lastActivatedTime = action.time;
        return builder.state();
    }
}
