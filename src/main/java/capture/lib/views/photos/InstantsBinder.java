/*
 * Drives a timed slideshow of photos loaded from a URL: it turns taps and swipes into analytics
 * events and store actions, and pushes store changes back to an InstantsView. Store state reaches
 * the view through two selectors that build BinderProps and ViewProps snapshots.
 * selectDerivedState compares each new snapshot with the last one applied and only touches view
 * elements whose values changed. A PlaybackTimer calls next() when a photo's duration runs out.
 * Play, pause and index changes are dispatched to the StateStore rather than applied directly, and
 * take effect when they come back through the selectors.
 */
package capture.lib.views.photos;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.actions.InstantsAction;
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
import capture.lib.services.InstantsService;
import capture.lib.services.SettingsService;
import capture.lib.services.TimelineService;
import capture.lib.state.InstantsState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.views.photos.PlaybackTimer;
import capture.lib.util.SparseArray;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as both the view binder and the tutorial callback target, so finishing the tutorial starts
 * playback.
 */
public class InstantsBinder extends BaseUpdatingViewBinder implements Tutorialable {
  private final InstantsView view;
  private final TimelineService timelineService;
  private final SettingsService settingsService;
  private final AppSettingsService appSettingsService;
  private final Analytics analytics;
  private final StateStore stateStore;
  private final CardService cardService;
  private final DialogDisplayer dialogDisplayer;
  /**
   * Used only by the score entry of the overflow menu to show the score prompt.
   */
  private SnackbarBinder snackbarBinder;

  /**
   * Last ViewProps applied by the update runnable; null until the first applied update, which both
   * startListeningForUpdates and the runnable use as the first-time signal.
   */
  private ViewProps currViewProps;

  /**
   * Last BinderProps applied; together with currViewProps it is the baseline every change check in
   * selectDerivedState compares against.
   */
  private BinderProps currBinderProps;

  /**
   * Created lazily on the first update and replaced whenever the playback duration changes; its
   * expiry callback is next().
   */
  private PlaybackTimer timer;

  private final URL instantUrl;
  private final ImageFetcher imageFetcher;
  private final InstantsService instantsService;
  private final ImageBinder instantsPhotoBinder;
  private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;

  /**
   * Timer time left captured at each play or pause transition, reset to the full duration when a
   * photo restarts while playing.
   */
  private long lastTimeRemaining;
  /**
   * Guards maybeFetchCards() so the backend card sections are requested at most once per binder.
   */
  private boolean hasFetchedCards;
  /**
   * Set when a photo is shown that was not already seen, deferring the section fetch until
   * listening stops.
   */
  private boolean shouldFetchCards;

  public InstantsBinder(
      InstantsView view,
      UpdateCoordinator updateCoordinator,
      TimelineService timelineService,
      SettingsService settingsService,
      AppSettingsService appSettingsService,
      Analytics analytics,
      InstantsService instantsService,
      StateStore stateStore,
      ImageFetcher imageFetcher,
      CardService cardService,
      DialogDisplayer dialogDisplayer,
      SnackbarBinder snackbarBinder,
      DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory,
      URL instantUrl) {
    super(updateCoordinator);

    this.view = view;
    this.timelineService = timelineService;
    this.settingsService = settingsService;
    this.appSettingsService = appSettingsService;
    this.analytics = analytics;
    this.stateStore = stateStore;
    this.cardService = cardService;
    this.dialogDisplayer = dialogDisplayer;
    this.snackbarBinder = snackbarBinder;
    this.deeplinkResolverFactory = deeplinkResolverFactory;

    this.instantUrl = instantUrl;
    this.imageFetcher = imageFetcher;
    this.instantsService = instantsService;
    // Fetched images for the current photo are written straight into the view's photo slot.
    this.instantsPhotoBinder =
        ImageBinder.from(
                imageFetcher,
                view,
                (target, image) -> {
                  target.setPhoto(image);
                });

    // Loading starts at construction, so the store may already hold the data by the time listening
    // begins; the reset action on first bind is conditional for that reason.
    instantsService.fetchAndLoadIntoState(instantUrl);
  }

