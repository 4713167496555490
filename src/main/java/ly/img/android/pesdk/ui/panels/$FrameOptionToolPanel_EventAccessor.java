/*
 * Routes named state events to a FrameOptionToolPanel. Each event key maps to a Call lambda that
 * casts the subscriber object to the panel and invokes the matching handler. Every registered key
 * sits in the main-thread table, and the synchrony and worker-thread tables stay empty. The init
 * call checks which keys the caller reports init calls for and posts one main-thread runnable per
 * matching group, so the panel can pick up current state when it subscribes. Tool-stack changes
 * are not handled at once: they are handed to the caller's setTimeOut together with
 * changeQuickOptionVisibility.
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
 * It contains an access to subscribed event methods
 */
public class $FrameOptionToolPanel_EventAccessor implements EventAccessorInterface {
  /**
   * This field is package-visible rather than private, so other code in the package can pass the
   * same callback to setTimeOut. When the callback runs, it reads the current UiStateMenu from the
   * caller and hands it to the panel.
   */
  static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility =
  (EventSetInterface caller, Object object) ->
  ((FrameOptionToolPanel) object).changeQuickOptionVisibility(caller.getStateModel(UiStateMenu.class));


  /**
   * Empty, so getSynchronyCalls returns an empty TreeMap and no event for this panel is delivered
   * synchronously.
   */
  private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();


  private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();

  static {
    mainThreadCalls.put("FrameSettings.FRAME_CONFIG", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((FrameOptionToolPanel) object).refresh();

    });

    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (EventSetInterface caller, Object object, boolean synchron) ->
    ((FrameOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    // Undo and redo also call updateSeekBarView after onHistoryChanged, a step that
    // HISTORY_CREATED does not take.
    mainThreadCalls.put("HistoryState.REDO", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((FrameOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class));
      ((FrameOptionToolPanel) object).updateSeekBarView();

    });

    mainThreadCalls.put("HistoryState.UNDO", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((FrameOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class));
      ((FrameOptionToolPanel) object).updateSeekBarView();

    });

    // Both layer-list keys lead to the same handler, so a change to the list and a change of
    // selection are treated alike.
    mainThreadCalls.put("LayerListSettings.LAYER_LIST", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((FrameOptionToolPanel) object).onLayerOrderChange();

    });

    mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((FrameOptionToolPanel) object).onLayerOrderChange();

    });

    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (EventSetInterface caller, Object object, boolean synchron) -> {
      FrameOptionToolPanel o = (FrameOptionToolPanel) object;
      // When the call arrives with synchron set, it does nothing; only the other delivery
      // schedules the quick-option update.
      if (synchron) return;
      // Instead of updating now, this passes 30 and the shared callback to setTimeOut, so
      // UiStateMenu is read only when the callback runs.
      caller.setTimeOut(30, o, changeQuickOptionVisibility);

    });  }


  private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();


  /**
   * The three history keys are folded into one check, and so are the two layer keys. A panel
   * subscribed to several keys of a group therefore gets one runnable per group, not one per key.
   * Every branch posts to the main thread, which is also where the regular handlers are
   * registered.
   */
  private static EventAccessorInterface.Call initCall = (EventSetInterface caller, Object object, boolean synchron) -> {
    FrameOptionToolPanel o = (FrameOptionToolPanel) object;

    if (caller.hasInitCall("HistoryState.UNDO")
          || caller.hasInitCall("HistoryState.REDO")
          || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(new $FrameOptionToolPanel_EventAccessor$1(o, caller));
    }
    if (caller.hasInitCall("LayerListSettings.LAYER_LIST")
      || caller.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
      ThreadUtils.runOnMainThread(new $FrameOptionToolPanel_EventAccessor$2(o));
    }
    if (caller.hasInitCall("FrameSettings.FRAME_CONFIG")) {
      ThreadUtils.runOnMainThread(new $FrameOptionToolPanel_EventAccessor$3(o));
    }
    if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(new $FrameOptionToolPanel_EventAccessor$4(caller, o));
    }

  };

  /**
   * Each getter returns the same static map that every panel instance shares, not a copy.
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
