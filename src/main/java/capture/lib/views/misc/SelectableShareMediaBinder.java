/*
 * Drives a multi-select share screen from selection state slot 0. Static selectors turn that slot
 * and the timeline files into a count label, an immutable id set and a total size, and
 * viewPropsSelector packs these into a ViewProps. selectDerivedState returns a runnable that
 * stores the props in currProps and refreshes items, buttons and label. Item binders read
 * currProps through isSelected and toggle ids through onViewSelected, which dispatches to the
 * store, so the view changes only after the store update comes back. Share and add-to-album taps
 * pass the selected ids to the view, and add-to-album results are resolved into album objects
 * asynchronously before a snackbar appears.
 */
package capture.lib.views.misc;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.util.AlbumUtils;
import capture.lib.util.ShareMediaUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractCollection;

public class SelectableShareMediaBinder extends BaseUpdatingViewBinder implements SelectableItemBinderFactory {
    private final SelectableShareMediaView view;
    private final Analytics analytics;

    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final Selector viewPropsSelector;

    private final SnackbarBinder snackbarBinder;

    /**
     * Package-visible because each SelectableItemBinder builds its ImageBinder from it.
     */
    final ImageFetcher imageFetcher;

    /**
     * Null until the first update runnable runs. Every handler copies it into a local and returns
     * early while it is null.
     */
    private ViewProps currProps;

    /**
     * Slot 0 is the same index used by every action this class dispatches.
     */
    private static final Selector selectionStateSelector = SelectionState.selector(0);

    public static final Selector selectionSelector =
            MappingSelector.map(
                    selectionStateSelector,
                    selection -> {
                        // Copying the ids into an ImmutableSet gives the update runnable a value
                        // that Objects.equal can compare between updates.
                        ImmutableSet.Builder<Long> selectionBuilder = ImmutableSet.builder();

                        for (Object id : ((SelectionState) selection).selection) {
                            selectionBuilder.add((Long) id);
                        }
                        return selectionBuilder.build();
                    });

    /**
     * Sums the sizes of timeline files whose id is selected. Selected ids missing from the
     * timeline add nothing, and an empty selection gives 0; for example, selected files of sizes
     * 100, 200 and 300 give 600.
     */
    public static final Selector selectionSizeSelector =
            MappingSelector.map(
                    selectionStateSelector,
                    TimelineState.allTimelineFilesSelector,
                    (selection, timelineFiles) -> timelineFiles.stream()
                            .filter(file -> ((SelectionState) selection).selection.contains(file.id))
                            .map(FileObject::getSize)
                            .reduce(0l, Long::sum));

    private static final Selector selectionCountSelector = MappingSelector.map(selectionSelector, ids -> ((AbstractCollection) ids).size());
    /**
     * The label is derived from the count, which is derived from the id set, so all three change
     * together.
     */
    private static final Selector selectionCountLabelSelector = MappingSelector.map(selectionCountSelector, count -> getSelectionCountLabelForMemoryShare((Integer) count));

    public SelectableShareMediaBinder(
            SelectableShareMediaView view,
            UpdateCoordinator updateCoordinator,
            StateStore stateStore,
            ObjectStore objectStore,
            ImageFetcher imageFetcher,
            Analytics analytics,
            SnackbarBinder snackbarBinder) {
        super(updateCoordinator);

        this.view = view;
        this.imageFetcher = imageFetcher;
        this.analytics = analytics;
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.snackbarBinder = snackbarBinder;

        // Combines label, ids and size into one ViewProps per selector evaluation.
        viewPropsSelector = new MappingSelector3<String, ImmutableSet, Long, ViewProps>(
                selectionCountLabelSelector,
                selectionSelector,
                selectionSizeSelector
        ) {
            @Override
            public ViewProps map(String countLabel, ImmutableSet selection, Long selectionSize) {
                return new ViewProps(countLabel, selection, selectionSize);
            }
        };
    }

