/*
 * Binds the share and add-to-album dialog to store state through selectors, and turns user taps
 * into service calls that end in one ShareDialogResult. The constructor picks which selection
 * feeds the dialog from the mode, then builds selectors for the view flags, the per-album item
 * rows and the binder props. selectDerivedState compares current and previous selector outputs and
 * returns a Runnable that pushes only the changed parts into the view. Tap handlers read
 * binderProps and currViewProps, and currViewProps is assigned only inside that Runnable, so
 * handlers rely on at least one update pass having run. Outcomes flow back through the shared
 * AsyncResult `result`, usually together with view.navigateBack(); share-link creation also waits
 * for the new album to sync via pendingAlbumId and syncedAlbumResult.
 */
package capture.lib.views.misc.share;

import capture.lib.CaptureStrings;
import capture.lib.Checksum;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AccountService;
import capture.lib.services.AlbumsService;
import capture.lib.services.UndoService;
import capture.lib.state.AccountState;
import capture.lib.state.AlbumsState;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.misc.SelectableShareMediaBinder;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A view binder for the share dialog, which shares the selected files as a link or as attachments,
 * or adds them to a new or an existing album.
 */
public class ShareDialogBinder extends BaseUpdatingViewBinder implements ShareDialogView.ShareDialogItemBinderFactory {

    private final ShareDialogView view;

    /**
     * Produces ViewProps; the constructor builds it with createViewPropsForAddToAlbum or
     * createViewPropsForShareDialog depending on forAddToAlbum.
     */
    private final Selector viewPropsSelector;
    private final Selector binderPropsSelector;
    /**
     * Produces the ImmutableList of per-album item props shown as targets, compared by equals
     * between passes to decide whether the list is pushed again.
     */
    private final Selector itemViewPropsSelector;
    /**
     * Yields a SparseArray of the selected FileObjects keyed by file id; the checksum, item, view
     * and binder selectors and selectedFilesNotInAlbumSelector all build on it.
     */
    private final Selector selectedFilesSelector;
    /**
     * Null until the Runnable from selectDerivedState has run once, and then replaced only when
     * the view props change; onAddToAlbumTap, createAlbum, createAlbumImpl, onShareAttachmentTap
     * and addToAlbum dereference it.
     */
    private ViewProps currViewProps;
    /**
     * Read eagerly in the constructor and refreshed on every selectDerivedState call, so handlers
     * see the latest owner name and selection even when no view update runs.
     */
    private BinderProps binderProps;

    private final DialogDisplayer dialogDisplayer;
    private final Analytics analytics;
    final ImageFetcher imageFetcher;
    private final UndoService undoService;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final AccountService accountService;
    private final AppSettingsService appSettingsService;

    /**
     * Single result channel for the dialog; every exit path sets it to a ShareDialogResult.
     */
    private final AsyncResult result;
    private final AlbumsService albumsService;

    /**
     * Non-null only while a share link waits for its album to sync; the Runnable in
     * selectDerivedState completes it once SyncedAlbumSelector reports the album.
     */
    private AsyncResult syncedAlbumResult;
    /**
     * Id of the share album awaiting sync; while non-null, each update pass watches that album,
     * and the sync callback resets it to null.
     */
    private Long pendingAlbumId;

    /**
     * Source of the selection: timeline and album read SelectionState slots 0 and 3, while
     * memories and collection both read SelectableShareMediaBinder's selection over the timeline
     * files.
     */
    public enum AddToAlbumFromMode {
        ADD_FROM_TIMELINE,
        ADD_FROM_ALBUM,
        ADD_FROM_MEMORIES,
        ADD_FROM_COLLECTION
    }

