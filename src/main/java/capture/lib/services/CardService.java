/*
 * Turns object-store changes into activity cards, manages info cards that use fixed ids, and
 * copies server-supplied card sections and cards into the object store. On startup, initState
 * loads the stored cards and the comments they point to, then the stored sections and backend
 * cards, and hands each group to the state store in an Initialize action. As a change listener,
 * objectStoreWillChange looks at each newly created object and, when it passes the age, ownership
 * and location filters, inserts a card with a freshly allocated id. updateBackendCardSections
 * fetches sections from the server and reconciles them with stored objects inside a transaction.
 * It then prefetches card images and collection links. The read, notification and dismiss calls
 * each edit card objects inside their own object-store transaction.
 */
package capture.lib.services;

import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.CardSectionObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.BackendCard;
import capture.lib.serverapi.DefaultApiClient;
import capture.lib.serverapi.ServiceInfo;
import capture.lib.serverapi.UrlBuilder;
import capture.lib.state.CardSectionState;
import capture.lib.state.CardState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.state.derived.BuyStorageInfo;
import capture.lib.state.derived.cards.CardNotificationUpdater;
import capture.lib.state.derived.cards.CardTriggerUpdater;
import capture.lib.state.derived.cards.SyncStatusUpdater;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the before-change callback does any work; objectStoreChanged is empty.
 */
public class CardService implements ChangeSet.ChangeListener {
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final SettingsService settingsService;
    private final AppSettingsService appSettingsService;

    /**
     * Built in the constructor from the settings, the object store, the platform delegate and the
     * analytics backend channel, and left package-visible.
     */
    final SyncStatusUpdater syncStatusUpdater;
    /**
     * Receives this service itself, so the updater holds a reference back to the object that
     * created it.
     */
    final CardTriggerUpdater cardTriggerUpdater;

    private final NotificationService notificationService;
    private final Executor threadPoolExecutor;
    private final ApiClientFactory apiClientFactory;
    private final ThumbPreCacheService thumbPreCacheService;
    /**
     * Time in seconds when the last backend fetch started. It starts at 0, so the first call is
     * never throttled: the current time minus 0 is far above the 2-second window.
     */
    private double lastUpdateBackendCardTime;
    private final Analytics analytics;
    private final CollectionService collectionService;
    /**
     * Token for the most recent thumbnail prefetch. Each run of updateBackendCardSections cancels
     * the previous token and replaces it.
     */
    private CancellationToken prefetchCt;

    /**
     * Stores the dependencies and builds the two updaters. No data is loaded here, so the state
     * has no cards until initState runs.
     */
    public CardService(StateStore stateStore, ObjectStore objectStore, SettingsService settingsService, NotificationService notificationService, AppSettingsService appSettingsService,
                       PlatformDelegate platformDelegate, Analytics analytics, Executor threadPoolExecutor, ApiClientFactory apiClientFactory, ThumbPreCacheService thumbPreCacheService, CollectionService collectionService) {
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.settingsService = settingsService;
        this.appSettingsService = appSettingsService;
        this.syncStatusUpdater = new SyncStatusUpdater(settingsService, objectStore, platformDelegate, analytics.backend());
        this.cardTriggerUpdater = new CardTriggerUpdater(settingsService, this, appSettingsService);
        this.notificationService = notificationService;
        this.threadPoolExecutor = threadPoolExecutor;
        this.apiClientFactory = apiClientFactory;
        this.thumbPreCacheService = thumbPreCacheService;
        this.analytics = analytics;
        this.collectionService = collectionService;
    }

    /**
     * Loads every type-10 object as a card. If any id fails to load, the exception is logged and
     * an empty map is used, so the state starts with no cards rather than failing. Comments are
     * loaded only for type-304 cards, and that second load has no such guard.
     */
    public void initState() {
        long[] cardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(10);
        SparseArray<CardObject> cardObjectsMap = new SparseArray<>();
        try {
            cardObjectsMap = StateUtil.loadObjectMap(objectStore, cardIdArray, false);
        } catch (ObjectNotFoundException e) {
            Logger.exception(e, "trying to load non-existing card");
        }

        // Comment cards keep the comment id as their parent
        List<Long> commentIdList = new ArrayList<>();
        for (CardObject cardObject : cardObjectsMap.values()) {
            if (cardObject.cardType == 304){
                commentIdList.add(cardObject.parent);
            }
        }
        // Converts the ids to the primitive array that loadObjectMap takes. Two cards on the same
        // comment put its id in the array twice.
        long[] commentIdArray = Longs.toArray(commentIdList);
        SparseArray<CommentObject> commentObjects = StateUtil.loadObjectMap(objectStore, commentIdArray, false);

        // The cards and their comments go out in one action, and the backend sections and cards
        // follow in a separate action.
        stateStore.dispatch(new CardState.Actions.Initialize(cardObjectsMap, commentObjects));
        initBackendCardSections();
    }

