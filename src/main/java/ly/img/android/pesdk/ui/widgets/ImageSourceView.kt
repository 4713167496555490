/*
 * Shows an image given as a bitmap, drawable, resource id or ImageSource, and decodes ImageSource
 * content on a sequenced background runnable so the UI thread is not blocked. Each setter wraps
 * its input in a ContentInfo and passes it to setContent. Direct content is shown at once, while a
 * request that needs decoding is stored in loadContent and the loader is triggered. The loader
 * claims that request on the main thread, sizes and decodes it, and returns the result through
 * setContentFromWorker, which applies it only if the request is still the pending one. A first
 * layout size or a provider update restarts loading.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This View makes it possible to load Images/Bitmaps/etc into a View from off the main/ui thread.
 * It's to prevent the UI to stutter and freeze when an image should be loaded.
 * */
open class ImageSourceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), ProviderState.OnProviderUpdate {

    private val product = IMGLYProduct.getProductOfContext(context)

    /**
     * Worker that turns the pending loadContent into a shown image. Each run handles at most one
     * request, and the id copied into its result lets setContentFromWorker drop results that a
     * newer request has replaced.
     */
    private val backgroundWatch = object : ThreadUtils.SequencedThreadRunnable(
        "ImageSourceView-SourceLoader-${workerId}${System.identityHashCode(null)}"
    ) {
        override fun run() {
            // Take the pending content, unless another run has already taken it
            val local = ThreadUtils.syncWithMainThread {
                loadContent?.takeIf { !it.taken }?.also { it.taken = true }
            } ?: return
            val source = local.imageSource ?: return

            val targetSize = local.destinationSize
            // A zero target means a scaled request in a view that has no layout size yet, so
            // nothing is decoded; the request is handed back and waits until onSizeChanged
            // releases it.
            if (!targetSize.isZero) {
                // GIFs are animated only when the global flag is on and the product is not PESDK;
                // their drawable is then used as is instead of a decoded bitmap.
                val animateGif = ANIMATE_GIF
                        && product != IMGLYProduct.PESDK
                        && source.imageFormat == ImageFileFormat.GIF
                val stateful = source.isStateful

                // The result keeps the request's id. Stateful sources get a state-list drawable at
                // the target size, and all others are decoded to a bitmap of the target width and
                // height using the view's current drawable state.
                val bitmap = when {
                    animateGif -> ContentInfo(local.id, drawable = source.drawable, imageSource = source)
                    stateful -> ContentInfo(
                        local.id,
                        drawable = source.createStateListDrawable(targetSize),
                        imageSource = source
                    )
                    else -> ContentInfo(local.id, bitmap = source.getBitmap(
                        targetSize.width,
                        targetSize.height,
                        true,
                        drawableState
                    ), imageSource = source)
                }
                setContentFromWorker(bitmap)
            } else {
                setContentFromWorker(local)
            }
        }
    }