    /**
     * forAddToAlbum switches every derived selector between the add-to-album and the share
     * layouts; shareAfterAddToAlbum is baked into a constant selector, so it stays fixed for this
     * binder's life.
     */
    public ShareDialogBinder(ShareDialogView view, AddToAlbumFromMode addToAlbumFromMode, boolean forAddToAlbum,
                             boolean shareAfterAddToAlbum, AsyncResult result, UpdateCoordinator updateCoordinator,
                             AlbumsService albumsService, DialogDisplayer dialogDisplayer, Analytics analytics,
                             ImageFetcher imageFetcher, UndoService undoService, PlatformDelegate platformDelegate,
                             StateStore stateStore, AccountService accountService, AppSettingsService appSettingsService)
    {
        super(updateCoordinator);
        this.view = view;

        this.result = result;
        this.albumsService = albumsService;
        this.dialogDisplayer = dialogDisplayer;
        this.analytics = analytics;
        this.imageFetcher = imageFetcher;
        this.undoService = undoService;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.accountService = accountService;
        this.appSettingsService = appSettingsService;

        // Album mode filters the current album's file SparseArray; every other mode filters the
        // whole timeline grouping, so the selected set holds only files those sources still
        // contain.
        switch (addToAlbumFromMode) {
            case ADD_FROM_TIMELINE:
                selectedFilesSelector = MappingSelector.map(
                        TimelineState.allTimelineFilesSelector,
                        SelectionState.selectionSelector(0),
                        (fileGrouping, selection) -> selectedFiles(fileGrouping, (ImmutableSet) selection));
                break;
            case ADD_FROM_ALBUM:
                selectedFilesSelector = MappingSelector.map(
                        AlbumsState.currentAlbumFilesSelector,
                        SelectionState.selectionSelector(3),
                        (files, selection) -> selectedFilesInAlbum((SparseArray) files, (ImmutableSet) selection));
                break;
            case ADD_FROM_MEMORIES:
            case ADD_FROM_COLLECTION:
                selectedFilesSelector = MappingSelector.map(
                        TimelineState.allTimelineFilesSelector,
                        SelectableShareMediaBinder.selectionSelector,
                        (fileGrouping, selection) -> selectedFiles(fileGrouping, (ImmutableSet) selection));
                break;
            default:
                throw new RuntimeException("Invalid share dialog mode: " + addToAlbumFromMode);
        }

        // Selected checksums feed the per-album already-in-album counts, letting each album row
        // show how many selected files it already holds.
        final Selector selectedChecksumsSelector = MappingSelector.map(
                selectedFilesSelector,
                files -> checksumsOfFiles((SparseArray) files));
        final Selector alreadyInAlbumSelector = MappingSelector.map(
                AlbumsState.albumChecksumsByAlbumIdSelector,
                selectedChecksumsSelector,
                (checksumsByAlbumId, selectedChecksums) ->
                        ShareDialogItemBinder.getAlreadyInAlbumCount((SparseArray) checksumsByAlbumId, (ImmutableSet) selectedChecksums));

        final Selector nonDeletedAlbumsSelector = AlbumListSelectors.nonDeletedAlbumsSelector;
        // The share dialog lists only non-deleted albums whose sharing is allowed.
        final Selector sharedAlbumsSelector = CollectionSelectors.filter(
                nonDeletedAlbumsSelector,
                (key, album) -> ((AlbumObject) album).isSharingAllowed());
        // In add-to-album mode the view props ignore the selected files, and the item rows use
        // only shared albums when a share follows the add; otherwise all non-deleted albums are
        // listed.
        if (forAddToAlbum) {
            this.viewPropsSelector = MappingSelector.map(
                    AlbumsState.albumCountSelector,
                    ConstSelector.constant(shareAfterAddToAlbum),
                    (albumCount, shareAfter) -> ViewProps.createViewPropsForAddToAlbum((Pair) albumCount, shareAfter));
            this.binderPropsSelector = MappingSelector.map(
                    AccountState.ownerNameSelector,
                    selectedFilesSelector,
                    (ownerName, selectedFiles) -> new BinderProps(ownerName, (SparseArray) selectedFiles));
            this.itemViewPropsSelector = MappingSelector.map(
                    shareAfterAddToAlbum ? AlbumListSelectors.nonDeletedSharedAlbumsSelector : nonDeletedAlbumsSelector,
                    AlbumListSelectors.validAlbumCoverIdsSelector,
                    alreadyInAlbumSelector,
                    CollectionSelectors.sparseArraySize(selectedFilesSelector),
                    (albums, coverIdsByAlbumId, alreadyInAlbumCountByAlbumId, selectedItemCount) ->
                            ShareDialogItemBinder.createItemPropsForAddToAlbum((SparseArray) albums, (SparseArray) coverIdsByAlbumId, (SparseArray) alreadyInAlbumCountByAlbumId, selectedItemCount));
        } else {
            this.viewPropsSelector = MappingSelector.map(
                    selectedFilesSelector,
                    AlbumsState.albumCountSelector,
                    (selectedFiles, albumCount) -> ViewProps.createViewPropsForShareDialog((SparseArray) selectedFiles, (Pair) albumCount));
            this.binderPropsSelector = MappingSelector.map(
                    AccountState.ownerNameSelector,
                    selectedFilesSelector,
                    (ownerName, selectedFiles) -> new BinderProps(ownerName, (SparseArray) selectedFiles));
            this.itemViewPropsSelector = MappingSelector.map(
                    sharedAlbumsSelector,
                    AlbumListSelectors.validAlbumCoverIdsSelector,
                    alreadyInAlbumSelector,
                    CollectionSelectors.sparseArraySize(selectedFilesSelector),
                    (albums, coverIdsByAlbumId, alreadyInAlbumCountByAlbumId, selectedItemCount) ->
                            ShareDialogItemBinder.createItemViewProps((SparseArray) albums, (SparseArray) coverIdsByAlbumId, (SparseArray) alreadyInAlbumCountByAlbumId, selectedItemCount));
        }
        // Read at construction so the tap handlers have a selection and an owner name before the
        // first update pass.
        final SelectorContext subscriptionSelectorContext = updateCoordinator.createActiveSelectorContext();
        this.binderProps = (BinderProps) subscriptionSelectorContext.select(binderPropsSelector);

        //analytics
        if (!forAddToAlbum) {
            // Counted only for the share dialog, not for the add-to-album variant.
            analytics.backend().shareDialogSeen();
        }
    }

