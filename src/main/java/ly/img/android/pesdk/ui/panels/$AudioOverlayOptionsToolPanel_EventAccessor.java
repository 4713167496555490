/*
 * Routes events to AudioOverlayOptionsToolPanel. Undo, redo, history creation, mute changes and
 * video start or stop all call onMenuChanged with the current HistoryState on the main thread, so
 * those menu controls follow both edit history and playback. Overlay selection has two handlers: a
 * worker-thread call to onOverlayAudioChange and a main-thread visibility update, which tool stack
 * changes also trigger. The init call replays only the onMenuChanged group, and the visibility
 * handlers return early when isInit is set.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AudioOverlayOptionsToolPanel_EventAccessor implements EventAccessorInterface {

    /**
     * Stays empty: none of this panel's handlers run on the emitting thread.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Any one of the six listed pending events is enough; the OR chain posts a single runnable, so
     * onMenuChanged runs once per init call no matter how many of them match.
     */
    private static Call initCall = (caller, object, isInit) -> {
        AudioOverlayOptionsToolPanel panel = (AudioOverlayOptionsToolPanel) object;
        if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED") || caller.hasInitCall("TrimSettings.MUTE_STATE") || caller.hasInitCall("VideoState.VIDEO_START") || caller.hasInitCall("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new $AudioOverlayOptionsToolPanel_EventAccessor$1(panel, caller));
        }

    };

    static {
        /**
         * Methods to handle "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED" calls:
         */

        mainThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (caller, panel, isInit) -> {
			// Skipped during init, in line with the init call, which does not replay visibility
			// updates.
			if (isInit) return;
			((AudioOverlayOptionsToolPanel) panel).onUpdateVisibility(caller.getStateModel(UiStateMenu.class));
		});

        // The same event key also sits in the worker table, so one selection leads to two handler
        // calls on different threads, and this class sets no order between them.
        workerThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onOverlayAudioChange());

        /**
         * Methods to handle "HistoryState.HISTORY_CREATED" calls:
         */

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.REDO" calls:
         */

        mainThreadCalls.put("HistoryState.REDO", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "HistoryState.UNDO" calls:
         */

        mainThreadCalls.put("HistoryState.UNDO", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "TrimSettings.MUTE_STATE" calls:
         */

        mainThreadCalls.put("TrimSettings.MUTE_STATE", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "UiStateMenu.TOOL_STACK_CHANGED" calls:
         */

        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (caller, panel, isInit) -> {
			// Same init guard as the overlay-selected handler; tool stack changes only adjust
			// visibility outside init.
			if (isInit) return;
			((AudioOverlayOptionsToolPanel) panel).onUpdateVisibility(caller.getStateModel(UiStateMenu.class));
		});

        /**
         * Methods to handle "VideoState.VIDEO_START" calls:
         */

        mainThreadCalls.put("VideoState.VIDEO_START", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));

        /**
         * Methods to handle "VideoState.VIDEO_STOP" calls:
         */

        mainThreadCalls.put("VideoState.VIDEO_STOP", (caller, panel, isInit) -> ((AudioOverlayOptionsToolPanel) panel).onMenuChanged(caller.getStateModel(HistoryState.class)));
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
