/*
 * Main-thread task that passes the current EditorShowState to LayerListSettings.setImageRect. The
 * state is looked up from the stored event set at run time rather than at construction.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $LayerListSettings_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
  /*package*/
  final LayerListSettings settings;

  /*package*/
  final EventSetInterface eventSet;

  /*package*/
  $LayerListSettings_EventAccessor$1(LayerListSettings settings, EventSetInterface eventSet) {
    super();
    this.settings = settings;
    this.eventSet = eventSet;
  }

  @Override
  public void run() {
    settings.setImageRect(eventSet.getStateModel(EditorShowState.class));
  }
}
