/*
 * Maps event names to handlers on an EditorShowState in three tables, split by the getter that
 * hands them out: synchrony, main-thread and worker-thread. Rotation and flip events refresh
 * rotation handling. Size and source-info events recompute the image rect from LoadState. A revert
 * schedules a crop invalidation through the event set's timeout. The init call replays the same
 * reactions for whichever event names the event set reports through hasInitCall.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorShowState_EventAccessor implements EventAccessorInterface {
  /**
   * Shared callback given to setTimeOut. It only calls invalidateCrop on the object the timeout
   * was set for, so the revert entry and initCall reuse this one instance.
   */
  private static final EventSetInterface.TimeOutCallback invalidateCrop = (EventSetInterface.TimeOutCallback<EditorShowState>) (EventSetInterface setInterface, EditorShowState object) -> object
      .invalidateCrop();

  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();

  static {
    // A revert does not invalidate the crop at once; it hands the state and invalidateCrop to
    // setTimeOut with a value of 30.
    synchronyCalls.put("TransformSettings.STATE_REVERTED", (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall) -> {
      set.setTimeOut(30, object, invalidateCrop);
    });
  }

  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  static {
    mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall) -> {
      object.onImageRotationChanged(set.getStateModel(TransformSettings.class));
    });
    mainThreadCalls.put("TransformSettings.ROTATION", (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall) -> {
      object.onImageRotationChanged(set.getStateModel(TransformSettings.class));
    });
  }

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();

  static {
    workerThreadCalls.put("EditorShowState.CHANGE_SIZE", (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall) -> {
      object.invalidateImageRect(set.getStateModel(LoadState.class));
    });
    workerThreadCalls.put("LoadState.SOURCE_INFO", (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall) -> {
      object.invalidateImageRect(set.getStateModel(LoadState.class));
    });
  }


  private static Call initCall = (Call<EditorShowState>) (EventSetInterface set, EditorShowState object, boolean initCall1) -> {
    EditorShowState state = object;
    // The two keys are joined with OR, so if both rotation and flip are flagged, the runnable is
    // posted once, not twice.
    if(
        (set.hasInitCall("TransformSettings.ROTATION"))
            ||
            (set.hasInitCall("TransformSettings.HORIZONTAL_FLIP"))
        ) {

      ThreadUtils.runOnMainThread(new $EditorShowState_EventAccessor$1(state, set));

    }

    // The image-rect update runs here on the calling thread, matching its worker-table entries,
    // while the rotation update above is posted to the main thread.
    if(
        (set.hasInitCall("EditorShowState.CHANGE_SIZE"))
            ||
            (set.hasInitCall("LoadState.SOURCE_INFO"))
        ) {

      state.invalidateImageRect(set.getStateModel(LoadState.class));

    }

    if(set.hasInitCall("TransformSettings.STATE_REVERTED")) {
      set.setTimeOut(30, state, invalidateCrop);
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
