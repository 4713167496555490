// Stand-in for the editor SDK's missing part (backend.operator.rox.models.Requested): what a render
// request asks a layer to draw.
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface Requested {
  /** Whether this is a (fast) preview rather than the export. */
  val isPreviewMode: Boolean

  /** Image-to-output transformation. */
  val transformation: Transformation

  /** The requested region of the output. */
  val region: MultiRect
}