    /**
     * Builds a new selector on each call. The target album's checksums (an empty SparseArray if
     * the album has no entry) are compared with the selected files. Example: selected files A, B
     * and C, where only B's checksum is in album 7, give [A, C] for album 7.
     */
    Selector selectedFilesNotInAlbumSelector(long albumId) {
        final Selector selectedAlbumChecksumsSelector = MappingSelector.map(
                AlbumsState.albumChecksumsByAlbumIdSelector,
                ConstSelector.constant(albumId),
                ConstSelector.constant(SparseArray.of()),
                (albumChecksumsByAlbumId, selectedAlbumId, defaultValue) ->
                        ((SparseArray) albumChecksumsByAlbumId).get(selectedAlbumId.longValue(), defaultValue));

        return MappingSelector.map(
                selectedAlbumChecksumsSelector,
                selectedFilesSelector,
                (selectedAlbumChecksums, selectedFiles) ->
                        getFileIdsNotInAlbum((SparseArray) selectedAlbumChecksums, (SparseArray) selectedFiles));
    }

    /**
     * Walks every file in the grouping and keeps those whose id is in the selection, keyed by file
     * id; selected ids absent from the grouping are dropped.
     */
    private static SparseArray selectedFiles(FileGrouping.Grouping fileGrouping, ImmutableSet<Long> selection) {
        SparseArray.Builder selectedFilesBuilder = SparseArray.builder();
        for (FileObject file : fileGrouping) {
            if (selection.contains(file.id)) {
                selectedFilesBuilder.put(file.id, file);
            }
        }
        return selectedFilesBuilder.build();
    }

    /**
     * Same filter as selectedFiles, but over the values of the current album's SparseArray.
     */
    private static SparseArray selectedFilesInAlbum(SparseArray files, ImmutableSet<Long> selection) {
        SparseArray.Builder selectedFilesBuilder = SparseArray.builder();
        for (FileObject file : (Iterable<FileObject>) files.values()) {
            if (selection.contains(file.id)) {
                selectedFilesBuilder.put(file.id, file);
            }
        }
        return selectedFilesBuilder.build();
    }

    /**
     * Files without a checksum are skipped, so they never count toward an album's already-in-album
     * total; equal checksums collapse into one set entry.
     */
    private static ImmutableSet checksumsOfFiles(SparseArray files) {
        final ImmutableSet.Builder builder = ImmutableSet.builder();
        for (FileObject file : (Iterable<FileObject>) files.values()) {
            final Checksum checksum = file.getChecksum();
            if (checksum != null) {
                builder.add(checksum);
            }
        }
        return builder.build();
    }

    /**
     * A file with no checksum is always kept, since it can't be matched against the album.
     */
    private static Collection getFileIdsNotInAlbum(SparseArray albumChecksums, SparseArray selectedFiles) {
        final ImmutableList.Builder builder = ImmutableList.builder();
        // The album's checksums are copied into a set so each membership test is a hash lookup
        // rather than a list scan.
        final ImmutableCollection checksumSet = ImmutableSet.copyOf(albumChecksums.valueList());
        for (FileObject file : (ArrayList<FileObject>) selectedFiles.valueList()) {
            final Checksum checksum = file.getChecksum();
            if (checksum != null && checksumSet.contains(checksum)) {
                continue;
            }
            builder.add(file.id);
        }
        return builder.build();
    }
    /**
     * With no pending album a constant absent selector is used, so selectDerivedState always has a
     * selector to select and diff.
     */
    private Selector syncedAlbumSelector(Long pendingAlbumId) {
        return pendingAlbumId == null ? noPendingAlbumSelector : new SyncedAlbumSelector(pendingAlbumId);
    }