    @Override
    public void objectStoreWillChange(ChangeSet set) {
        HashSet<Long> idsAdded = new HashSet<>();
        for (ChangeSet.Change change : set) {
            long changeId = change.getObjectId();
            ChangeSet.Change effective = set.getChangeForObject(changeId);

            try {
                // Avoid trying to create multiple cards for one object.
                if (idsAdded.contains(changeId)) {
                    continue;
                }

                int changeType = effective.getObjectType();
                // A type-10 object that is gone after the change is a card being deleted. Its
                // notification is cleared here, before shouldIgnore, because shouldIgnore drops
                // every change whose object is not present afterwards.
                if (!effective.isPresentAfter() && changeType == 10) {
                    CardObject cardObj = (CardObject) effective.getObject();
                    maybeClearNotificationForDeletedCard(cardObj);
                }

                if (shouldIgnore(effective, changeType)) {
                    continue;
                }

                // The id is recorded only after it passes the filters, so later entries for the
                // same id skip the filters and card creation.
                idsAdded.add(changeId);

                // Only these four types can reach this point, because isTooOld returns true for
                // every other type and shouldIgnore then drops the change.
                if (changeType == 12) {
                    if (isChangeOfInterest(effective)) {
                        addSubscriptionCard(effective);
                    }
                } else if (changeType == 5) {
                    if (isChangeOfInterest(effective)) {
                        addCommentCard(effective);
                    }
                } else if (changeType == 11) {
                    if (isChangeOfInterest(effective)) {
                        addReactionCard(effective);
                    }
                } else if (changeType == 4) {
                    if (isChangeOfInterest(effective)) {
                        addFileAddedCard(effective);
                    }
                }

            } catch (Exception ex) {
                // An exception while handling one change is logged, and the loop moves on to the
                // next change in the set.
                Logger.exception(ex, "Failed to generate card for change.");
            }
        }
    }

    @Override
    public void objectStoreChanged(ChangeSet set) {
    }

    /**
     * Returns the login time in seconds from the settings state. If it is unset (0), a warning is
     * logged but 0 is still returned, and the age checks that use it then drop nothing. Example:
     * login time 1000 and an item time of 900 means no card.
     */
    private double getOldestRelevantTime() {
        State state = stateStore.getState();
        double oldestTime = state.settings.getLoginTimeInSeconds();
        if (oldestTime == 0) {
            Logger.warning("First login timestamp is not set!");
        }
        return oldestTime;
    }

    /**
     * A null identifier means the card has no notification to clear. Otherwise the single card id
     * is passed along with this service.
     */
    private void maybeClearNotificationForDeletedCard(CardObject object) {
        String notificationIdentifier = CardNotificationUpdater.getNotificationIdentifierForCard(object);
        if (notificationIdentifier != null) {
            notificationService.clearNotification(this, notificationIdentifier, new long[]{object.id});
        }
    }

    /**
     * The user's own objects never produce cards. A file counts when its group type is 0 or it is
     * the master, so within a group only the master file counts. Any other object counts only when
     * its parent exists and is the user's own, such as a reaction on the user's file.
     */
    private boolean isChangeOfInterest(ChangeSet.Change effective) {
        StoredObject obj = effective.getObject();
        if (obj.isMine()) {
            return false;
        }
        if (obj.getObjectType() == 4) {
            FileObject fo = (FileObject) obj;
            return fo.getGroupType() == 0 || fo.isMaster();
        } else {
            StoredObject parentObj = objectStore.getObject(obj.parent);
            return parentObj != null && parentObj.isMine();
        }
    }

    /**
     * Only objects created by this change pass: absent before and present after. The later checks
     * read the object's parent, and because || stops at the first true result, they run only for
     * objects that exist after the change.
     */
    private boolean shouldIgnore(ChangeSet.Change effective, int changeType) {
        return !effective.isPresentAfter()
                || effective.isPresentBefore()
                || affectsTimeline(effective, changeType)
                || affectsProfile(effective, changeType)
                || isTooOld(effective, changeType);
    }

    /**
     * Compares an event time with the localCreationTime of the album that holds the item. A
     * subscription instead compares its album's localCreationTime with that album's own
     * modificationTime. Any other type counts as too old. Example: album localCreationTime 500 and
     * a comment created at 450 means the comment is too old.
     */
    private boolean isTooOld(ChangeSet.Change effective, int changeType) {
        if (changeType == 12) {
            AlbumObject album = (AlbumObject) objectStore.getObject(effective.getObject().parent);
            return album.localCreationTime > album.modificationTime;
        } else if (changeType == 4) {
            FileObject file = (FileObject) effective.getObject();
            return isTooOld(file.modificationTime, file);
        } else if (changeType == 5) {
            CommentObject comment = (CommentObject) effective.getObject();
            FileObject file = (FileObject) objectStore.getObject(comment.parent);
            return isTooOld(comment.creationTime, file);
        } else if (changeType == 11) {
            ReactionObject reaction = (ReactionObject) effective.getObject();
            FileObject file = (FileObject) objectStore.getObject(reaction.parent);
            return isTooOld(reaction.creationTime, file);
        } else {
            return true;
        }
    }

