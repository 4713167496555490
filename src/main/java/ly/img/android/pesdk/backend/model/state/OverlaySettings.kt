/*
 * Holds the state of the single overlay layer: the chosen overlay asset, its blend mode and an
 * intensity kept within 0 to 1. Each field is stored through a NonLiveEvent delegate tied to one
 * of the Event names. The Parcel constructor and CREATOR let the settings be rebuilt from a
 * Parcel. reset reverts these fields only when the overlay feature is licensed. createLayer hands
 * this settings object to an OverlayGlLayer for rendering.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.utils.MathUtils

/**
 * Class to hold all information to render, draw and describe the state of a overlay
 */
open class OverlaySettings constructor(
  parcel: Parcel? = null
) : AbsLayerSettings(parcel) {

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<OverlaySettings> {
      override fun createFromParcel(source: Parcel) = OverlaySettings(source)
      override fun newArray(size: Int) = arrayOfNulls<OverlaySettings>(size)
    }
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "OverlaySettings"
    const val POSITION = "$CLASS.POSITION"
    const val INTENSITY = "$CLASS.INTENSITY"
    const val BACKDROP = "$CLASS.BACKDROP"
    const val BLEND_MODE = "$CLASS.BLEND_MODE"
    const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  /**
   * Get the currently selected overlay inside the settings
   */
  var overlayAsset by NonLiveEvent(Event.BACKDROP, OverlayAsset.NONE_BACKDROP)

  /**
   * The [BlendMode] of the current overlay
   */
  var blendMode by NonLiveEvent(Event.BLEND_MODE, BlendMode.NORMAL)

  /**
   * Stored intensity of the overlay
   */
  private var overlayIntensity by NonLiveEvent(Event.INTENSITY, 0.5f)

  /**
   * Intensity of the overlay, clamped to a value between 0 and 1
   */
  var intensity: Float
    get() = overlayIntensity
    set(value) {
      // Out-of-range values are pinned to the nearest bound, so 1.3 is stored as 1.0 and -0.2 as
      // 0.0. Writes through this setter therefore never leave overlayIntensity outside 0 to 1.
      overlayIntensity = MathUtils.clamp(value, 0f, 1f)
    }

  final override fun isAllowedWithLicensed(): Boolean =
      hasFeature(Feature.OVERLAY)

  override fun reset() {
    super.reset()
    // Without the OVERLAY feature, these fields keep their current values after super.reset.
    if (isAllowedWithLicensed()) {
      // Reset brings intensity to 0, not to the 0.5 that overlayIntensity starts with.
      intensity = 0f
      blendMode = BlendMode.NORMAL
      overlayAsset = OverlayAsset.NONE_BACKDROP
    }
  }

  override fun createLayer(): ly.img.android.pesdk.backend.layer.base.LayerI = OverlayGlLayer(settingsHandler, this)
  override fun layerCanvasMode(): Int? = EditorShowState.DEFAULT_CANVAS_MODE
  override fun getLayerToolId(): String? = null
  /**
   * Left empty, so a bring-to-front request does not move this layer.
   */
  override fun bringToFront() {}
  override fun isSingleton() = true
  override fun getScaleDownFactor() = 1f
}
