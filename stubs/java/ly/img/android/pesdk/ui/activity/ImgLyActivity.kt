// Stand-in for the editor SDK's missing part (ui.activity.ImgLyActivity): the base of the editor
// activities. It holds the editor session of its context and starts activities for a result handed to a
// callback.
package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity

abstract class ImgLyActivity : FragmentActivity(), ImgLyContext {
  /** Gets the result of an activity started with getActivityResult. */
  fun interface ActivityResultCallback {
    fun onResult(resultCode: Int, result: Intent?)
  }

  private val callbacks = HashMap<Int, ActivityResultCallback>()

  override val activity: ImgLyActivity
    get() = this

  /** Starts the intent; the callback gets its result code and data. */
  fun getActivityResult(intent: Intent, callback: ActivityResultCallback) {
    val requestCode = 0x4000 + callbacks.size
    callbacks[requestCode] = callback
    @Suppress("DEPRECATION")
    startActivityForResult(intent, requestCode)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val callback = callbacks.remove(requestCode)
    if (callback != null) callback.onResult(resultCode, data) else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
  }

  companion object {
    /** The inflater of the editor's views (they take the editor theme of the context). */
    @JvmStatic
    fun createStyledInflater(context: Context, defStyleAttr: Int): LayoutInflater = LayoutInflater.from(context)
  }
}
