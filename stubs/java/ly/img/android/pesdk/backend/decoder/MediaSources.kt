// Stand-in for the editor SDK's missing part (backend.decoder VideoSource/AudioSource): media given by a
// uri, whose format is read with MediaMetadataRetriever. The SDK's decoders (frame/sample readers) are missing.
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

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

class VideoSource private constructor(val sourceAsUri: Uri?) : Parcelable {
  enum class SOURCE_TYPE { EMPTY, URI }

  val sourceType: SOURCE_TYPE
    get() = if (sourceAsUri == null) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

  /** Format of a video track. */
  class FormatInfo(val width: Int, val height: Int, val rotation: Int, val durationInNano: Long, val frameRate: Double) {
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
    FormatInfo(width, height, rotation, durationMs * 1_000_000L, frameRate)
  } as FormatInfo?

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
  }
}

class AudioSource private constructor(private val uri: Uri?) {
  /** Format of an audio track. */
  class FormatInfo(val durationInNanoseconds: Long)

  fun fetchFormatInfo(): FormatInfo? = retrieve(uri) { r ->
    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.let { FormatInfo(it * 1_000_000L) }
  } as FormatInfo?

  /** A metadata text (MediaMetadataRetriever.METADATA_KEY_...) of the track. */
  fun fetchMetadata(key: Int): String? = retrieve(uri) { it.extractMetadata(key) } as String?

  companion object {
    @JvmStatic
    fun create(uri: Uri?) = AudioSource(uri)

    /** The sound track of a video. */
    @JvmStatic
    fun create(videoSource: VideoSource) = AudioSource(videoSource.sourceAsUri)
  }
}