    /**
     * The file's parent is cast to AlbumObject. If the parent is not an album, the cast throws and
     * objectStoreWillChange logs it.
     */
    private boolean isTooOld(double time, FileObject file) {
        AlbumObject album = (AlbumObject) objectStore.getObject(file.parent);
        return album.localCreationTime > time;
    }

    /**
     * Files and subscriptions placed directly under parent id 5 or 6 are excluded. Comments and
     * reactions are never excluded here.
     */
    private boolean affectsProfile(ChangeSet.Change effective, int changeType) {
        if (changeType == 4 || changeType == 12) {
            long parentId = effective.getObject().parent;
            return parentId == 5 || parentId == 6;
        }
        return false;
    }

    /**
     * A file is excluded when its parent is id 2, and a reaction when its file's parent is id 2.
     * Because && stops early, the parent lookup runs only for reactions.
     */
    private boolean affectsTimeline(ChangeSet.Change effective, int changeType) {
        long parent = effective.getObject().parent;
        if (changeType == 4) {
            return parent == 2;
        } else {
            return (changeType == 11) && objectStore.getObject(parent).parent == 2;
        }
    }

    /**
     * A type-302 card keyed by the subscription id and dated by the album's modificationTime. The
     * file id is -1 because no file is involved. The age check here repeats the one in
     * createAndInsertCardObject with the same value.
     */
    private void addSubscriptionCard(ChangeSet.Change change) {
        SubscriptionObject subscription = (SubscriptionObject)change.getObject();
        AlbumObject album = (AlbumObject) objectStore.getObject(subscription.parent);
        if (album.modificationTime < getOldestRelevantTime()) {
            return;
        }
        createAndInsertCardObject(subscription.id, 302, album.modificationTime, album.id, -1, subscription.owner);
    }

    /**
     * Walks comment to file to album. The card's parent is the comment id, which is the link
     * initState follows when it reloads comments for type-304 cards.
     */
    private void addCommentCard(ChangeSet.Change change) {
        CommentObject comment = (CommentObject)change.getObject();
        FileObject file = (FileObject) objectStore.getObject(comment.parent);
        AlbumObject album = (AlbumObject) objectStore.getObject(file.parent);
        createAndInsertCardObject(comment.id, 304, comment.creationTime, album.id, file.id, comment.owner);
    }

    /**
     * When the file's parent is not an album, no type-308 card is made and nothing is thrown,
     * unlike the cast used for comments.
     */
    private void addReactionCard(ChangeSet.Change change) {
        ReactionObject reaction = (ReactionObject)change.getObject();
        FileObject file = (FileObject) objectStore.getObject(reaction.parent);
        StoredObject maybeAlbum = objectStore.getObject(file.parent);
        if (maybeAlbum instanceof AlbumObject) {
            AlbumObject album = (AlbumObject) maybeAlbum;
            createAndInsertCardObject(reaction.id, 308, reaction.creationTime, album.id, file.id, reaction.owner);
        }
    }

    /**
     * A type-306 card uses the file id both as its parent and as its file id.
     */
    private void addFileAddedCard(ChangeSet.Change change) {
        FileObject file = (FileObject)change.getObject();
        AlbumObject album = (AlbumObject) objectStore.getObject(file.parent);
        createAndInsertCardObject(file.id, 306, file.modificationTime, album.id, file.id, file.owner);
    }

    /**
     * This is the last age gate. Every call allocates a new id, so calling it twice for the same
     * source makes two cards; within one change set, idsAdded prevents that. New cards start with
     * showNotification set to true.
     */
    private void createAndInsertCardObject(long parentId, int cardType, double modificationTime, long albumId, long fileId, long ownerId) {
        if (modificationTime < getOldestRelevantTime()) {
            return;
        }

        CardObject.Builder cardBuilder = new CardObject.Builder();
        cardBuilder.id = objectStore.allocateObjectId();
        cardBuilder.parent = parentId;
        cardBuilder.cardType = cardType;
        cardBuilder.modificationTime = modificationTime;
        cardBuilder.albumId = albumId;
        cardBuilder.fileId = fileId;
        cardBuilder.userId = ownerId;
        cardBuilder.showNotification = true;
        CardObject cardObject = cardBuilder.createObject();
        objectStore.insertObject(cardObject);
    }

