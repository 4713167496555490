/*
 * Drives an external media picker. It wraps a GalleryBinder fed by the given grouping and file
 * selectors, and watches the selection for value 2 through a GroupingSelectionSelector.
 * Construction dispatches a Cancel for that selection, and starting to listen dispatches Activate
 * before both binders listen. Stopping dispatches Cancel only after onToolbarDone has set
 * cancelOnExit. Each change in selection size either updates the toolbar label or, for single
 * selection, finishes as soon as one item is picked.
 */
package capture.lib.views.photos;

import capture.lib.analytics.Analytics;
import capture.lib.media.ImageFetcher;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.GroupingSelectionSelector;
import capture.lib.util.AlbumUtils;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public class SelectMediaBinder extends BaseUpdatingViewBinder {
    public final GalleryBinder galleryBinder;
    private final SelectExternalView view;
    private final boolean allowsMultipleSelection;
    private final StateStore stateStore;
    private final GroupingSelectionSelector groupingSelectionSelector;
    /**
     * Last selection seen by the update runnable; it stays null until the first run, which
     * getSelection treats as empty.
     */
    private ImmutableSet currSelection;
    private boolean cancelOnExit;

    public SelectMediaBinder(SelectExternalView view, Selector groupingSelector,
            Selector uiFilesSelector, UpdateCoordinator uc, Analytics analytics,
            ImageFetcher imageFetcher, StateStore stateStore, boolean allowsMultipleSelection) {
        super(uc);
        this.view = view;

        groupingSelectionSelector = new GroupingSelectionSelector(groupingSelector, 2);
        this.stateStore = stateStore;

        galleryBinder = new GalleryBinder(
                view,
                groupingSelector,
                uiFilesSelector,
                true,
                uc,
                stateStore,
                imageFetcher,
                analytics,
                2,
                ConstSelector.constant(1),
                prevProps -> TimelineState.emptyTripArray);
        this.allowsMultipleSelection = allowsMultipleSelection;

        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(2));
    }

    @Override
    public void startListeningForUpdates() {
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(2));
        super.startListeningForUpdates();
        galleryBinder.startListeningForUpdates();
    }

    @Override
    public void stopListeningForUpdates() {
        super.stopListeningForUpdates();
        galleryBinder.stopListeningForUpdates();

        // Without an earlier onToolbarDone, the selection state is left as it is when listening
        // stops.
        if (cancelOnExit) {
            stateStore.dispatch(new SelectionState.SelectionAction.Cancel(2));
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ImmutableSet selection = selectorContext.select(groupingSelectionSelector);

        // The identical set instance from the previous pass means nothing changed, so no work is
        // queued.
        if (selectorContext.selectPrev(this) != null
                && selectorContext.selectPrev(groupingSelectionSelector) == selection) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            int size = selection.size();
            // Only a change in size reaches the view; a different set with the same count just
            // replaces currSelection. Example: in single-selection mode, going from 0 to 1 item
            // calls onToolbarDone once, and swapping to another single item does nothing.
            boolean isFirst = currSelection == null || currSelection.size() != size;
            currSelection = selection;
            if (!isFirst) {
                return;
            }

            // If the caller allows multiple selection, then just update the view and wait for
            // them to hit done. Otherwise, automatically report the selected item and go.
            if (allowsMultipleSelection) {
                view.setSelectionToolbarState(AlbumUtils.getSelectionCountLabel(size), size > 0);
            } else if (size == 1) {
                view.onToolbarDone();
            }
        };
    }

    public List getSelection() {
        return currSelection == null ? ImmutableList.of() : currSelection.asList();
    }

    public void onToolbarDone() {
        // Assume done is only called from terminal actions
        cancelOnExit = true;
    }
}
