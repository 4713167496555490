/*
 * Connects a slideshow in one of three modes (timeline photos, an album or a collection) to the
 * state store, and turns user actions into service calls, menus, snackbars and analytics. Static
 * selectors derive a ViewProps snapshot plus control props for the mode. selectDerivedState
 * returns a noop when the same objects come back; otherwise it returns a runnable that diffs them
 * against the curr fields and pushes only the changes to the view. Every handler reads the visible
 * item from the last bound ViewProps, and pendingScrollItemId steers where the next bind lands.
 * startListeningForUpdates fetches the controls and does the first bind, and handlers later
 * advance the update tick that the throttled selectors key on.
 */
package capture.lib.views.slideshow;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.actions.SlideshowActions;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.analytics.EventParameter;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.deeplink.Destination;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MappingSelector6;
import capture.lib.redux.MappingSelector9;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.ThrottledSelector;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AlbumsService;
import capture.lib.services.TimelineService;
import capture.lib.services.UndoService;
import capture.lib.services.UrlService;
import capture.lib.services.cache.CacheService;
import capture.lib.state.CollectionState;
import capture.lib.state.DeviceState;
import capture.lib.state.SelectionState;
import capture.lib.state.SettingsState;
import capture.lib.state.SlideshowState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.MiscUtil;
import capture.lib.util.ShareMediaUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.chromecast.DisconnectionType;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.misc.EditMediaCancellationError;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public class SlideshowBinder extends BaseUpdatingViewBinder implements SlideshowItemBinderFactory {

    /**
     * Snapshot of the slide list and flags that one update pass binds. The runnable from
     * selectDerivedState compares a new instance with currViewProps by reference, so any new
     * instance is handled as a change. nonMasterFilesByGroupId maps a group id to the other files
     * of that group and is the source for every group lookup further down.
     */
    private static final class ViewProps {
        private final List fileObjects;
        private final ImmutableMultimap nonMasterFilesByGroupId;
        private final boolean canAddFilesToAnyAlbum;
        private final boolean hasNetworkConnection;
        private final boolean showTutorial;
        private final boolean isReadOnlyUser;

        private ViewProps(List fileObjects, ImmutableMultimap nonMasterFilesByGroupId, boolean canAddFilesToAnyAlbum, boolean hasNetworkConnection, boolean showTutorial, boolean isReadOnlyUser) {
            this.fileObjects = fileObjects;
            this.nonMasterFilesByGroupId = nonMasterFilesByGroupId;
            this.canAddFilesToAnyAlbum = canAddFilesToAnyAlbum;
            this.hasNetworkConnection = hasNetworkConnection;
            this.showTutorial = showTutorial;
            this.isReadOnlyUser = isReadOnlyUser;
        }
    }

    /**
     * Control state for the PHOTOS slideshow. The four values come from
     * mainCollectionPropsSelector and are pushed to MainCollectionControls one field at a time,
     * only when they differ from the last bound instance.
     */
    private static final class MainCollectionProps {
        private final Boolean shareEnabled;
        private final Boolean currentItemFavorite;
        private final Boolean favoriteEnabled;
        private final Boolean externalEditEnabled;

        MainCollectionProps(Boolean shareEnabled, Boolean currentItemFavorite, Boolean favoriteEnabled, Boolean externalEditEnabled) {
            this.shareEnabled = shareEnabled;
            this.currentItemFavorite = currentItemFavorite;
            this.favoriteEnabled = favoriteEnabled;
            this.externalEditEnabled = externalEditEnabled;
        }
    }

    /**
     * Control state for the COLLECTIONS slideshow; isReadWriteUser drives both the share and the
     * favorite button.
     */
    private static final class CollectionProps {
        private final Boolean currentItemFavorite;
        private final Boolean isReadWriteUser;

        CollectionProps(Boolean currentItemFavorite, Boolean isReadWriteUser) {
            this.currentItemFavorite = currentItemFavorite;
            this.isReadWriteUser = isReadWriteUser;
        }
    }

    /**
     * What the album controls show for the current item. albumObject is null when no current album
     * is present, because albumPropsSelector unwraps the Optional with orNull. commentCountLabel
     * arrives already formatted and is an empty string when there are no comments.
     */
    private static final class AlbumProps {
        private final AlbumObject albumObject;
        private final Long coverFileId;
        private final String fileOwnerName;
        private final String commentCountLabel;
        private final Boolean userDidReact;
        private final AlbumControlVisibility controlVisibility;

        AlbumProps(AlbumObject albumObject, Long coverFileId, String fileOwnerName, String commentCountLabel,
                   Boolean userDidReact, AlbumControlVisibility controlVisibility) {
            this.albumObject = albumObject;
            this.coverFileId = coverFileId;
            this.fileOwnerName = fileOwnerName;
            this.commentCountLabel = commentCountLabel;
            this.userDidReact = userDidReact;
            this.controlVisibility = controlVisibility;
        }
    }

    /**
     * Which album actions the current item allows, built by albumControlsPropsSelector. The update
     * runnable compares it by reference, so a new instance triggers setAlbumControlsEnabled even
     * when the four flags are unchanged.
     */
    private static class AlbumControlVisibility {
        private final boolean reactionEnabled;
        private final boolean commentsEnabled;
        private final boolean deleteEnabled;
        private final boolean nextOwnerVisible;

        private AlbumControlVisibility(boolean reactionEnabled, boolean commentsEnabled, boolean deleteEnabled, boolean nextOwnerVisible) {
            this.reactionEnabled = reactionEnabled;
            this.commentsEnabled = commentsEnabled;
            this.deleteEnabled = deleteEnabled;
            this.nextOwnerVisible = nextOwnerVisible;
        }
    }

    /**
     * Dispatches the choices of the overflow menu: 1 set as cover photo, 2 save to device, 3 delete device copy,
     * 4 share, 5 info, 6 add to album, 7 share as HEIC, 8 edit.
     */
    private static class OverflowHandler implements DialogDisplayer.MenuItem.Handler {
        private final SlideshowBinder slideshowBinder;

        OverflowHandler(SlideshowBinder slideshowBinder) {
            this.slideshowBinder = slideshowBinder;
        }

        @Override
        public void onChoice(int choice) {
            // Choice ids here must match the ids given to the MenuItems in onOverflowTapped. Any
            // other id falls to default and does nothing; the delete menu in onDeleteTapped uses
            // its own handler.
            switch (choice) {
                case 1:
                    slideshowBinder.onSetAsCoverPhotoSelected();
                    return;
                case 2:
                    slideshowBinder.onSaveToDeviceSelected();
                    return;
                case 3:
                    slideshowBinder.onDeleteLocalSelected();
                    return;
                case 4:
                    slideshowBinder.onShareTapped(false);
                    return;
                case 5:
                    slideshowBinder.onInfoTapped();
                    return;
                case 6:
                    slideshowBinder.onAddToAlbumTapped();
                    return;
                case 7:
                    slideshowBinder.onShareAsHEICSelected();
                    return;
                case 8:
                    slideshowBinder.onEditTapped();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Persisted flags that the share, favorite, edit and cast handlers set to true on first use.
     * Each is read by doShowTutorialSelector and again in the update runnable, where it decides
     * which tutorial hints to show.
     */
    private static final Selector userSharedInSlideshowSelector = SettingsState.appSetting("userSharedInSlideshow", false);
    private static final Selector userFavoritedInSlideshowSelector = SettingsState.appSetting("userFavoritedInSlideshow", false);
    private static final Selector userEditedInSlideshowSelector = SettingsState.appSetting("userEditedInSlideshow", false);
    private static final Selector userTappedCastInSlideshowSelector = SettingsState.appSetting("userTappedCastInSlideshow", false);

    /**
     * Combines nine inputs into one tutorial flag. Only the PHOTOS props selector uses it; the
     * album and collection selectors pass a constant false.
     */
    private static final Selector<Boolean> doShowTutorialSelector = new MappingSelector9<Boolean, Boolean, Boolean, Double, Integer, Boolean, Boolean, Boolean, Boolean, Boolean>(
            ClientExperiment.FEATURE_TUTORIAL.isExperimentalGroupSelector,
            SettingsState.appSetting("tutorialSlideshowPhotosShown", false),
            MappingSelector.map(SettingsState.selector,
                    settingsState -> settingsState.getSettingAsBoolean(1130L)
            ),
            SettingsState.appSetting("signupTimestamp", 0.0),
            RemoteVariableSelectors.intVariable(20320L),
            userSharedInSlideshowSelector,
            userFavoritedInSlideshowSelector,
            userEditedInSlideshowSelector,
            userTappedCastInSlideshowSelector
    ) {
        // Three gates must all hold: experimental group, isPointFive, and tutorial not yet shown.
        // Then enough minutes must have passed since signup, and at least one of the four
        // slideshow actions must still be unused. Example: signup at 4,000 s and now at 10,000 s
        // gives (10,000 - 4,000) / 60 = 100 minutes. With a minimum of 60 this passes, and a user
        // who shared, favorited and edited but never tapped cast gets true. If all four were used
        // the result is false. The comparison is strict, so exactly the minimum fails.
        @Override
        public Boolean map(Boolean inExperimentalGroup,
                           Boolean userViewedTutorial,
                           Boolean isPointFive,
                           Double signupTimeSeconds,
                           Integer minMinutesSinceSignup,
                           Boolean userSharedInSlideshow,
                           Boolean userFavoritedInSlideshow,
                           Boolean userEditedInSlideshow,
                           Boolean userTappedCastInSlideshow) {
            if (inExperimentalGroup && isPointFive && !userViewedTutorial) {
                double currentTimeSeconds = TimeUtil.currentTimeSeconds();
                double minutesSinceSignup = (currentTimeSeconds - signupTimeSeconds) / 60;
                if (minutesSinceSignup > minMinutesSinceSignup && (
                        !userSharedInSlideshow ||
                        !userFavoritedInSlideshow ||
                        !userEditedInSlideshow ||
                        !userTappedCastInSlideshow)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Exposes the slideshow update tick that the throttled selectors below key on. This class
     * changes the tick by dispatching SlideshowActions.UpdateTick: on start, after a delete, after
     * a finished download, after a local delete or its undo, and after an edit completes.
     */
    private final static Selector tickSelector = MappingSelector.map(
            SlideshowState.selector,
            slideshowState -> slideshowState.updateTick
    );

    /**
     * PHOTOS props: visible timeline files, the group map, whether any non-deleted album exists
     * (which gates Add to album), connectivity, the tutorial flag and the read-only flag, merged
     * into one ViewProps.
     */
    private final static Selector viewPropsForPhotosSelector = MappingSelector.map(
            // The visible files and nonMasterFilesByGroupId are throttled by the slideshow update tick.
            new ThrottledSelector<>(FileListSelector.currentVisibleTimelineFilesSelector, tickSelector),
            new ThrottledSelector<>(TimelineState.nonMasterFilesByGroupIdSelector, tickSelector),
            MappingSelector.map(AlbumListSelectors.nonDeletedAlbumsSelector,
                    (map) -> !((SparseArray) map).isEmpty()
            ),
            DeviceState.hasAnyConnectionSelector,
            doShowTutorialSelector,
            SettingsState.isReadOnlyUserSelector,
            (files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
                    -> new ViewProps(files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
    );

    /**
     * ALBUM props. Unlike the photos variant, the file list and group map are the current album's
     * and are not throttled. Album availability is taken from the albums that files can be added
     * to, and the tutorial is never shown.
     */
    private final static Selector viewPropsForAlbumsSelector = MappingSelector.map(
            CurrentAlbumSelectors.orderedCurrentAlbumFiles,
            CurrentAlbumSelectors.nonMasterFilesByGroupIdSelector,
            MappingSelector.map(AlbumListSelectors.addableToAlbumsSelector,
                    (map) -> !((SparseArray) map).isEmpty()
            ),
            DeviceState.hasAnyConnectionSelector,
            ConstSelector.constant(false),
            SettingsState.isReadOnlyUserSelector,
            (files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
                    -> new ViewProps(files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
    );

    /**
     * COLLECTIONS props. The collection's photos are used directly, while the group map still
     * comes from the timeline and is throttled by the tick. The tutorial is always off.
     */
    private final static Selector viewPropsForCollectionSelector = MappingSelector.map(
            CollectionState.photosSelector,
            new ThrottledSelector<>(TimelineState.nonMasterFilesByGroupIdSelector, tickSelector),
            MappingSelector.map(AlbumListSelectors.nonDeletedAlbumsSelector,
                    (map) -> !((SparseArray) map).isEmpty()
            ),
            DeviceState.hasAnyConnectionSelector,
            ConstSelector.constant(false),
            SettingsState.isReadOnlyUserSelector,
            (files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
                    -> new ViewProps(files, nonMasterFilesByGroupId, canAddFilesToAnyAlbum, hasNetworkConnection, showTutorial, isReadOnlyUser)
    );

    /**
     * Derives which album controls the current item allows. A regular share turns reactions,
     * comments and delete off outright. Otherwise the album owner gets all three, and other users
     * get each one only when the album allows it, or, for delete, only on their own file. Example:
     * no regular share, viewer not owner, reactions allowed, comments not, file is the viewer's.
     * That gives reaction on, comments off, delete on, and next-owner off because the file is
     * theirs. If the album or the file is absent, every control is off.
     */
    private static final Selector albumControlsPropsSelector = MappingSelector.map(
            CurrentAlbumSelectors.currentAlbumObjectSelector,
            CurrentAlbumSelectors.validCurrentAlbumMediaFileSelector,
            (albumObjectOpt, fileObjectOpt) -> {
                if (albumObjectOpt.isPresent() && fileObjectOpt.isPresent()) {
                    AlbumObject albumObject = albumObjectOpt.get();
                    FileObject fileObject = fileObjectOpt.get();

                    boolean isActivityEnabledInRegularShare = albumObject.isRegularShare();
                    boolean isUserAlbumOwner = albumObject.isMine();
                    boolean isReactionEnabled =
                            !isActivityEnabledInRegularShare &&
                                    (isUserAlbumOwner || albumObject.areReactionsAllowed());
                    boolean areCommentsEnabled =
                            !isActivityEnabledInRegularShare &&
                                    (isUserAlbumOwner || albumObject.areCommentsAllowed());
                    boolean isDeleteEnabled =
                            !isActivityEnabledInRegularShare &&
                                    (isUserAlbumOwner || fileObject.isMine());
                    boolean areNextOwnerControlsVisible = !fileObject.isMine() && albumObject.isSharingAllowed();
                    return new AlbumControlVisibility(
                            isReactionEnabled,
                            areCommentsEnabled,
                            isDeleteEnabled,
                            areNextOwnerControlsVisible
                    );
                }
                return new AlbumControlVisibility(false, false, false, false);
            }
    );

    /**
     * Gathers album, cover file id, owner name, comment label, reaction state and control
     * visibility into AlbumProps. It is selected only when the slideshow type is ALBUM.
     */
    private static final Selector albumPropsSelector = new MappingSelector6<Optional<AlbumObject>, Long, String, String, Boolean, AlbumControlVisibility, AlbumProps>(
            CurrentAlbumSelectors.currentAlbumObjectSelector,
            CurrentAlbumSelectors.validCurrentCoverFileIdSelector,
            CurrentAlbumSelectors.currentFileOwnerNameSelector,
            MappingSelector.map(
                    CurrentAlbumSelectors.commentStatusSelector,
                    commentStatus -> {
                        // A count of 3 becomes the label "3"; a count of 0 or below becomes the
                        // empty string, so no number is shown.
                        int commentCount = commentStatus.count;
                        return commentCount > 0 ? String.valueOf(commentCount) : "";
                    }
            ),
            MappingSelector.map(
                    CurrentAlbumSelectors.reactionStatusSelector,
                    reactionStatus -> reactionStatus.haveReacted
            ),
            albumControlsPropsSelector
    ) {
        @Override
        public AlbumProps map(Optional<AlbumObject> albumObject, Long coverFileId, String fileOwnerName, String commentCountLabel, Boolean userDidReact, AlbumControlVisibility controlVisibility) {
            return new AlbumProps(albumObject.orNull(), coverFileId, fileOwnerName, commentCountLabel, userDidReact, controlVisibility);
        }
    };

    /**
     * Favorite state of the current timeline item plus the negated read-only flag.
     */
    private final static Selector collectionPropsSelector = MappingSelector.map(
            TimelineState.currentItemFavoriteSelector,
            BooleanSelectors.not(SettingsState.isReadOnlyUserSelector),
            (currentItemFavorite, isReadWriteUser) -> new CollectionProps(currentItemFavorite, isReadWriteUser)
    );

    private final static Selector mainCollectionPropsSelector = new MappingSelector3<Boolean, Boolean, Boolean, MainCollectionProps>(
            TimelineState.currentItemFavoriteSelector,
            RemoteVariableSelectors.booleanVariable(20044L),
            BooleanSelectors.not(SettingsState.isReadOnlyUserSelector)
    ) {
        @Override
        public MainCollectionProps map(Boolean currentItemFavorite, Boolean isServerForceEnabled, Boolean isReadWriteUser) {
            // Share and favorite are enabled exactly when the user is read-write; external edit
            // also needs the remote boolean variable. Example: a read-write user with the variable
            // false gets share true, favorite true and external edit false. A read-only user gets
            // false for all three whatever the variable says.
            return new MainCollectionProps(isReadWriteUser, currentItemFavorite, isReadWriteUser, isServerForceEnabled && isReadWriteUser);
        }
    };

    private final SlideshowView view;

    final UrlService urlService;
    final TimelineService timelineService;
    private final AlbumsService albumsService;
    private final CacheService cacheService;
    final ImageFetcher imageFetcher;
    private final UndoService undoService;
    private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;
    private final AppSettingsService appSettingsService;
    private final Analytics analytics;
    private final SnackbarBinder snackbarBinder;
    private final DialogDisplayer dialogDisplayer;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final Executor threadPoolExecutor;

    /**
     * Fixed at construction; every switch on it throws for any value other than ALBUM, PHOTOS or
     * COLLECTIONS.
     */
    private final SlideshowType slideshowType;

    /**
     * Index of the slide the view reports as current, -1 until the first report.
     * getCurrVisibleFileObject clamps it into the bounds of currViewProps and writes the clamped
     * value back.
     */
    private int currPosition = -1;

    /**
     * Position and id last passed to view.setItems. The runnable checks them to avoid rebinding
     * the pager to the same item, and onUserDidScrollToNewPosition resets currBoundId to -1.
     */
    private int currBoundViewPosition = -1;
    private long currBoundId = -1L;

    /**
     * Last ViewProps bound to the view, null before the first bind. It is only assigned after the
     * runnable has checked that the list is non-empty, so every handler reading an item from it
     * can rely on at least one entry.
     */
    private ViewProps currViewProps;

    /**
     * Last bound control props for each slideshow type. Only the field matching slideshowType is
     * ever set, and null means those controls have not been bound yet.
     */
    private MainCollectionProps currMainCollectionProps;

    private CollectionProps currCollectionProps;

    private AlbumProps currAlbumProps;

    /**
     * Id of an item the slideshow should move to once it appears in the list; 0 or less means
     * none. It is set by the constructor, by doDelete and by onEditComplete. It is cleared when
     * that item is bound or when the user scrolls.
     */
    private long pendingScrollItemId;

    /**
     * Fetched from the view in startListeningForUpdates and cast in the runnable to the controls
     * type of the mode. While it is null, the runnable stops before updating any controls.
     */
    private SlideshowView.BaseControls controls;

    /**
     * Set when an edit starts and cleared on completion or cancellation, so each started edit
     * reports at most one cancel.
     */
    boolean allowEditCancelAnalytics = false;

    public SlideshowBinder(SlideshowView view,
                           SlideshowType slideshowType,
                           long pendingScrollItemId,
                           UpdateCoordinator updateCoordinator,
                           UrlService urlService,
                           TimelineService timelineService,
                           AlbumsService albumsService,
                           CacheService cacheService,
                           ImageFetcher imageFetcher,
                           UndoService undoService,
                           AppSettingsService appSettingsService,
                           DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory,
                           Analytics analytics,
                           SnackbarBinder snackbarBinder,
                           DialogDisplayer dialogDisplayer,
                           PlatformDelegate platformDelegate,
                           StateStore stateStore,
                           ObjectStore objectStore,
                           Executor threadPoolExecutor) {
        super(updateCoordinator);
        this.view = view;
        this.slideshowType = slideshowType;
        this.pendingScrollItemId = pendingScrollItemId;

        this.urlService = urlService;
        this.timelineService = timelineService;
        this.albumsService = albumsService;
        this.cacheService = cacheService;
        this.imageFetcher = imageFetcher;
        this.undoService = undoService;
        this.deeplinkResolverFactory = deeplinkResolverFactory;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;
        this.snackbarBinder = snackbarBinder;
        this.dialogDisplayer = dialogDisplayer;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.threadPoolExecutor = threadPoolExecutor;

        // Records the opening analytics for the type. For albums the event waits for the current
        // album object and is dropped if the lookup fails or yields null.
        switch (slideshowType) {
            case ALBUM:
                albumsService.getCurrentAlbumObject().setCallback((albumObject, error) -> {
                    if (error == null && albumObject != null) {
                        this.analytics.albumPhotoSeenInFullScreen(albumObject.isSharingAllowed());
                    }
                });
                break;
            case PHOTOS:
                this.analytics.photoViewedFullscreen();
                break;
            case COLLECTIONS:
                break;
            default:
                throw new RuntimeException("Unknown slideshow type");
        }
    }

    public boolean isAlbum() {
        return slideshowType == SlideshowType.ALBUM;
    }

    @Override
    public void startListeningForUpdates() {
        // Controls are read first because the update runnable casts and uses them. The pending
        // item id is dispatched before listening starts, and the UpdateTick advances the tick the
        // throttled selectors key on. The synchronous update then performs the first bind at once
        // instead of waiting for the next coordinated update.
        controls = view.getControls();

        if (pendingScrollItemId > 0) {
            dispatchCurrentItemId(pendingScrollItemId);
        }

        stateStore.dispatch(new SlideshowActions.UpdateTick());

        super.startListeningForUpdates();

        updateCoordinator.updateSynchronously();
    }

    @Override
    public void stopListeningForUpdates() {
        super.stopListeningForUpdates();
        snackbarBinder.dismiss();
        analytics.backend().slideshowClose();
    }

    @Override
    public Runnable selectDerivedState(final SelectorContext selector) {
        // Picks the ViewProps selector for the slideshow type; an unknown type throws here, before
        // anything is selected.
        Selector viewPropsSelector;
        switch (slideshowType) {
            case ALBUM:
                viewPropsSelector = viewPropsForAlbumsSelector;
                break;
            case PHOTOS:
                viewPropsSelector = viewPropsForPhotosSelector;
                break;
            case COLLECTIONS:
                viewPropsSelector = viewPropsForCollectionSelector;
                break;
            default:
                throw new RuntimeException("Unknown slideshow type");
        }

        final ViewProps props = (ViewProps) selector.select(viewPropsSelector);

        // Only the control props selector for the current type is evaluated. The other two locals
        // stay null, and the runnable only reads the one that matches slideshowType.
        AlbumProps albumProps = null;
        if (slideshowType == SlideshowType.ALBUM) {
            albumProps = (AlbumProps) selector.select(albumPropsSelector);
        }

        MainCollectionProps mainCollectionProps = null;
        if (slideshowType == SlideshowType.PHOTOS) {
            mainCollectionProps = (MainCollectionProps) selector.select(mainCollectionPropsSelector);
        }

        CollectionProps collectionProps = null;
        if (slideshowType == SlideshowType.COLLECTIONS) {
            collectionProps = (CollectionProps) selector.select(collectionPropsSelector);
        }

        // A non-null selectPrev(this) means an earlier pass exists. When the view props and the
        // type's control props are the same objects as last time (by reference), nothing needs
        // rebinding and the coordinator gets the noop runnable.
        if (selector.selectPrev(this) != null && props == selector.selectPrev(viewPropsSelector)) {
            switch (slideshowType) {
                case ALBUM:
                    if (albumProps == selector.selectPrev(albumPropsSelector)) {
                        return UpdateCoordinator.noop;
                    }
                    break;
                case PHOTOS:
                    if (mainCollectionProps == selector.selectPrev(mainCollectionPropsSelector)) {
                        return UpdateCoordinator.noop;
                    }
                    break;
                case COLLECTIONS:
                    if (collectionProps == selector.selectPrev(collectionPropsSelector)) {
                        return UpdateCoordinator.noop;
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown slideshow type");
            }
        }

        // Final copies let the lambda capture the selected props. The runnable compares them with
        // the curr fields as they are when it runs.
        final MainCollectionProps capturedMainProps = mainCollectionProps;
        final AlbumProps capturedAlbumProps = albumProps;
        final CollectionProps capturedCollectionProps = collectionProps;
        return () -> {
            // With an empty list there is nothing to show, so the slideshow closes and these props
            // are not stored. This keeps currViewProps from ever holding an empty list.
            if (props.fileObjects.isEmpty()) {
                navigateBack();
                return;
            }

            if (props != currViewProps) {
                boolean firstBind = currViewProps == null;

                // Only a change from offline to online, after the first bind, triggers the
                // reactivation call.
                if (!firstBind && props.hasNetworkConnection && !currViewProps.hasNetworkConnection) {
                    view.internetConnectionReactivated();
                }

                // Chooses the slide to show: the pending item if present, else the item at the
                // current position in the old list, else a clamped position. A currPosition of -1
                // is treated as 0.
                int newPosition = getNextPosition(props, currViewProps, pendingScrollItemId, Math.max(0, currPosition));
                final FileObject fileObject = (FileObject) props.fileObjects.get(newPosition);
                final long id = fileObject.getId();
                // Once the pending item is reached it is cleared, so later updates follow the
                // user's position instead.
                if (id == pendingScrollItemId) {
                    pendingScrollItemId = -1;
                }
                // Album slideshows keep the AlbumsService current item in step with the id shown
                // here, but only when it differs from the last bound id.
                if (slideshowType == SlideshowType.ALBUM && id != currBoundId) {
                    albumsService.setCurrentItem(id);
                }
                // The pager is rebound on the first bind, or when the list or position changed and
                // the item there is not the one already bound. Example: the list instance changes
                // but the same id stays at position 4 and equals currBoundId, so setItems is
                // skipped. If a delete shifts a different id into position 4, setItems runs with
                // its last argument true.
                if (firstBind || ((props.fileObjects != currViewProps.fileObjects || newPosition != currBoundViewPosition) && id != currBoundId)) {
                    view.setItems(props.fileObjects, newPosition, id, !firstBind);
                    currBoundViewPosition = newPosition;
                    currBoundId = id;
                }
                if (firstBind) {
                    // Set the initial offline message state on first bind.
                    view.showOfflineMessage(!props.hasNetworkConnection && !hasItemThumb(fileObject));
                    analytics.backend().slideshowOpen(
                            slideshowType == SlideshowType.PHOTOS,
                            getAnalyticsItemType(fileObject),
                            fileObject.creationTime
                    );
                }
                // The unsynced icon is refreshed on the first bind, when the position moved, or
                // when the item at that position gained or lost its remote id compared with the
                // old list. The old list has to be read before currViewProps is replaced.
                boolean refreshUnsyncedIcon = firstBind || currPosition != newPosition || fileObject.hasRemoteId() != ((FileObject) currViewProps.fileObjects.get(newPosition)).hasRemoteId();
                currViewProps = props;
                if (refreshUnsyncedIcon) {
                    view.updateUnsyncedIconVisibility();
                }
            }

            // The tutorial is shown on every pass whose props ask for it. The four flags are read
            // again, so the overlay hints only at actions not yet used.
            if (currViewProps != null && props.showTutorial) {
                boolean userSharedInSlideshow = (Boolean) selector.select(userSharedInSlideshowSelector);
                boolean userFavoritedInSlideshow = (Boolean) selector.select(userFavoritedInSlideshowSelector);
                boolean userEditedInSlideshow = (Boolean) selector.select(userEditedInSlideshowSelector);
                boolean userTappedCastInSlideshow = (Boolean) selector.select(userTappedCastInSlideshowSelector);
                view.showTutorial(1.0, !userSharedInSlideshow, !userFavoritedInSlideshow, !userEditedInSlideshow, !userTappedCastInSlideshow);
                Logger.info("Slideshow tutorial shown.");
            }

            // Control updates are diffed field by field against the last bound props, so only
            // changed controls are touched. If the controls are not available yet, the runnable
            // returns without storing these props, so a later pass treats the bind as a first bind
            // again.
            if (slideshowType == SlideshowType.PHOTOS && capturedMainProps != currMainCollectionProps) {
                final SlideshowView.MainCollectionControls controls = (SlideshowView.MainCollectionControls) this.controls;
                if (controls == null) {
                    return;
                }

                boolean isFirstBind = currMainCollectionProps == null;
                if (isFirstBind || capturedMainProps.currentItemFavorite != currMainCollectionProps.currentItemFavorite) {
                    controls.updateFavoriteIcon(capturedMainProps.currentItemFavorite);
                }

                if (isFirstBind || capturedMainProps.favoriteEnabled != currMainCollectionProps.favoriteEnabled) {
                    controls.setFavoriteEnabled(capturedMainProps.favoriteEnabled);
                }

                if (isFirstBind || capturedMainProps.externalEditEnabled != currMainCollectionProps.externalEditEnabled) {
                    controls.externalEditEnabled(capturedMainProps.externalEditEnabled);
                }

                if (isFirstBind || capturedMainProps.shareEnabled != currMainCollectionProps.shareEnabled) {
                    controls.setShareEnabled(capturedMainProps.shareEnabled);
                }
                currMainCollectionProps = capturedMainProps;
            }
            // Share and favorite both follow the read-write flag, so a change to it updates both
            // controls together.
            if (slideshowType == SlideshowType.COLLECTIONS && capturedCollectionProps != currCollectionProps) {
                final SlideshowView.CollectionControls controls = (SlideshowView.CollectionControls) this.controls;
                if (controls == null) {
                    return;
                }
                boolean isFirstBind = currCollectionProps == null;
                if (isFirstBind || capturedCollectionProps.currentItemFavorite != currCollectionProps.currentItemFavorite) {
                    controls.updateFavoriteIcon(capturedCollectionProps.currentItemFavorite);
                }
                if (isFirstBind || capturedCollectionProps.isReadWriteUser != currCollectionProps.isReadWriteUser) {
                    controls.setShareEnabled(capturedCollectionProps.isReadWriteUser);
                    controls.setFavoriteEnabled(capturedCollectionProps.isReadWriteUser);
                }
                currCollectionProps = capturedCollectionProps;
            }


            // Reaction state and control visibility are compared by reference. Owner name and
            // comment label are compared by value through Objects.equal, which also accepts a null
            // name.
            if (slideshowType == SlideshowType.ALBUM && capturedAlbumProps != currAlbumProps) {
                final SlideshowView.AlbumControls controls = (SlideshowView.AlbumControls) this.controls;
                if (controls == null) {
                    return;
                }

                boolean isFirstBind = currAlbumProps == null;
                if (isFirstBind || capturedAlbumProps.userDidReact != currAlbumProps.userDidReact) {
                    controls.setReaction(capturedAlbumProps.userDidReact);
                }

                if (isFirstBind || !Objects.equal(capturedAlbumProps.fileOwnerName, currAlbumProps.fileOwnerName)) {
                    controls.setOwnerLabel(MiscUtil.ellipsizeUserName(capturedAlbumProps.fileOwnerName));
                }

                if (isFirstBind || !Objects.equal(capturedAlbumProps.commentCountLabel, currAlbumProps.commentCountLabel)) {
                    controls.setCommentCount(capturedAlbumProps.commentCountLabel);
                }

                if (isFirstBind || capturedAlbumProps.controlVisibility != currAlbumProps.controlVisibility) {
                    controls.setAlbumControlsEnabled(
                            capturedAlbumProps.controlVisibility.reactionEnabled,
                            capturedAlbumProps.controlVisibility.commentsEnabled,
                            capturedAlbumProps.controlVisibility.deleteEnabled,
                            capturedAlbumProps.controlVisibility.nextOwnerVisible
                    );
                }

                currAlbumProps = capturedAlbumProps;
            }
        };
    }

    /**
     * Maps the group type to an analytics label: 1 gives burst, 2 and 3 give motion, and anything
     * else falls back to video or photo by media kind. A null file gives unknown.
     */
    private static String getAnalyticsItemType(FileObject fileObject) {
        if (fileObject == null) {
            return "unknown";
        }
        switch (fileObject.getGroupType()) {
            case 1:
                return "burst";
            case 2:
            case 3:
                return "motion";
            default:
                return fileObject.isVideo() ? "video" : "photo";
        }
    }

    /**
     * Finds the index to show in the new list. The target id is the pending id, or else the id at
     * backupPosition in the previous list. Example: old ids [10, 11, 12], backupPosition 1 and no
     * pending id give target 11. If the new list is [10, 12], 11 is gone, backupPosition 1 is
     * still in range, and id 12 is shown. If the new list is [10], position 1 is out of range, so
     * the last index 0 is used.
     */
    private static int getNextPosition(ViewProps newProps, ViewProps prevProps, long pendingScrollItemId, int backupPosition) {
        long targetItemId = pendingScrollItemId;
        // The old list is only used when the position lies within it, so a stale position past its
        // end goes straight to the fallback.
        if (targetItemId <= 0 && prevProps != null && backupPosition < prevProps.fileObjects.size()) {
            targetItemId = ((FileObject) prevProps.fileObjects.get(backupPosition)).id;
        }
        if (targetItemId > 0) {
            int targetPosition = indexOfItemId(newProps.fileObjects, backupPosition, targetItemId);
            if (targetPosition > -1) {
                return targetPosition;
            }
        }
        // newProps must hold at least one file; the caller checks this, since lastPosition - 1
        // would otherwise be -1.
        int lastPosition = newProps.fileObjects.size();
        if (backupPosition < lastPosition) {
            return backupPosition;
        }
        return lastPosition - 1;
    }

    /**
     * Reports whether a grouped file lacks the other files of its group. Before the first bind
     * nothing is known, so grouped files count as lacking them. Afterwards they lack them when the
     * group map holds no files for the group id.
     */
    public boolean areMandatoryGroupPartsMissing(FileObject fileObject) {
        switch (fileObject.getGroupType()) {
            // Ungrouped files and group type 3 need no further group parts.
            case 0:
            case 3:
                return false;
        }

        if (currViewProps == null) {
            return true;
        }

        AbstractCollection children = currViewProps.nonMasterFilesByGroupId.get(fileObject.getGroupId());
        return children == null || children.isEmpty();
    }

    /**
     * Tries hintPosition first, clamped to the last index, then scans from the start and returns
     * the first matching index, or -1. fileObjects must be non-empty and hintPosition
     * non-negative, or the first get fails. Example: with ids [4, 7, 9], hint 5 clamps to 2 and
     * target 9 matches at once; target 7 misses the hint and the scan returns 1.
     */
    public static int indexOfItemId(List fileObjects, int hintPosition, long targetItemId) {
        int fileObjectCount = fileObjects.size();
        if (hintPosition >= fileObjectCount) {
            hintPosition = fileObjectCount - 1;
        }
        if (((FileObject) fileObjects.get(hintPosition)).id == targetItemId) {
            return hintPosition;
        }
        int targetPosition = 0;
        for (FileObject fileObject : (List<FileObject>) fileObjects) {
            if (fileObject.id == targetItemId) {
                return targetPosition;
            }
            targetPosition++;
        }
        return -1;
    }

    /**
     * Repeats of the same index are ignored. The offline message and swipe analytics only run once
     * props are bound, and the current id is then dispatched so the store or the album service
     * follows the visible item. getCurrVisibleFileObject may clamp currPosition, so the stored
     * position can end up below newPosition.
     */
    public void onCurrentPositionChanged(int newPosition) {
        if (newPosition == currPosition) {
            return;
        }
        currPosition = newPosition;

        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject != null && currViewProps != null) {
            // Update the offline message state whenever the currently visible item changes
            view.showOfflineMessage(!currViewProps.hasNetworkConnection && !hasItemThumb(getCurrVisibleFileObject()));
            analytics.backend().slideshowSwipe(getAnalyticsItemType(currFileObject));
        }

        if (currViewProps != null) {
            dispatchCurrentItemId(getId(currFileObject));
        }
        view.updateUnsyncedIconVisibility();
    }

    /**
     * After a manual scroll the pending target must no longer pull the pager back. Setting
     * currBoundId to -1 means any real id differs from it, so the next list or position change
     * rebinds the pager.
     */
    public void onUserDidScrollToNewPosition() {
        pendingScrollItemId = -1;
        currBoundId = -1;
    }

    /**
     * Each overload is chosen by the static type of the item view and hands the new item binder
     * this binder.
     */
    @Override
    public SlideshowItemBinder createItemBinder(SlideshowItemView itemView) {
        return new SlideshowItemBinder(itemView, this);
    }

    @Override
    public SlideshowItemBinder.Video createItemBinder(SlideshowItemView.Video itemView) {
        return new SlideshowItemBinder.Video(itemView, this);
    }

    @Override
    public SlideshowItemBinder.LivePhoto createItemBinder(SlideshowItemView.LivePhoto itemView) {
        return new SlideshowItemBinder.LivePhoto(itemView, this);
    }

    @Override
    public SlideshowItemBinder.BurstPhoto createItemBinder(SlideshowItemView.BurstPhoto itemView) {
        return new SlideshowItemBinder.BurstPhoto(itemView, this);
    }

    /**
     * Returns -1 before the first bind, through getId on a null file.
     */
    public long getCurrentId() {
        return getId(getCurrVisibleFileObject());
    }

    /**
     * Before any position report, a bound slideshow is taken to be at 0 and that value is stored;
     * before the first bind the result stays -1.
     */
    public int getCurrentPosition() {
        if (currPosition == -1 && currViewProps != null) {
            currPosition = 0;
        }
        return currPosition;
    }

    public static long getId(FileObject fileObject) {
        return fileObject == null ? -1 : fileObject.getId();
    }

    /**
     * True for a null file or one with a local asset. Otherwise true only when the thumb cache
     * returns non-empty bytes. When getThumbCacheKey returns 0 the cache is not consulted, and a
     * failed lookup is logged; both leave the empty array, so the result is false. The result
     * decides whether the offline message shows.
     */
    public boolean hasItemThumb(FileObject fileObject) {
        if (fileObject != null && !fileObject.hasLocalAsset()) {
            byte[] cachedItem = new byte[0];
            long thumbId = fileObject.getThumbCacheKey(1);
            if (thumbId != 0) {
                try {
                    cachedItem = cacheService.lookupValue(thumbId).getValue();
                } catch (Exception e) {
                    Logger.exception(e, "Failed to read thumb from cache");
                }
            }
            return cachedItem != null && cachedItem.length > 0;
        }
        return true;
    }

    /**
     * Clamps the stored position into the bound list and returns that item; for example, position
     * 5 with a 3-item list becomes 2. Because currViewProps is only set with a non-empty list, the
     * clamp lands on a valid index.
     */
    private FileObject getCurrVisibleFileObject() {
        if (currViewProps == null) {
            return null;
        }
        currPosition = Math.min(Math.max(currPosition, 0), currViewProps.fileObjects.size() - 1);
        return (FileObject) currViewProps.fileObjects.get(currPosition);
    }

    /**
     * A group type 3 file is returned as itself. For other groups the first file in the group map
     * is returned, or null when nothing is bound or the group has no files.
     */
    FileObject getLiveVideoFileObject(FileObject fileObject) {
        if (fileObject.getGroupType() == 3) {
            return fileObject;
        }

        if (currViewProps != null) {
            ImmutableList list = currViewProps.nonMasterFilesByGroupId.get(fileObject.getGroupId()).asList();
            if (!list.isEmpty()) {
                return (FileObject) list.get(0);
            }
        }
        return null;
    }

    /**
     * Returns an empty list before the first bind. Otherwise it returns the group map's files for
     * the id; ImmutableMultimap.get gives an empty collection when the group has none.
     */
    List getBurstPhotoFileObjects(FileObject fileObject) {
        if (currViewProps == null) {
            return new ArrayList();
        }
        return currViewProps.nonMasterFilesByGroupId.get(fileObject.getGroupId()).asList();
    }

    /**
     * Checks asynchronously whether a device copy exists, then shows the delete menu. The file is
     * captured now, so the choice applies to the item visible at tap time. Each early exit reports
     * its own failure reason to analytics.
     */
    public void onDeleteTapped() {
        analytics.backend().slideshowDeleteTap();
        if (currViewProps == null) {
            analytics.backend().slideshowDeleteFail("no_view_props");
            return;
        }
        final FileObject currVisibleFileObject = getCurrVisibleFileObject();
        if (currVisibleFileObject == null) {
            analytics.backend().slideshowDeleteFail("no_current_visible_file");
            return;
        }
        timelineService.localFileExists(currVisibleFileObject).setCallback((exists, error) -> {
            // Choice 0 deletes the item, 1 also deletes the device copy, 2 cancels.
            DialogDisplayer.MenuItem.Handler handler = id -> {
                if (id == 2) {
                    analytics.backend().slideshowDeleteCancel();
                    return;
                }

                // The menu is asynchronous and the user may have swiped meanwhile, so the delete
                // only goes ahead while the captured file is still the visible one. The last-item
                // check uses the list as it is when the choice is made.
                if (getCurrentId() != currVisibleFileObject.id) {
                    Logger.warning("skip the deletion if it is not the current visible photo");
                    return;
                }
                doDelete(
                        currVisibleFileObject,
                        id == 1,
                        currViewProps.fileObjects.size() == 1
                );
            };
            dialogDisplayer.showMenu(
                    CaptureStrings.getString("Generic_DeleteOneItemHeader"),
                    handler,
                    new DialogDisplayer.MenuItem(
                            isAlbum() ? CaptureStrings.getString("Album_DeleteItem") : CaptureStrings.getString("Generic_DeleteItem"),
                            0,
                            Integer.valueOf(1),
                            "overflow_delete_from_capture"
                    ),
                    Boolean.TRUE.equals(exists) && slideshowType == SlideshowType.PHOTOS ?
                            new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Generic_DeleteFromCaptureAndPhone"),
                                    1,
                                    Integer.valueOf(16),
                                    "overflow_delete_from_capture_and_device") :
                            null,
                    platformDelegate.getPlatform().equals("Android") ?
                            new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Generic_Cancel"),
                                    2,
                                    Integer.valueOf(24),
                                    "overflow_cancel") :
                            null
            );
        });
    }

    /**
     * The deleted id becomes the pending target, so getNextPosition looks for it first. Once it
     * has left the list, the fallback keeps the same index, which then holds the following item.
     * The undo set includes device assets or not, the tick is advanced, and the commit finishes in
     * the background. Deleting the last item closes the slideshow at once, without waiting for the
     * commit.
     */
    private void doDelete(final FileObject deleteObject, boolean deleteLocal, boolean isDeletingLastItem) {
        analytics.backend().slideshowDeleteStart(deleteLocal);
        pendingScrollItemId = deleteObject.id;
        UndoService.DeleteSet deleteSet = deleteLocal ?
                undoService.addUndoDeleteObjectsPlusAssets(Longs.asList(deleteObject.id)) :
                undoService.addUndoDeleteObjects(Longs.asList(deleteObject.id));
        stateStore.dispatch(new SlideshowActions.UpdateTick());
        deleteSet.commit().setCallback((success, error) -> {
            if (error == null) {
                analytics.backend().slideshowDeleteFinish();
            } else {
                analytics.backend().slideshowDeleteFail("exception");
                Logger.exception(error, "Error committing deleteDet");
            }
        });
        if (isDeletingLastItem) {
            view.navigateBack();
        }
    }

    private void incrementPhotosSummaryAnalyticsAttribute(EventParameter eventParameter) {
        analytics.getContext(ContextEvent.PHOTOS_SUMMARY).increment(eventParameter);
    }

    /**
     * Compares the text after the last dot with HEIC, ignoring case. Example: IMG_1.heic gives
     * true, IMG_1.HEIC.jpg gives false, and a name with no dot gives false. It reads the visible
     * item's name without a null check, so an item must be bound.
     */
    private boolean isHEICFile() {
        FileObject currentFile = getCurrVisibleFileObject();
        String currentFileName = currentFile.name;
        int index = currentFileName.lastIndexOf(".");
        if (index == -1) {
            return false;
        }
        String extension = currentFileName.substring(index + 1);
        return extension.toUpperCase().equals("HEIC");
    }

    public void onPinchBegan() {
        snackbarBinder.dismiss();
    }

    public void navigateBack() {
        view.navigateBack();
    }

    /**
     * Builds the overflow menu for the current type once the local file check finishes. The file
     * and its pending-download state are captured at tap time. A read-only user gets flags of 2,
     * which greys out share, add to album and share as HEIC. currViewProps is read again inside
     * the callback, so album availability reflects the props at that moment.
     */
    public void onOverflowTapped() {
        analytics.backend().slideshowOverflowTap();
        if (currViewProps == null) {
            return;
        }
        final FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            return;
        }
        final boolean isPendingDownload = currFileObject.isPendingDownload();
        AsyncResult<Boolean> doesLocalFileExistResult = doesLocalFileExist(currFileObject);

        // Menu item flags: 2 greys an item out, 4 hides it.
        final int flags = currViewProps.isReadOnlyUser ? 2 : 0;

        final OverflowHandler handler = new OverflowHandler(this);
        doesLocalFileExistResult.setCallback((fileExistsLocallyResult, theError) -> {
            boolean fileExistsLocally = Boolean.TRUE.equals(fileExistsLocallyResult);
            snackbarBinder.dismiss();

            boolean canAddFilesToAnyAlbum = currViewProps.canAddFilesToAnyAlbum;
            int setAsCoverPhotoFlags;
            String saveToDeviceString;
            switch (slideshowType) {
                case ALBUM:
                    // For the album save label, downloading takes priority, then "already on the
                    // phone", else the save prompt. The entry is greyed while downloading or when
                    // a copy exists.
                    saveToDeviceString = CaptureStrings.getString(
                            isPendingDownload ? "Generic_Downloading" : fileExistsLocally ? "Sync_AlreadyLocalPhone" : "Generic_SaveToPhone"
                    );
                    // Set as cover gets flag 4, which hides it, unless canSetAsCoverPhoto allows
                    // it.
                    setAsCoverPhotoFlags = canSetAsCoverPhoto(currFileObject) ? 0 : 4;

                    DialogDisplayer.MenuItem[] items = new DialogDisplayer.MenuItem[]{
                            new DialogDisplayer.MenuItem(
                                    infoTitle(currFileObject),
                                    5,
                                    Integer.valueOf(17),
                                    "overflow_info"
                            ),
                            new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Album_SetAsCoverPhoto"),
                                    1,
                                    Integer.valueOf(15),
                                    "overflow_item_set_as_cover_photo",
                                    setAsCoverPhotoFlags
                            ),
                            new DialogDisplayer.MenuItem(saveToDeviceString,
                                    2,
                                    Integer.valueOf(2),
                                    "overflow_item_save_to_device",
                                    isPendingDownload || fileExistsLocally ? 2 : 0),
                            canAddFilesToAnyAlbum ? new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Photos_AddToAlbum"),
                                    6,
                                    Integer.valueOf(3),
                                    "overflow_item_add_to_album",
                                    flags) : null,
                            new DialogDisplayer.MenuItem(
                                    shareTitle(currFileObject),
                                    4,
                                    Integer.valueOf(13),
                                    "overflow_item_share",
                                    flags)
                    };
                    dialogDisplayer.showMenu(null, handler, items);
                    break;
                case PHOTOS:
                    DialogDisplayer.MenuItem saveToDeviceMenuItem = null;
                    DialogDisplayer.MenuItem deleteLocalCopyMenuItem = null;

                    // PHOTOS shows one device entry: delete device copy when a copy exists and the
                    // file has a remote id, or save to device when no copy exists. A file with a
                    // local copy but no remote id gets neither.
                    if (fileExistsLocally) {
                        if (currFileObject.hasRemoteId()) {
                            deleteLocalCopyMenuItem = new DialogDisplayer.DestructiveItem(
                                    CaptureStrings.getString("Slideshow_DeleteLocalPhone"),
                                    3,
                                    Integer.valueOf(16),
                                    "overflow_item_delete_device_copy"
                            );
                        }
                    } else {
                        saveToDeviceString = CaptureStrings.getString(isPendingDownload ? "Generic_Downloading" : "Generic_SaveToPhone");
                        saveToDeviceMenuItem = new DialogDisplayer.MenuItem(saveToDeviceString,
                                2,
                                Integer.valueOf(2),
                                "overflow_item_save_to_device",
                                isPendingDownload ? 2 : 0
                        );
                    }

                    // Share as HEIC is offered only on iOS, for names ending in HEIC, and only for
                    // files with a remote id.
                    boolean supportsConvertAndShare = platformDelegate.getPlatform().equals("iOS") && isHEICFile() && currFileObject.hasRemoteId();

                    this.dialogDisplayer.showMenu(
                            null,
                            handler,
                            new DialogDisplayer.MenuItem(
                                    infoTitle(currFileObject),
                                    5,
                                    Integer.valueOf(17),
                                    "overflow_info"
                            ),
                            supportsConvertAndShare ? new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Slideshow_ShareAsHEIC"),
                                    7,
                                    Integer.valueOf(13),
                                    "overflow_share_as_heic",
                                    flags) : null,
                            canAddFilesToAnyAlbum ? new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Photos_AddToAlbum"),
                                    6,
                                    Integer.valueOf(3),
                                    "overflow_info_add_to_album",
                                    flags) : null,
                            fileExistsLocally ? deleteLocalCopyMenuItem : saveToDeviceMenuItem
                    );
                    break;
                case COLLECTIONS:
                    // Collections offer only info and add to album. Add to album is greyed for
                    // read-only users and shown whether or not any album exists.
                    this.dialogDisplayer.showMenu(
                            DialogDisplayer.NO_MENU_HEADER,
                            handler,
                            new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Slideshow_PhotoInfo"),
                                    5,
                                    Integer.valueOf(17),
                                    "collection_overflow_show_photo_into"
                            ),
                            new DialogDisplayer.MenuItem(
                                    CaptureStrings.getString("Photos_AddToAlbum"),
                                    6,
                                    Integer.valueOf(3),
                                    "collection_overflow_add_to_album",
                                    flags
                            )
                    );
                    break;
                default:
                    throw new RuntimeException("Unknown slideshow type");
            }
        });
    }

    public AsyncResult doesLocalFileExist(FileObject fileObject) {
        return timelineService.localFileExists(fileObject);
    }

    /**
     * Allowed only when album props are bound, the album's owner field equals 3, and the file is
     * not already the cover. Example: cover id 42 and file id 42 give false; file id 43 gives
     * true.
     */
    private boolean canSetAsCoverPhoto(FileObject fileObject) {
        if (currAlbumProps == null) {
            return false;
        }
        if (currAlbumProps.albumObject.owner != 3) {
            return false;
        }
        return currAlbumProps.coverFileId.longValue() != fileObject.getId();
    }

    /**
     * Picks the info label by media kind, with a generic label for a file that is neither photo
     * nor video.
     */
    private String infoTitle(FileObject fileObject) {
        String key;
        if (fileObject.isPhoto()) {
            key = "Slideshow_PhotoInfo";
        } else {
            key = fileObject.isVideo() ? "Slideshow_VideoInfo" : "Slideshow_Info";
        }
        return CaptureStrings.getString(key);
    }

    /**
     * Same choice as infoTitle, applied to the share labels.
     */
    private String shareTitle(FileObject fileObject) {
        String key;
        if (fileObject.isPhoto()) {
            key = "Generic_SharePhoto";
        } else {
            key = fileObject.isVideo() ? "Generic_ShareVideo" : "Generic_Share";
        }
        return CaptureStrings.getString(key);
    }

    /**
     * This method returns a List<Long> containing the ids of files that were added to selection, not just currVisibleFileObject
     */
    private List addIdsForFileToSelection(FileObject fileObject) {
        // Example: a grouped file with id 5 whose group holds 6 and 7 yields [5, 6, 7]; an
        // ungrouped file yields [5].
        List fileIds = new ArrayList();
        fileIds.add(fileObject.id);

        // Include the other files of the group as well
        if (fileObject.getGroupType() != 0 && currViewProps != null) {
            for (FileObject seqObject : (Iterable<FileObject>) currViewProps.nonMasterFilesByGroupId.get(fileObject.getGroupId())) {
                fileIds.add(seqObject.getId());
            }
        }
        // The selection kind is 3 for albums and 0 otherwise, and onAddToAlbumResult cancels that
        // same kind.
        stateStore.dispatch(new SelectionState.SelectionAction.SetSelection(
                        slideshowType == SlideshowType.ALBUM
                                ? 3
                                : 0,
                        Longs.toArray(fileIds)
                )
        );
        return fileIds;
    }

    /**
     * Marks sharing as used, which the tutorial selector reads, and records analytics before
     * checking for a file. ShareMediaUtil picks the route from the file size: Attachment opens the
     * share screen and Link shares a link. Both puts the file and its group into the selection and
     * opens the share dialog, whose result goes to onShareResult. convertAndShare is true only
     * when the call comes from the Share as HEIC entry.
     */
    public void onShareTapped(boolean convertAndShare) {
        appSettingsService.edit().setBoolean("userSharedInSlideshow", true).commit();
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_SHARE_COUNT);

        analytics.backend().slideshowShareStart(convertAndShare);
        if (slideshowType == SlideshowType.COLLECTIONS) {
            analytics.collectionFullScreenShareTap();
        }

        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            analytics.backend().slideshowShareFail();
            return;
        }
        if (currViewProps != null) {
            switch (ShareMediaUtil.getShareType(currFileObject.getSize(), 1)) {
                case Attachment:
                    view.goToShare(getCurrentId(), convertAndShare);
                    return;
                case Link:
                    view.shareAsLink(getCurrentId());
                    return;
                case Both:
                    addIdsForFileToSelection(currFileObject);
                    AsyncResult<ShareDialogBinder.ShareDialogResult> r = new AsyncResult<>();
                    view.openShareDialog((AsyncResult) r);
                    r.setCallback(this::onShareResult);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * One result can carry several outcomes, and each present outcome gets its own feedback: a
     * copied link shows a snackbar, added files go through onAlbumSelectedResult, and a new album
     * goes through onAlbumCreatedResult. Errors are only logged.
     */
    private void onShareResult(ShareDialogBinder.ShareDialogResult result, Throwable e) {
        if (e != null) {
            Logger.exception(e, "Failed to share selection");
            return;
        }
        if (result.copiedToClipboard) {
            this.snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Album_LinkCopied"));
        }
        if (result.filesAddedToAlbum != null) {
            onAlbumSelectedResult(result.filesAddedToAlbum);
        }
        if (result.createdAlbum != null) {
            onAlbumCreatedResult(result.createdAlbum);
        }
    }

    public void onInfoTapped() {
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_INFO_COUNT);
        analytics.backend().slideshowInfoOpen();
        view.goToInfo(getCurrentId());
    }

    /**
     * Does the same as onInfoTapped, except that the analytics event names the swipe gesture.
     */
    public void onSwipeUpOpenInfo() {
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_INFO_COUNT);
        analytics.backend().slideshowInfoOpenBySwipeUp();
        view.goToInfo(getCurrentId());
    }

    /**
     * Selects the visible file and its group, then opens the album picker with those ids. The
     * picker's result goes to onAddToAlbumResult, which also clears the selection.
     */
    private void onAddToAlbumTapped() {
        analytics.backend().slideshowAddToAlbumStart();

        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            analytics.backend().slideshowAddToAlbumFail();
            return;
        }
        List selectedIds = addIdsForFileToSelection(currFileObject);
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_ADD_TO_ALBUM_COUNT);
        AsyncResult<ShareDialogBinder.ShareDialogResult> r = new AsyncResult<>();

        this.view.showAlbumListDialog(selectedIds, r);
        r.setCallback(this::onAddToAlbumResult);

        if (slideshowType == SlideshowType.COLLECTIONS) {
            analytics.collectionFullScreenAddToAlbum();
        }
    }

    private void onAddToAlbumResult(ShareDialogBinder.ShareDialogResult result, Throwable e) {
        // The selection is cancelled first, so it is cleared on both the error path and the
        // success path.
        stateStore.dispatch(
                new SelectionState.SelectionAction.Cancel(
                        slideshowType == SlideshowType.ALBUM
                                ? 3
                                : 0
                )
        );
        if (e != null) {
            analytics.backend().slideshowAddToAlbumFail();
            Logger.exception(e, "Failed to add to album");
            return;
        }
        onAlbumSelectedResult(result.filesAddedToAlbum);
    }

    /**
     * Three outcomes: no add set is a failure, a cancelled set is a user abort, and otherwise an
     * undo snackbar lets the user reverse the add. Only when the snackbar reports a commit is the
     * target album fetched, to report whether it allows sharing. A fetch error or a fetched object
     * that is not an album is logged and skips the finish event.
     */
    private void onAlbumSelectedResult(final UndoService.AddFilesSet addFilesSet) {
        if (addFilesSet == null) {
            analytics.backend().slideshowAddToAlbumFail();
            Logger.error("No files were selected!");
            return;
        }
        if (addFilesSet.isCancelled()) {
            analytics.backend().slideshowAddToAlbumCancel();
            Logger.info("Add to album aborted by user");
            return;
        }
        String successMessage = CaptureStrings.getString("ShareDialog_AddedResult_SingleAdded");
        snackbarBinder.showUndoSnackbar(addFilesSet, successMessage, (committed) -> {
            if (committed) {
                objectStore.getObjectAsync(addFilesSet.targetId).setCallback((storedObject, error) -> {
                    if (error != null) {
                        Logger.error("Failed to fetch an album object!");
                        return;
                    }
                    if (!(storedObject instanceof AlbumObject)) {
                        Logger.error("On album selected in slideshow, the fetched object is not an album!");
                        return;
                    }
                    AlbumObject album = (AlbumObject) storedObject;
                    analytics.addPhotosToAlbum(album.isSharingAllowed());
                    analytics.backend().slideshowAddToAlbumFinish();
                });
            } else {
                analytics.backend().slideshowAddToAlbumCancel();
                Logger.info("Add to album aborted by user");
            }
        });
    }

    /**
     * The message depends on whether the new album allows sharing, and the snackbar button opens
     * that album.
     */
    private void onAlbumCreatedResult(final AlbumObject album) {
        String successMessage;
        if (album.isSharingAllowed()) {
            successMessage = CaptureStrings.getString("ShareDialog_Result_AlbumCreatedShared");
        } else {
            successMessage = CaptureStrings.getString("ShareDialog_Result_AlbumCreatedPrivate");
        }
        String buttonText = CaptureStrings.getString("ShareDialog_Result_ViewAlbum");
        snackbarBinder.showSnackbarPrompt(successMessage, buttonText, () -> {
            view.goToAlbum(album.id);
        });
    }

    public void onLoveReactionTapped() {
        toggleLoveReaction();
        analytics.addLove();
    }

    /**
     * Chooses between adding and removing from the reaction state last bound to the controls. It
     * does nothing outside an album slideshow, where currAlbumProps stays null.
     */
    private void toggleLoveReaction() {
        if (currAlbumProps == null) {
            return;
        }
        if (currAlbumProps.userDidReact) {
            analytics.backend().slideshowLoveTap(false);
            albumsService.removeReaction(getCurrentId()).logException("Error removing reaction");
        } else {
            analytics.backend().slideshowLoveTap(true);
            albumsService.addLoveReaction(getCurrentId()).logException("Error adding love reaction");
        }
    }

    public void onCommentTapped() {
        analytics.backend().slideshowCommentTap();
        view.showCommentsOverlay();
    }

    public boolean areCommentsVisible() {
        return view.areCommentsVisible();
    }

    /**
     * Before the first bind the device state is read from the store. Afterwards the value bound
     * with the current props is used, which is the one the offline message was based on.
     */
    public boolean hasNetwork() {
        if (currViewProps == null) {
            return stateStore.getState().device.hasNetwork();
        } else {
            return currViewProps.hasNetworkConnection;
        }
    }

    public void onCastUnsyncedFile() {
        snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Error_Chromecast_Uncynced"));
    }

    private void onShareAsHEICSelected() {
        onShareTapped(true);
    }

    /**
     * Needs album props; the new cover is the visible item's id. Failures are silent, and only
     * success shows a snackbar.
     */
    private void onSetAsCoverPhotoSelected() {
        analytics.backend().slideshowSetAsCoverPhotoTap();
        if (currAlbumProps == null) {
            return;
        }
        AsyncResult changeCoverPhotoResult = albumsService.setCoverFileId(currAlbumProps.albumObject.getId(), getCurrentId());
        changeCoverPhotoResult.setCallback((result, error) -> {
            if (error != null) {
                return;
            }
            snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Album_CoverPhotoChanged"));
        });
    }

    /**
     * Checks the free space on the download path against the size of the file plus every file in
     * its group. Example: a 3 MB file with two 2 MB group files needs 7 MB; with 5 MB free, the
     * dialog shows both sizes and nothing is downloaded.
     */
    private void onSaveToDeviceSelected() {
        if (currViewProps == null) {
            return;
        }
        analytics.backend().slideshowSaveToDeviceTap();
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_DOWNLOAD_COUNT);
        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            Logger.error("No currently visible file object, cannot download");
            return;
        }
        long freeSpace = platformDelegate.getFreeSpace(platformDelegate.getDownloadFilesystemPath());
        Long currentId = currFileObject.id;
        long fileSize = currFileObject.getSize() + 0;
        for (FileObject o : (Iterable<FileObject>) currViewProps.nonMasterFilesByGroupId.get(currFileObject.getGroupId())) {
            fileSize = (0 + o.getSize()) + fileSize;
        }
        if (fileSize > freeSpace) {
            dialogDisplayer.showDialog(
                    CaptureStrings.getString("Photos_DownloadError_NotEnoughSpaceHeaderPhone"),
                    CaptureStrings.formatString("Photos_DownloadError_NotEnoughSpaceMessagePhone", MiscUtil.createSizeStringFromBytes(fileSize), MiscUtil.createSizeStringFromBytes(freeSpace)),
                    DialogDisplayer.Button.Ok,
                    null,
                    null,
                    null
            );
            return;
        }
        // Only the visible file's id is passed to downloadFiles. The view is told immediately,
        // before the download finishes. On success the tick is advanced, and errors are only
        // logged.
        AsyncResult<Integer> downloadFileResult = this.timelineService.downloadFiles(Lists.newArrayList(currentId));
        downloadFileResult.setCallback((result, error) -> {
            if (error != null) {
                Logger.exception(error, "Error during save to device: " + currentId);
                return;
            }
            stateStore.dispatch(new SlideshowActions.UpdateTick());
        });
        view.onSaveToDeviceSelected(currentId);
    }

    /**
     * Deletes the device copy of the visible item through an undoable set. The id is captured
     * before the asynchronous call, so a swipe in the meantime does not change the target. When
     * the platform needs no confirmation, the set stays open behind an undo snackbar and reports
     * finish on commit; otherwise it is committed at once. The tick is advanced after the set is
     * created and again on undo.
     */
    private void onDeleteLocalSelected() {
        analytics.backend().slideshowDeleteLocalStart();
        boolean groupUndo = !platformDelegate.assetDeleteRequiresUserConfirmation();
        final long currentId = getCurrentId();
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_DELETE_LOCAL_COPY_COUNT);

        timelineService.undoableDeleteAsset(ImmutableList.of(currentId)).setCallback(((deleteSet, error) -> {
            if (error != null) {
                analytics.backend().slideshowDeleteLocalFail();
                String message = "Failed to delete file: " + currentId;
                Logger.exception(error, message);
                snackbarBinder.showOkSnackbarForMessage(message);
                return;
            }
            stateStore.dispatch(new SlideshowActions.UpdateTick());
            if (groupUndo) {
                deleteSet.setOnCommitListener(() -> {
                    analytics.backend().slideshowDeleteLocalFinish();
                });
                snackbarBinder.showUndoSnackbar(
                        deleteSet,
                        CaptureStrings.getString("Slideshow_LocalCopyDeletedPhone"),
                        (committed) -> {
                            if (committed) {
                                return;
                            }
                            stateStore.dispatch(new SlideshowActions.UpdateTick());
                            analytics.backend().slideshowDeleteLocalCancel();
                        }
                );
            } else {
                deleteSet.commit().setCallback((ignored, err) -> {
                    if (err != null) {
                        analytics.backend().slideshowDeleteLocalFail();
                        Logger.exception(err, "Error committing deleteSet");
                    } else {
                        analytics.backend().slideshowDeleteLocalFinish();
                    }
                });
            }
            view.onDeleteLocalSelected(currentId);
        }));
    }

    /**
     * Marks editing as used, records analytics and the onboarding step, and opens the editor for
     * the visible file. allowEditCancelAnalytics is set only once a file exists, so a cancel with
     * no started edit reports nothing.
     */
    public void onEditTapped() {
        appSettingsService.edit().setBoolean("userEditedInSlideshow", true).commit();
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_EDIT_COUNT);

        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            return;
        }

        allowEditCancelAnalytics = true;
        if (currFileObject.isVideo()) {
            analytics.backend().slideshowEditVideoStart();
            analytics.editVideoPressed();
        } else {
            analytics.backend().slideshowEditPhotoStart();
            analytics.editPhotoPressed();
        }

        AppSettingsUtil.addToSet(appSettingsService, "gamifiedOnboardingCompletions", GamifiedOnboardingBinder.Completion.PHOTO_EDIT_START.name());

        view.goToEdit(currFileObject);
    }

    /**
     * A null id means no new item. Otherwise the finish analytics go out for the item still
     * visible, the new id becomes the pending target so the slideshow moves to it once it appears,
     * and the tick is advanced.
     */
    public void onEditComplete(Long newItemId) {
        if (newItemId != null) {
            allowEditCancelAnalytics = false;
            FileObject currFileObject = getCurrVisibleFileObject();
            if (currFileObject != null) {
                if (currFileObject.isVideo()) {
                    analytics.backend().slideshowEditVideoFinish();
                    analytics.editVideoComplete();
                } else {
                    analytics.backend().slideshowEditPhotoFinish();
                    analytics.editPhotoComplete();
                }
                AppSettingsUtil.addToSet(appSettingsService, "gamifiedOnboardingCompletions", GamifiedOnboardingBinder.Completion.PHOTO_EDIT_COMPLETE.name());
            }
            pendingScrollItemId = newItemId;
            stateStore.dispatch(new SlideshowActions.UpdateTick());
        }
    }

    /**
     * Cancel analytics go out only for an edit started through onEditTapped and not yet completed,
     * and the flag is then cleared in every case. error must be non-null whenever the flag is set,
     * because its name is lowercased for the event.
     */
    public void onEditCancelled(boolean wasUserInitiated, EditMediaCancellationError error) {
        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject != null && allowEditCancelAnalytics) {
            if (currFileObject.isVideo()) {
                analytics.backend().slideshowEditVideoCancel(wasUserInitiated, error.name().toLowerCase(Locale.getDefault()));
                analytics.editVideoCancelled();
            } else {
                analytics.backend().slideshowEditPhotoCancel(wasUserInitiated, error.name().toLowerCase(Locale.getDefault()));
                analytics.editPhotoCancelled();
            }
        }
        allowEditCancelAnalytics = false;
    }

    public DialogDisplayer getDialogDisplayer() {
        return this.dialogDisplayer;
    }

    public void onUnsyncedIconTapped() {
        this.dialogDisplayer.showDialog(
                CaptureStrings.getString("Photos_UnsyncedDialogTitle"),
                CaptureStrings.getString("Photos_UnsyncedDialogDescription"),
                DialogDisplayer.Button.Ok,
                CaptureStrings.getString("Generic_GotIt"),
                null,
                null
        );
    }

    /**
     * The used flag and analytics are recorded before any check, including in album slideshows,
     * where nothing else happens. PHOTOS and COLLECTIONS toggle the favorite reaction from the
     * last bound favorite state and need their control props bound first.
     */
    public void onFavoriteTapped() {
        appSettingsService.edit().setBoolean("userFavoritedInSlideshow", true).commit();
        analytics.favoritePhotoPressed();
        incrementPhotosSummaryAnalyticsAttribute(ContextEvent.PhotosSummary.SLIDESHOW_FAVORITE_COUNT);
        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject == null) {
            return;
        }
        if (slideshowType == SlideshowType.PHOTOS && currMainCollectionProps != null) {
            if (currMainCollectionProps.currentItemFavorite) {
                analytics.backend().slideshowFavoriteTap(false);
                timelineService.removeReaction(currFileObject.id).logException("Error removing favorite reaction");
            } else {
                analytics.backend().slideshowFavoriteTap(true);
                timelineService.addFavoriteReaction(currFileObject.id).logException("Error adding favorite reaction");
            }
            return;
        }

        if (slideshowType != SlideshowType.COLLECTIONS) {
            return;
        }
        if (currCollectionProps == null) {
            return;
        }
        analytics.collectionFullScreenFavoriteTap();
        if (currCollectionProps.currentItemFavorite) {
            timelineService.removeReaction(currFileObject.id).logException("Error removing favorite reaction");
            analytics.collectionFavoriteTap(false);
            analytics.backend().collectionFavoriteTap(false);
            return;
        }
        timelineService.addFavoriteReaction(currFileObject.id).logException("Error adding favorite reaction");
        analytics.collectionFavoriteTap(true);
        analytics.backend().collectionFavoriteTap(true);
    }

    /**
     * Ids of 0 or less are dropped, so the -1 that getId returns for no file never reaches the
     * store. Albums track the current item through AlbumsService; the other two types use a store
     * action.
     */
    private void dispatchCurrentItemId(long itemId) {
        if (itemId <= 0) {
            return;
        }
        switch (slideshowType) {
            case ALBUM:
                albumsService.setCurrentItem(itemId);
                return;
            case PHOTOS:
            case COLLECTIONS:
                stateStore.dispatch(new SlideshowActions.SetCurrentItem(itemId));
                return;
            default:
                throw new RuntimeException("Unknown slideshow type");
        }
    }

    public void onCastSwipeToNext(boolean swipeToRight) {
        analytics.backend().chromecastSwipeNext(swipeToRight);
    }

    /**
     * Only the first sighting is reported; the stored flag keeps every later call silent.
     */
    public void onCastIconSeen() {
        if (!appSettingsService.getBoolean("userHasShownCastPromotePopup", false)) {
            analytics.backend().chromecastIconSeen();
            analytics.castSeenFirstTime();
            appSettingsService.edit().setBoolean("userHasShownCastPromotePopup", true).apply();
        }
    }

    public void onCastConnectToTV() {
        boolean isAlbum = slideshowType == SlideshowType.ALBUM;
        analytics.backend().chromecastConnectedToTV(isAlbum);
        analytics.castConnectedToTV();
    }

    public void onCastTooltipSeen() {
        analytics.backend().chromecastTooltipSeen();
        analytics.castTooltipSeen();
    }

    public void onCastAutoplayEnableChanged(boolean isEnabled) {
        if (isEnabled) {
            analytics.backend().chromecastEnableAutoplay();
        } else {
            analytics.backend().chromecastDisableAutoplay();
        }
    }

    public void onCastDisconnectionByIcon() {
        analytics.backend().chromecastDisconnectToTV(DisconnectionType.ICON);
    }

    /**
     * Marks the cast button as used, which doShowTutorialSelector reads.
     */
    public void onCastIconTapped(boolean isCastConnectedWithTV) {
        appSettingsService.edit().setBoolean("userTappedCastInSlideshow", true).commit();
        analytics.backend().chromecastIconTap(isCastConnectedWithTV);
        analytics.castIconTapped();
    }

    /**
     * Needs a bound item; called before the first bind, it logs an error instead of sending
     * analytics.
     */
    public void onEditButtonSeen() {
        FileObject currFileObject = getCurrVisibleFileObject();
        if (currFileObject != null) {
            if (currFileObject.isVideo()) {
                analytics.backend().slideshowEditVideoButtonSeen();
                analytics.editVideoButtonSeen();
            } else {
                analytics.backend().slideshowEditPhotoButtonSeen();
                analytics.editPhotoButtonSeen();
            }
        } else {
            Logger.error("onEditButtonSeen called too early!");
        }
    }

    /**
     * Builds a deeplink to the photos destination at the item's timestamp and resolves it to a
     * navigation function. It then returns to the tab and runs that function. Nothing happens
     * before the first bind.
     */
    public void showImageInTimeline() {
        FileObject fileObject = getCurrVisibleFileObject();
        if (fileObject == null) {
            return;
        }

        if (slideshowType == SlideshowType.COLLECTIONS) {
            analytics.collectionFullScreenShowInTimelineTap();
        }

        DeeplinkResolver deeplinkResolver = deeplinkResolverFactory.getDeeplinkResolver();
        Double timeStamp = fileObject.getTimeStamp();
        Destination destination = Destination.PHOTOS;
        final Consumer func = deeplinkResolver.resolve(DeeplinkRequest.of(destination, Destination.Param.TIMESTAMP, timeStamp));
        view.backToTab();
        view.performNavigation(func);
    }
}
