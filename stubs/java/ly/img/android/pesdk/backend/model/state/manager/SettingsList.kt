// Stand-in for the editor SDK's missing part (backend.model.state.manager.SettingsList): the settings
// handed to an editor. It creates one model per settings class on first request (bound to the list's own
// handler) and parcels them, so that the editor session (StateHandler(context, settingsList)) takes them
// over. There is no licence: hasFeature(...) answers false for every feature.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLYProduct

open class SettingsList(val product: IMGLYProduct) : SettingsHolderInterface, IDocumentSettings {
  private val handler = StateHandler(null, product, null, this)

  private var saveUriPermissionsValue = false

  override fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = handler.getStateModel(clazz)

  override fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = handler.getStateModel(clazz.java)

  @JvmName("getModel")
  operator fun <T : StateObservable<*>> get(clazz: KClass<T>): T = handler.getStateModel(clazz.java)

  @Suppress("UNCHECKED_CAST")
  override fun <StateClass : StateObservable<*>> get(classRef: KClass<*>): StateClass =
    handler.getStateModel(classRef.java as Class<StateClass>)

  override fun <StateClass : StateObservable<*>> get(kClass: Class<StateClass>): StateClass = handler.getStateModel(kClass)

  @Suppress("UNCHECKED_CAST")
  override fun getAsMap(): Map<Class<out StateObservable<*>>, StateObservable<*>> =
    handler.createdModels().associateBy { it.javaClass as Class<out StateObservable<*>> }

  override fun setSaveUriPermissions(saveUriPermissions: Boolean) {
    saveUriPermissionsValue = saveUriPermissions
  }

  override fun getSaveUriPermissions(): Boolean = saveUriPermissionsValue

  /** No licence file exists: no feature is licensed. */
  fun hasFeature(feature: Feature): Boolean = false

  /** The settings models created so far. */
  internal fun settingsModels(): List<Settings<*>> = handler.createdModels().filterIsInstance<Settings<*>>()

  /**
   * Called once the list was handed to the editor. The intent may still hold this very object (it is
   * parcelled when the editor starts), so the models stay; they go with the list.
   */
  override fun release() {}

  override fun describeContents(): Int = 0

  /** Writes the product and the created settings models, which the editor reads back. */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(product.name)
    dest.writeInt(if (saveUriPermissionsValue) 1 else 0)
    val settings = settingsModels()
    dest.writeInt(settings.size)
    settings.forEach { dest.writeParcelable(it, flags) }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SettingsList> {
      override fun createFromParcel(source: Parcel): SettingsList {
        val list = SettingsList(IMGLYProduct.valueOf(source.readString()!!))
        list.saveUriPermissionsValue = source.readInt() != 0
        repeat(source.readInt()) {
          source.readParcelable<Settings<*>>(SettingsList::class.java.classLoader)?.let { list.handler.take(it, create = true) }
        }
        return list
      }

      override fun newArray(size: Int): Array<SettingsList?> = arrayOfNulls(size)
    }
  }
}
