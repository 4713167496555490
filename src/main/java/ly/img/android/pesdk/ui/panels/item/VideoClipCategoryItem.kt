/*
 * Models a category entry in the video clip list that owns a DataSourceArrayList of VideoClipItem
 * children. The eight constructors cover a title resource or a plain name, a list or vararg
 * children, and with or without a preview image. Given an image they use the category layout;
 * without one they fall back to the video category icon and the icon layout. The child list and
 * the chosen layout are parcelled after the base item's state, and equality depends on both the id
 * and the children.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.video_library.R
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * VideoClipCategoryItem
 *
 * A list item that groups a list of [VideoClipItem]s.
 */
open class VideoClipCategoryItem : AbstractIdItem {

    protected val data: DataSourceArrayList<VideoClipItem>
    private val layoutRes: Int

    protected constructor(parcel: Parcel) : super(parcel) {
        @Suppress("UNCHECKED_CAST")
        data = parcel.readParcelable(VideoClipItem::class.java.classLoader)!!
        // Must come after the list read, matching the write order in writeToParcel.
        layoutRes = parcel.readInt()
    }

    constructor(
            id: String,
            titleRes: Int,
            imageSource: ImageSource,
            data: List<VideoClipItem>
    ) : super(id, titleRes, imageSource) {
        this.data = DataSourceArrayList()
        // The incoming list is loaded into a fresh DataSourceArrayList rather than stored as
        // given.
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(
            id: String,
            titleRes: Int,
            imageSource: ImageSource,
            vararg data: VideoClipItem
    ) : super(id, titleRes, imageSource) {
        this.data = DataSourceArrayList()
        this.data.set(data.toList())
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(
            id: String,
            name: String,
            imageSource: ImageSource,
            data: List<VideoClipItem>
    ) : super(id, name, imageSource) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(
            id: String,
            name: String,
            imageSource: ImageSource,
            vararg data: VideoClipItem
    ) : super(id, name, imageSource) {
        this.data = DataSourceArrayList()
        this.data.set(data.toList())
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(
            id: String,
            titleRes: Int,
            data: List<VideoClipItem>
    ) : super(id, titleRes, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        // Without a preview image the item uses the icon layout, the same one VideoClipAddItem
        // returns.
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(
            id: String,
            titleRes: Int,
            vararg data: VideoClipItem
    ) : super(id, titleRes, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data.toList())
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(
            id: String,
            name: String,
            data: List<VideoClipItem>
    ) : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(
            id: String,
            name: String,
            vararg data: VideoClipItem
    ) : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data.toList())
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    override fun <T : AbstractAsset> getData(configMap: ConfigMap<T>): T {
        return super.getData(configMap)
    }

    fun getVideoClipList(): ArrayList<VideoClipItem> {
        // Returns the stored list itself, not a copy, so changes made through it alter this item's
        // equality and hash code.
        return data
    }

    override fun equals(other: Any?): Boolean {
        // Two categories are equal only when their ids match and their child lists are equal.
        return other is VideoClipCategoryItem && id == other.id && data == other.data
    }

    override fun hashCode(): Int {
        // Uses only the children, which stays consistent with equals because equal items always
        // have equal lists.
        return data.hashCode()
    }

    override fun getLayout(): Int {
        return layoutRes
    }

    override fun isSelectable(): Boolean {
        // Unlike the add entry and toggle options, a category can be selected.
        return true
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(data, flags)
        dest.writeInt(layoutRes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoClipCategoryItem> {
            override fun newArray(size: Int): Array<VideoClipCategoryItem?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): VideoClipCategoryItem {
                return VideoClipCategoryItem(source)
            }
        }
    }
}
