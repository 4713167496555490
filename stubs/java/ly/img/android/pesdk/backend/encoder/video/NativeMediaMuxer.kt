// Stand-in for the editor SDK's missing part (backend.encoder.video: NativeMediaMuxer, CodecEncoder): the
// muxer the video export's encoders write their tracks into. The video export (RoxSaverVideo) is part
// of the missing engine: the muxer starts once every encoder added its track, and writes nothing.
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** An encoder that writes a track into a muxer. */
interface CodecEncoder

class NativeMediaMuxer {
  private val encoders = ArrayList<CodecEncoder>()
  private val tracks = ArrayList<MediaFormat>()

  /** Whether every encoder has added its track. */
  @Volatile
  var muxerStarted = false
    private set

  /** Counts on a track of the encoder. */
  @Synchronized
  fun addEncoder(encoder: CodecEncoder) {
    encoders.add(encoder)
  }

  /** Adds a track; the index to write its samples with. */
  @Synchronized
  fun addTrack(format: MediaFormat): Int {
    tracks.add(format)
    muxerStarted = tracks.size >= encoders.size
    return tracks.size - 1
  }

  /** Writes the encoded sample of the track (nothing is written without the engine). */
  fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {}
}
