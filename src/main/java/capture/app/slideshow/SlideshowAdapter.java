/*
 * Pages slideshow files through RecyclerPagerAdapter, creating photo, video, live photo or burst
 * holders from each file's kind and group. Video and live photo holders share one
 * SharedPlayerManager, freed in release. When the primary page changes, the matching video, live
 * photo and burst controls are pointed at it and the rest cleared, and the main controls follow
 * the current file. updateFiles swaps the list and rebinds when the file on screen kept its id but
 * changed contents.
 */
package capture.app.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import capture.app.R;
import capture.app.widget.RecyclerPagerAdapter;
import capture.app.widget.TouchImageView;
import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.Pinchable;
import capture.app.widget.video.VideoHandler;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.views.slideshow.SlideshowBinder;
import capture.lib.views.slideshow.SlideshowControls;

import java.util.ArrayList;
import java.util.List;

class SlideshowAdapter extends capture.app.widget.RecyclerPagerAdapter {

    /**
     * View type codes returned by getViewType and switched on in createViewHolder.
     */
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_LIVE_PHOTO = 3;
    private static final int VIEW_TYPE_BURST_PHOTO = 4;

    private final LayoutInflater inflater;
    private final SlideshowControls controls;
    private final SharedPlayerManager sharedPlayerManager;

    /**
     * Replaced wholesale by updateFiles; getItems hands out this same list.
     */
    private List<FileObject> items = new ArrayList<>();
    private final PinchListener pinchListener;
    private final SlideshowBinder binder;

    private SlideshowVideoControls videoControls;
    private SlideshowLivePhotoControls livePhotoControls;
    private SlideshowBurstPhotoControls burstPhotoControls;

    SlideshowAdapter(Context context, LayoutInflater inflater,
                     SlideshowControls controls,
                     SlideshowVideoControls videoControls,
                     SlideshowLivePhotoControls livePhotoControls,
                     SlideshowBurstPhotoControls burstPhotoControls,
                     PinchListener pinchListener,
                     SlideshowBinder binder
    ) {
        this.inflater = inflater;
        this.controls = controls;
        this.videoControls = videoControls;
        this.livePhotoControls = livePhotoControls;
        this.burstPhotoControls = burstPhotoControls;
        this.pinchListener = pinchListener;
        this.binder = binder;
        sharedPlayerManager = new SharedPlayerManager(context);
    }

    void release() {
        sharedPlayerManager.release();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Linear scan by id; returns -1 when no item has it.
     */
    @Override
    protected int getPositionOfItemWithId(long id) {
        int i = 0;
        for (FileObject item : items) {
            if (item.id == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    protected int getViewType(int position) {
        FileObject file = fileAtIndex(position);
        // Video takes precedence over grouping; the group type is used only when the binder
        // reports no mandatory part missing, so a live photo part whose pair is missing gets
        // VIEW_TYPE_PHOTO.
        if (file.isVideo()) {
            return VIEW_TYPE_VIDEO;
        }
        if (!binder.areMandatoryGroupPartsMissing(file)) {
            // Group type 1 is a burst, 2 and 3 are live photo parts
            switch (file.getGroupType()) {
                case 1:
                    return VIEW_TYPE_BURST_PHOTO;
                case 2:
                case 3:
                    return VIEW_TYPE_LIVE_PHOTO;
                default:
                    return VIEW_TYPE_PHOTO;
            }
        }
        return VIEW_TYPE_PHOTO;
    }

    @Override
    protected long getItemId(int position) {
        // A position past the end yields -1 instead of reaching items.get, which would throw;
        // negative positions are not checked.
        if (position >= items.size()) {
            return -1;
        }
        return fileAtIndex(position).id;
    }

    @Override
    protected ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // The default case logs and, having no return, falls through to the plain photo case.
            default:
                Logger.error("Unknown view type. Assuming it is a plain photo");
            case VIEW_TYPE_PHOTO:
                return new PhotoViewHolder(new TouchImageView(parent.getContext()), binder, pinchListener);
            case VIEW_TYPE_VIDEO:
                view = inflater.inflate(R.layout.holder_slideshow_video, parent, false);
                return new VideoViewHolder(view, binder, pinchListener, videoControls, sharedPlayerManager);
            case VIEW_TYPE_LIVE_PHOTO:
                view = inflater.inflate(R.layout.holder_slideshow_live_photo, parent, false);
                return new LivePhotoViewHolder(view, binder, pinchListener, livePhotoControls, sharedPlayerManager);
            case VIEW_TYPE_BURST_PHOTO:
                view = inflater.inflate(R.layout.holder_slideshow_burst_photo, parent, false);
                return new BurstPhotoViewHolder(view, binder, pinchListener, burstPhotoControls);
        }
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, int position, int subPosition) {
        FileObject object = fileAtIndex(position);
        BaseViewHolder baseViewHolder = (BaseViewHolder) holder;

        baseViewHolder.bind(object);
        // Only the primary page updates the main controls, so binding off-screen neighbours leaves
        // them on the visible file.
        if (super.isPrimaryViewHolder(holder)) {
            controls.updateForCurrentFile(fileAtIndex(position));
        }
    }

    @Override
    protected void primaryViewHolderChanged(ViewHolder holder, int position, int viewType) {
        // Each specialised controls object gets the new holder or is cleared (VideoHandler.none or
        // null), so none of them keeps driving a page that is no longer primary.
        if (viewType == VIEW_TYPE_VIDEO) {
            videoControls.setActiveVideo(((VideoViewHolder) holder).getVideoHandler());
        } else {
            videoControls.setActiveVideo(VideoHandler.none);
        }
        livePhotoControls.setActiveLivePhoto(viewType == VIEW_TYPE_LIVE_PHOTO ? ((LivePhotoViewHolder) holder) : null);
        burstPhotoControls.setActiveBurstPhoto(viewType == VIEW_TYPE_BURST_PHOTO ? ((BurstPhotoViewHolder) holder) : null);
        controls.updateForCurrentFile(fileAtIndex(position));
    }

    void updateFiles(List<FileObject> items) {
        FileObject oldFile = null;
        // -2 marks that no primary holder existed; newPosition uses the same marker.
        int currentPosition = -2;
        RecyclerPagerAdapter.ViewHolder oldViewHolder = getPrimaryViewHolder();
        if (oldViewHolder != null) {
            currentPosition = getItemPosition(oldViewHolder);
            oldFile = fileAtIndex(currentPosition);
        }
        this.items = items;
        // Positions are read before and after the swap so the file under the primary holder can be
        // compared across the change.
        notifyDataSetChanged();
        int newPosition = -2;
        if (currentPosition != -2) {
            newPosition = getItemPosition(getPrimaryViewHolder());
        }
        if (newPosition != -2) {
            FileObject newFile = fileAtIndex(newPosition);
            if (newFile != null && oldFile != null) {
                // Same id with unequal contents means the page stays but its data changed, so it
                // is rebound; an unchanged file or a different id leads to no rebind here.
                if (newFile.id == oldFile.id && !newFile.equals(oldFile)) {
                    rebind();
                }
            }
        }
    }

    Pinchable getActivePinchable() {
        // Null when no page is primary.
        BaseViewHolder activeViewHolder = (BaseViewHolder) getPrimaryViewHolder();
        return activeViewHolder == null ? null : activeViewHolder.getPinchable();
    }

    List<FileObject> getItems() {
        return items;
    }

    private FileObject fileAtIndex(int position) {
        return items.get(position);
    }
}
