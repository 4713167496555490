/*
 * Shows device folders as a two-column grid in which each cell has an image, name, path, photo
 * count and switch. A DeviceFoldersBinder created with this view supplies the list through
 * setItems, and the adapter swaps in the whole list and redraws. Each view holder gets its own
 * item binder from the folders binder and is filled through the DeviceFolderItemView setters.
 * Switch changes go back to that item binder.
 */
package capture.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.media.Image;
import capture.lib.views.settings.DeviceFolderItem;
import capture.lib.views.settings.DeviceFolderItemBinder;
import capture.lib.views.settings.DeviceFolderItemView;
import capture.lib.views.settings.DeviceFoldersBinder;
import capture.lib.views.settings.DeviceFoldersView;

import com.google.common.collect.ImmutableList;

public class DeviceFoldersViewImpl extends FrameLayout implements DeviceFoldersView {

    FragmentActivity activity;
    DeviceFoldersBinder binder;

    DeviceFoldersAdapter adapter;

    /**
     * Every constructor runs init, which casts the context to FragmentActivity, so only an
     * activity context works.
     */
    public DeviceFoldersViewImpl(Context context) {
        super(context);
        init();
    }

    public DeviceFoldersViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DeviceFoldersViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_device_folders, this, true);
        activity = (FragmentActivity) getContext();
        binder =
                App.getServiceProvider(this)
                        .createDeviceFoldersBinder(this, new SnackbarDelegate(this));

        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> {
            activity.onNavigateUp();
        });

        // The adapter shares the folders binder so each new view holder can ask it for an item
        // binder.
        adapter = new DeviceFoldersAdapter(inflater, binder);

        RecyclerView deviceFolderListView = (RecyclerView) findViewById(R.id.device_folder_list);
        // Two columns per row. setHasFixedSize tells RecyclerView that changes to its content do
        // not resize the list view itself, which spares extra layout passes.
        deviceFolderListView.setLayoutManager(new GridLayoutManager(activity, 2));
        deviceFolderListView.setAdapter(adapter);
        deviceFolderListView.setHasFixedSize(true);
    }

    @Override
    public void setItems(ImmutableList<DeviceFolderItem> items) {
        adapter.setItems(items);
    }

    public static class DeviceFoldersAdapter extends RecyclerView.Adapter<DeviceFoldersAdapter.DeviceFolderViewHolder> {

        private final LayoutInflater inflater;
        private final DeviceFoldersBinder binder;

        /**
         * Starts empty, so getItemCount is 0 until the binder supplies items.
         */
        private ImmutableList<DeviceFolderItem> items = ImmutableList.of();

        DeviceFoldersAdapter(LayoutInflater inflater, DeviceFoldersBinder binder) {
            // RecyclerView accepts this only before the adapter has observers, and the constructor
            // runs before setAdapter attaches one.
            setHasStableIds(true);

            this.inflater = inflater;
            this.binder = binder;
        }

        /**
         * Replaces the list outright, and notifyDataSetChanged rebinds every visible row. Ids
         * should be unique within the list so the stable-id matching holds.
         */
        public void setItems(ImmutableList<DeviceFolderItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public DeviceFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.holder_device_folder, parent, false);
            return new DeviceFolderViewHolder(itemView, binder);
        }

        @Override
        public void onBindViewHolder(DeviceFolderViewHolder holder, int position) {
            DeviceFolderItem item = items.get(position);
            // Binding goes through the holder's own item binder, which fills the holder through
            // its setters.
            holder.binder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the item itself, which matches the stable ids turned on in the
            // constructor.
            return items.get(position).getId();
        }

        public static class DeviceFolderViewHolder extends RecyclerView.ViewHolder implements DeviceFolderItemView {
            private final ImageView imageView;
            private final TextView headerView;
            private final TextView descriptionView;
            private final TextView photoCountView;
            private final Switch toggle;

            final DeviceFolderItemBinder binder;

            DeviceFolderViewHolder(View itemView, DeviceFoldersBinder foldersBinder) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                headerView = (TextView) itemView.findViewById(R.id.header);
                descriptionView = (TextView) itemView.findViewById(R.id.description);
                photoCountView = (TextView) itemView.findViewById(R.id.photo_count);
                toggle = (Switch) itemView.findViewById(R.id.toggle);

                // One item binder per holder, created once and reused each time the holder is
                // rebound to another item.
                binder = foldersBinder.createItemBinder(this);
                // The listener ignores the new value and only reports a click; the item binder
                // decides the resulting state.
                toggle.setOnCheckedChangeListener((button, value) -> binder.onClicked());
            }

            @Override
            public void setName(String name) {
                headerView.setText(name);
            }

            @Override
            public void setPath(String path) {
                descriptionView.setText(path);
            }

            @Override
            public void setPhotoCount(int photoCount) {
                String formattedPhotoCount = CaptureStrings.formatString("Generic_CountPhotos", photoCount);
                photoCountView.setText(formattedPhotoCount);
            }

            @Override
            public void setChecked(boolean checked) {
                // avoid invoking listener
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(checked);
                // Reattaches the same listener so that later user changes to the switch reach the
                // binder again.
                toggle.setOnCheckedChangeListener((button, value) -> binder.onClicked());
            }

            /**
             * Only the switch is disabled; the rest of the cell is left as it is.
             */
            public void setEnabled(boolean enabled) {
                toggle.setEnabled(enabled);
            }

            @Override
            public void setImage(Image image) {
                ViewUtil.setImage(imageView, image);
            }
        }
    }
}
