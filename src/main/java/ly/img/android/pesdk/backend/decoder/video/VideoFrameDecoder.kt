/*
 * Shows the frame of a VideoSource at a given time on the Surface this decoder holds: the source
 * is pointed at that surface, then asked for the frame at that time.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.view.Surface

import java.io.IOException

import ly.img.android.pesdk.backend.decoder.VideoSource

open class VideoFrameDecoder(
  val surface: Surface
) {
  companion object {
    @Throws(IOException::class)
    private fun doExtract(
      surface: Surface,
      source: VideoSource,
      time: Long) {
      // Must come before the pull, so the frame is drawn to this decoder's surface.
      source.surface = surface
      source.pullNextFrame(time) { }
    }
  }

  @Throws(IOException::class)
  fun setFrame(time: Long, videoSource: VideoSource) {
    doExtract(surface, videoSource, time)
  }
}
