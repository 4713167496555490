/*
 * Main-thread task holding a HistoryState; when run, it calls onSourceInfoChanged on it with no
 * other data.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.utils.ThreadUtils;

class $HistoryState_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
  /*package*/
  final HistoryState state;

  /*package*/
  $HistoryState_EventAccessor$1(HistoryState state) {
    super();

    this.state = state;
  }

  @Override
  public void run() {
    state.onSourceInfoChanged();
  }
}