    /**
     * Each info card type maps to one fixed object id, so a type has at most one stored card.
     * Types 502, 504 and 506 share 5018, so isTriggered cannot tell them apart. Example: 118 maps
     * to 5012, the id that updateBuyStorageCard dismisses. An unknown type throws on the caller's
     * thread, before any async work starts.
     */
    private long getIdForInfoCard(int cardType) {
        switch (cardType) {
            case 110:
                return 5004L;
            case 116:
                return 5010L;
            case 410:
                return 5016L;
            case 502:
            case 504:
            case 506:
                return 5018L;
            case 113:
                return 5007L;
            case 114:
                return 5008L;
            case 413:
                return 5023L;
            case 414:
                return 5028L;
            case 118:
                return 5012L;
            case 119:
                return 5017L;
            case 120:
                return 5019L;
            case 121:
                return 5020L;
            case 122:
                return 5021L;
            case 123:
                return 5022L;
            case 124:
                return 5024L;
            case 125:
                return 5025L;
            case 126:
                return 5026L;
            case 127:
                return 5027L;
            default:
                throw new IllegalArgumentException("trying to trigger card that isn't info type");
        }
    }

    /**
     * The id is resolved before the transaction starts, so an invalid type throws here instead of
     * failing the returned result. The card goes under parent 3, dated now, and the result
     * resolves to null.
     */
    public AsyncResult trigger(final int card) {
        final long cardID = getIdForInfoCard(card);
        return objectStore.runTransactionOnExecutor(() -> {
            CardObject.Builder cardBuilder = new CardObject.Builder();
            cardBuilder.id = cardID;
            cardBuilder.parent = 3;
            cardBuilder.cardType = card;
            cardBuilder.modificationTime = TimeUtil.currentTimeSeconds();

            CardObject cardObject = cardBuilder.createObject();
            objectStore.insertObject(cardObject);

            return null;
        }, "Inserting card object, ID " + cardID + ", type " + card);
    }

    /**
     * True whenever any object is stored under the mapped id, whatever its type.
     */
    public AsyncResult<Boolean> isTriggered(final int card) {
        final long cardID = getIdForInfoCard(card);
        return objectStore.runOnExecutor(() -> {
            StoredObject obj = objectStore.getObject(cardID);
            return obj != null;
        }, "Is card object triggered, ID " + cardID + ", type " + card);
    }

    /**
     * Only dispatches to the state store; no stored object changes.
     */
    public void showAll() {
        stateStore.dispatch(new CardState.Actions.ShowAllCards());
    }

    /**
     * A missing id is ignored, so dismissing a card that was never triggered does nothing. The
     * transaction result is not returned, so callers cannot wait for it.
     */
    public void dismissCardObject(final long cardId) {
        objectStore.runTransactionOnExecutor(() -> {
            try {
                objectStore.deleteObject(cardId);
            } catch (ObjectNotFoundException ignored) {

            }
            return null;
        }, "Dismissing card object, ID " + cardId);
    }

    /**
     * Rebuilds every type-10 object with showNotification set to false. A card deleted between the
     * id query and its modification is skipped.
     */
    void onNotificationsCleared() {
        objectStore.runTransactionOnExecutor(() -> {
            long[] cardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(10);
            for (long cardId : cardIdArray) {
                try {
                    objectStore.modifyObject(cardId, given -> {
                        StoredObject cardObject = given;
                        CardObject.Builder builder = new CardObject.Builder();
                        builder.reset(cardObject);
                        builder.showNotification = false;
                        return builder.createObject();
                    });
                } catch (ObjectNotFoundException ignored) {
                }
            }
            return null;
        }, "On all notifications cleared");
    }

    /**
     * Makes the same change as onNotificationsCleared, limited to the given ids. Ids with no
     * stored object are skipped.
     */
    public void onNotificationCleared(long[] cardIds) {
        objectStore.runTransactionOnExecutor(() -> {
            for (long cardId : cardIds) {
                try {
                    objectStore.modifyObject(cardId, given -> {
                        StoredObject cardObject = given;
                        CardObject.Builder builderForExisting = new CardObject.Builder();
                        builderForExisting.reset(cardObject);
                        builderForExisting.showNotification = false;
                        return builderForExisting.createObject();
                    });
                } catch (ObjectNotFoundException ignored) {
                }
            }
            return null;
        }, "On single notification cleared");
    }

