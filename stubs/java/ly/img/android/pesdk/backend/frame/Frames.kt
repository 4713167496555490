// Stand-in for the editor SDK's missing part (backend.frame: CustomPatchFrameAsset, FrameImageGroup,
// FrameLayoutMode, FrameTileMode, FrameDrawer): frames made of image patches (a top, left, right and
// bottom group, each a start, a middle part that is stretched or repeated, and an end), drawn onto a
// canvas around the image.
package ly.img.android.pesdk.backend.frame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FrameAsset

/** Which groups take the corners: the top and bottom ones (horizontal) or the left and right ones. */
enum class FrameLayoutMode { HorizontalInside, VerticalInside }

/** How the middle part of a group fills its side. */
enum class FrameTileMode { Repeat, Stretch }

/** One side of a patch frame. */
class FrameImageGroup(
  val startSource: ImageSource?,
  val midSource: ImageSource,
  val midTileMode: FrameTileMode,
  val endSource: ImageSource?
) : Parcelable {
  constructor(midSource: ImageSource, midTileMode: FrameTileMode) : this(null, midSource, midTileMode, null)

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(startSource, flags)
    dest.writeParcelable(midSource, flags)
    dest.writeInt(midTileMode.ordinal)
    dest.writeParcelable(endSource, flags)
  }

  override fun equals(other: Any?) = other is FrameImageGroup && other.startSource == startSource &&
    other.midSource == midSource && other.midTileMode == midTileMode && other.endSource == endSource

  override fun hashCode() = midSource.hashCode()

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<FrameImageGroup> {
      override fun createFromParcel(source: Parcel): FrameImageGroup {
        val loader = ImageSource::class.java.classLoader
        return FrameImageGroup(
          source.readParcelable(loader), source.readParcelable(loader)!!,
          FrameTileMode.values()[source.readInt()], source.readParcelable(loader)
        )
      }

      override fun newArray(size: Int): Array<FrameImageGroup?> = arrayOfNulls(size)
    }
  }
}

/** A frame made of four patch groups. */
class CustomPatchFrameAsset(
  val layoutMode: FrameLayoutMode,
  val top: FrameImageGroup,
  val left: FrameImageGroup,
  val right: FrameImageGroup,
  val bottom: FrameImageGroup
) : Parcelable {

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(layoutMode.ordinal)
    listOf(top, left, right, bottom).forEach { dest.writeParcelable(it, flags) }
  }

  override fun equals(other: Any?) = other is CustomPatchFrameAsset && other.layoutMode == layoutMode &&
    other.top == top && other.left == left && other.right == right && other.bottom == bottom

  override fun hashCode() = top.hashCode() * 31 + bottom.hashCode()

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<CustomPatchFrameAsset> {
      override fun createFromParcel(source: Parcel): CustomPatchFrameAsset {
        val mode = FrameLayoutMode.values()[source.readInt()]
        val loader = FrameImageGroup::class.java.classLoader
        val groups = List(4) { source.readParcelable<FrameImageGroup>(loader)!! }
        return CustomPatchFrameAsset(mode, groups[0], groups[1], groups[2], groups[3])
      }

      override fun newArray(size: Int): Array<CustomPatchFrameAsset?> = arrayOfNulls(size)
    }
  }
}

/** Draws frames onto a canvas. */
object FrameDrawer {
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

  /**
   * Draws the frame around [destination]; [region] is the part of the image the canvas shows, and
   * [frameScale] the frame width relative to the shorter side of the destination.
   */
  @JvmStatic
  fun draw(asset: FrameAsset, canvas: Canvas, destination: Rect, region: RectF, frameScale: Float) {
    canvas.save()
    canvas.translate(-region.left, -region.top)
    val config = asset.frameConfig
    val source = asset.frameSource
    if (config != null) {
      drawPatches(config, canvas, RectF(destination), minOf(destination.width(), destination.height()) * frameScale)
    } else if (source != null) {
      source.getBitmap(destination.width(), destination.height(), false)?.let { canvas.drawBitmap(it, null, destination, paint) }
    }
    canvas.restore()
  }

  private fun drawPatches(config: CustomPatchFrameAsset, canvas: Canvas, dst: RectF, width: Float) {
    val horizontalOwnsCorners = config.layoutMode == FrameLayoutMode.HorizontalInside
    val inset = if (horizontalOwnsCorners) width else 0f
    drawGroup(config.top, canvas, RectF(dst.left, dst.top, dst.right, dst.top + width), true, width)
    drawGroup(config.bottom, canvas, RectF(dst.left, dst.bottom - width, dst.right, dst.bottom), true, width)
    val sideTop = dst.top + inset
    val sideBottom = dst.bottom - inset
    drawGroup(config.left, canvas, RectF(dst.left, sideTop, dst.left + width, sideBottom), false, width)
    drawGroup(config.right, canvas, RectF(dst.right - width, sideTop, dst.right, sideBottom), false, width)
  }

  private fun bitmapOf(source: ImageSource?, width: Float, horizontal: Boolean): Bitmap? {
    source ?: return null
    val size = source.size
    if (size.isZero) return null
    val thickness = width.roundToInt().coerceAtLeast(1)
    return if (horizontal) {
      source.getBitmap((size.width * thickness / size.height.toFloat()).roundToInt().coerceAtLeast(1), thickness, false)
    } else {
      source.getBitmap(thickness, (size.height * thickness / size.width.toFloat()).roundToInt().coerceAtLeast(1), false)
    }
  }

  private fun drawGroup(group: FrameImageGroup, canvas: Canvas, side: RectF, horizontal: Boolean, width: Float) {
    val start = bitmapOf(group.startSource, width, horizontal)
    val end = bitmapOf(group.endSource, width, horizontal)
    val mid = bitmapOf(group.midSource, width, horizontal) ?: return
    fun length(b: Bitmap?) = if (b == null) 0f else if (horizontal) b.width * width / b.height else b.height * width / b.width
    val startLength = length(start)
    val endLength = length(end)
    val midRect = if (horizontal) {
      start?.let { canvas.drawBitmap(it, null, RectF(side.left, side.top, side.left + startLength, side.bottom), paint) }
      end?.let { canvas.drawBitmap(it, null, RectF(side.right - endLength, side.top, side.right, side.bottom), paint) }
      RectF(side.left + startLength, side.top, side.right - endLength, side.bottom)
    } else {
      start?.let { canvas.drawBitmap(it, null, RectF(side.left, side.top, side.right, side.top + startLength), paint) }
      end?.let { canvas.drawBitmap(it, null, RectF(side.left, side.bottom - endLength, side.right, side.bottom), paint) }
      RectF(side.left, side.top + startLength, side.right, side.bottom - endLength)
    }
    if (group.midTileMode == FrameTileMode.Stretch) {
      canvas.drawBitmap(mid, null, midRect, paint)
      return
    }
    val tile = length(mid).coerceAtLeast(1f)
    canvas.save()
    canvas.clipRect(midRect)
    var position = if (horizontal) midRect.left else midRect.top
    val limit = if (horizontal) midRect.right else midRect.bottom
    while (position < limit) {
      val rect = if (horizontal) RectF(position, midRect.top, position + tile, midRect.bottom)
      else RectF(midRect.left, position, midRect.right, position + tile)
      canvas.drawBitmap(mid, null, rect, paint)
      position += tile
    }
    canvas.restore()
  }
}
