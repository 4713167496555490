package ly.img.android.pesdk.ui.panels

import android.widget.Toast
import ly.img.android.PESDK
import ly.img.android.R

/** Internal use only */
internal object NoGalleryFoundAction : (() -> Any?) {

  /** Internal use only */
  override fun invoke() = Toast
    .makeText(PESDK.getAppContext(), R.string.imgly_no_gallery_found, Toast.LENGTH_LONG)
    .show()

}
