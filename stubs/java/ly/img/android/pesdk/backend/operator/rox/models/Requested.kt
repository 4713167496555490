// Stand-in for the editor SDK's missing part (backend.operator.rox.models.Requested): what a render
// request asks an operation or a layer to draw.
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface Requested {
  /** Whether this is a (fast) preview rather than the export. */
  val isPreviewMode: Boolean

  /** Image-to-output transformation. */
  val transformation: Transformation

  /** The requested region of the image. */
  val region: MultiRect

  /** How many image pixels make one output pixel. */
  val sourceSample: Float

  /** Output size of the region, in pixels. */
  val width: Int
  val height: Int
}
