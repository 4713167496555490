/*
 * FrameSettings holds the frame layer's state: the chosen frame asset, its group, a relative scale
 * and an opacity, each stored through a ValueImp delegate. Setting frameConfig also copies the
 * asset's fixed scale and group, then dispatches FRAME_CONFIG. When the transform aspect changes,
 * onAspectInvalidate swaps in a frame that matches the new aspect, looking in the remembered group
 * first. The layer is a singleton, draws through a FrameGlLayer and can be rebuilt from a Parcel
 * through CREATOR.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class FrameSettings : AbsLayerSettings {

  private var frameConfigValue: FrameAsset by ValueImp(FrameAsset.NONE_FRAME, FrameAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
  /**
   * Starts at -1 and changes only in the frameConfig setter. onAspectInvalidate never updates it,
   * so the group of the last frame picked through frameConfig keeps guiding later replacements.
   */
  private var groupId: Int by ValueImp(-1, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

  var frameConfig: FrameAsset
    set(value) {
      frameConfigValue = value
      // Scale and group are copied from the asset before FRAME_CONFIG is dispatched, so listeners
      // already see matching values.
      frameScale = value.fixedRelativeScale
      groupId = value.groupId
      dispatchEvent(Event.FRAME_CONFIG)
    }
    get() = frameConfigValue

  /**
   * Holds the current relative scale of the frame.
   */
  var frameScale: Float by ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.FRAME_SCALE), null, null, null, null, null)

  /**
   *  This holds the frames opacity value of this layer.
   */
  var frameOpacity: Float by ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.FRAME_OPACITY), null, null, null, null, null)

  public override fun clone(): Any {
    return super.clone()
  }

  constructor()
  constructor(parcel: Parcel) : super(parcel)

  override fun reset() {
    super.reset()
    // Without the FRAME feature, the frame values keep whatever they held. groupId is not reset in
    // either case.
    if (isAllowedWithLicensed()) {
      frameOpacity = 1f
      frameScale = 0f
      frameConfigValue = FrameAsset.NONE_FRAME
    }
  }

  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.FRAME)
  }

  override fun layerCanvasMode(): Int? {
    return EditorShowState.DEFAULT_CANVAS_MODE
  }

  override fun onBind(stateHandler: StateHandler) {
    super.onBind(stateHandler)
    // The baseline is recorded only after the state handler is bound.
    saveInitState()
  }

  @OnEvent(TransformSettings.Event.ASPECT)
  fun onAspectInvalidate(transformSettings: TransformSettings, config: AssetConfig) {
    val targetAspect = transformSettings.aspectConfig

    // A replacement is picked only when the current frame neither fits any aspect nor matches the
    // new one. For example, with groupId 3, a group-3 frame of the new aspect wins; if none
    // exists, the asset map's first entry is used.
    if (!frameConfigValue.isAspectFittingFrame() &&
        !frameConfigValue.hasEqualAspect(transformSettings.aspectConfig)
    ) {

      val assetMap = config.getAssetMap(FrameAsset::class)
      val equalGroupFrame = assetMap
          // first browse on the groupId
          .firstOrNull { it.groupId == groupId && it.hasEqualAspect(targetAspect) }
      // Writes the backing value directly, skipping the setter, so frameScale and groupId stay as
      // they were.
      frameConfigValue = equalGroupFrame
          // else browse over other group id's.
          ?: assetMap.first()
      dispatchEvent(Event.FRAME_CONFIG)
    }
  }


  @ImglyEvents
  object Event {
    private const val CLASS = "FrameSettings"
    /** Notifies if there is a changed frame set. */
    const val FRAME_CONFIG = "$CLASS.FRAME_CONFIG"
    /** Notifies if the scale of the frame changes. */
    const val FRAME_SCALE = "$CLASS.FRAME_SCALE"

    const val FRAME_OPACITY = "$CLASS.FRAME_OPACITY"
    /** Notifies when the state was reverted. */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }


  override fun hashCode(): Int = groupId

  /**
   * Compares by class only, so any two FrameSettings instances are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    return true
  }

  override fun isSingleton() = true

  override fun getScaleDownFactor(): Float {
    return DOWN_SCALE_FACTOR_IN_FRAME_MODE
  }

  override fun getLayerToolId(): String {
    return "imgly_tool_frame"
  }

  override fun createLayer(): FrameGlLayer {
    return FrameGlLayer(settingsHandler, this)
  }

  companion object {
    /**
     * The value is shared and mutable, and getScaleDownFactor reads it on each call, so a change
     * affects every instance.
     */
    @JvmField
    var DOWN_SCALE_FACTOR_IN_FRAME_MODE = 1.1f

    @JvmField
    val CREATOR: Parcelable.Creator<FrameSettings> = object : Parcelable.Creator<FrameSettings> {
      /** @suppress */
      override fun createFromParcel(source: Parcel): FrameSettings {
        return FrameSettings(source)
      }

      /** @suppress */
      override fun newArray(size: Int): Array<FrameSettings?> {
        return arrayOfNulls(size)
      }
    }
  }

}
