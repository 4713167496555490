/*
 * Creates the binders for the three kinds of fast scroller row, giving each binder its view.
 */
package capture.lib.views.photos;

public interface FastScrollerBinderFactory {
    FastScrollerLocationBinder createLocationBinder(FastScrollerLocationView view);
    FastScrollerItemBinder createItemBinder(FastScrollerItemView view);
    FastScrollerHeaderBinder createHeaderBinder(FastScrollerHeaderView view);
}
