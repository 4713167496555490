/*
 * Wires the EditorShowState.IMAGE_RECT event to LayerListSettings.setImageRect, passing the
 * EditorShowState fetched from the event set; only the main-thread table has an entry. The init
 * call replays that event when hasInitCall reports it, wrapping the call in the runnable and
 * posting it with runOnMainThread.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $LayerListSettings_EventAccessor implements EventAccessorInterface {
  /**
   * The synchrony and worker tables are empty maps, so a reader of them finds no entries rather
   * than null.
   */
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  static {
    // Keys are plain event-name strings; a second put with the same key would replace this
    // handler.
    mainThreadCalls.put("EditorShowState.IMAGE_RECT", (Call<LayerListSettings>) (EventSetInterface set, LayerListSettings object, boolean initCall) -> {
      object.setImageRect(set.getStateModel(EditorShowState.class));
    });
  }

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();


  private static Call initCall = (Call<LayerListSettings>) (EventSetInterface set, LayerListSettings object, boolean initCall1) -> {
    LayerListSettings settings = object;
    if(set.hasInitCall("EditorShowState.IMAGE_RECT")) {
      ThreadUtils.runOnMainThread(new $LayerListSettings_EventAccessor$1(settings, set));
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
