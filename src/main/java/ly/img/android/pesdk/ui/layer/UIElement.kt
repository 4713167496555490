package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.core.graphics.ColorUtils
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

/**
 * The root class of all UI elements. Every added UI element should expand this [UIElement] class
 */

abstract class UIElement {
    protected val uiDensity = PESDK.getAppResource().displayMetrics.density

    protected val paint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    protected open val mainColor: Int = paint.color
    protected var contrastReferanceColor = 0

    /**
     * Suppress/Allow visibility
     */
    var visible = true

    protected open var width: Float = 0f
        get() = butMin(field, minWidth)

    protected open var height: Float = 0f
        get() = butMin(field, minHeight)
    /**
     * Relative pivot point of the element.
     * The left and top edge of an element is (0,0).
     */
    protected val relativePivot = floatArrayOf(0f, 0f)

    /**
     * Local pivot point based on the relative pivot point.
     */
    protected val pivotPoint = floatArrayOf(0f, 0f)
        get() {
            // Recomputed on every read from the current size, so a change of width, height or
            // relativePivot is reflected at once; the returned array is shared and overwritten by
            // the next read.
            field[0] = width * relativePivot[0]
            field[1] = height * relativePivot[1]
            return field
        }

    /**
     * Worldwise pivot point based on the relative pivot point.
     */
    protected val worldPivotPoint = floatArrayOf(0f, 0f)
        get() {
            field[0] = worldWidth * relativePivot[0]
            field[1] = worldHeight * relativePivot[1]
            return field
        }
    /**
     * The inverse of the world transformation, updated whenever the world transformation is set.
     */
    protected var invertedWorldTransformation: Transformation? = null

    /**
     * Maps the element from its own coordinate system into the world coordinate system.
     */
    protected val transformation: Transformation = Transformation.permanent()
        get() {
            // The same permanent Transformation instance is rebuilt and returned on every read, so
            // callers must not keep it across another read of this property.
            field.reset()
            field.postTranslate(worldX - worldPivotPoint[0], worldY - worldPivotPoint[1])
            field.postRotate(worldRotation, worldX, worldY)
            return field
        }
    protected val invertedTransformation: Transformation = Transformation.permanent()
        get() = field.also { transformation.invert(it) }

    /**
     * Maps the element from its own coordinate system into the local coordinate system.
     */
    protected val localTransformation: Transformation = Transformation.permanent()
        get() {
            field.reset()
            field.postTranslate(pos[0] - pivotPoint[0], pos[1] - pivotPoint[1])
            field.postRotate(rotation, pos[0], pos[1])
            return field
        }
    protected val invertedLocalTransformation: Transformation = Transformation.permanent()
        get() = field.also { localTransformation.invert(it) }

    /**
     * Rotation of the UIElement in degree in the local coordinate system.
     */
    open var rotation = 0f
    /**
     * Local position in the parent's coordinate system; changes must go through x, y or setPos so
     * the cached world position is flagged dirty.
     */
    protected open val pos = floatArrayOf(0f, 0f)
    protected open val worldPosBackingField = floatArrayOf(0f, 0f)
    protected open val worldPos: FloatArray
        get() {

            // The world position is computed lazily: pos is copied and mapped through
            // worldTransformation only after x, y or worldTransformation changed. Without a world
            // transformation it equals pos.
            if (isWorldPosDirty) {
                isWorldPosDirty = false
                worldPosBackingField[0] = pos[0]
                worldPosBackingField[1] = pos[1]
                worldTransformation?.mapPoints(worldPosBackingField)
            }

            return worldPosBackingField
        }

    open var x: Float
        get() = pos[0]
        set(value) {
            // Any move invalidates the cached world position and notifies subclasses through
            // onDirtyWorld.
            pos[0] = value; flagDirtyWorld()
        }
    open var y: Float
        get() = pos[1]
        set(value) {
            pos[1] = value; flagDirtyWorld()
        }

    private var isWorldPosDirty: Boolean = true

    open val worldX: Float
        get() = worldPos[0]
    open val worldY: Float
        get() = worldPos[1]

    open var worldRotation: Float
        get() = mapRotationFromLocalToWorld(rotation)
        set(value) {
            rotation = mapRotationFromWorldToLocal(value)
        }

    /**
     * The worldwise transformation matrix of the element.
     * This will be set by the parent or automatically by the element
     */
    open var worldTransformation: Transformation? = null
        set(value) {
            field = value
            invertedWorldTransformation?.recycle()
            // The previous inverse is recycled before being replaced, so references to the old
            // invertedWorldTransformation must not be kept after this setter runs.
            invertedWorldTransformation = if (field != null) field?.obtainInverted() else null
            flagDirtyWorld()
        }

    /**
     * Determines whether the view should be drawn with an inverted color at full alpha luminance.
     * If activated the drawing routine reverts its colors. This is useful to achieve a better contrast ration, eg. for
     * text labels.
     */
    protected open var drawWithContrast: Boolean = false
        get() = field && mainColor != 0 && Math.abs(ColorUtils.calculateLuminance(mainColor) - ColorUtils.calculateLuminance(contrastReferanceColor)) < 0.3

