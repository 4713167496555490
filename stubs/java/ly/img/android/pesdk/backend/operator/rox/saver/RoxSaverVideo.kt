// Stand-in for the editor SDK's missing part (backend.operator.rox.saver.RoxSaverVideo): the video export.
// The video encoder is part of the missing engine: this saver encodes nothing and finishes at once.
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

class RoxSaverVideo(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
  override fun startChunkBench() {}

  override fun startExport() {}

  override fun processChunk(step: Int): ProcessResult = ProcessResult.DONE

  override fun finishingExport() {}

  override fun interruptChunkBench() {}
}
