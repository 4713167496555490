/*
 * Overloads createItemBinder by view type, so the static type of the view at the call site selects
 * the binder subclass returned.
 */
package capture.lib.views.slideshow;

public interface SlideshowItemBinderFactory {
  SlideshowItemBinder createItemBinder(SlideshowItemView itemView);
  SlideshowItemBinder.BurstPhoto createItemBinder(SlideshowItemView.BurstPhoto itemView);
  SlideshowItemBinder.LivePhoto createItemBinder(SlideshowItemView.LivePhoto itemView);
  SlideshowItemBinder.Video createItemBinder(SlideshowItemView.Video itemView);
}