    /**
     * The ids are iterated later, on the executor. A stored object that is not a CardObject is
     * returned unchanged, and a missing id is ignored.
     */
    public void onCardRead(Iterable<Long> cardIds) {
        objectStore.runTransactionOnExecutor(() -> {
            for (long cardId: cardIds) {
                try {
                    objectStore.modifyObject(cardId, given -> {
                        StoredObject object = given;
                        if (object instanceof CardObject) {
                            CardObject cardObject = (CardObject)object;
                            CardObject.Builder builder = new CardObject.Builder();
                            builder.reset(cardObject);
                            builder.unread = false;
                            object = builder.createObject();
                        }

                        return object;
                    });
                } catch (ObjectNotFoundException ignored) { }
            }

            return null;
        }, "On card read");
    }

    /**
     * If the user doesn't have enough storage for all their media, triggers
     * the buy storage info card; otherwise dismisses it.
     */
    public void updateBuyStorageCard(BuyStorageInfo storageInfo) {
        // Saved under setting 1091 before the card is considered.
        long spaceNeededAtSuggestionTime = storageInfo.requiredSpace;

        // Free space is maxSpace minus usedSpace, so this is required space minus free space.
        // Example: required 30, max 100, used 80 gives free 20 and missing 10, so the card path
        // runs. Required 15 gives -5, so the dismiss path runs.
        long missingSpace = storageInfo.requiredSpace -
                storageInfo.maxSpace +
                storageInfo.usedSpace;

        if (missingSpace > 0) {
            // If the card is already triggered, the chain yields true and 1420 is rewritten with
            // requiredSpace. If it is not triggered and 1420 is nonzero, the chain yields false
            // and nothing is shown. Otherwise it triggers 118 and stores 1420. Once the card is
            // gone while 1420 is still nonzero, it is not shown again until the dismiss branch
            // resets 1420.
            settingsService.storeSetting(1091L, spaceNeededAtSuggestionTime)
                    .thenAsync(unused -> isTriggered(118))
                    .thenAsync(isTriggered -> {
                        if (isTriggered) {
                            return AsyncResult.of(true);
                        }

                        long oldRefusedSpace = stateStore.getState().settings.getSettingAsLong(1420L, 0L);
                        if (0 != oldRefusedSpace) {
                            return AsyncResult.of(false);
                        }

                        return trigger(118).then(unused -> true);
                    }).thenAsync(triggeredNow -> {
                        if ((Boolean) triggeredNow) {
                            return settingsService.storeSetting(1420L, storageInfo.requiredSpace);
                        } else {
                            return AsyncResult.of(null);
                        }
                    })
                    .logException("Error triggering buy storage info card");
            // Logged as soon as the chain starts, before any step has finished.
            Logger.debug("Triggering buy storage info card");
        } else {
            // The isTriggered result is not used. The dismiss and the reset of 1420 to 0 both run
            // whether or not the card exists, and dismissing a missing card is ignored.
            isTriggered(118)
                    .then(isTriggered -> {
                        dismissCardObject(5012L);
                        settingsService.storeSetting(1420L, 0L);
                        return null;
                    })
                    .logException("Error dismissing buy storage card");
        }
    }

    /**
     * Loads all type-20 sections and type-21 backend cards and sends them in one Initialize
     * action. Unlike the card load in initState, a failed load here is not caught.
     */
    private void initBackendCardSections() {
        long[] backendCardSectionIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(20);
        SparseArray<CardSectionObject> cardSections = StateUtil.loadObjectMap(objectStore, backendCardSectionIdArray, false);

        long[] backendCardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(21);
        SparseArray<BackendCardObject> backendCardObjects = StateUtil.loadObjectMap(objectStore, backendCardIdArray, false);

        stateStore.dispatch(new CardSectionState.Actions.Initialize(cardSections, backendCardObjects));
    }

    /**
     * Deletes all sections and then all backend cards in one transaction, using ids read inside
     * that transaction. Failures are only logged.
     */
    public void clearBackendCardSections() {
        Logger.debug("Clearing backend card sections");
        objectStore.runTransactionOnExecutor(() -> {
            long[] backendCardSectionIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(20);
            for (long id : backendCardSectionIdArray) {
                objectStore.deleteObject(id);
            }
            long[] backendCardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(21);
            for (long id : backendCardIdArray) {
                objectStore.deleteObject(id);
            }
            return null;
        }, "Clearing backend card sections").logException("Error clearing backend card sections");
    }

