// Stand-in for the editor SDK's missing ui.panels.item.AbstractItem: an entry of the editor's lists,
// with a name (a text or a string resource), a thumbnail, the layout it is shown in and the view holder
// class that binds it (DefaultViewHolder unless the item names another).
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.StringRes;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

public abstract class AbstractItem implements DataSourceInterface, Parcelable {

    @StringRes
    private int nameRes = 0;
    private String name;
    protected ImageSource thumbnailSource;

    protected AbstractItem() {
    }

    public AbstractItem(@StringRes int name) {
        this(name, null);
    }

    public AbstractItem(@StringRes int name, ImageSource thumbnailSource) {
        this.nameRes = name;
        this.thumbnailSource = thumbnailSource;
    }

    public AbstractItem(String name) {
        this(name, null);
    }

    public AbstractItem(String name, ImageSource thumbnailSource) {
        this.name = name;
        this.thumbnailSource = thumbnailSource;
    }

    protected AbstractItem(Parcel in) {
        nameRes = in.readInt();
        name = in.readString();
        thumbnailSource = in.readParcelable(ImageSource.class.getClassLoader());
    }

    /** The name: the text given, or the string resource given. */
    public String getName() {
        if (name == null && nameRes != 0) {
            name = PESDK.getAppResource().getString(nameRes);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageSource getThumbnailSource() {
        return thumbnailSource;
    }

    public boolean hasThumbnail() {
        return thumbnailSource != null;
    }

    /** Whether the thumbnail is shown from its source as it is (else getThumbnailBitmap is drawn for it). */
    public boolean hasStaticThumbnail() {
        return true;
    }

    public Bitmap getThumbnailBitmap() {
        return thumbnailSource != null ? thumbnailSource.getBitmap() : null;
    }

    public Bitmap getThumbnailBitmap(int size) {
        return thumbnailSource != null ? thumbnailSource.getBitmap(size, size, true) : null;
    }

    /** The layout the item is shown in. */
    public abstract int getLayout();

    public boolean isSelectable() {
        return true;
    }

    /** Called with the item's view each time it is bound. */
    public void onBind(View item) {
    }

    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return DefaultViewHolder.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nameRes);
        dest.writeString(name);
        dest.writeParcelable(thumbnailSource, flags);
    }
}