    /**
     * A count of zero or below gives the prompt string; any other count is formatted into the
     * items-selected string, so 3 yields that string formatted with 3.
     */
    private static String getSelectionCountLabelForMemoryShare(int selectionCount) {
        if (selectionCount <= 0) {
            return CaptureStrings.getString("Photos_SelectPhotos");
        } else {
            return CaptureStrings.formatString("Generic_Items_Selected", selectionCount);
        }
    }

    boolean isSelected(long fileObjectId) {
        // False before the first update, so item binders show nothing selected until props arrive.
        return currProps != null && currProps.selectedIds.contains(fileObjectId);
    }

    /**
     * Dispatches Remove for a selected id and Add otherwise. currProps is not touched here; the
     * item overlays change when the resulting store update reaches selectDerivedState.
     */
    void onViewSelected(long fileObjectId) {
        ViewProps props = currProps;
        if (props == null) {
            return;
        }
        if (isSelected(fileObjectId)) {
            stateStore.dispatch(new SelectionState.SelectionAction.Remove(0, fileObjectId));
        } else {
            stateStore.dispatch(new SelectionState.SelectionAction.Add(0, fileObjectId));
        }
    }

    public void onAddToAlbumTapped() {
        ViewProps props = currProps;
        // Does nothing without props or with an empty selection.
        if (props == null || props.selectedIds.isEmpty()) {
            return;
        }

        AsyncResult<ShareDialogBinder.ShareDialogResult> result = new AsyncResult<>();

        // The view completes this AsyncResult, and its callback sends the outcome to
        // onAddToAlbumResult.
        result.setCallback((res, ex) -> onAddToAlbumResult(res, ex));

        view.goToAddToAlbum(currProps.selectedIds, result);
    }

    private void onAddToAlbumResult(final ShareDialogBinder.ShareDialogResult result, Throwable ex) {
        // On failure the error message goes to backend analytics and is logged, and nothing else
        // runs.
        if (ex != null) {
            analytics.backend().instantsAddToAlbumError(ex.getMessage());
            Logger.exception(ex, "Failed to add selection to an album!");
            return;
        }

        // The existing-album and created-album branches are independent, so a result carrying both
        // triggers two asynchronous lookups and two outcomes.
        if (result.filesAddedToAlbum != null) {
            AsyncResult<StoredObject> getResult = objectStore.getObjectAsync(result.filesAddedToAlbum.targetId);
            getResult.setCallback((obj, objErr) -> {
                if (objErr != null) {
                    Logger.exception(objErr, "Failed to get an existing album object!");
                    return;
                }

                AlbumObject album = (AlbumObject) obj;
                // Passes the already-in-album count through, a fixed 0, the MEMORIES source and
                // the album's sharing flag.
                AlbumUtils.onAlbumSelectedResult(
                        result.filesAddedToAlbum,
                        result.alreadyInAlbumCount,
                        0,
                        stateStore,
                        analytics,
                        snackbarBinder,
                        AlbumUtils.Source.MEMORIES,
                        album.isSharingAllowed());
            });
        }

        if (result.createdAlbum != null) {
            AsyncResult<StoredObject> getResult = objectStore.getObjectAsync(result.createdAlbum.id);
            getResult.setCallback((obj, objErr) -> {
                if (objErr != null) {
                    Logger.exception(objErr, "Failed to get a new album object!");
                    return;
                }

                AlbumObject album = (AlbumObject) obj;
                // The message depends on whether the new album allows sharing, and the button
                // opens that album.
                String displayText = CaptureStrings.getString(
                        album.isSharingAllowed()
                                ? "ShareDialog_Result_AlbumCreatedShared"
                                : "ShareDialog_Result_AlbumCreatedPrivate");
                String buttonText = CaptureStrings.getString("ShareDialog_Result_ViewAlbum");

                Runnable openAlbum = () -> view.goToAlbum(album.id);

                snackbarBinder.showSnackbarPrompt(displayText, buttonText, openAlbum);
            });
        }
    }

    public void onShareLinkTapped() {
        onShareTapped(false);
    }

    public void onShareAttachmentTapped() {
        onShareTapped(true);
    }

