/*
 * Shows a four-column grid of candidate photos and videos that the user can select, along with a
 * move button and a learn-more overlay. Every click and long press is passed to a
 * CofferMoveBinder. The CofferMoveView methods setItems, setMoveButtonEnabled,
 * setLearnMoreOverlayVisible and showPreview update the grid, button, overlay and preview.
 * SelectionAdapter gives each view holder its own CofferMoveItemBinder and hands that binder the
 * item at each bind. The holder exposes setImage, setSelected and setVideoDurationText for that
 * binder. The view listens for binder updates from attach to detach.
 */
package capture.app.coffer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.settings.FreeUpSpaceItemOffsetDecoration;
import capture.app.settings.SettingsActivity;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.util.Identifiable;
import capture.lib.views.coffer.CofferMoveBinder;
import capture.lib.views.coffer.CofferMoveItemBinder;
import capture.lib.views.coffer.CofferMoveItemView;
import capture.lib.views.coffer.CofferMoveView;

import java.util.ArrayList;
import java.util.List;

public class CofferMoveViewImpl extends FrameLayout implements CofferMoveView
{
    /**
     * Package-visible so CofferMoveFragment can start and stop its update listening.
     */
    CofferMoveBinder binder;
    private SelectionAdapter adapter;
    private FragmentActivity activity;
    private Button movePhotosButton;
    private View learnMoreOverlay;

    public CofferMoveViewImpl(Context context)
    {
        super(context);
        init();
    }

