/*
 * Routes history, trim and playback events to a VideoCompositionTrimToolPanel using only the
 * main-thread table. Menu-related events call onMenuChanged with the current HistoryState, and
 * time events call updateTimeViews. Unlike the composition panel's accessor, nothing here
 * schedules a history entry or reacts to tool-stack changes, and handlers ignore their init flag.
 * The init call replays both groups through the runnable classes $1 and $2.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Maps event names to the handlers of the panel, split by the thread they run on.
 * @see ly.img.android.pesdk.backend.model.EventSetInterface
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 * @see ly.img.android.pesdk.backend.model
 */
public class $VideoCompositionTrimToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Empty: no handler here schedules a time-out or a history entry.
     */
    final static private TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();

    final static private TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();
    static {
    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.REDO", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("HistoryState.UNDO", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    // Start and end time both map to updateTimeViews, as does the playback position below.
    mainThreadCalls.put("TrimSettings.END_TIME", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).updateTimeViews();
    });
    // Mute changes refresh the menu rather than the time views.
    mainThreadCalls.put("TrimSettings.MUTE_STATE", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("TrimSettings.START_TIME", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).updateTimeViews();
    });
    mainThreadCalls.put("VideoState.PRESENTATION_TIME", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).updateTimeViews();
    });
    mainThreadCalls.put("VideoState.VIDEO_START", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    mainThreadCalls.put("VideoState.VIDEO_STOP", (esi, object, initCall) -> {
        ((VideoCompositionTrimToolPanel) object).onMenuChanged(esi.getStateModel(HistoryState.class));
    });
    }

    /**
     * Left empty; getWorkerThreadCalls returns it unchanged.
     */
    final static private TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();

    /**
     * Posts at most two tasks: one $1 if any of the six menu-related events is flagged, and one $2
     * if any of the three time events is. For example, MUTE_STATE plus END_TIME yields one of
     * each, and no flagged event yields none.
     */
    static private EventAccessorInterface.Call initCall = (esi, object, initCall) -> {
        VideoCompositionTrimToolPanel clazz = (VideoCompositionTrimToolPanel) object;
        if (esi.hasInitCall("HistoryState.UNDO") || esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.HISTORY_CREATED") || esi.hasInitCall("TrimSettings.MUTE_STATE") || esi.hasInitCall("VideoState.VIDEO_START") || esi.hasInitCall("VideoState.VIDEO_STOP")) {
        ThreadUtils.runOnMainThread(new $VideoCompositionTrimToolPanel_EventAccessor$1(clazz, esi));
        }
        if (esi.hasInitCall("VideoState.PRESENTATION_TIME") || esi.hasInitCall("TrimSettings.START_TIME") || esi.hasInitCall("TrimSettings.END_TIME")) {
        ThreadUtils.runOnMainThread(new $VideoCompositionTrimToolPanel_EventAccessor$2(clazz));
        }
    };

    /**
     * Returns the static map itself, shared by every panel instance.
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
