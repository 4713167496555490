/*
 * Routes progress-state events to an EditorRootView by string key: export start and finish both
 * call onExportStateChanged, and loading start and finish both call onLoadingDataStateChanged,
 * each with the ProgressState model read from the event set. Every handler sits in the main-thread
 * map, and the synchronous and worker-thread maps get no entries here. The init call replays the
 * current state on the main thread for whichever key groups the event set flags.
 */
package ly.img.android.pesdk.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorRootView_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();

    static {
        // START and FINISH share one handler, which gets no event name and only the ProgressState
        // model.
        mainThreadCalls.put("ProgressState.EXPORT_FINISH", (esi, object, sync) -> ((EditorRootView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.EXPORT_START", (esi, object, sync) -> ((EditorRootView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.LOADING_FINISH", (esi, object, sync) -> ((EditorRootView) object).onLoadingDataStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.LOADING_START", (esi, object, sync) -> ((EditorRootView) object).onLoadingDataStateChanged(
                esi.getStateModel(ProgressState.class))
        );

    }

    private static Call initCall = (esi, object, isInit) -> {
        EditorRootView obj = (EditorRootView) object;

        // One runnable serves both keys of a group, so if START and FINISH are both flagged the
        // view is still updated once, not twice.
        if (esi.hasInitCall("ProgressState.EXPORT_START") || esi.hasInitCall("ProgressState.EXPORT_FINISH")) {
            ThreadUtils.runOnMainThread(new EditorRootViewExportStateRunnable(obj, esi));
        }
        if (esi.hasInitCall("ProgressState.LOADING_START") || esi.hasInitCall("ProgressState.LOADING_FINISH")) {
            ThreadUtils.runOnMainThread(new EditorRootViewLoadingStateRunnable(obj, esi));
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
