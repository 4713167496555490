/*
 * Holds the root of the redux state tree, a StateGroup whose fifteen sub-states sit in an Object
 * array and are exposed as typed final fields. The index constants give each sub-state's array
 * position, the SubState annotations repeat them for the base class, and the constructor casts
 * each slot to its field. createInitialState fills every slot with a default sub-state, and
 * createNewState lets StateGroup build a new root from an updated array with the current state as
 * source. Sub-state selectors such as those of RemoteCardState and SelectionStateGroup reach their
 * part through selector and these constants.
 */
package capture.lib.state;

import capture.lib.redux.Selector;
import capture.lib.redux.StateGroup;
import capture.lib.redux.SubState;

public class State extends StateGroup {
    // Note: these index values must match the order that sub substates are declared.
    static final int ACCOUNT_INDEX = 0;
    static final int ALBUMS_INDEX = 1;
    static final int TIMELINE_INDEX = 2;
    static final int UNDO_INDEX = 3;
    static final int SYNC_INDEX = 4;
    static final int SETTINGS_INDEX = 5;
    static final int DEVICE_INDEX = 6;
    static final int CARD_INDEX = 7;
    static final int REMOTE_CARD_INDEX = 8;
    static final int TIME_INDEX = 9;
    static final int SELECTION_INDEX = 10;
    static final int VIEW_INDEX = 11;
    static final int CARD_SECTION_INDEX = 12;
    static final int INSTANTS_INDEX = 13;
    static final int COLLECTION_INDEX = 14;
    /**
     * Sizes the array in createInitialState, so it must be one more than the highest index or the
     * last assignment there throws ArrayIndexOutOfBoundsException. A new sub-state needs a new
     * index, a higher count, an annotated field, a cast in the constructor and an initial value.
     */
    static final int STATE_INDEX_COUNT = 15;

    /**
     * Every sub-state selector in this tree chains from this root selector.
     */
    public static final Selector<State> selector = StateGroup.getRootSelector(State.class);

    @SubState(index = State.ACCOUNT_INDEX)
    public final AccountState account;
    @SubState(index = State.ALBUMS_INDEX)
    public final AlbumsState albums;
    @SubState(index = State.TIMELINE_INDEX)
    public final TimelineState timeline;
    @SubState(index = State.UNDO_INDEX)
    public final UndoState undo;
    @SubState(index = State.SYNC_INDEX)
    public final SyncState sync;
    @SubState(index = State.SETTINGS_INDEX)
    public final SettingsState settings;
    @SubState(index = State.DEVICE_INDEX)
    public final DeviceState device;
    @SubState(index = State.CARD_INDEX)
    public final CardState card;
    @SubState(index = State.REMOTE_CARD_INDEX)
    public final RemoteCardState remoteCard;
    @SubState(index = State.TIME_INDEX)
    public final TimeState time;
    @SubState(index = State.SELECTION_INDEX)
    public final SelectionStateGroup selection;
    @SubState(index = State.VIEW_INDEX)
    public final ViewStateGroup view;
    @SubState(index = State.CARD_SECTION_INDEX)
    public final CardSectionState cardSection;
    @SubState(index = State.INSTANTS_INDEX)
    public final InstantsState instants;
    @SubState(index = State.COLLECTION_INDEX)
    public final CollectionState collection;

    /**
     * Each slot is cast to its declared type, so an object of the wrong type at an index fails
     * here with ClassCastException when the state is built.
     */
    protected State(Class<?> clazz, StateGroup source, Object[] substates) {
        super(clazz, source, substates);
        this.account = (AccountState) substates[State.ACCOUNT_INDEX];
        this.albums = (AlbumsState) substates[State.ALBUMS_INDEX];
        this.timeline = (TimelineState) substates[State.TIMELINE_INDEX];
        this.undo = (UndoState) substates[State.UNDO_INDEX];
        this.sync = (SyncState) substates[State.SYNC_INDEX];
        this.settings = (SettingsState) substates[State.SETTINGS_INDEX];
        this.device = (DeviceState) substates[State.DEVICE_INDEX];
        this.card = (CardState) substates[State.CARD_INDEX];
        this.remoteCard = (RemoteCardState) substates[State.REMOTE_CARD_INDEX];
        this.time = (TimeState) substates[State.TIME_INDEX];
        this.selection = (SelectionStateGroup) substates[State.SELECTION_INDEX];
        this.view = (ViewStateGroup) substates[State.VIEW_INDEX];
        this.cardSection = (CardSectionState) substates[State.CARD_SECTION_INDEX];
        this.instants = (InstantsState) substates[State.INSTANTS_INDEX];
        this.collection = (CollectionState) substates[State.COLLECTION_INDEX];
    }

    @Override
    protected StateGroup createNewState(Object[] substates) {
        return new State(State.class, this, substates);
    }

    public static State createInitialState() {
        Object[] substates = new Object[State.STATE_INDEX_COUNT];
        // Selection and view slots hold groups built by their own createInitialState; the others
        // are single sub-states.
        substates[State.ACCOUNT_INDEX] = new AccountState(new AccountState.Builder());
        substates[State.ALBUMS_INDEX] = new AlbumsState();
        substates[State.TIMELINE_INDEX] = new TimelineState();
        substates[State.UNDO_INDEX] = new UndoState();
        substates[State.SYNC_INDEX] = new SyncState();
        substates[State.SETTINGS_INDEX] = new SettingsState();
        substates[State.DEVICE_INDEX] = new DeviceState();
        substates[State.CARD_INDEX] = new CardState();
        substates[State.REMOTE_CARD_INDEX] = new RemoteCardState();
        substates[State.TIME_INDEX] = new TimeState();
        substates[State.SELECTION_INDEX] = SelectionStateGroup.createInitialState();
        substates[State.VIEW_INDEX] = ViewStateGroup.createInitialState();
        substates[State.CARD_SECTION_INDEX] = new CardSectionState();
        substates[State.INSTANTS_INDEX] = new InstantsState();
        substates[State.COLLECTION_INDEX] = new CollectionState();
        // The initial root has no earlier state, so its source is null.
        return new State(State.class, null, substates);
    }
}
