// Stand-in for the editor SDK's missing part (ui.activity.StateHandlerAware): an object that reaches the
// editor session it belongs to.
package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface StateHandlerAware {
  val stateHandler: StateHandler
}
