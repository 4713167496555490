/*
 * Drives the album screen: static selectors combine store state into three immutable snapshots
 * (ViewProps for the AlbumView, BinderProps for the handlers, AnalyticsProps for the summary
 * context), and selectDerivedState returns a runnable that caches them, diffs them against the
 * previous snapshot and pushes changes to the view and analytics. User actions such as item
 * presses, overflow menu choices, sharing, subscribing and add-photos callbacks read those cached
 * snapshots, then call AlbumsService, dispatch selection actions for selection context 3 to the
 * StateStore, or open dialogs through DialogDisplayer. beginBindingAlbum must run first to set the
 * album id, the current album and the scroll selector, and most handlers assume at least one
 * update has filled currViewProps and currBinderProps. Asynchronous flows such as subscribing with
 * retry, naming a newly created album and copying to the timeline chain AsyncResult callbacks that
 * lead back into these same handlers.
 */
package capture.lib.views.album;

import capture.lib.CaptureStrings;
import capture.lib.Checksum;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector10;
import capture.lib.redux.MappingSelector11;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.AccountService;
import capture.lib.services.AlbumsService;
import capture.lib.services.PotmHelper;
import capture.lib.services.UndoService;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.SelectionState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.ProfileDisplaySelector;
import capture.lib.state.derived.SimpleSelectionSelector;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.AlbumUtils;
import capture.lib.util.CaptureShareUtil;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Function;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.album.comments.CommentBinder;
import capture.lib.views.album.comments.CommentView;
import capture.lib.views.chromecast.DisconnectionType;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.me.ProfileBinder;
import capture.lib.views.misc.BaseAddPhotosHelper;
import capture.lib.views.misc.MultipleSelectionHelper;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconBinderFactory;
import capture.lib.views.misc.UserIconView;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Binds one album screen and also hands itself to every child binder it creates (comment, item and
 * header binders) as their delegate, so presses in those children are routed back into the
 * handlers here; it also registers itself as the add-photos helper's delegate so photo-adding
 * results come back to the callbacks further down.
 */
public class AlbumBinder extends BaseUpdatingViewBinder implements UserIconBinderFactory, AlbumItemBinderFactory, CommentBinder.Delegate, BaseAddPhotosHelper.Delegate {

    /**
     * Selection over the album's master-or-ungrouped files for selection context 3; its
     * Selection.ids is the set every select-mode handler reads through currViewProps.selection.
     */
    private static final Selector selectionSelector;
    private static final Selector isSelectionAllMineSelector;
    /**
     * True when the number of selected ids equals the number of album files, e.g. 5 files with 5
     * selected gives true; it compares counts only, not which ids are selected.
     */
    static final Selector allFilesSelectedSelector;
    private static final Selector viewPropsSelector;
    private static final Selector binderPropsSelector;
    /**
     * Distinct checksums of the selected files; it feeds the count of selected items still missing
     * from the timeline.
     */
    private static final Selector selectedChecksumsSelector;
    /**
     * Number of selected checksums with no matching timeline file; it is selected off the main
     * path, on the thread pool, by copyToTimeline.
     */
    private static final Selector numberOfSelectedItemsNotInTimelineSelector;
    private static final Selector analyticsPropsSelector;

    static {
        // set up main Selectors
        Selector files = AlbumsState.currentAlbumMasterOrNotGroupedFilesSelector;

        // Flattens the id-keyed map into a plain list, the input shape the selection selector
        // takes.
        Selector fileList = MappingSelector.map(files,
            (SparseArray<FileObject> filesById) -> filesById.valueList());

        selectionSelector = SimpleSelectionSelector.selectionSelector(3,
            fileList);

        Selector currentAlbumObject = CurrentAlbumSelectors.currentAlbumObjectSelector;

        // Returns true at once when the current album is the user's own; otherwise each selected
        // file must be the user's own, and an empty selection also yields true because the loop
        // never runs.
        Selector isSelectionAllMine = MappingSelector.map(selectionSelector, files, currentAlbumObject,
            (SimpleSelectionSelector.Selection selection, SparseArray<FileObject> filesById, Optional<AlbumObject> currentAlbum) -> {
                if (currentAlbum.isPresent() && currentAlbum.get().isMine()) {
                    return true;
                } else {
                    // Each selected id is looked up in the same file map the selection was built
                    // from, so a missing entry would leave file null here.
                    for (Long fileId : selection.ids) {
                        FileObject file = filesById.get(fileId);
                        if (!file.isMine()) {
                            return false;
                        }
                    }
                }
                return true;
            });

        isSelectionAllMineSelector = isSelectionAllMine;

        // Count-only comparison: with 10 files, any 10 selected ids make this true.
        allFilesSelectedSelector = MappingSelector.map(selectionSelector, files,
            (SimpleSelectionSelector.Selection aSelection, SparseArray<FileObject> aFiles) -> aSelection.ids.size() == aFiles.size());

        Selector selectModeSelector = AlbumsState.selectModeSelector;
        Selector layout = CurrentAlbumSelectors.visibleAlbumLayoutSelector;
        Selector headerProps = AlbumHeaderBinder.headerPropsSelector;
        // Per-item view props go through the value-retaining list wrapper rather than being read
        // directly, so the list handed to ViewProps comes from that wrapper.
        Selector itemViewProps = ValueRetainingListSelector
            .retainValues(AlbumItemBinder.viewPropsSelector);
        // Any connection type other than NO_CONNECTION counts as connected.
        Selector hasNetworkConnection = MappingSelector.map(DeviceState.networkConnectionTypeSelector,
            input -> input != NetworkConnectionType.NO_CONNECTION);
        Selector isSharingAllowedSelector = CurrentAlbumSelectors.isCurrentAlbumSharedSelector;
        // App setting read with a default of 0; this class writes 1 when a photo is being chosen,
        // 2 after photos are added and 0 on cancel, and performViewUpdate reacts when it changes
        // to 3 or 4.
        Selector potmSubmitPhotoStage = SettingsState.appSetting("potmSubmitPhotoStage", 0);
        Selector isReadOnlyUser = SettingsState.isReadOnlyUserSelector;

        // The ten inputs arrive in the order given here and are passed to map in that order, so
        // adding or moving an input means changing the constructor list, both map signatures and
        // the casts together.
        viewPropsSelector = new MappingSelector10(
            selectModeSelector,
            layout,
            headerProps,
            itemViewProps,
            hasNetworkConnection,
            isSharingAllowedSelector,
            selectionSelector,
            isSelectionAllMine,
            potmSubmitPhotoStage,
            isReadOnlyUser) {
            // Untyped overload called by the selector framework; each cast must match what the
            // matching input selector produces, or a ClassCastException is thrown when the
            // selector is evaluated.
            @Override
            public Object map(
                Object selectMode,
                Object layout,
                Object headerProps,
                Object itemViewProps,
                Object hasNetworkConnection,
                Object isSharingAllowed,
                Object selection,
                Object isSelectionAllMine,
                Object potmSubmitPhotoStage,
                Object isReadOnlyUser) {
                return map(
                    (Boolean) selectMode,
                    (Integer) layout,
                    (AlbumHeaderBinder.ViewProps) headerProps,
                    (List) itemViewProps,
                    (Boolean) hasNetworkConnection,
                    (Boolean) isSharingAllowed,
                    (SimpleSelectionSelector.Selection) selection,
                    (Boolean) isSelectionAllMine,
                    (Integer) potmSubmitPhotoStage,
                    (Boolean) isReadOnlyUser);
            }

            public ViewProps map(
                Boolean selectMode,
                Integer layout,
                AlbumHeaderBinder.ViewProps headerProps,
                List itemViewProps,
                Boolean hasNetworkConnection,
                Boolean isSharingAllowed,
                SimpleSelectionSelector.Selection selection,
                Boolean isSelectionAllMine,
                Integer potmSubmitPhotoStage,
                Boolean isReadOnlyUser) {
                // ViewProps takes itemViewProps before headerProps, the reverse of the map
                // parameters, so the arguments are reordered here on purpose.
                return new ViewProps(
                    selectMode,
                    layout,
                    itemViewProps,
                    headerProps,
                    hasNetworkConnection,
                    isSharingAllowed,
                    selection,
                    isSelectionAllMine,
                    potmSubmitPhotoStage,
                    isReadOnlyUser);
            }
        };

        // Inputs for BinderProps, the snapshot the handlers read; the read-only flag is selected a
        // second time under its own name for this selector.
        Selector album = CurrentAlbumSelectors.currentAlbumObjectSelector;
        Selector albumIsLoaded = AlbumsState.currentAlbumLoadedSelector;
        Selector nonDeletedFiles = CurrentAlbumSelectors.nonDeletedCurrentAlbumFilesSelector;
        Selector nonDeletedNonMasterFiles = CurrentAlbumSelectors.nonDeletedCurrentAlbumNonMasterFilesSelector;
        Selector nonDeletedComments = CurrentAlbumSelectors.nonDeletedCommentsByIdSelector;
        Selector sortPhotos = CurrentAlbumSelectors.albumSortingSelector;
        Selector layoutSelector = CurrentAlbumSelectors.albumLayoutSelector;
        Selector dirtyAlbumIds = AlbumListSelectors.idsOfAlbumsWithDirtyFilesSelector;
        Selector isPotmAlbum = PotmHelper.isPotmAlbum;
        Selector userName = ProfileDisplaySelector.userNameSelector;

        Selector isReadOnlyUserBinder = SettingsState.isReadOnlyUserSelector;

        // Builds the BinderProps snapshot from eleven inputs; because selectDerivedState compares
        // snapshots by identity, a new BinderProps object signals that some input changed.
        binderPropsSelector = new MappingSelector11(
            album,
            albumIsLoaded,
            nonDeletedFiles,
            nonDeletedNonMasterFiles,
            nonDeletedComments,
            sortPhotos,
            layoutSelector,
            dirtyAlbumIds,
            isPotmAlbum,
            userName,
            isReadOnlyUserBinder) {
            @Override
            public Object map(
                Object album,
                Object albumIsLoaded,
                Object filesById,
                Object nonMasterFilesById,
                Object commentsById,
                Object albumSorting,
                Object albumLayout,
                Object dirtyAlbumIds,
                Object isPotmAlbum,
                Object userName,
                Object isReadOnlyUserBinder) {
                return map(
                    (Optional<AlbumObject>) album,
                    (Boolean) albumIsLoaded,
                    (SparseArray<FileObject>) filesById,
                    (SparseArray<FileObject>) nonMasterFilesById,
                    (SparseArray<CommentObject>) commentsById,
                    (Integer) albumSorting,
                    (Integer) albumLayout,
                    (Set<Long>) dirtyAlbumIds,
                    (Boolean) isPotmAlbum,
                    (String) userName,
                    (Boolean) isReadOnlyUserBinder);
            }

            public BinderProps map(
                Optional<AlbumObject> album,
                Boolean albumIsLoaded,
                SparseArray<FileObject> filesById,
                SparseArray<FileObject> nonMasterFilesById,
                SparseArray<CommentObject> commentsById,
                Integer albumSorting,
                Integer albumLayout,
                Set<Long> dirtyAlbumIds,
                Boolean isPotmAlbum,
                String userName,
                Boolean isReadOnlyUserBinder) {

                // An absent current album marks the snapshot as unknown, and selectDerivedState
                // then leaves the screen unless a subscription prompt is pending.
                boolean isNewAlbum = !album.isPresent();
                // With no album present, ownership, sharing and upload flags all become false,
                // name and remote id become null, and content counts as dirty; with an album
                // present, dirty means its id is in the set of albums with dirty files, e.g. id 42
                // with dirty set {42} gives true.
                return new BinderProps(
                    isNewAlbum,
                    albumIsLoaded,
                    filesById,
                    nonMasterFilesById,
                    commentsById,
                    albumSorting,
                    album.isPresent() && album.get().isMine(),
                    album.isPresent() && album.get().isSharingAllowed(),
                    album.isPresent() && album.get().areUploadsAllowed(),
                    album.isPresent() ? album.get().getName() : null,
                    album.isPresent() ? album.get().getRemoteId() : null,
                    !album.isPresent() ? true : dirtyAlbumIds.contains(album.get().id),
                    isPotmAlbum,
                    userName,
                    isReadOnlyUserBinder);
            }
        };
        // Raw selected ids for selection context 3, used here instead of the Selection wrapper so
        // the checksum set is built straight from the store.
        Selector selectedIdsSelector = SelectionState.selectionSelector(3);
        // Maps each selected id to its file's checksum; ImmutableSet keeps one copy of equal
        // checksums, so two selected files with the same checksum count once in the missing-item
        // count.
        selectedChecksumsSelector = MappingSelector.map(files,
            selectedIdsSelector,
            (SparseArray<FileObject> byId, ImmutableSet<Long> selectedIds) -> {
                ImmutableSet.Builder<Checksum> checksums = ImmutableSet.builder();
                for (long id : selectedIds) {
                    // Every selected id is expected to be present in the file map; a missing id
                    // would make file null here.
                    FileObject file = byId.get(id);
                    checksums.add(file.getChecksum());
                }
                return checksums.build();
            });

        Selector allTimelineFiles = TimelineState.allTimelineFilesSelector;
        // Starts from the number of distinct selected checksums and subtracts one for each
        // timeline file whose checksum is among them; e.g. 3 selected checksums with 2 found in
        // the timeline gives 1.
        numberOfSelectedItemsNotInTimelineSelector = new MappingSelector2(
            selectedChecksumsSelector,
            allTimelineFiles) {
            @Override
            public Object map(Object selectedChecksums, Object grouping) {
                return map((ImmutableSet<Checksum>) selectedChecksums, (FileGrouping.Grouping) grouping);
            }

            public Integer map(ImmutableSet<Checksum> selectedChecksums, FileGrouping.Grouping grouping) {
                int unmatchedSelectionItems = selectedChecksums.size();
                for (FileObject file : grouping) {
                    // Once every selected checksum has been matched, the rest of the timeline is
                    // skipped; because this check comes before the decrement, the count cannot go
                    // below zero.
                    if (unmatchedSelectionItems == 0) {
                        return 0;
                    }
                    if (selectedChecksums.contains(file.getChecksum())) {
                        unmatchedSelectionItems--;
                    }
                }
                return unmatchedSelectionItems;
            }
        };
        Selector selectMode = AlbumsState.selectModeSelector;
        Selector numberOfPhotos = CurrentAlbumSelectors.numberOfPhotosSelector;
        Selector numberOfVideos = CurrentAlbumSelectors.numberOfVideosSelector;
        Selector numberOfComments = CurrentAlbumSelectors.numberOfCommentsSelector;
        Selector numberOfReactions = CurrentAlbumSelectors.numberOfReactionsSelector;
        Selector numberOfAlbumSubscribers = CurrentAlbumSelectors.numberOfAlbumSubscribersSelector;
        Selector isOwner = CurrentAlbumSelectors.isOwnerOfCurrentAlbumSelector;

        // Analytics inputs: reaction and subscriber counts become the love and user counts in
        // AnalyticsProps.
        analyticsPropsSelector = new MappingSelector10(
            selectMode,
            layoutSelector,
            sortPhotos,
            numberOfPhotos,
            numberOfVideos,
            numberOfComments,
            numberOfReactions,
            numberOfAlbumSubscribers,
            isSharingAllowedSelector,
            isOwner) {

            @Override
            public Object map(
                Object selectMode,
                Object layout,
                Object sorting,
                Object numberOfPhotos,
                Object numberOfVideos,
                Object numberOfComments,
                Object numberOfReactions,
                Object numberOfAlbumSubscribers,
                Object isSharingAllowed,
                Object isOwner) {
                return map(
                    (Boolean) selectMode,
                    (Integer) layout,
                    (Integer) sorting,
                    (Integer) numberOfPhotos,
                    (Integer) numberOfVideos,
                    (Integer) numberOfComments,
                    (Integer) numberOfReactions,
                    (Integer) numberOfAlbumSubscribers,
                    (Boolean) isSharingAllowed,
                    (Boolean) isOwner);
            }

            public AnalyticsProps map(
                Boolean selectMode,
                Integer layout,
                Integer sorting,
                Integer numberOfPhotos,
                Integer numberOfVideos,
                Integer numberOfComments,
                Integer numberOfReactions,
                Integer numberOfAlbumSubscribers,
                Boolean isSharingAllowed,
                Boolean isOwner) {
                // AnalyticsProps takes sorting before layout, the reverse of the selector inputs,
                // so these two arguments are swapped relative to the map parameters.
                return new AnalyticsProps(
                    selectMode,
                    sorting,
                    layout,
                    numberOfPhotos,
                    numberOfVideos,
                    numberOfComments,
                    numberOfReactions,
                    numberOfAlbumSubscribers,
                    isSharingAllowed,
                    isOwner
                );
            }
        };
    }

