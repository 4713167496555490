// Stand-in for the editor SDK's missing ui.panels.item.AbstractIdItem: a list entry named by a string id,
// which is also the id of the asset (filter, sticker, font...) it stands for in the asset config.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.linker.ConfigMap;

public abstract class AbstractIdItem extends AbstractItem {

    protected String id;

    public AbstractIdItem(String id) {
        super();
        this.id = id;
    }

    public AbstractIdItem(String id, @StringRes int name) {
        super(name);
        this.id = id;
    }

    public AbstractIdItem(String id, @StringRes int name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    public AbstractIdItem(String id, String name) {
        super(name);
        this.id = id;
    }

    public AbstractIdItem(String id, String name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    protected AbstractIdItem(Parcel in) {
        super(in);
        id = in.readString();
    }

    public String getId() {
        return id;
    }

    /** The asset of this item's id in the map, or null. */
    public <T extends AbstractAsset> T getData(ConfigMap<T> configMap) {
        return configMap != null ? configMap.get(getId()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String otherId = ((AbstractIdItem) o).getId();
        return getId() != null ? getId().equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
    }
}
