/*
 * Routes editor events to an AcceptButton. Each string key names an event, and the Call stored
 * under that key casts the sender to AcceptButton and runs the matching handler. The event set
 * picks a Call from one of three maps, chosen by the thread the call must run on. Only the
 * main-thread map gets entries, and the static block fills it once. The init call replays the same
 * handlers on the main thread for each event whose hasInitCall check passes. All three menu events
 * go through the shared onToolChanged timeout callback instead of calling the button directly.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Holds no instance state: every map and callback is static, so every instance hands out the same
 * maps and the same init call.
 */
public class $AcceptButton_EventAccessor implements EventAccessorInterface {


    // -------------------------- CALL EVENT SETS --------------------------

    final static EventSetInterface.TimeOutCallback onToolChanged = (eventSet, sender1) -> ((AcceptButton) sender1).onToolChanged();


    // -------------------------- SYNCHRONY CALLS --------------------------

    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map as is; this class puts nothing into it, so lookups in it find no
        // calls for this button.
        return synchronyCalls;
    }


    // -------------------------- MAIN THREAD CALLS --------------------------

    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {

        // The key matches the @OnEvent value on AcceptButton.onImageBroken; the LoadState passed
        // on is read from the event set, not taken from an event payload.
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                ((AcceptButton) sender1).onImageBroken(eventSet.<LoadState>getStateModel(LoadState.class));
            }
        });

        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Schedules instead of calling: the delay of 30 matches triggerDelay = 30 on
                // AcceptButton.onToolChanged, and the shared static callback makes the actual
                // call.
                eventSet.setTimeOut(30, (AcceptButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Reverting a tool takes the same delayed path as entering one, so the button
                // refreshes the same way in both cases.
                eventSet.setTimeOut(30, (AcceptButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                eventSet.setTimeOut(30, (AcceptButton) sender1, onToolChanged);
            }
        });

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }


    // -------------------------- WORKER THREAD CALLS --------------------------

    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }


    // -------------------------- OTHER INTERFACE CALLS --------------------------

    private static Call initCall = new Call() {
        @Override
        public void call(EventSetInterface eventSet, final Object sender1, boolean isInitial) {
            // The cast is done once and captured as final, so both runnables below can use it.
            final AcceptButton button = (AcceptButton) sender1;

            if (eventSet.hasInitCall("LoadState.SOURCE_INFO")) {
                // Each passing check posts its own runnable, so the LoadState handler and the tool
                // handler run as separate main-thread tasks.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        button.onImageBroken(eventSet.<LoadState>getStateModel(LoadState.class));
                    }
                });
            }

            // The checks are joined with OR, so a single timeout is set even when all three menu
            // events report an init call.
            if (eventSet.hasInitCall("UiStateMenu.ENTER_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // Uses the same delay and callback as the per-event calls, so startup and
                        // later tool changes reach the button by one path.
                        eventSet.setTimeOut(30, button, onToolChanged);
                    }
                });
            }

        }
    };

    @Override
    public Call getInitCall() {
        return initCall;
    }

}
