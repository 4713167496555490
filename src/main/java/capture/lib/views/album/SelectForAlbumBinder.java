/*
 * Drives a screen for choosing files to add to one album, on top of a GalleryBinder that shows the
 * file list. The list comes from one of two filtered selectors, chosen by whether the album is a
 * Potm album, and the gallery menu is shown only for non-Potm albums. Starting sets the current
 * album and activates selection slot 1, and each selection change refreshes the toolbar. Cancel
 * and Done both navigate back and mark slot 1 to be cancelled when updates stop; Done first adds
 * the chosen files.
 */
package capture.lib.views.album;

import capture.lib.analytics.Analytics;
import capture.lib.media.ImageFetcher;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AlbumsService;
import capture.lib.services.PotmHelper;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.GroupingSelectionSelector;
import capture.lib.util.AlbumUtils;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.photos.GalleryBinder;

import com.google.common.collect.ImmutableSet;

public class SelectForAlbumBinder extends BaseUpdatingViewBinder {

    private final SelectForAlbumView view;
    private final StateStore stateStore;
    private final Long albumId;
    private final AlbumsService albumsService;
    public final GalleryBinder galleryBinder;
    /**
     * The last selection set pushed to the toolbar. It is null until the first update runs, and
     * onDoneTapped reads it to decide what to add.
     */
    private ImmutableSet currSelection = null;
    private final Selector<SelectionState> selectionStateSelector;
    private final GroupingSelectionSelector groupingSelectionSelector;
    /**
     * Either exit action sets this, so that stopListeningForUpdates dispatches Cancel for slot 1.
     * If the screen is left any other way, it stays false and the selection is left as is.
     */
    private boolean cancelOnExit;

    public SelectForAlbumBinder(
        SelectForAlbumView viewArg,
        long albumIdArg,
        UpdateCoordinator updateCoordinatorArg,
        AlbumsService albumsServiceArg,
        Analytics analytics,
        StateStore stateStore,
        ImageFetcher imageFetcher) {
        super(updateCoordinatorArg);
        view = viewArg;
        albumId = albumIdArg;
        albumsService = albumsServiceArg;
        this.stateStore = stateStore;

        Selector<Boolean> isPotmAlbum = PotmHelper.isPotmAlbum;
        Selector fileListSelector = BooleanSelectors.conditional(isPotmAlbum,
            new FileListSelector(
                PotmHelper.selectForPotmFilterSelector, TimelineState.allLogicalFilesSelector),
            new FileListSelector(
                FileListSelector.selectForAlbumFilterSelector, TimelineState.allLogicalFilesSelector));
        SelectorContext selectorContext = updateCoordinatorArg.createActiveSelectorContext();
        // This is read once through a fresh active context, so the gallery's menu setting stays
        // fixed for this binder's life even if the album's Potm flag later changes.
        boolean showMenu = !selectorContext.select(isPotmAlbum);
        selectionStateSelector = SelectionState.selector(1);
        groupingSelectionSelector = new GroupingSelectionSelector(fileListSelector, 1);
        galleryBinder = new GalleryBinder(viewArg,
            fileListSelector,
            TimelineState.allNonMasterGroupFilesSelector,
            showMenu,
            updateCoordinatorArg,
            stateStore,
            imageFetcher,
            analytics,
            1,
            ConstSelector.constant(1),
            c -> TimelineState.emptyTripArray);
    }

    @Override public void startListeningForUpdates() {
        // The album and the selection slot are set up before either the base listener or the
        // gallery listener starts.
        albumsService.setCurrentAlbum(albumId).logException("Failed to set current album to " + albumId);
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(1));
        super.startListeningForUpdates();
        galleryBinder.startListeningForUpdates();
    }

    @Override public void stopListeningForUpdates() {
        super.stopListeningForUpdates();
        galleryBinder.stopListeningForUpdates();
        if (cancelOnExit) {
            stateStore.dispatch(new SelectionState.SelectionAction.Cancel(1));
        }
    }

    @Override public Runnable selectDerivedState(SelectorContext selectorContext) {
        ImmutableSet selectedSet = selectorContext.select(groupingSelectionSelector);
        SelectionState selectorState = selectorContext.select(selectionStateSelector);
        Object prevBinder = selectorContext.selectPrev(this);
        // The selections are compared by reference, so an equal set held in a new instance still
        // counts as a change. A missing previous value for this binder marks the first run.
        boolean changed = prevBinder == null ||
                selectorContext.selectPrev(groupingSelectionSelector) != selectedSet ||
                selectorContext.selectPrev(selectionStateSelector) != selectorState;
        return changed ? () -> {
            // Only a new selection set redraws the toolbar; a change in selection state alone runs
            // this but leaves the view untouched. For example, three selected files give the label
            // for 3 and an enabled toolbar, while none give the label for 0 and a disabled one.
            if (currSelection != selectedSet) {
                currSelection = selectedSet;
                int currentSelectionCount = selectedSet.size();
                String title = AlbumUtils.getSelectionCountLabel(currentSelectionCount);
                view.setSelectionToolbarState(title, currentSelectionCount > 0);
            }
        } : UpdateCoordinator.noop;
    }

    public void onCancelTapped() {
        cancelOnExit = true;
        // Passes 0 as the count because nothing is added.
        view.navigateBack(0);
    }

    public void onDoneTapped() {
        // With nothing selected, Done does nothing and the screen stays open.
        if (currSelection.size() > 0) {
            // we're done here, add the files to the album
            albumsService.addFiles(
                albumId, currSelection.asList())
                .logException("Failed to add " + currSelection.size() + " files to album with id " + albumId);
            cancelOnExit = true;
            view.navigateBack(currSelection.size());
        }
    }

}