  /**
   * On the first bind it resets state unless the URL is already loaded, records analytics, and
   * either shows the tutorial paused (first ever opening) or starts playing. On later binds it
   * resumes only if autoplay was recorded when the binder last stopped.
   */
  @Override
  public void startListeningForUpdates() {
    // Initialize instants controls if this is the first time this binder is binded
    if (this.currViewProps == null) {
      stateStore.dispatch(new InstantsAction.ResetUnlessLoaded(this.instantUrl.toString()));

      // Read before it is incremented in stopListeningForUpdates, so it is 0 during the whole
      // first session and the tutorial shows only then.
      int numTimesInstantsOpened =
          appSettingsService.getInt("instantsViewed", 0);

      // Initialize unread instant attribute
      settingsService
          .storeSetting(1490L, 0)
          .logException("Failed to store LAST_UNSEEN_INSTANT");

      analytics.instantsOpened();
      analytics.backend().instantsOpened();

      // The tutorial path pauses; playback begins once seenTutorial() dispatches play.
      if (numTimesInstantsOpened == 0) {
        this.view.showTutorial();
        this.pause();
      } else {
        this.play();
      }
    } else {
      if (this.updateCoordinator.createActiveSelectorContext().select(InstantsState.autoplaySelector)) {
        this.play();
      }
    }

    // The base class starts delivering selector updates only after the initial actions above are
    // dispatched.
    super.startListeningForUpdates();
  }

  /**
   * Fetches any deferred card sections, records whether playback was running, pauses, and flushes
   * the pending update before detaching. It then bumps the stored open counter.
   */
  @Override
  public void stopListeningForUpdates() {
    maybeFetchCards();

    // Stopping updates, so make sure we autoplay if we ever return to Instants.
    autoplay(isPlaying());
    // Autoplay must be recorded first, since it captures the playing state before the pause takes
    // effect.
    pause();
    if (this.timer != null) {
      this.timer.reset();
    }

    // Runs pending updates synchronously so the pause reaches the timer and view before the base
    // class stops delivering updates.
    this.updateCoordinator.updateSynchronously();
    super.stopListeningForUpdates();

    int numTimesInstantsOpened =
        appSettingsService.getInt("instantsViewed", 0);

    // count number of times we open instants
    appSettingsService
        .edit()
        .setInt("instantsViewed", numTimesInstantsOpened + 1)
        .commit();
  }

  /**
   * Advances by one from the last applied index; also the PlaybackTimer callback. Does nothing
   * before the first update is applied.
   */
  private void next() {
    if (this.currBinderProps != null) {
      stateStore.dispatch(new InstantsAction.SetCurrentIdx(this.currBinderProps.idx + 1));
    }
  }

  private void prev() {
    if (this.currBinderProps != null) {
      stateStore.dispatch(new InstantsAction.SetCurrentIdx(this.currBinderProps.idx - 1));
    }
  }

  /**
   * Only logs; unlike next(), it changes no index.
   */
  private void nextInstant() {
    Logger.debug("Swipe to next instant");
  }

  private void prevInstant() {
    Logger.debug("Swipe to previous instant");
  }

  public void play() {
    stateStore.dispatch(new InstantsAction.SetPlay());
  }

  public void pause() {
    stateStore.dispatch(new InstantsAction.SetPause());
  }

  /**
   * Stored in state and read back through the autoplay selector when the binder is bound again.
   */
  public void autoplay(boolean autoplay) {
    stateStore.dispatch(new InstantsAction.SetAutoplay(autoplay));
  }

  private void close() {
    this.view.close();
  }

  public void finishingClose() {
    this.analytics.backend().instantsFinishedPlayback();
    this.close();
  }

  public void tapClose() {
    this.analytics.backend().instantsCloseTap();
    this.close();
  }

  public void swipeClose() {
    this.analytics.backend().instantsCloseSwipe();
    this.close();
  }

