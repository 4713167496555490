/*
 * Texture view that clears each frame to opaque black and draws the preview texture from
 * RoxLoadOperation onto a rectangle. While attached, it then posts another render, so it keeps
 * redrawing.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView

/**
 * Renders the [RoxLoadOperation.getPreviewTexture].
 */
open class ThumbnailView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ImgLyUITextureView(context, attributeSet, defStyleAttr) {

  private val shape by SetupInit { GlRect() }
  private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }

  override fun glSetup(): Boolean {
    return true
  }

  override fun onDrawGl() {
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

    // The program's input mode is set on each frame to match whether the texture is external;
    // without a preview only black is shown.
    RoxLoadOperation.previewTexture?.let { previewTexture ->
      shapeDrawProgram.useDynamicInput = previewTexture.isExternalTexture

      val program = shapeDrawProgram
      shape.enable(program)
      program.setUniformImage(previewTexture)
      shape.draw()
      shape.disable()
    }

    // Each frame queues the next one, and the loop stops once the view is detached.
    if (isAttached) {
      post {
        render()
      }
    }
  }
}
