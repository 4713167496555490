/*
 * Shows a four-column grid of photo and video thumbnails chosen for deletion, along with a
 * total-size label, a slider and a delete button. The view holds no selection logic: every click,
 * long press and slider move goes to a binder created in init. The binder pushes state back
 * through the setter methods, and each grid cell gets its own item binder from that same binder.
 * Update listening runs only while the view is attached to a window. The context must be a
 * FragmentActivity for showPreview and a SettingsActivity for navigateUp, because both methods
 * cast it.
 */
package capture.app.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.media.Image;
import capture.lib.util.Identifiable;
import capture.lib.views.settings.FreeUpSpaceSelectionBinder;
import capture.lib.views.settings.FreeUpSpaceSelectionItemBinder;
import capture.lib.views.settings.FreeUpSpaceSelectionItemView;
import capture.lib.views.settings.FreeUpSpaceSelectionView;

import java.util.ArrayList;
import java.util.List;

public class FreeUpSpaceSelectionViewImpl extends FrameLayout implements FreeUpSpaceSelectionView {

    /**
     * Created once in init and handed to the adapter, so the view and every cell holder report to
     * the same binder.
     */
    private FreeUpSpaceSelectionBinder binder;

    private SelectionAdapter adapter;
    private Button deleteButton;
    private TextView sumSpaceText;
    private TextView seekBarText;
    private SeekBar seekBar;
    private View seekBarSection;
    private ProgressBar progressSpinner;

    public FreeUpSpaceSelectionViewImpl(Context context) {
        super(context);
        init();
    }

    public FreeUpSpaceSelectionViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreeUpSpaceSelectionViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. The binder is created before the adapter and the listeners
     * because they capture it.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_free_up_space_selection, this, true);
        binder = App.getServiceProvider(this).createFreeUpSpaceSelectionBinder(this);

        seekBarSection = findViewById(R.id.seek_bar_section);
        seekBarText = findViewById(R.id.seek_bar_text);
        seekBar = findViewById(R.id.seek_bar);
        sumSpaceText = findViewById(R.id.sum_space_text);
        progressSpinner = findViewById(R.id.progress_spinner);
        TextView infoText = findViewById(R.id.info_text);
        ViewUtil.setText(infoText, CaptureStrings.getString("FreeUpSpace_Selection_InfoPhone"));

        // The adapter's dependencies are assigned field by field here. Its item list starts empty,
        // so the grid shows nothing until setItems runs.
        adapter = new SelectionAdapter();
        adapter.context = getContext();
        adapter.binder = binder;
        adapter.inflater = inflater;
        adapter.selectedIcon = ViewUtil.getDrawable(getContext(), R.drawable.material_trash_can_circle);
        // Stable ids come from getItemId, which returns each Identifiable's id, so ids must be
        // unique within the list for holders to stay matched to their media across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true);
        RecyclerView gridView = findViewById(R.id.candidate_grid);
        gridView.setAdapter(adapter);
        // The same column count of 4 is passed to the offset decoration just below, so change both
        // together.
        gridView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        gridView.addItemDecoration(new FreeUpSpaceItemOffsetDecoration(
                getContext(),
                R.dimen.free_up_space_item_offset,
                4));
        // With no item animator, rebinding a cell, for example to toggle its selection overlay,
        // redraws it at once instead of animating the change.
        gridView.setItemAnimator(null);

        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> binder.onNavigateUpClicked());

        deleteButton = findViewById(R.id.toolbar_button_delete);
        deleteButton.setOnClickListener(v -> binder.onDeleteClicked());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is forwarded, fromUser is ignored, so a position set by
                // setSliderPos through setProgress is also echoed back to the binder.
                binder.onSliderMoved(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the user holds the thumb, setSliderPos ignores incoming positions so the
                // thumb does not jump away from the finger.
                draggingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                draggingSeekBar = false;
            }
        });
    }

    /**
     * Read and written by the slider listener built in init; it starts false.
     */
    private boolean draggingSeekBar;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening is paired with attachment: it starts here and stops in onDetachedFromWindow,
        // and each re-attach starts it again.
        binder.startListeningForUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    @Override
    public void setProgressSpinnerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the spinner's space reserved, so the layout does not
        // shift when it toggles.
        progressSpinner.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setSumSizeText(String text) {
        sumSpaceText.setText(text);
    }

    @Override
    public void setSliderSectionVisible(boolean visible) {
        ViewUtil.setVisible(seekBarSection, visible);
    }

    @Override
    public void setSliderText(String text) {
        // The text is rendered as HTML, so markup in it is interpreted rather than shown
        // literally.
        ViewUtil.setTextFromHtml(seekBarText, text);
    }

    @Override
    public void setSliderMax(int max) {
        seekBar.setMax(max);
    }

    @Override
    public void setSliderPos(int position) {
        // For example, if the binder pushes 30 while the finger holds the thumb at 45, the 30 is
        // dropped; positions pushed after release apply normally.
        if (!draggingSeekBar) {
            seekBar.setProgress(position);
        }
    }

    @Override
    public void setItems(List<Identifiable> items) {
        // The list reference is stored as given and the whole grid is rebound.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDeleteButtonEnabled(boolean enabled) {
        ViewUtil.setEnabled(deleteButton, enabled);
    }

    @Override
    public void showPreview() {
        // The preview is added over container_content, not used to replace it, so this view stays
        // beneath it; the back-stack entry lets back or up remove only the preview.
        FreeUpSpaceItemPreviewFragment fragment = new FreeUpSpaceItemPreviewFragment();
        ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.container_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void navigateUp() {
        // SettingsActivity.onNavigateUp pops the fragment back stack first and only leaves the
        // activity when the stack is empty.
        SettingsActivity activity = (SettingsActivity) getContext();
        activity.onNavigateUp();
    }

    /**
     * Static, so it holds no reference to the outer view. Every field it uses is set from init
     * before the adapter is attached.
     */
    private static class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.PhotoHolder> {

        Context context;
        LayoutInflater inflater;
        List<Identifiable> items = new ArrayList<>();
        FreeUpSpaceSelectionBinder binder;
        Drawable selectedIcon;

        /**
         * getItemViewType returns only these two values. onCreateViewHolder treats anything other
         * than PHOTO as a video.
         */
        static final int PHOTO = 1, VIDEO = 2;

        @NonNull
        @Override
        public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            // VideoHolder extends PhotoHolder, so both fit the adapter's single holder type.
            if (viewType == PHOTO) {
                v = inflater.inflate(R.layout.view_free_up_space_selection_photo, parent, false);
                return new PhotoHolder(v, binder, selectedIcon);
            } else {
                v = inflater.inflate(R.layout.view_free_up_space_selection_video, parent, false);
                return new VideoHolder(v, binder, selectedIcon);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
            Identifiable media = items.get(position);
            // All drawing is delegated: the item binder calls back into the holder through
            // setImage, setSelectionOverlayVisible and setVideoDurationText.
            holder.itemBinder.bind(media);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Identifiable media = items.get(position);
            // The binder decides the type for each item, and RecyclerView reuses holders only
            // within the same type, so video cells never land in photo holders.
            return binder.isItemVideo(media) ? VIDEO : PHOTO;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Acts both as the item view its item binder drives and as the click and long-press
         * listener for the thumbnail.
         */
        static class PhotoHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnLongClickListener,
                FreeUpSpaceSelectionItemView {

            final ImageView imageView;
            final FreeUpSpaceSelectionItemBinder itemBinder;
            final ImageView selectionOverlay;

            PhotoHolder(@NonNull View itemView,
                        FreeUpSpaceSelectionBinder binder,
                        Drawable selectionIcon) {
                super(itemView);
                imageView = itemView.findViewById(R.id.free_up_space_item_image_view);
                selectionOverlay = itemView.findViewById(R.id.thumb_overlay_select);
                // One item binder per holder, created once and rebound to new media each time the
                // holder is recycled.
                itemBinder = binder.createItemBinder(this);
                selectionOverlay.setImageDrawable(selectionIcon);
                // Listeners sit on the image view, so taps elsewhere in the cell do nothing.
                imageView.setOnClickListener(this);
                imageView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                itemBinder.onClicked();
            }

            @Override
            public boolean onLongClick(View view) {
                itemBinder.onLongPress();
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }

            @Override
            public void setImage(Image image) {
                ViewUtil.setImage(imageView, image);
            }

            @Override
            public void setSelectionOverlayVisible(boolean visible) {
                ViewUtil.setVisible(selectionOverlay, visible);
            }

            @Override
            public void setVideoDurationText(String value) {
                // default does nothing, only videos show their duration
            }
        }

        /**
         * Adds a video indicator and a duration label on top of the photo cell.
         */
        static class VideoHolder extends PhotoHolder {

            final ImageView videoIndicator;
            final TextView videoDuration;

            VideoHolder(@NonNull View itemView,
                        FreeUpSpaceSelectionBinder binder,
                        Drawable selectionIcon) {
                super(itemView, binder, selectionIcon);
                videoIndicator = itemView.findViewById(R.id.thumb_overlay_top_right);
                videoDuration = itemView.findViewById(R.id.thumb_overlay_duration);
            }

            @Override
            public void setVideoDurationText(String value) {
                // A null value hides both the indicator and the label. A value such as "0:42"
                // shows both and sets the label's text.
                ViewUtil.setVisible(videoIndicator, value != null);
                ViewUtil.setVisible(videoDuration, value != null);
                if (value != null) {
                    ViewUtil.setText(videoDuration, value);
                }
            }
        }
    }

}
