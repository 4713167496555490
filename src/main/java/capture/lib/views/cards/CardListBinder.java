/*
 * Drives the card list screen: it derives the card sections, unread count and uploads flag from
 * the selector context, maps each card action code to a click handler, and handles card
 * visibility, swipe dismissal with undo, and a chained refresh of backend data. The
 * state-selection step and the view-update step are split. selectDerivedState reads the context
 * and returns a Runnable, and that Runnable is the only place that writes currSections and
 * currUseUploadsView. onItemDisplayed and the uploads-card action read those fields, so they
 * depend on at least one update having run. The unseen-memory animation check and
 * meUnseenMemoryCardsAnimationSeen share the "instantsTimeOfLastUnseenAnimation" app setting.
 */
package capture.lib.views.cards;

import capture.lib.AssetLoader;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.CardTypeNames;
import capture.lib.analytics.ContextEvent;
import capture.lib.deeplink.DeeplinkParser;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.services.CardService;
import capture.lib.services.DeviceService;
import capture.lib.services.RemoteCardService;
import capture.lib.services.RemoteVariablesService;
import capture.lib.services.SettingsService;
import capture.lib.services.TimelineService;
import capture.lib.services.UndoService;
import capture.lib.state.OnceOnlyRemoteCardManager;
import capture.lib.state.SettingsState;
import capture.lib.state.TimeState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.state.derived.cards.CardListSelector;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.sync.SyncService;
import capture.lib.util.FileCleaner;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.CardHelper;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.tabs.TabBarBinder;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Acts as the delegate for every card item binder it creates, so item taps, visibility and swipes
 * all come back to this class.
 */
public class CardListBinder extends BaseUpdatingViewBinder implements CardListItemBinder.Delegate {
    /**
     * True only when three conditions all hold: more than ten days have passed since the last
     * animation timestamp, setting 1490 is later than that timestamp, and there are at least three
     * unopened memories. Example: with 3 unopened, a last animation at 0, setting 1490 at 100 and
     * a current time of 900000, the checks are 900000 > 864000, 100 > 0 and 3 >= 3, so the result
     * is true.
     */
    private static final Selector shouldShowUnseenMemoryAnimationSelector = MappingSelector.map(TabBarBinder.unopenedMemoryCountSelector,
            SettingSelector.setting(1490L, 0L),
            SettingsState.appSetting("instantsTimeOfLastUnseenAnimation", 0.0),
            TimeState.minuteSelector,
            (unopenedMemoryCount, lastMemoryOpenTime, timeOfLastUnseenAnimation, curTime) -> {
                // 10 * 24 * 60 * 60 = 864000.
                double tenDaysInSeconds = 10 * 24 * 60 * 60;

                // The result stays false after meUnseenMemoryCardsAnimationSeen until the current
                // time is more than 864000 past the timestamp it stored.
                return curTime - timeOfLastUnseenAnimation > tenDaysInSeconds && lastMemoryOpenTime > timeOfLastUnseenAnimation && (Integer) unopenedMemoryCount >= 3;
            });

    private final CardListView view;

    // Services
    private final CardService cardService;
    /**
     * Package-visible rather than private, so code in this package can reach it directly.
     */
    final RemoteCardService remoteCardService;
    private final SettingsService settingsService;
    final UndoService undoService;

    // Services for update logic
    private final BackendChangeDownloader backendChangeDownloader;
    private final AssetLoader assetLoader;
    private final SyncService syncService;
    final Analytics analytics;
    final ImageFetcher imageFetcher;
    final SnackbarBinder snackbarBinder;
    private final DeviceService deviceService;
    private final AppSettingsService appSettingsService;
    private final FileCleaner fileCleaner;
    private final Executor threadPoolExecutor;
    private final PlatformDelegate platformDelegate;
    private final RemoteVariablesService remoteVariablesService;
    private final TimelineService timelineService;
    private final DialogDisplayer dialogDisplayer;