    public CofferMoveViewImpl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public CofferMoveViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // The context must be a FragmentActivity or this cast fails; onAttachedToWindow also
        // requires it to implement OnBackPressedListenable.
        activity = (FragmentActivity) getContext();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_coffer_move, this, true);

        // Must exist before the adapter setup below, because the adapter copies this reference
        // when it is assigned rather than reading the field later.
        binder = App.getServiceProvider(this).createCofferMoveBinder(this);

        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> activity.onNavigateUp());
        findViewById(R.id.learn_more_button).setOnClickListener(v -> binder.onLearnMoreClicked());
        learnMoreOverlay = findViewById(R.id.learn_more_overlay);
        View learnMoreCloseButton = (Button) findViewById(R.id.learn_more_close_button);
        // Tapping the overlay itself or its close button both ask the binder to close it; the
        // overlay is hidden only when setLearnMoreOverlayVisible is called.
        learnMoreOverlay.setOnClickListener(v -> binder.onCloseLearnMoreOverlayClicked());
        learnMoreCloseButton.setOnClickListener(v -> binder.onCloseLearnMoreOverlayClicked());

        adapter = new SelectionAdapter();
        adapter.context = getContext();
        adapter.binder = binder;
        adapter.inflater = inflater;
        adapter.selectedIcon = ViewUtil.getDrawable(getContext(), R.drawable.material_checked_circle);
        adapter.unSelectedIcon = ViewUtil.getDrawable(getContext(), R.drawable.thumb_unselected);
        // Stable ids come from getItemId, which returns each item's getId, so ids must be unique
        // within the list.
        adapter.setHasStableIds(true);

        RecyclerView grid = (RecyclerView) findViewById(R.id.candidate_grid);
        grid.setAdapter(adapter);
        // The span count of 4 matches the column count passed to the offset decoration below,
        // which spaces the grid cells.
        grid.setLayoutManager(new GridLayoutManager(getContext(), 4));
        grid.addItemDecoration(new FreeUpSpaceItemOffsetDecoration(getContext(), R.dimen.free_up_space_item_offset, 4));
        // With no item animator, the full rebinds after notifyDataSetChanged swap thumbnails and
        // selection icons without animation.
        grid.setItemAnimator(null);

        movePhotosButton = (Button) findViewById(R.id.toolbar_button_move);
        movePhotosButton.setOnClickListener(v -> binder.onMovePhotosWasClicked());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        binder.startListeningForUpdates();
        OnBackPressedListenable host = (OnBackPressedListenable) activity;
        // Consumes the back press only while the learn-more overlay is visible, closing it through
        // the binder; otherwise it returns false, leaving the press unconsumed.
        host.pushOnBackPressedListenable(() -> {
            if (learnMoreOverlay.getVisibility() == VISIBLE)
            {
                binder.onCloseLearnMoreOverlayClicked();
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    public void deletePhotos()
    {
    }

    @Override
    public void navigateUp()
    {
        ((SettingsActivity) getContext()).onNavigateUp();
    }

    @Override
    public void moveToCoffer()
    {
    }

    @Override
    public void setLearnMoreOverlayVisible(boolean visible)
    {
        ViewUtil.setVisible(learnMoreOverlay, visible);
    }

    @Override
    public void setItems(List<Identifiable> items)
    {
        // The list is kept by reference, not copied; notifyDataSetChanged then rebinds every
        // visible holder.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setMoveButtonEnabled(boolean enabled)
    {
        ViewUtil.setEnabled(movePhotosButton, enabled);
    }

    @Override
    public void showPreview()
    {
        // Each call adds a new preview fragment over container_content and puts the transaction on
        // the back stack, so back removes the preview and its fade-out animator runs.
        CofferMoveItemPreviewFragment fragment = new CofferMoveItemPreviewFragment();
        ((FragmentActivity) getContext())
                .getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.container_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    private static class SelectionAdapter extends RecyclerView.Adapter
    {
        /**
         * View type codes returned by getItemViewType; onCreateViewHolder gives any value other
         * than PHOTO the video layout.
         */
        static final int PHOTO = 1;
        static final int VIDEO = 2;

        Context context;
        LayoutInflater inflater;
        List<Identifiable> items = new ArrayList<>();
        CofferMoveBinder binder;

        Drawable selectedIcon;
        Drawable unSelectedIcon;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every holder is a PhotoHolder, VideoHolder included, so this cast holds and the call
            // goes to the typed overload below.
            onBindViewHolder((PhotoHolder) holder, position);
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == PHOTO)
            {
                View photoItem = inflater.inflate(R.layout.view_coffer_move_photo, parent, false);
                return new PhotoHolder(photoItem, binder, selectedIcon, unSelectedIcon);
            }
            else
            {
                View videoItem = inflater.inflate(R.layout.view_coffer_move_video, parent, false);
                return new VideoHolder(videoItem, binder, selectedIcon, unSelectedIcon);
            }
        }

        public void onBindViewHolder(PhotoHolder holder, int position)
        {
            Identifiable item = items.get(position);
            // A holder keeps the same item binder for its whole life; binding only gives that
            // binder the item for this position, which changes as holders are recycled.
            holder.itemBinder.bind(item);
        }

        static class PhotoHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, CofferMoveItemView, View.OnLongClickListener
        {
            final ImageView imageView;
            final ImageView selectionOverlay;
            final Drawable selectedIcon;
            final Drawable unSelectedIcon;
            final CofferMoveItemBinder itemBinder;

            PhotoHolder(View view, CofferMoveBinder binder, Drawable selectedIcon, Drawable unSelectedIcon)
            {
                super(view);
                this.imageView = (ImageView) view.findViewById(R.id.free_up_space_item_image_view);
                this.selectionOverlay = (ImageView) view.findViewById(R.id.thumb_overlay_select);
                this.selectedIcon = selectedIcon;
                this.unSelectedIcon = unSelectedIcon;
                // One item binder per holder, created once here with the holder as its view.
                this.itemBinder = binder.createItemBinder(this);

                // Starts with the selected icon until the item binder calls setSelected.
                selectionOverlay.setImageDrawable(selectedIcon);

                imageView.setOnClickListener(this);
                imageView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                itemBinder.onClicked();
            }

            @Override
            public void setImage(Image image)
            {
                ViewUtil.setImage(imageView, image);
            }

            @Override
            public void setVideoDurationText(String durationText)
            {
                // nothing
            }

            @Override
            public void setSelected(boolean selected)
            {
                if (selected)
                {
                    selectionOverlay.setImageDrawable(selectedIcon);
                    return;
                }

                selectionOverlay.setImageDrawable(unSelectedIcon);
            }

            @Override
            public boolean onLongClick(View v)
            {
                itemBinder.onLongPress();
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        }

        static class VideoHolder extends PhotoHolder
        {
            final ImageView videoIndicator;
            final TextView videoDuration;

            VideoHolder(View view, CofferMoveBinder binder, Drawable selectedIcon, Drawable unSelectedIcon)
            {
                super(view, binder, selectedIcon, unSelectedIcon);
                videoIndicator = (ImageView) view.findViewById(R.id.thumb_overlay_top_right);
                videoDuration = (TextView) view.findViewById(R.id.thumb_overlay_duration);
            }

            @Override
            public void setVideoDurationText(String durationText)
            {
                // A null duration hides both the video badge and the duration text; a non-null
                // duration shows both and sets the text.
                ViewUtil.setVisible(videoIndicator, durationText != null);
                ViewUtil.setVisible(videoDuration, durationText != null);

                if (durationText != null)
                {
                    ViewUtil.setText(videoDuration, durationText);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The binder decides per item; a true answer selects the video layout and VideoHolder
            // in onCreateViewHolder.
            return binder.isItemVideo(items.get(position)) ? VIDEO : PHOTO;
        }

        @Override
        public long getItemId(int position)
        {
            // Supplies the stable id enabled in init; it changes only when the item at this
            // position changes.
            return items.get(position).getId();
        }
    }
}
