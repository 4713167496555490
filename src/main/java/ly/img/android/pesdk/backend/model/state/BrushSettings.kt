package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Contains the settings of the brush tool
 *
 */
open class BrushSettings : AbsLayerSettings {

  companion object {
    /**
     * Default brush color.
     * The default color is opaque white.
     */
    @JvmField
    var DEFAULT_COLOR = Color.WHITE

    @JvmField
    val CREATOR = object : Parcelable.Creator<BrushSettings> {

      override fun newArray(size: Int): Array<BrushSettings?> = arrayOfNulls(size)

      override fun createFromParcel(source: Parcel): BrushSettings = BrushSettings(source)

    }
  }

  /**
   * Size of the brush, as float.
   * 0.0f = 0% width.
   * 1.0f = 100% width.
   */
  var brushSize by value(0.05f, callOnChange = Event.SIZE)

  /**
   * Hardness of the brush, as float.
   * 0.0f = minimum hardness. Lowest value on the outer border of the stroke.
   * 1.0f = maximum hardness. No transparency at the outer border of the stroke.
   */
  var brushHardness by value(0.5f, callOnChange = Event.HARDNESS)

  /**
   * Null means no custom color was chosen, so brushColor falls back to DEFAULT_COLOR and
   * hasBrushColor reports false; reset restores this by writing null.
   */
  private var brushColorValue: Int? by value<Int?>(null, callOnChange = Event.COLOR)

  /**
   * The color of the brush that will be applied to it.
   */
  var brushColor: Int
    get() = if (brushColorValue == null) DEFAULT_COLOR else brushColorValue!!
    set(value) {
      brushColorValue = value
    }

  /** The current [Painting] drawn on the canvas. */
  var painting by value(Painting(), revertStrategy = RevertStrategy.REVERTIBLE_INTERFACE)
    private set

  /**
   * Brush instance this [BrushSettings] hold.
   */
  val brush
    get() = Brush(brushSize, brushHardness, brushColor)

  /**
   * Standard [Parcelable] constructor
   */
  protected constructor(parcel: Parcel): super(parcel)

  /**
   * Create an [BrushSettings].
   */
  constructor(): super() {
    // Replaces the property default with a new Painting for each instance made through this
    // constructor.
    painting = Painting()
  }

  override fun isSingleton() = true
  override fun getScaleDownFactor() = 1f

  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.BRUSH)

  override fun reset() {
    super.reset()
    // Without the brush feature, the brush values and painting are left as they are; only
    // super.reset runs.
    if (isAllowedWithLicensed()) {
      brushSize = 0.05f
      brushHardness = 0.5f
      brushColorValue = null
      // Clears the existing Painting in place rather than assigning a new one.
      painting.clear()
    }
  }

  override fun getLayerToolId() = "imgly_tool_brush"

  override fun layerCanvasMode(): Int = 2

  /**
   * Non-default only once at least one paint chunk exists; size, hardness and color alone do not
   * count.
   */
  override fun hasNonDefaults(): Boolean {
    val paintChunks = painting.paintChunks
    // The chunk list is locked while its size is read and always unlocked in finally, even if the
    // read throws.
    paintChunks.lock()
    try {
      return paintChunks.size > 0
    } finally {
      paintChunks.unlock()
    }
  }

  override fun onBind(stateHandler: StateHandler) {
    super.onBind(stateHandler)
    // Records the state at bind time, after super.onBind, as the point a later revert returns to.
    saveInitState()
  }

  /**
   * Returns a boolean indicating whether a custom brush color has been set.
   */
  fun hasBrushColor() = brushColorValue != null

  /**
   * Requires settingsHandler to be set, or this throws; it is expected after binding.
   */
  override fun createLayer(): LayerI = PaintGlLayer(settingsHandler!!, this)

  /**
   * When attached to the UI, an easier way to get information regarding a specific event causing a change is to pass
   * in a string to these listeners.
   * This object contains the strings that can be used to listen for changes of [BrushSettings].
   *
   * @see ImglySettings.getStateModel
   *
   * @see StateModel.StateChangeListener
   *
   * @see StateModel.addOnStateChangeListener
   *
   * @see StateModel.removeOnStateChangeListener
   */
  @ImglyEvents
  object Event {

    private const val CLASS = "BrushSettings"

    /** StateChangeEvent, that will be called, if the [brushSize] changed. */
    const val SIZE = "$CLASS.SIZE"

    /** StateChangeEvent, that will be called, if the [brushHardness] changed. */
    const val HARDNESS = "$CLASS.HARDNESS"

    /** StateChangeEvent, that will be called, if the [brushColor] changed. */
    const val COLOR = "$CLASS.COLOR"

    /** StateChangeEvent, that will be called after an revert of the [ImglySettings] state. */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }
}
