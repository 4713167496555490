/*
 * Declares the setters a card row must offer. The base interface covers the action, the unread
 * indicator and the swipe state, and each nested interface adds one optional feature that
 * CardListItemBinder detects with instanceof.
 */
package capture.lib.views.cards;

import capture.lib.media.Image;
import capture.lib.util.async.Consumer;

public interface CardListItemView {

    void setAction(Consumer action);

    void setShowUnreadIndicator(boolean showUnreadIndicator);

    /**
     * Receives 0 for cards that cannot be swiped away and 2 for those that can.
     */
    void setSwipeToDismissState(int state);

    interface WithActionLabel {
        void setActionText(String text);
    }

    interface WithSecondaryAction {
        void setActionVisible(boolean visible);

        void setSecondActionVisible(boolean visible);

        void setSecondaryAction(Consumer action);

        void setSecondaryActionText(String text);
    }

    interface WithText {
        void setHeader(String text);

        void setDescription(String text);
    }

    interface WithImage {
        void setImage(Image image);

        void setImageFromUrl(String url);

        void setImageVisible(boolean visible);
    }

    interface WithMultiImage {
        void setImage(Image image);

        void setSecondaryImage(Image image);

        void setTertiaryImage(Image image);

        void setTertiaryImageOverlay(String overlayCount);

        void setSecondImageVisible(boolean visible);

        void setTertiaryImageVisible(boolean visible);
    }

    interface WithIcon {
        void setIcon(Integer resId);
    }

    interface WithProgress {
        void setProgress(double progress);
        /**
         * Called with true when the bound progress is negative.
         */
        void setIndeterminate(boolean isIndeterminate);
    }

    /**
     * Because it extends WithImage, a view with remote options also gets its image bound.
     */
    interface WithRemoteOptions extends WithImage {
        void setBackgroundColor(String backgroundColor);

        void setWhiteText(boolean whiteText);
    }

    interface WithIllustration {
        void setIllustration(Integer illustration);
    }

    interface WithDecoration {
        void setCoverColor(Integer coverColor);

        void setCoverImageFromUrl(String coverImageUrl);

        void setEmoji(String emoji);
    }
}
