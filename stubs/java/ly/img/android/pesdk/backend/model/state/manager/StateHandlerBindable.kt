// Stand-in for the editor SDK's missing part (backend.model.state.manager.StateHandlerBindable): an object
// that is given the editor session it works in.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerAware

interface StateHandlerBindable : StateHandlerAware {
  override var stateHandler: StateHandler
}
