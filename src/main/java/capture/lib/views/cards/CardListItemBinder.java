/*
 * Binds a CardEntry onto a card list row view and pushes only what changed since the last card
 * bound. bindItem keeps the previous card in currEntry and a few derived values (swipe state,
 * visibility flags, overlay text) in boxed fields that start as null, so the first bind sets
 * everything. It then checks which optional CardListItemView sub-interfaces the view implements
 * and runs the matching bind method for each one; a single view can implement several. Clicks and
 * swipes are passed to the Delegate, and images are loaded through ImageBinder instances that are
 * created on first use and then kept.
 */
package capture.lib.views.cards;

import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.util.Identifiable;
import capture.lib.util.MathUtil;
import capture.lib.util.async.Consumer;
import capture.lib.views.misc.CardHelper;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class CardListItemBinder {

    protected final ImageFetcher imageFetcher;
    protected final Delegate delegate;
    protected final CardListItemView view;
    private final Analytics analytics;

    /**
     * Both getImageBinder overloads share this field, and both are only handed this.view, so the
     * one binder always targets the same view whichever path creates it.
     */
    private ImageBinder imageBinder;
    private ImageBinder secondaryImageBinder;
    private ImageBinder tertiaryImageBinder;
    /**
     * Previous card, compared field by field by the bind methods; it is replaced only at the end
     * of bindItem.
     */
    private CardEntry currEntry;
    /**
     * Boxed so that null means never set, which makes the first Objects.equal check fail and
     * forces an initial view update; the other curr fields below work the same way.
     */
    private Integer currSwipeState;
    private Boolean currImageVisible;
    private Boolean currActionVisible;
    private Boolean currSecondaryActionVisible;
    private Boolean currProgressIndeterminate;
    private String currTertiaryImageOverlay;

    public CardListItemBinder(
            ImageFetcher imageFetcher, Delegate delegate, CardListItemView view, Analytics analytics) {
        this.imageFetcher = imageFetcher;
        this.delegate = delegate;
        this.view = view;
        this.analytics = analytics;
    }

    /**
     * Callers must pass a CardEntry, because any other Identifiable fails the cast. The early
     * return uses reference equality, so an equal but distinct instance still goes through every
     * step, and each step then skips the fields that did not change.
     */
    public void bindItem(Identifiable item) {
        CardEntry card = (CardEntry) item;

        if (card == currEntry) {
            return;
        }

        // A card is swipeable unless it has id 5005 or is persistent
        int swipeState = (card.getId() == 5005L || card.persistent) ? 0 : 2;
        // The value 0 or 2 is passed unchanged to setSwipeToDismissState, and the cache stops the
        // call from repeating while the value stays the same.
        if (!Objects.equal(swipeState, currSwipeState)) {
            currSwipeState = swipeState;
            view.setSwipeToDismissState(currSwipeState);
        }

        if (currEntry == null || !Objects.equal(card.showUnreadIndicator, currEntry.showUnreadIndicator)) {
            view.setShowUnreadIndicator(card.showUnreadIndicator);
        }

        // Runs for every view, since setAction is on the base interface.
        bindAction(view, card);

        if (view instanceof CardListItemView.WithActionLabel) {
            bindActionLabel((CardListItemView.WithActionLabel) view, card);
        }

        if (view instanceof CardListItemView.WithText) {
            bindText((CardListItemView.WithText) view, card);
        }

        if (view instanceof CardListItemView.WithSecondaryAction) {
            bindSecondaryAction((CardListItemView.WithSecondaryAction) view, card);
        }

        // A WithRemoteOptions view also passes this check, because that interface extends
        // WithImage.
        if (view instanceof CardListItemView.WithImage) {
            bindImage((CardListItemView.WithImage) view, card);
        }

        if (view instanceof CardListItemView.WithMultiImage) {
            bindMultiImages((CardListItemView.WithMultiImage) view, card);
        }

        if (view instanceof CardListItemView.WithIcon) {
            bindIcon((CardListItemView.WithIcon) view, card);
        }

        if (view instanceof CardListItemView.WithProgress) {
            bindProgress((CardListItemView.WithProgress) view, card);
        }

        if (view instanceof CardListItemView.WithRemoteOptions) {
            bindRemoteOptions((CardListItemView.WithRemoteOptions) view, card);
        }

        if (view instanceof CardListItemView.WithIllustration) {
            bindIllustration((CardListItemView.WithIllustration) view, card);
        }

        if (view instanceof CardListItemView.WithDecoration) {
            bindDecoration((CardListItemView.WithDecoration) view, card);
        }

        // Updated last, so every bind method above still sees the previous card in currEntry.
        currEntry = card;
    }

    /**
     * The binder is built on first use with a lambda that writes into setImage, and it is reused
     * after that.
     */
    private ImageBinder getImageBinder(CardListItemView.WithImage view) {
        if (imageBinder == null) {
            imageBinder = ImageBinder.from(imageFetcher, view, (v, image) -> v.setImage(image));
        }
        return imageBinder;
    }

    private ImageBinder getImageBinder(CardListItemView.WithMultiImage view) {
        if (imageBinder == null) {
            imageBinder = ImageBinder.from(imageFetcher, view, (v, image) -> v.setImage(image));
        }
        return imageBinder;
    }

    private ImageBinder getSecondaryImageBinder(CardListItemView.WithMultiImage view) {
        if (secondaryImageBinder == null) {
            secondaryImageBinder = ImageBinder.from(imageFetcher, view, (v, image) -> v.setSecondaryImage(image));
        }
        return secondaryImageBinder;
    }

    private ImageBinder getTertiaryImageBinder(CardListItemView.WithMultiImage view) {
        if (tertiaryImageBinder == null) {
            tertiaryImageBinder = ImageBinder.from(imageFetcher, view, (v, image) -> v.setTertiaryImage(image));
        }
        return tertiaryImageBinder;
    }

    private void bindIcon(CardListItemView.WithIcon view, CardEntry card) {
        if (currEntry != null && Objects.equal(card.icon, currEntry.icon)) {
            return;
        }
        view.setIcon(card.icon);
    }

    /**
     * Seen-tracking fires on the first bind and whenever the action code or its data changes.
     */
    private void bindAction(CardListItemView view, CardEntry card) {
        // actionData is an array, so it is compared by content. Reference equality would re-track
        // the card as seen on every new card instance.
        if (currEntry == null || !Objects.equal(card.action, currEntry.action) ||
                !Arrays.equals(card.actionData, currEntry.actionData)) {
            CardHelper.maybeTrackCardTypeSeen(analytics, card.type, card.seenEventName);
        }

        // The consumer is rebuilt on every bind so that it captures the current card, and it is
        // chained with then to call delegate.onBecameVisible for that card.
        Consumer action =
                delegate
                        .onAction(card.action, card.actionData, card.type, card.actionEventName)
                        .then(ignored -> {
                            delegate.onBecameVisible(card);
                        });
        view.setAction(action);
    }

    private void bindActionLabel(CardListItemView.WithActionLabel view, CardEntry card) {
        if (currEntry != null && Objects.equal(card.actionText, currEntry.actionText)) {
            return;
        }
        view.setActionText(card.actionText);
    }

    private void bindSecondaryAction(CardListItemView.WithSecondaryAction view, CardEntry card) {
        // A zero action code hides its button; for example, action 0 and secondaryAction 3 show
        // only the secondary button.
        boolean actionVisible = card.action != 0;
        boolean secondaryActionVisible = card.secondaryAction != 0;

        if (!Objects.equal(actionVisible, currActionVisible)) {
            view.setActionVisible(actionVisible);
            currActionVisible = actionVisible;
        }

        if (!Objects.equal(secondaryActionVisible, currSecondaryActionVisible)) {
            view.setSecondActionVisible(secondaryActionVisible);
            currSecondaryActionVisible = secondaryActionVisible;
        }

        // The secondary action also uses card.actionEventName. There is no separate event name for
        // it. It is set for every card, as it reports that card.
        Consumer action =
                delegate
                        .onAction(card.secondaryAction, card.secondaryActionData, card.type, card.actionEventName)
                        .then(ignored -> {
                            delegate.onBecameVisible(card);
                        });
        view.setSecondaryAction(action);

        // This early return comes after setSecondaryAction, so the handler is refreshed even when
        // the label is unchanged.
        if (currEntry != null && Objects.equal(card.secondaryActionText, currEntry.secondaryActionText)) {
            return;
        }
        view.setSecondaryActionText(card.secondaryActionText);
    }

    private void bindText(CardListItemView.WithText view, CardEntry card) {
        if (currEntry == null || !Objects.equal(card.headerText, currEntry.headerText)) {
            view.setHeader(card.headerText);
        }

        // Header and description are checked separately; the header was already handled, so
        // returning here cannot skip it.
        if (currEntry != null && Objects.equal(card.secondaryText, currEntry.secondaryText)) {
            return;
        }
        view.setDescription(card.secondaryText);
    }

    private void bindImage(CardListItemView.WithImage view, CardEntry card) {
        // Starts hidden and becomes visible once any image source is found.
        boolean imageVisible = false;

        ImageBinder imageBinder = getImageBinder(view);

        // Set default image
        ImageFetcher.ImageKey imageKey = null;
        // Only a positive first id gives a default key; null, empty, zero or negative ids leave
        // imageKey null.
        if (card.imageIds != null && card.imageIds.length > 0 && card.imageIds[0] > 0) {
            imageKey = imageBinder.getDefaultImageKey(card.imageIds[0], 1);
            imageVisible = true;
        }

        // With a non-empty theme and a parseable imageUri, the URL key replaces the default key.
        // On MalformedURLException only a log entry is written, and any default key from above
        // stays.
        if (!Strings.isNullOrEmpty(card.theme) && card.imageUri != null) {
            // Use the imageURI to set the image
            try {
                URL url = new URL(card.imageUri);
                imageKey = new ImageFetcher.ImageKey(card.getId(), url, 0);
                imageVisible = true;
            } catch (MalformedURLException e) {
                Logger.exception(e, "Malformed URL found in backend card config: " + card.imageUri);
            }
        }

        // Three cases follow. A key that exists is bound; with no key and no imageUri, null is
        // passed to the binder; otherwise the raw imageUri string goes to setImageFromUrl. For
        // example, an empty theme with imageUri set and imageIds {0} reaches the last branch, and
        // so does a malformed URL with no positive id.
        if (imageKey != null) {
            imageBinder.bindImage(imageKey);
        } else if (card.imageUri == null) {
            imageBinder.bindImage(imageKey);
        } else {
            imageVisible = true;
            // Only set again when the URI string differs from the previous card's.
            if (currEntry == null || !Objects.equal(card.imageUri, currEntry.imageUri)) {
                view.setImageFromUrl(card.imageUri);
            }
        }

        if (!Objects.equal(imageVisible, currImageVisible)) {
            view.setImageVisible(imageVisible);
            currImageVisible = imageVisible;
        }
    }

    /**
     * Keys come from the first three ids, and a zero or negative id leaves its slot empty.
     */
    private void bindMultiImages(CardListItemView.WithMultiImage view, CardEntry card) {
        ImageFetcher.ImageKey primaryKey = null;
        ImageFetcher.ImageKey secondaryKey = null;
        ImageFetcher.ImageKey tertiaryKey = null;

        String overlayCount = null;

        ImageBinder imageBinder = getImageBinder(view);

        // Set default image
        if (card.imageIds != null) {
            // Primary image
            if (card.imageIds.length > 0 && card.imageIds[0] > 0) {
                primaryKey = imageBinder.getDefaultImageKey(card.imageIds[0], 3);
            }

            // Secondary image
            if (card.imageIds.length > 1 && card.imageIds[1] > 0) {
                secondaryKey = imageBinder.getDefaultImageKey(card.imageIds[1], 3);
            }

            // Tertiary image
            if (card.imageIds.length > 2 && card.imageIds[2] > 0) {
                tertiaryKey = imageBinder.getDefaultImageKey(card.imageIds[2], 3);
            }

            // Five ids give "+3" (5 - 2); three or fewer leave overlayCount null.
            if (card.imageIds.length > 3) {
                overlayCount = "+" + (card.imageIds.length - 2);
            }
        }

        // Bind images
        imageBinder.bindImage(primaryKey);

        // Visibility is set on every bind instead of being cached, and the secondary and tertiary
        // binders are only created once a key needs them.
        if (secondaryKey == null) {
            view.setSecondImageVisible(false);
        } else {
            view.setSecondImageVisible(true);
            getSecondaryImageBinder(view).bindImage(secondaryKey);
        }

        if (tertiaryKey == null) {
            view.setTertiaryImageVisible(false);
        } else {
            view.setTertiaryImageVisible(true);
            getTertiaryImageBinder(view).bindImage(tertiaryKey);
        }

        if (!Objects.equal(overlayCount, currTertiaryImageOverlay)) {
            view.setTertiaryImageOverlay(overlayCount);
            currTertiaryImageOverlay = overlayCount;
        }
    }

    private void bindProgress(CardListItemView.WithProgress view, CardEntry card) {
        // Progress is compared through MathUtil.equals instead of ==.
        if (currEntry == null || !MathUtil.equals(card.progress, currEntry.progress)) {
            view.setProgress(card.progress);
        }
        // A negative progress marks the bar indeterminate: for example, -1 gives true and 0.4
        // gives false. The assignment inside the call both stores the flag in the cache and passes
        // it on.
        boolean isIndeterminate = card.progress < 0;
        if (!Objects.equal(isIndeterminate, currProgressIndeterminate)) {
            view.setIndeterminate(currProgressIndeterminate = isIndeterminate);
        }
    }

    private void bindRemoteOptions(CardListItemView.WithRemoteOptions view, CardEntry card) {
        // Background color and the white-text flag are checked separately, as in bindText.
        if (currEntry == null || !Objects.equal(card.backgroundColor, currEntry.backgroundColor)) {
            view.setBackgroundColor(card.backgroundColor);
        }

        if (currEntry != null && Objects.equal(card.whiteText, currEntry.whiteText)) {
            return;
        }
        view.setWhiteText(card.whiteText);
    }

    private void bindIllustration(CardListItemView.WithIllustration view, CardEntry card) {
        if (currEntry != null && Objects.equal(card.illustration, currEntry.illustration)) {
            return;
        }
        view.setIllustration(card.illustration);
    }

    private void bindDecoration(CardListItemView.WithDecoration view, CardEntry card) {
        if (currEntry == null || !Objects.equal(card.coverColor, currEntry.coverColor)) {
            view.setCoverColor(card.coverColor);
        }

        if (currEntry == null || !Objects.equal(card.emoji, currEntry.emoji)) {
            view.setEmoji(card.emoji);
        }

        // The cover image is only looked at again when its URL changes. A coverColor of zero or
        // more wins and skips it, while null or -1 lets the URL be set. Changing only coverColor
        // does not apply the image again.
        if (currEntry == null || !Objects.equal(card.coverImageUrl, currEntry.coverImageUrl)) {
            // A valid cover color takes precedence over the cover image
            if (card.coverColor != null && card.coverColor >= 0) {
                return;
            }
            view.setCoverImageFromUrl(card.coverImageUrl);
        }
    }

    /**
     * Called when the item has been swiped
     */
    public void onSwiped() {
        // Swipes that arrive before the first bindItem are ignored.
        if (currEntry == null) {
            return;
        }

        delegate.onSwiped(currEntry);
    }

    /**
     * Only onAction must be implemented; onSwiped and onBecameVisible default to doing nothing.
     */
    public interface Delegate {
        Consumer onAction(int action, Object[] actionData, int type, String actionEventName);

        default void onSwiped(CardEntry card) {
        }

        default void onBecameVisible(CardEntry card) {
        }
    }
}
