/*
 * Groups the four SelectionState instances stored at SELECTION_INDEX of the root State, one per
 * context in SelectionStateIndex. The constructor reads them from the substates array by position,
 * so the array order must match the SubState index values 0 to 3. createInitialState builds the
 * empty starting group with no source, and createNewState lets the StateGroup base build a new
 * group from an updated array with this group as source.
 */
package capture.lib.state;

import capture.lib.redux.Selector;
import capture.lib.redux.StateGroup;
import capture.lib.redux.SubState;
import capture.lib.redux.SubStateSelector;

class SelectionStateGroup extends StateGroup {
    public static final Selector<SelectionStateGroup> selector =
            new SubStateSelector<>(State.selector, State.SELECTION_INDEX);

    @SubState(index = SelectionStateIndex.PHOTOS)
    public final SelectionState photosSelection;

    @SubState(index = SelectionStateIndex.CREATE_ALBUM)
    public final SelectionState createAlbumSelection;

    @SubState(index = SelectionStateIndex.SELECT_MEDIA)
    public final SelectionState selectMediaSelection;

    @SubState(index = SelectionStateIndex.ALBUM)
    public final SelectionState albumSelection;

    protected SelectionStateGroup(Class<?> clazz, StateGroup source, Object[] substates) {
        super(clazz, source, substates);
        // Positions 0 to 3 equal PHOTOS, CREATE_ALBUM, SELECT_MEDIA and ALBUM; a reordered array
        // would give the fields the wrong contexts.
        photosSelection = (SelectionState) substates[0];
        createAlbumSelection = (SelectionState) substates[1];
        selectMediaSelection = (SelectionState) substates[2];
        albumSelection = (SelectionState) substates[3];
    }

    @Override
    protected StateGroup createNewState(Object[] substates) {
        return new SelectionStateGroup(SelectionStateGroup.class, this, substates);
    }

    public static SelectionStateGroup createInitialState() {
        Object[] substates = new Object[] {
                new SelectionState(SelectionStateIndex.PHOTOS),
                new SelectionState(SelectionStateIndex.CREATE_ALBUM),
                new SelectionState(SelectionStateIndex.SELECT_MEDIA),
                new SelectionState(SelectionStateIndex.ALBUM),
        };
        // The initial group has no earlier state, so its source is null.
        return new SelectionStateGroup(SelectionStateGroup.class, null, substates);
    }
}
