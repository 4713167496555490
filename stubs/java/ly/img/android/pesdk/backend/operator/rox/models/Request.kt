// Stand-in for the editor SDK's missing part (backend.operator.rox.models.Request): a render request an
// operation sends to the operation before it (its source). Requests are recyclable.
package ly.img.android.pesdk.backend.operator.rox.models

import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.chunk.setRecycler

class Request private constructor() : Requested, Recyclable {
  override var nextRecyclable: Recyclable? = null

  override var isPreviewMode: Boolean = true
    private set

  override val transformation: Transformation = Transformation.permanent()

  override var region: MultiRect = MultiRect.permanent()

  override var sourceSample: Float = 1f

  /** The same as [sourceSample]. */
  var sourceSampling: Float
    get() = sourceSample
    set(value) {
      sourceSample = value
    }

  override val width: Int
    get() = (region.width / sourceSample).roundToInt()

  override val height: Int
    get() = (region.height / sourceSample).roundToInt()

  fun setIsPreviewMode(previewMode: Boolean): Request {
    isPreviewMode = previewMode
    return this
  }

  @JvmName("setRegionAndReturn")
  fun setRegion(region: MultiRect): Request {
    this.region = region
    return this
  }

  @JvmName("setSourceSamplingAndReturn")
  fun setSourceSampling(sampling: Int): Request {
    sourceSample = sampling.toFloat()
    return this
  }

  companion object {
    @JvmStatic
    fun obtain() = Request()

    @JvmStatic
    fun obtainIn(mark: RecyclerMark) = obtain() setRecycler mark

    /** A request of the same region, sampling and mode, for the source of an operation. */
    @JvmStatic
    fun generateSourceRequest(requested: Requested) = obtain().also {
      it.isPreviewMode = requested.isPreviewMode
      it.region = MultiRect.obtain(requested.region)
      it.sourceSample = requested.sourceSample
      it.transformation.set(requested.transformation)
    }
  }
}
