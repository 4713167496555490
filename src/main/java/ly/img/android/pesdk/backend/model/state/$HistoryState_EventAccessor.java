/*
 * Routes the LoadSettings.SOURCE event to HistoryState.onSourceInfoChanged through the main-thread
 * table, and leaves the synchrony and worker tables empty. The init call checks the same event
 * name. If it is flagged, the init call posts the matching runnable with runOnMainThread, so the
 * handler runs on the same kind of thread as the table entry.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $HistoryState_EventAccessor implements EventAccessorInterface {
  /**
   * Left empty, so the getters hand out empty maps rather than null.
   */
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  static {
    mainThreadCalls.put("LoadSettings.SOURCE", (Call<HistoryState>) (EventSetInterface set, HistoryState object, boolean initCall) -> {
      object.onSourceInfoChanged();
    });
  }

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();


  private static Call initCall = (Call<HistoryState>) (EventSetInterface set, HistoryState object, boolean initCall1) -> {
    HistoryState state = object;
    if(set.hasInitCall("LoadSettings.SOURCE")) {
      ThreadUtils.runOnMainThread(new $HistoryState_EventAccessor$1(state));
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
