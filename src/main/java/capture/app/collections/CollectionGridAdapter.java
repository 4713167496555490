/*
 * Feeds a sectioned grid to a RecyclerView, where the CollectionBinder decides the row count,
 * stable ids and which positions are headers. The items list holds only non-header rows, so a grid
 * position is mapped to a list index by subtracting the headers above it. Header rows show the
 * absolute value of their id on the theme color. Item rows get a CollectionItemBinder from the
 * binder acting as factory; taps go to that item binder, which drives the row back through the
 * CollectionItemView methods.
 */
package capture.app.collections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.LayoutSuppressibleLayout;
import capture.lib.media.Image;
import capture.lib.views.collections.CollectionBinder;
import capture.lib.views.collections.CollectionItemBinder;
import capture.lib.views.collections.CollectionItemBinderFactory;
import capture.lib.views.collections.CollectionItemView;

import java.util.ArrayList;
import java.util.List;

public class CollectionGridAdapter extends RecyclerView.Adapter {
    /**
     * Returned by getItemViewType and used by onCreateViewHolder to pick the holder class.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    /**
     * Holds only item rows, so its size must equal the binder's sectioned count minus its headers.
     */
    private List<CollectionItemBinder.ViewProps> items = new ArrayList<>();
    private final CollectionBinder binder;
    private final LayoutInflater inflater;

    /**
     * Formatted to six hex digits when painting headers, so any alpha bits in the top byte are
     * dropped.
     */
    private int themeColor = 0x00ffffff;

    CollectionGridAdapter(CollectionBinder binder, LayoutInflater inflater) {
        // Stable ids come from binder.getItemId and must be unique across headers and items.
        setHasStableIds(true);
        this.binder = binder;
        this.inflater = inflater;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setItems(List<CollectionItemBinder.ViewProps> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setThemeColor(int color) {
        themeColor = color;
        notifyDataSetChanged();
    }

    public void refreshItems() {
        // Rebinds every position while keeping the current view holders.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public long getItemId(int position) {
        return binder.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(inflater, parent);
        } else {
            return new ViewHolder(inflater, parent, binder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (binder.isHeaderPosition(position)) {
            ((HeaderViewHolder) viewHolder).yearTitle.setText(String.valueOf(Math.abs(getItemId(position))));
            // The default 0x00ffffff formats to "ffffff", so the header is painted "#ffffff",
            // opaque white.
            String colorString = String.format("%06x", themeColor);
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#" + colorString));
        } else {
            // Figure out how many headers are above us to know real position
            int above = 0;
            for (int i=0; i < position; i++) {
                if (binder.isHeaderPosition(i)) {
                    above++;
                }
            }

            ((ViewHolder) viewHolder).itemBinder.bind(items.get(position - above));
        }
    }

    @Override
    public int getItemCount() {
        // Counts header rows as well as items.
        return binder.sectionedItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (binder.isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        }

        return VIEW_TYPE_ITEM;
    }

    /**
     * A section header.  This is a subview of photos that belong to that year/month
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView yearTitle;

        public HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            this(layoutInflater.inflate(R.layout.view_photos_header , viewGroup, false));
        }

        private HeaderViewHolder(View view) {
            super(view);
            yearTitle = view.findViewById(R.id.month_text);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements CollectionItemView {
        public static final float UNSELECTED_SCALEFACTOR = 1;
        public static final float SELECTED_SCALEFACTOR = 0.85f;

        final ImageView thumb;
        final CollectionItemBinder itemBinder;
        private final ImageView thumbOverlayAlpha;
        private final ImageView selectOverlay;
        private final ImageView favoriteOverlay;
        private final LayoutSuppressibleLayout layout;
        private final Drawable unSelectedIcon;
        private final Drawable selectedIcon;
        private boolean selectMode;
        private final int normalModeBackgroundColor;
        private final int selectModeBackgroundColor;

        /**
         * The CollectionBinder passed in by the adapter serves as the factory for this row's item
         * binder.
         */
        public ViewHolder(LayoutInflater inflater, ViewGroup parent, CollectionItemBinderFactory factory) {
            this(inflater.inflate(R.layout.view_gallery_square, parent, false), factory);
        }

        private ViewHolder(View itemView, CollectionItemBinderFactory factory) {
            super(itemView);

            // The inflated root must be a LayoutSuppressibleLayout or this cast fails.
            layout = (LayoutSuppressibleLayout)itemView;
            thumb = itemView.findViewById(R.id.thumb);
            thumbOverlayAlpha = itemView.findViewById(R.id.thumb_overlay_alpha);
            selectOverlay = itemView.findViewById(R.id.thumb_overlay_select);
            favoriteOverlay = itemView.findViewById(R.id.thumb_overlay_bottom_left);

            Context context = itemView.getContext();

            unSelectedIcon = ViewUtil.getDrawable(context, R.drawable.thumb_unselected);
            selectedIcon = ViewUtil.getDrawable(context, R.drawable.material_checked_blue_circle);
            normalModeBackgroundColor = ContextCompat.getColor(context, R.color.Transparent);
            selectModeBackgroundColor =  ContextCompat.getColor(context, R.color.CaptureBlue50);
            thumb.setBackgroundColor(ContextCompat.getColor(context, R.color.CaptureGrey200));

            // Long-press consumption follows the item binder's return value.
            thumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return ViewHolder.this.itemBinder.wasLongPressed();
                }
            });

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder.this.itemBinder.wasPressed();
                }
            });

            // Created last, after all views are found, since the factory receives this holder; the
            // listeners above read itemBinder only when tapped.
            itemBinder = factory.createItemBinder(this);
        }

        @Override
        public void setImage(Image image) {
            // Every change in this holder is bracketed by suppressLayout(true) and
            // suppressLayout(false) in pairs.
            layout.suppressLayout(true);
            ViewUtil.setImage(thumb, image);
            layout.suppressLayout(false);
        }

        @Override
        public void setSelectMode(boolean active) {
            // Only stored; the background changes on the next setSelectionOverlayVisible call.
            selectMode = active;
        }

        @Override
        public void setFavoriteOverlayVisible(boolean visible) {
            ViewUtil.setVisible(favoriteOverlay, visible);
        }

        @Override
        public void setSelectionOverlayVisible(boolean visible) {
            // The row background follows the stored select mode, while the overlay icon follows
            // the visible argument.
            layout.suppressLayout(true);
            if (selectMode) {
                itemView.setBackgroundColor(selectModeBackgroundColor);
            } else {
                itemView.setBackgroundColor(normalModeBackgroundColor);
            }
            layout.suppressLayout(false);
            ViewUtil.setVisible(selectOverlay, visible);
        }

        @Override
        public void setSelectionOverlayChecked(boolean selected) {
            layout.suppressLayout(true);
            if (selected) {
                // Scaling to 0.85 around the default center pivot shrinks a 120px thumb to 102px;
                // the content description tells accessibility services the state.
                thumb.setScaleX(SELECTED_SCALEFACTOR);
                thumb.setScaleY(SELECTED_SCALEFACTOR);
                selectOverlay.setImageDrawable(selectedIcon);
                selectOverlay.setContentDescription("selected");
            } else {
                thumb.setScaleX(UNSELECTED_SCALEFACTOR);
                thumb.setScaleY(UNSELECTED_SCALEFACTOR);
                selectOverlay.setImageDrawable(unSelectedIcon);
                selectOverlay.setContentDescription("unselected");
            }
            layout.suppressLayout(false);
        }
    }
}