    /**
     * Collaborators supplied by the constructor; none of them are replaced later.
     */
    private final AlbumView view;
    private final AlbumsService albumsService;
    private final UndoService undoService;
    private final ImageFetcher imageFetcher;
    private final PlatformDelegate platformDelegate;
    private final Analytics analytics;
    private final BackendChangeDownloader backendChangeDownloader;
    private final SnackbarBinder snackbarBinder;
    private final DialogDisplayer dialogDisplayer;
    private final Executor threadPoolExecutor;
    private final StateStore stateStore;
    private final BaseAddPhotosHelper addPhotosHelper;
    private final AppSettingsService appSettingsService;
    private final MultipleSelectionHelper multipleSelectionHelper;
    private final AccountService accountService;
    //Album Id
    private long albumId;
    //View Properties
    private ViewProps currViewProps;
    //Analytics Props
    private AnalyticsProps currAnalyticsProps;
    //Binder Properties
    private BinderProps currBinderProps;

    /**
     * True from beginBindingAlbum until maybeHandleAlbumCreationFinished runs on the first update
     * after the album has loaded.
     */
    private boolean isInCreateMode;
    /**
     * One-shot check: on the first update where a known album has loaded, an empty item list turns
     * it into doAutoOpenAddPhotos, and then it is cleared either way.
     */
    private boolean maybeAutoOpenAddPhotos;
    /**
     * File id to scroll to on the first update that yields a position above 0; it is reset to -1
     * once the scroll is applied so later updates do not scroll again.
     */
    private long initialScrollEntryId;
    /**
     * Requests the post-create share dialog once the album has loaded; it is cleared when that
     * dialog is shown or when wrapUpAlbumCreation opens it.
     */
    private boolean showSharePrompt;

    /**
     * Non-null while the subscribing progress dialog is shown, which keeps the show method from
     * stacking a second dialog.
     */
    private DialogDisplayer.Menu subscribeProgressDialog;
    /**
     * Remote id of an album awaiting the subscribe prompt; while it is set, an unknown album does
     * not send the user back to the album list, and it is cleared only after the user answers the
     * prompt.
     */
    private UUID promptForSubscription;
    /**
     * Yields -1 until beginBindingAlbum replaces it with a selector that finds the entry's index.
     */
    private Selector initialScrollPositionSelector = ConstSelector.constant(-1);
    /**
     * Set when a newly created album turns out to be empty; autoOpenAddPhotosIfRequired consumes
     * it once.
     */
    private boolean doAutoOpenAddPhotos;
    /**
     * Read once at construction from a settings variable; it switches the long-press behaviour and
     * drag multi-selection on or off.
     */
    private boolean dragMultiSelectionEnabled;
    /**
     * Ids collected during a drag multi-selection; it is replaced by the helper's result on each
     * drag update and emptied when the drag ends.
     */
    private Set multipleSelectedIds;
    private String pendingMessage;
    /**
     * When set, startListeningForUpdates shows an undo snackbar for it with pendingMessage and
     * then clears both.
     */
    private UndoService.UndoableAction pendingUndoableAction;

    public AlbumBinder(AlbumView view,
                       AlbumsService albumsService,
                       UndoService undoService,
                       UpdateCoordinator updateCoordinator,
                       ImageFetcher imageFetcher,
                       PlatformDelegate platformDelegate,
                       Analytics analytics,
                       BackendChangeDownloader backendChangeDownloader,
                       SnackbarBinder snackbarBinder,
                       DialogDisplayer dialogDisplayer,
                       Executor threadPoolExecutor,
                       StateStore stateStore,
                       BaseAddPhotosHelper addPhotosHelper,
                       AppSettingsService appSettingsService,
                       AccountService accountService) {
        // The base binder keeps the coordinator; copyToTimeline later uses it to create a separate
        // selector context on the thread pool.
        super(updateCoordinator);

        this.view = view;
        this.albumsService = albumsService;
        this.undoService = undoService;
        this.imageFetcher = imageFetcher;
        this.platformDelegate = platformDelegate;
        this.analytics = analytics;
        this.backendChangeDownloader = backendChangeDownloader;
        this.snackbarBinder = snackbarBinder;
        this.dialogDisplayer = dialogDisplayer;
        this.threadPoolExecutor = threadPoolExecutor;
        this.stateStore = stateStore;
        this.addPhotosHelper = addPhotosHelper;
        this.appSettingsService = appSettingsService;
        this.accountService = accountService;

        // From here on, add-photos results arrive through the delegate callbacks of this binder.
        this.addPhotosHelper.setDelegate(this);

        // Drag multi-selection is fixed for the life of this binder; a change to the setting takes
        // effect only when a new binder is built.
        this.dragMultiSelectionEnabled = this.stateStore.getState().settings.getVariableAsBoolean(20305L);
        this.multipleSelectedIds = new HashSet();
        // The helper works on the same store and selection context 3 as the rest of the selection
        // handling.
        this.multipleSelectionHelper = new MultipleSelectionHelper(this.stateStore, 3);
    }

    @Override
    public void startListeningForUpdates() {
        // The subscribe prompt is shown again every time listening resumes while it is still
        // pending, because promptForSubscription is cleared only inside the dialog callback.
        if (promptForSubscription != null) {
            showPromptToSubscribeDialog(promptForSubscription);
        }
        super.startListeningForUpdates();
        // The pending undo snackbar is shown only after the base class has resumed updates, and it
        // is cleared so it appears once.
        if (pendingUndoableAction != null) {
            showUndoSnackbarFor(pendingUndoableAction, pendingMessage);
            pendingUndoableAction = null;
            pendingMessage = null;
        }
    }

    @Override
    public void stopListeningForUpdates() {
        super.stopListeningForUpdates();
    }

    /* Comments delegate */

    @Override
    public void editComment(long commentId) {
        // Ignored before the first update, in select mode, or when the album has no items,
        // matching the guard used for opening the slideshow.
        if (currViewProps == null || currViewProps.selectMode || currViewProps.itemViewProps.size() == 0) {
            return;
        }
        // Opens the slideshow at the comment's parent file with comment input focused and the
        // comment id as the focus target; an unknown comment id does nothing.
        CommentObject comment = currBinderProps.commentsById.get(commentId);
        if (comment != null) {
            view.openSlideshowAtId(comment.parent, true, commentId);
        }
    }

    @Override
    public void deleteComment(long commentId) {
        // Registers a single-id undoable delete with the undo service and shows the undo snackbar
        // for the returned set.
        showUndoSnackbar(undoService.addUndoDeleteObjects(Collections.singletonList(commentId)),
            CaptureStrings.getString("Story_Comment_Deleted"));
    }

    @Override
    public boolean isPreviewCommentContext() {
        // This binder always reports a preview context to the comment binders it creates.
        return true;
    }

