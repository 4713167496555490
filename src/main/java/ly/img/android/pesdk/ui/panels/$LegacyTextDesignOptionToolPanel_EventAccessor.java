/*
 * Routes state events to a LegacyTextDesignOptionToolPanel across two tables. The touch-end and
 * text-design config handlers sit in the synchrony table, while the double-tap, history,
 * layer-list and tool-stack handlers sit in the main-thread table. Touch-end and tool-stack
 * changes both defer their work through the caller's setTimeOut with a stored callback instead of
 * calling the panel directly. The init call follows the same split: synchrony keys run inline, and
 * the others are posted to the main thread through dedicated runnables.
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
public class $LegacyTextDesignOptionToolPanel_EventAccessor implements EventAccessorInterface {
  /**
   * Private to this class. When the timeout fires, it reads UiStateMenu from the caller and asks
   * the panel to save history.
   */
  private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd =
  (EventSetInterface caller, Object object) ->
  ((LegacyTextDesignOptionToolPanel) object).saveHistoryOnTouchEnd(caller.getStateModel(UiStateMenu.class));

  /**
   * Package-visible because LegacyTextDesignTimeOutRunnable schedules this same callback from the
   * init path.
   */
  static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility =
  (EventSetInterface caller, Object object) ->
  ((LegacyTextDesignOptionToolPanel) object).changeQuickOptionVisibility(caller.getStateModel(UiStateMenu.class));


  private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();

  static {
    synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (EventSetInterface caller, Object object, boolean synchron) -> {
      LegacyTextDesignOptionToolPanel o = (LegacyTextDesignOptionToolPanel) object;
      // Although the event is registered as synchronous, history saving is not run inside the
      // touch-end call; it is deferred through setTimeOut with the value 30.
      caller.setTimeOut(30, o, saveHistoryOnTouchEnd);

    });

    // setSelection takes no state model, so this lambda passes nothing from the caller.
    synchronyCalls.put("TextDesignLayerSettings.CONFIG", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((LegacyTextDesignOptionToolPanel) object).setSelection();

    });  }


  private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();

  static {
    mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (EventSetInterface caller, Object object, boolean synchron) -> {
      ((LegacyTextDesignOptionToolPanel) object).onDoubleTapped();

    });

    // All three history keys call the same handler with the current HistoryState, so the panel
    // cannot tell which of them fired.
    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (EventSetInterface caller, Object object, boolean synchron) ->
    ((LegacyTextDesignOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    mainThreadCalls.put("HistoryState.REDO", (EventSetInterface caller, Object object, boolean synchron) ->
    ((LegacyTextDesignOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    mainThreadCalls.put("HistoryState.UNDO", (EventSetInterface caller, Object object, boolean synchron) ->
    ((LegacyTextDesignOptionToolPanel) object).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    mainThreadCalls.put("LayerListSettings.LAYER_LIST", (EventSetInterface caller, Object object, boolean synchron) ->
    ((LegacyTextDesignOptionToolPanel) object).onLayerOrderChange());

    mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (EventSetInterface caller, Object object, boolean synchron) ->
    ((LegacyTextDesignOptionToolPanel) object).onLayerOrderChange());

    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (EventSetInterface caller, Object object, boolean synchron) -> {
      LegacyTextDesignOptionToolPanel o = (LegacyTextDesignOptionToolPanel) object;
      // A call delivered with synchron set schedules nothing.
      if (synchron) return;
      caller.setTimeOut(30, o, changeQuickOptionVisibility);

    });  }


  private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();


  private static EventAccessorInterface.Call initCall = (EventSetInterface caller, Object object, boolean synchron) -> {
    LegacyTextDesignOptionToolPanel o = (LegacyTextDesignOptionToolPanel) object;

    // The two synchrony keys are handled inline, on whatever thread runs the init call, which
    // matches their synchrony registration; the remaining keys are posted to the main thread.
    if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
      caller.setTimeOut(30, o, saveHistoryOnTouchEnd);
    }
    if (caller.hasInitCall("TextDesignLayerSettings.CONFIG")) {
      o.setSelection();

    }
    // The three history keys collapse into one runnable, so onHistoryChanged runs once at init
    // even when all three are reported.
    if (caller.hasInitCall("HistoryState.UNDO")
          || caller.hasInitCall("HistoryState.REDO")
          || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(new LegacyTextDesignHistoryRunnable(o, caller));
    }
    if (caller.hasInitCall("LayerListSettings.LAYER_LIST")
      || caller.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
      ThreadUtils.runOnMainThread(new LegacyTextDesignLayerOrderRunnable(o));
    }
    if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(new LegacyTextDesignTimeOutRunnable(caller, o));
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
