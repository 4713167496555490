/*
 * Tracks card objects by card id, the text of the comments that comment cards (card type 304)
 * refer to, keyed by comment id, and a flag for showing every card. Initialize turns the given
 * comment objects into plain text and marks the state initialized; until then object changes are
 * ignored. For each batch of changes, onObjectsChanged rebuilds both maps from scratch: first from
 * the cards and comments in the batch, then by merging in existing cards the batch did not touch.
 * It returns the same instance when nothing relevant changed, and the show-all flag only ever
 * moves from false to true.
 */
package capture.lib.state;

import capture.lib.CaptureStrings;
import capture.lib.actions.ObjectActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.redux.Action;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.SparseArray;

import java.util.HashSet;

/**
 * All card related state.
 */
public class CardState {
    /**
     * Base selector for part of the state that's related to cards only.
     */
    public static final Selector<CardState> selector = new SubStateSelector<>(State.selector, 7);

    /**
     * Selector to get a SparseArray with all card objects, indexed by the card id.
     */
    public static final Selector cardObjectsByIdSelector =
            new MappingSelector(selector) {
                // The Object overload casts and forwards to the typed map below, which returns the
                // card map.
                @Override
                public Object map(Object o) {
                    return map((CardState) o);
                }

                public SparseArray map(CardState state) {
                    return state.cardObjectsById;
                }
            };

    /**
     * A sparse array mapping the comments referenced by comment cards to the comment text.
     */
    public static final Selector cardCommentTextByIdSelector =
            new MappingSelector(selector) {
                // Casts and forwards to the typed overload, which returns the comment text map.
                @Override
                public Object map(Object o) {
                    return map((CardState) o);
                }

                public SparseArray map(CardState state) {
                    return state.cardCommentTextById;
                }
            };

    /**
     * Whether we are showing every card.
     */
    public static final Selector showAllSelector = new MappingSelector(selector) {
        // Casts and forwards to the typed overload, which returns the boolean as a Boolean.
        @Override
        public Object map(Object o) {
            return map((CardState) o);
        }

        public Boolean map(CardState state) {
            return state.showAll;
        }
    };

    public final boolean isInitialized;

    private final SparseArray cardObjectsById;
    /**
     * Keyed by comment id, the parent field of a comment card, not by card id; values are the
     * comment text strings.
     */
    private final SparseArray cardCommentTextById;
    private final boolean showAll;

    /**
     * Initial state constructor
     */
    public CardState() {
        isInitialized = false;
        cardObjectsById = SparseArray.of();
        cardCommentTextById = SparseArray.of();
        showAll = false;
    }

    /**
     * State constructor used for all transitions
     */
    private CardState(boolean isInitialized, SparseArray cardObjectsById, SparseArray cardCommentTextById, boolean showAll) {
        this.isInitialized = isInitialized;
        this.cardObjectsById = cardObjectsById;
        this.cardCommentTextById = cardCommentTextById;
        this.showAll = showAll;
    }

