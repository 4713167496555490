/*
 * Creates the SelectableItemBinder for an item view; SelectableShareMediaBinder implements it.
 */
package capture.lib.views.misc;

public interface SelectableItemBinderFactory {
    SelectableItemBinder createSelectableItemBinder(SelectableItemView view);
}
