package ly.img.android.pesdk.ui.model.state;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * This is an ImglyState to store UI specific state for the ´VideoLibraryToolPanel´.
 */
public final class UiStateVideoLibrary extends ImglyState {

    /**
     * Minus one marks that no video page has been chosen yet; readers must handle it before using
     * the value as an index.
     */
    private int selectedCategory = -1;

    /**
     * Getter to retrieve the last selected category of video asset pages.
     *
     * @return the zero based index of the video asset page.
     */
    public final int getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Setter to edit the last selected category of video asset pages.
     */
    public final void setSelectedCategory(int index) {
        // Stored without a range check and dispatched even if the value did not change.
        selectedCategory = index;
        dispatchEvent(Event.SELECTED_CATEGORY_CHANGED);
    }

    /**
     * All available events which are dispatched by this {@link UiStateVideoLibrary} instance.
     */
    @ImglyEvents
    public static final class Event {
        /**
         * The prefix already ends in a dot and another dot is appended below, so the event string
         * carries two dots in a row; listeners must match that exact string.
         */
        private static final String CLASS = "UiStateVideoLibrary.";

        /**
         * Called if the selected Category changed.
         */
        public static final String SELECTED_CATEGORY_CHANGED = Event.CLASS + "." + "SELECTED_CATEGORY_CHANGED";

        /**
         * Single shared instance; the private constructor keeps other code from creating more.
         */
        public static final Event INSTANCE = new Event();

        private Event() {

        }
    }
}
