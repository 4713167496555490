package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.viewholder.AudioTrackViewHolder

/**
 * Item represents an audio track
 *
 * @param id the id
 * @param source the [ImageSource] for the drawable by its drawable resource id
 */
open class AudioTrackItem : AbstractIdItem {
  @JvmOverloads constructor(id: String?, source: ImageSource? = null) : super(id, null as String?, source)

  /**
   * Every track uses the same layout, and its view holder class is given below.
   */
  override fun getLayout() = R.layout.imgly_list_item_audio_track

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Adds no fields of its own, so the parcel holds only what the superclass writes, and the
    // parcel constructor reads only that back.
    super.writeToParcel(dest, flags)
  }

  override fun isSelectable() = true

  @Suppress("ProtectedInFinal")
  protected constructor(parcel: Parcel) : super(parcel)
  override fun describeContents() = 0

  /**
   * Binding is done by the audio track view holder rather than the default holder.
   */
  override fun getViewHolderClass() = AudioTrackViewHolder::class.java

// companion object
  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioTrackItem> {
      override fun createFromParcel(source: Parcel): AudioTrackItem {
        return AudioTrackItem(source)
      }

      override fun newArray(size: Int): Array<AudioTrackItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
