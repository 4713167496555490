/*
 * Turns shared app state into card entries, one SparseArray of CardEntry per kind of card, with
 * each result held in a static Selector built from the MappingSelector family. Most selectors pull
 * one bucket of grouped CardObject lists out of AggregateCardSelector.aggregateCardSelector
 * through a SparseArrayValueSelector, which takes a numeric bucket key and defaults to an empty
 * SparseArray. They combine that bucket with settings, device, album, collection or download state
 * and pass each list to a CardEntryFactory or DownloadCardEntryFactory method. Many of them return
 * an empty array when the user is read-only. Remote cards and service messages are built from
 * their own state slices instead, leaving out anything pending an undoable delete. Single-card
 * kinds share trivialMapImpl, which looks up one fixed card id and emits at most one entry.
 */
package capture.lib.state.derived.cards;

import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.MappingSelector6;
import capture.lib.redux.Selector;
import capture.lib.redux.SparseArrayValueSelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.CardState;
import capture.lib.state.CollectionState;
import capture.lib.state.DeviceState;
import capture.lib.state.OnceOnlyRemoteCardManager;
import capture.lib.state.RemoteCard;
import capture.lib.state.RemoteCardState;
import capture.lib.state.SettingsState;
import capture.lib.state.TimeState;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds only static final selectors and one static helper, so all of its state is fixed once the
 * class is initialized.
 */
