/*
 * Main-thread task for an EditorShowState that keeps the state and event set it was built with.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $EditorShowState_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
  /*package*/
  final EditorShowState state;

  /*package*/
  final EventSetInterface eventSet;

  /*package*/
  $EditorShowState_EventAccessor$1(EditorShowState state, EventSetInterface eventSet) {
    super();
    this.state = state;
    this.eventSet = eventSet;
  }

  @Override
  public void run() {
    // TransformSettings is fetched from the event set when the task runs, not when it is built.
    state.onImageRotationChanged(eventSet.getStateModel(TransformSettings.class));
  }
}
