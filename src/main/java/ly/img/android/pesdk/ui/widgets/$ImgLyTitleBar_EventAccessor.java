/*
 * Maps menu events to an ImgLyTitleBar: entering a tool calls onMenuStateEnter, and leaving a
 * tool, with or without revert, calls onMenuStateLeave. Only the main-thread map is filled, and no
 * handler reads a state model. The init call submits the matching runnables to the main thread for
 * the flagged events.
 */
package ly.img.android.pesdk.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ImgLyTitleBar_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();

    static {
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (esi, object, sync) -> ((ImgLyTitleBar) object).onMenuStateEnter());

        // Leaving with revert and plain leaving share one handler, so this call does not tell the
        // title bar which of the two happened.
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (esi, object, sync) -> ((ImgLyTitleBar) object).onMenuStateLeave());

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (esi, object, sync) -> ((ImgLyTitleBar) object).onMenuStateLeave());

    }

    private static Call initCall = (esi, object, isInit) -> {
        ImgLyTitleBar obj = (ImgLyTitleBar) object;

        // When both enter and leave are flagged, the enter runnable is submitted before the leave
        // runnable.
        if (esi.hasInitCall("UiStateMenu.ENTER_TOOL")) {
            ThreadUtils.runOnMainThread(new ImgLyTitleBarMenuEnterRunnable(obj));
        }
        if (esi.hasInitCall("UiStateMenu.LEAVE_TOOL") || esi.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
            ThreadUtils.runOnMainThread(new ImgLyTitleBarMenuLeaveRunnable(obj));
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