    private static final Selector noPendingAlbumSelector = ConstSelector.constant(Optional.absent());
    /**
     * Emits the pending album only when it is no longer pending creation and has a remote id; a
     * regular share must also have a shareUrl. Until then it emits absent.
     */
    private static final class SyncedAlbumSelector extends MappingSelector2 {
        @Override
        public Object map(Object albums, Object pendingAlbumId) {
            return map((SparseArray) albums, (Long) pendingAlbumId);
        }

        public Optional map(SparseArray albums, Long pendingAlbumId) {
            // The album is cast and used directly, so the pending id is expected to be present in
            // the albums state.
            final AlbumObject album = (AlbumObject) albums.get(pendingAlbumId.longValue());
            if (!album.isPendingCreation() && album.hasRemoteId()) {
                // A regular share counts as synced only once its shareUrl is set, because
                // onShareLinkTap hands that URL to the view.
                if (!album.isRegularShare() || album.shareUrl != null) {
                    return Optional.of(album);
                }
            }
            return Optional.absent();
        }

        public SyncedAlbumSelector(Long pendingAlbumId) {
            super(AlbumsState.albumsSelector, ConstSelector.constant(pendingAlbumId));
        }
    }

    /**
     * Called by the update coordinator on each pass. It returns UpdateCoordinator.noop when the
     * items, the view props and the synced album are all unchanged and this is not the first pass.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        // Assigned outside the returned Runnable, so it updates even when the pass returns noop.
        this.binderProps = (BinderProps) selectorContext.select(binderPropsSelector);

        final ImmutableList newItemViewPropsList = (ImmutableList) selectorContext.select(itemViewPropsSelector);
        final ImmutableList oldItemViewPropsList = (ImmutableList) selectorContext.selectPrev(itemViewPropsSelector);

        final ViewProps newViewProps = (ViewProps) selectorContext.select(viewPropsSelector);
        final ViewProps oldViewProps = (ViewProps) selectorContext.selectPrev(viewPropsSelector);

        // Absent unless a share link is waiting for its album to sync.
        final Selector syncedAlbumSelector = syncedAlbumSelector(pendingAlbumId);
        final Optional<AlbumObject> syncedAlbum = (Optional<AlbumObject>) selectorContext.select(syncedAlbumSelector);

        // A null previous value for this binder marks the first pass, when every view setter must
        // run whatever the diffs say.
        final boolean init = selectorContext.selectPrev(this) == null;
        final boolean itemsUpdated = !newItemViewPropsList.equals(oldItemViewPropsList);
        final boolean viewPropsUpdated = !newViewProps.equals(oldViewProps);
        final boolean syncedAlbumUpdated = !syncedAlbum.equals(selectorContext.selectPrev(syncedAlbumSelector));

        if (init || itemsUpdated || viewPropsUpdated || syncedAlbumUpdated) {
            // The Runnable captures the booleans and props computed above, so the view is changed
            // exactly as this pass decided.
            return () -> {
                if (init || itemsUpdated) {
                    view.setShareItems(newItemViewPropsList);
                }
                // On the first pass oldViewProps can be null; testing init first short-circuits
                // before oldViewProps is dereferenced, and the same order guards each comparison
                // below.
                if (init || newViewProps.hasSharedAlbums != oldViewProps.hasSharedAlbums) {
                    view.setAddNewTargetText(CaptureStrings.getString(newViewProps.hasSharedAlbums
                            ? "ShareDialog_CreateAlbum_CreateNewShared"
                            : "ShareDialog_CreateAlbum_CreateYourFirstShared"));
                }
                if (newViewProps.forAddToAlbum) {
                    if (init || viewPropsUpdated) {
                        if (init || newViewProps.shareAfterAddToAlbum != oldViewProps.shareAfterAddToAlbum) {
                            // if we are going to do two steps, hide the buttons
                            view.setAddToNewAlbumViewsVisible(!newViewProps.shareAfterAddToAlbum);
                            // In share-after mode the header names the shared-album target;
                            // otherwise it offers existing albums.
                            view.setShareTargetHeaderText(newViewProps.shareAfterAddToAlbum
                                    ? CaptureStrings.getString("ShareDialog_Header_AddToSharedAlbum")
                                    : CaptureStrings.getString("ShareDialog_Header_AddToExisting"));
                        }
                        // Assigned only when the props changed or on the first pass; equal props
                        // carry identical flags, so skipping the assignment loses nothing.
                        this.currViewProps = newViewProps;
                    }
                } else {
                    if (init || viewPropsUpdated) {
                        if (init || newViewProps.canShareAttachment != oldViewProps.canShareAttachment) {
                            // The attachment button and the full-quality note are shown or hidden
                            // together from the same flag.
                            view.setShareAttachmentButtonVisible(newViewProps.canShareAttachment);
                            view.setFullQualityShareExplanationVisible(newViewProps.canShareAttachment);
                        }
                        if (init || newViewProps.shareAfterAddToAlbum != oldViewProps.shareAfterAddToAlbum) {
                            view.setAddToAlbumText(CaptureStrings.getString(
                                    newViewProps.shareAfterAddToAlbum ? "ShareDialog_AddToAlbumAndShare" : "ShareDialog_AddToAlbum"));
                        }
                        this.currViewProps = newViewProps;
                    }
                }

                // Completing syncedAlbumResult runs the callback registered in onShareLinkTap,
                // which clears the pending state and shares the URL.
                if (syncedAlbumUpdated && syncedAlbum.isPresent()) {
                    syncedAlbumResult.setValue(syncedAlbum.get());
                }
            };
        } else {
            return UpdateCoordinator.noop;
        }
    }


    /**
     * Cancel still reports the selected ids, wrapped in a cancelled AddFilesSet.
     */
    public void onCloseClicked() {
        final List<Long> selectedIds = Longs.asList(binderProps.selection.longKeys());
        result.setValue(ShareDialogResult.canceled(selectedIds));

        if (!binderProps.addToAlbum) {
            analytics.backend().shareDialogCloseClicked();
        }

        view.navigateBack();
    }

