package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Internal state to synchronize the available state of the background removal tool
 * */
open class BackgroundRemovalState : ImglyState() {

  /**
   * Background removal status
   * */
  var state : Supported = Supported.UNKNOWN
    set(value) {
      field = value
      // The event fires on every assignment, even if the value is unchanged. Going back to UNKNOWN
      // sends no event.
      when(value){
        Supported.YES -> dispatchEvent(Event.IS_SUPPORTED)
        Supported.NO -> dispatchEvent(Event.IS_UNSUPPORTED)
        else -> {
           // nop
        }
      }
    }


  /**
   * The list of asset events sent by [BackgroundRemovalState]
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "BackgroundRemovalState"
    const val IS_SUPPORTED = "$CLASS.IS_SUPPORTED"
    const val IS_UNSUPPORTED = "$CLASS.IS_UNSUPPORTED"
  }

  /**
   * Status of background removal support
   * */
  enum class Supported{
    UNKNOWN,
    YES,
    NO
  }
}