    // Skipped (resolving to true) when called again within two seconds of the last fetch
    public AsyncResult updateBackendCardSections() {
        if (TimeUtil.currentTimeSeconds() - lastUpdateBackendCardTime < 2.0) {
            return AsyncResult.of(true);
        }
        Logger.debug("AInstants time since last fetch: " + (TimeUtil.currentTimeSeconds() - lastUpdateBackendCardTime));
        // The timestamp is set before the fetch, so a failed fetch also holds off retries for 2
        // seconds.
        lastUpdateBackendCardTime = TimeUtil.currentTimeSeconds();

        // The new token is read by the prefetch stage when that stage runs, so if a newer call has
        // started by then, that stage uses the newer token.
        if (prefetchCt != null) {
            prefetchCt.cancel();
        }
        prefetchCt = new CancellationToken();

        // One client serves both the section fetch and getServiceInfo, so both come from the same
        // account client.
        ApiClient client = apiClientFactory.createAccountApiClient();
        // The network call runs on the thread pool, and the reconciliation runs in an object-store
        // transaction. A null section list yields a null result, so nothing is prefetched.
        return AsyncResult.onExecutor(threadPoolExecutor, () -> client.getCardSections())
                .thenAsync(sectionList -> {
                    return objectStore.runTransactionOnExecutor(() -> handleBackendCardSectionsResult(sectionList, client.getServiceInfo()), "Updating backend card sections");
                })
            .then(sectionsAndCards -> {
                Logger.debug("cardSectionsAndCards: " + sectionsAndCards);
                List<ImageFetcher.ImageKey> keys = new ArrayList<>();
                if (sectionsAndCards != null) {
                    for (BackendCardObject card : sectionsAndCards.cards.values()) {
                        if (!Strings.isNullOrEmpty(card.imageUrl)) {
                            try {
                                // An image URL that fails to parse is logged and skipped; the
                                // other cards still get keys.
                                URL url = new URL(card.imageUrl);
                                keys.add(new ImageFetcher.ImageKey(card.id, url, 0));
                            } catch (MalformedURLException e) {
                                Logger.exception(e, "Malformed URL found in backend card config: " + card.imageUrl);
                            }
                        }

                        // If action url is for collections, pre-fetch it
                        if (card.actionUrl != null && card.actionUrl.contains("capture-app://collections") && !card.seen) {
                            try {
                                // [\s\S]+ matches any character, including line breaks, so group 1
                                // is everything after the first "url=" to the end of the action
                                // URL. That text is URL-decoded before it is fetched. Only cards
                                // not yet seen are prefetched.
                                final Pattern pattern = Pattern.compile("url=([\\s\\S]+)");
                                final Matcher matcher = pattern.matcher(card.actionUrl);
                                if (matcher.find()) {
                                    String encodedUrl = matcher.group(1);
                                    URL url = new URL(URLDecoder.decode(encodedUrl, "UTF-8"));
                                    collectionService.fetchAndLoadIntoState(url);
                                }
                            } catch (MalformedURLException e) {
                                Logger.exception(e, "Malformed URL found in backend card config: " + card.actionUrl);
                            }
                        }
                    }
                }

                // May be empty, in which case the prefetch is given an empty key list.
                return keys;
            })
            .thenAsync(keys -> thumbPreCacheService.prefetchIfPossible(keys, prefetchCt))
            .then(v -> true);
    }

    /**
     * Runs inside the transaction. A stored section is kept only if it matches a server section at
     * the same index as its sortOrder; otherwise the server section is added again. Stored
     * sections that are not kept are deleted. Example: stored A(0), B(1) and server order B, A
     * means both miss, so both old objects are deleted and two new ones are inserted.
     */
    private CardSectionsAndCards handleBackendCardSectionsResult(List<BackendCard.Section> sections, ServiceInfo serviceInfo) {
        // Returning null leaves all stored sections and cards untouched.
        if (sections == null) {
            return null;
        }

        // Only sections under parent 1 are compared. The card pass below loads every type-21
        // object, whatever its parent.
        long[] cardSectionIdArray = objectStore.getDatabase().selectObjectsOfTypeUnderParent(20, 1);
        SparseArray<CardSectionObject> storedCardSections = StateUtil.loadObjectMap(objectStore, cardSectionIdArray, false);
        List<BackendCard.Section> newSections = new ArrayList<>();
        HashSet<Long> allExistingIds = new HashSet<>();
        for (int id : storedCardSections.keys()) {
            allExistingIds.add((long) id);
        }

        for (int i = 0; i < sections.size(); i++) {
            BackendCard.Section section = sections.get(i);
            CardSectionObject storedSection = getStoredCardSection(storedCardSections, section);
            if (storedSection == null || storedSection.sortOrder != i) {
                // Section is new/reordered
                newSections.add(section);
            } else {
                // Section is unaffected
                allExistingIds.remove(storedSection.id);
            }
        }

        // With no deletions and no additions, the stored map is reused as it is.
        SparseArray<CardSectionObject> resultSections = storedCardSections;
        if (allExistingIds.size() == 0 && newSections.size() == 0) {
            Logger.debug("No card section changes");
        } else {
            // Edits go into a new map, which is frozen before it is returned.
            SparseArray<CardSectionObject> copiedSections = new SparseArray<>();
            copiedSections.putAll(storedCardSections);
            for (long sectionId : allExistingIds) {
                objectStore.deleteObject(sectionId);
                copiedSections.remove(sectionId);
            }
            for (BackendCard.Section newSection : newSections) {
                // indexOf compares with equals, so two equal sections in the list both get the
                // first one's index as their sort order.
                CardSectionObject cardSectionObject = CardSectionObject.addCardSectionObject(objectStore, newSection, sections.indexOf(newSection));
                copiedSections.put(cardSectionObject.id, cardSectionObject);
            }
            copiedSections.freeze();
            resultSections = copiedSections;
        }

        // Cards are reconciled against the resulting sections, so cards of newly added sections
        // find their parent.
        return handleBackendCardResult(sections, resultSections, serviceInfo);
    }

