/*
 * Dispatches named editor events to a TextDesignOptionToolPanel through string-keyed tables and an
 * init call. Config and color changes, plus touch-end history saving, sit in the synchrony table
 * and either call the panel right away or set a timeout. History, layer, double-tap and tool-stack
 * events go in the main-thread table. The init call replays matching handlers for events with init
 * calls, running synchrony work directly and queueing the rest as main-thread tasks; the
 * worker-thread table is empty.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextDesignOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Fired by timeout; reads UiStateMenu at that time and passes it to saveHistoryOnTouchEnd.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (esi, target) ->
            ((TextDesignOptionToolPanel) target).saveHistoryOnTouchEnd(esi.getStateModel(UiStateMenu.class));
    /**
     * Package-visible for $TextDesignOptionToolPanel_EventAccessor$3, which schedules it from the
     * main thread.
     */
    static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (esi, target) ->
            ((TextDesignOptionToolPanel) target).changeQuickOptionVisibility(esi.getStateModel(UiStateMenu.class));

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    static {
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END",
                (esi, target, isInit) -> esi.setTimeOut(30, (TextDesignOptionToolPanel) target, saveHistoryOnTouchEnd));
        // COLOR and CONFIG both go to updateConfig, so the panel cannot tell which one fired.
        synchronyCalls.put("TextDesignLayerSettings.COLOR", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).updateConfig());
        synchronyCalls.put("TextDesignLayerSettings.CONFIG", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).updateConfig());
    }

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {
        // Double taps go straight to onDoubleTapped; unlike the history entries, nothing is read
        // from the event set.
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onDoubleTapped());
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(esi.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.REDO", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(esi.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.UNDO", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(esi.getStateModel(HistoryState.class)));
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onLayerOrderChange());
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (esi, target, isInit) -> ((TextDesignOptionToolPanel) target).onLayerOrderChange());
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (esi, target, isInit) -> {
            TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) target;
            // With isInit true this returns without scheduling; initCall covers that case through
            // its own queued task instead.
            if (isInit) {
                return;
            }
            esi.setTimeOut(30, panel, changeQuickOptionVisibility);
        });
    }

    /**
     * Left empty; getWorkerThreadCalls returns this empty map.
     */
    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Checks are independent; for example, init calls for CONFIG and UNDO run updateConfig at once
     * and queue one history task.
     */
    private static Call initCall = (esi, target, isInit) -> {
        TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) target;
        // Set directly from this thread, as the synchrony entry does.
        if (esi.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
            esi.setTimeOut(30, panel, saveHistoryOnTouchEnd);
        }
        if (esi.hasInitCall("TextDesignLayerSettings.CONFIG") || esi.hasInitCall("TextDesignLayerSettings.COLOR")) {
            // Called directly rather than queued, matching its place in the synchrony table.
            panel.updateConfig();
        }
        if (esi.hasInitCall("HistoryState.UNDO") || esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new $TextDesignOptionToolPanel_EventAccessor$1(panel, esi));
        }
        if (esi.hasInitCall("LayerListSettings.LAYER_LIST") || esi.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new $TextDesignOptionToolPanel_EventAccessor$2(panel));
        }
        // The queued task sets the timeout, since the main-thread entry skips itself when isInit
        // is true.
        if (esi.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new $TextDesignOptionToolPanel_EventAccessor$3(esi, panel));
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
