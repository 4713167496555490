/*
 * Holds the crop and rotation state of the image editor as persisted settings: a crop rectangle
 * stored relative to the source image, a quarter-turn orientation plus a fractional offset, a
 * horizontal flip, and the chosen crop aspect asset. Absolute crop rectangles are built from the
 * relative rectangle and the image bounds taken from the load state's source size.
 * checkCropRectLimits then applies the aspect lock and keeps the crop inside the rotated image.
 * The result is cached under a read/write lock with a validity flag that the crop, aspect,
 * rotation and flip setters clear. Setters dispatch Event ids for listeners. Screen rectangles are
 * mapped back through an inverted Transformation to update the relative crop.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMax

open class TransformSettings : AbsLayerSettings {
    /**
     * Smallest allowed crop side, as a fraction of the image; set on SOURCE_INFO to
     * MIN_SIZE_IN_PIXEL divided by the shorter source side and capped at 1.0 (8 / 2000 = 0.004).
     * It stays 0.0 until then, so relativeCropRect never enlarges a crop before the image is
     * known.
     */
    private var minRelativeSize = 0.0

    /**
     * Quarter-turn part of the rotation; the rotation getter adds orientationOffset to it.
     */
    protected var orientationRotationValue: Int by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    private var aspect: CropAspectAsset? by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * A value of -1.0 means no fixed ratio, and aspectRation then falls back to the source aspect;
     * inverting it on an orientation change keeps -1.0 as -1.0.
     */
    private var aspectRationValue: Double by ValueImp(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf<String>(), null, null, null, null, null)

    private var horizontalFlippedValue: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    private var hasFixedAspect: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Remainder between the full rotation and orientationRotationValue; a rotation of 100 is
     * stored as 90 plus an offset of 10.
     */
    private var orientationOffset: Float by ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Crop in fractions of the image size, defaulting to the whole image. Several setters mutate
     * this instance in place and then pass it back through relativeCropRect.
     */
    private var currentRelativeCropRect: RelativeRectFast by ValueImp(RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0), RelativeRectFast::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Last absolute crop computed by getCropRect(MultiRect); it is read only while
     * isCropRectCacheValid is true and the cache is not empty.
     */
    private val cropRectCache: MultiRect = MultiRect.permanent(0.0f, 0.0f, 0.0f, 0.0f)
    private val isCropRectCacheValid = AtomicBoolean(false)

    /**
     * Source image bounds (0, 0, width, height) in pixels, filled on SOURCE_INFO or lazily by
     * getImageRect.
     */
    private val imageRect: Rect = Rect()

    // This object is only use internal, do not put values inside, may corrupt them.
    private val translateAllocation = RectF()

    /**
     * When this is non-null, aspectConfig picks this asset or forceLandscapeCrop by crop
     * orientation instead of the nearest ratio.
     */
    private var forcePortraitCrop: CropAspectAsset?
            by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var forceLandscapeCrop: CropAspectAsset?
            by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Scratch rotation reused by checkCropRectLimits on every call.
     */
    private val limitTransform = Transformation.permanent()
    /**
     * Fair locks: imageLock guards imageRect, transformLock guards the orientation and offset
     * pair, and cropCacheLock guards cropRectCache.
     */
    private val imageLock = ReentrantReadWriteLock(true)
    private val transformLock = ReentrantReadWriteLock(true)
    private val cropCacheLock = ReentrantReadWriteLock(true)

    /**
     * This and the next three mask values are copied from the aspect asset in setAspect; resetAll
     * clears both mask flags.
     */
    var isCropMaskEnabled by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    var shouldExportWithCropMask by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    var cropMaskColor by ValueImp(Color.TRANSPARENT, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    var cropMaskCornerRadius by ValueImp(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun isSingleton() = true
    /**
     * Resets only when the transform feature is licensed, so unlicensed sessions keep their
     * values.
     */
    override fun reset() {
        super.reset()
        if (isAllowedWithLicensed()) {
            resetAll()
        }
    }

    /**
     * Reverted values may differ from the cached crop, so the cache must be recomputed.
     */
    override fun revertState(saveState: Settings.SaveState) {
        super.revertState(saveState)
        isCropRectCacheValid.set(false)
    }

    final override fun isAllowedWithLicensed() = hasFeature(Feature.TRANSFORM)
    override fun bringToFront() {}
    override fun layerCanvasMode() = 48
    override fun getLayerToolId() = "imgly_tool_transform"
    override fun createLayer() = TransformUILayer(settingsHandler)

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
    }

    /**
     * A null aspect makes the let yield null, which counts as default; the offset uses a 0.001
     * degree tolerance so float noise is ignored.
     */
    override fun hasNonDefaults(): Boolean {
        return !currentRelativeCropRect.similarValues(0.0, 0.0, 1.0, 1.0) ||
                abs(orientationOffset) > 0.001f ||
                (aspect?.isFreeCrop.let { it != null && !it }) ||
                orientationRotationValue != 0 ||
                horizontalFlippedValue
    }

    /**
     * Returns the chosen aspect if one is set. Otherwise it derives one from the raw relative crop
     * rather than getCropRect; this avoids recursion, because checkCropRectLimits calls this
     * getter.
     */
    val aspectConfig: CropAspectAsset get() {
        if (aspect != null) {
            return aspect!!
        }
        val assetConfig = getStateModel(AssetConfig::class.java)
        val loadState = getStateModel(LoadState::class.java)
        val cropRect = currentRelativeCropRect.getMultiRect(MultiRect.obtain(), getImageRect())
        // A crop of 1 px or less (such as a 0 by 0 image rect) falls back to the source size.
        val w = if (cropRect.width > 1) cropRect.width else loadState.sourceSize.width.toFloat()
        val h = if (cropRect.height > 1) cropRect.height else loadState.sourceSize.height.toFloat()
        cropRect.recycle()
        // No usable size yet, so no ratio can be matched.
        if (h == 0f || w == 0f) {
            return CropAspectAsset.FREE_CROP
        }

        val bestFittingAsset =
                if (forcePortraitCrop == null) {
                    val ratio = w / h
                    var bestDelta = Float.MAX_VALUE
                    var bestAspect: CropAspectAsset? = null
                    // The first free-crop asset met sets bestAspect and ends the loop, so any
                    // free-crop asset in the map wins. Otherwise the nearest ratio wins: for a
                    // 4000 by 3000 crop (1.333), an asset of 1.333 beats 1.0.
                    for (aspect in assetConfig.getAssetMap(CropAspectAsset::class.java)) {
                        val delta = abs(aspect.aspect.toFloat() - ratio)
                        if (aspect.isFreeCrop) {
                            bestAspect = aspect
                            break
                        }
                        if (bestDelta > delta) {
                            bestDelta = delta
                            bestAspect = aspect
                        }
                    }
                    bestAspect
                } else {
                    // A square crop counts as portrait.
                    val isLandscape = w / h > 1
                    if (isLandscape) forceLandscapeCrop else forcePortraitCrop
                }

        // Reached when the asset map is empty or the forced landscape asset is null.
        if (bestFittingAsset == null) {
            throw IllegalArgumentException("No CropAspectAsset found, please define one.")
        }
        return bestFittingAsset
    }

    /**
     * Flip the image horizontally
     */
    var isHorizontalFlipped: Boolean
        get() = horizontalFlippedValue
        set(value) {
            horizontalFlippedValue = value
            isCropRectCacheValid.set(false)
            dispatchEvent(Event.HORIZONTAL_FLIP)
        }

    /**
     * Get copy of image transformation
     */
    fun obtainImageTransformation(): Transformation {
        val cropRect = obtainCropRect()
        val cX = cropRect.centerX()
        val cY = cropRect.centerY()
        cropRect.recycle()
        val transformation = Transformation.obtain()
        transformation.setRotate(rotation, cX, cY)
        if (isHorizontalFlipped) {
            transformation.postScale(-1f, 1f, cX, cY)
        }
        return transformation
    }

    override fun getScaleDownFactor() = DOWN_SCALE_FACTOR_IN_CROP_MODE

    @OnEvent("LoadState.SOURCE_INFO")
    fun onImageRectChanged(loadState: LoadState) {
        val sourceSize = loadState.sourceSize
        imageLock.write {
            // Indexed assignment calls imageRect.set(0, 0, width, height).
            getImageRect()[0, 0, sourceSize.width] = sourceSize.height
            isCropRectCacheValid.set(false)
        }
        setAspect(aspectConfig)
        // A 5 px image gives 8 / 5 = 1.6, which is capped at 1.0, the whole image.
        minRelativeSize = (MIN_SIZE_IN_PIXEL.toDouble() / min(sourceSize.width, sourceSize.height)).butMax(1.0)

        saveInitState()
    }

    /**
     * When one id is missing, the error is logged and the other asset is copied in. When both are
     * missing, both become null and aspectConfig falls back to nearest-ratio matching.
     */
    fun setForceCrop(forceLandscapeCrop: String, forcePortraitCrop: String) {
        val assetConfig = getSettingsModel(AssetConfig::class.java)
        this.forcePortraitCrop = assetConfig.getAssetById(CropAspectAsset::class.java, forcePortraitCrop)
        this.forceLandscapeCrop = assetConfig.getAssetById(CropAspectAsset::class.java, forceLandscapeCrop)

        if (this.forceLandscapeCrop == null) {
            Log.e("PESDK", "Can't find aspect asset with id:$forceLandscapeCrop")
            this.forceLandscapeCrop = this.forcePortraitCrop
        }
        if (this.forcePortraitCrop == null) {
            Log.e("PESDK", "Can't find aspect asset with id:$forcePortraitCrop")
            this.forcePortraitCrop = this.forceLandscapeCrop
        }
    }

    /**
     * resetRotation goes through the rotation setter, which writes orientationRotationValue
     * directly. The later orientationRotation = 0 therefore sees no parity change and swaps no
     * crop sides.
     */
    fun resetAll() {
        isCropMaskEnabled = false
        shouldExportWithCropMask = false
        resetRotation()
        resetCrop()
    }

    fun resetRotation() {
        rotation = 0f
        isHorizontalFlipped = false
        orientationRotation = 0
    }

    fun resetCrop() {
        // Clearing aspect makes aspectConfig derive an asset again; the crop is replaced by a new
        // full-image rectangle, not mutated.
        aspect = null
        aspectRationValue = -1.0
        hasFixedAspect = false
        currentRelativeCropRect = RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0)
        isCropRectCacheValid.set(false)
        dispatchEvent(Event.ASPECT)
        dispatchEvent(Event.CROP_RECT)
    }

    /**
     * A free-crop asset leaves aspectRationValue unchanged. The crop rect itself is not touched
     * here: the new ratio is applied the next time getCropRect runs checkCropRectLimits.
     */
    @Synchronized
    fun setAspect(newAspect: CropAspectAsset): TransformSettings {
        aspect = newAspect

        if (newAspect.isFreeCrop) {
            hasFixedAspect = false
        } else {
            hasFixedAspect = true
            aspectRationValue = newAspect.aspect?.toDouble() ?: -1.0
        }
        isCropRectCacheValid.set(false)

        cropMaskColor = newAspect.cropMaskColor
        cropMaskCornerRadius = newAspect.cropMaskCornerRadius
        shouldExportWithCropMask = newAspect.shouldExportCropMask()
        isCropMaskEnabled = newAspect.isMaskedCrop

        dispatchEvent(Event.ASPECT)
        return this
    }

    /**
     * Flip the image horizontally
     */
    fun flipHorizontal() {
        isHorizontalFlipped = !isHorizontalFlipped
    }

    /**
     * Flip the image vertically
     */
    fun flipVertical() {
        rotation += 180
        isHorizontalFlipped = !isHorizontalFlipped
    }

    fun notifyCropChanged() {
        dispatchEvent(Event.CROP_RECT)
    }

    fun hasFixedAspect(): Boolean {
        return hasFixedAspect
    }

    /**
     * Rotate the image orientation by 90 degrees clockwise
     */
    fun changeOrientationCW() {

        val oldRotation = orientationRotation
        orientationRotation =
                if (isHorizontalFlipped) {
                    when (oldRotation) {
                        0 -> 270
                        90 -> 0
                        180 -> 90
                        270 -> 180
                        else -> 0
                    }
                } else {
                    when (oldRotation) {
                        0 -> 90
                        90 -> 180
                        180 -> 270
                        270 -> 0
                        else -> 0
                    }
                }
    }

    /**
     * Rotate the image orientation by 90 degrees counterclockwise
     */
    fun changeOrientationCCW() {

        val oldRotation = orientationRotation
        orientationRotation =
                if (isHorizontalFlipped) {
                    when (oldRotation) {
                        0 -> 90
                        90 -> 180
                        180 -> 270
                        270 -> 0
                        else -> 0
                    }
                } else {
                    when (oldRotation) {
                        0 -> 270
                        90 -> 0
                        180 -> 90
                        270 -> 180
                        else -> 0
                    }
                }
    }

    /**
     * The orientation rotation in degrees
     */
    var orientationRotation: Int
        get() = orientationRotationValue
        set(value) {
            // Only a change between portrait and landscape quarter turns (0 or 180 against 90 or
            // 270) swaps the crop sides.
            if (orientationRotationValue % 180 != value % 180) {
                val cropRect = obtainCropRect()
                // Keeps the centre and swaps width and height: a 400 by 300 crop centred at (500,
                // 500) becomes (350, 300, 650, 700).
                cropRect[cropRect.centerX() - cropRect.height() / 2f, cropRect.centerY() - cropRect.width() / 2f, cropRect.centerX() + cropRect.height() / 2f] = cropRect.centerY() + cropRect.width() / 2f
                // In free mode the swapped rect is stored before the orientation changes, and the
                // ratio is inverted to match it.
                if (!hasFixedAspect) {
                    // centering the crop box.
                    // We also load the current relative crop rect as the aspect ration has changed.
                    setCropRect(cropRect)
                    aspectRationValue = 1.0 / aspectRationValue
                    orientationRotationValue = value
                    isCropRectCacheValid.set(false)
                    dispatchEvent(Event.ROTATION)
                    dispatchEvent(Event.ORIENTATION)
                    dispatchEvent(Event.CROP_RECT_TRANSLATE)
                } else {
                    val targetAspectRatio = 1.0 / aspectRationValue
                    var foundAspect = false
                    for (aspect in getSettingsModel(AssetConfig::class.java)
                            .getAssetMap(CropAspectAsset::class.java)) {
                        // The loop does not break, so the last asset within 0.01 of the inverse
                        // ratio wins. If none matches, the old aspect stays and the crop rect is
                        // not replaced, so checkCropRectLimits reapplies the old ratio.
                        if (abs(aspect.aspect.toDouble() - targetAspectRatio) < 0.01) {
                            this.aspect = aspect
                            aspectRationValue = aspect.aspect.toDouble()
                            foundAspect = true
                        }
                    }
                    // centering the crop box and load the relative limits,
                    // if the fixed crop has changed to match the inverse aspect
                    orientationRotationValue = value
                    isCropRectCacheValid.set(false)
                    dispatchEvent(Event.ROTATION)
                    dispatchEvent(Event.ORIENTATION)
                    if (foundAspect) {
                        setCropRect(cropRect)
                        isCropRectCacheValid.set(false)
                        dispatchEvent(Event.CROP_RECT_TRANSLATE)
                        dispatchEvent(Event.ASPECT)
                    }
                }
                // Returns the pooled rect obtained by obtainCropRect.
                cropRect.recycle()
            } else {
                // Same parity, such as 0 to 180: the crop's width and height are unchanged.
                orientationRotationValue = value
                isCropRectCacheValid.set(false)
                dispatchEvent(Event.ROTATION)
                dispatchEvent(Event.ORIENTATION)
            }
        }

    /**
     * The rotation angle in degrees
     */
    var rotation: Float
        get() {
            transformLock.read {
                // Adding 360 keeps the result in [0, 360) for sums above -360: orientation 0 with
                // offset -10 gives 350.
                return (orientationRotationValue + orientationOffset + 360) % 360
            }
        }
        set(value) {
            transformLock.write {
                // Splits the value into the nearest quarter turn and a remainder. 100 gives 1.11,
                // so 90 plus 10; 135 gives 1.5, which rounds to 2, so 180 plus -45; -100 gives -90
                // plus -10. This bypasses the crop swap of the orientationRotation setter.
                val relative = (value % 360) / 90.0
                orientationRotationValue = relative.roundToInt() * 90
                orientationOffset = value - orientationRotationValue
                isCropRectCacheValid.set(false)
            }
            dispatchEvent(Event.ROTATION)
        }

    /**
     * Set the floating point rotation in degrees
     */
    var orientationOffsetRotation: Float
        get() = orientationOffset
        set(value) {
            // Changes only the fine angle; the quarter turn is kept.
            transformLock.write {
                orientationOffset = value
                isCropRectCacheValid.set(false)
            }
            dispatchEvent(Event.ROTATION)
            dispatchEvent(Event.ORIENTATION_OFFSET)
        }

    var relativeCropRect: RelativeRectFast
        get() = currentRelativeCropRect
        set(value) {
            // An undersized crop is enlarged about its centre, keeping its relative aspect. With
            // minRelativeSize 0.004, a 0.002 by 0.001 rect (aspect 2) gets half-sizes of 0.004 and
            // 0.002, so it becomes 0.008 by 0.004. The passed instance is mutated.
            if (value.width() < minRelativeSize || value.height() < minRelativeSize) {
                val aspect = value.width().toDouble() / value.height()

                val h: Double
                val w: Double
                if (aspect > 1) {
                    w = aspect * minRelativeSize / 2.0
                    h = minRelativeSize / 2.0
                } else {
                    w = minRelativeSize / 2.0
                    h = minRelativeSize / aspect / 2.0
                }
                value[value.centerX() - w, value.centerY() - h, value.centerX() + w] = value.centerY() + h
            }
            currentRelativeCropRect = value
            isCropRectCacheValid.set(false)
            dispatchEvent(Event.CROP_RECT_TRANSLATE)
        }

    /**
     * Fills the rect from the load state when it is still empty, and returns the shared instance
     * rather than a copy.
     */
    private fun getImageRect(): Rect {
        if (imageRect.isEmpty) {
            imageLock.write {
                val sourceSize = getStateModel(LoadState::class.java).sourceSize
                imageRect[0, 0, sourceSize.width] = sourceSize.height
            }
        }
        return imageRect
    }

    /**
     * Falls back to the source image aspect while no fixed ratio is stored.
     */
    val aspectRation: Double
        get() {
            return if (aspectRationValue == -1.0) getStateModel(LoadState::class.java).sourceSize.aspect.toDouble() else aspectRationValue
        }

    /**
     * Applies the aspect and bounds limits for the given image rect, writes the result back into
     * the current relative rect in place, and passes it through relativeCropRect for the
     * minimum-size rule and the crop event. The same instance is returned.
     */
    fun getRelativeCropRectInLimits(imageRect: Rect): RelativeRectFast {
        val cropRect = MultiRect.obtain()
        val multiRect = getCropRect(cropRect, imageRect)

        val relativeRect = currentRelativeCropRect
        relativeRect[imageRect] = multiRect
        relativeCropRect = relativeRect

        multiRect.recycle()
        isCropRectCacheValid.set(false)
        return relativeRect
    }

    /**
     * This transforms a crop rectangle from the Screen to absolute values.
     *
     * @param transformation The image transformation of the current screen.
     * @param screenRect The cropRect in screen coordinates
     */
    fun setFitRect(transformation: Transformation, screenRect: MultiRect) {
        translateAllocation.set(screenRect)
        val inverted = transformation.obtainInverted()
        inverted.mapRectWithoutRotation(translateAllocation, false)
        inverted.recycle()
        imageLock.read {
            currentRelativeCropRect.set(getImageRect(), translateAllocation)
        }
        relativeCropRect = currentRelativeCropRect
    }

    /**
     * The limited crop mapped through the current image transformation.
     */
    fun getFitRect(cropRect: MultiRect): MultiRect {
        val transformation = obtainImageTransformation()
        return imageLock.read {
            getFitRect(cropRect, transformation, getImageRect())
        }
    }

    /**
     * The returned rect is newly obtained from the pool and owned by the caller.
     */
    fun obtainFitRect(transformation: Transformation): MultiRect {
        val cropRect = imageLock.read {
            val rect = MultiRect.obtain()
            getFitRect(rect, transformation, getImageRect())
        }
        return cropRect
    }

    fun getFitRect(cropRect: MultiRect, imageTransformation: Transformation): MultiRect {
        imageLock.read {
            return getFitRect(cropRect, imageTransformation, getImageRect())
        }
    }

    /**
     * First gets the limited absolute crop for imageRect, then maps it in place with
     * imageTransformation.mapRectWithoutRotation.
     */
    fun getFitRect(cropRect: MultiRect, imageTransformation: Transformation,
                   imageRect: Rect): MultiRect {
        getCropRect(cropRect, imageRect)
        imageTransformation.mapRectWithoutRotation(cropRect, false)
        return cropRect
    }

    fun obtainCropRect(): MultiRect {
        val multiRect = MultiRect.obtain()
        return getCropRect(multiRect)
    }

    /**
     * The fast path copies the cache under the read lock. Otherwise the write lock is taken:
     * compareAndSet sets the flag to true and the rect is recomputed if the cache was invalid or
     * empty. If another thread refilled it in the meantime, the cache is copied instead. The
     * result is written into multiRect.
     */
    fun getCropRect(multiRect: MultiRect): MultiRect {
        cropCacheLock.read {
            if (isCropRectCacheValid.get() && !cropRectCache.isEmpty) {
                multiRect.set(cropRectCache)
                return multiRect
            }
        }
        cropCacheLock.write {
            if (isCropRectCacheValid.compareAndSet(false, true) || cropRectCache.isEmpty) {
                imageLock.read {
                    cropRectCache.set(getCropRect(multiRect, getImageRect()))
                    isCropRectCacheValid.set(true)
                }
            } else {
                multiRect.set(cropRectCache)
            }
        }
        return multiRect
    }

    /**
     * With applyRotation false, the raw crop is returned without the aspect or bounds limits;
     * needForceCrop relies on this.
     */
    fun getCropRect(multiRect: MultiRect, imageRect: Rect, applyRotation: Boolean = true): MultiRect {
        currentRelativeCropRect.getMultiRect(multiRect, imageRect)
        if (applyRotation) {
            checkCropRectLimits(multiRect, imageRect)
        }
        return multiRect
    }

    /**
     * Converts the absolute rect into the current relative rect in place, then uses
     * relativeCropRect for the minimum size, cache invalidation and the event.
     */
    fun setCropRect(cropRect: MultiRect) {
        val relativeRect = currentRelativeCropRect
        imageLock.read {
            relativeRect.set(getImageRect(), cropRect)
        }
        relativeCropRect = relativeRect
    }

    /**
     * The local variable shadows the property; the caller's imageRect is used instead of the
     * stored one.
     */
    fun setCropRect(cropRect: MultiRect, imageRect: Rect) {
        val currentRelativeCropRect = currentRelativeCropRect
        imageLock.read {
            currentRelativeCropRect.set(imageRect, cropRect)
        }
        relativeCropRect = currentRelativeCropRect
    }


    /**
     * Compares the raw crop ratio with the asset ratio. The tolerance is max(0.02, 1 / shorter
     * side): 0.02 for 4000 by 3000, and 0.033 for a 30 px side. Free crop always returns false.
     */
    fun needForceCrop(): Boolean {
        val aspect = aspect ?: aspectConfig
        val cropRect = MultiRect.obtain()
        val wh = getCropRect(cropRect, getImageRect(), false)
        val currentAspectRatio = wh.width() / wh.height()
        wh.recycle()
        val roundingFaultTolerance = max(0.02f, 1f / min(getImageRect().width(), getImageRect().height()))
        val ratioDiff = abs(aspect.aspect.toFloat() - currentAspectRatio)

        val aspectDiffers = ratioDiff > roundingFaultTolerance
        return !aspect.isFreeCrop && aspectDiffers
    }

    /**
     * Only shrinks the crop. It first enforces the locked ratio, then fits the crop inside the
     * image rotated about the crop centre, then moves the centre so the rotated crop stays within
     * the image.
     */
    private fun checkCropRectLimits(cropRect: MultiRect, imageRect: Rect) {
        var h: Double
        var w: Double
        var matrixChanged: Boolean
        w = cropRect.width().toDouble()
        h = cropRect.height().toDouble()

        // Limits the crop aspect ratio to given aspect settings if any are set
        var aspect = w / h

        matrixChanged = false
        val aspectAsset = aspectConfig
        if (!aspectAsset.isFreeCrop) {
            val lockedRatio = aspectAsset.aspect.toDouble()
            // Exact comparison. A locked ratio that is wider cuts the height, and a narrower one
            // cuts the width: a 400 by 400 crop locked at 2.0 becomes 400 by 200.
            if (aspect != lockedRatio) {
                if (lockedRatio >= aspect) {
                    h = w / lockedRatio
                    matrixChanged = true
                } else if (lockedRatio < aspect) {
                    w = h * lockedRatio
                    matrixChanged = true
                }
                aspect = lockedRatio
            }
        }

        val transformedRect = MultiRect.obtain(cropRect)
        limitTransform.setRotate(rotation, cropRect.centerX(), cropRect.centerY())
        // The width and height of the fitted rect are the largest crop extents allowed at this
        // rotation.
        limitTransform.mapRectInside(transformedRect, imageRect, true)
        val maxWidth = transformedRect.width().toDouble()
        val maxHeight = transformedRect.height().toDouble()
        val imgAspect = maxWidth / maxHeight
        // Shrinks along the side that exceeds its limit and keeps the ratio: a maxWidth of 300 at
        // ratio 2 gives 300 by 150.
        if (aspect >= imgAspect && w > maxWidth) {
            h = maxWidth / aspect
            w = maxWidth
            matrixChanged = true
        } else if (aspect <= imgAspect && h > maxHeight) {
            w = maxHeight * aspect
            h = maxHeight
            matrixChanged = true
        }

        // Resizes about the original centre.
        if (matrixChanged) {
            cropRect.set((cropRect.centerX() - w / 2.0).toFloat(), (cropRect.centerY() - h / 2.0).toFloat(), (cropRect.centerX() + w / 2.0).toFloat(), (cropRect.centerY() + h / 2.0).toFloat())
        }

        // Rotates the resized crop, clamps it to the image with setLimits, and copies back only
        // the clamped centre, so the size is kept.
        transformedRect.set(cropRect)
        limitTransform.setRotate(rotation, transformedRect.centerX(), transformedRect.centerY())
        limitTransform.mapRect(transformedRect)
        transformedRect.setLimits(imageRect)
        cropRect.setCenter(transformedRect.centerX(), transformedRect.centerY())
        transformedRect.recycle()
    }

    /**
     * Event ids have the form "TransformSettings.NAME"; dispatchEvent sends them to listeners.
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "TransformSettings"

        /**
         * Called when the crop rectangle was updated
         */
        const val CROP_RECT = "$CLASS.CROP_RECT"

        /**
         * Called when the rotation was updated
         */
        const val ROTATION = "$CLASS.ROTATION"

        /**
         * Called when the orientation rotation was updated
         */
        const val ORIENTATION = "$CLASS.ORIENTATION"


        /**
         * Called when the orientation offset was updated
         */
        const val ORIENTATION_OFFSET = "$CLASS.ORIENTATION_OFFSET"


        /**
         * Called when the aspect mode was updated
         */
        const val ASPECT = "$CLASS.ASPECT"

        /**
         * Called when the horizontal flip was updated
         */
        const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"

        /**
         * Called when the relativ crop rectangle was updated.
         */
        const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
    }

    companion object {
        /**
         * Returned by getScaleDownFactor; as a mutable JvmField, a change affects every instance.
         */
        @JvmField
        var DOWN_SCALE_FACTOR_IN_CROP_MODE = 1.25f
        /**
         * Read only in onImageRectChanged, so a change applies at the next SOURCE_INFO.
         */
        @JvmField
        var MIN_SIZE_IN_PIXEL = 8

        /**
         * Needed for implementing Parcelable
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            override fun newArray(size: Int) = arrayOfNulls<TransformSettings>(size)
            override fun createFromParcel(source: Parcel) = TransformSettings(source)
        }
    }

    /**
     * Dispatches CROP_RECT at construction so listeners start from the initial crop.
     */
    constructor() : super() {
        dispatchEvent(Event.CROP_RECT)
    }

    /**
     * Needed for implementing Parcelable
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        dispatchEvent(Event.CROP_RECT)
    }
}