    /**
     * A server card is matched to a stored card only within the same section. A match is updated;
     * anything else is added under that section's id. Stored cards left unmatched are deleted,
     * including every card under a section that was recreated above, because their parent id no
     * longer matches.
     */
    private CardSectionsAndCards handleBackendCardResult(List<BackendCard.Section> sections, SparseArray<CardSectionObject> cardSections, ServiceInfo serviceInfo) {
        long[] backendCardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(21);
        SparseArray<BackendCardObject> storedBackendCards = StateUtil.loadObjectMap(objectStore, backendCardIdArray, false);
        List<Pair<Long, BackendCard>> newCards = new ArrayList<>();
        List<Pair<Long, BackendCard>> updateCards = new ArrayList<>();
        HashSet<Long> allExistingIds = new HashSet<>();
        for (int id : storedBackendCards.keys()) {
            allExistingIds.add((long) id);
        }

        for (BackendCard.Section newSection : sections) {
            CardSectionObject section = getStoredCardSection(cardSections, newSection);

            // If this happens, the section's cards are skipped, and their stored copies are
            // deleted as leftovers.
            if (section == null) {
                Logger.warning("Didn't find stored card section for card section result when handling results. This is strange, since it should've been added previously in the handling.");
                continue;
            }

            for (BackendCard newCard : newSection.cards) {
                BackendCardObject currentObject = getStoredCardObject(storedBackendCards, section, newCard);
                if (currentObject == null) {
                    newCards.add(new Pair<>(section.id, newCard));
                } else {
                    allExistingIds.remove(currentObject.id);
                    updateCards.add(new Pair<>(currentObject.id, newCard));
                }
            }
        }

        // Deletions happen before the early return, so they persist even when nothing is added or
        // updated.
        for (long existingId : allExistingIds) {
            objectStore.deleteObject(existingId);
        }

        // Reached only when the matched server sections carry no cards at all.
        if (newCards.isEmpty() && updateCards.isEmpty()) {
            Logger.debug("No card changes");
            return new CardSectionsAndCards(cardSections, storedBackendCards);
        }

        if (!newCards.isEmpty()) {
            // Not awaited; this runs separately from the transaction. Setting 1504 defaults to 0,
            // so before it is ever set the 43200-second (12-hour) test is true. A new, unseen
            // instants card then resets the instantsUnseenCardsViewed app setting to false.
            settingsService.getSettingAsDouble(1504L, 0D)
                .then(unseenCardsViewed -> {
                    boolean hasRecentlyViewedInstantsCarousel = (TimeUtil.currentTimeSeconds() - unseenCardsViewed) > 43200.0;
                    boolean hasNewInstantsCards = newCards.stream().filter(t ->
                            DefaultApiClient.isInstantsCard(t.second) && !t.second.seen
                    ).toArray().length > 0;
                    if (hasRecentlyViewedInstantsCarousel && hasNewInstantsCards) {
                        appSettingsService.edit().setBoolean("instantsUnseenCardsViewed", false).apply();
                    }

                    return null;
                })
                .logException("error handling INSTANTS_UNSEEN_CARDS_VIEWED");
        }

        // Holds only new and updated cards, so it reflects exactly the cards the server just
        // returned.
        SparseArray<BackendCardObject> afterBackendCards = new SparseArray<>();
        boolean isNewInstantsCard = false;
        boolean isNewCollectionCard = false;
        for (Pair<Long, BackendCard> cardWithSectionId : newCards) {
            BackendCardObject card = BackendCardObject.addBackendCardObject(objectStore, cardWithSectionId.second, cardWithSectionId.first, serviceInfo);
            afterBackendCards.put(card.id, card);
            // Set for any new instants card, whether or not it has been seen.
            if (DefaultApiClient.isInstantsCard(cardWithSectionId.second)) {
                isNewInstantsCard = true;
            }
            if (DefaultApiClient.isCollectionCard(cardWithSectionId.second)) {
                isNewCollectionCard = true;
                // Also fires for updated collection cards below, so each refresh reports every
                // collection card once.
                analytics.collectionAvailable();
            }
        }

        for (Pair<Long, BackendCard> cardWithId : updateCards) {
            BackendCardObject card = BackendCardObject.updateFromApi(objectStore, cardWithId.first, cardWithId.second, serviceInfo);
            afterBackendCards.put(card.id, card);
            if (DefaultApiClient.isCollectionCard(cardWithId.second)) {
                analytics.collectionAvailable();
            }
        }

        afterBackendCards.freeze();

        if (isNewInstantsCard) {
            // These timestamp writes are not awaited; a failure is only logged.
            settingsService.storeSetting(1490L, TimeUtil.currentTimeInSecondsAsLong())
                .logException("Failed to store LAST_UNSEEN_INSTANT");
            analytics.instantsNewUnseen();
        }

        if (isNewCollectionCard) {
            settingsService.storeSetting(1550L, TimeUtil.currentTimeInSecondsAsLong())
                .logException("Failed to store LAST_UNSEEN_COLLECTIONS");
            analytics.collectionUnseenAvailable();
        }

        return new CardSectionsAndCards(cardSections, afterBackendCards);
    }

