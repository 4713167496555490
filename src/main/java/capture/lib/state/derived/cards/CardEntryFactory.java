/*
 * Turns grouped card records, remote cards and fixed messages into display-ready CardEntry values
 * for a card feed. Most factories take the first CardObject of a group to supply identity, album
 * and file ids. They resolve a Message through MessageResolver, sometimes with a MessageContext of
 * values, then pass its title and body, image ids and numeric action codes to CardEntry.Builder. A
 * group counts as unread when any of its cards is unread. createAlbumCardEntry picks the album
 * factory from the first card's type, and the synchronized factories lock on the class object only
 * against one another.
 */
package capture.lib.state.derived.cards;

import capture.lib.CaptureStrings;
import capture.lib.communication.Message;
import capture.lib.communication.MessageContext;
import capture.lib.communication.MessageResolver;
import capture.lib.communication.Messages;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.RemoteCard;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Static methods implementing factories for various types of card entries. */
class CardEntryFactory {
  /**
   * Base of the synthetic id range, 0x1000000 (16,777,216); section heading ids land in [base, 2 ×
   * base), so they stay within that range.
   */
  private static final long SYNTHETIC_ID_BASE = 0x1000000L;

  /**
   * The id is derived only from the header text, so the same heading always gets the same id,
   * while different texts can collide. floorMod keeps the remainder non-negative even for negative
   * hashes: a hash of -1 gives 16,777,215, plus the base gives 33,554,431. A null header throws
   * NullPointerException at hashCode.
   */
  static CardEntry createSectionHeading(String header) {
    // Synthetic id derived from the header text
    long id = Math.floorMod((long) header.hashCode(), SYNTHETIC_ID_BASE) + SYNTHETIC_ID_BASE;
    // Headings get a zero timestamp and are marked persistent; 407 is passed to the builder as the
    // entry's type code.
    return new CardEntry.Builder(id, 407, 0.0).withHeader(header).asPersistent().build();
  }

  /**
   * The id is the fixed value 5014, so every call yields an entry with the same id but the
   * timestamp of the moment of the call.
   */
  static CardEntry createNoUpdatesMessage() {
    double timestamp = TimeUtil.currentTimeSeconds();
    Message message = MessageResolver.of(Messages.NO_UPDATES);
    return new CardEntry.Builder(
            5014L,
            408,
            timestamp)
            .withHeader(message.body)
            .asPersistent()
            .build();
  }

  static CardEntry createUploadTipCardEntry(List<CardObject> cards) {
    // Like the other list-based factories, this needs a non-empty list; an empty one throws from
    // get(0).
    CardObject uploadTipCard = cards.get(0);
    Message message = MessageResolver.of(Messages.UPLOAD_TIP);
    return new CardEntry.Builder(uploadTipCard, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .build();
  }

  static CardEntry createAlbumCommentCardEntry(List<CardObject> cards,
      final SparseArray allUsers, final SparseArray cardCommentTextById) {
    // The first card is the representative: its parent keys the comment text, and its album and
    // file ids drive the image and action.
    final CardObject card = cards.get(0);
    // Double-brace initialisation creates an anonymous MessageContext subclass whose initializer
    // fills it; the captured locals must be final or effectively final.
    Message message = MessageResolver.of(Messages.ALBUM_COMMENT,
        new MessageContext(){{
          put("cardObjects", cards);
          put("users", allUsers);
          put("comment", cardCommentTextById.get(card.parent));
        }});
    // Action code 5 carries album id then file id, the same pairing used by the love and
    // photos-added entries.
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withSecondary(message.body)
        .withImageId(card.fileId)
        .withCardAction(5, card.albumId, card.fileId)
        .build();
  }

  /**
   * Being synchronized static, this locks CardEntryFactory.class, as do the other synchronized
   * factories here.
   */
  synchronized static CardEntry createUsersJoinedAlbumCardEntry(final List<CardObject> cards,
      final SparseArray albums, final SparseArray allUsers,
      SparseArray coverIdsByAlbumId, final double now) {
    final CardObject card = cards.get(0);
    AlbumObject album = (AlbumObject) albums.get(card.albumId);
    // Albums without a recorded cover fall back to image id 0; an entry that is present is unboxed
    // from Long.
    long coverId = coverIdsByAlbumId.containsKey(album.id) ? (Long) coverIdsByAlbumId.get(album.id) : 0;
    // The set removes duplicates, so two cards by the same user give a user_count of 1.
    final ImmutableSet<Long> userIds = MiscUtil.getUserIds(cards);
    Message message = MessageResolver.of(Messages.USERS_JOINED_ALBUM,
        new MessageContext() {{
          put("date", TimeUtil.getDateLabel(card.modificationTime, now, true));
          put("album", ((AlbumObject) albums.get(card.albumId)).getName());
          put("users", MiscUtil.getUsersLabel(allUsers, userIds));
          put("user_count", userIds.size());
        }});
    // Only the resolved body is used, as the header; the composite id is the set of every card id
    // in the group.
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.body)
        .withImageId(coverId)
        .withCompositeId(getIdsOfCards(cards))
        .withCardAction(4, card.albumId)
        .build();
  }