    var minHeight = 0f
    var minWidth = 0f
    var minWorldHeight = 0f
    var minWorldWidth = 0f

    private fun flagDirtyWorld() {
        isWorldPosDirty = true
        onDirtyWorld()
    }

    open fun makeContrastTo(contrastReferanceColor: Int) {
        drawWithContrast = true
        this.contrastReferanceColor = contrastReferanceColor
    }

    open fun resetContrast() {
        drawWithContrast = false
    }

    /**
     * Maps a lengthwise size from the world coordinate system in the local coordinate system;
     */
    protected fun mapSizeFromWorldToLocal(size: Float): Float {
        return invertedWorldTransformation?.mapRadius(size) ?: size
    }

    /**
     * Maps a lengthwise size from the local coordinate system in the world coordinate system;
     */
    protected fun mapSizeFromLocalToWorld(size: Float): Float {
        return worldTransformation?.mapRadius(size) ?: size
    }

    /**
     * Maps a rotation from the world coordinate system in the local coordinate system;
     */
    protected fun mapRotationFromWorldToLocal(angle: Float): Float {
        return invertedWorldTransformation?.mapRotation(angle) ?: angle
    }

    /**
     * Maps a rotation from the local coordinate system in the world coordinate system;
     */
    protected fun mapRotationFromLocalToWorld(angle: Float): Float {
        return worldTransformation?.mapRotation(angle) ?: angle
    }

    /**
     * Obtains a vector that maps from the element's coordinate system in the world coordinate system.
     */
    fun obtainLocalToWorldTransformedVector(): TransformedVector {
        return TransformedVector.obtain().apply { updateTransformation(transformation, 1, 1) }
    }

    /**
     * Sets the global position in the world coordinate system.
     */
    fun setWorldPos(pos: FloatArray) {
        setWorldPos(pos[0], pos[1])
    }

    /**
     * Sets the global position in the world coordinate system.
     */
    fun setWorldPos(x: Float, y: Float) {
        // Writes straight into the cached world position, then derives the local position from it.
        worldPos[0] = x
        worldPos[1] = y

        // With a known inverse the local position is mapped back; without one it equals the world
        // position. Then pos and the cache agree and the cache is marked clean so it is not overwritten.
        pos[0] = worldPos[0]
        pos[1] = worldPos[1]
        invertedWorldTransformation?.mapPoints(pos)

        isWorldPosDirty = false
    }

    /**
     * Sets the local position in the local coordinate system.
     */
    open fun setPos(pos: FloatArray) {
        setPos(pos[0], pos[1])
    }


    /**
     * Sets the local position in the local coordinate system.
     */
    open fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /**
     * UIElement width based on the world coordinate system.
     */
    open var worldWidth: Float
        get() = butMin(mapSizeFromLocalToWorld(width), minWorldWidth)
        set(value) {
            // Without a world transformation the value is stored unscaled.
            width = mapSizeFromWorldToLocal(value)
        }

    /**
     * UIElement height based on the world coordinate system.
     */
    open var worldHeight: Float
        get() = butMin(mapSizeFromLocalToWorld(height), minWorldHeight)
        set(value) {
            height = mapSizeFromWorldToLocal(value)
        }

    /**
     * Returns the bounds of the UI element
     */
    open fun obtainLocalBounds(): MultiRect {
        // Bounds start from the world size, not the local width and height, and are then mapped by
        // the local transformation.
        return MultiRect.obtain(0f, 0f, worldWidth, worldHeight).apply {
            localTransformation.mapRect(this)
        }
    }

    /**
     * Define the size of this object.
     *
     * @param width
     * @param height
     */
    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }


    /**
     * Draws the ui element.
     */
    fun draw(canvas: Canvas) {
        if (visible) {
            // save and restore keep the concatenated transformation from leaking into later
            // drawing on the same canvas.
            canvas.save()
            canvas.concat(transformation)
            // The filter is reassigned on every draw because the shared paint keeps it between
            // calls; null clears a filter left from an earlier contrast draw.
            paint.colorFilter = if (drawWithContrast) invertFilter else null

            onDraw(canvas)
            canvas.restore()
        }
    }

    open fun onDirtyWorld() {}
    abstract fun onDraw(canvas: Canvas)

    companion object {
        // Each color channel becomes 255 minus its value while alpha is kept, giving the inverted
        // colors used for contrast drawing.
        @JvmField
        protected val invertFilter = ColorMatrixColorFilter(
                ColorMatrix(
                        floatArrayOf(-1f, 0f, 0f, 0f, 0xff.toFloat(),
                                0f, -1f, 0f, 0f, 0xff.toFloat(),
                                0f, 0f, -1f, 0f, 0xff.toFloat(),
                                0f, 0f, 0f, 1f, 0f)))
    }
}
