// Stand-in for the editor SDK's missing part (ui.widgets): the list, slider, expand view and tooltip of
// the editor's panels, built on the platform widgets with only the members the SDK code calls.
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt

/** A horizontal RecyclerView. */
open class HorizontalListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  RecyclerView(context, attrs) {
  init {
    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
  }
}

/** A slider over min..max (a SeekBar of 1000 steps) that snaps to [snapValue] when near it. */
open class SeekSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  SeekBar(context, attrs) {

  /** Told about value changes and the release of the thumb. */
  interface OnSeekBarChangeListener {
    fun onOnSeekBarValueChange(slider: SeekSlider, value: Float)
    fun onOnSeekBarThumbLeaved(slider: SeekSlider, value: Float)
  }

  var min: Float = 0f
  var max: Float = 1f
  var snapValue: Float? = null
  var neutralStartPoint: Float = 0f
  var toolTipLabelMaker: ((Float) -> String)? = null

  var value: Float
    get() = min + (max - min) * progress / STEPS
    set(value) {
      progress = ((value - min) / (max - min) * STEPS).roundToInt()
    }

  init {
    super.setMax(STEPS)
  }

  fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener) {
    super.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val snap = snapValue
        if (fromUser && snap != null && abs(value - snap) < (max - min) * 0.02f) value = snap
        listener.onOnSeekBarValueChange(this@SeekSlider, value)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener.onOnSeekBarThumbLeaved(this@SeekSlider, value)
      }
    })
  }

  companion object {
    private const val STEPS = 1000
  }
}

/** The container of the sticker grid, which the user can drag open. */
open class DraggableExpandView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {
  /** Shows the content. */
  fun open() {
    visibility = View.VISIBLE
  }

  /** Hides the content. */
  fun close() {
    visibility = View.GONE
  }
}

/** A small text bubble shown above a view. */
open class ImgLyTooltip private constructor(private val anchor: View) {
  private val label = TextView(anchor.context)
  private val popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

  var text: CharSequence
    get() = label.text
    set(value) {
      label.text = value
    }

  /** Moves the bubble to the position relative to the anchor view. */
  fun updatePos(x: Float, y: Float) {
    popup.update(anchor, x.roundToInt(), y.roundToInt() - anchor.height, -1, -1)
  }

  fun remove() {
    popup.dismiss()
  }

  companion object {
    @JvmStatic
    fun showIn(anchor: View, text: String) = ImgLyTooltip(anchor).also {
      it.text = text
      it.popup.showAsDropDown(anchor)
    }
  }
}
