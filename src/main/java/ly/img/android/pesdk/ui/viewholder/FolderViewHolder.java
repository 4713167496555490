/*
 * Displays a folder entry with a label and a thumbnail; the item view's selected state shows
 * whether the folder is open. A static thumbnail is shown at once. Otherwise the image stays
 * transparent until the two-argument bindData receives the bitmap from createAsyncData and makes
 * it opaque. A click dispatches only the item click. setSelectedState does nothing, so the visible
 * selection comes from the folder's open flag at bind time.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.FolderItem;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

@Keep
public class FolderViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<FolderItem, Bitmap>
        implements View.OnClickListener {
    private final TextView textView;
    private final ImageSourceView imageView;
    public final View contentHolder;

    @Keep
    public FolderViewHolder(View view) {
        super(view);
        textView = view.findViewById(R.id.label);
        imageView = view.findViewById(R.id.image);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        this.receiveTouches = true;
    }

    @Override
    protected Bitmap createAsyncData(FolderItem dataSource) {
        if (dataSource.hasStaticThumbnail()) {
            return null;
        }
        // Uses the same density-scaled size as the default holder: 64 times uiDensity, rounded, so
        // a density of 3 requests 192.
        return dataSource.getThumbnailBitmap(Math.round(64 * uiDensity));
    }

    @Override
    protected void bindData(FolderItem dataSource) {
        itemView.setContentDescription(dataSource.getName());
        itemView.setSelected(dataSource.isOpen());
        if (textView != null) {
            textView.setText(dataSource.getName());
        }

        if (imageView != null) {
            if (dataSource.hasStaticThumbnail()) {
                imageView.setAlpha(1f);
                imageView.setImageSource(dataSource.getThumbnailSource());
            } else {
                // Hiding by alpha keeps the view's layout space while no image is ready.
                imageView.setAlpha(0f);
            }
        }
    }

    @Override
    protected void bindData(FolderItem dataSource, Bitmap thumbnailData) {
        if (imageView != null) {
            imageView.setAlpha(1f);
            imageView.setImageBitmap(thumbnailData);
        }
    }

    @Override
    public void onClick(View v) {
        dispatchOnItemClick();
    }

    @Override
    public void setSelectedState(boolean selectedState) {

    }
}