    /**
     * Creates a share album from the selected ids with a message prefixed by the owner name, then
     * waits for it to sync before sharing its URL.
     */
    public void onShareLinkTap() {
        final List<Long> selectedIds = Longs.asList(binderProps.selection.longKeys());
        if (!binderProps.addToAlbum) {
            analytics.backend().shareDialogShareLink(selectedIds.size());
        }

        final DialogDisplayer.Menu progressDialog = dialogDisplayer.showProgressDialog(
                CaptureStrings.getString("Album_WaitingForSync"),
                CaptureStrings.getString("IAP_SubscriptionPageWaitText"), null);
        final String shareMessage = binderProps.ownerName + " " + CaptureStrings.getString("Album_ShareMessage");
        // On failure the error is only logged; the dialog stays open and result is left unset.
        albumsService.createShare(shareMessage, selectedIds).setCallback((share, error) -> {
            progressDialog.dismiss();
            if (error != null) {
                Logger.exception(error, "Failed to create new share");
                return;
            }

            // Both fields must be set before the next update pass so selectDerivedState starts
            // watching the new album through SyncedAlbumSelector.
            syncedAlbumResult = new AsyncResult();
            pendingAlbumId = share.id;
            syncedAlbumResult.setCallback((album, err) -> {
                progressDialog.dismiss();
                // pendingAlbumId is unboxed for the comparison, and an album whose id differs from
                // the current pending id falls through to the logging branch instead of being
                // shared.
                if (album != null && pendingAlbumId != null && pendingAlbumId == ((AlbumObject) album).id) {
                    pendingAlbumId = null;
                    syncedAlbumResult = null;

                    result.setValue(ShareDialogResult.directShareResult);
                    // The URL is shared only once navigating back has completed, so sharing starts
                    // after the dialog has closed.
                    view.navigateBack().setCallback((unused, unused2) -> {
                        view.shareUrl(((AlbumObject) album).shareUrl);
                    });
                }
                else {
                    Logger.exception(err, "Failed to create new share");
                }
            });
        });
    }

    /**
     * Adds nothing itself; the result tells the caller which follow-up to run, with or without
     * sharing afterwards.
     */
    public void onAddToAlbumTap() {
        result.setValue(currViewProps.shareAfterAddToAlbum
                ? ShareDialogResult.addToAlbumAndShareResult
                : ShareDialogResult.addToAlbumResult);
        view.navigateBack();
    }

    /**
     * Records analytics and the album-create onboarding completion, then either asks for owner and
     * album names first or goes straight to naming the album.
     */
    public void createAlbum(boolean sharedAlbum) {
        final List<Long> selectedIds = Longs.asList(binderProps.selection.longKeys());

        if (binderProps.addToAlbum) {
            if (sharedAlbum) {
                analytics.createSharedAlbumStart();
            } else {
                analytics.createPrivateAlbumStart();
            }
            analytics.backend().addToAlbumDialogCreateAlbum(sharedAlbum, selectedIds.size());
        } else {
            analytics.backend().shareDialogCreateSharedAlbum(selectedIds.size());
        }
        // Adds the ALBUM_CREATE completion name to the gamifiedOnboardingCompletions settings set,
        // whichever kind of album is being created.
        AppSettingsUtil.addToSet(appSettingsService, "gamifiedOnboardingCompletions", GamifiedOnboardingBinder.Completion.ALBUM_CREATE.name());

        // ask user for owner & album names if needed
        if (sharedAlbum && currViewProps.shareAfterAddToAlbum && Strings.isNullOrEmpty(stateStore.getState().account.ownerName)) {
            // Reached only for a shared album in share-after mode when the account has no owner
            // name yet; that view collects both names at once.
            AsyncResult result = new AsyncResult();
            view.openAddAlbumAndOwnerNames(result);
            result.setCallback((namesResult, error) -> onAddOwnerAndAlbumNamesResult(
                    (AddOwnerAndAlbumNamesBinder.AddOwnerAndAlbumNamesResult) namesResult, error));
            return;
        } else {
            // An empty AsyncResult has no value, so createAlbumImpl falls back to its own
            // text-input prompt for the name.
            createAlbumImpl(sharedAlbum, new AsyncResult());
        }
    }

