/*
 * Keeps the configured WeatherProvider class and lazily builds one shared instance of it through a
 * SingletonReference, wired to the settings handler. Changing the class destroys the current
 * instance, so the next getWeatherProvider call builds a new one; startProvider and stopProvider
 * forward to that instance. When WEATHER_PROVIDER_UPDATE is dispatched, it walks the layer list
 * under a read lock. On the main thread, it reassigns the sticker config of each image sticker
 * whose source uses the weather provider.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.smart.WeatherProvider
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

open class SmartStickerConfig constructor(
  parcel: Parcel? = null
) : ImglySettings(parcel) {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SmartStickerConfig> {
      override fun createFromParcel(source: Parcel) = SmartStickerConfig(source)
      override fun newArray(size: Int) = arrayOfNulls<SmartStickerConfig>(size)
    }
  }

  private var weatherProviderClassValue: Class<out WeatherProvider>? by NonLiveEvent(null, WeatherProvider::class.java, Class::class.java)
  var weatherProviderClass: Class<out WeatherProvider>?
    get() = weatherProviderClassValue
    set(weatherProviderClassIn) {
      // A null argument leaves the stored class unchanged. The current instance is still destroyed
      // below, so the next access rebuilds it from the old class.
      if (weatherProviderClassIn != null) weatherProviderClassValue = weatherProviderClassIn
      weatherProviderSingletonReference.forceDestroy()
    }
  private val weatherProviderSingletonReference = SingletonReference {
    // Uses reflective newInstance, which needs a no-argument constructor. stateHandler is set
    // before the instance is handed out. If no class is stored, the result is null.
    return@SingletonReference weatherProviderClassValue?.newInstance()?.also {
      it.stateHandler = settingsHandler
    }
  }
  fun getWeatherProvider(): WeatherProvider? {
    return weatherProviderSingletonReference.getValue()
  }

  fun startProvider() {
    getWeatherProvider()?.onStart()
  }

  fun stopProvider() {
    getWeatherProvider()?.onStop()
  }

  @OnEvent(ProviderState.Event.WEATHER_PROVIDER_UPDATE)
  protected fun onWeatherProviderUpdate() {
    val layerListSettings = getStateModel(LayerListSettings::class.java)
    // The lock covers the whole loop and is released in finally, even if a reassignment throws.
    layerListSettings.acquireLayerReadLock()
    try {
      for (abs in layerListSettings.layerSettingsList) {
        if (abs !is ImageStickerLayerSettings) continue
        if (abs.stickerConfig.stickerSource.hasProvider(ProviderState.WEATHER_PROVIDER_NAME)) {
          // Re-apply the sticker on the main thread so its weather content gets refreshed
          ThreadUtils.syncWithMainThread {
            abs.stickerConfig = abs.stickerConfig
          }
        }
      }
    } finally {
      layerListSettings.releaseLayerReadLock()
    }
  }
}
