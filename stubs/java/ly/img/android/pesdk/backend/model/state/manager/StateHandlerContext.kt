// Stand-in for the editor SDK's missing part (backend.model.state.manager.StateHandlerContext): a context
// (the editor activity) that holds an editor session; StateHandler.findInViewContext looks for it.
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerContext {
  val stateHandler: StateHandler
}
