package no.zenvefen.android.safestorage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comoyo.capture.R;

/**
 * A class for loading files into the file list view
 */
public class DBFileListAdapter extends DBCacheAdapter {
    private static final String TAG = "DBFileListAdapter";

    /**
     * Class definitions for storing views and info
     */
    class FileViewHolder {
        TextView text;
        TextView time;
        ImageView icon;
        ImageView overlay;
    }
    class FolderViewHolder {
        TextView text;
    }

    private String mFormatText;
    private Drawable mVideoOverlay;

    public DBFileListAdapter(Context context, MetadataDatabaseCache db, Cursor cursor) {
        super(context, db, cursor);

        mFormatText = mContext.getResources().getString(R.string.file_meta_info);
        mVideoOverlay = mContext.getResources().getDrawable(R.drawable.video_overlay);
    }

    /**
     * Type 0 is a file row and type 1 a folder row, matching getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int viewtype = 0;
        SLFile file = (SLFile)getItem(position);
        // A missing file is reported as type 0 so the list still gets a valid view type.
        if (file == null) {
            Log.e(TAG, "Invalid position "+position+" in getItemViewType");
        } else {
            if (file.isDir()) {
                viewtype = 1;
            }
        }
        return viewtype;
    }

    /**
     * Update or create a view (view recycling is done
     * here)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout fileview = (convertView instanceof LinearLayout) ? (LinearLayout)convertView : null;
        SLFile file = (SLFile)getItem(position);
        if (file == null) {
            Log.e(TAG, "Invalid position "+position+" in getView");
            // The recycled view is returned unchanged and may still show an earlier item until it
            // is rebuilt.
            if (convertView != null) {
                Log.w(TAG, "Failover with convertView.");
            } else {
                Log.w(TAG, "Failover with TextView");
                TextView tv = new TextView(mContext);
                tv.setText(R.string.scroll_to_recover);
                convertView = tv;
            }
        } else {
            if (file.isDir()) {
                FolderViewHolder holder = null;
                // Check if we have a holder or try to make one
                // from the current view
                if (fileview != null)
                    try {
                        holder = (FolderViewHolder)fileview.getTag();
                    } catch (ClassCastException e) {
                        // If we got back something from getTag() but it was
                        // of the wrong kind of view then we'll get a
                        // ClassCastException.

                        // If we need to build a new view make sure not to
                        // reuse this view.
                        fileview = null;
                    }

                if (fileview == null) {
                    // If the view is not valid create a new one
                    LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

                    // Get the view definition
                    fileview = (LinearLayout)inflater.inflate(
                        R.layout.dir_row, parent, false);

                    holder = new FolderViewHolder();
                    holder.text = (TextView)fileview.findViewById(R.id.foldername);
                    // Associate view with holder for later reuse
                    fileview.setTag(holder);
                }

                holder.text.setText(file.getName());
            } else {
                FileViewHolder holder = null;
                // Check if we have a holder or try to make one
                // from the current view
                if (fileview != null)
                    try {
                        holder = (FileViewHolder)fileview.getTag();
                    } catch (ClassCastException e) {
                        // If we got back something from getTag() but it was
                        // of the wrong kind of view then we'll get a
                        // ClassCastException.

                        // If we need to build a new view make sure not to
                        // reuse this view.
                        fileview = null;
                    }

                if (fileview == null) {
                    // If the view is not valid create a new one
                    LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

                    // Get the view definition
                    fileview = (LinearLayout)inflater.inflate(
                        R.layout.file_row, parent, false);

                    holder = new FileViewHolder();
                    holder.text = (TextView)fileview.findViewById(R.id.filename);
                    holder.time = (TextView)fileview.findViewById(R.id.timestamp);
                    holder.icon = (ImageView)fileview.findViewById(R.id.file_icon);
                    holder.overlay = (ImageView)fileview.findViewById(R.id.file_icon_overlay);
                    // Associate view with holder for later reuse
                    fileview.setTag(holder);
                }

                updateImageView(file, fileview);
            }
            convertView = fileview;
        }

        return convertView;
    }

    /**
     * The view must carry a FileViewHolder in its tag, as set up for file rows in getView.
     */
    private void updateImageView(SLFile file, View view) {
        FileViewHolder holder = (FileViewHolder)view.getTag();
        holder.text.setText(file.getFileName());

        Time t = new Time();
        // The stored ctime is in seconds, while Time.set takes milliseconds; e.g. 1000 becomes
        // 1000000.
        t.set(file.getCtime() * 1000L);

        holder.time.setText(String.format(mFormatText, file.getFormatedSize(), t.format3339(true)));

        if (file.hasThumbnail()) {
            Drawable thumb = mApplication.getSmallThumbFromCache(file);
            // With no cached thumbnail the icon keeps whatever the recycled view showed last.
            if (thumb != null)
                holder.icon.setImageDrawable(thumb);

            if (file.isVideo())
                holder.overlay.setImageDrawable(mVideoOverlay);
            else
                holder.overlay.setImageDrawable(null);

        } else {
            // The overlay is cleared in every branch except video, so a recycled row never keeps a
            // stale video mark.
            holder.icon.setImageResource(file.getFileIconResource());
            holder.overlay.setImageDrawable(null);
        }

    }

    public void updateImageView(int position, View view) {
        SLFile file = (SLFile)getItem(position);
        updateImageView(file, view);
    }

    public SLCacheUpdater.ThumbType getWantedThumbType(int index) {
        return SLCacheUpdater.ThumbType.SMALL;
    }
}
