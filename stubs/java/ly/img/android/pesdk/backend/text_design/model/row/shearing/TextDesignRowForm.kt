// Stand-in for the editor SDK's missing part (backend.text_design.model.row.shearing.TextDesignRowForm):
// a row without text that draws lines, sheared by an angle, above or below the text rows.
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignRowForm(
  width: Float,
  height: Float,
  shearingAngle: Float = 0f,
  val formType: FormType,
) : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

  enum class FormType {
    /** One line across the row. */
    longLine,

    /** A line across the row, and a shorter one under it. */
    longAndShortLine,
  }

  init {
    size.height = height
    this.shearingAngle = shearingAngle
  }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> = mutableListOf()

  override fun render(canvas: Canvas) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = attributes.tintColor }
    canvas.save()
    canvas.skew(0f, shearingAngle)
    when (formType) {
      FormType.longLine -> canvas.drawRect(0f, 0f, size.width, size.height, paint)
      FormType.longAndShortLine -> {
        canvas.drawRect(0f, 0f, size.width, size.height * 0.4f, paint)
        canvas.drawRect(0f, size.height * 0.6f, size.width * 0.5f, size.height, paint)
      }
    }
    canvas.restore()
  }
}