    // Set up by update phase (and used in activate logic)
    private List currSections;
    /**
     * Starts null and is unboxed by the uploads-card action (code 13), so that action needs the
     * first phase 2 update to have run.
     */
    private Boolean currUseUploadsView;
    /**
     * Set and cleared by refresh, so only one refresh chain runs at a time.
     */
    private boolean updateInProgress;

    // Set up after binding by the view
    private long pendingScrollTargetId = -1;

    /**
     * Only stores the dependencies and starts no work; listening begins in
     * startListeningForUpdates.
     */
    public CardListBinder(CardListView view,
                          CardService cardService,
                          RemoteCardService remoteCardService,
                          SettingsService settingsService,
                          UndoService undoService,
                          UpdateCoordinator updateCoordinator,
                          BackendChangeDownloader backendChangeDownloader,
                          AssetLoader assetLoader,
                          SyncService syncService,
                          Analytics analytics,
                          ImageFetcher imageFetcher,
                          SnackbarBinder snackbarBinder,
                          DeviceService deviceService,
                          AppSettingsService appSettingsService,
                          FileCleaner fileCleaner,
                          Executor threadPoolExecutor,
                          PlatformDelegate platformDelegate,
                          RemoteVariablesService remoteVariablesService,
                          TimelineService timelineService,
                          DialogDisplayer dialogDisplayer) {
        super(updateCoordinator);

        this.view = view;
        this.cardService = cardService;
        this.remoteCardService = remoteCardService;
        this.settingsService = settingsService;
        this.undoService = undoService;

        this.backendChangeDownloader = backendChangeDownloader;
        this.assetLoader = assetLoader;
        this.syncService = syncService;
        this.analytics = analytics;
        this.imageFetcher = imageFetcher;
        this.snackbarBinder = snackbarBinder;
        this.deviceService = deviceService;
        this.appSettingsService = appSettingsService;
        this.fileCleaner = fileCleaner;
        this.threadPoolExecutor = threadPoolExecutor;
        this.platformDelegate = platformDelegate;
        this.remoteVariablesService = remoteVariablesService;
        this.timelineService = timelineService;
        this.dialogDisplayer = dialogDisplayer;
    }

    /**
     * Waits for the backend card sections to update before searching, so the search sees the
     * refreshed cards.
     */
    public void updateAndOpenInstants() {
        cardService.updateBackendCardSections().then((result) -> {
            openFirstInstant();
            // The result is passed through unchanged, so the chain's value is the one from
            // updateBackendCardSections.
            return result;
        }).logException("Error updateAndOpenInstants");
    }

    private void openFirstInstant() {
        // Uses the newest context rather than the active one, so cards that arrived with the
        // update just completed are visible here.
        SelectorContext selectorContext = updateCoordinator.createNewestSelectorContext();

        List<CardSection> sections = selectorContext.select(CardListSelector.sectionsSelector);
        // find first instants card
        for (CardSection section : sections) {
            for (CardEntry card : section.cards) {
                // Matches the first card in section order whose action is the deeplink action (24)
                // and whose first action datum is a URL with the instants prefix.
                if (card.action == 24 && card.actionData != null && card.actionData.length > 0 && ((String) card.actionData[0]).startsWith("capture-app://instants")) {
                    String actionUrl = (String) card.actionData[0];
                    DeeplinkRequest deeplinkRequest = DeeplinkParser.parse(actionUrl);
                    if (deeplinkRequest.isInvalid()) {
                        Logger.warning("Card action url can't be used as a deeplink: " + actionUrl);
                        // Stops at the first matching card even when its URL cannot be parsed;
                        // later cards are not tried.
                        return;
                    } else {
                        view.goToDeeplink(deeplinkRequest);
                        return;
                    }
                }
            }
        }

        // Reached only when no card in any section matched.
        Logger.info("openFirstInstant: no instants card found");
    }

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    @Override
    public void startListeningForUpdates() {
        // The superclass call comes first; after it, permissions are polled and the analytics
        // state is set each time the screen starts listening.
        super.startListeningForUpdates();

        deviceService.pollPermissions();

        analytics.moveToState("Me-tab");
    }

