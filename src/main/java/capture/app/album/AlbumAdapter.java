/*
 * A RecyclerView adapter that always places an album header at position 0, followed by content
 * items supplied by a subclass. Every content callback receives the adapter position minus one.
 * The header holder gets its AlbumHeaderBinder from the album binder, which is passed in as an
 * item binder factory. updateHeader stores new header props and rebinds position 0 with them.
 */
package capture.app.album;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.UserIconAdapter;
import capture.app.widget.UserIconList;
import capture.lib.util.Identifiable;
import capture.lib.views.album.AlbumBinder;
import capture.lib.views.album.AlbumHeaderBinder;
import capture.lib.views.album.AlbumHeaderView;
import capture.lib.views.album.AlbumItemBinder;
import capture.lib.views.album.AlbumItemBinderFactory;

import java.util.List;

/**
 * A generic adapter for albums that have an {@link AlbumHeaderView} for the first
 * item. The {@link #albumBinder} creates the binder that populates that header view.
 *
 * VH denotes the ViewHolder for non-header items.
 *
 * @param <VH>
 */
abstract class AlbumAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    /**
     * Most recent props from updateHeader. The header is bound with whatever is stored here, which
     * is null before the first update.
     */
    private AlbumHeaderBinder.ViewProps headerProps;
    private final AlbumBinder albumBinder;


    /**
     * Serves as both the header's view type and its fixed adapter position.
     */
    protected static final int TYPE_HEADER = 0;

    protected AlbumAdapter(AlbumBinder albumBinder) {
        this.albumBinder = albumBinder;
    }

    /**
     * notifyItemChanged(0) rebinds only the header, using the props stored here.
     */
    void updateHeader(AlbumHeaderBinder.ViewProps headerProps) {
        this.headerProps = headerProps;
        notifyItemChanged(TYPE_HEADER);
    }

    abstract void setItems(List<AlbumItemBinder.ViewProps> itemProps);


    /**
     * The range starts at 0, so the header is rebound along with every content item.
     */
    public void refreshItems() {
        // Ensure all the items are refreshed - eg counters are re-rendered
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public final int getItemCount() {
        // One extra slot for the header, so the count is 1 even with zero content items.
        return getContentItemCount() + 1;
    }

    @Override
    public final int getItemViewType(int position) {
        // For example, position 3 asks the subclass for the view type of content position 2.
        if (position == TYPE_HEADER) {
            return TYPE_HEADER;
        } else {
            return getContentItemViewType(position - 1);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new HeaderHolder(albumBinder, inflater, parent);

        }
        return onCreateContentViewHolder(parent, viewType);
    }

    protected abstract VH onCreateContentViewHolder(ViewGroup parent, int viewType);

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 always has the header view type, so its holder is a HeaderHolder created
        // above.
        if (position == TYPE_HEADER) {
            ((HeaderHolder) holder).headerBinder.bind(headerProps);
        } else {
            onBindContentViewHolder((VH) holder, position - 1);
        }
    }

    protected abstract void onBindContentViewHolder(VH holder, int position);

    /**
     * Every content item gets type 1 by default. An override must avoid 0, which the header uses.
     */
    protected int getContentItemViewType(int position) {
        // when overriding, make sure this doesn't collide with TYPE_HEADER
       return 1;
    }

    protected abstract int getContentItemCount();

    /**
     * The header's id is the album id, and content ids come from the subclass at the shifted
     * position.
     */
    @Override
    public final long getItemId(int i) {
        if (i == TYPE_HEADER) {
            return albumBinder.getAlbumId();
        } else {
            return getContentItemId(i - 1);
        }
    }

    protected abstract long getContentItemId(int viewPosition);

    /**
     * Linear scan from the header onward that returns the first match. With content ids [5, 7], id
     * 7 gives position 2. An unknown id also gives 0, which cannot be told apart from the header.
     */
    public int getPositionOfItemWithId(long scrollToItemId) {
        for (int position = 0; position < getItemCount(); position++) {
            if (getItemId(position) == scrollToItemId) {
                return position;
            }
        }
        // defaults to the first position
        return 0;
    }

    /**
     * Header view holder that implements AlbumHeaderView, so the binder pushes state into it
     * through the setters below and receives clicks back.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder implements AlbumHeaderView {
        private final ImageView selectAllOverlay;
        private final Drawable selectedIcon;
        private final Drawable unSelectedIcon;
        private final TextView nameView;
        private final TextView status;
        private final ImageView editNameIcon;
        private final TextView dirtyIndicator;
        private final View separator;
        private final UserIconList subscriberList;
        private final View subscriberListContainer;
        private final View subscriberListButton;
        private final UserIconAdapter userIconAdapter;
        private final AlbumHeaderBinder headerBinder;
        private final ViewGroup parent;
        /**
         * Last name passed to setName, reapplied when leaving select mode.
         */
        private String name;
        private View emptyPlaceholder;
        private View emptyPlaceholderAddPhotosButton;

        /**
         * The binder is created from this holder before the views are looked up, and every click
         * listener below forwards to it.
         */
        private HeaderHolder(AlbumItemBinderFactory binderFactory, LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.holder_album_header, parent, false));
            headerBinder = binderFactory.createHeaderBinder(this);
            this.parent = parent;

            selectAllOverlay = itemView.findViewById(R.id.album_details_select_all);
            nameView = itemView.findViewById(R.id.album_details_name);

            status = itemView.findViewById(R.id.album_details_status);
            editNameIcon = itemView.findViewById(R.id.album_edit_name);
            separator = itemView.findViewById(R.id.separator);

            subscriberList = itemView.findViewById(R.id.album_details_subscriber_list);
            subscriberListContainer = itemView.findViewById(R.id.album_details_subscribers);
            subscriberListButton = itemView.findViewById(R.id.subscribers_button);

            selectAllOverlay.setOnClickListener((v) -> headerBinder.onSelectAllClicked());
            nameView.setOnClickListener((v) -> headerBinder.onSetTitleClicked());
            editNameIcon.setOnClickListener((v) -> headerBinder.onSetTitleClicked());

            dirtyIndicator = itemView.findViewById(R.id.album_details_dirty);

            userIconAdapter = new UserIconAdapter(itemView.getContext(), headerBinder);
            subscriberList.setAdapter(userIconAdapter);
            subscriberListButton.setOnClickListener(ViewUtil.delayed((View v) ->
                    headerBinder.showListOfSubscribers()
            ));

            emptyPlaceholder = itemView.findViewById(R.id.empty_album_placeholder);
            emptyPlaceholderAddPhotosButton = emptyPlaceholder.findViewById(R.id.add_photos_button);
            emptyPlaceholderAddPhotosButton.setOnClickListener((v) -> headerBinder.onAddPhotosClicked());

            // Both select-all icons are loaded once, then swapped by setSelectMode and
            // setAllFilesSelectedIcon.
            Context context = parent.getContext();
            unSelectedIcon = ViewUtil.getDrawable(context, R.drawable.thumb_unselected_grey_stroke);
            selectedIcon = ViewUtil.getDrawable(context, R.drawable.material_checked_blue_circle);
        }

        @Override
        public void setSelectMode(boolean selectMode) {
            if (selectMode) {
                setSelectMode();
            } else {
                setNormalMode();
            }
        }

        /**
         * Moving focus to the parent and hiding the keyboard ends any name editing. setName then
         * works out the edit icon state again from the stored name.
         */
        private void setNormalMode() {
            hideSelectAllOverlay();
            nameView.setClickable(true);
            parent.requestFocus();
            separator.setVisibility(View.INVISIBLE);
            editNameIcon.setVisibility(View.INVISIBLE);
            editNameIcon.setClickable(false);
            ViewUtil.hideKeyboardFrom(nameView);
            subscriberListButton.setClickable(true);
            subscriberListContainer.setAlpha(1.0f);
            setName(name);
        }

        /**
         * Select mode shows the select-all overlay starting unselected and turns off name editing.
         */
        private void setSelectMode() {
            selectAllOverlay.setVisibility(View.VISIBLE);
            selectAllOverlay.setImageDrawable(unSelectedIcon);
            nameView.setClickable(false);
            editNameIcon.setVisibility(View.GONE);
            editNameIcon.setClickable(false);
        }

        private void hideSelectAllOverlay() {
            selectAllOverlay.setVisibility(View.GONE);
        }

        @Override
        public void setHeaderVisible(boolean visible) {
            ViewUtil.setVisible(itemView, visible);
        }

        @Override
        public void setContributorsVisible(boolean visible) {
            ViewUtil.setVisible(subscriberListContainer, visible);
        }

        @Override
        public void setName(String name) {
            // An empty name shows a clickable edit icon. For example, "" makes the icon VISIBLE,
            // while "Trip" hides it.
            boolean hasName = name.length() > 0;
            this.name = name;
            nameView.setText(name);
            editNameIcon.setVisibility(hasName ? View.GONE : View.VISIBLE);
            editNameIcon.setClickable(!hasName);
        }

        @Override
        public void setNamePlaceholder(String placeholder) {
            nameView.setHint(placeholder);
        }

        @Override
        public void setStatusText(String text) {
            status.setText(text);
        }

        @Override
        public void setDirty(boolean isDirty) {
            ViewUtil.setVisible(dirtyIndicator, isDirty);
            // Index 2 of the relative compound drawables is the end drawable, and its animation
            // follows the dirty flag.
            Drawable indicatorDrawable = dirtyIndicator.getCompoundDrawablesRelative()[2];
            ViewUtil.toggleAnimatedDrawable(indicatorDrawable, isDirty);
        }

        /**
         * The two PoTM setters do nothing in this header.
         */
        @Override
        public void setPotmEnabled(boolean enabled) {
            // PoTM nop
        }

        @Override
        public void setHasKeptPotmAlbum(boolean hasKept) {
            // PoTM nop
        }

        @Override
        public void setContributorUsers(List<? extends Identifiable> users) {
            userIconAdapter.setUsers(users);
        }

        @Override
        public void setEmptyPlaceholderVisible(boolean visible) {
            ViewUtil.setVisible(emptyPlaceholder, visible);
        }

        @Override
        public void setEmptyPlaceholderAddPhotosButtonVisible(boolean visible) {
            ViewUtil.setVisible(emptyPlaceholderAddPhotosButton, visible);
        }

        @Override
        public void setAllFilesSelectedIcon(boolean selectAll) {
            // true shows the selected check icon, false the unselected outline.
            selectAllOverlay.setImageDrawable(selectAll ? selectedIcon : unSelectedIcon);
        }
    }

}
