package ly.img.android.pesdk.ui.model.state;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * This is an ImglyState to store UI specific state for the ´StickerToolPanel´.
 */
public class UiStateSticker extends ImglyState {

    /**
     * Zero selects the first sticker page by default, so a fresh state opens on the first category
     * rather than on no selection.
     */
    private int selectedCategory = 0;
    /**
     * Null until a sticker is pre selected; nothing here clears it except passing null to the
     * setter.
     */
    private ImageStickerAsset selectedMetadataImageStickerAsset;

    /**
     * Getter to retrieve the last pre selected sticker item in favorite.
     *
     * @return the {@link ImageStickerAsset} of the sticker
     */
    public ImageStickerAsset getSelectedMetadataImageStickerAsset() {
        return selectedMetadataImageStickerAsset;
    }

    /**
     * Setter to pre select a sticker item in the favorite page.
     */
    public void setSelectedMetadataImageStickerAsset(ImageStickerAsset selectedMetadataImageStickerAsset) {
        // No event is dispatched here, unlike the category setter, so listeners learn of this
        // change only by reading the getter.
        this.selectedMetadataImageStickerAsset = selectedMetadataImageStickerAsset;
    }

    /**
     * Getter to retrieve the last selected category of sticker pages.
     *
     * @return the zero based index of the sticker page.
     */
    public int getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Setter to edit the last selected category of sticker pages.
     */
    public void setSelectedCategory(int index) {
        // The index is stored without a range check; an index past the page count is kept as is.
        selectedCategory = index;
        // Dispatched on every call, even when the index is unchanged.
        dispatchEvent(Event.SELECTED_CATEGORY_CHANGED);
    }

    /**
     * All available events which are dispatched by this {@link UiStateSticker} instance.
     */
    @ImglyEvents
    public static final class Event {
        /**
         * Prefix for event names; the event string becomes
         * "UiStateSticker.SELECTED_CATEGORY_CHANGED".
         */
        private static final String CLASS = "UiStateSticker.";

        /**
         * Called if the selected Category changed.
         */
        public static final String SELECTED_CATEGORY_CHANGED = Event.CLASS + "SELECTED_CATEGORY_CHANGED";
    }
}
