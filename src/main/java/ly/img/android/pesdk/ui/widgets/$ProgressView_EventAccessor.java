/*
 * Maps progress events to a ProgressView. Export start and finish, and also loading start and
 * finish, all call onExportStateChanged, while export progress calls onExportProgressChanged; each
 * receives the ProgressState model from the event set. Only the main-thread map holds handlers.
 * The init call folds the four start and finish keys into one state runnable and submits a
 * separate progress runnable when that key is flagged.
 */
package ly.img.android.pesdk.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ProgressView_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();

    static {
        mainThreadCalls.put("ProgressState.EXPORT_FINISH", (esi, object, sync) -> ((ProgressView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.EXPORT_PROGRESS", (esi, object, sync) -> ((ProgressView) object).onExportProgressChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.EXPORT_START", (esi, object, sync) -> ((ProgressView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        // Loading events reuse the export-state handler, so this mapping has no separate loading
        // callback for this view.
        mainThreadCalls.put("ProgressState.LOADING_FINISH", (esi, object, sync) -> ((ProgressView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

        mainThreadCalls.put("ProgressState.LOADING_START", (esi, object, sync) -> ((ProgressView) object).onExportStateChanged(
                esi.getStateModel(ProgressState.class))
        );

    }

    private static Call initCall = (esi, object, isInit) -> {
        ProgressView obj = (ProgressView) object;

        // Any one of the four start or finish keys is enough to submit a single state runnable, so
        // the state handler runs once even when several keys are flagged.
        if (esi.hasInitCall("ProgressState.EXPORT_START") || esi.hasInitCall("ProgressState.EXPORT_FINISH") ||
                esi.hasInitCall("ProgressState.LOADING_START") || esi.hasInitCall("ProgressState.LOADING_FINISH")) {
            ThreadUtils.runOnMainThread(new ProgressViewExportStateRunnable(obj, esi));
        }
        // Progress is checked on its own, so a flagged progress key gets its own runnable,
        // submitted after the state one.
        if (esi.hasInitCall("ProgressState.EXPORT_PROGRESS")) {
            ThreadUtils.runOnMainThread(new ProgressViewExportProgressRunnable(obj, esi));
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
