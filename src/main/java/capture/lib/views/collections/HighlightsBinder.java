/*
 * Runs a full-screen highlights slideshow for one collection, reading its data from the state
 * store through selectors and driving a HighlightsView. Taps mostly dispatch CollectionAction
 * values or call services, and the changed state returns through the selectors, so index and
 * play/pause changes reach the view only through selectDerivedState. That method returns a
 * Runnable that compares freshly derived props with the last applied ones and touches only the
 * changed parts of the view. A PlaybackTimer calls next when its duration runs out. Starting and
 * stopping the listener reset or resume state, save autoplay, count views and may trigger a
 * one-time card refresh.
 */
package capture.lib.views.collections;

import capture.lib.DialogDisplayer;
import capture.lib.actions.CollectionAction;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.deeplink.Destination;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector7;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.CardService;
import capture.lib.services.CollectionService;
import capture.lib.services.SettingsService;
import capture.lib.services.TimelineService;
import capture.lib.state.CollectionState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.views.photos.PlaybackTimer;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.photos.Tutorialable;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class HighlightsBinder extends BaseUpdatingViewBinder implements Tutorialable {

    /**
     * Collection-level data for the view; selectDerivedState compares each field with the
     * previously applied instance to decide which view setters to call.
     */
    private static class ViewProps {

        private final String title;
        private final String subtitle;
        private final String collectionType;
        private final int coverColor;
        private final List photos;
        private final Optional photo;
        private final Optional nextPhoto;
        private final Boolean isFavorite;
        private final ImmutableList seenPhotos;
        private final ImmutableMap photosDetails;
        private final Optional collectionUUID;
        private final Boolean isReadOnlyUser;


        private ViewProps(final String title, final String subtitle, final String collectionType,
                final Integer coverColor, final List photos, final Optional photo, final Optional
                nextPhoto, final Boolean isFavorite, ImmutableList seenPhotos, final ImmutableMap
                photosDetails, final Optional collectionUUID, final Boolean isReadOnlyUser) {
            this.title =  title;
            this.subtitle = subtitle;
            this.collectionType = collectionType;
            this.coverColor = coverColor;
            this.photos = photos;
            this.photo = photo;
            this.nextPhoto = nextPhoto;
            this.isFavorite = isFavorite;
            this.seenPhotos = seenPhotos;
            this.photosDetails = photosDetails;
            this.collectionUUID = collectionUUID;
            this.isReadOnlyUser = isReadOnlyUser;

        }

        /**
         * Compares counts only, so 5 highlights and 5 seen ids gives true without checking that
         * the ids belong to these photos.
         */
        public boolean isPhotosAllSeen() {
            return photos.size() == seenPhotos.size();
        }

    }

    /**
     * Playback and navigation state, derived separately from ViewProps so either group can change
     * on its own.
     */
    private static class BinderProps {

        private final boolean initialized;
        private final int idx;
        private final long playbackDuration;
        private final boolean isPlaying;
        private final boolean finishedPlayback;
        private final boolean isFirstInTheYear;
        private final boolean isTutorialShown;

        private BinderProps(final boolean initialized, final int idx,
                final long playbackDuration, final boolean isPlaying, final boolean finishedPlayback,
                final boolean isFirstInTheYear, final boolean isTutorialShown) {
            this.initialized = initialized;
            this.idx = idx;
            this.playbackDuration = playbackDuration;
            this.isPlaying = isPlaying;
            this.finishedPlayback = finishedPlayback;
            this.isFirstInTheYear = isFirstInTheYear;
            this.isTutorialShown = isTutorialShown;
        }

    }

    /**
     * Current photo at the store's index, or absent when the index is past the end (index 5 of 5
     * highlights gives absent).
     */
    private static final Selector photoSelector = MappingSelector.map(CollectionState.highlightsSelector,
            CollectionState.idxSelector, (highlights, idx) -> Optional.fromNullable(idx < highlights.size() ?
                    highlights.get(idx) : null));

    /**
     * Photo after the current one, used only for prefetching; with 5 highlights, index 3 yields
     * element 4 and index 4 yields absent.
     */
    private static final Selector nextPhotoSelector = MappingSelector.map(CollectionState.highlightsSelector,
            CollectionState.idxSelector, (highlights, idx) -> Optional.fromNullable(idx < highlights.size() - 1 ?
                    highlights.get(idx + 1) : null));

    /**
     * Photo before the current one; always absent at index 0.
     */
    private static final Selector prevPhotoSelector = MappingSelector.map(CollectionState.highlightsSelector,
            CollectionState.idxSelector, (highlights, idx) -> Optional.fromNullable(idx > 0 ?
                    highlights.get(idx - 1) : null));

    /**
     * True when there is no previous photo, or when both exist and their creation years differ; a
     * current photo absent while a previous one exists gives false.
     */
    private static final Selector isFirstInTheYearSelector = MappingSelector.map(prevPhotoSelector, photoSelector,
            (Optional<FileObject> prev, Optional<FileObject> curr) -> !prev.isPresent()
                    || (curr.isPresent() && TimeUtil.getYear(curr.get().creationTime) !=
                    TimeUtil.getYear(prev.get().creationTime)));

    /**
     * Playback duration comes from a remote integer variable and the tutorial flag from the app
     * setting "collectionTutorialShown", defaulting to false.
     */
    private static final Selector binderPropsSelector = new MappingSelector7<Boolean, Integer, Integer, Boolean,
            Boolean, Boolean, Boolean, BinderProps>(CollectionState.initializedSelector,
            CollectionState.idxSelector, RemoteVariableSelectors.intVariable(20270L),
            CollectionState.isPlayingSelector, CollectionState.finishedPlaybackSelector, isFirstInTheYearSelector,
            SettingsState.appSetting("collectionTutorialShown", false)) {

        @Override
        public BinderProps map(Boolean initialized, Integer idx, Integer playbackDuration, Boolean isPlaying,
                Boolean finishedPlayback, Boolean isFirstInTheYear, Boolean isTutorialShown) {
            return new BinderProps(initialized, idx, playbackDuration.longValue(), isPlaying, finishedPlayback,
                    isFirstInTheYear, isTutorialShown);
        }

    };

    /**
     * A photo counts as favorite when the favorite reactions array has an entry keyed by its id;
     * no current photo means false.
     */
    private static final Selector isFavoriteSelector = new MappingSelector2<Optional<FileObject>,
            SparseArray, Boolean>(photoSelector, TimelineState.favoriteReactionsSelector) {

        @Override
        public Boolean map(Optional<FileObject> photo, SparseArray favoriteReactions) {
            if (!photo.isPresent()) {
                return false;
            }
            return favoriteReactions.get(photo.get().getId()) != null;
        }

    };

    /**
     * Builds ViewProps from twelve inputs; the casts are needed because the selectors are raw
     * types.
     */
    private static final Selector viewPropsSelector
            = MappingSelector.map(CollectionState.titleSelector, CollectionState.subtitleSelector,
            CollectionState.typeSelector, CollectionState.coverColorSelector,
            CollectionState.highlightsSelector, photoSelector, nextPhotoSelector, isFavoriteSelector,
            CollectionState.seenPhotosSelector, CollectionState.photosDetailsSelector,
            CollectionState.uuidSelector, SettingsState.isReadOnlyUserSelector,
            (title, subtitle, type, coverColor, highlights, photo, nextPhoto, isFavorite, seenPhotos,
                    photosDetails, collectionUUID, isReadOnlyUser) -> new ViewProps(title, subtitle, type, coverColor, highlights,
                    (Optional) photo, (Optional) nextPhoto, (Boolean) isFavorite, seenPhotos, photosDetails, collectionUUID,
                    isReadOnlyUser));

    private final HighlightsView view;

    private final TimelineService timelineService;
    private final SettingsService settingsService;
    private final AppSettingsService appSettingsService;
    private final Analytics analytics;
    private final CollectionService collectionService;
    private final StateStore stateStore;
    private final CardService cardService;
    private final DialogDisplayer dialogDisplayer;
    /**
     * Stored from the constructor; no method here reads it.
     */
    private SnackbarBinder snackbarBinder;
    private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;
    private final URL collectionsUrl;

    /**
     * Delivers fetched images into the view through HighlightsView::setPhoto.
     */
    private final ImageBinder highlightsPhotoBinder;

    private final ImageFetcher imageFetcher;

    public HighlightsBinder(HighlightsView view, UpdateCoordinator updateCoordinator,
            TimelineService timelineService, SettingsService settingsService, AppSettingsService appSettingsService,
            Analytics analytics, CollectionService collectionService, StateStore stateStore, ImageFetcher
            imageFetcher, CardService cardService, DialogDisplayer dialogDisplayer, SnackbarBinder snackbarBinder,
            final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory, final URL collectionsUrl) {
        super(updateCoordinator);
        this.view = view;
        this.timelineService = timelineService;
        this.settingsService = settingsService;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;
        this.collectionService = collectionService;
        this.stateStore = stateStore;
        this.cardService = cardService;
        this.dialogDisplayer = dialogDisplayer;
        this.snackbarBinder = snackbarBinder;
        this.deeplinkResolverFactory = deeplinkResolverFactory;
        this.collectionsUrl = collectionsUrl;
        this.imageFetcher = imageFetcher;
        this.highlightsPhotoBinder = ImageBinder.from(imageFetcher, view, HighlightsView::setPhoto);

        // Loading starts at construction, before listening begins, so the collection can already
        // be arriving when the first update runs.
        this.collectionService.fetchAndLoadIntoState(this.collectionsUrl);
    }

    @Override
    public void startListeningForUpdates() {
        // No applied ViewProps means nothing has been rendered yet, so this is treated as a fresh
        // open.
        if (this.currViewProps == null) {
            this.stateStore.dispatch(new CollectionAction.ResetUnlessLoaded(this.collectionsUrl.toString()));
            // Read before stopListeningForUpdates increments it, so 0 means the collection has
            // never been closed before.
            int collectionViewedCount = this.appSettingsService.getInt("collectionViewed", 0);
            this.analytics.collectionOpened();
            this.analytics.backend().collectionOpened();
            if (collectionViewedCount > 0) {
                // After any earlier viewing the tutorial is marked shown, so a user who never
                // finished it is not shown it again.
                this.appSettingsService.edit().setBoolean("collectionTutorialShown", true).apply();
            }
        } else {
            // On a reopen, autoplay holds the value stored at the last stop; playback resumes only
            // if it was running then.
            Boolean autoplay = updateCoordinator.createActiveSelectorContext().select(CollectionState.autoplaySelector);
            if (autoplay) {
                this.play();
            }
        }
        super.startListeningForUpdates();
    }

    @Override
    public void stopListeningForUpdates() {
        // Runs the card refresh that maybeFetchCards(ViewProps) deferred while the collection was
        // open.
        this.maybeFetchCards();
        // Captured before pause so autoplay records whether playback was running when the view was
        // left.
        boolean autoplay = this.isPlaying();
        this.autoplay(autoplay);
        this.pause();
        if (this.timer != null) {
            this.timer.reset();
        }
        // Flushes the pause and autoplay changes through selectDerivedState before super stops
        // listening, so the timer is actually paused.
        this.updateCoordinator.updateSynchronously();

        super.stopListeningForUpdates();

        int collectionViewedCount = this.appSettingsService.getInt("collectionViewed", 0);
        // Incremented on every stop; startListeningForUpdates uses a count above 0 to suppress the
        // tutorial.
        this.appSettingsService.edit().setInt("collectionViewed", collectionViewedCount + 1).commit();
    }

    /**
     * Steps from the last applied index, not from the store's newest value, and does nothing
     * before the first render; the PlaybackTimer calls this when a photo's time runs out.
     */
    private void next() {
        if (this.currBinderProps != null) {
            this.stateStore.dispatch(new CollectionAction.SetCurrentIdx(this.currBinderProps.idx + 1));
        }
    }

    private void prev() {
        if (this.currBinderProps != null) {
            this.stateStore.dispatch(new CollectionAction.SetCurrentIdx(this.currBinderProps.idx - 1));
        }
    }

    /**
     * Only changes store state; the timer starts or pauses when selectDerivedState sees isPlaying
     * change.
     */
    public void play() {
        this.stateStore.dispatch(new CollectionAction.SetPlay());
    }

    public void pause() {
        this.stateStore.dispatch(new CollectionAction.SetPause());
    }

    public void autoplay(boolean autoplay) {
        this.stateStore.dispatch(new CollectionAction.SetAutoplay(autoplay));
    }

    private void close() {
        this.view.close();
    }

    public void tapClose() {
        this.analytics.backend().collectionCloseTap();
        this.close();
    }

    public void swipeClose() {
        this.analytics.backend().collectionCloseSwipe();
        this.close();
    }

    /**
     * Pauses before sharing, and shares only when a current photo is present.
     */
    public void tapShare() {
        this.analytics.collectionHighlightShareTap();
        this.analytics.backend().collectionShareTap();
        this.pause();
        if (this.currViewProps != null && this.currViewProps.photo != null &&  this.currViewProps.photo.isPresent()) {
            this.view.share(((FileObject) this.currViewProps.photo.get()).getId());
        }
    }

    public void tapGotoGridView() {
        this.analytics.backend().collectionIconGridViewTap();
        this.analytics.collectionIconFullCollectionTap();
        this.view.gotoGridView();
        this.analytics.collectionGridOpened();
    }

    /**
     * Builds a deeplink to the photos destination at the current photo's timestamp, hands the
     * resolved consumer to the view, then closes the highlights.
     */
    public void showImageInTimeline() {
        if (this.currViewProps != null && this.currViewProps.photo.isPresent()) {
            this.analytics.backend().collectionShowInTimelineIconTap();
            this.analytics.collectionTimelineIconTap();
            final DeeplinkResolver deeplinkResolver = this.deeplinkResolverFactory.getDeeplinkResolver();
            final Double timeStamp = ((FileObject) this.currViewProps.photo.get()).getTimeStamp();
            final Consumer consumer = deeplinkResolver.resolve(DeeplinkRequest.of(Destination.PHOTOS, Destination.Param.TIMESTAMP, timeStamp));
            this.view.performNavigation(consumer);
            this.view.close();
        }
    }

    public void tapPlay() {
        this.analytics.backend().collectionPlayTap();
        this.play();
    }

    public void tapPause() {
        this.analytics.collectionPauseTap();
        this.analytics.backend().collectionPauseTap();
        this.pause();
    }

    public void tapNext() {
        this.analytics.backend().collectionNextTap();
        this.next();
    }

    public void tapPrev() {
        this.analytics.backend().collectionPrevTap();
        this.prev();
    }

    public void tapIdx(int idx) {
        this.analytics.backend().collectionIdxTap(idx);
        this.stateStore.dispatch(new CollectionAction.SetCurrentIdx(idx));
    }

    /**
     * Decides add or remove from the last applied isFavorite; the button changes once the new
     * reaction reaches favoriteReactions and isFavoriteSelector derives a new value. The summary
     * counter is incremented for both adding and removing.
     */
    public void tapFavorite() {
        if (this.currViewProps != null && this.currViewProps.photo.isPresent()) {
            this.analytics.getContext(ContextEvent.PHOTOS_SUMMARY).increment(ContextEvent.PhotosSummary.COLLECTIONS_FAVORITE_COUNT);
            this.analytics.collectionHighlightFavoriteTap();
            FileObject photo = (FileObject) this.currViewProps.photo.get();
            if (this.currViewProps.isFavorite) {
                this.timelineService.removeReaction(photo.id).logException("Error removing favorite reaction");
                this.analytics.collectionFavoriteTap(false);
                this.analytics.backend().collectionFavoriteTap(false);
            } else {
                this.timelineService.addFavoriteReaction(photo.id).logException("Error adding favorite reaction");
                this.analytics.collectionFavoriteTap(true);
                this.analytics.backend().collectionFavoriteTap(true);
            }
        }
    }

    public void tapBack() {
        this.analytics.backend().collectionBackTap();
        this.view.close();
    }

    /**
     * Saving the flag flips isTutorialShown in BinderProps, which lets the render step show the
     * first-highlight animation for index 0.
     */
    @Override
    public void seenTutorial() {
        this.analytics.collectionSeenTutorial();
        this.analytics.backend().collectionSeenTutorial();
        this.play();
        this.appSettingsService.edit().setBoolean("collectionTutorialShown", true).apply();
    }

    /**
     * Reflects the last applied props, so a play or pause just dispatched is not visible until the
     * next update runs.
     */
    public boolean isPlaying() {
        return this.currBinderProps != null && this.currBinderProps.isPlaying;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        BinderProps binderProps = (BinderProps) selectorContext.select(HighlightsBinder.binderPropsSelector);
        ViewProps viewProps = (ViewProps) selectorContext.select(HighlightsBinder.viewPropsSelector);
        // Identity comparison with the previously selected objects: if neither derived object
        // changed since this binder's previous selection, there is nothing to render.
        if (selectorContext.selectPrev(this) != null
                && binderProps == selectorContext.selectPrev(HighlightsBinder.binderPropsSelector)
                && viewProps == selectorContext.selectPrev(HighlightsBinder.viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }
        // Nothing is rendered until the collection reports it is initialized.
        if (!binderProps.initialized) {
            return UpdateCoordinator.noop;
        }
        return () -> {
            // True until a full render has stored both props at the end of the Runnable.
            boolean firstTime = this.currViewProps == null || this.currBinderProps == null;
            // Finishing playback switches to the grid, but only after a first render; the early
            // return leaves the stored props unchanged.
            if (this.currBinderProps != null && binderProps.finishedPlayback) {
                this.view.gotoGridView();
                this.analytics.collectionGridOpened();
                this.analytics.backend().collectionHighlightFinishedPlayback();
                return;
            } else if (viewProps.photos.isEmpty()) {
                Logger.debug("Closing highlights because there are no photos to show");
                this.view.close();
                return;
            } else {
                // The tutorial is shown only on the first render and only when the setting is not
                // yet set; otherwise the top cover is hidden.
                if (firstTime && !binderProps.isTutorialShown) {
                    this.view.showTutorial();
                } else {
                    this.view.hideTopCover();
                }
                if (firstTime || !Objects.equals(viewProps.subtitle, this.currViewProps.subtitle)) {
                    this.view.setSubtitle(viewProps.subtitle);
                }
                if (firstTime || !Objects.equals(viewProps.title, this.currViewProps.title)) {
                    this.view.setTitle(viewProps.title);
                }
                if (firstTime || !Objects.equals(viewProps.photos, this.currViewProps.photos)) {
                    this.view.setPhotos(viewProps.photos);
                }
                if (firstTime || !Objects.equals(viewProps.isFavorite, this.currViewProps.isFavorite)) {
                    this.view.updateFavoriteButton(viewProps.isFavorite);
                }
                if (firstTime || !Objects.equals(viewProps.isReadOnlyUser, this.currViewProps.isReadOnlyUser)) {
                    // Read-only users get both share and favorite disabled together.
                    boolean isShareFavoriteEnabled = !viewProps.isReadOnlyUser;
                    this.view.setShareEnabled(isShareFavoriteEnabled);
                    this.view.setFavoriteEnabled(isShareFavoriteEnabled);
                }
                // Rebuilds the timer on first render, when the duration changes, or when none
                // exists; the old timer is reset first so it cannot fire next after being
                // replaced.
                if (firstTime
                        || !Long.valueOf(binderProps.playbackDuration).equals(this.currBinderProps.playbackDuration)
                        || this.timer == null) {
                    if (this.timer != null) {
                        this.timer.reset();
                    }
                    this.timer = new PlaybackTimer(this::next, binderProps.playbackDuration);
                    this.view.setPlaybackDuration((int) binderProps.playbackDuration);
                }
                // Runs only when the current photo changed and exists. It binds the image, shows
                // the year animation when entering a new year at any index but 0, and shows the
                // first-highlight animation at index 0 once the tutorial has been seen.
                if ((firstTime || !Objects.equals(viewProps.photo, this.currViewProps.photo)) && viewProps.photo.isPresent()) {
                    long imageId = ((FileObject) viewProps.photo.get()).getId();
                    this.highlightsPhotoBinder.bindImage(imageId, 3);
                    String year = String.valueOf(TimeUtil.getYear(((FileObject) viewProps.photo.get()).creationTime));
                    if (binderProps.isFirstInTheYear && binderProps.idx != 0) {
                        this.view.showYearAnimation(year);
                    }
                    if (binderProps.idx == 0 && binderProps.isTutorialShown) {
                        this.view.showFirstHighlightAnimation(year, viewProps.coverColor);
                    }
                    if (viewProps.collectionUUID.isPresent()) {
                        // Marks the photo seen, then may fetch cards and reports analytics when
                        // this snapshot still has unseen highlights; the snapshot is the one
                        // captured when this update ran.
                        this.collectionService.seenCollection(imageId, viewProps.collectionType, (UUID) viewProps.collectionUUID.get())
                                .then(x -> {
                                    maybeFetchCards(viewProps);
                                    if (!viewProps.isPhotosAllSeen()) {
                                        analytics.collectionUnseenHighlightAvailable();
                                    }
                                    return null;
                                })
                                .logException("Error marking collection seen and then maybe fetch cards");

                    }
                }
                // Warms the thumbnail cache for the next photo so it is ready when playback
                // advances; each prefetch gets its own token.
                if ((firstTime || !Objects.equals(viewProps.nextPhoto, this.currViewProps.nextPhoto)) && viewProps.nextPhoto.isPresent()) {
                    CancellationToken cacheImageToken = new CancellationToken();
                    long nextImageId = ((FileObject) viewProps.nextPhoto.get()).getId();
                    ImageFetcher.ImageKey nextImageKey = new ImageFetcher.ImageKey(1, 3, nextImageId);
                    this.imageFetcher.fetchThumbnail(nextImageKey, 1, cacheImageToken).logException("Error prefetching thumb");
                }
                // When the play state changes, the timer is started or paused and the progress
                // indicator is told the index and state.
                if (firstTime || !Boolean.valueOf(binderProps.isPlaying).equals(this.currBinderProps.isPlaying)) {
                    if (binderProps.isPlaying) {
                        this.lastTimeRemaining = this.timer.getTimeRemaining();
                        this.timer.play();
                    } else {
                        this.timer.pause();
                        this.lastTimeRemaining = this.timer.getTimeRemaining();
                    }
                    this.view.progress(binderProps.idx, binderProps.isPlaying);
                }
                // When playing, a new photo or a play start resets the timer to the full duration,
                // so resuming also restarts the current photo's time from zero.
                if (firstTime
                        || !Objects.equals(viewProps.photo, this.currViewProps.photo)
                        || !Boolean.valueOf(binderProps.isPlaying).equals(this.currBinderProps.isPlaying)) {
                    if (binderProps.isPlaying) {
                        this.lastTimeRemaining = binderProps.playbackDuration;
                        this.view.progress(binderProps.idx, binderProps.isPlaying);
                        this.timer.reset();
                        this.timer.play();
                    }
                }
                // When the list or index changes, the backend card is marked seen if the last
                // photo is reached (index 4 of 5 photos) or the current photo is already seen.
                if (firstTime
                        || !Objects.equals(viewProps.photos, this.currViewProps.photos)
                        || !Integer.valueOf(binderProps.idx).equals(this.currBinderProps.idx)) {
                    int lengthOfPhotos = viewProps.photos.size();
                    int lastPhotoIdx = lengthOfPhotos - 1;
                    if (!viewProps.photos.isEmpty() && (binderProps.idx == lastPhotoIdx || isSeenPhoto(viewProps))) {
                        this.cardService.updateBackendCardSeen(this.collectionsUrl);
                    }
                }
                // Handles the tutorial being dismissed while on index 0: the photo did not change,
                // so the animation branch above would not run.
                if (!firstTime && binderProps.isTutorialShown && !this.currBinderProps.isTutorialShown
                        && binderProps.idx == 0 && viewProps.photo.isPresent()) {
                    // Seen tutorial
                    String seenTutorialYear = String.valueOf(TimeUtil.getYear(((FileObject) viewProps.photo.get()).creationTime));
                    this.view.showFirstHighlightAnimation(seenTutorialYear, viewProps.coverColor);
                }

            }

            // Stored only after a full render; both early returns skip this, so a later update
            // still sees the older props.
            this.currBinderProps = binderProps;
            this.currViewProps = viewProps;
        };
    }

    /**
     * Makes the card section refresh happen at most once per binder; shouldFetchCards defers it
     * until the next stop.
     */
    private boolean hasFetchedCards;
    private boolean shouldFetchCards;

    /**
     * Fetches only when a refresh was flagged and none has been done yet.
     */
    private void maybeFetchCards() {
        if (!this.hasFetchedCards) {
            if (this.shouldFetchCards) {
                this.hasFetchedCards = true;
                this.cardService.updateBackendCardSections().logException("Failed to update backend card section");
            }
        }
    }

    /**
     * seenPhotos holds remote ids, so the current photo's remote id is checked rather than its
     * local id.
     */
    private static boolean isSeenPhoto(ViewProps viewProps) {
        if (!viewProps.photo.isPresent()) {
            return false;
        }
        return viewProps.seenPhotos.contains(((FileObject) viewProps.photo.get()).getRemoteId());
    }

    /**
     * For an already-seen photo it tries the fetch now, which fires only if an earlier unseen
     * photo set the flag; an unseen photo only sets the flag.
     */
    private void maybeFetchCards(ViewProps viewProps) {
        if (this.hasFetchedCards) {
            return;
        }
        if (isSeenPhoto(viewProps)) {
            this.maybeFetchCards();
        } else {
            this.shouldFetchCards = true;
        }
    }

    private long lastTimeRemaining;
    private BinderProps currBinderProps;
    private ViewProps currViewProps;
    /**
     * Created in the render Runnable, so it is null before the first render;
     * stopListeningForUpdates checks for that.
     */
    private PlaybackTimer timer;
}