    /**
     * Null when no StateHandler is found for this context; provider update listeners are then
     * never registered.
     */
    val stateHandler: StateHandler? = try {
        StateHandler.findInViewContext(context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
        null
    }
    /**
     * Each read returns the current value and then increments it, so successive default ids are 0,
     * 1, 2 and so on.
     */
    private var loadId: Int = 0
        get() {
            return field++
        }
    fun setImageSource(source: ImageSource?) {
        source?.setContext(context)
        setContent(ContentInfo(imageSource = source))
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        setContent(ContentInfo(bitmap = bitmap))
    }

    override fun setImageResource(resId: Int) {
        setContent(ContentInfo(resource = resId))
    }

    override fun setImageDrawable(drawable: Drawable?) {
        setContent(ContentInfo(drawable = drawable))
    }

    private fun setContentFromWorker(result: ContentInfo) {
        ThreadUtils.syncWithMainThread {
            val load = loadContent
            when {
                // A result is applied only if it belongs to the still-pending request and has a
                // usable size. Otherwise the loader is triggered again while a request is pending,
                // but a handed-back zero-size request stays marked taken, so that run returns at
                // once.
                load?.id == result.id && !result.destinationSize.isZero -> setContent(result)
                loadContent != null -> backgroundWatch()
            }
        }
    }

    /**
     * One display request; its id is drawn from loadId unless given, which is how worker results
     * are matched to their request.
     */
    private inner class ContentInfo(
        val id: Int = loadId, val resource: Int = 0,
        val bitmap: Bitmap? = null, val drawable: Drawable? = null,
        val imageSource: ImageSource? = null
    ) {
        var shown = false
        /**
         * Set when the loader claims this request and cleared by setContent and onSizeChanged, so
         * one request is decoded by one run at a time.
         */
        var taken = false

        /**
         * Fixed at construction: any scale type other than CENTER makes the target size follow the
         * view size.
         */
        private val isScaled = scaleType != ImageView.ScaleType.CENTER
        private var viewSize: ImageSize = ImageSize(0, 0)

        var destinationSize: ImageSize = ImageSize(0, 0)
            get() {
                // Computed lazily and cached once nonzero. For example, a drawable of intrinsic
                // size 48 x -1 in a 200 x 100 view gives 48 x 100; a scaled request in an unlaid
                // view stays 0 x 0 and is retried on the next read; a request with no content
                // gives 1 x 1.
                if (field.isZero) {
                    field = when {
                        isScaled -> resolveViewSize()
                        bitmap != null -> ImageSize(bitmap.width, bitmap.height)
                        drawable != null -> ImageSize(
                            if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else resolveViewSize().width,
                            if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else resolveViewSize().height
                        )
                        resource != 0 -> {
                            val (width, height) = BitmapFactoryUtils.decodeSize(IMGLY.getAppResource(), resource)
                            ImageSize(width, height)
                        }
                        imageSource != null -> imageSource.size
                        else -> ImageSize(1, 1)
                    }
                }
                return field
            }

        private fun resolveViewSize(): ImageSize {
            if (viewSize.isZero) {
                // Off the main thread the size is read again inside syncWithMainThread; it is
                // cached only once both sides are positive.
                if (width > 0 && height > 0) {
                    viewSize = ImageSize(width, height)
                } else {
                    ThreadUtils.syncWithMainThread {
                        if (width > 0 && height > 0) {
                            viewSize = ImageSize(width, height)
                        }
                    }
                }
            }
            return viewSize
        }

        /**
         * A static image with a resource id is shown directly through setImageResource; any other
         * ImageSource is decoded by the loader.
         */
        val loadInBackground = imageSource != null && (!imageSource.hasResourceId() || !imageSource.isStaticImage())
    }

    /**
     * Read and written by both the main thread and the loader.
     */
    @Volatile
    private var loadContent: ContentInfo? = null

    @Volatile
    private var currentContent: ContentInfo? = null

    /**
     * When true, the old image stays visible while a background load runs instead of being
     * cleared.
     */
    var lazyUpdate = false
    /**
     * Bitmap, resource and drawable content is shown at once and cancels any pending load; the
     * order of these checks decides which field is used if several are set.
     */
    private fun setContent(loadContent: ContentInfo) {
        when {
            loadContent.bitmap != null -> {
                this.loadContent = null
                loadContent.shown = true

                super.setImageBitmap(loadContent.bitmap)
            }
            loadContent.resource != 0 -> {
                this.loadContent = null
                loadContent.shown = true

                super.setImageResource(loadContent.resource)
            }
            loadContent.drawable != null -> {
                this.loadContent = null
                loadContent.shown = true

                super.setImageDrawable(loadContent.drawable)
            }
            loadContent.imageSource != null -> {
                // Setting the same ImageSource as the current one does nothing, so repeated calls
                // don't restart decoding.
                if (loadContent.imageSource != currentContent?.imageSource) {
                    if (loadContent.loadInBackground) {
                        this.loadContent = loadContent
                        if (!lazyUpdate) {
                            super.setImageDrawable(null)
                        }
                        this.backgroundWatch.invoke()
                    } else {
                        this.loadContent = null
                        loadContent.shown = true

                        super.setImageResource(loadContent.imageSource.resourceId)
                    }

                }
            }
        }

        // Reset so that a request stored as pending can be claimed by the loader.
        loadContent.taken = false
        this.currentContent = loadContent
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the first change from no size to a positive size restarts a pending load, which
        // picks up requests deferred for a zero target size.
        if (oldw <= 0 && oldh <= 0 && w > 0 && h > 0 && loadContent != null) {
            loadContent?.taken = false
            backgroundWatch()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Provider updates are received only while the view is attached.
        stateHandler?.get(ProviderState::class)?.addProviderUpdateListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateHandler?.get(ProviderState::class)?.removeProviderUpdateListener(this)
    }

    override fun onProviderUpdate(providerName: String) {
        currentContent?.also { currentContent ->
            currentContent.imageSource?.also { imageSource ->
                if (imageSource.hasProvider(providerName)) {
                    imageSource.invalidate()
                    // Cleared first, otherwise setContent would see the same source and skip the
                    // reload.
                    this.currentContent = null
                    setImageSource(imageSource)
                }
            }
        }
    }

    companion object {
        /**
         * Defines if a ImageSourceView should animate images which are found to be animated GIFs.
         */
        @JvmField
        var ANIMATE_GIF = true

        private var workerIdCounter = 0
        /**
         * Each read gives a new number, used in the loader's thread name.
         */
        private val workerId: Int
            get() = workerIdCounter++
    }
}
