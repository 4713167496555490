/*
 * Routes trim, composition, history, playback and menu events to a VideoCompositionToolPanel.
 * Changes to trim times, the video list or a video's start time reach the synchronous table, which
 * asks esi.setTimeOut with a value of 100 to run createHistoryEntry later. The main-thread table
 * refreshes time views or the menu for those and other events. Handlers take an isInitCall flag:
 * the history-scheduling handlers and the tool-stack handler return at once when it is true. The
 * init call itself only posts the two runnable classes $1 and $2.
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
public class $VideoCompositionToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Fired by the time-out: casts the object back to the panel and records a history entry.
     */
    final static private EventSetInterface.TimeOutCallback createHistoryEntry = (esi, object) -> {
        ((VideoCompositionToolPanel) object).createHistoryEntry();
    };

    final static private TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();
    static {
    // END_TIME sits in both tables: here it schedules a history entry, and the main-thread entry
    // refreshes the time views.
    synchronyCalls.put("TrimSettings.END_TIME", (esi, object, isInitCall) -> {
        VideoCompositionToolPanel panel = (VideoCompositionToolPanel) object;
        // Skipped on init, so attaching the panel alone schedules no history entry.
        if(isInitCall) {
            return;
        }
        esi.setTimeOut(100, panel, createHistoryEntry);
    });
    synchronyCalls.put("TrimSettings.START_TIME", (esi, object, isInitCall) -> {
        VideoCompositionToolPanel panel = (VideoCompositionToolPanel) object;
        if(isInitCall) {
            return;
        }
        esi.setTimeOut(100, panel, createHistoryEntry);
    });
    // Video list changes follow the same pattern as the trim times.
    synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (esi, object, isInitCall) -> {
        VideoCompositionToolPanel panel = (VideoCompositionToolPanel) object;
        if(isInitCall) {
            return;
        }
        esi.setTimeOut(100, panel, createHistoryEntry);
    });
    synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (esi, object, isInitCall) -> {
        VideoCompositionToolPanel panel = (VideoCompositionToolPanel) object;
        if(isInitCall) {
            return;
        }
        esi.setTimeOut(100, panel, createHistoryEntry);
    });
    }

    final static private TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();
    static {
    // History changes, mute toggles and video start or stop all call onMenuChanged with the
    // current HistoryState.
    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.REDO", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.UNDO", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("TrimSettings.END_TIME", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).updateTimeViews();
    });
    mainThreadCalls.put("TrimSettings.MUTE_STATE", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("TrimSettings.START_TIME", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).updateTimeViews();
    });
    // Passes UiStateMenu to onUpdateVisibility except on init; the init call has no branch for
    // this event either, so this handler never runs at attach time through either path.
    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (esi, object, isInitCall) -> {
        VideoCompositionToolPanel panel = (VideoCompositionToolPanel) object;
        if(isInitCall) {
            return;
        }
        panel.onUpdateVisibility(esi.getStateModel(UiStateMenu.class));
    });
    // Playback position changes call updateTimeViews, as the trim time events do.
    mainThreadCalls.put("VideoState.PRESENTATION_TIME", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).updateTimeViews();
    });
    mainThreadCalls.put("VideoState.VIDEO_START", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("VideoState.VIDEO_STOP", (esi, object, isInitCall) -> {
        ((VideoCompositionToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    }

    final static private TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();

    /**
     * Collapses nine possible events into at most two posts: any of the six menu-related events
     * posts one $1 (onMenuChanged), and any of the three time events posts one $2
     * (updateTimeViews). For example, with UNDO, VIDEO_STOP and START_TIME flagged, exactly two
     * runnables are posted, the menu task first.
     */
    static private EventAccessorInterface.Call initCall = (esi, object, initCall) -> {
        VideoCompositionToolPanel clazz = (VideoCompositionToolPanel) object;
        if (esi.hasInitCall("HistoryState.UNDO") || esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.HISTORY_CREATED") || esi.hasInitCall("TrimSettings.MUTE_STATE") || esi.hasInitCall("VideoState.VIDEO_START") || esi.hasInitCall("VideoState.VIDEO_STOP")) {
        ThreadUtils.runOnMainThread(new $VideoCompositionToolPanel_EventAccessor$1(clazz, esi));
        }
        if (esi.hasInitCall("VideoState.PRESENTATION_TIME") || esi.hasInitCall("TrimSettings.START_TIME") || esi.hasInitCall("TrimSettings.END_TIME")) {
        ThreadUtils.runOnMainThread(new $VideoCompositionToolPanel_EventAccessor$2(clazz));
        }
    };

    /**
     * Returns the static map shared by all panels, not a copy.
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
