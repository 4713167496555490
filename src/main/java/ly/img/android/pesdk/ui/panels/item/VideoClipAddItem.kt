/*
 * Defines the list entry that offers adding a clip, with a fixed id, an add icon and a string
 * title. It is drawn with the category icon layout and is never selectable. It carries no state
 * beyond the base item, so parcelling only delegates to the superclass.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.video_library.R

/**
 * List item that adds a video clip.
 */
open class VideoClipAddItem : AbstractIdItem {

    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super(ID,
            R.string.vesdk_video_library_button_add,
            ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_add)
    )

    /**
     * Two instances with the same id are equal. Every instance from the no-argument constructor
     * shares ID, so all of them are equal to each other.
     */
    override fun equals(other: Any?): Boolean {
        return other is VideoClipAddItem && id == other.id
    }

    override fun getLayout(): Int {
        return R.layout.imgly_list_item_video_clip_category_icon
    }

    override fun isSelectable(): Boolean {
        return false
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoClipAddItem> {
            override fun newArray(size: Int): Array<VideoClipAddItem?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): VideoClipAddItem {
                return VideoClipAddItem(source)
            }
        }

        private const val ID = "imgly_add_video_clip"
    }
}
