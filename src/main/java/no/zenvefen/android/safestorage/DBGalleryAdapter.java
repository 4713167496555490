package no.zenvefen.android.safestorage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.comoyo.capture.R;

/**
 * The adapter for the gallery image view - handles loading and
 * recycling of images
 */
public class DBGalleryAdapter extends DBCacheAdapter {
    private static final String TAG = "DBGalleryAdapter";
    private int mWidth;
    private int mHeight;
    private Drawable mDefaultImage;

    /**
     * fileId -1 means no file is shown yet. type is -1 for no image, 0 for a small thumbnail and 1
     * for a preview image.
     */
    public class Holder {
        // The statement below sets the default value.
        long fileId = -1;
        long type = -1;
    }
    private class VideoHolder extends Holder {
        ImageView imageView;
    }

    public DBGalleryAdapter(Context context, MetadataDatabaseCache db, Cursor cursor, int width, int height) {
        super(context, db, cursor);
        mWidth = width;
        mHeight = height;
        mDefaultImage = context.getResources().getDrawable(R.drawable.comoyo_loadscreen);
    }

    public void setSizeParams(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (isVideo(position) ? 1 : 0);
    }

    private boolean isVideo(int position) {
        SLFile file = (SLFile)getItem(position);
        // A position with no file is treated as an image.
        return file != null && file.isVideo();
    }

    /**
     * Loads the best cached image for the file at the given position
     * into the view. The holder stored in the view's tag keeps the id of
     * the file shown and the quality of the image; the image is cleared
     * when the file changes.
     *
     * @param position
     * @param view
     */
    public void updateImageView(int position, View view) {
        // The tag must be a Holder, and for video positions a VideoHolder; getView sets this up
        // before it calls here.
        Holder holder = (Holder)view.getTag();

        // Get the correct type of view
        ImageView imageView;
        if (isVideo(position)) {
            VideoHolder vHolder = (VideoHolder)holder;
            imageView = vHolder.imageView;
        } else {
            imageView = (ImageView)view;
        }

        SLFile selectedFile = (SLFile)getItem(position);

        if (selectedFile == null) {
            imageView.setImageDrawable(mDefaultImage);
        } else {
            // If the holder refers to another file clear the image
            // and reset data
            if (holder.fileId != selectedFile.getInternalId()) {
                // Resetting type to -1 makes the code below reload, so the image of an earlier
                // file is never kept.
                Log.d(TAG, "holder had id "+holder.fileId+" current file "+selectedFile.getInternalId());
                holder.fileId = selectedFile.getInternalId();
                holder.type = -1;

                imageView.setImageDrawable(null);
            }

            Log.d(TAG, "updateImageView "+position+" have quality "+holder.type);

            // Unless the preview size image is already shown,
            // try to load it
            if ( holder.type != 1 ) {
                // Update image with best version
                Drawable bestImage = mApplication.getThumbFromCache(selectedFile, SLCacheUpdater.ThumbType.BIG);
                if (bestImage != null) {
                    // TODO reuse
                    holder.type = 1;
                    Log.d(TAG, "Set image "+position+" (getView - preview size)");
                    imageView.setImageDrawable(bestImage);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }

            // If after the update the type is lower then 0
            // then we want to update it with a smaller thumbnail
            if ( holder.type < 0 ) {
                Drawable smallImage = mApplication.getSmallThumbFromPersistentCache(selectedFile.getId());
                if ( smallImage!= null ) {
                    // TODO reuse
                    holder.type = 0;
                    Log.d(TAG, "Set image "+position+" (getView - thumb size)");
                    imageView.setImageDrawable(smallImage);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    // If there is no OK file in the cache
                    // show load screen
                    imageView.setImageDrawable(mDefaultImage);
                }
            }
        }
    }

    /**
     * Returns a new view for a file - will reuse convertView
     * if possible
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Clamp positions past the end to the last item
        if (position >= getCount() ) {
            // With an empty data set this gives -1, which the negative branch below handles.
            position = getCount() - 1;
        }
        // If we get a negative index, try to return something sensible
        // in order to not crash
        if (position < 0 ) {
            // Create an empty ImageView
            ImageView imageView = new ImageView(mContext);

            // Create empty holder info to keep getTag() from failing
            // when this view is examined
            imageView.setTag(new Holder());
            return imageView;
        }

        View view;

        // Relies on the gallery passing a convertView of the same view type, since the casts below
        // assume the layout matches.
        if (isVideo(position)){
            view = convertView;
            if (view == null) {
                Log.d(TAG, "creating new video view!");
                LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // Get the view definition
                view = (FrameLayout)inflater.inflate(R.layout.gallery_video_item, parent, false);

                // The holder is shared by the view and the overlay so the
                // click handler can find the file shown
                VideoHolder holder = new VideoHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.videoThumbView);
                ImageView overlay = (ImageView)view.findViewById(R.id.videoOverlayView);

                // The overlay gets the same holder as the frame, so the click handler reads the
                // fileId set by updateImageView.
                overlay.setTag(holder);

                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Holder holder = (Holder)v.getTag();
                        SLFile file = mDatabase.get(holder.fileId);
                        Intent i = new Intent(mContext, VideoActivity.class);
                        i.putExtra("job_id", file.getJobUid());
                        i.putExtra("file_id", file.getId());
                        mContext.startActivity(i);
                    }
                });
                view.setTag(holder);

                //setting a transparent bg, to keep the gallery view bg visible while
                //scrolling
                view.setBackgroundColor(0);
            }
        } else {
            ZoomPanImageView zoomImage = (ZoomPanImageView)convertView;
            view = zoomImage;

            if (zoomImage == null) {
                Log.d(TAG, "creating new image view!");
                zoomImage = new ZoomPanImageView(mContext);
                view = zoomImage;
                // Create empty holder info to keep getTag() from failing
                // when this view is examined
                zoomImage.setTag(new Holder());
                //setting a transparent bg, to keep the gallery view bg visible while
                //scrolling
                zoomImage.setBackgroundColor(0);
            }
        }

        updateImageView(position, view);
        // Sizes are reapplied on every call so setSizeParams takes effect for recycled views as
        // well.
        view.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
        return view;
    }

    public SLCacheUpdater.ThumbType getWantedThumbType(int index) {
        return SLCacheUpdater.ThumbType.BIG;
    }
}
