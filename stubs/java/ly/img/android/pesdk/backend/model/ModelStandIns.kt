// Stand-in for the editor SDK's missing part (backend.model: video part interface and composition
// listener).
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.VideoSource

/** A trimmed video of a composition. */
interface IVideoPart {
  var videoSource: VideoSource
  var trimStartInNanoseconds: Long
  var trimEndInNanoseconds: Long
}

/** Told when the trim of a composition part changes. */
interface CompositionPartUpdateListener {
  fun onCompositionPartTrimUpdated(part: CompositionPart)
}
