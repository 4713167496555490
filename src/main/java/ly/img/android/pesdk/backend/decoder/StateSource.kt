/*
 * Pairs a DrawableState with the Uri of its image and makes the pair Parcelable. The secondary
 * constructor turns a resource id into that Uri, and the CREATOR rebuilds instances through the
 * protected Parcel constructor.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * The description of an image source for a drawable state.
 *
 * @param drawableState the state
 * @param uri the image URI
 */
open class StateSource constructor(drawableState: DrawableState,
                              /**
                               * The image URI
                               */
                              @JvmField val uri: Uri) : Parcelable {

  @JvmField
  val drawableState: DrawableState

  init {
    this.drawableState = drawableState
  }

  /**
   * Lets callers pass a resource id, which Decoder.resourceToUri converts to the Uri stored in
   * this object.
   */
  constructor(drawableState: DrawableState, resources: Resources, resourceId: Int)
      : this(drawableState = drawableState, uri = Decoder.resourceToUri(resources, resourceId));

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The uri is written before the drawableState, and the Parcel constructor must read them back in
   * this same order.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(uri, flags)
    dest.writeParcelable(drawableState, flags)
  }

  /**
   * Kotlin evaluates named arguments in the order they are written, so uri is read before
   * drawableState, matching writeToParcel; a null value throws here.
   */
  protected constructor(parcel: Parcel) : this(
      uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader)!!,
      drawableState = parcel.readParcelable<DrawableState>(DrawableState::class.java.classLoader)!!)

  companion object {

    /**
     * @suppress
     */
    @JvmField
    val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
      override fun newArray(size: Int): Array<StateSource?> {
        return arrayOfNulls(size)
      }

      override fun createFromParcel(source: Parcel): StateSource {
        return StateSource(source)
      }
    }
  }
}