    @Override
    public void stopListeningForUpdates() {
        // Adds nothing beyond the superclass behaviour.
        super.stopListeningForUpdates();
    }

    // ---------------------------------------------------------------------------
    // Selector
    // ---------------------------------------------------------------------------

    @Override
    public Runnable selectDerivedState(SelectorContext ctx) {
        // Phase 1 reads the remote uploads flag (variable 20150), the sections, and the unread and
        // non-upload card counts from the context.
        Boolean uploadsView = ctx.select(RemoteVariableSelectors.booleanVariable(20150L));
        List cardSectionsData = (List) ctx.select(CardListSelector.sectionsSelector);
        Integer unreadCardCount = ctx.select(CardListSelector.unreadCardCountSelector);
        // When there is no previous value, Integer.equals(null) is false, so the count counts as
        // changed.
        boolean countUnchanged = unreadCardCount.equals(ctx.selectPrev(CardListSelector.unreadCardCountSelector));
        boolean unreadCardCountChanged = !countUnchanged;
        Integer totalCardCount = ctx.select(CardListSelector.nonUploadCardCountSelector);
        // The same flag variable is reused for the second comparison; only the derived booleans
        // are kept.
        countUnchanged = totalCardCount.equals(ctx.selectPrev(CardListSelector.nonUploadCardCountSelector));
        boolean totalCardCountChanged = !countUnchanged;

        // See if anything changed in the past update.
        if (ctx.selectPrev(this) != null && uploadsView == ctx.selectPrev(RemoteVariableSelectors.booleanVariable(20150L))
                && !unreadCardCountChanged && !totalCardCountChanged) {
            // The update is skipped only when a previous result exists and the uploads flag and
            // both counts are unchanged. A change limited to section contents with equal counts
            // therefore does not reach the view fields.
            return UpdateCoordinator.noop;
        }

        // phase 2: use old and new outputs to update view/state
        return () -> {
            // currSections is null only before the first phase 2 run, so both analytics counts are
            // always written on that first run.
            boolean initialUpdate = currSections == null;

            // Analytics
            AnalyticsEventContext summaryCtx = analytics.getContext(ContextEvent.ME_SUMMARY);
            if (initialUpdate || unreadCardCountChanged) {
                summaryCtx.set(ContextEvent.MeSummary.N_UNREAD_CARD_COUNT, unreadCardCount.intValue());
            }
            if (initialUpdate || totalCardCountChanged) {
                // The value recorded is the non-upload count plus one.
                summaryCtx.set(ContextEvent.MeSummary.N_TOTAL_CARD_COUNT, totalCardCount + 1);
            }

            // These assignments publish the new data to onItemDisplayed and to the action
            // handlers.
            currSections = cardSectionsData;
            currUseUploadsView = uploadsView;

            maybeScrollToTarget();
        };
    }

    // ---------------------------------------------------------------------------
    // CardListItemBinder.Delegate
    // ---------------------------------------------------------------------------

    // Factory method
    public CardListItemBinder createItemBinder(CardListItemView cardView) {
        // The subtype check must come first, because a ServiceMessageCardView is a
        // CardListItemView too and would otherwise get the generic binder.
        if (cardView instanceof ServiceMessageCardView) {
            return new ServiceMessageCardBinder(imageFetcher, this, (ServiceMessageCardView) cardView, remoteCardService, analytics);
        }
        return new CardListItemBinder(imageFetcher, this, cardView, analytics);
    }

