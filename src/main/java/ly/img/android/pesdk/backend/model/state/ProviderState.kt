/*
 * Relays provider updates to interested code. updateProvider first dispatches
 * WEATHER_PROVIDER_UPDATE when the weather provider name is given. It then passes the name to
 * every listener held in updateListener, running them through a main-thread runnable. The event
 * string carries the "SmartStickerConfig" prefix, and SmartStickerConfig subscribes to it.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakCallSet

open class ProviderState : ImglyState() {
  @ImglyEvents
  object Event {
    private const val CLASS = "SmartStickerConfig"
    const val WEATHER_PROVIDER_UPDATE = "$CLASS.WEATHER_PROVIDER_UPDATE"
  }

  companion object {
    const val WEATHER_PROVIDER_NAME = "WeatherProvider"
  }

  protected val updateListener = UpdateMap()

  fun addProviderUpdateListener(listener: OnProviderUpdate) {
    updateListener.add(listener)
  }

  fun removeProviderUpdateListener(listener: OnProviderUpdate) {
    updateListener.remove(listener)
  }

  /**
   * Names other than WEATHER_PROVIDER_NAME dispatch no event but still reach the listeners.
   */
  fun updateProvider(providerName: String) {
    when (providerName) {
      WEATHER_PROVIDER_NAME -> dispatchEvent(Event.WEATHER_PROVIDER_UPDATE)
    }
    updateListener.onProviderUpdate(providerName)
  }

  protected class UpdateMap : WeakCallSet<OnProviderUpdate>() {
    internal fun onProviderUpdate(providerName: String) {
      // The loop is wrapped in a ThreadUtils.MainThreadRunnable that is invoked at once, so the
      // listener calls go through that runner instead of running inline on the caller's thread.
      object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
          val iterator = this@UpdateMap.iterator()
          while (iterator.hasNext()) {
            iterator.next().onProviderUpdate(providerName)
          }
        }
      }()
    }
  }

  interface OnProviderUpdate {
    fun onProviderUpdate(providerName: String)
  }
}
