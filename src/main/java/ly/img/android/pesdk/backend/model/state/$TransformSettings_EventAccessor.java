/*
 * Routes LoadState.SOURCE_INFO to TransformSettings.onImageRectChanged with the current LoadState,
 * as the single main-thread entry; the synchrony and worker tables are left empty. The init call
 * replays the event when hasInitCall reports it, posting the runnable through runOnMainThread to
 * match the table the entry lives in.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformSettings_EventAccessor implements EventAccessorInterface {
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  static {
    mainThreadCalls.put("LoadState.SOURCE_INFO", (Call<TransformSettings>) (EventSetInterface set, TransformSettings object, boolean initCall) -> {
      object.onImageRectChanged(set.getStateModel(LoadState.class));
    });
  }

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();


  private static Call initCall = (Call<TransformSettings>) (EventSetInterface set, TransformSettings object, boolean initCall1) -> {
    TransformSettings settings = object;
    // Only this one event name is checked; other init-flagged events are ignored by this accessor.
    if(set.hasInitCall("LoadState.SOURCE_INFO")) {

      ThreadUtils.runOnMainThread(new $TransformSettings_EventAccessor$1(settings, set));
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
