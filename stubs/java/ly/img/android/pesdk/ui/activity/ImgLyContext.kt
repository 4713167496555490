// Stand-in for the editor SDK's missing part (ui.activity.ImgLyContext): the context of an editor
// activity, which holds the editor session (StateHandler.findInViewContext finds it from a view).
package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

interface ImgLyContext : StateHandlerContext {
  val activity: ImgLyActivity
}
