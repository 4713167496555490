/*
 * Turns a card entry's option and content maps into a ViewProps snapshot and pushes it into a
 * ServiceMessageCardView. ViewProps reads each setting, with its default, once per bind. bindItem
 * then compares the new snapshot field by field with the one from the previous bind, and calls a
 * view setter only when the card id changed or that value differs. Action strings pass through
 * RemoteCardService.prepareAction to become handlers. Each image slot gets either a built-in icon
 * or a URL routed through an ImageBinder, whose callback sets the loaded image on the view.
 */
package capture.lib.views.cards;

import capture.lib.analytics.Analytics;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.services.RemoteCardService;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.util.Identifiable;
import capture.lib.util.MapWrapper;

import com.google.common.base.Objects;

/**
 * Service messages cards binder
 */
class ServiceMessageCardBinder extends CardListItemBinder {
    /**
     * Turns the action strings from the option map into the handlers given to the view's three
     * action setters.
     */
    private final RemoteCardService remoteCardService;
    /**
     * One binder per image slot, created once in the constructor and reused for every bind of this
     * view.
     */
    private final ImageBinder image1Binder;
    private final ImageBinder image2Binder;
    private final ServiceMessageCardView view;
    /**
     * Snapshot from the previous bindItem call, or null before the first one; bindItem diffs
     * against it to skip setters whose value has not changed.
     */
    private ViewProps currProps;

    public ServiceMessageCardBinder(ImageFetcher imageFetcher, Delegate delegate,
                                    ServiceMessageCardView view, RemoteCardService remoteCardService,
                                    Analytics analytics) {
        super(imageFetcher, delegate, view, analytics);
        this.remoteCardService = remoteCardService;
        this.view = view;
        // The lambda receives the view and the fetched image and routes the image to the first
        // slot; the second binder below does the same for the second slot.
        image1Binder = ImageBinder.from(imageFetcher, view, (v, img) -> {
            v.setImage1(img);
        });
        image2Binder = ImageBinder.from(imageFetcher, view, (v, img) -> {
            v.setImage2(img);
        });
    }

