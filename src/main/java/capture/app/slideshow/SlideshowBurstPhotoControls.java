/*
 * Runs a strip of burst photo thumbnails for the slideshow item in view and keeps its highlight in
 * step with the chosen item. setActiveBurstPhoto drops the previous adapter, builds a new one from
 * the view holder's binder and file list, preselects the first master item and scrolls it to the
 * centre. A tap on a thumbnail sends its adapter position to the binder's onItemSelected, while
 * selectItem, called through BurstPhotoListener, moves the highlight. Whether the strip shows
 * depends on three flags (enabled, burst photo selected, not hidden by user), applied together in
 * one posted update.
 */
package capture.app.slideshow;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.BurstPhotoItemFrameLayout;
import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.async.Function;
import capture.lib.views.slideshow.BurstPhotoListener;
import capture.lib.views.slideshow.SlideshowItemBinder;

import java.util.ArrayList;
import java.util.List;

public class SlideshowBurstPhotoControls implements BurstPhotoListener {
    private final RecyclerView burstPhotoItemsView;
    private final Context context;
    private boolean isBurstPhotoSelected;
    private BurstPhotoItemsSelectionAdapter selectionAdapter;
    private SlideshowItemBinder.BurstPhoto binder;
    private boolean areControlsEnabled;
    private boolean controlsHiddenByUser;
    private boolean updatingVisibility;

