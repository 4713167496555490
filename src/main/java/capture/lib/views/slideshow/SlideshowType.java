/*
 * Enumerates three slideshow kinds: photos, album and collections.
 */
package capture.lib.views.slideshow;

public enum SlideshowType {
  PHOTOS, ALBUM, COLLECTIONS
}
