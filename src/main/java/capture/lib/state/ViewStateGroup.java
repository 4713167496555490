/*
 * Groups five view sub-states into one StateGroup stored at index 11 of the root state, each held
 * in a fixed slot of an array. The index constants, the @SubState annotations, the casts in the
 * constructor and createInitialState must all agree. VIEW_STATE_INDEX_COUNT sizes the array, so it
 * must exceed every index.
 */
package capture.lib.state;

import capture.lib.redux.Selector;
import capture.lib.redux.StateGroup;
import capture.lib.redux.SubState;
import capture.lib.redux.SubStateSelector;

public class ViewStateGroup extends StateGroup {
    public static final Selector<ViewStateGroup> selector = new SubStateSelector<>(State.selector, 11);

    final static int UPLOADS_VIEW_INDEX = 0;
    final static int ERROR_LIST_INDEX = 1;
    final static int FREE_UP_SPACE_INDEX = 2;
    final static int SLIDESHOW_INDEX = 3;
    final static int MOVE_TO_COFFER_INDEX = 4;
    final static int VIEW_STATE_INDEX_COUNT = 5;

    @SubState(index = UPLOADS_VIEW_INDEX) public final UploadsState uploadsState;
    @SubState(index = ERROR_LIST_INDEX) public final ErrorListState errorListState;
    @SubState(index = FREE_UP_SPACE_INDEX) public final FreeUpSpaceState freeUpSpace;
    @SubState(index = SLIDESHOW_INDEX) public final SlideshowState slideshowState;
    @SubState(index = MOVE_TO_COFFER_INDEX) public final CofferMoveState moveToCofferState;

    protected ViewStateGroup(Class<?> stateGroup, StateGroup prevGroup, Object[] subStates) {
        super(stateGroup, prevGroup, subStates);

        // Each cast assumes its slot holds the matching type; a wrong object in a slot throws
        // ClassCastException here.
        this.uploadsState = (UploadsState)subStates[UPLOADS_VIEW_INDEX];
        this.errorListState = (ErrorListState)subStates[ERROR_LIST_INDEX];
        this.freeUpSpace = (FreeUpSpaceState)subStates[FREE_UP_SPACE_INDEX];
        this.slideshowState = (SlideshowState)subStates[SLIDESHOW_INDEX];
        this.moveToCofferState = (CofferMoveState)subStates[MOVE_TO_COFFER_INDEX];
    }

    @Override
    protected StateGroup createNewState(Object[] subStates) {
        // Passes this group as prevGroup to the StateGroup constructor; the initial group below
        // passes null instead.
        return new ViewStateGroup(ViewStateGroup.class, this, subStates);
    }

    public static ViewStateGroup createInitialState() {
        // Fills every slot with a fresh default sub-state; a slot left null would leave its field
        // null.
        Object[] viewStates = new Object[VIEW_STATE_INDEX_COUNT];
        viewStates[UPLOADS_VIEW_INDEX] = new UploadsState();
        viewStates[ERROR_LIST_INDEX] = new ErrorListState();
        viewStates[FREE_UP_SPACE_INDEX] = new FreeUpSpaceState();
        viewStates[SLIDESHOW_INDEX] = new SlideshowState();
        viewStates[MOVE_TO_COFFER_INDEX] = new CofferMoveState();

        return new ViewStateGroup(ViewStateGroup.class, null, viewStates);
    }
}