    SlideshowBurstPhotoControls(final View burstPhotoItemsView) {
        this.burstPhotoItemsView = (RecyclerView) burstPhotoItemsView;
        context = this.burstPhotoItemsView.getContext();
        final RecyclerView.LayoutManager burstPhotoItemsLayoutManager = this.burstPhotoItemsView.getLayoutManager();
        // Gives every item 2dp of top spacing and 1dp on each side, plus 2dp of extra outer margin
        // left of the first item and right of the last; for example, at a density of 2 that is 4px
        // on top, 6px left of the first item, 2px between neighbours on each side and 6px right of
        // the last item.
        this.burstPhotoItemsView.addItemDecoration(new DividerItemDecoration(context, burstPhotoItemsLayoutManager.getLayoutDirection()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int itemPosition = parent.getChildAdapterPosition(view);
                final int itemCount = state.getItemCount();
                // Converted on every call, so a change in display density is picked up without
                // caching.
                final int dividerSizePx = ViewUtil.getPxFromDp(context, 1);
                final int topSpacingDp = ViewUtil.getPxFromDp(context, 2);
                final int dividerSpacingDp = dividerSizePx + topSpacingDp;

                outRect.top = topSpacingDp;
                outRect.left = itemPosition > 0 ? dividerSizePx : dividerSpacingDp;
                outRect.right = itemPosition >= itemCount - 1 ? dividerSpacingDp : dividerSizePx;
            }
        });
    }

    public void setControlsEnabled(final boolean controlsEnabled) {
        this.areControlsEnabled = controlsEnabled;
        updateVisibility();
    }

    public void toggleHiddenByUser() {
        controlsHiddenByUser = !controlsHiddenByUser;
        updateVisibility();
    }

    /**
     * Collapses bursts of calls into one posted update: while one is pending, later calls return
     * at once, but the runnable reads the flags only when it runs, so it sees the latest values,
     * e.g. setControlsEnabled(true) followed by toggleHiddenByUser() before the post runs gives
     * one update that reflects both.
     */
    private void updateVisibility() {
        if (updatingVisibility) {
            return;
        }

        updatingVisibility = true;
        burstPhotoItemsView.post(() -> {
            final boolean visible = areControlsEnabled && isBurstPhotoSelected && !controlsHiddenByUser;
            // Touches the view only when its visible state differs from the target, so repeated
            // updates with the same flags do nothing.
            if ((burstPhotoItemsView.getVisibility() == View.VISIBLE) != visible) {
                ViewUtil.setVisible(burstPhotoItemsView, visible);
            }
            updatingVisibility = false;
        });
    }

    /**
     * Passing null clears the selection and hides the strip; otherwise the old adapter's image
     * bindings and binder are reset before the new adapter replaces it.
     */
    void setActiveBurstPhoto(final BurstPhotoViewHolder viewHolder) {
        if (selectionAdapter != null) {
            selectionAdapter.cleanup();
            selectionAdapter = null;
        }

        isBurstPhotoSelected = viewHolder != null;

        if (isBurstPhotoSelected) {
            // The callback gets the tapped holder's adapter position as an Integer and reads the
            // binder field when it runs, so it always goes to the binder stored just below.
            selectionAdapter = new BurstPhotoItemsSelectionAdapter(value -> {
                binder.onItemSelected((Integer) value);
                return null;
            });
            burstPhotoItemsView.setAdapter(selectionAdapter);
            binder = viewHolder.binder;
            // setItems must run before the strip lays out, because creating a view holder asks the
            // adapter's binder for an item binder.
            selectionAdapter.setItems(binder, viewHolder.getBurstPhotoItems());
        }

        updateVisibility();
        ensureSelectedItemIsVisible(viewHolder);
    }

    /**
     * Scrolls so that the first master item sits in the middle of the strip; when no item is a
     * master, nothing is scrolled.
     */
    private void ensureSelectedItemIsVisible(final BurstPhotoViewHolder viewHolder) {
        if (!isBurstPhotoSelected) {
            return;
        }
        burstPhotoItemsView.invalidate();
        final List<FileObject> burstPhotoItems = viewHolder.getBurstPhotoItems();
        for (int i = 0; i < burstPhotoItems.size(); i++) {
            final FileObject item = burstPhotoItems.get(i);
            if (item.isMaster()) {
                final int masterIndex = i;
                final int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.burst_photo_item_height);
                // The item's width is estimated the same way onBindViewHolder sizes it: a 100px
                // item height with aspect ratio 1.5 gives 150px.
                int itemWidth = (int) (itemHeight * item.getAspectRatio());
                // The scroll runs two message-queue turns later, after work already queued such as
                // the new adapter's layout; in a 1000px wide strip a 150px item gets offset (1000
                // - 150) / 2 = 425.
                burstPhotoItemsView.post(() -> burstPhotoItemsView.post(() -> {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) burstPhotoItemsView.getLayoutManager();
                    int scrollOffset = (layoutManager.getWidth() - itemWidth) / 2;
                    layoutManager.scrollToPositionWithOffset(masterIndex, scrollOffset);
                }));
                break;
            }
        }
    }

    @Override
    public void selectItem(final int itemIndex) {
        // Used by the listener side to move the highlight without going through a tap.
        selectionAdapter.selectItem(itemIndex);
    }

    /**
     * items holds the files for the current burst, holders records every created view holder so
     * cleanup can cancel their image loads, and selectedItemIndex is -1 until an item is selected.
     */
    private static class BurstPhotoItemsSelectionAdapter extends RecyclerView.Adapter {
        private List<FileObject> items = new ArrayList<>();
        private List<PhotoHolder> holders = new ArrayList<>();
        private SlideshowItemBinder.BurstPhoto binder;
        Function onItemSelected;
        int selectedItemIndex = -1;
        RecyclerView recyclerView;

        BurstPhotoItemsSelectionAdapter(final Function onItemSelected) {
            this.onItemSelected = onItemSelected;
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public PhotoHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final BurstPhotoItemFrameLayout itemView = (BurstPhotoItemFrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_burst_photo_item, parent, false);
            // Each holder gets its own item binder from the burst binder, so this needs setItems
            // to have run first.
            final ImageBinder itemBinder = binder.createBurstPhotoItemBinder(itemView);
            final PhotoHolder holder = new PhotoHolder(itemView, itemBinder, onItemSelected);
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            onBindViewHolder((PhotoHolder) holder, position);
        }

        public void onBindViewHolder(final PhotoHolder holder, final int position) {
            final FileObject file = items.get(position);
            holder.bind(file);
            final BurstPhotoItemFrameLayout itemView = (BurstPhotoItemFrameLayout) holder.itemView;
            final int height = itemView.getLayoutParams().height;
            // Width follows the file's aspect ratio at the layout's fixed height, e.g. height 80px
            // with ratio 0.75 gives a 60px wide item.
            itemView.setLayoutParams(new LinearLayout.LayoutParams((int) (height * file.getAspectRatio()), height));
            itemView.showStarIcon(file.isMaster());
            itemView.setSelected(selectedItemIndex == position);
        }

        /**
         * Flips the highlight on the views directly when they are laid out. If the previous view
         * is not on screen (and always when nothing was selected yet, index -1), a full rebind is
         * requested; that rebind runs on the next layout, after selectedItemIndex below has taken
         * the new value, so rebound items use the new selection.
         */
        void selectItem(final int itemIndex) {
            if (selectedItemIndex == itemIndex) {
                return;
            }

            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            BurstPhotoItemFrameLayout previousItemView = (BurstPhotoItemFrameLayout) layoutManager.findViewByPosition(selectedItemIndex);
            if (previousItemView == null) {
                // View holder is probably recycled so just invalidate and let RecyclerView do its thing
                notifyDataSetChanged();
                previousItemView = (BurstPhotoItemFrameLayout) layoutManager.findViewByPosition(selectedItemIndex);
            }

            if (previousItemView != null) {
                previousItemView.setSelected(false);
            }

            BurstPhotoItemFrameLayout selectedItemView = (BurstPhotoItemFrameLayout) layoutManager.findViewByPosition(itemIndex);
            if (selectedItemView != null) {
                selectedItemView.setSelected(true);
            }

            selectedItemIndex = itemIndex;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Cancels the old holders and resets the old binder before storing the new one; the list
         * is kept by reference, and if it has no master, selectedItemIndex keeps its previous
         * value.
         */
        void setItems(final SlideshowItemBinder.BurstPhoto binder, List<FileObject> items) {
            cleanup();
            this.binder = binder;
            this.items = items;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isMaster()) {
                    selectedItemIndex = i;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Called before new items are set and when the adapter is replaced; it stops pending image
         * loads and leaves the binder null until setItems gives a new one.
         */
        void cleanup() {
            for (PhotoHolder holder : holders) {
                holder.reset();
            }
            holders.clear();
            resetBinder();
        }

        private void resetBinder() {
            if (binder != null) {
                binder.reset();
                binder = null;
            }
        }

        /**
         * The click listener is on the inner image view, not the whole item, so only taps on the
         * image select an item.
         */
        static class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView imageView;
            private final Function onItemSelected;
            private final ImageBinder itemBinder;

            PhotoHolder(final View itemView, final ImageBinder itemBinder, final Function onItemSelected) {
                super(itemView);
                this.onItemSelected = onItemSelected;
                imageView = (ImageView) itemView.findViewById(R.id.burst_photo_item_view);
                this.itemBinder = itemBinder;
                imageView.setOnClickListener(this);
            }

            public void bind(FileObject file) {
                itemBinder.bindImage(file.getId(), 0);
            }

            @Override
            public void onClick(View view) {
                try {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder
                    // has no settled position, and that value is passed on as it is; failures in
                    // the callback are printed and do not reach the click dispatch.
                    onItemSelected.call(getAdapterPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void reset() {
                itemBinder.cancelImageBinding();
            }
        }
    }

}
