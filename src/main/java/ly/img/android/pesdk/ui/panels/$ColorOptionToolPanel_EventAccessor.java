/*
 * Wires one event, the color pipette's COLOR, to ColorOptionToolPanel.setPipetteColor on the main
 * thread, while the synchronous and worker tables stay empty. The init call performs the same
 * update once through a posted runnable when that event is already pending for the caller.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ColorOptionToolPanel_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Checked here as well as in the main-thread table, because init runs the reaction through
     * ThreadUtils.runOnMainThread instead of the table's dispatch.
     */
    private static Call initCall = (caller, object, isInit) -> {
        ColorOptionToolPanel panel = (ColorOptionToolPanel) object;
        if (caller.hasInitCall("ColorPipetteState.COLOR")) {
            ThreadUtils.runOnMainThread(new $ColorOptionToolPanel_EventAccessor$1(panel));
        }

    };

    static {
        /**
         * Methods to handle "ColorPipetteState.COLOR" calls:
         */

        mainThreadCalls.put("ColorPipetteState.COLOR", (caller, panel, isInit) -> ((ColorOptionToolPanel) panel).setPipetteColor());
    }


    @Override()
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override()
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override()
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override()
    public Call getInitCall() {
        return initCall;
    }
}
