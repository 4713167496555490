/*
 * Main-thread task that keeps a VideoCompositionSettings and, when run, calls
 * onSourceInfoAvailable on it. It takes no event set because that method takes no argument.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoCompositionSettings_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
  /*package*/
  final VideoCompositionSettings settings;

  /*package*/
  $VideoCompositionSettings_EventAccessor$1(VideoCompositionSettings settings) {
    super();

    this.settings = settings;
  }

  @Override
  public void run() {
    settings.onSourceInfoAvailable();
  }
}
