/*
 * Routes the TransformSettings.ASPECT event, the only key handled here, to a FrameToolPanel. The
 * handler sits in the main-thread table and reads the current TransformSettings from the caller.
 * When the caller reports an init call for that key, the init call replays the same handler by
 * posting a FrameToolPanelAspectRunnable to the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * It contains an access to subscribed event methods
 */
public class $FrameToolPanel_EventAccessor implements EventAccessorInterface {


  /**
   * Left empty, like workerThreadCalls, so no event for this panel is delivered outside the
   * main-thread table.
   */
  private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();


  private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();

  static {
    mainThreadCalls.put("TransformSettings.ASPECT", (EventSetInterface caller, Object object, boolean synchron) ->
    ((FrameToolPanel) object).onAspectChange(caller.getStateModel(TransformSettings.class)));  }


  private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();


  private static EventAccessorInterface.Call initCall = (EventSetInterface caller, Object object, boolean synchron) -> {
    FrameToolPanel o = (FrameToolPanel) object;

    if (caller.hasInitCall("TransformSettings.ASPECT")) {
      ThreadUtils.runOnMainThread(new FrameToolPanelAspectRunnable(o, caller));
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
