/*
 * Callback asking for a slideshow to open at the item with this id.
 */
package capture.app.widget;

public interface SlideshowOpener {
    void openSlideshowAtItem(long itemId);
}
