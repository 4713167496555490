// Stand-in for the editor SDK's missing part (ui.activity.StateHandlerAware): something that belongs to
// an editor session (a fragment of the editor) and hands out its StateHandler.
package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface StateHandlerAware {
  val stateHandler: StateHandler
}
