// Stand-in for the editor SDK's missing part (opengl.canvas): GL objects of the editor's render engine.
// The engine (its GL thread and context) is missing and no registry serves it: these objects keep
// what they are given and draw nothing.
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** An object owning GL resources, released once. */
abstract class GlObject {
  private var released = false

  /** Frees the GL resources. */
  protected open fun onRelease() {}

  fun release() {
    if (!released) {
      released = true
      onRelease()
    }
  }

  fun releaseGlContext() = release()
}

/** A textured quad placed by a rect and a matrix inside a region. */
open class GlLayerRect : GlObject() {
  private val shape = MultiRect()
  private val background = MultiRect()

  fun setShape(rect: MultiRect, matrix: Transformation, region: MultiRect) {
    shape.set(rect)
    matrix.mapRect(shape)
  }

  fun setBackgroundTexture(rect: MultiRect, matrix: Transformation, region: MultiRect) {
    background.set(region)
  }

  fun enable(program: GlObject) {}

  fun draw() {}

  fun disable() {}
}
