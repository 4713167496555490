// Stand-in for the editor SDK's missing part (ui.utils IntentUtils/ViewUtils).
package ly.img.android.pesdk.ui.utils

import android.content.Intent
import android.view.View
import android.view.ViewGroup

object IntentUtils {
  /** An intent that picks an image (or several) from the gallery. */
  @JvmStatic
  fun getImagePickerIntent(allowMultiple: Boolean): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
    type = "image/*"
    addCategory(Intent.CATEGORY_OPENABLE)
    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
  }
}

object ViewUtils {
  /** Hides the soft keyboard shown for the view's window. */
  @JvmStatic
  fun hideKeyboard(view: View) {
    (view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
      .hideSoftInputFromWindow(view.windowToken, 0)
  }

  /** Runs the block for each child of a ViewGroup. */
  fun View.eachChild(block: (View) -> Unit) {
    if (this is ViewGroup) {
      for (i in 0 until childCount) block(getChildAt(i))
    }
  }
}
