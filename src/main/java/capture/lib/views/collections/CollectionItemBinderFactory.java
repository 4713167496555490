package capture.lib.views.collections;

/**
 * Interface for a factory that creates instances of CollectionItemBinder.
 */
public interface CollectionItemBinderFactory {
    /**
     * Called once per item view to make the binder that keeps it updated.
     */
    CollectionItemBinder createItemBinder(CollectionItemView view);
}
