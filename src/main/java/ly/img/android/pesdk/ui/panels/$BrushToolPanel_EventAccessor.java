/*
 * Connects events to BrushToolPanel handlers. Layer list and selection changes call
 * onLayerOrderChange, history events refresh the history buttons and brush color changes update
 * the color item, all on the main thread. Layer touch end is handled synchronously: rather than
 * acting at once, it calls setTimeOut with 30, which later runs saveHistoryOnTouchEnd with the
 * UiStateMenu. The init call replays each main-thread group once through the numbered runnables
 * and the touch-end group through the same timeout.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $BrushToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Shared by the synchronous handler and the init call, so both schedule the same callback
     * object; the UiStateMenu is looked up when the callback fires, not when it is scheduled.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (caller, panel) -> ((BrushToolPanel) panel).saveHistoryOnTouchEnd(caller.getStateModel(UiStateMenu.class));

    /**
     * Holds just the touch-end handler, which schedules its timeout as soon as the event fires
     * instead of hopping threads.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Four independent checks, so several tasks may be queued in one init call, in the order layer
     * order, history buttons, touch-end timeout, then color item.
     */
    private static Call initCall = (caller, object, isInit) -> {
        BrushToolPanel panel = (BrushToolPanel) object;
        if (caller.hasInitCall("LayerListSettings.LAYER_LIST") || caller.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new $BrushToolPanel_EventAccessor$1(panel));
        }

        if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new $BrushToolPanel_EventAccessor$2(panel, caller));
        }

        if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
            // Uses the timeout directly instead of a runnable, matching the synchronous
            // LAYER_TOUCH_END handler, so the history save keeps its delay at init too.
            caller.setTimeOut(30, panel, saveHistoryOnTouchEnd);
        }

        if (caller.hasInitCall("BrushSettings.COLOR")) {
            ThreadUtils.runOnMainThread(new $BrushToolPanel_EventAccessor$3(panel));
        }

    };

    static {
        /**
         * Methods to handle "EditorShowState.LAYER_TOUCH_END" calls:
         */

        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (caller, panel, isInit) -> caller.setTimeOut(30, (BrushToolPanel) panel, saveHistoryOnTouchEnd));

        /**
         * Methods to handle "BrushSettings.COLOR" calls:
         */

        mainThreadCalls.put("BrushSettings.COLOR", (caller, panel, isInit) -> ((BrushToolPanel) panel).updateColorItem());

        /**
         * Methods to handle "HistoryState.HISTORY_CREATED" calls:
         */

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, panel, isInit) -> ((BrushToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.REDO" calls:
         */

        mainThreadCalls.put("HistoryState.REDO", (caller, panel, isInit) -> ((BrushToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.UNDO" calls:
         */

        mainThreadCalls.put("HistoryState.UNDO", (caller, panel, isInit) -> ((BrushToolPanel) panel).onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "LayerListSettings.LAYER_LIST" calls:
         */

        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (caller, panel, isInit) -> ((BrushToolPanel) panel).onLayerOrderChange());

		/**
         * Methods to handle "LayerListSettings.SELECTED_LAYER" calls:
         */

        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (caller, panel, isInit) -> ((BrushToolPanel) panel).onLayerOrderChange());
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