    @Override
    public void bindItem(Identifiable o) {
        // Items bound here must be CardEntry instances; any other Identifiable throws
        // ClassCastException at this cast.
        final CardEntry cardEntry = (CardEntry) o;
        final ViewProps p = new ViewProps(o.getId(),
                cardEntry.showUnreadIndicator,
                cardEntry.optionsWrapper,
                cardEntry.contentWrapper);

        // A missing snapshot or a different id forces every gated setter below to run, so a reused
        // view never keeps values from another card. Example: rebinding id 7 after id 7 updates
        // only the fields that differ, while binding id 8 after id 7 rewrites all of them.
        boolean newCard = (currProps == null || currProps.id != p.id);

        if (newCard || !Objects.equal(currProps.showUnreadIndicator, p.showUnreadIndicator)) {
            view.setShowUnreadIndicator(p.showUnreadIndicator);
        }
        final long cardId = cardEntry.getId();

        if (newCard || !Objects.equal(currProps.action1, p.action1)) {
            // prepareAction receives the raw option string, which is absent when the option is not
            // set; the view's handler is replaced only on a new card or when that string changed.
            view.setOnAction1Handler(remoteCardService.prepareAction(cardId, p.action1));
        }

        if (newCard || !Objects.equal(currProps.action2, p.action2)) {
            view.setOnAction2Handler(remoteCardService.prepareAction(cardId, p.action2));
        }

        if (newCard || !Objects.equal(currProps.cardAction, p.cardAction)) {
            view.setOnCardActionHandler(remoteCardService.prepareAction(cardId, p.cardAction));
        }

        // canBeSwiped is an int (2 or 0) rather than a boolean, because setSwipeToDismissState
        // takes that int form.
        if (newCard || !Objects.equal(currProps.canBeSwiped, p.canBeSwiped)) {
            view.setSwipeToDismissState(p.canBeSwiped);
        }

        if (newCard || !Objects.equal(currProps.backgroundColor, p.backgroundColor)) {
            view.setCardBackgroundColor(p.backgroundColor);
        }

        if (newCard || !Objects.equal(currProps.titleVisible, p.titleVisible)) {
            view.setTitleVisible(p.titleVisible);
        }

        if (newCard || !Objects.equal(currProps.titleText, p.titleText)) {
            view.setTitleText(p.titleText);
        }

        if (newCard || !Objects.equal(currProps.titleColor, p.titleColor)) {
            view.setTitleColor(p.titleColor);
        }

        if (newCard || !Objects.equal(currProps.titleSize, p.titleSize)) {
            view.setTitleSize(p.titleSize);
        }

        if (newCard || !Objects.equal(currProps.titleAlignment, p.titleAlignment)) {
            view.setTitleAlignment(p.titleAlignment);
        }

        if (newCard || !Objects.equal(currProps.descriptionVisible, p.descriptionVisible)) {
            view.setDescriptionVisible(p.descriptionVisible);
        }

        if (newCard || !Objects.equal(currProps.descriptionText, p.descriptionText)) {
            view.setDescriptionText(p.descriptionText);
        }

        if (newCard || !Objects.equal(currProps.descriptionColor, p.descriptionColor)) {
            view.setDescriptionColor(p.descriptionColor);
        }

        if (newCard || !Objects.equal(currProps.descriptionSize, p.descriptionSize)) {
            view.setDescriptionSize(p.descriptionSize);
        }

        if (newCard || !Objects.equal(currProps.descriptionAlignment, p.descriptionAlignment)) {
            view.setDescriptionAlignment(p.descriptionAlignment);
        }

        if (newCard || !Objects.equal(currProps.action1Visible, p.action1Visible)) {
            view.setAction1Visible(p.action1Visible);
        }

        if (newCard || !Objects.equal(currProps.action1Text, p.action1Text)) {
            view.setAction1Text(p.action1Text);
        }

        if (newCard || !Objects.equal(currProps.action1Color, p.action1Color)) {
            view.setAction1Color(p.action1Color);
        }

        if (newCard || !Objects.equal(currProps.action1Size, p.action1Size)) {
            view.setAction1Size(p.action1Size);
        }

        if (newCard || !Objects.equal(currProps.action1Alignment, p.action1Alignment)) {
            view.setAction1Alignment(p.action1Alignment);
        }

        if (newCard || !Objects.equal(currProps.action2Visible, p.action2Visible)) {
            view.setAction2Visible(p.action2Visible);
        }

        if (newCard || !Objects.equal(currProps.action2Text, p.action2Text)) {
            view.setAction2Text(p.action2Text);
        }

        if (newCard || !Objects.equal(currProps.action2Color, p.action2Color)) {
            view.setAction2Color(p.action2Color);
        }

        if (newCard || !Objects.equal(currProps.action2Size, p.action2Size)){
            view.setAction2Size(p.action2Size);
        }

        if (newCard || !Objects.equal(currProps.action2Alignment, p.action2Alignment)) {
            view.setAction2Alignment(p.action2Alignment);
        }

        if (newCard || !Objects.equal(currProps.image1Visible, p.image1Visible)) {
            view.setImage1Visible(p.image1Visible);
        }

        // A valid built-in icon is used only when there is no URL; otherwise the URL, which may be
        // null, goes to the image binder. Unlike the other fields, this branch is not gated on
        // newCard or a change and runs on every bind.
        if (p.image1Url == null && p.image1InternalIcon != null) {
            view.setImage1Icon(p.image1InternalIcon);
        } else {
            image1Binder.bindImage(cardId, p.image1Url, 0);
        }

        if (newCard || !Objects.equal(currProps.image1ScaleType, p.image1ScaleType)) {
            view.setImage1ScaleType(p.image1ScaleType);
        }

        if (newCard || !Objects.equal(currProps.image2Visible, p.image2Visible)) {
            view.setImage2Visible(p.image2Visible);
        }

        // Same rule as the first slot: a URL takes precedence over a built-in icon.
        if (p.image2Url == null && p.image2InternalIcon != null) {
            view.setImage2Icon(p.image2InternalIcon);
        } else {
            image2Binder.bindImage(cardId, p.image2Url, 1);
        }

        if (newCard || !Objects.equal(currProps.image2ScaleType, p.image2ScaleType)) {
            view.setImage2ScaleType(p.image2ScaleType);
        }

        // Stored only after all setters have run, so every comparison above sees the previous
        // bind's values rather than the current ones.
        currProps = p;
    }