    @Override
    public void showComment(long commentId) {
        // Before the first update there are no comments to look up, so the call is dropped.
        if (currBinderProps == null) {
            return;
        }

        // Unlike editComment, this goes through openSlideshowWasPressed, which applies the
        // select-mode and empty-album guards and passes -1 as the focused id.
        CommentObject comment = currBinderProps.commentsById.get(commentId);
        if (comment != null) {
            openSlideshowWasPressed(comment.parent, true);
        }
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Linear search over the current item order; returns 0 both when no props exist yet and when
     * the id is absent, so 0 cannot tell the first item from a miss. Example: ids [7, 9, 12] and
     * id 9 give 1, id 5 gives 0.
     */
    public int indexOfItemId(long id) {
        if (currViewProps == null) {
            return 0;
        }

        List<AlbumItemBinder.ViewProps> itemViewProps = currViewProps.itemViewProps;
        int i = 0;
        while (i < itemViewProps.size() && itemViewProps.get(i).getId() != id) {
            i++;
        }
        if (i == itemViewProps.size()) {
            return 0;
        }

        return i;
    }

    /**
     * Returns null before the first update or when the id is not in the file map.
     */
    public FileObject fileObjectOfItemId(long id) {
        if (currBinderProps == null) {
            return null;
        }

        return currBinderProps.filesById.get(id);
    }

    /**
     * Inclusive range in either order: (5, 2) is swapped to 2..5 and returns four ids. A negative
     * lower bound returns an empty list, and the upper bound must be below the item count or the
     * list access throws.
     */
    public List<Long> fileIdsBetween(int index1, int index2) {
        if (index1 > index2) {
            int temp = index1;
            index1 = index2;
            index2 = temp;
        }
        List<Long> ids = new ArrayList<>();
        if (index1 >= 0 && currViewProps != null) {
            for (int i = index1; i <= index2; i++) {
                ids.add(currViewProps.itemViewProps.get(i).getId());
            }
        }

        return ids;
    }

    /**
     * Each child binder receives this binder as its delegate together with the shared image
     * fetcher and executor.
     */
    CommentBinder createCommentBinder(CommentView commentView) {
        return new CommentBinder(this, commentView, imageFetcher, threadPoolExecutor, dialogDisplayer);
    }

    @Override
    public UserIconBinder createUserIconBinder(UserIconView userIconView) {
        return new UserIconBinder(userIconView, imageFetcher, threadPoolExecutor);
    }

    @Override
    public AlbumItemBinder.GridItemBinder createGridItemBinder(AlbumItemView.GridItemView boundView) {
        return new AlbumItemBinder.GridItemBinder(boundView, this, imageFetcher);
    }

    @Override
    public AlbumItemBinder.FlowItemBinder createFlowItemBinder(AlbumItemView.FlowItemView boundView) {
        return new AlbumItemBinder.FlowItemBinder(boundView, this, imageFetcher);
    }

    @Override
    public AlbumHeaderBinder createHeaderBinder(AlbumHeaderView boundView) {
        return new AlbumHeaderBinder(this, boundView, analytics, appSettingsService);
    }

    /**
     * Must run before the screen is used: it records the album and its flags, swaps in the
     * scroll-position selector and asks the service to make this album current; create mode also
     * arms the one-shot auto-open check.
     */
    public void beginBindingAlbum(long albumId, long initialScrollEntryId, boolean isInCreateMode, boolean showSharePrompt) {
        this.albumId = albumId;
        this.isInCreateMode = isInCreateMode;
        this.maybeAutoOpenAddPhotos = isInCreateMode;
        this.initialScrollEntryId = initialScrollEntryId;
        this.showSharePrompt = showSharePrompt;

        Selector orderedFiles = CurrentAlbumSelectors.orderedCurrentAlbumFiles;
        Selector entryId = ConstSelector.constant(initialScrollEntryId);

        // Finds the entry's index in the ordered files, or -1 when absent; e.g. ordered ids [4, 8,
        // 15] with entry 8 give 1. The Long entry id is unboxed for the comparison.
        initialScrollPositionSelector = MappingSelector.map(
            orderedFiles,
            entryId,
            (List<FileObject> files, Long previousFileId) -> {
                for (int i = 0; i < files.size(); i++) {
                    FileObject file = files.get(i);
                    if (file.getId() == previousFileId) {
                        return i;
                    }
                }
                return -1;
            });

        // A failure to make the album current logs the error and leaves the screen; on success the
        // album-summary analytics context starts, and in create mode the album's sharing flag
        // chooses which creation-start event is sent.
        albumsService.setCurrentAlbum(albumId)
            .setCallback((album, ex) -> {
                if (ex != null) {
                    Logger.exception(ex, "error setting current album");
                    view.exitToAlbumList();
                } else {
                    analytics.beginContext(ContextEvent.ALBUM_SUMMARY);
                    if (isInCreateMode) {
                        analytics.moveToState("Album creation");
                        if (album.isSharingAllowed()) {
                            analytics.createSharedAlbumStart();
                        } else {
                            analytics.createPrivateAlbumStart();
                        }
                    } else {
                        analytics.moveToState("Album");
                    }
                }
            });
    }

    /**
     * Only records the request; the dialog appears on the next startListeningForUpdates.
     */
    public void promptToSubscribe(UUID remoteId) {
        this.promptForSubscription = remoteId;
    }

    public void showPromptToSubscribeDialog(final UUID remoteId) {
        // A user name is required before subscribing: with no owner name, the name dialog comes
        // first, and a blank answer shows a notice whose button leaves the screen.
        String userName = stateStore.getState().account.ownerName;
        if (Strings.isNullOrEmpty(userName)) {
            view.openEditUserNameDialog(userName, inputUserName -> {
                if (inputUserName == null || inputUserName.trim().isEmpty()) {
                    dialogDisplayer.showDialog(
                        CaptureStrings.getString("Album_Username_Required_Join"),
                        null,
                        DialogDisplayer.Button.Ok,
                        null,
                        null,
                        view::exitToAlbumList
                    );
                } else {
                    // The entered name is saved through the profile binder before the subscribe
                    // prompt continues.
                    ProfileBinder.editNameWasCompleted(inputUserName, analytics, accountService);
                    showPromptToSubscribeDialogImpl(remoteId);
                }
                return null;
            });
        } else {
            showPromptToSubscribeDialogImpl(remoteId);
        }
    }

    private void showPromptToSubscribeDialogImpl(final UUID remoteId) {
        // Before the first update the name is taken as empty, which selects the unnamed-album
        // message instead of the formatted one.
        String albumName = currBinderProps == null ? "" : currBinderProps.name;
        String message = Strings.isNullOrEmpty(albumName)
            ? CaptureStrings.getString("Album_SubscribeToUnnamedAlbum")
            : CaptureStrings.formatString("Album_SubscribeToAlbum", albumName);

        dialogDisplayer.showDialog(
            null,
            message,
            DialogDisplayer.Button.OkCancel,
            CaptureStrings.getString("Generic_Subscribe"),
            CaptureStrings.getString("Generic_Cancel"),
            null
        ).setCallback((subscribe, ignored) -> {
            // Accepting starts the subscription; declining leaves the screen; either way the
            // pending prompt is cleared so it is not shown again.
            if (subscribe) {
                subscribeToThenBindAlbum(remoteId);
            } else {
                view.exitToAlbumList();
            }

            promptForSubscription = null;
        });
    }

    private void subscribeToThenBindAlbum(final UUID remoteId) {
        // The progress dialog is shown before the request, and subscribeToAlbum dismisses it as
        // soon as the service answers; dismissing again here is harmless because the dismiss
        // method checks the field for null.
        showSubscribeProgressDialog();
        subscribeToAlbum(remoteId)
            .setCallback((album, ex) -> {
                dismissSubscribeProgressDialog();
                if (ex != null) {
                    Logger.exception(ex, "Could not subscribe to album");
                    view.exitToAlbumList();
                } else if (album == null) {
                    Logger.error("album was null after subscribe");
                    view.exitToAlbumList();
                } else {
                    // The result is cast because the AsyncResult is untyped; binding starts over
                    // for the subscribed album with no scroll target, not in create mode and
                    // without a share prompt.
                    beginBindingAlbum(((AlbumObject) album).id, -1, false, false);
                }
            });
    }

    public void upButtonWasPressed() {
        view.exitToAlbumList();
    }

    public boolean backButtonWasPressed() {
        // Returns true when the back press was consumed, either because select mode was cancelled
        // or because no props exist yet.
        return finishSelectMode();
    }

    public void closeButtonWasPressed() {
        finishSelectMode();
    }

    public void shareOrSharingOptionsWasPressed() {
        // In select mode the button shares the current selection and does nothing when it is
        // empty; otherwise it takes the whole-album sharing path.
        if (currViewProps != null && currViewProps.selectMode) {
            if (currViewProps.selection.ids.size() > 0) {
                shareSelection();
            }
        } else {
            shareWasPressed();
        }
    }

    /**
     * Reads currViewProps after checking only currBinderProps, so it relies on both snapshots
     * having been set by the same update.
     */
    public void shareWasPressed() {
        if (currBinderProps == null) {
            return;
        }
        analytics.backend().albumShareStart();

        // If not in select mode share the entire album
        if (!currViewProps.selectMode) {
            // Already shared: only a user name is needed, and a blank one ends with a notice and
            // no link.
            if (currBinderProps.isSharingAllowed) {
                final String userName = currBinderProps.userName;
                if (userName == null || userName.trim().isEmpty()) {
                    view.openEditUserNameDialog(userName, inputUserName -> {
                        if (inputUserName == null || inputUserName.trim().isEmpty()) {
                            dialogDisplayer.showDialog(
                                CaptureStrings.getString("Album_Username_Required_Share"),
                                null,
                                DialogDisplayer.Button.Ok,
                                null,
                                null,
                                null
                            );
                        } else {
                            ProfileBinder.editNameWasCompleted(inputUserName, analytics, accountService);
                            shareLinkToAlbum();
                        }
                        return null;
                    });
                } else {
                    shareLinkToAlbum();
                }

            } else {
                // Not yet shared: after the user confirms, an unnamed album must be given a name
                // first, because sharing requires a name.
                dialogDisplayer.showDialog(
                    CaptureStrings.getString("Album_WouldYouLikeToShare_Header"),
                    CaptureStrings.getString("Album_WouldYouLikeToShare_Message"),
                    DialogDisplayer.Button.OkCancel,
                    CaptureStrings.getString("Generic_Yes"),
                    CaptureStrings.getString("Generic_No"),
                    () -> {
                        String albumName = currBinderProps.name;
                        if (Strings.isNullOrEmpty(albumName)) {
                            view.showAlbumNameChangePopup(
                                new AlbumNameChangeProps(
                                    CaptureStrings.getString("Album_SetAlbumName"),
                                    albumName == null ? "" : albumName,
                                    CaptureStrings.getString("Album_Name"),
                                    addedName -> {
                                        // The name is saved first; a blank name then shows the
                                        // unnamed-album notice instead of sharing.
                                        onNameEdited(addedName);
                                        if (addedName == null || addedName.trim().length() <= 0) {
                                            showUnnamedAlbumsCantBeSharedDialog(null);
                                        } else {
                                            setSharedAndShareLinkToAlbum();
                                        }
                                        return null;
                                    },
                                    ignored -> {
                                        // Cancelling the name dialog runs the shared cancel
                                        // handling and then explains that unnamed albums cannot be
                                        // shared.
                                        onNameEditingCanceled();
                                        showUnnamedAlbumsCantBeSharedDialog(null);
                                        return null;
                                    },
                                    CaptureStrings.getString("Generic_Ok"),
                                    CaptureStrings.getString("Generic_Cancel")
                                ));
                        } else {
                            setSharedAndShareLinkToAlbum();
                        }
                    });
            }
        } else {
            if (currViewProps.selection.ids.size() > 0) {
                shareSelection();
            }
        }
    }

    /**
     * The optional callback runs from the dialog's button; album creation passes one to continue
     * to the add-photos step.
     */
    private void showUnnamedAlbumsCantBeSharedDialog(Runnable callback) {
        dialogDisplayer.showDialog(
            null,
            CaptureStrings.getString("Album_UnnamedAlbumsCantBeShared"),
            DialogDisplayer.Button.Ok,
            CaptureStrings.getString("Generic_Ok"),
            null,
            callback
        );
    }

    private void setSharedAndShareLinkToAlbum() {
        // Turns all three permission flags on before asking for a user name; the callback ignores
        // the result and error and goes on either way.
        albumsService.setPermissions(albumId, true, true, true)
            .setCallback((r, e) -> {
                final String userName = currBinderProps.userName;
                if (userName == null || userName.trim().isEmpty()) {
                    view.openEditUserNameDialog(userName, inputUserName -> {
                        if (inputUserName == null || inputUserName.trim().isEmpty()) {
                            // A blank user name turns all three flags off again without waiting
                            // for the result, so the album does not stay shared without a name.
                            albumsService.setPermissions(albumId, false, false, false).ignore();
                            dialogDisplayer.showDialog(
                                CaptureStrings.getString("Album_Username_Required_Share"),
                                null,
                                DialogDisplayer.Button.Ok,
                                null,
                                null,
                                null
                            );
                        } else {
                            ProfileBinder.editNameWasCompleted(inputUserName, analytics, accountService);
                            shareLinkToAlbum();
                        }
                        return null;
                    });
                } else {
                    shareLinkToAlbum();
                }
            });
    }

    private void shareLinkToAlbum() {
        if (currBinderProps != null) {
            // A link can only be built once the album has a remote id; with none, an offline
            // device gets a no-internet dialog, and an online device gets no feedback.
            if (currBinderProps.albumRemoteId != null) {
                String url = CaptureShareUtil.generateUrlForAlbum(platformDelegate, currBinderProps.albumRemoteId);
                String title = currBinderProps.name;

                analytics.backend().albumShareFinish();

                // Sharing also records the album-share completion in the gamified onboarding set
                // before the view opens its share sheet.
                AppSettingsUtil.addToSet(
                    appSettingsService,
                    "gamifiedOnboardingCompletions",
                    GamifiedOnboardingBinder.Completion.ALBUM_SHARE.name()
                );
                view.shareLinkToAlbum(url, title);
            } else if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                dialogDisplayer.showDialog(
                    CaptureStrings.getString("Generic_NoInternet"),
                    CaptureStrings.getString("Generic_ShareNoNetwork"),
                    DialogDisplayer.Button.Ok,
                    null,
                    null,
                    null
                );
            }
        }
    }


