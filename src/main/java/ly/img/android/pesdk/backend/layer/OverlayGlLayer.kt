/*
 * Draws the selected overlay image over the incoming backdrop texture on the GL canvas, blended by
 * the settings' intensity and blend mode, and does nothing when the asset is NONE_BACKDROP.
 * onDrawLayer gets the fit rect, sizes the overlay with the companion helper, uploads a bitmap
 * into overlayTexture when needed, then draws through the scissor, layer rect and program. The
 * flag isTextureInitialized is set by uploadTexture and cleared by glSetup and by the cache
 * events. Preview draws upload once until the flag is cleared, while export draws upload on every
 * call.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.programs.GlProgramLayerDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

@SuppressLint("ViewConstructor")
open class OverlayGlLayer(stateHandler: StateHandler, private val settings: OverlaySettings) :
    GlBackdropLayer(stateHandler) {

    /**
     * False means the preview texture holds no current bitmap, so the next preview draw must
     * decode and upload it again.
     */
    private var isTextureInitialized = false

    private val transformSettings by stateHandlerResolve<TransformSettings>()

    private val scissor by SetupInit { GlClearScissor() }
    private val layerRect by SetupInit { GlLayerRect() }
    private val overlayTexture by SetupInit(GlImageTexture.Create::invoke)
    private val programLayerDraw by SetupInit { GlProgramLayerDraw() }

    override fun needBackdrop(): Boolean {
        return OverlayAsset.NONE_BACKDROP != settings.overlayAsset
    }

    init {
        setWillDrawUi(false)
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun doRespondOnClick(event: TransformedMotionEvent) = false

    override fun onDrawLayer(requested: Requested, texture: GlTexture?) = withNewMark {
        val overlayAsset = settings.overlayAsset
        // With no overlay asset all GL work is skipped, which matches needBackdrop returning
        // false.
        if (OverlayAsset.NONE_BACKDROP == overlayAsset) return@withNewMark

        val fitRect = transformSettings.obtainFitRect(requested.transformation)
            .setAlsoRecyclable()
        val textureSize = overlayAsset.overlaySource.size
        var textureRect = obtainTextureDestinationRect(fitRect, textureSize.width, textureSize.height)
            .setAlsoRecyclable()

        val backgroundCache = requested.region
        // An export decodes only the requested region, so the upload is repeated for each export
        // draw rather than reusing the preview texture.
        if (!requested.isPreviewMode) {
            uploadTexture(requested, textureRect)
            // The exported texture only covers the requested region.
            textureRect = backgroundCache
        } else if (!isTextureInitialized) {
            uploadTexture(requested, textureRect)
        }

        scissor.set(fitRect, backgroundCache)
        scissor.enable()
        layerRect.setShape(textureRect, cropRect = backgroundCache)
        layerRect.setBackgroundTexture(textureRect, cropRect = backgroundCache)
        // The overlay bitmap is the image, intensity is its alpha, and the incoming texture is the
        // background it is blended with.
        layerRect.enable(programLayerDraw) {
            setUniformImage(overlayTexture)
            uniformAlpha = settings.intensity
            uniformBlendmode = settings.blendMode
            uniformBackgroundImage = texture
        }
        layerRect.draw()
        layerRect.disable()

        scissor.disable()
        scissor.disable()
    }

    override fun glSetup(): Boolean {
        super.glSetup()
        // A fresh GL setup recreates the texture objects, so the bitmap has to be uploaded again
        // before the next preview draw.
        isTextureInitialized = false
        return true
    }

    private fun uploadTexture(requested: Requested, textureRect: MultiRect) {
        val overlayAsset = settings.overlayAsset
        val source: ImageSource = if (OverlayAsset.NONE_BACKDROP == overlayAsset) {
            return
        } else {
            overlayAsset.overlaySource
        }

        // A preview decodes at the requested output size and falls back to a missing-image icon;
        // an export decodes the part of textureRect inside the region and falls back to
        // NOTHING_BITMAP.
        val bitmap: Bitmap = if (requested.isPreviewMode) {
            source.getBitmap(requested.width, requested.height, false)
                ?: BitmapFactoryUtils.missingOrBrokenIcon()
        } else {
            source.getBitmap(textureRect, requested.region)
                ?: BitmapFactoryUtils.NOTHING_BITMAP
        }
        overlayTexture.setBitmap(bitmap)
        isTextureInitialized = true
        render()
    }

    /**
     * Intensity and blend mode only change uniforms, so a redraw is enough and the texture is
     * kept.
     */
    @OnEvent("OverlaySettings.INTENSITY", "OverlaySettings.BLEND_MODE")
    protected fun onRenderNeededEvent() {
        render()
    }

    /**
     * These events can change the image or end an export, so the cached bitmap is marked stale.
     */
    @OnEvent("OverlaySettings.STATE_REVERTED", "OverlaySettings.BACKDROP", "EditorSaveState.EXPORT_DONE")
    protected fun onCacheInvalidEvent() {
        isTextureInitialized = false
        render()
    }

    override fun onDrawUI(canvas: Canvas) {
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun setImageRect(rect: Rect) {
    }

    companion object {

        // Scales the source size into contextRect, keeping the source aspect ratio.
        fun obtainTextureDestinationRect(contextRect: MultiRect, sourceWidth: Int, sourceHeight: Int): MultiRect {
            val destinationRect = MultiRect.obtainEmpty()

            val sampleFactor: Float

            // Example: a 200x100 source (aspect 2) in a 400x400 rect (aspect 1) takes the else
            // branch, giving 100 / 400 = 0.25, so the result is 800x400 from the top-left corner.
            // The rect covers the whole context and may extend past its right or bottom edge.
            if (sourceWidth.toFloat() / sourceHeight < contextRect.aspect) {
                sampleFactor = sourceWidth / contextRect.width()
            } else {
                sampleFactor = sourceHeight / contextRect.height()
            }

            destinationRect.apply {
                this.top = contextRect.top
                this.left = contextRect.left
                this.right = (contextRect.left + sourceWidth / sampleFactor)
                this.bottom = (contextRect.top + sourceHeight / sampleFactor)
            }

            return destinationRect
        }
    }
}