  synchronized static CardEntry createAlbumLoveCardEntry(List<CardObject> cards,
      SparseArray allUsers, final double now) {
    final CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.ALBUM_LOVE,
        new MessageContext() {{
          put("date", TimeUtil.getDateLabel(card.modificationTime, now, true));
        }});
    // The header here is the users label built straight from the group's distinct user ids, and
    // the resolved body becomes the secondary text.
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(MiscUtil.getUsersLabel(allUsers, MiscUtil.getUserIds(cards)))
        .withSecondary(message.body)
        .withImageId(card.fileId)
        .withCardAction(5, card.albumId, card.fileId)
        .build();
  }

  synchronized static CardEntry createPhotosAddedToAlbumCardEntry(final List<CardObject> cards,
      final SparseArray allUsers, final SparseArray albums, final double now) {
    final CardObject card = cards.get(0);
    // Distinct file ids of the group: cards with file ids 7, 7 and 9 give a set of two, so
    // numImages becomes 2.
    final ImmutableSet<Long> fileIds = getFileIds(cards);
    final ImmutableSet<Long> userIds = MiscUtil.getUserIds(cards);
    Message message = MessageResolver.of(Messages.PHOTOS_ADDED_TO_ALBUM,
        new MessageContext() {{
          put("album", ((AlbumObject) albums.get(card.albumId)).getName());
          put("date", TimeUtil.getDateLabel(card.modificationTime, now, true));
          put("numImages", fileIds.size());
          put("users", MiscUtil.getUsersLabel(allUsers, userIds));
          put("user_count", userIds.size());
        }});
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.body)
        .withImageIds(fileIds)
        .withCompositeId(getIdsOfCards(cards))
        .withCardAction(5, card.albumId, card.fileId)
        .build();
  }

  synchronized static CardEntry createUploadFailureCardEntry(final List<CardObject> cards) {
    final CardObject card = cards.get(0);
    final ImmutableSet<Long> fileIds = getFileIds(cards);
    // Counts distinct files, not cards, so duplicate failure records for one file count once.
    final int numberOfFiles = fileIds.size();
    Message message = MessageResolver.of(Messages.UPLOAD_FAILURE,
        new MessageContext() {{
          put("numberOfFiles", numberOfFiles);
        }});
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withImageIds(fileIds)
        .withCompositeId(getIdsOfCards(cards))
        .withAction(CaptureStrings.getString("Generic_Ok"), 7, getIdsOfCards(cards))
        .build();
  }

  static CardEntry createUploadOldCardEntry(List<CardObject> cards) {
    final CardObject uploadOldCard = cards.get(0);
    Message message = MessageResolver.of(Messages.UPLOAD_OLD);
    return new CardEntry.Builder(uploadOldCard, anyUnread(cards))
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Activity_CopyOld_CopyNow"), 9, 1190L, true, uploadOldCard.id)
            .build();
  }

  /**
   * Remote cards bypass MessageResolver: title, subtitle, image and styling come straight from the
   * RemoteCard.
   */
  static CardEntry createRemoteCardEntry(RemoteCard card, boolean markRead) {
    CardEntry.Builder builder = CardEntry.Builder.remote(
            card.remoteId,
            card.deliveryTime,
            card.title,
            card.subtitle,
            card.imageUri,
            card.persistent,
            !card.isRead && !markRead,
            card.whiteText,
            card.onceOnly,
            card.backgroundColor,
            card.layout);
    // Without action text the whole card becomes the action; with text, a labelled button is used
    // instead. Both carry code 10 and the remote id.
    if (Strings.isNullOrEmpty(card.actionText)) {
      builder.withCardAction(10, card.remoteId);
    } else {
      builder.withAction(card.actionText, 10, card.remoteId);
    }
    return builder.build();
  }

  static CardEntry createIcloudIssueCardEntry(List<CardObject> cards) {
    CardObject uploadTipCard = cards.get(0);
    Message message = MessageResolver.of(Messages.ICLOUD_ISSUE);
    return new CardEntry.Builder(uploadTipCard, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .build();
  }

  /**
   * Illustration 2 is shared with the location-based celebration card; action 18 carries no ids.
   */
  static CardEntry createBackgroundUploadingCardEntry(List<CardObject> cards) {
    CardObject uploadTipCard = cards.get(0);
    Message message = MessageResolver.of(Messages.BACKGROUND_UPLOADING);
    return new CardEntry.Builder(uploadTipCard, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withIllustration(2)
            .withAction(CaptureStrings.getString("Cards_LocationBasedUpload_Action"), 18)
            .build();
  }

  static CardEntry createCelebrateLocationBasedUploadingCardEntry(List<CardObject> cards, boolean hasUserSeenLocationBasedUploadingInfo) {
    // The boolean is only handed to the message context, so the choice of wording is left to the
    // resolver.
    Message message = MessageResolver.of(
        Messages.CELEBRATE_LOCATION_BASED_UPLOADING,
        new MessageContext() {{
          put("hasUserSeenLocationBasedUploadingInfo", hasUserSeenLocationBasedUploadingInfo);
        }});
    CardObject card = cards.get(0);
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withSecondary(message.body)
        .withIllustration(2)
        .withCardAction(21)
        .build();
  }

  static CardEntry createCelebratePhotosPermissionsCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.CELEBRATE_PHOTO_PERMISSION);
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withSecondary(message.body)
        .build();
  }

  static CardEntry createAndroidBatteryOptimizationCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.ANDROID_BACKGROUND_UPLOADING);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Cards_Allow"), 17, card.id)
            .withIllustration(9)
            .build();
  }

  static CardEntry createAndroidUnusedAppRestrictionCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.ANDROID_PERMISSION_AUTO_RESET);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(
                CaptureStrings.getString("Cards_AndroidUnusedAppRestrictionAction"),
                26,
                card.id)
            .withIllustration(6)
            .build();
  }

  /**
   * The needed space goes into the message context unchanged; no units or formatting are applied
   * here.
   */
  synchronized static CardEntry createBuyStorageCardEntry(List<CardObject> cards, final long additionalNeededSpace) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.BUY_STORAGE,
        new MessageContext() {{
          put("additionalNeededSpace", additionalNeededSpace);
        }});
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Activity_Upload_ManageStorage"), 3, card.id)
            .build();
  }

  static CardEntry createOptimizeUploadSpeedCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.OPTIMIZE_UPLOAD_SPEED);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withIllustration(1)
            .build();
  }

  static CardEntry createFirstFavoritedPhotoCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.FIRST_FAVORITED_PHOTO);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Cards_FirstFavoritedPhoto_Action"), 22, card.id)
            .withIllustration(3)
            .build();
  }

  static CardEntry createEnableImportFavoritePhotoCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.ENABLE_IMPORT_FAVORITE_PHOTO);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Cards_Import_FavoritedPhoto_Action"), 23, card.id)
            .withIllustration(4)
            .build();
  }

  static CardEntry createDeletPhotosTutorialCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.TUTORIAL_DELETING_PHOTOS);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withIllustration(7)
            .build();
  }

  static CardEntry createFullResolutionBackupTutorialCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.TUTORIAL_FULL_RESOLUTION_BACKUP);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withIllustration(8)
            .build();
  }

  static CardEntry createTryFacialGroupingCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.TRY_FACIAL_GROUPING);
    return new CardEntry.Builder(card, anyUnread(cards))
            .withHeader(message.title)
            .withSecondary(message.body)
            .withAction(CaptureStrings.getString("Cards_FacialGrouping_TrySearch"), 27, card.id)
            .withIllustration(10)
            .build();
  }

  /**
   * ImmutableSet keeps first-seen order and drops repeats, so image order follows the order of the
   * cards.
   */
  private static ImmutableSet<Long> getFileIds(List<CardObject> cards) {
    ImmutableSet.Builder<Long> fileIds = ImmutableSet.builderWithExpectedSize(cards.size());
    for (CardObject card : cards) {
      fileIds.add(card.fileId);
    }
    return fileIds.build();
  }

  /**
   * Same order-preserving, duplicate-dropping collection as getFileIds, applied to card ids.
   */
  private static ImmutableSet<Long> getIdsOfCards(List<CardObject> cards) {
    ImmutableSet.Builder<Long> cardIds = ImmutableSet.builderWithExpectedSize(cards.size());
    for(CardObject c : cards) {
      cardIds.add(c.id);
    }
    return cardIds.build();
  }

  /**
   * Routes on the first card's type only; arguments the chosen factory does not take are ignored,
   * such as coverIdsByAlbumId for a comment card.
   */
  static CardEntry createAlbumCardEntry(List<CardObject> cards,
      SparseArray allUsers, SparseArray albums, SparseArray coverIdsByAlbumId,
      SparseArray cardCommentTextById, double now) {
    CardObject card = cards.get(0);
    switch (card.cardType) {
      case 304:
        return createAlbumCommentCardEntry(cards, allUsers, cardCommentTextById);
      case 302:
        return createUsersJoinedAlbumCardEntry(cards, albums, allUsers, coverIdsByAlbumId, now);
      case 308:
        return createAlbumLoveCardEntry(cards, allUsers, now);
      case 306:
        return createPhotosAddedToAlbumCardEntry(cards, allUsers, albums, now);
    }
    // Reached only when no case returned, so any other type code throws IllegalArgumentException.
    throw new IllegalArgumentException("Unknown card type: " + card.cardType);
  }

  static CardEntry createRevisionsEnabledCardEntry(List<CardObject> cards) {
    CardObject card = cards.get(0);
    Message message = MessageResolver.of(Messages.REVISIONS_ENABLED);
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withSecondary(message.body)
        .withAction(CaptureStrings.getString("Activity_LearnMore"), 25)
        .withIllustration(5)
        .build();
  }

  static CardEntry createCollectionsCardEntry(
      List<CardObject> cards,
      final String title,
      final String body,
      ImmutableMap<UUID, Double> orderByRemoteId,
      List<FileObject> files,
      String previewData) {
    CardObject card = cards.get(0);
    // The caller's title and body are passed through the context for the resolver to place into
    // the message.
    Message message =
        MessageResolver.of(
            Messages.NEW_COLLECTION,
            new MessageContext() {
              {
                put("title", title);
                put("body", body);
              }
            });

    // Remote ids are sorted by their order value, highest first: {a: 1.0, b: 3.0, c: 2.0} yields
    // b, c, a. Ties keep the map's iteration order.
    List<UUID> sortedRemoteIds =
        orderByRemoteId
            .entrySet()
            .stream()
            .sorted(Map.Entry.<UUID, Double>comparingByValue(Comparator.reverseOrder()))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

    ImmutableSet.Builder<Long> builder =
        ImmutableSet.builderWithExpectedSize(files.size());
    // For each remote id in that order, the first file with a matching remote id contributes its
    // id. Ids with no file are skipped, and the scan runs over the whole file list once per id.
    for (UUID remoteId : sortedRemoteIds) {
      files
          .stream()
          .filter(f -> remoteId.equals(f.getRemoteId()))
          .findFirst()
          .ifPresent(f -> builder.add(f.id));
    }

    // The collection's image ids follow the sorted order, and the preview action (code 28) carries
    // previewData as given.
    return new CardEntry.Builder(card, anyUnread(cards))
        .withHeader(message.title)
        .withSecondary(message.body)
        .withImageIds(builder.build())
        .withAction(
            CaptureStrings.getString("Cards_Collection_Preview_Action"),
            28,
            previewData)
        .build();
  }

  /**
   * Returns at the first unread card; an empty list gives false.
   */
  private static boolean anyUnread(List<CardObject> cards) {
    for (CardObject card : cards) {
      if (card.unread) {
        return true;
      }
    }
    return false;
  }
}