  /**
   * Pauses playback, then shares the whole photo list, marking the current photo by its id;
   * sharing is skipped when no photo is current.
   */
  public void tapShare() {
    analytics.instantsShareTap();
    analytics.backend().instantsShareTap();

    this.pause();
    if (this.currViewProps != null) {
      if (this.currViewProps.photo != null && this.currViewProps.photo.isPresent()) {
        this.view.shareMultiplePhotos(this.currViewProps.photo.get().getId(), this.currViewProps.photos);
      }
    }
  }

  /**
   * The score entry is added only when the same remote flag that isOverFlowVisible reads is on;
   * otherwise that array slot is null. The ints 1 and 3 are the choice values onOverflowChoice
   * switches on.
   */
  public void tapOverflow() {
    dialogDisplayer.showMenu(
        DialogDisplayer.NO_MENU_HEADER,
        this::onOverflowChoice,
        new DialogDisplayer.MenuItem[] {
        new DialogDisplayer.MenuItem(
            CaptureStrings.getString("Generic_ShowPhotoInTimeline"),
            1,
            Integer.valueOf(15),
            "instants_overflow_show_in_timeline"),
        stateStore.getState().settings.getVariableAsBoolean(20273L)
            ? new DialogDisplayer.MenuItem("Show score of the photo",
            3, Integer.valueOf(17), "instants_overflow_show_score")
            : null});
  }

  public boolean isOverFlowVisible() {
    return stateStore.getState().settings.getVariableAsBoolean(20273L);
  }

  /**
   * Analytics are sent for either entry point even if no photo is current; navigation happens only
   * when a current photo exists.
   */
  public void showImageInTimeline(boolean isTapOnOverflow) {
    if (isTapOnOverflow) {
      analytics.backend().instantsOverflowTimelineTap();
      analytics.instantsOverflowTimelineTap();
    } else {
      analytics.backend().instantsShowInTimelineIconTap();
      analytics.instantsTimelineIconTap();
    }

    if (this.currViewProps != null && this.currViewProps.photo.isPresent()) {
      Double timestamp = this.currViewProps.photo.get().getTimeStamp();
      // Builds a photos-timeline deeplink positioned at the current photo's timestamp, resolves it
      // to a navigation handler for the view, then closes the slideshow.
      DeeplinkRequest request =
          DeeplinkRequest.of(Destination.PHOTOS, Destination.Param.TIMESTAMP, timestamp);
      Consumer navHandler = this.deeplinkResolverFactory.getDeeplinkResolver().resolve(request);
      this.view.performNavigation(navHandler);
      this.view.close();
    }
  }

  /**
   * Choice 1 jumps to the timeline; choice 3 looks up the current photo's score by its remote id.
   */
  private void onOverflowChoice(int choice) {
    switch (choice) {
      case 1:
        showImageInTimeline(true);
        break;
       case 3:
         Optional<FileObject> fileObjectOpt = this.currViewProps.photo;
         if(fileObjectOpt.isPresent()){
           FileObject currFileObject = fileObjectOpt.get();
           Double score = this.currViewProps.photosDetails.get(currFileObject.getRemoteId());
           // A photo absent from photosDetails has no score, so a plain OK dialog is shown instead
           // of the prompt.
           if(score==null){
             dialogDisplayer.showDialog(null,
                 "Please check settings", DialogDisplayer.Button.Ok,
                 null,null,null);
           } else{
             String remoteId = String.valueOf(currFileObject.getRemoteId());
             String jobId = getJobUUID();
             // For example score 0.5 and a URL path containing /jobs/abc/instants give a
             // three-line message ending in "Job UUID: abc", which the prompt's action copies to
             // the clipboard.
             String message = "Score : " + score + "\nFile UUID: " + remoteId + "\nJob UUID: " + jobId;
             snackbarBinder.showSnackbarPrompt(message,
                 "share info",
                 () -> this.view.copyScoreInfoToClipboard(message));
           }
           // Pauses whether or not a score was found, so the slide stays put while the dialog or
           // prompt is visible.
           pause();
         }
         break;
    }
  }

