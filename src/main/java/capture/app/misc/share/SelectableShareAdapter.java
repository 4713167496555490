/*
 * Feeds a list of file objects into share-selection tiles: the adapter inflates one holder per row
 * and hands each FileObject to an item binder that the shared SelectableShareMediaBinder creates
 * for that holder. The item binder then calls back through SelectableItemView to set the image,
 * the check overlay and the shrink animation. The list is held by reference, so items its owner
 * appends later show up once the owner notifies the adapter.
 */
package capture.app.misc.share;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.SelectAnimationRunner;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.views.misc.SelectableItemBinder;
import capture.lib.views.misc.SelectableItemBinderFactory;
import capture.lib.views.misc.SelectableItemView;
import capture.lib.views.misc.SelectableShareMediaBinder;

import java.util.List;

public class SelectableShareAdapter extends RecyclerView.Adapter {
    /**
     * A selected tile shrinks to 95% of its size; 1 restores full size.
     */
    public static final float SELECTED_SCALEFACTOR = 0.95f;
    public static final float UNSELECTED_SCALEFACTOR = 1f;

    private final SelectableShareMediaBinder binder;
    /**
     * Held by reference, not copied; the owner fills the list and sends the insert notifications.
     */
    private final List<FileObject> photos;

    public SelectableShareAdapter(final SelectableShareMediaBinder binder, final List<FileObject> photos) {
        this.binder = binder;
        this.photos = photos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_selectable_share_item, parent, false);
        // The media binder serves as the item binder factory, so each holder gets its own item
        // binder tied to that holder's view.
        return new SelectableShareItemViewHolder(view, binder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards the cast; onCreateViewHolder only creates SelectableShareItemViewHolder, so every
        // holder from this adapter passes.
        if (holder instanceof SelectableShareItemViewHolder) {
            final FileObject object = photos.get(position);
            ((SelectableShareItemViewHolder) holder).bind(object);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can lay out before any data exists.
        return photos == null ? 0 : photos.size();
    }

    private static class SelectableShareItemViewHolder extends RecyclerView.ViewHolder
            implements SelectableItemView {

        private final ImageView selectedBorderView;
        private final ImageView selectOverlay;
        private final ImageView imageView;
        private final Drawable unselectedIcon;
        private final Drawable selectedIcon;
        private final SelectableItemBinder binder;

        /**
         * Kept so that a new selection change can cancel one still running, and the two animations
         * don't compete for the same scale values.
         */
        private AnimatorSet lastAnimation;

        public SelectableShareItemViewHolder(final View view, final SelectableItemBinderFactory binderFactory) {
            super(view);
            this.imageView = view.findViewById(R.id.image_view);
            this.selectedBorderView = view.findViewById(R.id.image_select_border);
            this.selectOverlay = view.findViewById(R.id.image_select_overlay);

            // Created once per holder, not per bind; a recycled holder reuses the same item binder
            // and rebinds it to another FileObject.
            this.binder = binderFactory.createSelectableItemBinder(this);

            final Context context = itemView.getContext();
            this.unselectedIcon = ViewUtil.getDrawable(context, R.drawable.thumb_unselected);
            this.selectedIcon = ViewUtil.getDrawable(context, R.drawable.material_checked_circle);

            // Taps go to the item binder, which decides the new state and calls back into
            // setSelectionOverlayChecked and animateToSelection.
            itemView.setOnClickListener(v -> binder.onTapped());
        }

        public void bind(FileObject fileObject) {
            binder.bind(fileObject);
        }

        @Override
        public void setSelectionOverlayChecked(final boolean checked) {
            // The border is GONE rather than INVISIBLE when unchecked; the icon swaps between the
            // two drawables loaded in the constructor.
            if (checked) {
                selectOverlay.setImageDrawable(selectedIcon);
                selectedBorderView.setVisibility(View.VISIBLE);
            } else {
                selectOverlay.setImageDrawable(unselectedIcon);
                selectedBorderView.setVisibility(View.GONE);
            }
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        @Override
        public void animateToSelection(boolean selected, boolean immediate) {
            // Immediate snaps straight to the end state; otherwise the change is animated by
            // SelectAnimationRunner.
            if (immediate) {
                setScale(selected);
            } else {
                runScaleAnimation(selected);
            }
        }

        private void setScale(final boolean selected) {
            final float scale = selected ? SELECTED_SCALEFACTOR : UNSELECTED_SCALEFACTOR;
            itemView.setScaleX(scale);
            itemView.setScaleY(scale);
            // Counter-scale so the overlay icon keeps its size while the item is shrunk
            selectOverlay.setScaleX(1.0526316f);
            selectOverlay.setScaleY(1.0526316f);
            // A negative Z places the selected tile below its siblings in drawing order; 0
            // restores it.
            itemView.setTranslationZ(selected ? -1f : 0f);
        }

        private void runScaleAnimation(final boolean selected) {
            if (selected) {
                final AnimatorSet animationSet =
                        SelectAnimationRunner.getSelectAnimation(itemView, selectOverlay,
                                SELECTED_SCALEFACTOR, -1f);
                runAnimation(animationSet);
            } else {
                final AnimatorSet animationSet =
                        SelectAnimationRunner.getDeselectAnimation(itemView, selectOverlay,
                                UNSELECTED_SCALEFACTOR, 0f);
                runAnimation(animationSet);
            }
        }

        private void runAnimation(final AnimatorSet animationSet) {
            // Only a still-running animation is cancelled; the new set is always stored, so the
            // next call can cancel it in turn.
            if (lastAnimation != null && lastAnimation.isRunning()) {
                lastAnimation.cancel();
            }
            animationSet.start();
            lastAnimation = animationSet;
        }
    }
}
