/*
 * Displays a generic item as a label with an optional thumbnail, and splits thumbnail loading into
 * an async step and two binding steps. Items with a static thumbnail are shown directly from their
 * image source in bindData. For all other items, bindData clears the image, createAsyncData builds
 * a ThumbnailResult, and the two-argument bindData places that result. A click dispatches
 * selection and then the item click.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

@Keep
public class DefaultViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<AbstractItem, DefaultViewHolder.ThumbnailResult>
        implements View.OnClickListener {
    private final TextView textView;
    private final ImageSourceView imageView;
    private final Context context;
    public final View contentHolder;

    /**
     * Holds either a bitmap or a drawable, depending on which constructor made it; the other field
     * stays null.
     */
    protected static class ThumbnailResult {
        private Bitmap bitmap;
        private Drawable drawable;

        ThumbnailResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        ThumbnailResult(Drawable drawable) {
            this.drawable = drawable;
        }
    }


    @Keep
    public DefaultViewHolder(View view) {
        super(view);
        textView = view.findViewById(R.id.label);
        imageView = view.findViewById(R.id.image);

        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        context = view.getContext();
    }

    @Override
    protected ThumbnailResult createAsyncData(AbstractItem dataSource) {
        // Returns null when there is no image view or the item has a static thumbnail. The
        // two-argument bindData treats null as nothing to show.
        if (imageView != null && !dataSource.hasStaticThumbnail()) {
            ImageSource thumbnailSource = dataSource.getThumbnailSource();

            // Both conditions must hold: a GIF source in a VESDK context yields the source's
            // drawable. Any other case, including a null source, falls through to a bitmap.
            if (thumbnailSource != null && thumbnailSource.getImageFormat() == ImageFileFormat.GIF)
                if (IMGLYProduct.getProductOfContext(context) == IMGLYProduct.VESDK)
                    return new ThumbnailResult(thumbnailSource.getDrawable());

            // The requested size is 64 times uiDensity, rounded, so a density of 2.5 requests 160.
            return new ThumbnailResult(dataSource.getThumbnailBitmap(Math.round(64 * uiDensity)));
        } else {
            return null;
        }
    }

    @Override
    protected void bindData(AbstractItem dataSource) {
        itemView.setContentDescription(dataSource.getName());
        if (textView != null) {
            textView.setText(dataSource.getName());
        }

        if (imageView != null) {
            if (dataSource.hasStaticThumbnail()) {
                imageView.setImageSource(dataSource.getThumbnailSource());
            } else {
                // Clears any image left from an item bound earlier.
                imageView.setImageBitmap(null);
            }
        }
    }

    @Override
    protected void bindData(AbstractItem dataSource, ThumbnailResult thumbnail) {
        if (imageView != null && thumbnail != null) {
            // A null bitmap means the result came from the drawable constructor.
            if (thumbnail.bitmap != null)
                imageView.setImageBitmap(thumbnail.bitmap);
            else
                imageView.setImageDrawable(thumbnail.drawable);
        }
    }

    @Override
    public void setSelectedState(boolean selectedState) {
        contentHolder.setSelected(selectedState);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }
}
