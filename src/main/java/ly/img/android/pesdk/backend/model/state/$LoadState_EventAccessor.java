/*
 * Lets LoadState reload its source info when the editor becomes ready or the load source changes.
 * In both cases it passes the EditorShowState from the event set to loadSourceInfo. Both entries
 * sit in the synchrony table, and the init call runs the handler directly on the calling thread
 * with no posting, matching that table.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $LoadState_EventAccessor implements EventAccessorInterface {
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();

  static {
    synchronyCalls.put("EditorShowState.IS_READY", (Call<LoadState>) (EventSetInterface set, LoadState object, boolean initCall) -> {
      object.loadSourceInfo(set.getStateModel(EditorShowState.class));
    });
    synchronyCalls.put("LoadSettings.SOURCE", (Call<LoadState>) (EventSetInterface set, LoadState object, boolean initCall) -> {
      object.loadSourceInfo(set.getStateModel(EditorShowState.class));
    });
  }

  /**
   * This state has no main-thread or worker entries.
   */
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();


  private static Call initCall = (Call<LoadState>) (EventSetInterface set, LoadState object, boolean initCall1) -> {
    LoadState state = object;
    // With both IS_READY and SOURCE flagged, the OR makes loadSourceInfo run once instead of
    // twice.
    if(
        (set.hasInitCall("EditorShowState.IS_READY"))
            ||
            (set.hasInitCall("LoadSettings.SOURCE"))
        ) {

      state.loadSourceInfo(set.getStateModel(EditorShowState.class));

    }
  };

  @Override
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  @Override
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @Override
  public Call getInitCall() {
    return initCall;
  }

}
