/*
 * Routes state events to a MenuToolPanel, all of them through the main-thread table. Most keys end
 * in onMenuChanged, whatever changed: history, trim mute state, video start and stop, and
 * background removal settings. Background removal support and lack of support each have their own
 * handler. Tool-stack changes are deferred through the caller's setTimeOut. The init call posts
 * one main-thread runnable per handler group for the keys the caller reports.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * It contains an access to subscribed event methods
 */
public class $MenuToolPanel_EventAccessor implements EventAccessorInterface {
  /**
   * Package-visible so MenuToolPanelTimeOutRunnable can schedule this same callback; UiStateMenu
   * is read only when the callback runs.
   */
  static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility =
  (EventSetInterface caller, Object object) ->
  ((MenuToolPanel) object).changeQuickOptionVisibility(caller.getStateModel(UiStateMenu.class));


  private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<>();


  private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<>();

  static {
    mainThreadCalls.put("BackgroundRemovalSettings.REMOVE_BACKGROUND", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    // Support and lack of support are separate keys with separate handlers, not one flag passed to
    // a single handler.
    mainThreadCalls.put("BackgroundRemovalState.IS_SUPPORTED", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onBackgroundRemovalAvailable());

    mainThreadCalls.put("BackgroundRemovalState.IS_UNSUPPORTED", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onBackgroundRemovalUnavailable());

    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    mainThreadCalls.put("HistoryState.REDO", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    mainThreadCalls.put("HistoryState.UNDO", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    mainThreadCalls.put("TrimSettings.MUTE_STATE", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (EventSetInterface caller, Object object, boolean synchron) -> {
      MenuToolPanel o = (MenuToolPanel) object;
      // Dropped when delivered with synchron set; only the other delivery schedules the
      // quick-option update through setTimeOut with 30.
      if (synchron) return;
      caller.setTimeOut(30, o, changeQuickOptionVisibility);

    });

    mainThreadCalls.put("VideoState.VIDEO_START", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());

    mainThreadCalls.put("VideoState.VIDEO_STOP", (EventSetInterface caller, Object object, boolean synchron) ->
    ((MenuToolPanel) object).onMenuChanged());  }


  private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<>();


  private static EventAccessorInterface.Call initCall = (EventSetInterface caller, Object object, boolean synchron) -> {
    MenuToolPanel o = (MenuToolPanel) object;

    // The two background removal keys are checked independently. If the caller reports both, two
    // runnables are posted, the available one first and then the unavailable one.
    if (caller.hasInitCall("BackgroundRemovalState.IS_SUPPORTED")) {
      ThreadUtils.runOnMainThread(new MenuToolPanelBackgroundAvailableRunnable(o));
    }
    if (caller.hasInitCall("BackgroundRemovalState.IS_UNSUPPORTED")) {
      ThreadUtils.runOnMainThread(new MenuToolPanelBackgroundUnavailableRunnable(o));
    }
    if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(new MenuToolPanelTimeOutRunnable(caller, o));
    }
    // Seven keys lead to onMenuChanged, and folding them into one condition posts a single
    // MenuToolPanelMenuChangedRunnable. For example, if the caller reports both UNDO and
    // VIDEO_START, the condition is true once and only one runnable is posted, so the menu
    // refreshes once at init.
    if (caller.hasInitCall("HistoryState.UNDO")
          || caller.hasInitCall("HistoryState.REDO")
          || caller.hasInitCall("HistoryState.HISTORY_CREATED")
          || caller.hasInitCall("TrimSettings.MUTE_STATE")
          || caller.hasInitCall("VideoState.VIDEO_START")
          || caller.hasInitCall("VideoState.VIDEO_STOP")
          || caller.hasInitCall("BackgroundRemovalSettings.REMOVE_BACKGROUND")) {
      ThreadUtils.runOnMainThread(new MenuToolPanelMenuChangedRunnable(o));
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