    /**
     * A failure or an empty name shows an error dialog that navigates back afterwards. Otherwise
     * the owner name is saved first, and the album is then created with the given name, skipping
     * the prompt because the AsyncResult already holds a value.
     */
    private void onAddOwnerAndAlbumNamesResult(AddOwnerAndAlbumNamesBinder.AddOwnerAndAlbumNamesResult result, Throwable exception ) {
        if (exception != null) {
            Logger.exception(exception, "Failed to set owner and new album names!");
            dialogDisplayer.showErrorDialog(9000L, CaptureStrings.getString("AddOwnerAndAlbumNames_Error"), view::navigateBack);
            return;
        }
        if (Strings.isNullOrEmpty(result.ownerName) || Strings.isNullOrEmpty(result.albumName)) {
            Logger.error("Owner name and/or album name are invalid!");
            dialogDisplayer.showErrorDialog(9001L, CaptureStrings.getString("AddOwnerAndAlbumNames_Empty"), view::navigateBack);
            return;
        }
        accountService.setOwnerName(result.ownerName)
                .thenAsync((v2) -> {
                    createAlbumImpl(true, AsyncResult.of(result.albumName));
                    return null;
                })
                .logException("Failed to create a new album!");
    }

    /**
     * Resolves the album name, preset or prompted, creates the album, and reports albumCreated
     * once navigating back has completed.
     */
    private void createAlbumImpl(boolean sharedAlbum, AsyncResult albumNameResult) {
        final List<Long> selectedIds = Longs.asList(binderProps.selection.longKeys());
        // An AtomicReference lets the lambdas share the progress dialog, which is shown only after
        // a name was accepted.
        AtomicReference<DialogDisplayer.Menu> progressDialog = new AtomicReference<>();
        (albumNameResult.hasValue() ? albumNameResult : dialogDisplayer.showTextInputDialog(
                CaptureStrings.getString(sharedAlbum ? "Album_SetAlbumName" : "Album_SetAlbumName"),
                sharedAlbum ? CaptureStrings.getString("Album_UnnamedAlbumsCantBeShared") : null,
                CaptureStrings.getString("Album_Name"),
                sharedAlbum)
        ).thenAsync(albumName -> {
            // A null name from the prompt ends the chain with a null album, so no progress dialog
            // is shown and no result is set.
            if (albumName == null) {
                return AsyncResult.of(null);
            }
            if (sharedAlbum && ((String) albumName).isEmpty()) {
                // shared albums can't have empty names
                return AsyncResult.of(null);
            }
            final String dialogTitle = CaptureStrings.getString(sharedAlbum ? "Album_SharedAlbum" : "Album_PrivateAlbum");
            progressDialog.set(dialogDisplayer.showProgressDialog(dialogTitle, CaptureStrings.getString("IAP_SubscriptionPageWaitText"), null));
            return albumsService.createAlbum(selectedIds, sharedAlbum, (String) albumName);
        }).setCallback((album, error) -> {
            // The error may come before any progress dialog was shown, hence the null check before
            // dismissing.
            if (error != null) {
                if (progressDialog.get() != null) {
                    progressDialog.get().dismiss();
                }
                Logger.exception(error, "Failed to create new album");
                return;
            }
            // A null album means the naming step was declined, so nothing else happens.
            if (album == null) return;
            progressDialog.get().dismiss();
            view.navigateBack().setCallback((unused, unused2) -> {
                result.setValue(ShareDialogResult.albumCreated((AlbumObject) album, currViewProps.shareAfterAddToAlbum));
            });
        });
    }