    /**
     * Immutable snapshot of one card's display settings with defaults already applied, built fresh
     * on every bind so that bindItem can compare two snapshots field by field.
     */
    private class ViewProps {
        final long id;
        final boolean showUnreadIndicator;
        final int canBeSwiped;
        final String action1;
        final String action2;
        final String cardAction;
        final String backgroundColor;
        final boolean titleVisible;
        final String titleText;
        final String titleColor;
        final int titleSize;
        final String titleAlignment;
        final boolean descriptionVisible;
        final String descriptionText;
        final String descriptionColor;
        final int descriptionSize;
        final String descriptionAlignment;
        final boolean action1Visible;
        final String action1Text;
        final String action1Color;
        final int action1Size;
        final String action1Alignment;
        final boolean action2Visible;
        final String action2Text;
        final String action2Color;
        final int action2Size;
        final String action2Alignment;
        final boolean image1Visible;
        final String image1Url;
        final String image1InternalIcon;
        final String image1ScaleType;
        final boolean image2Visible;
        final String image2Url;
        final String image2InternalIcon;
        final String image2ScaleType;

        /**
         * Behavior settings (the actions and dismissibility) come from the options map; text,
         * style and image settings come from the content map. Sizes fall back to 14 and alignments
         * to start, except the second action, which defaults to end.
         */
        ViewProps(long id, boolean showUnreadIndicator, MapWrapper optionsWrapper, MapWrapper contentWrapper) {
            this.id = id;
            this.showUnreadIndicator = showUnreadIndicator;
            // Cards are dismissible unless "dismissible" is explicitly false. This gives 2 for
            // dismissible and 0 for not dismissible.
            this.canBeSwiped = optionsWrapper.getBoolean("dismissible", true) ? 2 : 0;
            this.action1 = optionsWrapper.getString("action1");
            this.action2 = optionsWrapper.getString("action2");
            this.cardAction = optionsWrapper.getString("card_action");
            this.backgroundColor = contentWrapper.getString("background_color", "#FFFFFF");
            // The title shows only when title_text is present; its color, size and alignment keys
            // do not affect visibility.
            this.titleVisible = contentWrapper.containsKeyForString("title_text");
            this.titleText = contentWrapper.getString("title_text");
            this.titleColor = contentWrapper.getString("title_color", "#DE000000");
            this.titleSize = contentWrapper.getInt("title_size", 14);
            this.titleAlignment = contentWrapper.getString("title_alignment", "start");
            this.descriptionVisible = contentWrapper.containsKeyForString("description_text");
            this.descriptionText = contentWrapper.getString("description_text");
            this.descriptionColor = contentWrapper.getString("description_color", "#8B000000");
            this.descriptionSize = contentWrapper.getInt("description_size", 14);
            this.descriptionAlignment = contentWrapper.getString("description_alignment", "start");
            // An action button shows only if it has text and something to run, either its own
            // action or the card-wide action. Example: action1_text set, action1 absent and
            // card_action set gives true; with card_action also absent it gives false. action1 and
            // cardAction must be assigned before this line reads them.
            this.action1Visible = contentWrapper.containsKeyForString("action1_text")
                    && (action1 != null || cardAction != null);
            this.action1Text = contentWrapper.getString("action1_text");
            this.action1Color = contentWrapper.getString("action1_color", "#0091D2");
            this.action1Size = contentWrapper.getInt("action1_size", 14);
            this.action1Alignment = contentWrapper.getString("action1_alignment", "start");
            this.action2Visible = contentWrapper.containsKeyForString("action2_text")
                    && (action2 != null || cardAction != null);
            this.action2Text = contentWrapper.getString("action2_text");
            this.action2Color = contentWrapper.getString("action2_color", "#0091D2");
            this.action2Size = contentWrapper.getInt("action2_size", 14);
            this.action2Alignment = contentWrapper.getString("action2_alignment", "end");
            // Icon ids that are not on the accepted list become null here, so they count as absent
            // both for the visibility flag and for the icon branch in bindItem.
            this.image1InternalIcon = ServiceMessageCardView.validInternalIcon(contentWrapper.getString("image1_internal"));
            // The image is visible with either a URL key or a valid icon. image1InternalIcon is
            // assigned on the line above because this line reads it.
            this.image1Visible = contentWrapper.containsKeyForString("image1_url") || image1InternalIcon != null;
            this.image1Url = contentWrapper.getString("image1_url");
            this.image1ScaleType = contentWrapper.getString("image1_scale_type", "fit");
            this.image2InternalIcon = ServiceMessageCardView.validInternalIcon(contentWrapper.getString("image2_internal"));
            this.image2Visible = (contentWrapper.containsKeyForString("image2_url") || image2InternalIcon != null);
            this.image2Url = contentWrapper.getString("image2_url");
            this.image2ScaleType = contentWrapper.getString("image2_scale_type", "fit");
        }
    }
}
