/*
 * Routes two TransformSettings events to a TransformToolPanel, both through the main-thread table,
 * and leaves the synchronous and worker tables empty. At attach time the init call replays them by
 * posting the runnable classes $1 (updateUi) and $2 (onAspectChanged) to the main thread for each
 * event the event set flags.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Maps event names to the handlers of the panel, split by the thread they run on.
 * @see ly.img.android.pesdk.backend.model.EventSetInterface
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 * @see ly.img.android.pesdk.backend.model
 */
public class $TransformToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Empty, so getSynchronyCalls returns a map with no entries.
     */
    final static private TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();

    final static private TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();
    static {
    mainThreadCalls.put("TransformSettings.ASPECT", (esi, object, initCall) -> {
        ((TransformToolPanel) object).onAspectChanged();
    });
    // A horizontal flip maps to updateUi, the same method $1 runs at init.
    mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (esi, object, initCall) -> {
        ((TransformToolPanel) object).updateUi();
    });
    }

    final static private TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();

    /**
     * Posts the flip task before the aspect task, each only when its own event has an init call;
     * when neither is flagged, nothing is posted.
     */
    static private EventAccessorInterface.Call initCall = (esi, object, initCall) -> {
        TransformToolPanel clazz = (TransformToolPanel) object;
        if (esi.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
        ThreadUtils.runOnMainThread(new $TransformToolPanel_EventAccessor$1(clazz));
        }
        if (esi.hasInitCall("TransformSettings.ASPECT")) {
        ThreadUtils.runOnMainThread(new $TransformToolPanel_EventAccessor$2(clazz));
        }
    };

    @Override
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, EventAccessorInterface.Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override
    public EventAccessorInterface.Call getInitCall() {
        return initCall;
    }
}
