// Stand-in for the editor SDK's missing part (opengl.egl.GLThread): the editor's render thread. The
// EGL context it owns is part of the missing engine: it runs the queued work without one.
package ly.img.android.opengl.egl

import ly.img.android.opengl.GlThreadRunner

open class GLThread @JvmOverloads constructor(
  private val resumeInfo: ResumeInfo = ResumeInfo(),
  val isHeadless: Boolean = false
) : GlThreadRunner("GLThread") {

  /** Whether the thread renders with a low priority (background export). */
  @Volatile
  var lowPriority: Boolean = resumeInfo.lowPriority

  /** What a new thread takes over from one that was shut down. */
  class ResumeInfo {
    var lowPriority = false
  }

  /** Ends the thread and returns what a new one takes over. */
  fun shutdownForResume(): ResumeInfo {
    quit()
    return ResumeInfo().also { it.lowPriority = lowPriority }
  }
}
