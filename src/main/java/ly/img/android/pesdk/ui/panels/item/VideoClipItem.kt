/*
 * Wraps one VideoSource as a selectable list entry. Its id and preview image are filled in by the
 * primary constructor when the caller leaves them out. The video source is the only extra state;
 * it is written after the base item's fields and read back in the same order by the parcel
 * constructor.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.video_library.R

/**
 * VideoClipItem
 *
 * A list item for a single video clip.
 */
open class VideoClipItem : AbstractIdItem {

    val videoSource: VideoSource

    protected constructor(parcel: Parcel) : super(parcel) {
        // Throws a NullPointerException through !! if the parcel holds no video source.
        videoSource = parcel.readParcelable(VideoSource::class.java.classLoader)!!
    }

    // A missing id is replaced by a random UUID, a missing preview image by one taken from the video.
    @JvmOverloads constructor(
            id: String?,
            videoSource: VideoSource,
            imageSource: ImageSource? = null
        ) : super(id ?: UUID.randomUUID().toString(), null, imageSource ?: ImageSource.create(videoSource)) {
        this.videoSource = videoSource
    }

    @JvmOverloads constructor(
            videoSource: VideoSource,
            imageSource: ImageSource? = null
        ) : this(null, videoSource, imageSource)

    override fun getLayout(): Int {
        return R.layout.imgly_list_item_video_clip
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(videoSource, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoClipItem> {
            override fun newArray(size: Int): Array<VideoClipItem?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): VideoClipItem {
                return VideoClipItem(source)
            }
        }
    }
}