  /**
   * Extracts the path segment between /jobs/ and /instants from the load URL; the first match
   * wins, and an empty string is returned when the URL lacks that shape.
   */
  private String getJobUUID(){
    String instantUrl = this.instantUrl.toString();
    Pattern pattern = Pattern.compile("/jobs/([^/]+)/instants");
    Matcher matcher = pattern.matcher(instantUrl);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return "";
    }
  }

  public void tapPlay() {
    this.analytics.backend().instantsPlayTap();
    this.play();
  }

  public void tapPause() {
    this.analytics.instantsPauseTap();
    this.analytics.backend().instantsPauseTap();
    this.pause();
  }

  public void tapNext() {
    this.analytics.backend().instantsNextTap();
    this.next();
  }

  public void tapPrev() {
    this.analytics.backend().instantsPrevTap();
    this.prev();
  }

  public void swipeNext() {
    this.analytics.backend().instantsSwipeNext();
    this.nextInstant();
  }

  public void swipePrev() {
    this.analytics.backend().instantsSwipePrev();
    this.prevInstant();
  }

  /**
   * Jumps straight to the tapped index; the change shows up in the next update like any other.
   */
  public void tapIdx(int idx) {
    this.analytics.backend().instantsIdxTap(idx);
    stateStore.dispatch(new InstantsAction.SetCurrentIdx(idx));
  }

  /**
   * The favorite counter is incremented even when there is no current photo. The toggle direction
   * comes from the isFavorite value last applied to the view.
   */
  public void tapFavorite() {
    analytics
        .getContext(ContextEvent.PHOTOS_SUMMARY)
        .increment(ContextEvent.PhotosSummary.INSTANTS_FAVORITE_COUNT);

    if (currViewProps.photo.isPresent()) {
      FileObject photo = currViewProps.photo.get();
      if (currViewProps.isFavorite) {
        this.timelineService
            .removeReaction(photo.id)
            .logException("Error removing favorite reaction");
        analytics.instantsFavoriteTap(false);
        analytics.backend().instantsFavoriteTap(false);
      } else {
        this.timelineService
            .addFavoriteReaction(photo.id)
            .logException("Error adding favorite reaction");
        analytics.instantsFavoriteTap(true);
        analytics.backend().instantsFavoriteTap(true);
      }
    }
  }

  public void tapBack() {
    this.analytics.backend().instantsBackTap();
    this.view.close();
  }

  ////// BEGIN Tutorialable

  @Override
  public void seenTutorial() {
    // Sent to both the analytics client and its backend, like the other tap events.
    this.analytics.instantsSeenTutorial();
    this.analytics.backend().instantsSeenTutorial();

    // start playback
    this.play();
  }

  ////// END Tutorialable

  public boolean isPlaying() {
    // False until the first update has been applied, even if the store already says playing.
    return this.currBinderProps != null && this.currBinderProps.isPlaying;
  }

  /**
   * Returns a no-op when both snapshots are the same objects as the previous selection, or before
   * instants data is initialized; otherwise returns a runnable that applies only what changed.
   */
  @Override
  public Runnable selectDerivedState(SelectorContext selectContext) {
    final BinderProps binderProps = (BinderProps) selectContext.select(binderPropsSelector);
    final ViewProps viewProps = (ViewProps) selectContext.select(viewPropsSelector);

    // Snapshots are compared by reference, relying on the selectors returning the same object when
    // their inputs are unchanged.
    if (selectContext.selectPrev(this) != null
        && binderProps == selectContext.selectPrev(binderPropsSelector)
        && viewProps == selectContext.selectPrev(viewPropsSelector)) {
      return UpdateCoordinator.noop;
    }

    if (!binderProps.initialized) {
      // instants data has not been loaded yet
      return UpdateCoordinator.noop;
    }

    // Every check below compares against the snapshots from the previous run, which are replaced
    // only at the end of the runnable.
    return () -> {
      // On the first run every view element is pushed unconditionally.
      boolean firstUpdate = this.currViewProps == null || this.currBinderProps == null;

      // Check if we're done and should close
      if (this.currBinderProps != null
          && binderProps.closeWhenFinished
          && binderProps.finishedPlayback) {
        // Requires a previous applied update, so the first run never auto-closes even if playback
        // is already finished.
        finishingClose();
        return;
      }

      // Closing returns before the snapshots are stored, so a later non-empty list is still
      // treated as a change from the old baseline.
      if (viewProps.photos.size() == 0) {
        // No photos to show, so close the instants and return.
        Logger.debug("Closing instants because there are no photos to show");
        this.view.close();
        return;
      }

      // Because the view props have potentially non-primitive (i.e. `Optional`, `ImmutableList`)
      // values, we do shallow equality check on an object level to decide whether to propagate
      // change to the view.

      if (firstUpdate || !Objects.equals(viewProps.title, currViewProps.title)) {
        this.view.setTitle(viewProps.title);
      }

      if (firstUpdate || !Objects.equals(viewProps.subtitle, currViewProps.subtitle)) {
        this.view.setSubtitle(viewProps.subtitle);
      }

      if (firstUpdate || !Objects.equals(viewProps.photos, currViewProps.photos)) {
        this.view.setPhotos(viewProps.photos);
      }

      if (firstUpdate || !Objects.equals(viewProps.showFavorite, currViewProps.showFavorite)) {
        this.view.showFavoriteButton(viewProps.showFavorite);
      }

      if (firstUpdate || !Objects.equals(viewProps.isFavorite, currViewProps.isFavorite)) {
        this.view.updateFavoriteButton(viewProps.isFavorite);
      }

      // The view value is compared with the binder snapshot's flag; both come from the same
      // read-only selector.
      if (firstUpdate
          || !Objects.equals(viewProps.isReadOnlyUser, currBinderProps.isReadOnlyUser)) {
        this.view.enableFavoriteButton(!viewProps.isReadOnlyUser);
        this.view.enableShareButton(!viewProps.isReadOnlyUser);
      }

      if (firstUpdate
          || !Objects.equals(binderProps.playbackDuration, currBinderProps.playbackDuration)
          || this.timer == null) {
        // The old timer is reset before it is replaced, so a stale timer cannot call next() a
        // second time.
        if (this.timer != null) {
          this.timer.reset();
        }

        this.timer = new PlaybackTimer(this::next, binderProps.playbackDuration);
        // Narrowed to int for the view; the value comes from the remote variable and is treated as
        // milliseconds.
        this.view.setPlaybackDuration((int) binderProps.playbackDuration);
      }

      if (firstUpdate
              || !Objects.equals(viewProps.photo, currViewProps.photo)
              || !Objects.equals(viewProps.formattedPhotoDate, currViewProps.formattedPhotoDate)
      ) {
        // Binds the image, shows the date, then marks the photo seen; only after that completes
        // does the card-fetch decision run against this snapshot.
        if (viewProps.photo.isPresent()) {
          long fileId = viewProps.photo.get().getId();
          instantsPhotoBinder.bindImage(fileId, 3);
          this.view.setPhotoDate(viewProps.formattedPhotoDate);
          this.instantsService
              .seenInstant(fileId)
              .then(
                  ignored -> {
                    maybeFetchCards(viewProps);
                    return null;
                  })
              .logException("Error marking instant seen and then maybe fetch cards");
        }
      }

      if (firstUpdate || !Objects.equals(viewProps.nextPhoto, currViewProps.nextPhoto)) {
        // Prefetches only a thumbnail of the following photo, so the next slide can appear without
        // waiting.
        if (viewProps.nextPhoto.isPresent()) {
          // Pre-fetch thumbnail for media that immediately follows current photo.
          CancellationToken fetchImageCacellationToken = new CancellationToken();
          long fileId = viewProps.nextPhoto.get().getId();
          ImageFetcher.ImageKey key =
              new ImageFetcher.ImageKey(1, 3, fileId);
          this.imageFetcher
              .fetchThumbnail(
                  key, 1, fetchImageCacellationToken)
              .logException("Error prefetching thumb");
        }
      }

      // Reacts to play state changes only; the progress bar is told the current index and whether
      // to animate.
      if (firstUpdate || !Objects.equals(binderProps.isPlaying, currBinderProps.isPlaying)) {
        if (binderProps.isPlaying) {
          // Captures the time left before resuming, and after pausing, so both transitions record
          // the paused position.
          lastTimeRemaining = this.timer.getTimeRemaining();
          this.timer.play();
        } else {
          this.timer.pause();
          lastTimeRemaining = this.timer.getTimeRemaining();
        }

        this.view.progress(binderProps.idx, binderProps.isPlaying);
      }

      if (firstUpdate
          || !Objects.equals(viewProps.photo, currViewProps.photo)
          || !Objects.equals(binderProps.isPlaying, currBinderProps.isPlaying)) {
        // A new photo, or a switch into playing, restarts the timer from the full duration. For a
        // pause-to-play switch this runs after the block above, leaving lastTimeRemaining equal to
        // playbackDuration.
        if (binderProps.isPlaying) {
          lastTimeRemaining = binderProps.playbackDuration;
          this.view.progress(binderProps.idx, binderProps.isPlaying);
          this.timer.reset();
          this.timer.play();
        }
      }

      if (firstUpdate
          || !Objects.equals(viewProps.photos, this.currViewProps.photos)
          || !Objects.equals(binderProps.idx, this.currBinderProps.idx)) {
        // With five photos last is 4, so reaching index 4 reports the card as seen even if that
        // photo was never seen before.
        int last = viewProps.photos.size() - 1;

        // Also reports seen when the current photo already appears in seenPhotos.
        if (!viewProps.photos.isEmpty()
            && (binderProps.idx == last || isSeenPhoto(viewProps))) {
          this.cardService.updateBackendCardSeen(this.instantUrl);
        }
      }

      // Stored last so the checks above see the previous values.
      currBinderProps = binderProps;
      currViewProps = viewProps;
    };
  }

  /**
   * The section fetch runs only once, and only after a shown photo set the deferral flag.
   */
  private void maybeFetchCards() {
    if (!hasFetchedCards && shouldFetchCards) {
      hasFetchedCards = true;
      this.cardService
          .updateBackendCardSections()
          .logException("Failed to update backend card section");
    }
  }

  /**
   * Matches by remote id, the same key used for photosDetails; no current photo counts as not
   * seen.
   */
  private static boolean isSeenPhoto(ViewProps vp) {
    if (!vp.photo.isPresent()) {
      return false;
    }
    return vp.seenPhotos.contains(vp.photo.get().getRemoteId());
  }

  /**
   * An already seen photo triggers the fetch at once (if one was deferred earlier); a new photo
   * only sets the flag, leaving the fetch to stopListeningForUpdates.
   */
  private void maybeFetchCards(ViewProps vp) {
    if (hasFetchedCards) {
      return;
    }
    if (isSeenPhoto(vp)) {
      maybeFetchCards();
    } else {
      shouldFetchCards = true;
    }
  }

  /**
   * Combines seven state and remote-variable inputs into one BinderProps; input order must match
   * the map parameters, which in turn match the constructor order.
   */
  private static final Selector binderPropsSelector =
      new MappingSelector7<
          Boolean,
          Integer,
          Integer,
          Boolean,
          Boolean,
          Boolean,
          Boolean,
          BinderProps>(
          InstantsState.initializedSelector,
          InstantsState.idxSelector,
          RemoteVariableSelectors.intVariable(20270L),
          RemoteVariableSelectors.booleanVariable(20271L),
          InstantsState.isPlayingSelector,
          InstantsState.finishedPlaybackSelector,
          SettingsState.isReadOnlyUserSelector) {
        @Override
        public BinderProps map(
            Boolean initialized,
            Integer idx,
            Integer playbackDuration,
            Boolean closeWhenFinished,
            Boolean isPlaying,
            Boolean finishedPlayback,
            Boolean isReadOnlyUser) {
          // The Integer duration is widened to long so the timer and comparisons use one type.
          return new BinderProps(
              initialized,
              idx,
              (long) playbackDuration,
              closeWhenFinished,
              isPlaying,
              finishedPlayback,
              isReadOnlyUser);
        }
      };

  /**
   * True only when a current photo exists and the favorites SparseArray holds an entry at that
   * photo's id.
   */
  private static final Selector<Boolean> isFavoriteSelector =
      new MappingSelector2<Optional<FileObject>, SparseArray, Boolean>(
          InstantsState.photoSelector, TimelineState.favoriteReactionsSelector) {
        @Override
        public Boolean map(Optional<FileObject> photo, SparseArray favorites) {
          return !photo.isPresent() ? false : favorites.get(photo.get().getId()) != null;
        }
      };

  /**
   * Combines eleven inputs positionally into ViewProps, so adding or reordering an input means
   * changing the constructor to match.
   */
  private static final Selector viewPropsSelector =
      MappingSelector.map(
          InstantsState.titleSelector,
          InstantsState.subtitleSelector,
          InstantsState.photosSelector,
          InstantsState.photoSelector,
          InstantsState.formattedPhotoDateSelector,
          InstantsState.nextPhotoSelector,
          RemoteVariableSelectors.booleanVariable(20272L),
          isFavoriteSelector,
          InstantsState.seenPhotosSelector,
          InstantsState.photosDetailsSelector,
          SettingsState.isReadOnlyUserSelector,
          ViewProps::new);

  /**
   * Immutable snapshot of what the view shows; the update runnable compares fields with
   * Objects.equals.
   */
  private static class ViewProps {
    final String title;
    final String subtitle;

    final SparseArray<FileObject> photos;
    final Optional<FileObject> photo;
    final String formattedPhotoDate;
    final Optional<FileObject> nextPhoto;

    final Boolean showFavorite;
    final Boolean isFavorite;
    final ImmutableList<UUID> seenPhotos;
    final ImmutableMap<UUID, Double> photosDetails;
    final Boolean isReadOnlyUser;

    private ViewProps(
        String title,
        String subtitle,
        SparseArray<FileObject> photos,
        Optional<FileObject> photo,
        String formattedPhotoDate,
        Optional<FileObject> nextPhoto,
        Boolean showFavorite,
        Boolean isFavorite,
        ImmutableList<UUID> seenPhotos,
        ImmutableMap<UUID, Double> photosDetails,
        Boolean isReadOnlyUser) {
      this.title = title;
      this.subtitle = subtitle;

      this.photos = photos;
      this.photo = photo;
      this.formattedPhotoDate = formattedPhotoDate;
      this.nextPhoto = nextPhoto;

      this.showFavorite = showFavorite;
      this.isFavorite = isFavorite;
      this.seenPhotos = seenPhotos;
      this.photosDetails = photosDetails;
      this.isReadOnlyUser = isReadOnlyUser;
    }
  }

  /**
   * Immutable snapshot of playback control state, compared by reference in selectDerivedState and
   * field by field in its runnable.
   */
  private static class BinderProps {
    final boolean initialized;
    final int idx;
    final long playbackDuration;
    final boolean isPlaying;
    final boolean closeWhenFinished;
    final boolean finishedPlayback;
    final boolean isReadOnlyUser;

    private BinderProps(
        boolean initialized,
        int idx,
        long playbackDuration,
        boolean closeWhenFinished,
        boolean isPlaying,
        boolean finishedPlayback,
        boolean isReadOnlyUser) {

      this.initialized = initialized;
      this.idx = idx;
      this.playbackDuration = playbackDuration;
      this.isPlaying = isPlaying;
      this.closeWhenFinished = closeWhenFinished;
      this.finishedPlayback = finishedPlayback;
      this.isReadOnlyUser = isReadOnlyUser;
    }
  }
}
