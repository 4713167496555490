/*
 * Routes editor events to SpriteDurationToolPanel by mapping event names to callbacks, which the
 * event system reads through the four getters. Changes to sprite times, trim times and the video
 * composition schedule onSettingsChangedEvents after a timeout of 100, while video start and stop
 * update the play state at once. History and playback events refresh the panel's menu on the main
 * thread with the current HistoryState. The maps and init call are static, built once in the
 * static block and shared by every accessor instance.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $SpriteDurationToolPanel_EventAccessor implements EventAccessorInterface {
/**
 * Shared callback run when a scheduled timeout fires; it casts the registered object back to the
 * panel.
 */
private static final  EventSetInterface.TimeOutCallback onSettingsChangedEvents = (esi, object) -> {
SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onSettingsChangedEvents();
};

/**
 * Keyed by exact event name; the worker map is created but stays empty.
 */
private static TreeMap synchronyCalls;
private static TreeMap mainThreadCalls;
private static TreeMap workerThreadCalls;
private static Call initCall;
public Map getSynchronyCalls() {
return synchronyCalls;
}

public Map getMainThreadCalls() {
return mainThreadCalls;
}

public Map getWorkerThreadCalls() {
return workerThreadCalls;
}

public Call getInitCall() {
return initCall;
}

static {
synchronyCalls = new TreeMap();
// Returns early during initial registration so a new panel schedules no settings refresh;
// otherwise it schedules the shared callback with the panel as target, as do the five settings
// entries below.
synchronyCalls.put("SpriteLayer.END_TIME", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});

synchronyCalls.put("SpriteLayer.START_TIME", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});
synchronyCalls.put("TrimSettings.END_TIME", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});

synchronyCalls.put("TrimSettings.START_TIME", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});
synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});

synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

 if (isInit) {
 return;
}

   esi.setTimeOut(100, panel ,onSettingsChangedEvents);
});

// Unlike the settings entries, this ignores isInit. VIDEO_START and VIDEO_STOP also appear in the
// main-thread map, so each such event updates the play state here and the menu there.
synchronyCalls.put("VideoState.VIDEO_START", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onPlayStateChanged();
});

synchronyCalls.put("VideoState.VIDEO_STOP", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onPlayStateChanged();
});

/*
 * MAIN Thread calls
 */
mainThreadCalls = new TreeMap();
// Each main-thread entry passes the current HistoryState so the panel can refresh its menu; isInit
// is ignored.
mainThreadCalls.put("HistoryState.HISTORY_CREATED", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onMenuChanged(esi.getStateModel(HistoryState.class));
});

mainThreadCalls.put("HistoryState.REDO", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onMenuChanged(esi.getStateModel(HistoryState.class));
});

mainThreadCalls.put("HistoryState.UNDO", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onMenuChanged(esi.getStateModel(HistoryState.class));
});
mainThreadCalls.put("VideoState.VIDEO_START", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onMenuChanged(esi.getStateModel(HistoryState.class));
});

mainThreadCalls.put("VideoState.VIDEO_STOP", (Call) (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;
panel.onMenuChanged(esi.getStateModel(HistoryState.class));
});

/*
 *  WORKER Thread calls
 */
workerThreadCalls = new TreeMap();
/*
 * INIT Call
 */
initCall = (esi, object, isInit) -> {
    SpriteDurationToolPanel panel = (SpriteDurationToolPanel) object;

// Runs the play-state update when either video event is among the event set's init calls.
if(esi.hasInitCall("VideoState.VIDEO_START") || esi.hasInitCall("VideoState.VIDEO_STOP")) {
panel.onPlayStateChanged();
}

// Any of these five events leads to a single menu refresh, not one per event.
if(esi.hasInitCall("HistoryState.UNDO") ||
esi.hasInitCall("HistoryState.REDO") ||
esi.hasInitCall("HistoryState.HISTORY_CREATED") ||
esi.hasInitCall("VideoState.VIDEO_START") || esi.hasInitCall("VideoState.VIDEO_STOP")){

// Posted to the main thread, matching the main-thread map entries, through a runnable that carries
// the panel and event set.
ThreadUtils.runOnMainThread(new $SpriteDurationToolPanel_EventAccessor$1(panel, esi));
}

};
}



}
