/*
 * Forwards tool-stack changes to a ToolContainer with the UiStateMenu model from the event set,
 * using the main-thread map only. The init call submits a runnable that makes the same call on the
 * main thread when the stack-change key is flagged.
 */
package ly.img.android.pesdk.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ToolContainer_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();

    static {
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (esi, object, sync) -> {
            ToolContainer obj = (ToolContainer) object;
            // Calls arriving with sync set are dropped here, so only non-sync dispatches reach
            // onToolStackChanged.
            if (sync) {
                return;
            }
            obj.onToolStackChanged(esi.getStateModel(UiStateMenu.class));
        });

    }

    private static Call initCall = (esi, object, isInit) -> {
        ToolContainer obj = (ToolContainer) object;

        if (esi.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            // The runnable has no sync check, so on the init path onToolStackChanged runs whatever
            // any sync flag would say.
            ThreadUtils.runOnMainThread(new ToolContainerStackChangedRunnable(obj, esi));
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
