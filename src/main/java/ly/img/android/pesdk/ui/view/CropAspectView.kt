/*
 * Shows an aspect ratio as a rectangle drawn on a plain View, filled first and then outlined. Its
 * fill and stroke colors come from optional color state lists read from the style attributes.
 * Those colors are resolved again on every drawable state change, and each draw uses the last
 * resolved colors. Setting aspect triggers a redraw. Each draw builds two centered rectangles of
 * that ratio, one for the fill and one for the outline.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.ui.transform.R

/**
 * Aspect view, that displays the relative dimension between width and height.
 * Set [aspect] to display the current aspect. It draws a filled and outlined rectangle
 * with that ratio, centered inside the view bounds minus the padding.
 */
class CropAspectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Returns the current aspect
     */
    var aspect: Float = 0.toFloat()
        set(value) {
            field = value
            // Requests a redraw so onDraw picks up the new ratio; no layout pass is needed because
            // the view size does not depend on it.
            invalidate()
        }

    /**
     * Resolved ARGB colors; they start at 0 (transparent) and stay so when no matching color state
     * list was given.
     */
    private var currentFillColor: Int = 0
    private var currentStrokeColor: Int = 0
    private val uiDensity = resources.displayMetrics.density

    internal var strokeColorStateList: ColorStateList? = null
    internal var fillColorStateList: ColorStateList? = null

    init {
        // Makes sure onDraw is invoked for this plain View.
        setWillNotDraw(false)

        val typedArray = context.theme.obtainStyledAttributes(attrs,
            R.styleable.CropAspectView, defStyleAttr, 0)
        val typedValue = TypedValue()

        if (typedArray.getValue(R.styleable.CropAspectView_strokeColor, typedValue)) {
            strokeColorStateList = ResourcesCompat.getColorStateList(resources, typedValue.resourceId, context.theme)
        }

        if (typedArray.getValue(R.styleable.CropAspectView_fillColor, typedValue)) {
            fillColorStateList = ResourcesCompat.getColorStateList(resources, typedValue.resourceId, context.theme)
        }

        typedArray.recycle()
        // Resolves the initial fill and stroke colors now that the state lists are loaded.
        drawableStateChanged()
    }

    /**
     * One Paint reused for both passes of every draw, created on first use.
     */
    val paint by lazy { Paint() }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val drawableState: IntArray = getDrawableState()

        strokeColorStateList?.let {
            // The previous color is the fallback, so a state list with no match for the current
            // state keeps the last color rather than resetting it.
            currentStrokeColor = it.getColorForState(drawableState, currentStrokeColor)
        }

        fillColorStateList?.let {
            currentFillColor = it.getColorForState(drawableState, currentFillColor)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = paint
        paint.color = currentFillColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0F

        // Converts the dp width to pixels; at density 2 this gives a 1 px stroke.
        val strokeWidth = uiDensity * STROKE_WIDTH_IN_DP

        // The fill area is shrunk by one stroke width so the fill sits inside the outline drawn
        // later.
        val rect = MultiRect
            .generateCenteredRect(
                aspect.toDouble(),
                1.0,
                width.toDouble() - paddingLeft - paddingRight - strokeWidth,
                height.toDouble() - paddingTop - paddingBottom - strokeWidth
            )
        // Shifts by padding plus half a stroke, floored; with paddingLeft 8 and density 3 that is
        // floor(8 + 0.75) = 8.
        rect.offset(Math.floor((paddingLeft + strokeWidth / 2).toDouble()).toFloat(),
            Math.floor((paddingTop + strokeWidth / 2).toDouble()).toFloat())
        canvas.drawRect(rect, paint)
        // The rect is recycled right after drawing and is not used afterwards.
        rect.recycle()

        paint.color = currentStrokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth

        // The outline rect uses the full padded area, not reduced by the stroke, and is offset by
        // the padding only.
        val rect2 = MultiRect.generateCenteredRect(aspect.toDouble(), 1.0,
            (width - paddingLeft - paddingRight).toDouble(),
            (height - paddingTop - paddingBottom).toDouble())

        rect2.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(rect2, paint)
        rect2.recycle()
    }

    companion object {
        /** Stroke width in dp, thin like a hairline */
        private val STROKE_WIDTH_IN_DP = 0.5F
    }
}