    /**
     * Menu item ids: each value here is returned by the menu to OverflowMenuHandler, so every id
     * must stay unique; CHANGE_NAME uses 2 even though it is declared last.
     */
    private static final int ALBUM_SELECT = 1;
    private static final int ALBUM_DELETE = 3;
    private static final int ALBUM_LEAVE = 4;
    private static final int ADD_PHOTOS = 5;
    private static final int SHARING_OPTIONS = 6;
    private static final int ADD_PHOTOS_TO_PHOTOS = 7;
    private static final int LAYOUT = 8;
    private static final int SORTING = 9;
    private static final int SELECTION_COPY = 10;
    private static final int SELECTION_SAVE = 11;
    private static final int SELECTION_DELETE = 12;
    private static final int SHARE_SELECTION = 13;
    private static final int SELECT_ALL = 14;
    private static final int SELECTION_ADD_TO_ALBUM = 15;
    private static final int POTM_RULES = 16;
    private static final int CHANGE_NAME = 2;

    /**
     * Builds the overflow menu from both snapshots; items that do not apply stay null and are
     * still passed to showMenu in a fixed order.
     */
    public void overflowWasPressed() {
        if (currBinderProps == null) {
            return;
        }

        // Despite its name, isSingleItemSelected is true for any non-empty selection, e.g. 3
        // selected items.
        boolean emptySelection = currViewProps.selection.ids.size() <= 0;
        boolean isSingleItemSelected = !emptySelection;
        boolean isAllSingleItemsSelectionLocal = true;
        // Only in select mode: the selection counts as local when every selected file has a local
        // asset or a pending download, and the first file that has neither stops the loop.
        if (currViewProps.selectMode && isSingleItemSelected) {
            for (long id : currViewProps.selection.ids) {
                FileObject fileObject = currBinderProps.filesById.get(id);
                if (!fileObject.hasLocalAsset() && !fileObject.isPendingDownload()) {
                    isAllSingleItemsSelectionLocal = false;
                    break;
                }
            }
        }

        DialogDisplayer.MenuItem selectMenuItem = null;
        DialogDisplayer.MenuItem changeAlbumNameItem = null;
        DialogDisplayer.MenuItem addPhotosItem = null;
        DialogDisplayer.MenuItem sharingOptionsItem = null;
        DialogDisplayer.MenuItem addToOthersTimelineItem = null;
        DialogDisplayer.MenuItem layoutItem = null;
        DialogDisplayer.MenuItem sortPhotosItem = null;
        DialogDisplayer.MenuItem proceedSelectionActionItem = null;
        DialogDisplayer.MenuItem saveSelectionItem = null;
        DialogDisplayer.MenuItem potmRulesItem = null;
        DialogDisplayer.MenuItem addToAlbumItem = null;
        DialogDisplayer.MenuItem shareSelectionItem = null;
        DialogDisplayer.MenuItem selectAllItem = null;
        DialogDisplayer.MenuItem deleteSelectionItem = null;
        DialogDisplayer.DestructiveItem deleteItem = null;


        // Each flag is 2 or 0 and is passed as an item's last constructor argument: empty
        // selection, read-only user, read-only user on an unshared album, and empty selection or
        // read-only user.
        int emptySelectionDisabledFlag = emptySelection ? 2 : 0;
        int readOnlyUserDisabledFlag = currViewProps.isReadOnlyUser ? 2 : 0;
        int readOnlyUsersNotShareable = currViewProps.isReadOnlyUser &&
            !currBinderProps.isSharingAllowed ? 2 : 0;
        int emptySelectionReadOnlyUserDisabledFlag = emptySelection || currViewProps.isReadOnlyUser ?
            2 : 0;

        // Outside select mode, album-level items are offered; in select mode, selection items are
        // offered instead.
        if (!currViewProps.selectMode) {
            selectMenuItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Generic_Select"),
                ALBUM_SELECT,
                5,
                "album_details_overflow_select"
            );
        }

