/*
 * Creates gallery item and header binders for the views passed in.
 */
package capture.lib.views.photos;

public interface GalleryBinderFactory {
    GalleryItemBinder createItemBinder(GalleryItemView view);
    GalleryHeaderBinder createHeaderBinder(GalleryHeaderView view);
}