    @Reducer
    public CardState onInitialize(Actions.Initialize action) {
        // Each value of the given array is cast to CommentObject, and only its text is kept, under
        // the same key.
        final SparseArray.Builder cardCommentTextByIdBuilder = SparseArray.builder();
        for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) action.cardCommentObjectsById.entries()) {
            cardCommentTextByIdBuilder.put(entry.key, ((CommentObject) entry.value).getText());
        }
        // Both maps are replaced wholesale, while the current showAll flag carries over.
        return new CardState(true, action.cardObjectsById, cardCommentTextByIdBuilder.build(), showAll);
    }

    @Reducer
    public CardState onShowAllCards(Actions.ShowAllCards action) {
        // Idempotent once set; no reducer here sets the flag back to false.
        if (showAll) return this;
        return new CardState(isInitialized, cardObjectsById, cardCommentTextById, true);
    }

    @Reducer
    public CardState onObjectsChanged(ObjectActions.ObjectsChanged action) {
        if (!isInitialized) {
            // Don't potentially build the cardObjectsById map before the initial content has been
            // loaded.
            return this;
        }
        // Collects every card of the new state: cards changed in this batch first, then unchanged
        // existing cards from the second loop.
        final SparseArray.Builder cardObjectsByIdBuilder = SparseArray.builder();
        // Ids of cards deleted in this batch; the second loop uses them to drop those cards from
        // the merged map.
        final HashSet<Long> missingCardIds = new HashSet<>();
        // Ids of cards added or updated in this batch, already put into the builder, so the second
        // loop skips them.
        final HashSet<Long> foundCardIds = new HashSet<>();
        // Comment text from this batch, keyed by comment id; used to look up text for comment
        // cards in both loops.
        SparseArray updatedCommentText = new SparseArray();
        // The new comment text map, built from scratch, so it holds entries only for comments
        // referenced by cards that remain.
        SparseArray updatedCardCommentText = new SparseArray();
        for (ChangeSet.Change change : (Iterable<ChangeSet.Change>) action.changes) {
            StoredObject storedObject = change.getObject();
            switch (storedObject.getObjectType()) {
                // card objects
                case 10:
                    long cardId = change.getObjectId();
                    if (!change.isPresentAfter()) {
                        // Card has been deleted.
                        missingCardIds.add(cardId);
                        break;
                    }
                    CardObject cardObject = ((CardObject) storedObject);
                    cardObjectsByIdBuilder.put(cardId, cardObject);
                    foundCardIds.add(cardId);

                    // comment card
                    if (cardObject.cardType == 304) {
                        // Text is looked up first among comments changed in this batch, then in
                        // the existing map; if both miss, an exception is logged and a generic
                        // error string stands in.
                        String commentText = (String) updatedCommentText.get(cardObject.parent);
                        if (commentText == null) {
                            commentText = (String) cardCommentTextById.get(cardObject.parent);
                        }
                        if (commentText == null) {
                            Logger.exception(new IllegalStateException("Creating card with reference to unavailable comment"),
                                    "Attempting to create card for a (null) comment: " + cardObject.parent);
                            commentText = CaptureStrings.getString("Error_Unexpected");
                        }
                        updatedCardCommentText.put(cardObject.parent, commentText);
                    }
                    break;
                // comment objects
                case 5:
                    // Deleted comments are skipped, so cards still referencing them keep the old
                    // text taken from the existing map.
                    if (change.isPresentAfter()) {
                        CommentObject commentObject = (CommentObject) storedObject;
                        updatedCommentText.put(commentObject.id, commentObject.getText());
                    }
                    break;
            }
        }

        // True if any card was added, updated or deleted in this batch.
        final boolean haveBasicCardChanges = missingCardIds.size() != 0 || foundCardIds.size() != 0;

        // Early-out for case where no change is needed
        if (!haveBasicCardChanges && updatedCommentText.size() == 0) {
            return this;
        }

        boolean nonCommentChanged = false;
        // Merges existing cards the batch did not mention, and flags a change for each existing
        // card that was deleted or replaced.
        for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) cardObjectsById.entries()) {
            long cardId = entry.key;
            // A deleted card is left out of the builder, and its comment text is kept only if
            // another remaining card refers to the same comment.
            if (missingCardIds.contains(cardId)) {
                nonCommentChanged = true;
                continue;
            }
            if (foundCardIds.contains(cardId)) {
                nonCommentChanged = true;
                continue;
            }
            CardObject cardObject = (CardObject) entry.value;
            cardObjectsByIdBuilder.put((int) cardId, cardObject);

            // comment card
            if (cardObject.cardType == 304) {
                String commentText = (String) updatedCommentText.get(cardObject.parent);
                String oldCommentText = (String) cardCommentTextById.get(cardObject.parent);
                // Keeps the old text unless this batch brought a different text; for example, old
                // "a" with new "b" uses "b" and flags a change, while new "a" keeps "a".
                if (commentText == null || oldCommentText.equals(commentText)) {
                    commentText = oldCommentText;
                } else {
                    nonCommentChanged = true;
                }
                updatedCardCommentText.put(cardObject.parent, commentText);
            }
        }
        // A new state is returned when cards changed or text used by an existing comment card
        // changed; comment updates that no existing card refers to return the same instance.
        if (haveBasicCardChanges || nonCommentChanged) {
            return new CardState(isInitialized, cardObjectsByIdBuilder.build(), updatedCardCommentText, showAll);
        } else {
            return this;
        }
    }

    /**
     * Declares constant values for each card.
     */
    public @interface CardId {
        /**
         * Each id is BASE plus an offset and the entries are not in numeric order, for example
         * UPLOAD_TIP is 5016 and NO_UPDATES 5014; reusing an offset would give two cards the same
         * id.
         */
        long BASE = 5000;
        long UPLOADER_CARD = BASE + 1;
        long UPGRADE = BASE + 2;
        long SHARE = BASE + 3;
        long UPLOAD_OLD = BASE + 4;
        long SHOW_DISMISS = BASE + 5;
        long UPLOAD_TIP = BASE + 16;
        long INFO_OPTIMIZE_UPLOAD_SPEED = BASE + 17;
        long DOWNLOADER_CARD = BASE + 18;
        long NO_UPDATES = BASE + 14;
        long SECTION_HEADER_UPDATES = BASE + 13;
        long INFO_BUY_STORAGE = BASE + 12;
        long INFO_ANDROID_BATTERY_OPTIMIZATIONS_WHITELIST = BASE + 10;
        long INFO_SERVICE_STATUS = BASE + 11;
        long INFO_IOS_LOCATION_BASED_UPLOADING = BASE + 8;
        long INFO_IOS_CELEBRATE_LOCATION_BASED_UPLOADING = BASE + 19;
        long INFO_FIRST_FAVORITED_PHOTO = BASE + 20;
        long INFO_IMPORT_FAVORITE_PHOTO = BASE + 21;
        long INFO_ICLOUD_ISSUE = BASE + 7;
        long INFO_CELEBRATE_PHOTOS_PERMISSIONS = BASE + 22;
        long REVISIONS_ENABLED = BASE + 23;
        long INFO_ANDROID_UNUSED_APP_RESTRICTION = BASE + 24;
        long INFO_DELETING_PHOTOS = BASE + 25;
        long INFO_FULL_RESOLUTION_BACKUP = BASE + 26;
        long TRY_FACIAL_GROUPING = BASE + 27;
        long COLLECTION_CARD = BASE + 28;
    }

    public static class Actions {

        public static class Initialize implements Action {

            final SparseArray cardObjectsById;
            final SparseArray cardCommentObjectsById;

            public Initialize(SparseArray cardObjects, SparseArray cardCommentObjects) {
                // Both arrays are frozen when the action is built, and onInitialize stores the
                // card array as it is.
                this.cardObjectsById = cardObjects.freeze();
                this.cardCommentObjectsById = cardCommentObjects.freeze();
            }
        }

        /**
         * Carries no data; receiving it only turns showAll on.
         */
        public static class ShowAllCards implements Action {}
    }

}