        if (!currViewProps.selectMode && currBinderProps.isMine) {
            changeAlbumNameItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_ChangeName"),
                CHANGE_NAME,
                7,
                "album_details_overflow_change_name"
            );
        }

        // Add photos is offered to owners and to albums that allow uploads, with the
        // read-only-and-unshared flag attached.
        if (!currViewProps.selectMode &&
            (currBinderProps.isMine || currBinderProps.areUploadsAllowed)) {
            addPhotosItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Generic_AddPhotos"),
                ADD_PHOTOS,
                3,
                "album_details_overflow_add",
                readOnlyUsersNotShareable
            );
        }

        if (!currViewProps.selectMode && currBinderProps.isMine) {
            sharingOptionsItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_ShareOptions"),
                SHARING_OPTIONS,
                13,
                "album_details_overflow_sharing_options",
                readOnlyUsersNotShareable
            );
        }

        // Copy to the user's photos is offered on owned or shared albums, flagged for read-only
        // users.
        if (!currViewProps.selectMode &&
            (currBinderProps.isMine || currBinderProps.isSharingAllowed)) {
            addToOthersTimelineItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_AddToPhotos"),
                ADD_PHOTOS_TO_PHOTOS,
                9,
                "album_details_overflow_copy_to_photos",
                readOnlyUserDisabledFlag
            );
        }

        if (!currViewProps.selectMode) {
            layoutItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Photos_Layout"),
                LAYOUT,
                10,
                "album_details_overflow_download"
            );
        }

        if (!currViewProps.selectMode) {
            sortPhotosItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_SortPhotos"),
                SORTING,
                18,
                "album_details_overflow_sort"
            );
        }

        if (currViewProps.selectMode) {
            proceedSelectionActionItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_AddToPhotos"),
                SELECTION_COPY,
                9,
                "album_details_overflow_copy_selection",
                emptySelectionReadOnlyUserDisabledFlag
            );
        }

        // Save gets 2 when a non-empty selection is all local or pending, otherwise the
        // empty-selection flag; e.g. two local files give 2, while one remote file among them
        // gives 0.
        if (currViewProps.selectMode) {
            saveSelectionItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Generic_SaveToPhone"),
                SELECTION_SAVE,
                2,
                "album_details_overflow_save_selection",
                (isSingleItemSelected && isAllSingleItemsSelectionLocal)
                    ? 2 : emptySelectionDisabledFlag
            );
        }

        // Shown in both modes whenever the album is marked by the PotM selector; its title is
        // fixed text rather than a CaptureStrings key.
        if (currBinderProps.isPotmAlbum) {
            potmRulesItem = new DialogDisplayer.MenuItem(
                "Konkurranseregler",
                POTM_RULES,
                17,
                "album_details_overflow_potm_rules"
            );
        }

        if (currViewProps.selectMode) {
            addToAlbumItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Photos_AddToAlbum"),
                SELECTION_ADD_TO_ALBUM,
                3,
                "album_details_overflow_add_to_album",
                emptySelectionReadOnlyUserDisabledFlag
            );
        }

        if (currBinderProps.isSharingAllowed && currViewProps.selectMode) {
            shareSelectionItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString("Album_ShareSelection"),
                SHARE_SELECTION,
                13,
                "album_details_overflow_share_selection",
                emptySelectionReadOnlyUserDisabledFlag
            );
        }

        if (currViewProps.selectMode) {
            // The label flips to deselect when the selected count equals the file count, matching
            // what toggleSelectAll will do for this choice.
            selectAllItem = new DialogDisplayer.MenuItem(
                CaptureStrings.getString(
                    currViewProps.selection.ids.size() == currBinderProps.filesById.size() ?
                        "Generic_DeselectAll" : "Generic_SelectAll"),
                SELECT_ALL,
                14,
                "album_details_overflow_select_all"
            );
        }

        // Deleting the selection is offered only to the album owner.
        if (currBinderProps.isMine && currViewProps.selectMode) {
            deleteSelectionItem = new DialogDisplayer.DestructiveItem(
                CaptureStrings.getString("Generic_Delete"),
                SELECTION_DELETE,
                1,
                "album_details_overflow_delete_selection",
                emptySelectionDisabledFlag
            );
        }

        // Outside select mode, owners get delete and everyone else gets leave, so one destructive
        // item always occupies this slot there.
        if (currBinderProps.isMine && !currViewProps.selectMode) {
            deleteItem = new DialogDisplayer.DestructiveItem(
                CaptureStrings.getString("Album_Delete"),
                ALBUM_DELETE,
                1,
                "album_details_overflow_delete"
            );
        } else if (!currViewProps.selectMode) {
            deleteItem = new DialogDisplayer.DestructiveItem(
                CaptureStrings.getString("Album_Leave"),
                ALBUM_LEAVE,
                8,
                "album_details_overflow_leave"
            );
        }

        // A new handler is created for each menu; null entries are passed through for items that
        // were not built.
        dialogDisplayer.showMenu(DialogDisplayer.NO_MENU_HEADER, new OverflowMenuHandler(),
            selectMenuItem,
            changeAlbumNameItem,
            addPhotosItem,
            sharingOptionsItem,
            addToOthersTimelineItem,
            layoutItem,
            sortPhotosItem,
            proceedSelectionActionItem,
            saveSelectionItem,
            addToAlbumItem,
            shareSelectionItem,
            selectAllItem,
            potmRulesItem,
            deleteSelectionItem,
            deleteItem
        );
    }

    public void promptToLeave() {
        dialogDisplayer.showDialog(
            CaptureStrings.getString("Album_Leave_Confirmation"),
            null,
            DialogDisplayer.Button.DeleteCancel,
            CaptureStrings.getString("Album_Leave_Confirm"),
            null,
            () -> {
                // For a PotM album, leaving is reported and recorded as having kept or left before
                // the view performs the leave.
                if (currBinderProps.isPotmAlbum) {
                    analytics.backend().potmLeave();
                    appSettingsService.edit().setBoolean("potmHasKeptOrLeft", true).apply();
                }
                view.leaveOrDeleteAlbum();
            }
        );
    }

    public void showAlbumNameChangePopup() {
        // Renaming is offered only on the user's own album and only after the first update.
        if (currBinderProps == null || !currBinderProps.isMine) {
            return;
        }

        view.showAlbumNameChangePopup(
            new AlbumNameChangeProps(
                CaptureStrings.getString("Album_SetAlbumName"),
                currBinderProps.name != null ? currBinderProps.name : "",
                CaptureStrings.getString("Album_Name"),
                addedName -> {
                    onNameEdited(addedName);
                    return null;
                },
                ignored -> {
                    onNameEditingCanceled();
                    return null;
                },
                CaptureStrings.getString("Generic_Ok"),
                CaptureStrings.getString("Generic_Cancel")
            ));

    }

    /**
     * Groups all non-master files by group id, then collects every non-master id sharing a group
     * with a file in the given list; e.g. a selected file in group G with non-master files 21 and
     * 22 in G yields [21, 22]. Two given files in the same group add that group's ids twice.
     */
    private List<Long> getNonMasterFiles(List<FileObject> group) {
        List<Long> fileIds = new ArrayList<>();
        Multimap<UUID, Long> pairs = ArrayListMultimap.create();
        Iterable<FileObject> allFileObjects = currBinderProps.nonMasterFilesById.values();
        for (FileObject fileObject : allFileObjects) {
            pairs.put(fileObject.getGroupId(), fileObject.getId());
        }

        Collection<Long> ids;
        for (FileObject fileObject : group) {
            // A Guava ArrayListMultimap returns an empty collection for an unknown key, so an
            // ungrouped file simply adds nothing.
            if ((ids = pairs.get(fileObject.getGroupId())) != null) {
                fileIds.addAll(ids);
            }
        }
        return fileIds;
    }

    /* The following methods are items bound in the album view actually handled by the binder */

    void loveItemWasPressed(AlbumItemBinder itemBinder) {
        // Reactions are ignored in select mode, where taps change the selection instead.
        if (currViewProps == null || currViewProps.selectMode) {
            return;
        }
        long itemId = itemBinder.getCurrentItemId();
        // Toggles: an item not loved by this user gets a love reaction, otherwise the user's
        // reaction is removed.
        if (!itemBinder.isLovedByMe()) {
            albumsService.addLoveReaction(itemId)
                .setCallback((id, wasHandledError) -> {
                    // The love analytics event is sent whether or not the service reported an
                    // error.
                    analytics.addLove();
                    if (wasHandledError != null) {
                        Logger.exception(wasHandledError, "Error adding love reaction");
                    }
                });
        } else {
            albumsService.removeReaction(itemId)
                .logException("Error removing reaction");
        }
    }

    void openSlideshowWasPressed(long itemId, boolean focusedCommentInput) {
        if (currViewProps == null || currViewProps.selectMode || currViewProps.itemViewProps.size() == 0) {
            return;
        }
        // No reaction is focused when the slideshow opens from the grid.
        long focusedReactionId = -1;
        view.openSlideshowAtId(itemId, focusedCommentInput, focusedReactionId);
    }

    /**
     * Activates selection context 3 and, for a non-empty list, adds those ids in the same pass;
     * returns false when there is no snapshot yet or select mode is already on.
     */
    boolean enterSelectMode(List<Long> ids) {
        if ((currViewProps == null) || currViewProps.selectMode) {
            return false;
        }
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(3));
        if (!ids.isEmpty()) {
            stateStore.dispatch(new SelectionState.SelectionAction.Add(3, Longs.toArray(ids)));
        }
        return true;
    }

    boolean enterSelectMode() {
        if (currViewProps == null || currViewProps.selectMode) {
            return false;
        }
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(3));
        return true;
    }

    /**
     * Returns true when no snapshots exist yet or when select mode was cancelled, and false when
     * select mode was off, so a back press can fall through to the caller.
     */
    private boolean finishSelectMode() {
        if (currViewProps == null || currBinderProps == null) {
            return true;
        } else if (!currViewProps.selectMode) {
            return false;
        }
        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(3));
        return true;
    }

    private void copySelectionToTimeline() {
        copyToTimeline(true);
    }

    /**
     * Only owners delete; the expanded ids include derived non-master files, and select mode ends
     * when the call completes even if it failed.
     */
    private void deleteSelection() {
        if (currBinderProps.isMine) {
            if (currViewProps.selection.ids.size() > 0) {
                albumsService.deleteFiles(getExpandedSelectionIds())
                    .setCallback((idSet, exception) -> finishSelectMode());
            }
        }
    }

    private void saveSelectionToDevice() {
        if (currViewProps.selection.ids.size() <= 0) {
            return;
        }
        // Free space on the download path is compared with the summed positive file sizes; e.g.
        // sizes 3 MB, 0 and -1 add up to 3 MB, and exceeding the free space shows an error and
        // downloads nothing.
        List<FileObject> downloadFiles = getSelectedFileObjects();

        long space = platformDelegate.getFreeSpace(platformDelegate.getDownloadFilesystemPath());
        long expectedSize = 0;
        for (FileObject file : downloadFiles) {
            expectedSize += file.getSize() > 0 ? file.getSize() : 0;
        }

        if (expectedSize > space) {
            dialogDisplayer.showDialog(
                CaptureStrings.getString("Photos_DownloadError_NotEnoughSpaceHeaderPhone"),
                CaptureStrings.formatString(
                    "Photos_DownloadError_NotEnoughSpaceMessagePhone",
                    MiscUtil.createSizeStringFromBytes(expectedSize),
                    MiscUtil.createSizeStringFromBytes(space)),
                DialogDisplayer.Button.Ok,
                null,
                null,
                null
            );
            return;
        }

        // Only the selected ids are downloaded, not the expanded derived ids; select mode ends
        // afterwards whether or not an error was logged.
        albumsService.downloadFiles(Lists.newArrayList(currViewProps.selection.ids))
            .setCallback((ignored, ex) -> {
                if (ex != null) {
                    Logger.exception(ex, "Error during save of album selection to device!");
                }
                finishSelectMode();
            });

    }

    private void addSelectionToAlbum() {
        // Starts the album picker with the expanded ids; its result arrives through the
        // AsyncResult, which is handed to onAddToAlbumResult.
        int selectedCount = currViewProps.selection.ids.size();
        if (selectedCount > 0) {
            analytics.backend().albumSelectionAddToAlbumStart(selectedCount);
            AsyncResult result = new AsyncResult();
            view.showAlbumListDialog(getExpandedSelectionIds(), result);
            result.setCallback((dialogResult, error) ->
                onAddToAlbumResult((ShareDialogBinder.ShareDialogResult) dialogResult, error));
        }
    }

    public void onTapDeleteSelection() {
        int selectedCount = currViewProps.selection.ids.size();
        // The confirmation header is singular or plural by selected count; confirming calls
        // deleteSelection, which checks ownership again.
        String message = CaptureStrings.getMaybePlural(selectedCount, "Generic_DeleteOneItemHeader", "Generic_DeleteXItemsHeader");
        dialogDisplayer.showDialog(
            message,
            null,
            DialogDisplayer.Button.DeleteCancel,
            null, null,
            this::deleteSelection
        );
    }

    private void onAddToAlbumResult(ShareDialogBinder.ShareDialogResult result, Throwable exception) {
        // Select mode ends on both paths; a result without added files only ends select mode.
        if (exception != null) {
            finishSelectMode();
            analytics.backend().albumAddToAlbumFail();
            Logger.exception(exception, "Failed to add to album from album");
        } else {
            if (result.filesAddedToAlbum != null) {
                onAlbumSelectedResult(result.filesAddedToAlbum, result.alreadyInAlbumCount);
            }
            finishSelectMode();
        }
    }

    private void onAlbumSelectedResult(UndoService.AddFilesSet addFilesSet, int alreadyInAlbumCount) {
        // Hands the result to the shared album helper with selection context 3 and the album's
        // sharing flag for snackbars and analytics.
        AlbumUtils.onAlbumSelectedResult(addFilesSet, alreadyInAlbumCount, 3, stateStore, analytics, snackbarBinder, AlbumUtils.Source.ALBUM, currViewProps.isSharingAllowed);
    }

    private void shareSelection() {
        if (currViewProps.selection.ids.size() > 0) {
            // Shares an immutable copy of the expanded ids so derived files go along with the
            // selected ones.
            view.shareSelection(ImmutableSet.copyOf(getExpandedSelectionIds()));
        }
    }

    // Selection represents the views selection, the derived non master files are the files derived
    // from the initial item selected with the contract that we always want to include derived files
    // in actions performed on the selection.
    private List<Long> getExpandedSelectionIds() {
        // Derived ids come first and the selected ids follow, so every action on the selection
        // also covers its derived files.
        List<Long> nonMasterFiles = getNonMasterFiles(getSelectedFileObjects());
        nonMasterFiles.addAll(currViewProps.selection.ids);
        return nonMasterFiles;
    }

    private List<FileObject> getSelectedFileObjects() {
        List<FileObject> files = new ArrayList<FileObject>();
        // Every selected id is looked up in the file map; a missing id would add null to the list.
        for (long fileId : currViewProps.selection.ids) {
            files.add(currBinderProps.filesById.get(fileId));
        }
        return files;
    }

    void toggleSelectAll() {
        // Count-based like the select-all label: when the counts match, everything is removed,
        // otherwise every file id is added.
        if (areAllItemsSelected()) {
            selectNone();
        } else {
            selectAll();
        }
    }

    private boolean areAllItemsSelected() {
        return currBinderProps != null &&
            (currViewProps != null &&
                currBinderProps.filesById.size() == currViewProps.selection.ids.size());
    }

    private void selectAll() {
        if (currBinderProps == null) {
            return;
        }
        // Adds every file key, including ids already selected.
        stateStore.dispatch(new SelectionState.SelectionAction.Add(
            3,
            currBinderProps.filesById.longKeys()
        ));
    }

    private void selectNone() {
        if (currBinderProps == null) {
            return;
        }
        // Removes every file key from the selection while select mode stays active.
        stateStore.dispatch(new SelectionState.SelectionAction.Remove(
            3,
            currBinderProps.filesById.longKeys()
        ));
    }

    /* Add photos handling, both new and existing album */

    void onAddPhotosClicked() {
        addPhotosHelper.showAddPhotosMenu();
    }

    /**
     * Fixed PotM terms text shown by showPotmRules; it is not looked up through CaptureStrings.
     */
    private static final String POTM_TERMS_MESSAGE = "Ved å delta i fotokonkurransen Månedens bilde godtar du følgende vilkår, som kommer i tillegg til våre brukervilkår og personvernerklæring som du finner i innstillinger.\n\nDu må være minst 18 år for å delta og kan kun sende inn egne bilder med alle nødvendige tillatelser.";

    /**
     * Both buttons record that the rules were shown; the confirm button continues to photo
     * selection only when doAfter is non-null, and the other button opens the full terms. The
     * overflow item passes null.
     */
    void showPotmRules(final Runnable doAfter) {
        dialogDisplayer.showDialog(
            "Vilkår",
            POTM_TERMS_MESSAGE,
            DialogDisplayer.Button.OkCancel,
            CaptureStrings.getString("Generic_GotIt"),
            "Se vilkår",
            () -> {
                appSettingsService.edit().setBoolean("potmHasShownRules", true).apply();
                if (doAfter != null) {
                    choosePhotoForPotm();
                }
            },
            () -> {
                appSettingsService.edit().setBoolean("potmHasShownRules", true).apply();
                view.showPotmTerms();
            }
        );
    }

    private void choosePhotoForPotm() {
        Logger.debug("choosePhotoForPotm");
        // Stage 1 is written before the helper opens the picker, so the stage is already set when
        // the picker opens.
        appSettingsService
            .edit()
            .setInt("potmSubmitPhotoStage", 1)
            .apply();
        addPhotosHelper.choosePhotoForPotm();
    }

    private void copyToTimeline(final boolean selectionOnly) {
        // Dirty album content fails immediately with the download-failure dialog, without counting
        // or saving anything.
        if (currBinderProps.isContentDirty) {
            showDownloadFailureDialog(CaptureStrings.getString("Generic_CouldNotDownloadAlbum"), CaptureStrings.getString("Album_AddToPhotosFailed"));
            return;
        }

        // The progress dialog stays up while the count runs and is dismissed first in every
        // outcome of the callback.
        final DialogDisplayer.Menu progressDialog = dialogDisplayer.showProgressDialog(null, CaptureStrings.getString("Generic_Loading"), null);

        // Counting missing items walks the whole timeline, so it runs on the pool through a fresh
        // selector context. A failure is logged and reported before numberMissing is read.
        AsyncResult.onExecutor(threadPoolExecutor, () -> {
                SelectorContext context = updateCoordinator.createActiveSelectorContext();
                return selectionOnly ?
                    (Integer) context.select(numberOfSelectedItemsNotInTimelineSelector) :
                    context.select(CurrentAlbumSelectors.numberOfItemsNotInTimelineSelector);
            })
            .setCallback((numberMissing, ex) -> {
                progressDialog.dismiss();
                if (ex != null) {
                    Logger.exception(ex, "Error counting items not in timeline");
                    showDownloadFailureDialog(CaptureStrings.getString("Generic_CouldNotDownloadAlbum"), CaptureStrings.getString("Album_AddToPhotosFailed"));
                } else if (numberMissing == 0) {
                    dialogDisplayer.showDialog(
                        null,
                        CaptureStrings.getString("Album_AlreadyAdded"),
                        DialogDisplayer.Button.Ok,
                        CaptureStrings.getString("Generic_Ok"),
                        null,
                        null
                    );
                } else {
                    // The message key is chosen by count; on confirm a progress snackbar appears
                    // and either the expanded selection or the whole album is saved, both ending
                    // in saveToTimelineCallback.
                    String addMessageFormat = CaptureStrings.getMaybePlural(numberMissing, "Album_AddToPhotosExplained", "Album_AddToPhotosExplainedPlural");
                    dialogDisplayer.showDialog(
                        CaptureStrings.getString("Album_AddToPhotos"),
                        addMessageFormat,
                        DialogDisplayer.Button.OkCancel,
                        CaptureStrings.getString("Generic_Add"),
                        CaptureStrings.getString("Generic_Cancel"),
                        () -> {
                                showDownloadProgressSnackbar();
                                String errorMessage = CaptureStrings.getString("Generic_CouldNotDownloadAlbum");
                                if (selectionOnly) {
                                albumsService.saveToTimeline(getAlbumId(), getExpandedSelectionIds())
                                    .setCallback((ignored, error) -> saveToTimelineCallback(error, errorMessage));
                            } else {
                                albumsService.saveToTimeline(getAlbumId())
                                   .setCallback((ignored, error) -> saveToTimelineCallback(error, errorMessage));
                                }
                        }
                    );
                }
            });
    }

    private void onAddToPhotosClicked() {
        copyToTimeline(false);
    }

    private void saveToTimelineCallback(Throwable error, String errorTitle) {
        // Errors dismiss the progress snackbar and pick a message: no connection gives a
        // no-network text, a 413 status gives a no-space text, and intermittent, other HTTP and
        // unknown errors give a dialog with only the title.
        if (error != null) {
            dismissDownloadProgressSnackbar();
            String errorMessage;
            if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                errorMessage = CaptureStrings.getString("Generic_NoNetwork");
                Logger.info("no network connection: " + error.getMessage());
            } else if (ExceptionUtil.isIntermittentNetworkFailure(error)) {
                errorMessage = null;
                Logger.error("network error saving to timeline: " + error.getMessage());
            } else if (error instanceof HttpStatusException) {
                if (((HttpStatusException) error).statusCode == 413) {
                    errorMessage = CaptureStrings.getString("Generic_NoSpace");
                    Logger.warning("account full");
                } else {
                    errorMessage = null;
                    Logger.error("network error saving to timeline: " + error.getMessage());
                }
            } else {
                errorMessage = null;
                Logger.exception(error, "error saving to timeline");
            }
            showDownloadFailureDialog(errorTitle, errorMessage);
        } else {
            // After a successful save, a timeline and stories refresh starts in the background,
            // and only its failure is logged.
            backendChangeDownloader.updateTimelineAndStoriesAsync(false, 0)
                .logException("Failed to update timeline after save to timeline");
        }
    }

    @Override
    public long getTargetFileCollectionId() {
        // Tells the add-photos helper to add into this album.
        return getAlbumId();
    }

    @Override
    public void onPrepareToAddPhotos(int numAssets) {
        snackbarBinder.showAssetAddedSnackbar(numAssets);
    }

    @Override
    public void onPhotosAdded(int numberOfExpectedAssets, int numberOfFoundAssets, BaseAddPhotosHelper.Source source) {
        // On a PotM album, zero expected and zero found is handled as a cancel, anything else
        // moves the stage to 2, and the regular analytics below are skipped.
        if (currBinderProps.isPotmAlbum) {
            if (numberOfExpectedAssets == 0 && numberOfFoundAssets == 0) {
                onAddPhotosCancel();
            } else {
                appSettingsService
                    .edit()
                    .setInt("potmSubmitPhotoStage", 2)
                    .apply();
                Logger.debug("onPhotosAdded PotM addedCount: " + numberOfExpectedAssets + " selectedCount: " + numberOfFoundAssets);
            }
            return;
        }

        // Fewer expected than found shows a failure snackbar; e.g. 5 found and 3 expected. The add
        // event fires whenever anything was found.
        if (numberOfFoundAssets > 0) {
            if (numberOfExpectedAssets < numberOfFoundAssets) {
                snackbarBinder.showAssetAddedFailureSnackbar();
            }
            analytics.addPhotosToAlbum(currBinderProps.isSharingAllowed);
        }

        // Camera adds are reported only when at least one asset is expected.
        if (numberOfExpectedAssets > 0 && source == BaseAddPhotosHelper.Source.ADD_FROM_CAMERA) {
            analytics.addFromCamera("Album");
        }
    }

    @Override
    public void onAddPhotosCancel() {
        // Resets the PotM stage to 0 so a later attempt starts over; other albums need no cleanup.
        if (currBinderProps.isPotmAlbum) {
            appSettingsService
                .edit()
                .setInt("potmSubmitPhotoStage", 0)
                .apply();
            Logger.debug("onAddPhotosCancel PotM");
        }
    }

    @Override
    public SnackbarBinder getSnackbarBinder() {
        return snackbarBinder;
    }

    @Override
    public boolean isReadOnlyUser() {
        // False before the first update, so callers treat the user as not read-only until props
        // arrive.
        return currBinderProps != null && currBinderProps.isReadOnlyUser;
    }

    public void showUndoSnackbarFor(UndoService.UndoableAction action, String text) {
        snackbarBinder.showUndoSnackbar(action, text);
    }

    public void onCastPhotoSelect(boolean selected) {
        // Cast events are only reported to analytics; no state changes here.
        analytics.backend().chromecastSelectPhotoToCast(selected, true);
    }

    public void onCastDisconnectionByMinicontrol() {
        analytics.backend().chromecastDisconnectToTV(DisconnectionType.MINICONTROL);
    }

    public void onCastDisconnectionByBackgrounded() {
        analytics.backend().chromecastDisconnectToTV(DisconnectionType.BACKGROUND);
    }

    public boolean pinchZoomAvailable() {
        // A settings variable that chooses between the four-option and two-option layout menus.
        return stateStore.getState().settings.getVariableAsBoolean(20360L);
    }

    public void onLayoutChanged(int layout) {
        // Layout changes from the view are persisted through the service, and the event reports
        // the column count.
        selectLayout(layout);
        analytics.backend().albumLayoutChanged(columnOfLayout(layout));
    }

    public void onLayoutZoomIn() {
        analytics.backend().albumLayoutZoomIn();
    }

    public void onLayoutZoomOut() {
        analytics.backend().albumLayoutZoomOut();
    }

    // Number of columns shown by a layout
    private int columnOfLayout(int layout) {
        if (layout == 2) {
            return 1;
        }
        if (layout == 3) {
            return 3;
        }
        if (layout == 4) {
            return 4;
        }
        return 2;
    }

    // Options click
    private void selectLayout(Integer selectedLayout) {
        // Only persists the choice; the view's layout changes when the store update comes back
        // through selectDerivedState.
        albumsService.setLayout(albumId, selectedLayout)
            .logException("Could not set layout");
    }

    /**
     * Menu choices arrive as layout values because the layout menu items use those values as their
     * ids.
     */
    private class LayoutSelectionMenuHandler implements DialogDisplayer.MenuItem.Handler {
        public void onChoice(int layout) {
            selectLayout(layout);
            analytics.backend().albumLayoutChangeByMenuOption();
        }
    }

    private void selectSorting(Integer selectedSorting) {
        albumsService.setSorting(albumId, selectedSorting)
            .logException("Could not set sorting");
    }

    private class SortingMenuHandler implements DialogDisplayer.MenuItem.Handler {
        public void onChoice(int sorting) {
            selectSorting(sorting);
        }
    }

    private class OverflowMenuHandler implements DialogDisplayer.MenuItem.Handler {
        public void onChoice(int choice) {
            // Choices without a case do nothing.
            switch (choice) {
                case ALBUM_SELECT:
                    enterSelectMode();
                    break;

                case ADD_PHOTOS:
                    onAddPhotosClicked();
                    break;

                case CHANGE_NAME:
                    showAlbumNameChangePopup();
                    break;

                case SHARING_OPTIONS:
                    view.openSharingOptions();
                    break;

                case ADD_PHOTOS_TO_PHOTOS:
                    onAddToPhotosClicked();
                    break;

                case LAYOUT:
                    openLayoutSelectionMenu();
                    break;

                case SORTING:
                    openSortingMenu();
                    break;

                case SELECTION_COPY:
                    copySelectionToTimeline();
                    break;

                case SELECTION_SAVE:
                    saveSelectionToDevice();
                    break;

                case SELECTION_ADD_TO_ALBUM:
                    addSelectionToAlbum();
                    break;

                case SHARE_SELECTION:
                    shareSelection();
                    break;

                case SELECTION_DELETE:
                    onTapDeleteSelection();
                    break;

                case ALBUM_LEAVE:
                    promptToLeave();
                    break;

                case ALBUM_DELETE:
                    // The delete confirmation calls the same view method as leaving does.
                    dialogDisplayer.showDialog(
                        CaptureStrings.getString("Album_Delete_Confirmation"),
                        null,
                        DialogDisplayer.Button.DeleteCancel,
                        null,
                        null,
                        view::leaveOrDeleteAlbum
                    );
                    break;

                case SELECT_ALL:
                    toggleSelectAll();
                    break;

                case POTM_RULES:
                    showPotmRules(null);
                    break;
            }
        }
    }

    private void openLayoutSelectionMenu() {
        // The four-column menu maps Column1 to layout 2 and Column2 to layout 1, matching
        // columnOfLayout; without pinch zoom only grid (1) and flow (2) are offered.
        if (pinchZoomAvailable()) {
            dialogDisplayer.showMenu(
                CaptureStrings.getString("Photos_Layout"),
                new LayoutSelectionMenuHandler(),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Column1"),
                    2,
                    12,
                    "album_layout_flow"),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Column2"),
                    1,
                    11,
                    "album_layout_grid"),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Column3"),
                    3,
                    27,
                    "album_layout_grid_column3"),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Column4"),
                    4,
                    28,
                    "album_layout_grid_column4")
            );
        } else {
            dialogDisplayer.showMenu(
                CaptureStrings.getString("Photos_Layout"),
                new LayoutSelectionMenuHandler(),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Grid"),
                    1,
                    11,
                    "album_layout_grid"),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Album_Layout_Flow"),
                    2,
                    12,
                    "album_layout_flow")
            );
        }
    }

    private void openSortingMenu() {
        // The current sorting marks the checked radio item, and the item values 2, 0 and 1 are
        // what selectSorting persists.
        int albumSorting = currBinderProps.albumSorting;
        dialogDisplayer.showRadioButtonMenu(
            CaptureStrings.getString("Album_Sorting_Header"),
            new SortingMenuHandler(),
            albumSorting,
            new DialogDisplayer.RadioItem(
                CaptureStrings.getString("Album_Sorting_Added"),
                2,
                "album_sorting_added"),
            new DialogDisplayer.RadioItem(
                CaptureStrings.getString("Album_Sorting_NewestTaken"),
                0,
                "album_sorting_newest_taken"),
            new DialogDisplayer.RadioItem(
                CaptureStrings.getString("Album_Sorting_OldestTaken"),
                1,
                "album_sorting_oldest_taken")
        );
    }

    /**
     * Immutable snapshot read by the action handlers; selectDerivedState detects changes by
     * comparing references, so a new instance is created whenever any input changes.
     */
    private static final class BinderProps {
        private final boolean unknownAlbum;
        private final boolean albumIsLoaded;
        private final SparseArray<FileObject> filesById;
        private final SparseArray<FileObject> nonMasterFilesById;
        private final SparseArray<CommentObject> commentsById;
        private final int albumSorting;
        private final boolean isMine;
        private final boolean isSharingAllowed;
        private final boolean areUploadsAllowed;
        private final String name;
        private final UUID albumRemoteId;
        /**
         * True for an unknown album or one with dirty files; copyToTimeline refuses to run while
         * it is set.
         */
        private final boolean isContentDirty;
        private final boolean isPotmAlbum;
        private final String userName;
        private final boolean isReadOnlyUser;


        private BinderProps(boolean unknownAlbum, boolean albumIsLoaded,
                            SparseArray<FileObject> filesById, SparseArray<FileObject> nonMasterFilesById, SparseArray<CommentObject> commentsById,
                            int albumSorting, boolean isMine, boolean isSharingAllowed, boolean areUploadsAllowed, String name,
                            UUID albumRemoteId, boolean isContentDirty, boolean isPotmAlbum, String userName, boolean isReadOnlyUser) {
            this.unknownAlbum = unknownAlbum;
            this.albumIsLoaded = albumIsLoaded;
            this.filesById = filesById;
            this.nonMasterFilesById = nonMasterFilesById;
            this.commentsById = commentsById;
            this.albumSorting = albumSorting;
            this.isMine = isMine;
            this.isSharingAllowed = isSharingAllowed;
            this.areUploadsAllowed = areUploadsAllowed;
            this.name = name;
            this.albumRemoteId = albumRemoteId;
            this.isContentDirty = isContentDirty;
            this.isPotmAlbum = isPotmAlbum;
            this.userName = userName;
            this.isReadOnlyUser = isReadOnlyUser;
        }
    }


    /**
     * Immutable snapshot diffed field by field in performViewUpdate, which sends only the changed
     * parts to the view.
     */
    private static final class ViewProps {
        private final boolean selectMode;
        private final int layout;
        private final List<AlbumItemBinder.ViewProps> itemViewProps;
        private final AlbumHeaderBinder.ViewProps headerViewProps;
        private final boolean hasNetworkConnection;
        private final boolean isSharingAllowed;
        private final SimpleSelectionSelector.Selection selection;
        private final boolean isSelectionAllMine;
        private final int potmSubmitPhotoStage;
        private final boolean isReadOnlyUser;

        private ViewProps(boolean selectMode,
                          int layout,
                          List<AlbumItemBinder.ViewProps> itemViewProps,
                          AlbumHeaderBinder.ViewProps headerViewProps,
                          boolean hasNetworkConnection,
                          boolean isSharingAllowed,
                          SimpleSelectionSelector.Selection selection,
                          boolean isSelectionAllMine,
                          int potmSubmitPhotoStage,
                          boolean isReadOnlyUser) {
            this.selectMode = selectMode;
            this.layout = layout;
            this.itemViewProps = itemViewProps;
            this.headerViewProps = headerViewProps;
            this.hasNetworkConnection = hasNetworkConnection;
            this.isSharingAllowed = isSharingAllowed;
            this.selection = selection;
            this.isSelectionAllMine = isSelectionAllMine;
            this.potmSubmitPhotoStage = potmSubmitPhotoStage;
            this.isReadOnlyUser = isReadOnlyUser;
        }
    }

    /**
     * Snapshot of album-summary values; updateAnalytics writes only the fields that changed.
     */
    private static final class AnalyticsProps {
        private final boolean selectMode;
        private final int albumSorting;
        private final int albumLayout;
        private final int numberOfPhotos;
        private final int numberOfVideos;
        private final int numberOfComments;
        private final int numberOfLoves;
        private final int numberOfUsers;
        private final boolean isSharingAllowed;
        private final boolean isOwner;

        private AnalyticsProps(boolean selectMode,
                               int albumSorting,
                               int albumLayout,
                               int numberOfPhotos,
                               int numberOfVideos,
                               int numberOfComments,
                               int numberOfLoves,
                               int numberOfUsers,
                               boolean isSharingAllowed,
                               boolean isOwner) {
            this.selectMode = selectMode;
            this.albumSorting = albumSorting;
            this.albumLayout = albumLayout;
            this.numberOfPhotos = numberOfPhotos;
            this.numberOfVideos = numberOfVideos;
            this.numberOfComments = numberOfComments;
            this.numberOfLoves = numberOfLoves;
            this.numberOfUsers = numberOfUsers;
            this.isSharingAllowed = isSharingAllowed;
            this.isOwner = isOwner;
        }
    }

    /**
     * Runs once per creation: it clears create mode, then a private album only auto-opens add
     * photos, while a shared album asks for a name and a user name before finishing in
     * wrapUpAlbumCreation.
     */
    private void maybeHandleAlbumCreationFinished(boolean hasNetworkConnection, boolean isSharingAllowed) {
        if (!isInCreateMode) {
            return;
        }
        analytics.moveToState("Album");
        isInCreateMode = false;

        if (!isSharingAllowed) {
            autoOpenAddPhotosIfRequired();
            analytics.createPrivateAlbumComplete();
            return;
        }
        analytics.createSharedAlbumComplete();

        // Shared by the cancel button and the blank-name path: it runs the cancel handling, and
        // for a blank value explains that unnamed albums cannot be shared before continuing to the
        // add-photos step.
        Function<String, Void> nameChangeUnsuccessful = add -> {
            onNameEditingCanceled();
            if (add == null || add.trim().length() <= 0) {
                showUnnamedAlbumsCantBeSharedDialog(this::autoOpenAddPhotosIfRequired);
            }
            return null;
        };

        AlbumNameChangeProps properties = new AlbumNameChangeProps(
            CaptureStrings.getString("Album_SetAlbumName"),
            currBinderProps.name != null ? currBinderProps.name : "",
            CaptureStrings.getString("Album_Name"),
            addedName -> {
                // The entered name is trimmed only for the emptiness check; the untrimmed text
                // goes to onNameEdited, which trims it itself.
                String trimmedName = addedName.trim();
                if (trimmedName.length() <= 0) {
                    nameChangeUnsuccessful.call(trimmedName);
                } else {
                    onNameEdited(addedName);
                    final String userName = currBinderProps.userName;
                    if (userName == null || userName.trim().isEmpty()) {
                        view.openEditUserNameDialog(userName, inputUserName -> {
                            if (inputUserName == null || inputUserName.trim().isEmpty()) {
                                dialogDisplayer.showDialog(
                                    CaptureStrings.getString("Album_Username_Required_Share"),
                                    null,
                                    DialogDisplayer.Button.Ok,
                                    null,
                                    null,
                                    () -> {
                                        // Without a user name, the album is read back and the
                                        // first permission flag is cleared while bits 2 and 1 keep
                                        // the other two; e.g. flags 3 keep both, flags 2 keep only
                                        // the second. Creation then finishes after the update.
                                        albumsService.getCurrentAlbumObject()
                                            .setCallback((currentAlbum, ex) -> {
                                                if (currentAlbum != null && ex == null) {
                                                    int currentPermissionFlags = currentAlbum.getPermissionFlags();
                                                    albumsService.setPermissions(
                                                        currentAlbum.id,
                                                        false,
                                                        (currentPermissionFlags & 2) != 0,
                                                        (currentPermissionFlags & 1) != 0
                                                    ).setCallback((r, e) -> wrapUpAlbumCreation(hasNetworkConnection, addedName));
                                                }
                                            });
                                    }
                                );
                            } else {
                                ProfileBinder.editNameWasCompleted(inputUserName, analytics, accountService);
                                wrapUpAlbumCreation(hasNetworkConnection, addedName);
                            }
                            return null;
                        });
                    } else {
                        wrapUpAlbumCreation(hasNetworkConnection, addedName);
                    }
                }
                return null;
            },
            nameChangeUnsuccessful,
            CaptureStrings.getString("Generic_Ok"),
            CaptureStrings.getString("Generic_Cancel")
        );

        view.showAlbumNameChangePopup(properties);

    }

    private void wrapUpAlbumCreation(boolean hasNetworkConnection, String addedName) {
        // The add-photos step runs first; the share dialog follows only when online, the name is
        // non-blank and the album has files, and it clears showSharePrompt so the dialog is not
        // opened twice.
        autoOpenAddPhotosIfRequired();
        if (hasNetworkConnection &&
            addedName.trim().length() > 0 &&
            currBinderProps.filesById.size() > 0) {
            showSharePrompt = false;
            view.openPostCreateShareDialog();
        }
    }

    private void autoOpenAddPhotosIfRequired() {
        // Consumed once, so the add-photos menu opens at most once per creation.
        if (doAutoOpenAddPhotos) {
            onAddPhotosClicked();
            doAutoOpenAddPhotos = false;
        }
    }

    private AsyncResult subscribeToAlbum(final UUID remoteId) {
        // The progress dialog is dismissed as soon as the service returns a code, and that code
        // then decides between loading the album and asking to retry.
        return albumsService.ensureSubscribedToAlbum(remoteId)
            .thenAsync(result -> {
                dismissSubscribeProgressDialog();
                return maybeRetrySubscribe(remoteId, result);
            });

    }

    private void onPotmSubscribe() {
        analytics.backend().potmSubscribe();
        // Records that the PotM album was kept, then shows a fixed-text welcome dialog and only
        // logs if showing it fails.
        Logger.info("Subscribed to PotM album (or at least tried to without encountering network errors)");
        appSettingsService.edit().setBoolean("potmHasKeptOrLeft", true).apply();
        dialogDisplayer
            .showDialog(
                "Velkommen",
                "Du følger nå albumet og vil få oppdateringer på Meg-siden. Navnet og profilbildet ditt kan i noen tilfeller være synlig for andre deltakere så lenge du er med.",
                DialogDisplayer.Button.Ok,
                CaptureStrings.getString("Generic_GotIt"),
                null,
                null
            ).logException("Error showing PotM welcome dialog");
    }

    private AsyncResult maybeRetrySubscribe(final UUID remoteId, int subscribeResult) {
        boolean canRetry = true;
        String errorMessageText;

        // Code 0 loads the subscribed album and, on a known PotM album, runs the PotM welcome; 1
        // is retryable with a no-network text; 2 and 3 are final with their own texts; any other
        // code is retryable with no text.
        switch (subscribeResult) {
            case 0:
                if (currBinderProps != null && currBinderProps.isPotmAlbum) {
                    onPotmSubscribe();
                }
                return albumsService.getAlbumObject(remoteId);
            case 1:
                errorMessageText = CaptureStrings.getString("Generic_NoNetwork");
                break;
            case 2:
                errorMessageText = CaptureStrings.getString("Generic_AlbumUnavailable");
                canRetry = false;
                break;
            case 3:
                errorMessageText = CaptureStrings.getString("Generic_AccessDenied");
                canRetry = false;
                break;
            default:
                errorMessageText = null;
        }

        // Retryable failures and final failures use different title keys.
        String errorMessageTitle = canRetry
            ? CaptureStrings.getString("Generic_CouldNotOpenAlbum")
            : CaptureStrings.getString("Generic_CouldNotOpenAlbum_PermanentError");
        return showSubscribeFailureDialog(errorMessageTitle, errorMessageText, canRetry)
            .thenAsync(retry -> {
                // Retry shows the progress dialog again and starts over through subscribeToAlbum;
                // declining resolves to null, which subscribeToThenBindAlbum turns into leaving
                // the screen.
                if ((Boolean) retry) {
                    showSubscribeProgressDialog();
                    return subscribeToAlbum(remoteId);
                } else {
                    return AsyncResult.of(null);
                }
            });
    }

    public void onNameEdited(String name) {
        // Trims the name and skips unchanged names; e.g. "  Trip " becomes "Trip". An emptied name
        // also clears the first permission flag, keeps uploads as they were and sets the third
        // flag.
        if (name != null) {
            String newName = name.trim();
            if (!newName.equals(currBinderProps.name)) {
                albumsService.setTitle(albumId, newName).ignore();
                if (newName.length() <= 0) {
                    albumsService.setPermissions(
                        albumId,
                        false,
                        currBinderProps.areUploadsAllowed,
                        true
                    ).ignore();
                }
            }
        }
    }

    public void onNameEditingCanceled() {
        // Cancelling on an album that still has no name applies the same permission change as
        // clearing the name.
        if (Strings.isNullOrEmpty(currBinderProps.name)) {
            albumsService.setPermissions(
                albumId,
                false,
                currBinderProps.areUploadsAllowed,
                true
            ).ignore();
        }
    }

    private void showSubscribeProgressDialog() {
        // Shown at most once at a time; the field keeps it until dismissSubscribeProgressDialog
        // runs.
        if (subscribeProgressDialog != null) {
            return;
        }
        subscribeProgressDialog = dialogDisplayer.showProgressDialog(
            null,
            CaptureStrings.getString("Album_Subscribing"),
            new SubscribeProgressHandler()
        );
    }

    private void dismissSubscribeProgressDialog() {
        // Clearing the field lets a later retry show the dialog again.
        if (subscribeProgressDialog != null) {
            subscribeProgressDialog.dismiss();
            subscribeProgressDialog = null;
        }
    }

    private class SubscribeProgressHandler implements Runnable {
        /**
         * Passed to the progress dialog: it dismisses the dialog and leaves the screen.
         */
        public void run() {
            dismissSubscribeProgressDialog();
            view.exitToAlbumList();
        }
    }

    private AsyncResult showSubscribeFailureDialog(String title, String message, boolean canRetry) {
        // The dialog's result is read as a Boolean by maybeRetrySubscribe; the final-error variant
        // shows only a cancel-type button labelled OK.
        if (canRetry) {
            return dialogDisplayer.showDialog(
                title,
                message,
                DialogDisplayer.Button.OkCancel,
                CaptureStrings.getString("Generic_Retry"),
                null,
                null
            );
        } else {
            return dialogDisplayer.showDialog(
                title,
                message,
                DialogDisplayer.Button.Cancel,
                null,
                CaptureStrings.getString("Generic_Ok"),
                null
            );
        }
    }

    private void showDownloadProgressSnackbar() {
        snackbarBinder.showOkSnackbarForMessage(
            CaptureStrings.getString("Album_CopyingToPhotos")
        );
    }

    private void dismissDownloadProgressSnackbar() {
        // Dismisses whatever snackbar is currently shown, used after a failed save to the
        // timeline.
        snackbarBinder.dismiss();
    }

    private void showDownloadFailureDialog(String title, String message) {
        dialogDisplayer.showDialog(
            title,
            message,
            DialogDisplayer.Button.Ok,
            null,
            null,
            null
        );
    }

    public void showUndoSnackbar(UndoService.DeleteSet deleteSet, String text) {
        snackbarBinder.showUndoSnackbar(deleteSet, text);
    }

    /* List of Users */
    void showListOfUsersLovingFile(long fileId) {
        // The current item is set on the service before the view opens user-list dialog 1; the
        // subscriber list uses dialog 2 with no item.
        albumsService.setCurrentItem(fileId);
        view.showUserListDialog(1);
    }

    void showListOfSubscribers() {
        view.showUserListDialog(2);
    }

	/* Multi-selection behavior */

    void onItemLongPressed(long itemId) {
        // With drag selection on, a long press outside select mode starts selection with that
        // item; in select mode a selected item opens a preview, while an unselected one is toggled
        // and starts a drag selection.
        if (dragMultiSelectionEnabled) {
            if (!isInSelectionMode()) {
                enterSelectMode(Collections.singletonList(itemId));
            } else {
                if (isSelected(itemId)) {
                    view.previewImageWithId(itemId);
                    analytics.backend().albumSelectionPreview();
                } else {
                    toggleSelection(itemId);
                    view.startMultiSelection();
                    analytics.backend().albumDragMultiSelectionStart();
                }
            }
        } else {
            // Without drag selection, a long press either starts selection with that item or, in
            // select mode, previews it.
            if (!isInSelectionMode()) {
                enterSelectMode(Collections.singletonList(itemId));
            } else {
                view.previewImageWithId(itemId);
                analytics.backend().albumSelectionPreview();
            }
        }
    }

    public void onItemPressed(long itemId) {
        // In select mode a tap toggles the item and ends any drag selection; otherwise it opens
        // the slideshow.
        if (isInSelectionMode()) {
            toggleSelection(itemId);
            view.endMultiSelection();
        } else {
            openSlideshowWasPressed(itemId, false);
        }
    }

    boolean isSelected(long itemId) {
        // False before the first update.
        return currViewProps != null && currViewProps.selection.ids.contains(itemId);
    }

    boolean isInSelectionMode() {
        return currViewProps != null && currViewProps.selectMode;
    }

    public boolean isShareClickable() {
        if (currViewProps != null && currBinderProps != null) {
            // Outside select mode, sharing is clickable unless a read-only user is on an unshared
            // album; in select mode it needs a non-empty selection and a user who is not
            // read-only.
            if (!currViewProps.selectMode) {
                return !isReadOnlyUser() || currBinderProps.isSharingAllowed;
            } else if (currViewProps.selectMode &&
                currViewProps.selection.ids.size() > 0 &&
                !isReadOnlyUser()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeleteSelectionClickable() {
        // Needs select mode, a non-empty selection, and either an owned album or a selection made
        // only of the user's own files.
        return currViewProps != null && currBinderProps != null &&
            currViewProps.selectMode &&
            currViewProps.selection.ids.size() > 0 &&
            (currBinderProps.isMine || currViewProps.isSelectionAllMine);
    }

    void toggleSelection(long itemId) {
        // Ignored outside select mode, so taps cannot build a selection while selection is off.
        if (currViewProps == null || !currViewProps.selectMode) {
            return;
        }

        if (isSelected(itemId)) {
            stateStore.dispatch(new SelectionState.SelectionAction.Remove(3, itemId));
        } else {
            stateStore.dispatch(new SelectionState.SelectionAction.Add(3, itemId));
        }
    }

    public void selectedOnMultipleSelection(long[] selectedIds) {
        if (currViewProps != null && dragMultiSelectionEnabled) {
            // The helper receives the previous set and returns the new one, which replaces the
            // field.
            multipleSelectedIds = multipleSelectionHelper.selectedOnMultipleSelection(selectedIds, multipleSelectedIds);
        }
    }

    public void clearOnMultipleSelectionEnded() {
        // Empties the drag set in place and reports that the drag selection finished.
        multipleSelectedIds.clear();
        analytics.backend().albumDragMultiSelectionFinish();
    }

    /* property derivation */

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        // All four values are selected before anything is compared, so the context sees every
        // dependency on each pass.
        ViewProps newViewProps = (ViewProps) context.select(viewPropsSelector);
        BinderProps newBinderProps = (BinderProps) context.select(binderPropsSelector);
        AnalyticsProps newAnalyticsProps = (AnalyticsProps) context.select(analyticsPropsSelector);
        Integer initialScrollPosition = (Integer) context.select(initialScrollPositionSelector);

        // Returns a no-op when this binder has a previous result and the three snapshots are the
        // same objects as last time and the scroll position is equal.
        if (context.selectPrev(this) != null &&
            newViewProps == context.selectPrev(viewPropsSelector) &&
            newBinderProps == context.selectPrev(binderPropsSelector) &&
            newAnalyticsProps == context.selectPrev(analyticsPropsSelector) &&
            initialScrollPosition.equals(context.selectPrev(initialScrollPositionSelector))) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // Leaves the screen when the album becomes unknown after props were already set,
            // unless a subscription prompt is pending.
            if (currBinderProps != null && newBinderProps.unknownAlbum && promptForSubscription == null) {
                view.exitToAlbumList();
                return;
            }

            // The auto-open decision is made on the first update where a known album has loaded,
            // based on whether its item list is empty.
            if (maybeAutoOpenAddPhotos && !newBinderProps.unknownAlbum && newBinderProps.albumIsLoaded) {
                if (newViewProps.itemViewProps.isEmpty()) {
                    doAutoOpenAddPhotos = true;
                }
                maybeAutoOpenAddPhotos = false;
            }

            // Binder props are cached before the view update because performViewUpdate reads
            // currBinderProps.albumIsLoaded and the name.
            currBinderProps = newBinderProps;

            if (currViewProps != newViewProps) {
                performViewUpdate(newViewProps);
            }
            if (currAnalyticsProps != newAnalyticsProps) {
                updateAnalytics(newAnalyticsProps);
            }
            // Scrolls only for a positive entry id and a position above 0, so an entry at index 0
            // is never scrolled to; the id is then cleared so the scroll happens once.
            if (initialScrollEntryId > 0 && initialScrollPosition > 0) {
                initialScrollEntryId = -1;
                view.setScrollPosition(initialScrollPosition);
            }
        };

    }

    /**
     * Compares each field of the new snapshot with the cached one and calls only the view setters
     * that changed; on the first call every setter runs.
     */
    private void performViewUpdate(ViewProps newViewProps) {
        boolean isNew = currViewProps == null;
        boolean updateItemView = false;
        boolean updateSelectionCount = false;

        // A select-mode change refreshes the count label when select mode turns on.
        if (isNew || !Objects.equal(currViewProps.selectMode, newViewProps.selectMode)) {
            updateSelectionCount = newViewProps.selectMode;
            view.setSelectMode(newViewProps.selectMode);
        }
        if (isNew || !Objects.equal(currViewProps.layout, newViewProps.layout)) {
            view.setLayout(newViewProps.layout);
            updateItemView = true;
        }
        if (isNew || !Objects.equal(
            currViewProps.headerViewProps,
            newViewProps.headerViewProps)) {
            view.setHeaderProps(newViewProps.headerViewProps);
        }
        if (isNew || !Objects.equal(
            currViewProps.itemViewProps,
            newViewProps.itemViewProps
        )) {
            view.setItems(newViewProps.itemViewProps);
            updateItemView = true;
        }
        // A changed selection redraws the items and refreshes the count while in select mode.
        if (isNew || !Objects.equal(currViewProps.selection, newViewProps.selection)) {
            updateItemView = true;
            updateSelectionCount = newViewProps.selectMode;
        }

        if (!isNew) {
            // PotM outcomes show a dialog only on the change into stage 3 or 4, never on the first
            // snapshot, so a stored stage does not trigger the dialog again when the screen
            // reopens.
            if (newViewProps.potmSubmitPhotoStage == 3 && currViewProps.potmSubmitPhotoStage != 3) {
                analytics.backend().potmUploadSuccess();
                dialogDisplayer
                    .showDialog(
                        "Innsending fullført",
                        "Vinnerbildet annonseres i dette albumet i slutten av måneden. Lykke til!",
                        DialogDisplayer.Button.Ok,
                        CaptureStrings.getString("Generic_GotIt"),
                        null,
                        null
                    );
            } else if (newViewProps.potmSubmitPhotoStage == 4 && currViewProps.potmSubmitPhotoStage != 4) {
                analytics.backend().potmUploadFail();
                dialogDisplayer
                    .showDialog(
                        "Innsending feilet",
                        "Prøv igjen senere, eller kontakt kundestøtte hvis problemet vedvarer.",
                        DialogDisplayer.Button.Ok,
                        CaptureStrings.getString("Generic_GotIt"),
                        null,
                        null
                    );

            }
        }

        // Runs while currViewProps still holds the old snapshot: turning on dispatches Activate
        // again, turning off dispatches Cancel, and on the first snapshot both helpers see no
        // props and dispatch nothing.
        if (isNew || !Objects.equal(newViewProps.selectMode, currViewProps.selectMode)) {
            if (newViewProps.selectMode) {
                enterSelectMode();
            } else {
                finishSelectMode();
            }
            // begin selection
            if (dragMultiSelectionEnabled && newViewProps.selectMode) {
                view.startMultiSelection();
                analytics.backend().timelineDragMultiSelectionStart();
            }
        }

        // Cached before the item redraw and count update, which may call back into the getters
        // that read currViewProps.
        currViewProps = newViewProps;

        if (updateItemView) {
            view.updateItems();
        }
        // An empty string clears the count label once select mode is off.
        if (updateSelectionCount) {
            String selectedItems = CaptureStrings.getMaybePlural(
                newViewProps.selection.ids.size(),
                "Generic_One_Item_Selected",
                "Generic_Items_Selected"
            );
            view.onSelectionCountChanged(selectedItems);
        } else if (!newViewProps.selectMode) {
            view.onSelectionCountChanged("");
        }

        // Once the album has loaded, create mode finishes here; otherwise a pending share prompt
        // is consumed and the dialog opens only for a shared album.
        if (currBinderProps.albumIsLoaded) {
            if (isInCreateMode) {
                maybeHandleAlbumCreationFinished(newViewProps.hasNetworkConnection, newViewProps.isSharingAllowed);
            } else if (showSharePrompt) {
                showSharePrompt = false;
                if (currBinderProps.isSharingAllowed) {
                    view.openPostCreateShareDialog();
                }
            }
        }
    }

    private void updateAnalytics(AnalyticsProps props) {
        // Writes only the fields that changed, or all of them on the first call, into the
        // album-summary context.
        boolean isNew = currAnalyticsProps == null;
        AnalyticsEventContext context = analytics.getContext(ContextEvent.ALBUM_SUMMARY);
        // DID_SELECT is set when select mode turns on and is not cleared when it turns off.
        if (isNew || !currAnalyticsProps.selectMode) {
            if (props.selectMode) {
                context.set(ContextEvent.AlbumSummary.DID_SELECT, true);
            }
        }
        if (isNew || currAnalyticsProps.albumLayout != props.albumLayout) {
            context.set(ContextEvent.AlbumSummary.LAYOUT, props.albumLayout);
        }
        if (isNew || currAnalyticsProps.albumSorting != props.albumSorting) {
            context.set(ContextEvent.AlbumSummary.SORTING, props.albumSorting);
        }
        if (isNew || currAnalyticsProps.numberOfPhotos != props.numberOfPhotos) {
            context.set(ContextEvent.AlbumSummary.N_PHOTOS, props.numberOfPhotos);
        }
        if (isNew || currAnalyticsProps.numberOfVideos != props.numberOfVideos) {
            context.set(ContextEvent.AlbumSummary.N_VIDEOS, props.numberOfVideos);
        }
        if (isNew || currAnalyticsProps.numberOfComments != props.numberOfComments) {
            context.set(ContextEvent.AlbumSummary.N_COMMENTS, props.numberOfComments);
        }
        if (isNew || currAnalyticsProps.numberOfLoves != props.numberOfLoves) {
            context.set(ContextEvent.AlbumSummary.N_LOVES, props.numberOfLoves);
        }
        if (isNew || currAnalyticsProps.numberOfUsers != props.numberOfUsers) {
            context.set(ContextEvent.AlbumSummary.N_USERS, props.numberOfUsers);
        }
        // The album-open event fires once users first become positive, e.g. from 0 to 2, or on the
        // first snapshot with users.
        if (props.numberOfUsers > 0) {
            if (isNew || currAnalyticsProps.numberOfUsers == 0) {
                analytics.backend().albumOpen(
                    props.isSharingAllowed,
                    props.numberOfUsers,
                    props.isOwner);
            }
        }
        // The first snapshot reports a shared or private open; later snapshots instead mark layout
        // and sorting as changed when they differ.
        if (isNew) {
            if (props.isSharingAllowed) {
                analytics.openSharedAlbum();
            } else {
                analytics.openPrivateAlbum();
            }
        } else {
            if (currAnalyticsProps.albumLayout != props.albumLayout) {
                context.set(ContextEvent.AlbumSummary.LAYOUT_CHANGED, true);
            }
            if (currAnalyticsProps.albumSorting != props.albumSorting) {
                context.set(ContextEvent.AlbumSummary.SORTING_CHANGED, true);
            }
        }
        currAnalyticsProps = props;
    }

}
