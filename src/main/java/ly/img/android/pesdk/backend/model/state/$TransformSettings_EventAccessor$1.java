/*
 * Main-thread task that holds a TransformSettings and an event set. When run, it fetches the
 * LoadState from that set at that moment and passes it to onImageRectChanged.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $TransformSettings_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
  /*package*/
  final TransformSettings settings;

  /*package*/
  final EventSetInterface eventSet;

  /*package*/
  $TransformSettings_EventAccessor$1(TransformSettings settings, EventSetInterface eventSet) {
    super();
    this.settings = settings;
    this.eventSet = eventSet;
  }

  @Override
  public void run() {
    settings.onImageRectChanged(eventSet.getStateModel(LoadState.class));
  }
}
