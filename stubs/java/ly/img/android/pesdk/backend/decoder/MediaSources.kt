// Stand-in for the editor SDK's missing part (backend.decoder VideoSource/AudioSource): media given by a
// uri, whose format and metadata are read with MediaExtractor and MediaMetadataRetriever. The SDK's
// frame decoder (GL surface rendering) is missing: a video source draws no frames.
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.Surface
import java.nio.ByteOrder
import kotlin.math.roundToLong
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData

private fun retrieve(uri: Uri?, read: (MediaMetadataRetriever) -> Any?): Any? {
  if (uri == null) return null
  val retriever = MediaMetadataRetriever()
  return try {
    retriever.setDataSource(IMGLY.appContext, uri)
    read(retriever)
  } catch (e: Exception) {
    null
  } finally {
    retriever.release()
  }
}

/** An extractor of the uri positioned on its first track of the mime type prefix; null if it has none. */
private fun extractorOf(uri: Uri?, mimePrefix: String): Pair<MediaExtractor, Int>? {
  if (uri == null) return null
  val extractor = MediaExtractor()
  try {
    extractor.setDataSource(IMGLY.appContext, uri, null)
    for (i in 0 until extractor.trackCount) {
      if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
        extractor.selectTrack(i)
        return extractor to i
      }
    }
  } catch (e: Exception) {
  }
  extractor.release()
  return null
}

class VideoSource private constructor(val sourceAsUri: Uri?) : Parcelable {
  enum class SOURCE_TYPE { EMPTY, URI }

  val sourceType: SOURCE_TYPE
    get() = if (sourceAsUri == null) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

  /** The surface decoded frames are drawn to. */
  var surface: Surface? = null

  /** Format of a video track. */
  class FormatInfo(val width: Int, val height: Int, val rotation: Int, val durationInNano: Long, val frameRate: Double, val mimeType: String) {
    val rotatedSize: ImageSize
      get() = if (rotation % 180 == 0) ImageSize(width, height) else ImageSize(height, width)
  }

  /** Format of the video; null if the uri holds no readable video. */
  fun fetchFormatInfo(): FormatInfo? = retrieve(sourceAsUri) { r ->
    val width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return@retrieve null
    val height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
    val rotation = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
    val durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
    val frames = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toLong()
    val frameRate = if (frames != null && durationMs > 0) frames * 1000.0 / durationMs else 30.0
    val mimeType = extractorOf(sourceAsUri, "video/")?.let { (extractor, track) ->
      extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME).also { extractor.release() }
    } ?: ""
    FormatInfo(width, height, rotation, durationMs * 1_000_000L, frameRate, mimeType)
  } as FormatInfo?

  /**
   * Decodes the frame at the time onto the [surface] and calls back; false if there is none (the GL
   * frame decoder is part of the missing engine: no frame is drawn).
   */
  fun pullNextFrame(timeInNanoseconds: Long, onFrame: (Long) -> Unit): Boolean = false

  /** The frame at the time as an image (microseconds). */
  @JvmOverloads
  fun getThumbnailImageSource(timeInUs: Long = 0L): ImageSource = ImageSource.createVideoFrame(sourceAsUri, timeInUs)

  override fun equals(other: Any?) = other is VideoSource && other.sourceAsUri == sourceAsUri

  override fun hashCode() = sourceAsUri?.hashCode() ?: 0

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(sourceAsUri, flags)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoSource> {
      override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader))
      override fun newArray(size: Int): Array<VideoSource?> = arrayOfNulls(size)
    }

    @JvmStatic
    fun create(uri: Uri?) = VideoSource(uri)

    /** Duration of the given number of frames at the frame rate, in nanoseconds. */
    @JvmStatic
    fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000L / frameRate).toLong()

    /** The number of whole frames in the duration. */
    @JvmStatic
    fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int = (durationInNano * frameRate / 1_000_000_000L).toInt()

    /** The duration rounded to the start of its frame. */
    @JvmStatic
    fun durationSnapToFrame(durationInNano: Long, frameRate: Double): Long =
      (durationInNanoToFrame(durationInNano, frameRate) * 1_000_000_000L / frameRate).roundToLong()
  }
}

class AudioSource private constructor(private val uri: Uri?) {
  /** Format of an audio track. */
  class FormatInfo(val native: MediaFormat, val trackIndex: Int) {
    val mimeType: String = native.getString(MediaFormat.KEY_MIME) ?: ""
    val sampleRate: Int = native.intOr(MediaFormat.KEY_SAMPLE_RATE, 44100)
    val channelCount: Int = native.intOr(MediaFormat.KEY_CHANNEL_COUNT, 2)
    val durationInNanoseconds: Long = if (native.containsKey(MediaFormat.KEY_DURATION)) native.getLong(MediaFormat.KEY_DURATION) * 1000L else 0L

    /** Bytes of one decoded buffer (the track's largest input, at least one second of 16-bit PCM). */
    val bufferSize: Int = native.intOr(MediaFormat.KEY_MAX_INPUT_SIZE, 0).coerceAtLeast(sampleRate * channelCount * 2)
  }

  /** Title, artist and cover picture of the track. */
  class Metadata(val title: String?, val artist: String?, val cover: Bitmap?)

  /** An extractor positioned on the audio track; null if the source has none. */
  fun createMediaExtractor(): MediaExtractor? = extractorOf(uri, "audio/")?.first

  /** Whether the source holds a readable audio track. */
  fun isValidMediaFile(): Boolean = fetchFormatInfo() != null

  fun fetchFormatInfo(): FormatInfo? = extractorOf(uri, "audio/")?.let { (extractor, track) ->
    FormatInfo(extractor.getTrackFormat(track), track).also { extractor.release() }
  }

  fun fetchMetadata(): Metadata = retrieve(uri) { r ->
    Metadata(
      r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      r.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    )
  } as Metadata? ?: Metadata(null, null, null)

  /** A metadata text (MediaMetadataRetriever.METADATA_KEY_...) of the track. */
  fun fetchMetadata(key: Int): String? = retrieve(uri) { it.extractMetadata(key) } as String?

  /** The decoded samples of the track. */
  fun createPCMAudioData() = PCMAudioData(this)

  /** Copies a remote source to the cache before it is played (the sources here are local: nothing to do). */
  fun cacheUriIfNeeded(stateHandler: StateHandler) {}

  override fun equals(other: Any?) = other is AudioSource && other.uri == uri

  override fun hashCode() = uri?.hashCode() ?: 0

  companion object {
    /** The byte order of decoded PCM samples. */
    @JvmField
    val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()

    @JvmStatic
    fun create(uri: Uri?) = AudioSource(uri)

    /** The sound track of a video. */
    @JvmStatic
    fun create(videoSource: VideoSource) = AudioSource(videoSource.sourceAsUri)

    @JvmStatic
    fun parseFormatInfo(format: MediaFormat, trackIndex: Int) = FormatInfo(format, trackIndex)
  }
}

private fun MediaFormat.intOr(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default
