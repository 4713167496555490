/*
 * Routes named editor events to a StickerOptionToolPanel through string-keyed call tables and one
 * init call. Synchrony calls only schedule saveHistoryOnTouchEnd through the event set's timeout,
 * while main-thread calls invoke panel handlers directly. The worker-thread table stays empty. The
 * init call checks which events the event set reports init calls for and replays the matching
 * handlers, queueing most as main-thread tasks and scheduling the touch-end save directly. Every
 * call casts its target to StickerOptionToolPanel, so pairing this accessor with another type
 * throws ClassCastException.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $StickerOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Timeout callback shared by both synchrony entries and initCall; it reads UiStateMenu when it
     * fires and hands it to saveHistoryOnTouchEnd.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (esi, target) ->
            ((StickerOptionToolPanel) target).saveHistoryOnTouchEnd(esi.getStateModel(UiStateMenu.class));
    /**
     * Package-visible so $StickerOptionToolPanel_EventAccessor$5 can schedule it; reads
     * UiStateMenu at fire time.
     */
    static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (esi, target) ->
            ((StickerOptionToolPanel) target).changeQuickOptionVisibility(esi.getStateModel(UiStateMenu.class));

    /**
     * Both entries ignore isInit and schedule the same callback with timeout 30 rather than
     * calling the panel directly.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    static {
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END",
                (esi, target, isInit) -> esi.setTimeOut(30, (StickerOptionToolPanel) target, saveHistoryOnTouchEnd));
        synchronyCalls.put("LayerListSettings.RESELECTED_LAYER",
                (esi, target, isInit) -> esi.setTimeOut(30, (StickerOptionToolPanel) target, saveHistoryOnTouchEnd));
    }

    /**
     * Keys must match the strings checked in initCall, or an event would be handled live but not
     * replayed at init.
     */
    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onHistoryChanged(esi.getStateModel(HistoryState.class)));
        // UNDO and REDO refresh history first and the seek bar second, the same order initCall
        // queues its history and seek-bar tasks.
        mainThreadCalls.put("HistoryState.REDO", (esi, target, isInit) -> {
            StickerOptionToolPanel panel = (StickerOptionToolPanel) target;
            panel.onHistoryChanged(esi.getStateModel(HistoryState.class));
            panel.updateSeekBarView();
        });
        mainThreadCalls.put("HistoryState.UNDO", (esi, target, isInit) -> {
            StickerOptionToolPanel panel = (StickerOptionToolPanel) target;
            panel.onHistoryChanged(esi.getStateModel(HistoryState.class));
            panel.updateSeekBarView();
        });
        // Supported and unsupported share one handler, so either status change reaches the panel
        // the same way.
        mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onBackgroundRemovalStatusChanged());
        mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onBackgroundRemovalStatusChanged());
        mainThreadCalls.put("ImageStickerLayerSettings.CONFIG", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onConfigChange());
        mainThreadCalls.put("ImageStickerLayerSettings.REMOVE_BACKGROUND", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onBackgroundRemovalToggle());
        mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR", (esi, target, isInit) -> ((StickerOptionToolPanel) target).updateColor());
        mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR", (esi, target, isInit) -> ((StickerOptionToolPanel) target).updateColor());
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onLayerOrderChange());
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (esi, target, isInit) -> ((StickerOptionToolPanel) target).onLayerOrderChange());
        // The only main-thread entry that defers its work through a timeout instead of calling the
        // panel.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (esi, target, isInit) -> esi.setTimeOut(30, (StickerOptionToolPanel) target, changeQuickOptionVisibility));
    }

    /**
     * Never filled, so getWorkerThreadCalls returns an empty map.
     */
    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    /**
     * Each test below is independent, so one pass can queue several tasks, in the order written.
     */
    private static Call initCall = (esi, target, isInit) -> {
        StickerOptionToolPanel panel = (StickerOptionToolPanel) target;
        // Example: if only BG_REMOVAL_UNSUPPORTED has an init call, one background-removal task is
        // queued and every later check still runs.
        if (esi.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED") || esi.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED")) {
            ThreadUtils.runOnMainThread(new StickerOptionToolPanelBackgroundRemovalRunnable(panel));
        }
        if (esi.hasInitCall("ImageStickerLayerSettings.REMOVE_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$2(panel));
        }
        // HISTORY_CREATED alone queues just this task; UNDO or REDO also triggers the seek-bar
        // task further down.
        if (esi.hasInitCall("HistoryState.UNDO") || esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$3(panel, esi));
        }
        if (esi.hasInitCall("LayerListSettings.LAYER_LIST") || esi.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$4(panel));
        }
        if (esi.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$5(esi, panel));
        }
        if (esi.hasInitCall("HistoryState.REDO") || esi.hasInitCall("HistoryState.UNDO")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$6(panel));
        }
        if (esi.hasInitCall("ImageStickerLayerSettings.CONFIG")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$7(panel));
        }
        if (esi.hasInitCall("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR") || esi.hasInitCall("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR")) {
            ThreadUtils.runOnMainThread(new $StickerOptionToolPanel_EventAccessor$8(panel));
        }
        // Scheduled straight from this thread, not through a main-thread task, matching the
        // synchrony table.
        if (esi.hasInitCall("EditorShowState.LAYER_TOUCH_END") || esi.hasInitCall("LayerListSettings.RESELECTED_LAYER")) {
            esi.setTimeOut(30, panel, saveHistoryOnTouchEnd);
        }
    };

    /**
     * Returns the shared static map itself, so any change a caller makes affects every instance.
     */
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