class CardListTypeSelectors {
    /**
     * Sorts remote cards for remoteCardEntrySelector. The order matters there, because when two
     * once-only cards share an identifier, the card that sorts first is the one shown.
     */
    static final Ordering<RemoteCard> REMOTE_CARD_ORDERING = new Ordering<RemoteCard>() {
        @Override
        public int compare(RemoteCard px, RemoteCard py) {
            // A non-null answer from nullCompare settles the order straight away. Only a null
            // answer lets the comparison go on to the field reads below, which dereference both
            // cards.
            Integer nullCompare = MiscUtil.nullCompare(px, py);
            if (nullCompare != null) return nullCompare;

            // A non-zero answer from nullCompare on the delivery times decides the order. A zero
            // or null answer falls through to the equality check that follows.
            Integer cp = MiscUtil.nullCompare(px.deliveryTime, py.deliveryTime);
            if (cp != null && cp != 0) return cp;
            // Delivery times that are still unequal at this point are ordered numerically with
            // Double.compare.
            if (!Objects.equals(px.deliveryTime, py.deliveryTime)) {
                return Double.compare(px.deliveryTime, py.deliveryTime);
            }

            // Cards with equal delivery times are ordered by hashCode as a final tiebreak. Cards
            // whose hash codes also match compare as equal, and immutableSortedCopy keeps their
            // input order because its sort is stable.
            return Integer.compare(px.hashCode(), py.hashCode());
        }
    };
    /**
     * Builds an entry for each visible remote card. Its inputs are the cards by key, the ids
     * pending undoable delete, the set of read identifiers, and the stored once-only map, which
     * defaults to an empty HashMap when the setting is absent. Entries are keyed by their own
     * CardEntry id, not by the remote card key.
     */
    static final Selector remoteCardEntrySelector = MappingSelector.map(RemoteCardState.remoteCardsByKeySelector,
            UndoState.undoableRemoteCardDeletesSelector,
            SettingsState.appSettingStringSet("readRemoteCardIdentifiers"),
            SettingsState.appSetting("onceOnlyRemoteCardIdentifiersAndDismissedFlags", new HashMap<>()),
            (remoteCardsByKey, undoableRemoteCardDeletes, readRemoteCardIdentifiers, onceOnlyIds) -> {
                SparseArray.Builder<CardEntry> builder = SparseArray.builder();
                // The manager wraps the stored once-only map and is asked about each once-only
                // identifier through isDismissed.
                OnceOnlyRemoteCardManager manager = new OnceOnlyRemoteCardManager(onceOnlyIds);
                // Collects the once-only identifiers already emitted in this pass. With cards A
                // and B both carrying identifier X, A (which sorts first) is added and B is
                // skipped.
                HashSet<String> onceOnlyRemoteIds = new HashSet<>();
                for (RemoteCard remoteCard : REMOTE_CARD_ORDERING.immutableSortedCopy(remoteCardsByKey.values())) {
                    // A card whose remoteId is in the undoable-delete set gets no entry, whatever
                    // its once-only or read status.
                    if (undoableRemoteCardDeletes.contains(remoteCard.remoteId)) {
                        continue;
                    }
                    if (remoteCard.onceOnly) {
                        String remoteOnceOnlyIdentifier = remoteCard.getOnceOnlyIdentifier();

                        // A once-only card is dropped if its identifier was already used earlier
                        // in this pass or has been recorded as dismissed. Otherwise its identifier
                        // is recorded so that later duplicates are dropped.
                        if (onceOnlyRemoteIds.contains(remoteOnceOnlyIdentifier) || manager.isDismissed(remoteOnceOnlyIdentifier)) {
                            continue;
                        }
                        onceOnlyRemoteIds.add(remoteCard.getOnceOnlyIdentifier());
                    }

                    // The read flag comes from matching the card's readIdentifier against the
                    // stored string set. An absent identifier means the card is built as unread.
                    boolean alreadyRead = readRemoteCardIdentifiers.contains(remoteCard.readIdentifier());
                    CardEntry cardEntry = CardEntryFactory.createRemoteCardEntry(remoteCard, alreadyRead);

                    builder.put(cardEntry.getId(), cardEntry);
                }
                return builder.build();
            });
    /**
     * Builds entries for service messages that are cards, are not pending an undoable delete, and
     * have already reached their delivery time.
     */
    static final Selector serviceMessageCardEntrySelector = MappingSelector.map(
            RemoteCardState.serviceMessagesByIdSelector,
            UndoState.undoableObjectDeletesSelector,
            TimeState.minuteSelector,
            (ServiceMessagesById, undoableObjectDeletes, minuteSelector) -> {
                SparseArray.Builder<CardEntry> builder = SparseArray.builder();
                for (ServiceMessageObject serviceMessage : ServiceMessagesById.values()) {
                    // The message id is checked against the undoable-delete set before anything
                    // else about the message is read.
                    if (undoableObjectDeletes.contains(serviceMessage.id)) {
                        continue;
                    }
                    if (!serviceMessage.isCard()) {
                        continue;
                    }
                    // Messages are held back while their delivery_time is later than the current
                    // minute value. For example, delivery_time 1000 is hidden at minute 999 and
                    // shown from minute 1000. A message with no delivery_time reads as 0 and
                    // passes as soon as the minute value is at least 0.
                    if (serviceMessage.optionsWrapper.getDouble("delivery_time", 0) > minuteSelector) {
                        continue;
                    }
                    CardEntry.Builder cardBuilder = CardEntry.Builder.serviceMessage(serviceMessage);
                    // The builder factory can return null. Such messages produce no entry rather
                    // than an empty card.
                    if (cardBuilder != null) {
                        CardEntry cardEntry = cardBuilder.build();
                        builder.put(cardEntry.getId(), cardEntry);
                    }
                }
                return builder.build();
            });
    /**
     * Reads bucket 108 of the aggregate cards and turns every key in it into an upload-failure
     * entry under the same key, unless the user is read-only.
     */
    static final Selector uploadFailureCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    108, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> uploadFailureFiles) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            // For read-only users the result is empty, whatever the bucket holds.
            if (isReadOnlyUser) return builder.build();

            // Every key present in the bucket becomes an entry, so several failure groups give
            // several cards.
            for (long uploadFailureCardId : uploadFailureFiles.keySet()) {
                List<CardObject> failureFiles = uploadFailureFiles.get(uploadFailureCardId);
                builder.put(uploadFailureCardId, CardEntryFactory.createUploadFailureCardEntry(failureFiles));
            }
                return builder.build();
        }
    };
    // Download stuff
    static final Selector finishDownloadWithErrorCardEntrySelector = new MappingSelector3<SparseArray<List<CardObject>>,
            Integer, Integer, SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    506, SparseArray.of())
            , TimelineState.failedDownloadFileIdsSizeSelector,
            SettingSelector.setting(1450L, 0)) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> downloadCardObjects, Integer failedDownloadSize,
                                             Integer downloadedFileCount) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            for (long downloadId : downloadCardObjects.keySet()) {
                List<CardObject> files = downloadCardObjects.get(downloadId);
                builder.put(downloadId,
                        DownloadCardEntryFactory.downloadFinishWithError(files, failedDownloadSize,downloadedFileCount));
            }
            return builder.build();
        }
    };

    /**
     * Reads bucket 504 and builds a finished-download entry for each key from settings 1440 and
     * 1450, both defaulting to 0.
     */
    static final Selector finishDownloadCardEntrySelector = new MappingSelector3<SparseArray<List<CardObject>>,
            Integer, Integer, SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    504, SparseArray.of())
            , SettingSelector.setting(1440L, 0),
            SettingSelector.setting(1450L, 0)) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> downloadCardObjects,
                                             Integer joinedFilesCount, Integer downloadFileCount) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            // A download count of 0 from setting 1450 yields no cards, even when the bucket has
            // keys.
            if (downloadFileCount == 0) {
                return SparseArray.of();
            }
            for (long downloadId : downloadCardObjects.keySet()) {
                List<CardObject> files = downloadCardObjects.get(downloadId);
                builder.put(downloadId, DownloadCardEntryFactory.downloadFinishedCard(files, joinedFilesCount, downloadFileCount));
            }
            return builder.build();
        }
    };

    /**
     * Reads bucket 502 and emits a progress entry under each key. The entry is built from the file
     * count still to download and the overall progress value.
     */
    static final Selector progressDownloadCardEntrySelector = new MappingSelector4<SparseArray<List<CardObject>>,
            Integer, Integer, Double, SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    502, SparseArray.of())
            , TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector,
            DownloadCardSelector.masterAndNonGroupedFilesToDownloadCountSelector,
            DownloadCardSelector.progressSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> downloadCardObjects,
                                             Integer joinedFilesCount, Integer downloadFileCount, Double progress) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            // The result is empty only when both counts are 0. For example, joined 0 and download
            // 3 still yields cards. The joined count is used only for this check.
            if (joinedFilesCount.intValue() == 0 && downloadFileCount.intValue() == 0) {
                return builder.build();
            }
            for (long downloadId : downloadCardObjects.keySet()) {
                // The entry is built from the shared count and progress, not from the key's
                // CardObject list, so every key gets an equivalent progress card.
                CardEntry cardEntry = DownloadCardEntryFactory.downloadProgressCard(downloadFileCount, progress).build();
                builder.put(downloadId, cardEntry);
            }
            return builder.build();
        }
    };
    // end of download stuff.
    static final Selector uploadOldCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    110, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> uploadOldFiles) {
            if (isReadOnlyUser) return SparseArray.of();

            // Keys other than 5004 in the bucket are ignored.
            List<CardObject> oldFiles = uploadOldFiles.get(5004L);
            // A missing or empty list under 5004 gives an empty result, the same rule that
            // trivialMapImpl applies.
            if (oldFiles != null && oldFiles.size() != 0) {
                return SparseArray.of(5004L, CardEntryFactory.createUploadOldCardEntry(oldFiles));
            }
            return SparseArray.of();
        }
    };
    // Album stuff
    static final Selector albumCommentCardEntrySelector = new MappingSelector3<SparseArray<List<CardObject>>,
            SparseArray<UserObject>, SparseArray<String>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    304, SparseArray.of()),
            AlbumsState.allUsersSelector,
            CardState.cardCommentTextByIdSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> collapsedCardsById,
                                             SparseArray<UserObject> usersById,
                                             SparseArray<String> commentTextById) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            for (long cardId : collapsedCardsById.keySet()) {
                List<CardObject> fileObjects = collapsedCardsById.get(cardId);
                builder.put(cardId, CardEntryFactory.createAlbumCommentCardEntry(
                        fileObjects, usersById, commentTextById));
            }
            return builder.build();
        }
    };
    /**
     * Supplies the current time to the joined, love and photos-added album selectors below. It
     * passes the real time only while the app is in the foreground.
     */
    private final static Selector userVisibleTimeSelector =
            new MappingSelector2<Double, Boolean, Double>(
                    TimeState.timeSelector,
                    DeviceState.isAppInForegroundSelector) {
                @Override
                public Double map(Double time, Boolean isForegrounded) {
                    if (isForegrounded) {
                        return time;
                    } else {
                        // Time reads as zero while the app is in the background.
                        return 0.0;
                    }
                }
            };
    /**
     * Reads bucket 302 and builds a users-joined-album entry per key. It adds the albums, the
     * users, the valid album cover ids and the foreground-only time from userVisibleTimeSelector.
     */
    static final Selector albumJoinedCardEntrySelector = new MappingSelector5<SparseArray<List<CardObject>>,
            SparseArray<UserObject>,
            SparseArray<AlbumObject>,
            SparseArray<Long>,
            Double,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    302, SparseArray.of()),
            AlbumsState.allUsersSelector,
            AlbumsState.albumsSelector,
            AlbumListSelectors.validAlbumCoverIdsSelector, userVisibleTimeSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> joinedAlbums,
                                             SparseArray<UserObject> usersById,
                                             SparseArray<AlbumObject> albums,
                                             SparseArray<Long> albumCovers,
                                             Double currentTime) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            // Each key of the bucket becomes the key of its entry. The album, user and cover maps
            // are passed whole, so lookups inside them happen in the factory.
            for (long joinedAlbumId : joinedAlbums.keySet()) {
                List<CardObject> fileObjects = joinedAlbums.get(joinedAlbumId);
                builder.put(joinedAlbumId, CardEntryFactory.createUsersJoinedAlbumCardEntry(
                        fileObjects, albums, usersById, albumCovers, currentTime));
            }
            return builder.build();
        }
    };
    /**
     * Reads bucket 308 and builds an album-love entry per key with all users and the
     * foreground-only time.
     */
    static final Selector albumLoveCardEntrySelector = new MappingSelector3<SparseArray<List<CardObject>>,
            SparseArray<UserObject>, Double,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    308, SparseArray.of()),
            AlbumsState.allUsersSelector,
            userVisibleTimeSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> collapsedCardsById,
                                             SparseArray<UserObject> usersById,
                                             Double currentTime) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            for (long cardId : collapsedCardsById.keySet()) {
                List<CardObject> fileObjects = collapsedCardsById.get(cardId);
                builder.put(cardId, CardEntryFactory.createAlbumLoveCardEntry(
                        fileObjects, usersById, currentTime));
            }
            return builder.build();
        }
    };
    /**
     * Reads bucket 306 and builds a photos-added-to-album entry per key with users, albums and the
     * foreground-only time.
     */
    static final Selector albumPhotosAddedCardEntrySelector = new MappingSelector4<SparseArray<List<CardObject>>,
            SparseArray<UserObject>, SparseArray<AlbumObject>, Double,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    306, SparseArray.of()),
            AlbumsState.allUsersSelector,
            AlbumsState.albumsSelector,
            userVisibleTimeSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> newAlbumPhotos,
                                             SparseArray<UserObject> usersById,
                                             SparseArray<AlbumObject> albumsById,
                                             Double currentTime) {
            SparseArray.Builder<CardEntry> builder = SparseArray.builder();
            for (long albumId : newAlbumPhotos.keySet()) {
                List<CardObject> fileObjects = newAlbumPhotos.get(albumId);
                builder.put(albumId, CardEntryFactory.createPhotosAddedToAlbumCardEntry(
                        fileObjects, usersById, albumsById, currentTime));
            }
            return builder.build();
        }
    };
    // end of Album stuff
    static final Selector iCloudIssueCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    113, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> iCloudIssue) {
            if (isReadOnlyUser) return SparseArray.of();
            return trivialMapImpl(iCloudIssue, 5007L,
                    CardEntryFactory::createIcloudIssueCardEntry);
        }
    };

    /**
     * Reads bucket 114 and emits at most one background-uploading entry, under card id 5008.
     */
    static final Selector backgroundUploadingCardEntrySelector = new MappingSelector4<Boolean, Boolean, String, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            DeviceState.isiOSBelow26_1Selector,
            DeviceState.platformSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    114, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, Boolean isiOSBelow26_point_1,
                                             String platform, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            // On platform "iOS" the card shows only below 26.1. For example, iOS with
            // isiOSBelow26_1 false yields nothing. On any other platform string, only the
            // read-only flag decides.
            if (platform.equals("iOS") && !isiOSBelow26_point_1) {
                cardEnabled = false;
            }
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5008L,
                    CardEntryFactory::createBackgroundUploadingCardEntry);
        }
    };
    /**
     * Reads bucket 120 and emits at most one entry, under card id 5019, with the same read-only
     * and iOS version gate as the background-uploading card.
     */
    static final Selector celebrateLocationBasedUploadingCardEntrySelector = MappingSelector.map(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    120, SparseArray.of()),
            SettingSelector.setting(1116L, false),
            SettingsState.isReadOnlyUserSelector,
            DeviceState.isiOSBelow26_1Selector,
            DeviceState.platformSelector,
            (objects, showLocationBackup, isReadOnlyUser, isiOSBelow26_point_1, platform) -> {

                boolean cardEnabled = !isReadOnlyUser;
                if (platform.equals("iOS") && !isiOSBelow26_point_1) {
                    cardEnabled = false;
                }
                if (!cardEnabled) {
                    return SparseArray.of();
                }
                // Setting 1116 (default false) does not gate the card. It is only passed into the
                // factory along with the list.
                return trivialMapImpl(objects, 5019L,
                        (given) -> CardEntryFactory.createCelebrateLocationBasedUploadingCardEntry(given, showLocationBackup));
            });
    /**
     * Reads bucket 123 and emits at most one entry, under card id 5022, for users who are not
     * read-only.
     */
    static final Selector celebratePhotosPermissionsCardEntrySelector = MappingSelector.map(new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    123, SparseArray.of()),
            SettingsState.isReadOnlyUserSelector,
            (objects, isReadOnlyUser) -> {
                boolean cardEnabled = !isReadOnlyUser;
                if (!cardEnabled) {
                    return SparseArray.of();
                }
                return trivialMapImpl(objects, 5022L,
                        CardEntryFactory::createCelebratePhotosPermissionsCardEntry);
            });
    /**
     * Reads bucket 116 and emits at most one entry, under card id 5010. There is no read-only
     * gate, so read-only users can see it too.
     */
    static final Selector androidBatteryOptimizationCardEntrySelector = new MappingSelector<SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    116, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> objects) {
            return trivialMapImpl(objects, 5010L,
                    CardEntryFactory::createAndroidBatteryOptimizationCardEntry);
        }
    };
    /**
     * Reads bucket 124 and emits at most one entry, under card id 5024, for users who are not
     * read-only.
     */
    static final Selector androidUnusedAppRestrictionCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    124, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5024L,
                    CardEntryFactory::createAndroidUnusedAppRestrictionCardEntry);
        }
    };
    /**
     * Reads bucket 118 and builds a buy-storage entry per key, adding a timestamp derived from
     * settings 1080, 1090 and 1091, each defaulting to 0. There is no read-only gate.
     */
    static final Selector buyStorageCardEntrySelector = MappingSelector.map(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector, 118, SparseArray.of()),
            SettingSelector.setting(1080L, 0L),
            SettingSelector.setting(1090L, 0L),
            SettingSelector.setting(1091L, 0L),
            (objects, lastBuyNotification, buyNotificationAskedDuration, buyNotificationNewAskedDuration) -> {
                SparseArray.Builder<CardEntry> builder = SparseArray.builder();
                for (long buyStorageCardId : objects.keySet()) {
                    List<CardObject> fileObjects = objects.get(buyStorageCardId);
                    // The timestamp is computed as 1091 minus 1080 plus 1090. For example, 500 −
                    // 200 + 300 gives 600. It depends only on settings, so every key gets the same
                    // value.
                    long originalTimestamp = buyNotificationNewAskedDuration - lastBuyNotification + buyNotificationAskedDuration;
                    CardEntry buyStorageCardEntry = CardEntryFactory.createBuyStorageCardEntry(fileObjects, originalTimestamp);
                    builder.put(buyStorageCardId, buyStorageCardEntry);
                }
                return builder.build();
            });
    /**
     * Reads bucket 410 and emits at most one entry, under card id 5016, for users who are not
     * read-only.
     */
    static final Selector uploadTipCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    410, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5016L,
                    CardEntryFactory::createUploadTipCardEntry);
        }
    };
    /**
     * Reads bucket 119 and emits at most one entry, under card id 5017, for users who are not
     * read-only.
     */
    static final Selector optimizeUploadSpeedCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    119, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5017L,
                    CardEntryFactory::createOptimizeUploadSpeedCardEntry);
        }
    };
    /**
     * Reads bucket 121 and emits at most one entry, under card id 5020, with no read-only gate.
     */
    static final Selector firstFavoritedPhotoCardEntrySelector = new MappingSelector<SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    121, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> objects) {
            return trivialMapImpl(objects, 5020L,
                    CardEntryFactory::createFirstFavoritedPhotoCardEntry);
        }
    };
    /**
     * Reads bucket 122 and emits at most one entry, under card id 5021, for users who are not
     * read-only.
     */
    static final Selector importFavoritedPhotoCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    122, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5021L,
                    CardEntryFactory::createEnableImportFavoritePhotoCardEntry);
        }
    };
    /**
     * Reads bucket 413 and emits at most one entry, under card id 5023, with no read-only gate.
     */
    static final Selector revisionsEnabledCardEntrySelector = new MappingSelector<SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    413, SparseArray.of())
            ) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> objects) {
            return trivialMapImpl(objects, 5023L,
                    CardEntryFactory::createRevisionsEnabledCardEntry);
        }
    };
    /**
     * Reads bucket 125 and emits at most one entry, under card id 5025, with no read-only gate.
     */
    static final Selector deletePhotosTutorialCardEntrySelector = new MappingSelector<SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    125, SparseArray.of())
    ) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> objects) {
            return trivialMapImpl(objects, 5025L,
                    CardEntryFactory::createDeletPhotosTutorialCardEntry);
        }
    };
    /**
     * Reads bucket 126 and emits at most one entry, under card id 5026, for users who are not
     * read-only.
     */
    static final Selector fullResolutionBackupTutorialCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    126, SparseArray.of())
    ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5026L,
                    CardEntryFactory::createFullResolutionBackupTutorialCardEntry);
        }
    };
    /**
     * Reads bucket 127 and emits at most one entry, under card id 5027, for users who are not
     * read-only.
     */
    static final Selector tryFacialGroupingCardEntrySelector = new MappingSelector2<Boolean, SparseArray<List<CardObject>>,
            SparseArray<CardEntry>>(
            SettingsState.isReadOnlyUserSelector,
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    127, SparseArray.of())
    ) {
        @Override
        public SparseArray<CardEntry> map(Boolean isReadOnlyUser, SparseArray<List<CardObject>> objects) {
            boolean cardEnabled = !isReadOnlyUser;
            if (!cardEnabled) {
                return SparseArray.of();
            }
            return trivialMapImpl(objects, 5027L,
                    CardEntryFactory::createTryFacialGroupingCardEntry);
        }
    };
    /**
     * Reads bucket 414 and builds a collections entry per key. The other inputs are the
     * collection's title, body, loaded URL, per-photo details keyed by UUID, and the photo list.
     */
    static final Selector collectionsCardEntrySelector = new MappingSelector6<SparseArray<List<CardObject>>,
            String, String, String, ImmutableMap<UUID, Double>, List<FileObject>,
            SparseArray<CardEntry>>(
            new SparseArrayValueSelector<>(AggregateCardSelector.aggregateCardSelector,
                    414, SparseArray.of()),
            CollectionState.updateCardTitleSelector,
            CollectionState.updateCardBodySelector,
            CollectionState.loadedUrlSelector,
            CollectionState.photosDetailsSelector,
            CollectionState.photosSelector) {
        @Override
        public SparseArray<CardEntry> map(SparseArray<List<CardObject>> updateCardObjects,
                                             String updateCardTitle,
                                             String updateCardBody,
                                             String loadedUrl,
                                             ImmutableMap<UUID, Double> photosDetails,
                                             List<FileObject> photos) {
            // A null or empty title suppresses every collections card, even when the bucket has
            // keys. An empty body or URL does not.
            if (Strings.isNullOrEmpty(updateCardTitle)) {
                return SparseArray.of();
            } else {
                SparseArray.Builder<CardEntry> builder = SparseArray.builder();
                // All keys receive the same collection title, body and photos, and differ only in
                // their own CardObject list.
                for (long cardId : updateCardObjects.keySet()) {
                    CardEntry collectionsCardEntry = CardEntryFactory.createCollectionsCardEntry(updateCardObjects.get(cardId),
                            updateCardTitle, updateCardBody, photosDetails, photos, loadedUrl);
                    builder.put(cardId, collectionsCardEntry);
                }
                return builder.build();
            }
        }
    };

    /**
     * Shared by the single-card selectors. It reads only the given card id from the bucket and
     * builds one entry under that same id, ignoring every other key.
     */
    private static SparseArray<CardEntry> trivialMapImpl(
            SparseArray<List<CardObject>> collapsedObjects, @CardState.CardId long cardId,
            Function<List<CardObject>, CardEntry> cardEntryFunction) {
        List<CardObject> objects = collapsedObjects.get(cardId);
        // A missing or empty list gives an empty result without calling the factory. For example,
        // the bucket {5007: [a, b]} with id 5007 gives {5007: entry}, while id 5008 gives an empty
        // array.
        if (objects == null || objects.size() == 0) {
            return SparseArray.of();
        } else {
            return SparseArray.of(cardId, cardEntryFunction.apply(objects));
        }
    }
}
