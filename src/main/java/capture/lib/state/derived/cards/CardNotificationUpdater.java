/*
 * Turns notifiable album cards into system notifications and keeps those notifications in step
 * with app state. The static notifiableCardSelector groups aggregated cards of the four
 * relevantTypes into CardEntry values keyed by notification identifier. The instance
 * notificationCardEntrySelector maps each entry to NotificationProps. selectDerivedState compares
 * the current props map with the previous one and returns a Runnable that sends notifications for
 * new or changed identifiers and clears those that disappeared. Both the identifier and the
 * channel are derived from the card type, so cards of one type always land in the same channel.
 */
package capture.lib.state.derived.cards;

import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Destination;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.redux.MapMappingSelector;
import capture.lib.redux.MappingSelector6;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.CardService;
import capture.lib.services.NotificationService;
import capture.lib.state.AlbumsState;
import capture.lib.state.CardState;
import capture.lib.state.TimeState;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.ArrayUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardNotificationUpdater implements UpdateCoordinator.Updater {

  /**
   * Only cards of these types can produce notifications; the selector skips every other type, and
   * notificationIdentifier and channel each give these four their own cases.
   */
  private static final int[] relevantTypes = { 304, 302, 308, 306 };

  private final NotificationService notificationService;
  private final ImageFetcher imageFetcher;
  private final CardService cardService;

  public CardNotificationUpdater(NotificationService notificationService, ImageFetcher imageFetcher, CardService cardService) {
    this.notificationService = notificationService;
    this.imageFetcher = imageFetcher;
    this.cardService = cardService;
  }

  /**
   * Public so other code can compute the same identifier the updater uses as its map key.
   */
  public static String getNotificationIdentifierForCard(CardObject card) {
    return notificationIdentifier(card.parent, card.userId, card.cardType);
  }

  /**
   * Returns null for any type outside the four cases, and notifiableCardSelector relies on that
   * null to skip the group. For the parent-only types, cards from different users on one parent
   * share a single notification.
   */
  private static String notificationIdentifier(long parentId, long subjectUserId, @CardEntry.CardType int type) {
    switch (type) {
      case 302:
      case 306:
        // One notification per parent and type.
        return NotificationService.NotificationProps.identifier(channel(type), parentId, type);
      case 304:
      case 308:
        // One notification per parent, user and type.
        return NotificationService.NotificationProps.identifier(channel(type), parentId, subjectUserId, type);
      default:
        return null;
    }
  }

  private static String channel(@CardEntry.CardType int type) {
    switch (type) {
      case 302:
        return "capture.albums.subscribers";
      case 306:
        return "capture.albums.photosAdded";
      case 304:
      case 308:
        return "capture.albums.commentsAndReactions";
      default:
        return "capture.default";
    }
  }

  /**
   * Runs on each state update. It returns the shared noop only when this updater has run before
   * and the props map is the very same instance as last time. Because that check is reference
   * equality, a freshly built but equal map still yields a Runnable; the per-entry equals test
   * inside it then sends nothing and clears nothing.
   */
  @Override
  public Runnable selectDerivedState(SelectorContext selectorContext) {
    final Map<String, NotificationService.NotificationProps> currentCards = (Map<String, NotificationService.NotificationProps>) selectorContext.select(notificationCardEntrySelector);
    final Map<String, NotificationService.NotificationProps> previousCards = (Map<String, NotificationService.NotificationProps>) selectorContext.selectPrev(notificationCardEntrySelector);

    // On the first run selectPrev(this) is null, so even identical maps go through. When
    // previousCards is also null, every entry is sent.
    if (selectorContext.selectPrev(this) != null && currentCards == previousCards) {
      return UpdateCoordinator.noop;
    }

    // The Runnable captures both maps, so it acts on this update's snapshot whenever it is run.
    return () -> {
      for (String identifier : currentCards.keySet()) {
        NotificationService.NotificationProps props = currentCards.get(identifier);
        // If these props differ from last time we sent notifications, send a notification.
        if (previousCards == null || !props.equals(previousCards.get(identifier))) {
          // Props without a positive imageId are sent at once. Props with one are sent from the
          // thumbnail callback, so notifications for different identifiers may be delivered out of
          // map order.
          if (props.imageId == null || props.imageId <= 0) {
            notificationService.sendNotification(props);
          } else {

            // A new token is made for each fetch and is not cancelled here, so every fetch runs to
            // its callback.
            CancellationToken token = new CancellationToken();
            ImageFetcher.ImageKey imageKey = imageFetcher.keyForDefaultImage(props.imageId, 1);

            // Each branch of the callback sends exactly once, so a failed fetch still produces a
            // notification, only without the image.
            imageFetcher.fetchThumbnail(imageKey, 0, token).setCallback((objects, throwable) -> {
              if (throwable == null) {
                notificationService.sendNotification(props, objects);
              } else {
                // Send it anyway.
                notificationService.sendNotification(props);
              }
            });
          }
        }
      }

      // For all notifications that are no longer present in the new set, clear the notifications.
      if (previousCards != null) {
        // The props come from the previous map, because the current map no longer holds an entry
        // for this identifier.
        for (String identifier : previousCards.keySet()) {
          if (!currentCards.containsKey(identifier)) {
            NotificationService.NotificationProps props = previousCards.get(identifier);
            notificationService.clearNotification(cardService, props.identifier, props.sourceIds);
          }
        }
      }
    };
  }

  /**
   * Shared by all instances; it is recomputed from six inputs, including the minute value that is
   * passed on to createAlbumCardEntry. Within each relevant type, every group keeps only its cards
   * with showNotification. The identifier uses the parent of the group's first card and the user
   * of its first notifiable card. Example: a group [A (user 7, no notify), B (user 9, notify)] of
   * a per-user type gets an identifier built with user 9 and an entry made from [B] alone.
   */
  private final static Selector notifiableCardSelector =
      new MappingSelector6<SparseArray<SparseArray<List<CardObject>>>, SparseArray<AlbumObject>, SparseArray, SparseArray<Long>, SparseArray<String>, Double,
          Map<String, CardEntry>>(AggregateCardSelector.aggregateCardSelector, AlbumsState.albumsSelector, AlbumsState.allUsersSelector, AlbumListSelectors.validAlbumCoverIdsSelector, CardState.cardCommentTextByIdSelector, TimeState.minuteSelector) {
        @Override
        public Map<String, CardEntry> map(SparseArray<SparseArray<List<CardObject>>> sparseCardsByTypeAndAlbum, SparseArray<AlbumObject> sparseAlbums, SparseArray sparseUsers, SparseArray<Long> sparseCoverIds, SparseArray<String> commentTextByCardId, Double time) {
          HashMap<String, CardEntry> results = new HashMap<>();

          for (int cardTypeInt : sparseCardsByTypeAndAlbum.keys()) {
            if (!Ints.contains(relevantTypes, cardTypeInt)) {
              continue;
            }

            SparseArray<List<CardObject>> cardsByID = sparseCardsByTypeAndAlbum.get(cardTypeInt);
            for (List<CardObject> cards : cardsByID.values()) {
              CardObject card = cards.get(0);

              List<CardObject> unreaddableCards = new ArrayList<>();
              for (CardObject readCard : cards) {
                if (readCard.showNotification) {
                  unreaddableCards.add(readCard);
                }
              }

              // A group with nothing to notify gets no entry, so any notification it had before is
              // cleared by the updater's Runnable.
              if (unreaddableCards.size() == 0) {
                continue;
              }

              String identifier = notificationIdentifier(card.parent, unreaddableCards.get(0).userId, cardTypeInt);
              if (identifier == null) {
                continue;
              }

              // If two groups yield the same identifier, for example the same parent under a
              // parent-only type, the later put replaces the earlier entry.
              results.put(identifier, CardEntryFactory.createAlbumCardEntry(unreaddableCards, sparseUsers, sparseAlbums, sparseCoverIds, commentTextByCardId, time));
            }
          }

          return ImmutableMap.copyOf(results);
        }
      };

  /**
   * The map key is the notification identifier and becomes the props identifier, so
   * clearNotification later receives the same value. The deeplink points at the ME destination
   * with the card id, and only the first image id is used; when there is none it is null, so the
   * notification is sent without a thumbnail.
   */
  private final Selector notificationCardEntrySelector = new MapMappingSelector<String, CardEntry, NotificationService.NotificationProps>(notifiableCardSelector) {
    @Override
    protected NotificationService.NotificationProps map(String key, CardEntry cardEntry) {
      DeeplinkRequest request = DeeplinkRequest.of(Destination.ME, Destination.Param.CARD_ID, cardEntry.getId());
      NotificationService.NotificationProps props = new NotificationService.NotificationProps(channel(cardEntry.type),
          key, cardEntry.headerText, cardEntry.secondaryText, request.getUri(), cardEntry.compositeCardId, ArrayUtil.firstOrNull(cardEntry.imageIds), cardEntry.timestamp);
      return props;
    }
  };
}
