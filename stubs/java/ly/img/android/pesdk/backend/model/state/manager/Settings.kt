// Stand-in for the editor SDK's missing part (backend.model.state.manager.Settings): a settings model,
// parcelable and cloneable so that it travels with its SettingsList; its state can be saved and reverted
// (the HistoryState keeps such saved states).
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/** A value that restores itself from a saved dump. */
interface Revertible {
  fun revertState(savedState: Any?)
  fun createSavedState(): Any?
}

/** Told about each event of the settings it is added to (see AbsLayerSettings.addCallback). */
interface EventListenerInterface {
  fun onStateChangeEvent(event: String)
}

abstract class Settings<E : Enum<*>> : StateObservable<E>, Parcelable, Cloneable {
  constructor() : super()
  @Suppress("UNUSED_PARAMETER")
  constructor(parcel: Parcel?) : super()

  override fun writeToParcel(dest: Parcel, flags: Int) {}

  override fun describeContents(): Int = 0

  public override fun clone(): Any = super.clone()

  open fun hasChanges(): Boolean = hasNonDefaults()

  open fun hasNonDefaults(): Boolean = false

  /** Sets the values back to their defaults. */
  open fun reset() {}

  private var initState: SaveState? = null

  /** Keeps the current values as the initial state of the settings. */
  fun saveInitState() {
    initState = createSaveState()
  }

  /** The current values, to be set back later with [revertState]. */
  open fun createSaveState(): SaveState = SaveState(this, (this as? ImglySettings)?.createValueDump())

  /** Sets the values back to a saved state and tells the session ("<Class>.STATE_REVERTED"). */
  open fun revertState(saveState: SaveState) {
    val dump = saveState.dump ?: return
    if ((this as? ImglySettings)?.restoreValueDump(dump) == true) {
      dispatchEvent("${javaClass.simpleName}.STATE_REVERTED")
    }
  }

  /** Names of the values that mark the settings as changed. */
  fun createChangeMarkerList(): List<String> = emptyList()

  /** A saved state of one settings model: the dump of its values. */
  open class SaveState(val settings: Settings<*>, val dump: Array<Any?>?) {
    /** One entry of a saved layer list: the layer settings and their saved state. */
    class SettingsListHistoryItem(val layerSettings: Settings<*>, private val dump: Array<Any?>?) {
      fun revertState() {
        if (dump != null) (layerSettings as? ImglySettings)?.restoreValueDump(dump)
      }
    }

    companion object {
      /** The dump of a value: the value itself, a clone, or a saved state, as the strategy says. */
      @JvmStatic
      fun createDumpByStrategy(value: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.NONE -> null
        RevertStrategy.PRIMITIVE -> value
        RevertStrategy.CLONE_REVERT -> cloneOf(value)
        RevertStrategy.REVERTIBLE_INTERFACE -> (value as? Revertible)?.createSavedState()
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as? List<*>)?.map {
          SettingsListHistoryItem(it as Settings<*>, (it as? ImglySettings)?.createValueDump())
        }
      }

      /** The value to set back from a dump. */
      @JvmStatic
      fun unwrapDumpByStrategy(data: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.CLONE_REVERT -> cloneOf(data)
        else -> data
      }

      private fun cloneOf(value: Any?): Any? = if (value is Cloneable) {
        value.javaClass.getMethod("clone").invoke(value)
      } else {
        value
      }
    }
  }
}
