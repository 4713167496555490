/*
 * A list item that stands for one frame of a video at a time in nanoseconds. Its thumbnail is
 * taken from the source at that time divided by 1000, so 5,000,000 ns is asked for at 5,000. Two
 * items are equal when their source and time match, whatever their widths. When the item is
 * written to a Parcel, the superclass data comes first with its byte length in front, so the
 * reading constructor can jump over it to width, source and time.
 */
package ly.img.android.pesdk.ui.widgets

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.video_trim.R

@Keep
open class FrameItem(
  var width: Float = 0f,
  private val videoSource: VideoSource,
  val timeInNanoseconds: Long
) : AbstractItem(null, videoSource.getThumbnailImageSource(timeInNanoseconds / 1000)) {
  /**
   * Skips the superclass data, then reads fields in the order writeToParcel writes them: width,
   * source, time.
   */
  constructor(parcel: Parcel) : this(
    skipSuperData(parcel).readFloat(),
    parcel.readParcelable(VideoSource::class.java.classLoader)!!,
    parcel.readLong()
  )

  override fun getLayout(): Int = R.layout.imgly_list_item_video_frame

  override fun getViewHolderClass() = VideoFrameViewHolder::class.java

  override fun isSelectable() = false

  /**
   * Width is left out, so two frames of one source at one time match even if their sizes differ.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FrameItem) return false

    other as FrameItem

    if (videoSource != other.videoSource) return false
    if (timeInNanoseconds != other.timeInNanoseconds) return false

    return true
  }

  /**
   * Uses the same two fields as equals, so equal items hash alike.
   */
  override fun hashCode(): Int {
    var result = videoSource.hashCode()
    result = 31 * result + timeInNanoseconds.hashCode()
    return result
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Writes a zero placeholder, then writes the real length over it once the super data is
    // written. For example, if the placeholder is at 100 and the super data ends at 116, the
    // stored length is 116 - 100 - 4 = 12.
    val sizePosition = parcel.dataPosition()
    parcel.writeInt(0)
    super.writeToParcel(parcel, flags)
    val endPosition = parcel.dataPosition()
    parcel.setDataPosition(sizePosition)
    parcel.writeInt(endPosition - sizePosition - 4)
    parcel.setDataPosition(endPosition)
    parcel.writeFloat(width)
    parcel.writeParcelable(videoSource, flags)
    parcel.writeLong(timeInNanoseconds)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    /**
     * Reads the length prefix, then moves past that many bytes so reading starts at width.
     */
    private fun skipSuperData(parcel: Parcel): Parcel {
      val size = parcel.readInt()
      parcel.setDataPosition(parcel.dataPosition() + size)
      return parcel
    }

    @JvmField
    val CREATOR: Parcelable.Creator<FrameItem> = object : Parcelable.Creator<FrameItem> {
      override fun createFromParcel(parcel: Parcel): FrameItem {
        return FrameItem(parcel)
      }

      override fun newArray(size: Int): Array<FrameItem?> {
        return arrayOfNulls(size)
      }
    }
  }

}
