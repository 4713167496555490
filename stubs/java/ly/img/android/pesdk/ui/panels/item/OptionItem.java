// Stand-in for the editor SDK's missing ui.panels.item.OptionItem: an option of a tool panel (undo,
// delete, a colour...), named by an int id that the panel switches on.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;

public class OptionItem extends AbstractItem {

    protected int id;

    public OptionItem(int id) {
        super();
        this.id = id;
    }

    public OptionItem(int id, @StringRes int name) {
        super(name);
        this.id = id;
    }

    public OptionItem(int id, @StringRes int name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    public OptionItem(int id, String name) {
        super(name);
        this.id = id;
    }

    public OptionItem(int id, String name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    protected OptionItem(Parcel in) {
        super(in);
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
    }

    public static final Creator<OptionItem> CREATOR = new Creator<OptionItem>() {
        @Override
        public OptionItem createFromParcel(Parcel source) {
            return new OptionItem(source);
        }

        @Override
        public OptionItem[] newArray(int size) {
            return new OptionItem[size];
        }
    };
}