    /**
     * Shares the selected files as attachments. Outside Android, any file named with a HEIC
     * extension first brings up a menu to convert to JPEG or share as HEIC.
     */
    public void onShareAttachmentTap() {
        final List<FileObject> selectedFiles = (List<FileObject>) binderProps.selection.valueList();
        if (!binderProps.addToAlbum) {
            analytics.backend().shareDialogShareAttachment(selectedFiles.size());
        }

        // if HEIC files were selected, show user a dialog with options to convert to JPEG or share as HEIC
        if (!currViewProps.canShareAttachment) {
            // Thrown when the current view props have attachment sharing turned off, which is
            // always so in add-to-album mode.
            throw new IllegalStateException("Sharing attachments with multiple files selected is disallowed!");
        }
        // The extension is matched case-insensitively, so names ending in ".heic" and ".HEIC" both
        // bring up the menu.
        if (selectedFiles.stream().anyMatch(file -> "HEIC".equalsIgnoreCase(Files.getFileExtension(file.name))) &&
                !platformDelegate.getPlatform().equals("Android")) {
            dialogDisplayer.showMenu(
                    CaptureStrings.getString(isMultipleSelection() ? "ShareDialog_HeicAttachments_Header" : "ShareDialog_HeicAttachment_Header"),
                    (id) -> {
                        result.setValue(ShareDialogResult.directShareResult);
                        view.navigateBack().setCallback((unused, unused2) -> {
                            // Menu item id 0 is convert-to-JPEG, so id == 0 is passed as the
                            // convert flag; the non-HEIC path passes false.
                            view.shareFiles(selectedFiles.stream().mapToLong(f -> f.id).toArray(), id == 0, currViewProps.canShareAttachment);
                        });
                    },
                    new DialogDisplayer.MenuItem(CaptureStrings.getString("ShareDialog_HeicAttachment_ConvertToJpeg"),
                            0, null, "share_as_jpeg"),
                    new DialogDisplayer.MenuItem(CaptureStrings.getString("ShareDialog_HeicAttachment_ShareAsHeic"),
                            1, null, "share_as_heic"));
        } else {
            result.setValue(ShareDialogResult.directShareResult);
            view.navigateBack().setCallback((unused, unused2) -> {
                view.shareFiles(selectedFiles.stream().mapToLong(f -> f.id).toArray(), false, currViewProps.canShareAttachment);
            });
        }
    }

    /**
     * Uses the newest selector context rather than the last bound state, so the ids reflect the
     * store at tap time. numExistingFiles comes from the caller and is only passed on to analytics
     * and the result.
     */
    void addToAlbum(long targetAlbumId, int numExistingFiles) {
        // add the selected items which are not already in the album to the album
        final Collection selectedFileIdsNotInAlbum = (Collection) updateCoordinator.createNewestSelectorContext()
                .select(selectedFilesNotInAlbumSelector(targetAlbumId));
        int numFilesToAdd = selectedFileIdsNotInAlbum.size();

        if (!binderProps.addToAlbum) {
            analytics.backend().shareDialogAddToAlbum(numFilesToAdd, numExistingFiles);
        }

        // The undoable add starts before navigation, so the result can carry the AddFilesSet for a
        // later undo.
        UndoService.AddFilesSet addFilesSet = undoService.undoableAddToTarget(targetAlbumId, selectedFileIdsNotInAlbum);
        view.navigateBack();
        result.setValue(ShareDialogResult.filesAdded(addFilesSet, numExistingFiles, currViewProps.shareAfterAddToAlbum));
    }

    public void onLearnMoreTapped() {
        view.setLearnMoreOverlayVisible(true);
        analytics.backend().shareDialogLearnMoreTapped();
    }

    public void onCloseLearnMoreOverlayClicked() {
        view.setLearnMoreOverlayVisible(false);
        analytics.backend().shareDialogLearnMoreCloseTapped();
    }

    @Override
    public ShareDialogItemBinder createItemBinder(ShareDialogView.ShareDialogItemView view) {
        // Each album row gets this binder, giving its item access to selectors and actions such as
        // addToAlbum.
        return new ShareDialogItemBinder(view, this);
    }

    /**
     * True only with two or more selected files; it picks the singular or plural HEIC menu header.
     */
    public boolean isMultipleSelection() {
        return binderProps.selection.size() > 1;
    }

    /**
     * Both new-album buttons act only when binderProps.addToAlbum is set.
     */
    public void onAddToNewPrivateAlbumButtonTap() {
        if (binderProps.addToAlbum) {
            createAlbum(false);
        }
    }

    public void onAddToNewSharedAlbumButtonTap() {
        if (binderProps.addToAlbum) {
            createAlbum(true);
        }
    }

    /**
     * Flags diffed between passes in selectDerivedState; equals covers all four fields, so a
     * change to any one of them counts as an update.
     */
    private static class ViewProps {
        private final boolean forAddToAlbum;
        private final boolean hasSharedAlbums;
        private final boolean canShareAttachment;
        private final boolean shareAfterAddToAlbum;

