/*
 * Feeds the share dialog's target list: an optional single header row that starts album creation,
 * followed by one row for each ShareItemViewProps in items. Positions are shifted by headerCount
 * to reach items, and the header is told apart by view type 1. Each target row gets its own item
 * binder from the ShareDialogBinder acting as factory. Binding hands the props to that item binder
 * and routes taps to its onSelected.
 */
package capture.app.misc.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.misc.share.ShareDialogItemBinder;
import capture.lib.views.misc.share.ShareDialogView;

import com.google.common.collect.ImmutableList;

class ShareDialogTargetAdapter extends RecyclerView.Adapter {

    private final ShareDialogBinder binder;
    /**
     * 1 when the header is shown, else 0; every mapping from position to item subtracts it.
     */
    private final int headerCount;
    private final LayoutInflater inflater;
    private static class ShareDialogItemViewHolder extends RecyclerView.ViewHolder implements ShareDialogView.ShareDialogItemView {
        private final ShareDialogItemBinder itemBinder;
        private final ImageView imageView;
        private final TextView titleLabel;
        private final TextView descriptionLabel;

        private ShareDialogItemViewHolder(View itemView, ShareDialogView.ShareDialogItemBinderFactory factory) {
            super(itemView);


            itemBinder = factory.createItemBinder(this);
            imageView = itemView.findViewById(R.id.image_view);
            titleLabel = itemView.findViewById(R.id.title_text);
            descriptionLabel = itemView.findViewById(R.id.description_text);
        }

        @Override
        public void setItemTitle(String title) {
            // An empty title disables the label and shows the untitled string resource instead, so
            // untitled targets look greyed out.
            boolean hasTitle = !title.isEmpty();
            titleLabel.setEnabled(hasTitle);
            if (hasTitle) {
                ViewUtil.setText(titleLabel, title);
            } else {
                String fallbackTitle = titleLabel.getResources().getString(R.string.Generic_Untitled);
                ViewUtil.setText(titleLabel, fallbackTitle);
            }
        }

        @Override
        public void setItemDescription(String description) {
            ViewUtil.setText(descriptionLabel, description);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        @Override
        public void setPlaceholderImage() {
            imageView.setImageResource(R.mipmap.ic_launcher);
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            ViewUtil.setEnabled(itemView, isEnabled);
        }

        /**
         * The click listener is replaced on each bind, so a recycled holder reports the props it
         * currently shows.
         */
        private void bind(ShareDialogItemBinder.ShareItemViewProps itemViewProps) {
            itemBinder.bind(itemViewProps);

            itemView.setOnClickListener((View view) -> {
                itemBinder.onSelected(itemViewProps);
            });
        }
    }

    /**
     * Read only when a header holder is created; the fragment sets it.
     */
    public String createSharedText;
    private static class CreateAlbumViewHolder extends RecyclerView.ViewHolder {

        private CreateAlbumViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Replaced as a whole by the fragment. It starts empty, so the count is just headerCount until
     * items arrive.
     */
    ImmutableList<ShareDialogItemBinder.ShareItemViewProps> items = ImmutableList.of();

    public ShareDialogTargetAdapter(LayoutInflater inflater, ShareDialogBinder binder, boolean showHeader) {
        this.inflater = inflater;
        this.binder = binder;
        this.headerCount = showHeader ? 1 : 0;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return headerCount + items.size();
    }

    private ShareDialogItemBinder.ShareItemViewProps getItem(int position) {
        // With a header, position 3 maps to items index 2, and the header at position 0 maps to
        // -1, which yields null.
        int itemPosition = position - headerCount;
        if (itemPosition >= 0 && itemPosition < items.size()) {
            return items.get(itemPosition);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        ShareDialogItemBinder.ShareItemViewProps item = getItem(position);


        // header should be the only hole in the itemId sequence.
        if (item == null) {
            // Only the header lacks props, so its id comes from its position negated, which is 0
            // for position 0; target rows use the props' own ids.
            return -position;
        }
        return item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions below headerCount are the header, which means position 0 when it is
        // shown.
        if (position < headerCount) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // create album
            View view = inflater.inflate(R.layout.holder_sharedialog_create, parent, false);
            // A tap on the header always calls createAlbum(true). Its title is set once here, at
            // creation time.
            view.setOnClickListener(v -> binder.createAlbum(true));
            view.setContentDescription("share_dialog_create_album_shared");
            ((TextView) view.findViewById(R.id.title_text)).setText(createSharedText);
            return new CreateAlbumViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.holder_share_dialog_target, parent, false);
            // The ShareDialogBinder also serves as the factory that gives each row its item
            // binder.
            return new ShareDialogItemViewHolder(view, binder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders have nothing to bind.
        if (holder instanceof ShareDialogItemViewHolder) {
            ShareDialogItemViewHolder shareDialogItemViewHolder = (ShareDialogItemViewHolder) holder;
            shareDialogItemViewHolder.bind(getItem(position));
        }
    }
}
