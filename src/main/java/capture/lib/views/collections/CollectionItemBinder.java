/*
 * Binds one photo item of a collection to its view. The static viewPropsSelector turns the
 * collection's photos, the select-mode flag and the favorite reactions into an immutable list of
 * ViewProps ordered by creation time. bind pushes one of those ViewProps into the view and only
 * updates the parts whose values differ from the previously bound props. Presses and long presses
 * go to the shared CollectionBinder with the id of the last bound item.
 */
package capture.lib.views.collections;

import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.state.CollectionState;
import capture.lib.state.TimelineState;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Binder for an item in a collection.
 */
public class CollectionItemBinder {
    /**
     * Per-item value object whose equality covers id, selectMode and isFavorite, so two props
     * built from the same state compare equal.
     */
    public static class ViewProps implements Identifiable {
        public final long id;
        public final boolean selectMode;
        public final boolean isFavorite;

        public ViewProps(FileObject file, boolean selectMode, boolean isFavorite) {
            this.id = file.id;
            this.selectMode = selectMode;
            this.isFavorite = isFavorite;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            // Requires the exact same runtime class, so an instance of a subclass never equals a
            // plain ViewProps.
            return obj != null
                    && obj.getClass().equals(getClass())
                    && id == ((ViewProps) obj).id
                    && selectMode == ((ViewProps) obj).selectMode
                    && isFavorite == ((ViewProps) obj).isFavorite;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id, selectMode, isFavorite);
        }
    }

    final CollectionBinder collectionBinder;
    private final ImageBinder imageBinder;

    protected final CollectionItemView view;
    protected ViewProps currProps;
    /**
     * Kept as a nullable Boolean so it is null until the first bind, which makes the first
     * comparison in bind differ and set the overlay visibility.
     */
    private Boolean currSelectionActive;

    /**
     * Create a new instance.
     * @param  view  the view to update to show the photo in
     */
    CollectionItemBinder(CollectionItemView view, CollectionBinder collectionBinder, ImageFetcher fetcher) {
        if (view == null) {
            throw new IllegalArgumentException("view was null");
        }
        this.view = view;
        this.collectionBinder = collectionBinder;

        this.imageBinder = ImageBinder.from(fetcher, view, ImageBinder.ImageView::setImage);
    }

    public long getCurrentItemId() {
        // Before any bind there are no props, so presses that early report id 0.
        return currProps == null ? 0 : currProps.getId();
    }

    public void wasPressed() {
        collectionBinder.onItemPressed(getCurrentItemId());
    }

    public boolean wasLongPressed() {
        collectionBinder.onItemLongPressed(getCurrentItemId());
        return true;
    }

    static final Selector<List<ViewProps>> viewPropsSelector =
            new MappingSelector3<List<FileObject>, Boolean, SparseArray<?>, List<ViewProps>>(
                    CollectionState.photosSelector, CollectionState.selectModeSelector, TimelineState.favoriteReactionsSelector
            ) {
        @Override
        public List<ViewProps> map(List<FileObject> photos, Boolean selectMode, SparseArray<?> favoriteReactions) {
            final ImmutableList.Builder<ViewProps> result = ImmutableList.builder();

            // Build the view props
            final List<FileObject> sortedPhotos = new ArrayList<>(photos);
            // The input is copied before sorting so the selector's source list is left untouched;
            // photos end up in ascending creationTime order.
            Collections.sort(sortedPhotos, Comparator.comparingDouble(file -> file.creationTime));
            for (FileObject photo : sortedPhotos) {
                // Only the presence of the photo id as a key counts; the stored reaction value is
                // ignored.
                final boolean isFavorite = favoriteReactions.containsKey(photo.getId());
                result.add(new ViewProps(photo, selectMode, isFavorite));
            }

            return result.build();
        }
    };

    public void bind(ViewProps viewProps) {
        final long id = viewProps.getId();
        final boolean selectMode = viewProps.selectMode;
        // Selection is only queried in select mode; outside it the item is always treated as
        // unselected.
        final boolean isSelected = selectMode && collectionBinder.isSelected(id);
        final boolean isFirstTime = currProps == null;

        // The image is rebound only when the id changes, for example when the view is reused for a
        // different photo.
        if (isFirstTime || !Objects.equal(currProps.getId(), viewProps.getId())) {
            imageBinder.bindImage(viewProps.getId(), 1);
        }

        if (isFirstTime || !Objects.equal(currProps.selectMode, viewProps.selectMode)) {
            view.setSelectMode(viewProps.selectMode);
        }

        if (isFirstTime || !Objects.equal(currProps.isFavorite, viewProps.isFavorite)) {
            view.setFavoriteOverlayVisible(viewProps.isFavorite);
        }

        if (!Objects.equal(selectMode, currSelectionActive)) {
            view.setSelectionOverlayVisible(selectMode);
            currSelectionActive = selectMode;
        }

        // The checked state is pushed on every bind because the selection set can change while the
        // props stay equal.
        if (selectMode) {
            view.setSelectionOverlayChecked(isSelected);
        } else {
            view.setSelectionOverlayChecked(false);
        }

        // Stored last so that each comparison above sees the previously bound props.
        this.currProps = viewProps;
    }
}