        private ViewProps(boolean forAddToAlbum, boolean hasSharedAlbums, boolean canShareMultipleAttachments, boolean shareAfterAddToAlbum) {
            this.forAddToAlbum = forAddToAlbum;
            this.hasSharedAlbums = hasSharedAlbums;
            // Attachment sharing is forced off in add-to-album mode, whatever the argument says.
            this.canShareAttachment = !forAddToAlbum && canShareMultipleAttachments;
            this.shareAfterAddToAlbum = shareAfterAddToAlbum;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ViewProps viewProps = (ViewProps) o;
            return forAddToAlbum == viewProps.forAddToAlbum &&
                    hasSharedAlbums == viewProps.hasSharedAlbums &&
                    canShareAttachment == viewProps.canShareAttachment &&
                    shareAfterAddToAlbum == viewProps.shareAfterAddToAlbum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(forAddToAlbum, hasSharedAlbums, canShareAttachment, shareAfterAddToAlbum);
        }

        /**
         * hasSharedAlbums is true when the pair's second element is above zero: (5, 2) gives true
         * and (5, 0) gives false.
         */
        private static ViewProps createViewPropsForShareDialog(SparseArray selectedFileSet, Pair albumCount) {
            return new ViewProps(false, ((Integer) albumCount.second) > 0, true, false);
        }

        private static ViewProps createViewPropsForAddToAlbum(Pair albumCount, boolean shareAfterAddToAlbum) {
            // Same album-count rule as the share dialog; canShareAttachment still ends up false
            // because forAddToAlbum is true.
            return new ViewProps(true, ((Integer) albumCount.second) > 0, true, shareAfterAddToAlbum);
        }
    }

    /**
     * Snapshot of the owner name and the selected files; equals compares all three fields,
     * including the addToAlbum flag.
     */
    private static class BinderProps {
        private final String ownerName;
        private final SparseArray selection;
        private final boolean addToAlbum;

        private BinderProps(String ownerName, SparseArray selection) {
            this.ownerName = ownerName;
            this.selection = selection;
            this.addToAlbum = true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BinderProps that = (BinderProps) o;
            return addToAlbum == that.addToAlbum && ownerName.equals(that.ownerName) && selection.equals(that.selection);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ownerName, selection, addToAlbum);
        }
    }

    /**
     * Value passed back through result; the static instances and the factories below build one for
     * each way the dialog closes.
     */
    public static final class ShareDialogResult {
        public final AlbumObject createdAlbum;
        public final UndoService.AddFilesSet filesAddedToAlbum;
        public final int alreadyInAlbumCount;
        public final boolean copiedToClipboard;
        public final boolean toBeAddedToAlbum;
        public final boolean toBeShared;

        private ShareDialogResult(AlbumObject createdAlbum,
                                  UndoService.AddFilesSet filesAddedToAlbum,
                                  int alreadyInAlbumCount,
                                  boolean copiedToClipboard,
                                  boolean toBeAddedToAlbum,
                                  boolean toBeShared) {
            this.createdAlbum = createdAlbum;
            this.filesAddedToAlbum = filesAddedToAlbum;
            this.alreadyInAlbumCount = alreadyInAlbumCount;
            this.copiedToClipboard = copiedToClipboard;
            this.toBeAddedToAlbum = toBeAddedToAlbum;
            this.toBeShared = toBeShared;
        }

        private static final ShareDialogResult copiedToClipboardResult = new ShareDialogResult(null, null, 0, true, false, false);
        private static final ShareDialogResult directShareResult = new ShareDialogResult(null, null, 0, false, false, false);

        private static final ShareDialogResult addToAlbumResult = new ShareDialogResult(null, null, 0, false, true, false);
        private static final ShareDialogResult addToAlbumAndShareResult = new ShareDialogResult(null, null, 0, false, true, true);

        /**
         * Carries the selected ids even on cancel, wrapped in a cancelled AddFilesSet.
         */
        private static ShareDialogResult canceled(Collection selectedFileIds) {
            return new ShareDialogResult(null, UndoService.AddFilesSet.cancelled(selectedFileIds), 0, false, false, false);
        }

        /**
         * Only a created album carries the album itself, plus whether sharing should follow.
         */
        private static ShareDialogResult albumCreated(AlbumObject album, boolean shareAfter) {
            return new ShareDialogResult(album, null, 0, false, false, shareAfter);
        }

        /**
         * Carries the undoable add set and the count of files already in the album, so the caller
         * can report both.
         */
        private static ShareDialogResult filesAdded(UndoService.AddFilesSet addFilesSet, int alreadyInAlbum, boolean shareAfter) {
            return new ShareDialogResult(null, addFilesSet, alreadyInAlbum, false, false, shareAfter);
        }
    }
}
