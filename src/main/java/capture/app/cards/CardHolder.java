/*
 * Turns card list entries into Android views for a sectioned list. create picks a CardHolder
 * subclass and layout from a card type. Each holder then receives a CardListItemBinder that the
 * CardListBinder builds with the holder as its CardListItemView, and bind passes each CardEntry to
 * it. The base class keeps a swipe state and an unread flag, which package code reads through
 * canBeSwiped, canBeDismissed and showUnreadIndicator, and it forwards swipes to the item binder.
 * Each nested holder inflates one layout, finds its child views once in its constructor and
 * implements only the With* interfaces that layout can show.
 */
package capture.app.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.util.CrossFader;
import capture.app.util.ImagesUtil;
import capture.app.util.ViewUtil;
import capture.app.widget.RingDrawable;
import capture.app.widget.sectioned.AbstractSectionedAdapter;
import capture.lib.CaptureStrings;
import capture.lib.media.Image;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.util.async.Consumer;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.cards.CardListItemBinder;
import capture.lib.views.cards.CardListItemView;

import com.google.common.base.Strings;

import java.util.Locale;

public abstract class CardHolder extends AbstractSectionedAdapter.HeaderHolder
        implements CardListItemView, CardListItemView.WithText {

    /**
     * Null when the holder was built without a CardListBinder, in which case bind and onSwiped do
     * nothing.
     */
    protected final CardListItemBinder itemBinder;
    /**
     * Set by setSwipeToDismissState: 0 blocks swiping, 2 allows dismissal, and any other value
     * allows a swipe without dismissal.
     */
    private int swipeState;
    /**
     * Read through showUnreadIndicator(); subclasses that override the setter may not update it.
     */
    private boolean showUnreadIndicator;

    /**
     * The item binder is created here, so every subclass gets it before its own constructor body
     * runs.
     */
    protected CardHolder(View itemView, CardListBinder binder) {
        super(itemView);
        this.itemBinder = binder != null ? binder.createItemBinder(this) : null;
        // The description starts hidden; setDescription shows it again only for non-empty text,
        // and ActionHolder sets one right away.
        ViewUtil.setVisible(itemView.findViewById(R.id.description), false);
    }

    /**
     * Binding is a no-op without an item binder, so the views keep whatever a previous bind left
     * on them.
     */
    public void bind(CardEntry entry) {
        if (itemBinder != null) {
            itemBinder.bindItem(entry);
            // The entry's automation id becomes the content description, which lets UI tests and
            // accessibility find the card.
            itemView.setContentDescription(entry.getAutomationId());
        }
    }

    @Override
    public void setHeader(String header) {
        // The header view is optional in a layout; when it is absent the call is ignored.
        TextView textView = itemView.findViewById(R.id.header);
        if (textView != null) {
            ViewUtil.setTextFromHtml(textView, header);
            // Null or empty text hides the view, so a recycled holder does not show a stale
            // header.
            ViewUtil.setVisible(textView, !Strings.isNullOrEmpty(header));
        }
    }

    @Override
    public void setDescription(String description) {
        TextView textView = itemView.findViewById(R.id.description);
        if (textView != null) {
            ViewUtil.setTextFromHtml(textView, description);
            ViewUtil.setVisible(textView, !Strings.isNullOrEmpty(description));
        }
    }

    /**
     * The whole card becomes clickable, and the callback receives this holder.
     * SecondaryActionHolder attaches it to its action label instead.
     */
    @Override
    public void setAction(Consumer action) {
        itemView.setOnClickListener(view -> action.call(this));
    }

    @Override
    public void setSwipeToDismissState(int state) {
        this.swipeState = state;
    }

    /**
     * For example, state 1 gives true here and false from canBeDismissed, while state 2 gives true
     * from both.
     */
    boolean canBeSwiped() {
        return swipeState != 0;
    }

    boolean canBeDismissed() {
        return swipeState == 2;
    }

    /**
     * Swipes are forwarded only when a binder exists and the state is non-zero, so a card with
     * state 0 never reaches itemBinder.onSwiped.
     */
    void onSwiped() {
        if (itemBinder != null && canBeSwiped()) {
            itemBinder.onSwiped();
        }
    }

    boolean showUnreadIndicator() {
        return this.showUnreadIndicator;
    }

    /**
     * Only stores the flag. BackendCardHolder overrides this to change margins and activation
     * instead.
     */
    @Override
    public void setShowUnreadIndicator(boolean showUnreadIndicator) {
        this.showUnreadIndicator = showUnreadIndicator;
    }

    /**
     * Maps each supported card type to a holder. Several types share one holder class, and
     * ActionHolder is reused with different layouts: 506 uses the action layout without an icon,
     * 110 uses the plain item layout, and 10, 18, 22, 114 and 118 use the upload action layout.
     */
    public static CardHolder create(
            CardListBinder binder,
            @CardEntry.CardType int type,
            LayoutInflater inflater,
            ViewGroup parent) {

        switch (type) {
            case 108:
            case 302:
            case 306:
            case 414:
                return new MultiImageHolder(inflater, parent, binder);
            case 116:
            case 119:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 412:
            case 413:
                return new IllustrationHolder(inflater, parent, binder);
            case 506:
                return new ActionHolder(inflater, parent, binder, R.layout.holder_card_action_without_icon);
            case 502:
                return new ProgressActionHolder(inflater, parent, binder);
            case 4:
            case 12:
            case 14:
            case 16:
            case 20:
            case 113:
            case 117:
            case 410:
            case 504:
                return new IconHolder(inflater, parent, binder);
            case 110:
                return new ActionHolder(inflater, parent, binder, R.layout.holder_card_item);
            case 10:
            case 18:
            case 22:
            case 114:
            case 118:
                return new ActionHolder(inflater, parent, binder, R.layout.holder_card_upload_action);
            case 304:
            case 308:
                return new ImageHolder(inflater, parent, binder);
            case 2:
                return new ProgressImageHolder(inflater, parent, binder);
            case 402:
            case 406:
                // The type is passed on because RemoteCardHolder chooses its layout from it: 402
                // gets the action-with-icon layout and 406 gets the background-image layout.
                return new RemoteCardHolder(inflater, parent, binder, type);
            case 401:
                return new SecondaryActionHolder(inflater, parent, binder);
            case 403:
            case 404:
            case 405:
                // Construction for these three types is delegated to
                // ServiceMessageCardHolder.create, which also receives the type.
                return ServiceMessageCardHolder.create(inflater, parent, binder, type);
            case 407:
                return new SectionHeaderHolder(inflater, parent, binder);
            case 408:
                return new NoUpdatesHolder(inflater, parent, binder);
            case 411:
                return new BackendCardHolder(inflater, parent, binder);
            default:
                // Any type not listed fails fast, so a new card type needs a case here before it
                // can be shown. For example, type 999 throws with the message "Unsupported card
                // type '999'!".
                throw new IllegalArgumentException(String.format(Locale.US, "Unsupported card type '%d'!", type));
        }
    }

    /**
     * Shows only an upper-cased header and ignores descriptions.
     */
    private static class SectionHeaderHolder extends CardHolder implements WithText {
        private final TextView headerText;

        SectionHeaderHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_section_header, parent, false), binder);
            headerText = itemView.findViewById(R.id.header);
        }

        @Override
        public void setHeader(String header) {
            // toUpperCase() with no Locale uses the device default locale.
            headerText.setText(header.toUpperCase());
        }

        @Override
        public void setDescription(String description) { }
    }

    /**
     * Shows the header text in its message view and discards the description.
     */
    private static class NoUpdatesHolder extends CardHolder implements WithText {
        private final TextView message;

        NoUpdatesHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_no_updates, parent, false), binder);
            message = itemView.findViewById(R.id.message);
        }

        @Override
        public void setHeader(String header) {
            message.setText(header);
        }

        @Override
        public void setDescription(String description) { }
    }

    /**
     * Card with a background image, optional cover image, tint colour and corner emoji. It extends
     * ActionHolder, so it also gets that class's action label and default description.
     */
    public static class BackendCardHolder extends ActionHolder implements WithText, WithImage, WithDecoration {
        private final ImageView imageView;
        private final CardView background;
        private final View content;
        private final TextView emojiView;
        private final ImageView cornerDecorator;
        private final ImageView coverImageView;

        BackendCardHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater, parent, binder, R.layout.holder_backend_card_background_image);
            imageView = itemView.findViewById(R.id.image);
            // Clips the image to its view outline so it follows the card's shape.
            imageView.setClipToOutline(true);
            background = itemView.findViewById(R.id.background);
            content = itemView.findViewById(R.id.content);
            emojiView = itemView.findViewById(R.id.emoji);
            cornerDecorator = itemView.findViewById(R.id.corner_decorator);
            coverImageView = itemView.findViewById(R.id.cover_image);
            // The cover image stays hidden until setCoverImageFromUrl gets a non-empty URL.
            coverImageView.setVisibility(View.GONE);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        @Override
        public void setImageFromUrl(String url) {
            // The URL string is parsed as a Uri and loaded as a local resource, unlike the cover
            // image, which is fetched by URL.
            ImagesUtil.setImageFromLocalUri(imageView, Uri.parse(url));
        }

        @Override
        public void setCoverImageFromUrl(String url) {
            // A null or empty URL hides the cover, so a recycled holder drops the previous card's
            // cover.
            if (!Strings.isNullOrEmpty(url)) {
                coverImageView.setVisibility(View.VISIBLE);
                ImagesUtil.setImageFromURL(coverImageView, url);
            } else {
                coverImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void setImageVisible(boolean visible) {
            ViewUtil.setVisible(imageView, visible);
        }

        /**
         * Unread marks the item activated and swaps the 3dp gap: unread gives the background a top
         * margin of 0 and gives the image and content 3dp, while read gives the background a 3dp
         * top margin and the others 0. The base flag is not updated here.
         */
        @Override
        public void setShowUnreadIndicator(boolean showUnreadIndicator) {
            itemView.setActivated(showUnreadIndicator);
            Context context = itemView.getContext();
            int topMargin = showUnreadIndicator ? 0 : ViewUtil.getPxFromDp(context, 3);
            int marginSize = showUnreadIndicator ? ViewUtil.getPxFromDp(context, 3) : 0;
            ViewUtil.setMargins(background, 0, topMargin);
            ViewUtil.setMargins(imageView, marginSize);
            ViewUtil.setMargins(content, marginSize);
        }

        @Override
        public void setCoverColor(Integer color) {
            // Only positive colours are applied. For example, 0x336699 is formatted as "336699"
            // and parsed as "#E6336699". Null, zero or negative values, such as an int with the
            // top alpha bit set, clear the tint.
            if (color != null && color > 0) {
                // Cover the image with the given RGB color at E6 alpha
                String hexColor = String.format("%06x", color);
                imageView.setColorFilter(Color.parseColor("#E6" + hexColor), PorterDuff.Mode.SRC_OVER);
            } else {
                // A colour of 0 is fully transparent, so SRC_OVER with it leaves the image
                // unchanged.
                imageView.setColorFilter(0, PorterDuff.Mode.SRC_OVER);
            }
        }

        /**
         * The corner decorator and the emoji text are shown or hidden together, so the decorator
         * never appears without an emoji.
         */
        @Override
        public void setEmoji(String emoji) {
            if (!Strings.isNullOrEmpty(emoji)) {
                ViewUtil.setVisible(cornerDecorator, true);
                ViewUtil.setText(emojiView, emoji);
                ViewUtil.setVisible(emojiView, true);
            } else {
                ViewUtil.setVisible(cornerDecorator, false);
                ViewUtil.setVisible(emojiView, false);
            }
        }
    }

    /**
     * Upload-style card with one icon and a view behind it that can hold a pulsing ring.
     */
    private static class IconHolder extends CardHolder implements WithIcon {
        private final ImageView iconView;
        private final View pulseView;

        IconHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_upload_icon, parent, false), binder);
            iconView = itemView.findViewById(R.id.icon);
            pulseView = itemView.findViewById(R.id.transparent);
        }

        @Override
        public void setIcon(@CardEntry.CardIcon Integer icon) {
            // Null or unmapped icon ids leave the icon and pulse background exactly as the last
            // bind set them.
            Integer resId = icon == null ? null : getIconResId(icon);
            if (resId != null) {
                iconView.setImageResource(resId);
                // Only icon 5 gets the ring; every other mapped icon clears the pulse background.
                if (icon == 5) {
                    // An existing RingDrawable is kept on rebinding rather than replaced with a
                    // new one.
                    if (!(pulseView.getBackground() instanceof RingDrawable)) {
                        pulseView.setBackground(getRingDrawableForPulseAnimation());
                    }
                } else {
                    pulseView.setBackground(null);
                }
            }
        }

        /**
         * Builds a ring using the CloudAnimation type, coloured with the app's CaptureBlue500
         * resource.
         */
        private RingDrawable getRingDrawableForPulseAnimation() {
            RingDrawable ringDrawable = new RingDrawable(RingDrawable.AnimationType.CloudAnimation);
            ringDrawable.setColor(ContextCompat.getColor(itemView.getContext(), R.color.CaptureBlue500));
            return ringDrawable;
        }
    }

    /**
     * Card whose image, background colour and text colours are set remotely. It reuses
     * ActionHolder's label handling.
     */
    private static class RemoteCardHolder extends ActionHolder implements WithRemoteOptions {
        private final ImageView imageView;
        private final View backgroundView;

        RemoteCardHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder, @CardEntry.CardType int type) {
            super(inflater, parent,  binder, type == 402 ? R.layout.holder_card_action_with_icon : R.layout.holder_background_image);
            imageView = itemView.findViewById(R.id.image);
            backgroundView = itemView.findViewById(R.id.background);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        @Override
        public void setImageFromUrl(String url) {
            ImagesUtil.setImageFromURL(imageView, url);
        }

        @Override
        public void setImageVisible(boolean visible) {
            ViewUtil.setVisible(imageView, visible);
        }

        @Override
        public void setBackgroundColor(String backgroundColorHex) {
            // The colour is parsed by ViewUtil.parseColor with -1 as the second argument. As an
            // ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
            int backgroundColor = ViewUtil.parseColor(backgroundColorHex, -1);
            // CardView draws its own background, so its colour is set with setCardBackgroundColor;
            // any other view uses a plain background colour.
            if (backgroundView instanceof CardView) {
                ((CardView) backgroundView).setCardBackgroundColor(backgroundColor);
            } else {
                backgroundView.setBackgroundColor(backgroundColor);
            }
        }

        @Override
        public void setWhiteText(boolean whiteText) {
            Context context = itemView.getContext();
            final int primaryText = ContextCompat.getColor(context,whiteText ? R.color.TextPrimaryWhite : R.color.TextPrimary);
            final int secondaryText = ContextCompat.getColor(context, whiteText ? R.color.TextSecondaryWhite : R.color.TextSecondary);
            // With white text, the action label uses the same white as the header; otherwise it
            // uses the brand blue.
            final int action = whiteText ? primaryText : ContextCompat.getColor(context, R.color.CaptureBlue500);

            TextView header = itemView.findViewById(R.id.header);
            header.setTextColor(primaryText);

            TextView description = itemView.findViewById(R.id.description);
            description.setTextColor(secondaryText);

            TextView actionLabel = itemView.findViewById(R.id.action);
            actionLabel.setTextColor(action);

            ImageView gradient = itemView.findViewById(R.id.gradient);
            // Only some layouts have a gradient view. It is shown only under white text, and
            // resource 0 clears it.
            if (gradient != null) {
                gradient.setImageResource(whiteText ? R.drawable.gradient_holder_background_image : 0);
            }
        }
    }

    /**
     * Card with a drawable illustration and an optional action label.
     */
    private static class IllustrationHolder extends CardHolder implements WithIllustration, WithActionLabel {
        private final TextView actionView;
        private final ImageView illustrationView;

        IllustrationHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_illustration, parent, false), binder);
            actionView = itemView.findViewById(R.id.action);
            illustrationView = itemView.findViewById(R.id.illustration);
        }

        @Override
        public void setIllustration(@CardEntry.CardIllustration Integer illustration) {
            Integer resId = illustration == null ? null: getIllustrationResId(illustration);
            // A null or unmapped illustration leaves the view as it was, and nothing here hides it
            // again.
            if (resId != null) {
                illustrationView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                illustrationView.setImageResource(resId);
                ViewUtil.setVisible(illustrationView, true);
            }
        }

        @Override
        public void setActionText(String actionText) {
            // Empty text leaves the action view's visibility and text unchanged; it only ever gets
            // shown here.
            if (!Strings.isNullOrEmpty(actionText)) {
                ViewUtil.setVisible(actionView, true);
                actionView.setText(actionText);
            }
        }
    }

    /**
     * Shows up to three images, with an optional text overlay on the third and an optional action
     * label.
     */
    private static class MultiImageHolder extends CardHolder implements WithMultiImage, WithActionLabel {
        private final ImageView primary;
        private final ImageView secondary;
        private final ImageView tertiary;
        private final TextView overlay;

        MultiImageHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_large_images, parent, false), binder);
            primary = itemView.findViewById(R.id.imageView1);
            secondary = itemView.findViewById(R.id.imageView2);
            tertiary = itemView.findViewById(R.id.imageView3);
            overlay = itemView.findViewById(R.id.imageCountOverlay);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(primary, image);
            // A null image hides the primary view; the secondary and tertiary views are shown or
            // hidden only by their visibility setters.
            ViewUtil.setVisible(primary, image != null);
        }

        @Override
        public void setSecondaryImage(Image image) {
            ViewUtil.setImage(secondary, image);
        }

        @Override
        public void setTertiaryImage(Image image) {
            ViewUtil.setImage(tertiary, image);
        }

        @Override
        public void setTertiaryImageOverlay(String text) {
            overlay.setText(text);
            ViewUtil.setVisible(overlay, !Strings.isNullOrEmpty(text));
        }

        @Override
        public void setSecondImageVisible(boolean visible) {
            // The primary image's height ratio depends on whether a second image sits beside it:
            // square (1:1) when it does, 3:2 when it is alone.
            ViewUtil.setVisible(secondary, visible);
            ((ConstraintLayout.LayoutParams) primary.getLayoutParams()).dimensionRatio = visible ?
                    "H, 1:1" :
                    "H, 3:2";
        }

        @Override
        public void setTertiaryImageVisible(boolean visible) {
            // Hides the whole container of the third image, overlay included, rather than just the
            // image view.
            ViewUtil.setVisible(itemView.findViewById(R.id.imageView3container), visible);
        }

        @Override
        public void setActionText(String actionText) {
            TextView actionTextView = itemView.findViewById(R.id.action);
            actionTextView.setText(actionText);
            ViewUtil.setVisible(actionTextView, !Strings.isNullOrEmpty(actionText));
        }
    }

    /**
     * Card with a single end image. URL images are ignored.
     */
    private static class ImageHolder extends CardHolder implements CardListItemView.WithImage {
        private final ImageView imageView;

        ImageHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_end_image, parent, false), binder);
            imageView = itemView.findViewById(R.id.imageView1);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        /**
         * Intentionally a no-op; this holder only takes Image objects.
         */
        @Override
        public void setImageFromUrl(String url) { }

        @Override
        public void setImageVisible(boolean visible) {
            ViewUtil.setVisible(imageView, visible);
        }
    }

    /**
     * Card with a progress bar and an end image that changes through a CrossFader.
     */
    private static class ProgressImageHolder extends CardHolder implements CardListItemView.WithProgress, CardListItemView.WithImage {
        private final ProgressBar progressBar;
        private final CrossFader crossFader;

        ProgressImageHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_end_image_progress, parent, false), binder);
            progressBar = itemView.findViewById(R.id.progress);
            // The CrossFader owns the wrapper and the two image views, and it switches between
            // them when the image changes.
            crossFader = new CrossFader(
                    (ViewGroup) itemView.findViewById(R.id.image_wrapper),
                    (ImageView) itemView.findViewById(R.id.image1),
                    (ImageView) itemView.findViewById(R.id.image2)
            );
        }

        @Override
        public void setProgress(double value) {
            // The progress fraction is scaled to a whole percent and truncated. For example, 0.456
            // becomes 45, and 1.0 becomes 100.
            progressBar.setProgress((int) (value * 100));
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
            progressBar.setIndeterminate(indeterminate);
        }

        @Override
        public void setImage(Image image) {
            crossFader.setImage(image);
        }

        @Override
        public void setImageFromUrl(String url) { }

        @Override
        public void setImageVisible(boolean visible) {
            crossFader.setVisible(visible);
        }
    }

    /**
     * Card with a cancel-style action label next to a download progress bar.
     */
    private static class ProgressActionHolder extends CardHolder implements CardListItemView.WithProgress, CardListItemView.WithActionLabel {
        private final ProgressBar progressBar;
        private final TextView actionTextView;

        ProgressActionHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_card_progress_cancel, parent, false), binder);
            progressBar = itemView.findViewById(R.id.download_progress);
            actionTextView = itemView.findViewById(R.id.action);
        }

        @Override
        public void setProgress(double value) {
            // Same conversion as ProgressImageHolder: 0.999 truncates to 99, not 100.
            progressBar.setProgress((int) (value * 100));
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
            progressBar.setIndeterminate(indeterminate);
        }

        @Override
        public void setActionText(String actionText) {
            actionTextView.setText(actionText);
        }
    }

    /**
     * Generic card with an action label. Its layout is chosen by the caller, and RemoteCardHolder
     * and BackendCardHolder extend it.
     */
    private static class ActionHolder extends CardHolder implements CardListItemView.WithActionLabel {
        ActionHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder, int resId) {
            super(inflater.inflate(resId, parent, false), binder);
            // Every ActionHolder starts with this localized description, which also makes the
            // description view visible. The item binder can replace it later through
            // setDescription.
            setDescription(CaptureStrings.getString("Activity_CopyOld_DescriptionPhone"));
        }

        @Override
        public void setActionText(String actionText) {
            TextView action = itemView.findViewById(R.id.action);
            action.setText(actionText);
        }
    }

    /**
     * Card with two independent text actions and no header or description.
     */
    private static class SecondaryActionHolder extends CardHolder
            implements CardListItemView.WithActionLabel, CardListItemView.WithSecondaryAction {
        private final TextView actionView;
        private final TextView secondaryActionView;

        SecondaryActionHolder(LayoutInflater inflater, ViewGroup parent, CardListBinder binder) {
            super(inflater.inflate(R.layout.holder_show_and_dismiss, parent, false), binder);
            actionView = itemView.findViewById(R.id.action);
            secondaryActionView = itemView.findViewById(R.id.secondaryAction);
        }

        @Override
        public void setActionText(String actionText) {
            actionView.setText(actionText);
        }

        @Override
        public void setActionVisible(boolean visible) {
            ViewUtil.setVisible(actionView, visible);
        }

        /**
         * Unlike the base class, only the primary action label is clickable, not the whole card.
         */
        @Override
        public void setAction(Consumer action) {
            actionView.setOnClickListener(view -> action.call(this));
        }

        @Override
        public void setSecondaryActionText(String actionText) {
            secondaryActionView.setText(actionText);
        }

        @Override
        public void setSecondaryAction(Consumer action) {
            secondaryActionView.setOnClickListener(view -> action.call(this));
        }

        @Override
        public void setSecondActionVisible(boolean visible) {
            ViewUtil.setVisible(secondaryActionView, visible);
        }

        /**
         * Header and description are dropped because this layout shows only the two actions.
         */
        @Override
        public void setDescription(String description) { }

        @Override
        public void setHeader(String header) { }
    }

    /**
     * Maps an icon id to a drawable, or returns null for ids not listed, which callers treat as
     * "leave the icon as is".
     */
    private static Integer getIconResId(@CardEntry.CardIcon int iconType) {
        switch (iconType) {
            case 3:
                return R.drawable.material_lowpower;
            case 2:
                return R.drawable.cptr_wifi_off;
            case 1:
                return R.drawable.cptr_checkmark;
            case 5:
                return R.drawable.cptr_logo_blue;
            case 4:
                return R.drawable.tutorial1;
            case 6:
                return R.drawable.cptr_settings;
            default:
                return null;
        }
    }

    /**
     * Maps an illustration id to a drawable, or returns null for ids not listed, such as 2.
     */
    private static Integer getIllustrationResId(@CardEntry.CardIllustration int illustrationType) {
        switch (illustrationType) {
            case 1:
                return R.drawable.illustration_power_connected;
            case 3:
            // Ids 3 and 4 share the same drawable.
            case 4:
                return R.drawable.favorite_photos_illustration;
            case 5:
                return R.drawable.cptr_info_card;
            case 10:
                return R.drawable.illustration_facial_grouping;
            case 9:
                return R.drawable.illustration_photo_backup;
            case 8:
                return R.drawable.illustration_photo_backup_original_resolution;
            case 7:
                return R.drawable.illustration_deleted_photos_will_stay;
            case 6:
                return R.drawable.warning_sign_yellow;
            default:
                return null;
        }
    }
}