    /**
     * download is false for the link path and true for the attachment path; an empty selection
     * does nothing.
     */
    private void onShareTapped(boolean download) {
        ViewProps props = currProps;
        if (props == null || props.selectedIds.size() == 0) {
            return;
        }

        view.goToShare(currProps.selectedIds, download);
    }

    public void onSelectionToggled() {
        ViewProps props = currProps;
        // Reports zero when no props have arrived yet.
        int selectedCount = props == null ? 0 : props.selectedIds.size();
        analytics.backend().instantsShareSelectionToggle(selectedCount);
    }

    public void onCancelShare() {
        ViewProps props = currProps;
        int selectedCount = props == null ? 0 : props.selectedIds.size();
        analytics.backend().shareCancel(selectedCount);
    }

    public void exitSelectionView() {
        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(0));
    }

    public void enterSelectionView(long defaultSelection) {
        analytics.backend().instantsShareStart();
        // Activation is dispatched before the default id is added, so the selection starts with
        // that one item.
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(0));
        stateStore.dispatch(new SelectionState.SelectionAction.Add(0, defaultSelection));
    }

    @Override
    public SelectableItemBinder createSelectableItemBinder(SelectableItemView view) {
        return new SelectableItemBinder(view, this);
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        final ViewProps props = (ViewProps) selectorContext.select(viewPropsSelector);
        // The no-op is returned only when this binder already has a previous result and the new
        // ViewProps is the identical object to the previous one; on the first pass a runnable is
        // always returned.
        if (selectorContext.selectPrev(this) != null && props == selectorContext.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }
        return () -> {
            // The first run applies items, buttons and label without comparing against old props.
            boolean initialUpdate = currProps == null;
            ViewProps oldProps = currProps;
            currProps = props;

            if (initialUpdate || !Objects.equal(props.selectedIds, oldProps.selectedIds)) {
                view.refreshItems();

                int selectedCount = props.selectedIds.size();

                // Selection-toggle analytics fire only for changes after the first update.
                if (!initialUpdate) {
                    onSelectionToggled();
                }

                if (selectedCount > 0) {
                    view.enableAddToAlbumButton(true);
                    // The share type comes from the total size and the count. The switch has no
                    // default, so any other type leaves both share buttons as they were while
                    // add-to-album stays enabled.
                    switch(ShareMediaUtil.getShareType(props.selectionSize, selectedCount)){
                        case Link:
                            view.enableShareLinkButton(true);
                            view.enableShareAttachmentButton(false);
                            break;
                        case Attachment:
                            view.enableShareLinkButton(false);
                            view.enableShareAttachmentButton(true);
                            break;
                        case Both:
                            view.enableShareLinkButton(true);
                            view.enableShareAttachmentButton(true);
                            break;
                    }
                } else {
                    // An empty selection disables all three action buttons.
                    view.enableShareLinkButton(false);
                    view.enableShareAttachmentButton(false);
                    view.enableAddToAlbumButton(false);
                }
            }

            // The label is compared separately, so a label change is applied even when the id set
            // is unchanged.
            if (initialUpdate || !Objects.equal(props.countLabel, oldProps.countLabel)) {
                view.setCountLabel(props.countLabel);
            }
        };
    }

    public AsyncResult<FileObject> getFileObject(long id) {
        // Loads on the object store's executor and yields null when the stored object is not a
        // FileObject.
        return AsyncResult.onExecutor(
                objectStore.getExecutor(),
                () -> {
                    StoredObject obj = objectStore.getObject(id);
                    return obj instanceof  FileObject ? (FileObject) obj : null;
                }
        );
    }

    /**
     * Immutable snapshot of one selector evaluation; currProps always holds one of these or null.
     */
    private static class ViewProps {
        private ViewProps(String selectionLabel, ImmutableSet<Long> selectedIds, long selectionSize) {
            this.countLabel = selectionLabel;
            this.selectedIds = selectedIds;
            this.selectionSize = selectionSize;
        }

        final String countLabel;
        final ImmutableSet<Long> selectedIds;
        final long selectionSize;
    }
}
