package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

open class LoadState : ImglyState() {

  var sourceType = SourceType.UNKNOWN

  private val loadSettings by stateHandlerResolve<LoadSettings>()

  /**
   * ImageSource Include an image source
   */
  var imageSource: ImageSource? = null
    get() = when (product) {
      // An image source is only exposed while the product is PESDK and reads as null for any other
      // product.
      IMGLYProduct.PESDK -> field
      else -> null
    }
    protected set

  /**
   * Holds the VideoSource which contains a reference to a loaded video asset.
   */
  var videoSource: VideoSource? = null
    get() = when (product) {
      // A video source is only exposed for VESDK, so with PESDK the size check below falls through
      // to ImageSize.ZERO.
      IMGLYProduct.VESDK -> field
      else -> null
    }

  /**
   * This will contain the correct and pixel aligned size of the loaded image or in case of a video
   * from an [VideoSource] the current rotated size.
   */
  val sourceSize: ImageSize
    get() = imageSource?.size
        ?: videoSource?.fetchFormatInfo()?.rotatedSize ?: ImageSize.ZERO

  /**
   * Stores the current holding process of the preloading process.
   */
  private var isSourceInfoLoading = false

  @OnEvent(EditorShowState.Event.IS_READY, LoadSettings.Event.SOURCE)
  protected open fun loadSourceInfo(editorShowState: EditorShowState) {
    // The flag stops a second load from starting while one is already running, since the source
    // and ready events can both arrive.
    if (editorShowState.isReady && !isSourceInfoLoading) {
      isSourceInfoLoading = true
      ReplaceRunnable("ImageSourcePathLoad") { loadSourceInfo() }.invoke()
    }
  }

  open fun loadSourceInfo() {
    val uri = loadSettings.source
    if (uri == null) {
      sourceType = SourceType.BROKEN
      return
    }
    val imageSource = ImageSource.create(uri)
    if (imageSource.isSupportedImage) {
      this.imageSource = imageSource
      sourceType = SourceType.IMAGE
    }

    // Video decoding is only tried when no supported image was found, so an image wins when both
    // would work.
    if (this.imageSource == null) {
      val videoSourceReceived = VideoSource.create(uri)
      // We have to check that the video decoding is going to be successful
      videoSourceReceived.fetchFormatInfo()?.let {
        videoSource = videoSourceReceived
        sourceType = SourceType.VIDEO
      }
      // The video source is kept even when format info is null, while sourceType stays UNKNOWN and
      // becomes BROKEN below.
      videoSource = videoSourceReceived
    }

    isSourceInfoLoading = false

    // Every finished load leaves a known type, so isSourceInfoReady turns true even for a broken
    // source.
    if(sourceType  == SourceType.UNKNOWN){
      sourceType = SourceType.BROKEN
    }

    // IS_READY goes out before the broken or unsupported events, so listeners see a final
    // sourceType either way.
    dispatchEvent(Event.IS_READY)
    notifyIfSourceIsBrokenOrUnsupported()
  }

  private fun notifyIfSourceIsBrokenOrUnsupported() {
    if (sourceType == SourceType.BROKEN) {
      dispatchEvent(Event.SOURCE_IS_BROKEN)
    }
    if (isSourceTypeUnsupported()) {
      dispatchEvent(Event.SOURCE_IS_UNSUPPORTED)
    }
  }

  fun isSourceTypeUnsupported(): Boolean {
    // A video opened in PESDK or an image opened in VESDK counts as unsupported, and so does
    // BROKEN for either product.
    return (product == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE) || (product == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO)
  }

  fun notifySourcePreloaded() {
    dispatchEvent(Event.SOURCE_PRELOADED)
  }

  open fun isSourceInfoReady() = sourceType != SourceType.UNKNOWN

  open fun isSourceBroken() = sourceType == SourceType.BROKEN

  fun notifyVideoDecodingIsUnsupported() {
    dispatchEvent(Event.SOURCE_IS_BROKEN)
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "LoadState"

    /** Notifies that the source info of the state have changed */
    const val SOURCE_INFO = "$CLASS.SOURCE_INFO"
    /** Notified when the async source loading is complete. */
    const val IS_READY = "$CLASS.IS_READY"
    /** Notified when the async source preloading is complete. */
    const val SOURCE_PRELOADED = "$CLASS.SOURCE_PRELOADED"
    /** Notified when the source could not be loaded. */
    const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"
    /** Notified when the source type isn't supported by the product. */
    const val SOURCE_IS_UNSUPPORTED = "$CLASS.SOURCE_IS_UNSUPPORTED"
  }

  enum class SourceType {
    UNKNOWN, BROKEN, IMAGE, VIDEO, MOTION_PHOTO;
  }
}
