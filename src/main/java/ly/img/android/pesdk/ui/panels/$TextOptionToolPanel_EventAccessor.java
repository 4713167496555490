/*
 * Routes named state events to a TextOptionToolPanel through static tables keyed by strings such
 * as "HistoryState.UNDO", with one table per thread kind and an init call that replays handlers
 * when a panel is attached. Touch-end and tool-stack events do not call the panel directly. They
 * pass the panel and a static TimeOutCallback to esi.setTimeOut with a value of 30, and the
 * callback later fetches UiStateMenu and calls the panel. History, layer-list and double-tap
 * events go straight to the panel from the main-thread table. All tables and callbacks are static,
 * so every panel instance shares them.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Maps event names to the handlers of the panel, split by the thread they run on.
 * @see ly.img.android.pesdk.backend.model.EventSetInterface
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 * @see ly.img.android.pesdk.backend.model
 */
public class $TextOptionToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Runs when the time-out set on touch end fires: it casts the object given to setTimeOut back
     * to the panel and passes it the UiStateMenu current at firing time, not at the moment the
     * touch ended.
     */
    final static private EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (esi, object) -> {
        TextOptionToolPanel clazz = (TextOptionToolPanel) object;
        UiStateMenu uiStateMenu = esi.getStateModel(UiStateMenu.class);
        clazz.saveHistoryOnTouchEnd(uiStateMenu);
    };
    final static EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (esi, object) -> {
        TextOptionToolPanel clazz = (TextOptionToolPanel) object;
        UiStateMenu uiStateMenu = esi.getStateModel(UiStateMenu.class);
        clazz.changeQuickOptionVisibility(uiStateMenu);
    };

    /**
     * Handlers in these tables receive the event set, the panel and an init flag; a second put
     * with the same key would replace the first handler.
     */
    final static private TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();
    static {
    synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (esi, object, initCall) -> {
        esi.setTimeOut(30, (TextOptionToolPanel) object, saveHistoryOnTouchEnd);
    });
    synchronyCalls.put("TextLayerSettings.CONFIG", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).updateUi();
    });
    }

    final static private TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();
    static {
    mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onDoubleTapped();
    });
    // Undo, redo and new history entries all lead to onHistoryChanged with the HistoryState
    // current when the handler runs.
    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onHistoryChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.REDO", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onHistoryChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.UNDO", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onHistoryChanged(esi.getStateModel(HistoryState.class));
    });
    // A changed layer list and a changed selection both reuse onLayerOrderChange.
    mainThreadCalls.put("LayerListSettings.LAYER_LIST", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onLayerOrderChange();
    });
    mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (esi, object, initCall) -> {
        ((TextOptionToolPanel) object).onLayerOrderChange();
    });
    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (esi, object, initCall) -> {
        esi.setTimeOut(30, (TextOptionToolPanel) object, changeQuickOptionVisibility);
    });
    }

    /**
     * Stays empty, so getWorkerThreadCalls hands back a map with no entries.
     */
    final static private TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();

    /**
     * Checks each event with esi.hasInitCall and runs the matching handler once per group: if UNDO
     * and REDO are both flagged, onHistoryChanged is posted a single time, not twice. Handlers
     * from the synchronous table run inline here, while those from the main-thread table are
     * wrapped in runOnMainThread.
     */
    static private EventAccessorInterface.Call initCall = (esi, object, initCall) -> {
        TextOptionToolPanel clazz = (TextOptionToolPanel) object;
        if (esi.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
            esi.setTimeOut(30, clazz, saveHistoryOnTouchEnd);
        }
        if (esi.hasInitCall("TextLayerSettings.CONFIG")) {
            clazz.updateUi();
        }
        if (esi.hasInitCall("HistoryState.UNDO") || esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.HISTORY_CREATED")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                clazz.onHistoryChanged(esi.getStateModel(HistoryState.class));
            }
        });
        }
        if (esi.hasInitCall("LayerListSettings.LAYER_LIST") || esi.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                clazz.onLayerOrderChange();
            }
        });
        }
        // Even scheduling the time-out is posted to the main thread, matching the table where the
        // live TOOL_STACK_CHANGED handler sits.
        if (esi.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                esi.setTimeOut(30, clazz, changeQuickOptionVisibility);
            }
        });
        }
    };

    /**
     * Returns the shared static map itself, so a caller that changed it would change routing for
     * every panel.
     */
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
