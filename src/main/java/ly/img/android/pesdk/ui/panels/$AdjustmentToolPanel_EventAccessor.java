/*
 * Maps event names to handler lambdas for AdjustmentToolPanel, split into synchronous, main-thread
 * and worker-thread tables that the event system reads through the four getters. Only the
 * main-thread table is filled: undo, redo and history creation refresh the history buttons, and a
 * reverted color adjustment state updates the seek bar. The init call replays those same reactions
 * once when the event set reports matching events at init, posting each through
 * ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AdjustmentToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Stays empty, yet the getter still returns it, so callers get an empty map rather than null.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Wraps each reaction in a main-thread runnable; the three history checks share one runnable,
     * so the buttons refresh at most once per init call even when all three events are pending.
     */
    private static Call initCall = (caller, object, isInit) -> {
        AdjustmentToolPanel panel = (AdjustmentToolPanel) object;
        if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new $AdjustmentToolPanel_EventAccessor$1(panel, caller));
        }

        if (caller.hasInitCall("ColorAdjustmentSettings.STATE_REVERTED")) {
            ThreadUtils.runOnMainThread(new $AdjustmentToolPanel_EventAccessor$2(panel));
        }

    };

    static {
        /**
         * Methods to handle "ColorAdjustmentSettings.STATE_REVERTED" calls:
         */

        mainThreadCalls.put("ColorAdjustmentSettings.STATE_REVERTED", (caller, panel, isInit) -> ((AdjustmentToolPanel) panel).updateSeekBar());

        /**
         * Methods to handle "HistoryState.HISTORY_CREATED" calls:
         */

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, panel, isInit) -> ((AdjustmentToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.REDO" calls:
         */

        mainThreadCalls.put("HistoryState.REDO", (caller, panel, isInit) -> ((AdjustmentToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.UNDO" calls:
         */

        mainThreadCalls.put("HistoryState.UNDO", (caller, panel, isInit) -> ((AdjustmentToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));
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
