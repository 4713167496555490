// Stand-in for the editor SDK's missing part (backend.model.state: layer list, history, progress and
// editor show state, layer settings base). The editor engine that drives them is missing: they hold
// their state, and nothing renders it.
package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

/** A task run once on the worker thread per invocation id. */
class ReplaceRunnable(id: String, private val block: () -> Unit) : ThreadUtils.ReplaceThreadRunnable(id) {
  override fun run() = block()
}

/** Settings of one layer of the editor's layer list. */
abstract class AbsLayerSettings : ImglySettings {
  constructor() : super()
  constructor(parcel: Parcel?) : super(parcel)

  private val callbacks = java.util.concurrent.CopyOnWriteArraySet<ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface>()

  /** Whether the layer is being edited (selected in its tool). */
  var isInEditMode: Boolean = false
    set(value) {
      field = value
      dispatchEvent("${javaClass.simpleName}.EDIT_MODE")
    }

  /** Adds a listener told about each event of these settings. */
  fun addCallback(listener: ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface) {
    callbacks.add(listener)
  }

  fun removeCallback(listener: ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface) {
    callbacks.remove(listener)
  }

  override fun dispatchEvent(event: String) {
    super.dispatchEvent(event)
    callbacks.forEach { it.onStateChangeEvent(event) }
  }

  /** Whether only one layer of this kind can exist. */
  open fun isSingleton(): Boolean = false

  open fun bringToFront() {}

  /** How the layer draws on the canvas (SDK flags); null for the default. */
  open fun layerCanvasMode(): Int? = null

  /** Id of the tool that edits the layer. */
  open val layerToolId: String?
    get() = null

  /** Downscale of the preview while this layer is edited. */
  open val scaleDownFactor: Float
    get() = 1f

  /** The layer drawing these settings (the drawing engine is missing). */
  abstract fun createLayer(): LayerI

  /** Held while a layer is created from these settings. */
  val layerCreationLock = java.util.concurrent.locks.ReentrantLock()

  private var layer: LayerI? = null

  /** Drops the layer, so the editor creates a new one. */
  fun resetLayer() {
    layer = null
  }

  /** The settings joined the layer list of an editor session. */
  open fun onAttached() {
    settingsHandler.let { handler -> layer?.onAttachedToUI(handler) }
  }

  /** The settings left the layer list of an editor session. */
  open fun onDetached() {
    settingsHandler.let { handler -> layer?.onDetachedFromUI(handler) }
  }

  open fun revertState() {}
}

/** The layers of the image, and the selected one. */
open class LayerListSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val layers = ArrayList<AbsLayerSettings>()
  var selected: AbsLayerSettings? = null

  fun addLayer(layer: AbsLayerSettings) {
    layers.add(layer)
    dispatchEvent(Event.LAYER_LIST)
  }

  fun addAndSelectLayer(layer: AbsLayerSettings) {
    addLayer(layer)
    selected = layer
    dispatchEvent(Event.SELECTED_LAYER)
  }

  object Event {
    const val LAYER_LIST = "LayerListSettings.LAYER_LIST"
    const val SELECTED_LAYER = "LayerListSettings.SELECTED_LAYER"
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<LayerListSettings> {
      override fun createFromParcel(source: Parcel) = LayerListSettings(source)
      override fun newArray(size: Int): Array<LayerListSettings?> = arrayOfNulls(size)
    }
  }
}

/** Undo/redo levels (the history recorder of the editor is missing: nothing is recorded). */
open class HistoryState : ImglyState() {
  fun hasUndoState(historyLevel: Int): Boolean = false

  fun hasRedoState(historyLevel: Int): Boolean = false
}

/** Whether an export runs (the exporter is missing: none does). */
open class ProgressState : ImglyState() {
  val isExportRunning: Boolean
    get() = false
}

/** What the editor shows: ready state and the visible image region. */
open class EditorShowState : ImglyState() {
  var isReady: Boolean = false
  private val imageRect = RectF()

  /** The image region visible on screen, mapped by the transformation into [result]. */
  fun getVisibleImageRegion(transformation: Transformation, result: MultiRect): MultiRect {
    result.set(imageRect)
    transformation.mapRect(result)
    return result
  }

  object Event {
    const val IS_READY = "EditorShowState.IS_READY"
  }
}
