/*
 * Draws a centered circle as a mask preview, filled first and then outlined, in colors picked from
 * color state lists. It reads the same styleable attributes as CropAspectView and resolves colors
 * on drawable state changes in the same way. onDraw then paints both circles using the last
 * resolved colors.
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
import ly.img.android.pesdk.ui.transform.R

/**
 * Draws a filled and outlined circle in the center of the view as a crop mask preview.
 */
class CropMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var currentFillColor: Int = 0
    private var currentStrokeColor: Int = 0
    private val uiDensity = resources.displayMetrics.density

    internal var strokeColorStateList: ColorStateList? = null
    internal var fillColorStateList: ColorStateList? = null

    init {
        setWillNotDraw(false)

        // Reuses the CropAspectView styleable, so both views accept the same strokeColor and
        // fillColor attributes.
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
        // Sets the starting colors from the loaded lists; without this both colors would stay
        // transparent until the first state change.
        drawableStateChanged()
    }

    val paint by lazy { Paint() }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val drawableState: IntArray = getDrawableState()

        strokeColorStateList?.let {
            // Keeps the previous color when the state list has no entry for the current state.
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

        val strokeWidth = uiDensity * STROKE_WIDTH_IN_DP
        val centerX = width / 2F
        val centerY = height / 2F

        // The radius comes from half the width minus the largest of the left, top and bottom
        // padding, scaled by 0.65; for width 100 and padding 10 that is (50 − 10) × 0.65 = 26.
        val maxRadius = (centerX - Math.max(paddingLeft, Math.max(paddingTop, paddingBottom))) * 0.65F

        // The fill radius is one stroke width smaller, so the fill stays inside the outline.
        canvas.drawCircle(centerX,
            centerY,
            maxRadius - strokeWidth,
            paint)

        paint.color = currentStrokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth

        canvas.drawCircle(centerX,
            centerY,
            maxRadius,
            paint)
    }

    companion object {
        /** Stroke width in dp, thin like a hairline */
        private val STROKE_WIDTH_IN_DP = 0.5F
    }
}