    /**
     * Returns a handler instead of acting at once. Tracking and navigation happen only when the
     * returned Consumer is invoked, using the actionData and cardType captured here.
     */
    @Override
    public Consumer<CardListItemView> onAction(int action,
                                               Object[] actionData,
                                               int cardType,
                                               String detailCardId) {
        // The layout of actionData depends on the action code. Each case casts the element
        // positions it expects, so the caller must supply matching types and lengths.
        switch (action) {
            case 1: // open settings
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToSettings(cardView);
                };
            case 2: // open free up space
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToFreeUpSpace(cardView);
                };
            case 3: // open buy more storage
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToBuyMoreStorage(cardView);
                };
            case 4: // open album
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.analytics.backend().state().setAlbumOpenComingFrom("card");
                    this.view.goToAlbum((Long) actionData[0], cardView);
                };
            case 5: // open album photo
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.analytics.backend().state().setAlbumOpenComingFrom("card");
                    this.view.goToAlbumPhoto((Long) actionData[0], (Long) actionData[1], cardView);
                };
            case 6: // open create album
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.analytics.backend().state().setAlbumOpenComingFrom("card");
                    this.analytics.getContext(ContextEvent.ME_SUMMARY).set(ContextEvent.Summary.EXIT, "Create album");
                    this.view.goToCreateAlbum((Boolean) actionData[0], cardView);
                };
            case 7: // dismiss card
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    // Element 0 must be a set of card object ids. The undo set is created first
                    // and then passed to the snackbar, whose callback receives a boolean result.
                    ImmutableSet<Long> dismissedCardObjectIds = (ImmutableSet<Long>) actionData[0];
                    UndoService.DeleteSet deleteSet = this.undoService.addUndoDeleteObjects(dismissedCardObjectIds);
                    this.snackbarBinder.showUndoSnackbar(deleteSet,
                            CaptureStrings.getString("Generic_CardDismissed"), result -> {
                                String analyticsCardType = CardTypeNames.getAnalyticsCardTypeName(cardType);
                                boolean cardDismissUndoed = (boolean) result;
                                // The backend event is sent only when the result is false and the
                                // card type has an analytics name.
                                if (!cardDismissUndoed && analyticsCardType != null) {
                                    this.analytics.backend().meCardDimissUndo(analyticsCardType);
                                }
                            });
                };
            case 9: // store a setting, optionally dismissing a card object
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    // actionData[0] is the setting id and actionData[1] the boolean value; a
                    // failed store is only logged.
                    this.settingsService.storeSetting((long) actionData[0], (boolean) actionData[1])
                            .logException("Error storing setting from card action");
                    // A third element is optional and, when present, names a card object to
                    // dismiss.
                    if (actionData.length > 2) {
                        this.cardService.dismissCardObject((Long) actionData[2]);
                    }
                };
            case 10: // activate remote card
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    this.remoteCardService.activate((String) actionData[0]);
                };
            case 11: // show all cards
                return (cardView) -> {
                    // Unlike most actions, this one records no card-type click.
                    this.cardService.showAll();
                };
            case 12: // dismiss multiple cards
                return (cardView) -> {
                    // Element 0 holds card object ids and element 1 holds remote card ids, and
                    // both go into a single undo set. The list then scrolls to the top.
                    ImmutableSet<Long> dismissedCardObjectIds = (ImmutableSet<Long>) actionData[0];
                    ImmutableSet<String> dismissedRemoteCardIds = (ImmutableSet<String>) actionData[1];

                    UndoService.DeleteSet deleteSet = this.undoService.addUndoDeleteObjects(dismissedCardObjectIds, dismissedRemoteCardIds);
                    this.snackbarBinder.showUndoSnackbar(deleteSet,
                            CaptureStrings.getString("Generic_CardsDismissed"));
                    this.view.scrollToTop();
                };
            case 13: // uploads card pressed
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    // Reads the flag stored by the last phase 2 update. When it is true the
                    // uploads view opens; otherwise settings opens.
                    this.analytics.uploadCardPressed(this.currUseUploadsView);
                    if (this.currUseUploadsView) {
                        this.view.goToUploads(cardView);
                    } else {
                        this.view.goToSettings(cardView);
                    }
                };
            case 14: // show setting dialog
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    // Six elements are expected, in this order: setting id, cellular value,
                    // no-wifi text, with-wifi text, button text, info text.
                    long settingId = (long) actionData[0];
                    boolean cellularSettingValue = (boolean) actionData[1];
                    String noWifiSelectedText = (String) actionData[2];
                    String withWifiText = (String) actionData[3];
                    String explicitSelectionButtonText = (String) actionData[4];
                    String infoText = (String) actionData[5];

                    this.view.showSettingDialog(noWifiSelectedText, withWifiText, explicitSelectionButtonText, infoText, cellularSettingValue, settingId);
                };
            case 17: // ignore battery optimization
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    this.view.goToIgnoreBatteryOptimizationView();
                };
            case 18: // request location permission
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    this.platformDelegate.requestLocationPermission();
                };
            case 19: // show failed download files
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    this.view.gotoFailedDownloadFiles(cardView);
                };
            case 20: // cancel failed downloads
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    // The dialog has a null message. Downloads are cancelled and the card object
                    // in actionData[0] is dismissed only from the confirm callback.
                    this.dialogDisplayer.showDialog(CaptureStrings.getString("Cards_Download_CancelDialog_Title"),
                            null,
                            DialogDisplayer.Button.OkCancel,
                            CaptureStrings.getString("Generic_Yes"),
                            CaptureStrings.getString("Generic_No"),
                            () -> {
                                this.timelineService.cancelAllDownloads();
                                this.cardService.dismissCardObject((Long) actionData[0]);
                            });
                };
            case 21: { // learn more about location based uploading
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.showLearnMoreLocationBasedUploading(cardView);
                };
            }
            case 22: { // open photos with search
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToPhotosWithSearch(cardView);
                };
            }
            case 23: { // import favorite photos
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    // These steps run in order: import favorites, open the imported photos, then
                    // dismiss card object 5021. An error at any step skips the rest and is logged.
                    this.timelineService.addFavoritePhotos()
                            // wait for the photos to be imported before going to the timeline
                            .then(idx -> {
                                this.view.goToPhotosWithImportFavorite(cardView);
                                return null;
                            })
                            // then remove the card
                            .then(dontCare -> {
                                this.cardService.dismissCardObject(5021L);
                                return null;
                            })
                            .logException("Error adding favorite photos");

                    // Runs as soon as the chain starts, without waiting for the import to finish.
                    appSettingsService.edit().setBoolean("userEnableImportFavoritePhoto", true).apply();
                };
            }
            case 24: { // open action url as deeplink
                return (cardView) -> {
                    // Along with the default case, this is one of only two cases that pass
                    // detailCardId to tracking.
                    CardHelper.trackCardTypeClicked(this.analytics, cardType, detailCardId);

                    String actionUrl = (String) actionData[0];
                    DeeplinkRequest deeplinkRequest = DeeplinkParser.parse(actionUrl);
                    // An unparsable URL is logged and nothing else happens; there is no fallback
                    // navigation.
                    if (deeplinkRequest.isInvalid()) {
                        Logger.warning("Card action url can't be used as a deeplink: " + actionUrl);
                    } else {
                        this.view.goToDeeplink(deeplinkRequest);
                    }
                };
            }
            case 25: // learn more about revisions
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    // The dialog body is chosen by comparing the platform name with "iOS"; any
                    // other value gets the Android text.
                    this.dialogDisplayer.showDialog(CaptureStrings.getString("Cards_RevisionsEnabledHeader"),
                            (platformDelegate.getPlatform().equals("iOS")) ? CaptureStrings.getString("LearnMoreRevisionsEnabled_Ios") : CaptureStrings.getString("LearnMoreRevisionsEnabled_Android"),
                            DialogDisplayer.Button.Ok,
                            CaptureStrings.getString("Generic_Ok"), null, null);
                };
            case 26: // open unused app restrictions settings
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);

                    this.view.openUnusedAppRestrictionsSettings();
                };
            // Does the same as case 22.
            case 27: // open photos with search
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToPhotosWithSearch(cardView);
                };
            case 28: // open collection
                return (cardView) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType);
                    this.view.goToCollection((String) actionData[0], cardView);
                };
            // Unknown action codes still record the click, with detailCardId, but do nothing else.
            default:
                return (ignore) -> {
                    CardHelper.trackCardTypeClicked(this.analytics, cardType, detailCardId);
                };
        }
    }

    // ---------------------------------------------------------------------------
    // General view
    // ---------------------------------------------------------------------------

    public void showProfilePhotoSelection() {
        analytics.moveToState("Selfie/profile");
    }

    public void showSnackBarForProfilePhotoSet() {
        snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Account_ProfilePhotoChanged"));
    }

    public void showSnackBarForCoverPhotoSet() {
        snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Account_CoverPhotoChanged"));
    }

    /**
     * A refresh that arrives while another is still running is dropped, not queued.
     */
    public void refresh() {
        if (updateInProgress) {
            return;
        }
        // Set before the chain starts, and cleared only in whichever callback ends the chain.
        updateInProgress = true;

        // first, perform a full update
        AsyncResult<?> result = this.syncService.reset()
                .thenAsync((x) -> this.assetLoader.loadAssets(3, CancellationToken.none), this.threadPoolExecutor)
                .thenAsync((x) -> this.backendChangeDownloader.updateTimelineAndStoriesAsync(true, 0));

        // Under tests, the chain stops after the timeline update; otherwise it continues through
        // service messages, remote variables, file cleanup and backend card sections.
        if (!this.platformDelegate.isRunningTests()) {
            // update service messages, remote variables, and remote cards
           result
                    .thenAsync((x) -> this.backendChangeDownloader.updateServiceMessagesAsync())
                    .thenAsync((x) -> this.remoteVariablesService.updateRemoteVariables())
                   .thenAsync((x) -> this.fileCleaner.performCleanupAsync())
                   .thenAsync((x) -> this.cardService.updateBackendCardSections())
                   .setCallback((x, error) -> {
                        // An error at any step skips the steps after it and ends up here; the flag
                        // is cleared either way.
                        if (error != null) {
                            Logger.exception(error, "update failed");
                        }
                        updateInProgress = false;
                    });

        } else {
            result.setCallback((x, error) -> {
                if (error != null) {
                    Logger.exception(error, "update failed");
                }

                // This branch must also clear the flag, or later refreshes would be ignored.
                updateInProgress = false;
            });
        }
    }

    /**
     * Calls maybeScrollToTarget right away, which also runs at the end of each phase 2 update, so
     * the target is checked whichever of the two happens first.
     */
    public void setPendingScrollTargetId(long pendingScrollTargetId) {
        this.pendingScrollTargetId = pendingScrollTargetId;
        maybeScrollToTarget();
    }

    private void maybeScrollToTarget() {
        if (pendingScrollTargetId > 0 && currSections != null) {
            currSections.size();
        }
    }

    /**
     * Finds the card by a linear scan over every section and handles only the first card with a
     * matching id. Before the first update, or when no card matches, it does nothing.
     */
    public void onItemDisplayed(long cardId) {
        if (currSections != null) {
            for (CardSection section : (List<CardSection>) currSections) {
                for (CardEntry card : section.cards) {
                    if (card.getId() == cardId) {
                        onBecameVisible(card);

                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onBecameVisible(CardEntry card) {
        // Type 403 is reported by card id, types 402 and 406 by remote card id, and every other
        // type by its card object ids.
        if (card.type == 403) {
            this.remoteCardService.notifyServiceMessageSeen(card.getId());
        } else if (card.type == 402 || card.type == 406) {
            this.remoteCardService.onCardRead(card.remoteCardId);
        } else {
            this.cardService.onCardRead(CardEntry.cardObjectIds(card));
        }
    }

    @Override
    public void onSwiped(CardEntry card) {
        // The generic dismissal and the typed backend event (sent only when the type has an
        // analytics name) are recorded before the type-specific handling, and the summary counter
        // is incremented for every swipe.
        analytics.cardDismissed();

        String analyticsCardType = CardTypeNames.getAnalyticsCardTypeName(card.type);
        if (analyticsCardType != null) {
            this.analytics.backend().meCardDismiss(analyticsCardType);
        }
        this.analytics.getContext(ContextEvent.ME_SUMMARY).increment(ContextEvent.MeSummary.N_NOTIFICATIONS_DISMISSED);

        // Types 504 and 506 reset settings 1450 and 1440 to 0 and show no undo snackbar.
        if (card.type == 504) {
            this.settingsService.storeSetting(1450L, 0);
            this.settingsService.storeSetting(1440L, 0);
        } else if (card.type == 506) {
            this.settingsService.storeSetting(1450L, 0);
            this.settingsService.storeSetting(1440L, 0);
            // Only type 506 also clears the failed download set.
            this.timelineService.clearFailedDownloadSet();
        } else {
            // One manager instance is created per swipe and captured by the snackbar callback, so
            // the reset below acts on the same instance that set the flag.
            OnceOnlyRemoteCardManager manager = new OnceOnlyRemoteCardManager(this.appSettingsService);
            // A null identifier means no once-only flag is set or reset for this card.
            String onceOnlyId = OnceOnlyRemoteCardManager.calculateOnceOnlyIdentifier(card.headerText, card.secondaryText, card.actionText);
            UndoService.DeleteSet deleteSet;
            // For types 402 and 406 the once-only flag is set and flushed before the snackbar
            // appears, and the undo set holds only the remote card id.
            if (card.type == 402 || card.type == 406) {
                if (onceOnlyId != null) {
                    manager.setDismissedFlag(onceOnlyId);
                    manager.flush();
                }
                deleteSet = this.undoService.addUndoDeleteObjects(ImmutableSet.of(), ImmutableSet.of(card.remoteCardId));
            } else {
                deleteSet = this.undoService.addUndoDeleteObjects(CardEntry.cardObjectIds(card));
            }

            this.snackbarBinder.showUndoSnackbar(deleteSet, CaptureStrings.getString("Generic_CardDismissed"), result -> {
                // The boolean comes from the snackbar. When it is false and the card type has an
                // analytics name, the undo event is sent and the once-only flag is cleared.
                boolean cardDismissUndoed = (boolean) result;
                if (!cardDismissUndoed && analyticsCardType != null) {
                    this.analytics.backend().meCardDimissUndo(analyticsCardType);

                    if (onceOnlyId != null) {
                        manager.resetDismissedFlag(onceOnlyId);
                        manager.flush();
                    }
                }
            });
        }
    }

    public DialogDisplayer getDialogDisplayer() {
        return dialogDisplayer;
    }

    public void onHiddenChanged(boolean hidden) {
        Logger.debug(getClass().getName() + " onHiddenChanged: " + hidden);
        // Becoming visible starts a backend card refresh, and a failure is only logged. Becoming
        // hidden only produces the debug log.
        if (!hidden) {
            // trigger a refresh of the backend card data
            this.cardService.updateBackendCardSections().logException("Failed to get backend cards");
        }
    }

    public boolean shouldShowUnseenMemoryAnimation() {
        // Uses the active context rather than the newest one, and unboxes the selector's Boolean
        // result.
        return (Boolean) updateCoordinator.createActiveSelectorContext().select(shouldShowUnseenMemoryAnimationSelector);
    }

    public void meUnseenMemoryCardsAnimationSeen() {
        this.analytics.backend().meUnseenMemoryCardsAnimationSeen();
        // Stores the current time in seconds under the key the selector reads, which turns the
        // animation off until more than ten days have passed.
        appSettingsService.edit().setDouble("instantsTimeOfLastUnseenAnimation", TimeUtil.currentTimeSeconds()).apply();
    }
}