    /**
     * A linear scan in which the first matching stored section wins; null means there is no match.
     */
    private static CardSectionObject getStoredCardSection(SparseArray<CardSectionObject> storedCardSections, BackendCard.Section section) {
        for (CardSectionObject existingSection : storedCardSections.values()) {
            if (existingSection.correspondsToApiObject(section)) {
                return existingSection;
            }
        }
        return null;
    }

    /**
     * The same server card stored under a different section is not matched.
     */
    private static BackendCardObject getStoredCardObject(SparseArray<BackendCardObject> storedBackendCards, CardSectionObject section, BackendCard newCard) {
        for (BackendCardObject existingCard : storedBackendCards.values()) {
            if (existingCard.parent == section.id && existingCard.correspondsToApiObject(newCard)) {
                return existingCard;
            }
        }
        return null;
    }

    public void updateBackendCardSeen(URL urlToMarkCardSeen) {
        // The transaction result is dropped, so callers are not told whether any card was marked.
        objectStore.runTransactionOnExecutor(() -> markBackendCardWithActionUrlAsSeen(urlToMarkCardSeen.toString()), "Marking backend card with url as seen");
    }

    /**
     * Reads the "url" parameter of each card's action URL and compares it exactly with the given
     * URL. Only the first match is stamped with withLastSeenNow and reinserted, so other cards
     * with the same URL stay unchanged. Returns null as the transaction's Void result.
     */
    private Void markBackendCardWithActionUrlAsSeen(String bareUrl) {
        long[] backendCardIdArray = objectStore.getDatabase().selectIdsForObjectsOfType(21);
        SparseArray<BackendCardObject> storedBackendCards = StateUtil.loadObjectMap(objectStore, backendCardIdArray, false);
        for (BackendCardObject card : storedBackendCards.values()) {
            String cardUrl = card.actionUrl;
            if (cardUrl == null || cardUrl.isEmpty()) {
                continue;
            }

            UrlBuilder cardUrlBuilder = new UrlBuilder().init(card.actionUrl);
            String affectedUrl = cardUrlBuilder.get("url");
            if (affectedUrl != null && !affectedUrl.isEmpty() && bareUrl.equals(affectedUrl)) {
                BackendCardObject changedCard = card.withLastSeenNow();
                objectStore.insertObject(changedCard);
                break;
            }
        }

        return null;
    }

    /**
     * Carries the reconciled sections and cards from the transaction to the prefetch stage and to
     * the debug log.
     */
    static class CardSectionsAndCards {
        final SparseArray<CardSectionObject> sections;
        final SparseArray<BackendCardObject> cards;
        CardSectionsAndCards(SparseArray<CardSectionObject> storedCardSections, SparseArray<BackendCardObject> newCardObjects) {
            this.sections = storedCardSections;
            this.cards = newCardObjects;
        }

        @Override
        public String toString() {
            // Renders each section followed by its cards in brackets, joined by ", ", for example
            // "S1[C1, C2], S2[]".
            return Joiner.on(", ").join(sectionStrings());
        }

        private List<String> sectionStrings() {
            List<String> sectionStrings = new ArrayList<>();
            for (CardSectionObject section : this.sections.values()) {
                sectionStrings.add(sectionString(section));
            }
            return sectionStrings;
        }

        /**
         * Scans all cards for each section. A card whose parent is not among the sections never
         * appears in the output.
         */
        private String sectionString(CardSectionObject section) {
            List<String> cardStrings = new ArrayList<>();
            for (BackendCardObject card : this.cards.values()) {
                if (card.parent == section.id) {
                    cardStrings.add(card.toString());
                }
            }
            return section.toString() + "[" + Joiner.on(", ").join(cardStrings) + "]";
        }
    }

}
