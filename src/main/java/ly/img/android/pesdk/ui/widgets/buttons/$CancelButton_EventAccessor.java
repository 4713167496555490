/*
 * Dispatches menu tool events to a CancelButton. Each of the three tool keys maps to a main-thread
 * Call that casts the sender and hands it to setTimeOut with a delay of 30 and the shared
 * onToolChanged callback. There is no load-state entry, so this button does not react to a broken
 * source. The synchrony and worker maps stay empty. The init call checks hasInitCall for the same
 * three keys and, if any is present, sets the same timeout from a main-thread runnable.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused, ")
public class $CancelButton_EventAccessor implements EventAccessorInterface {



    // -------------------------- CALL EVENT SETS --------------------------

    final static EventSetInterface.TimeOutCallback onToolChanged = (eventSet, sender1) -> ((CancelButton) sender1).onToolChanged();


    // -------------------------- SYNCHRONY CALLS --------------------------

    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns an empty map; the class never adds synchronous calls.
        return synchronyCalls;
    }


    // -------------------------- MAIN THREAD CALLS --------------------------

    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {

        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Defers the refresh through setTimeOut with a delay of 30 instead of calling
                // CancelButton.onToolChanged directly.
                eventSet.setTimeOut(30, (CancelButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                eventSet.setTimeOut(30, (CancelButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // All three tool events end in the same callback, so entering, leaving and
                // reverting a tool refresh the button the same way.
                eventSet.setTimeOut(30, (CancelButton) sender1, onToolChanged);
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
        // Left empty, so nothing for this button runs on a worker thread.
        return workerThreadCalls;
    }


    // -------------------------- OTHER INTERFACE CALLS --------------------------

    private static Call initCall = new Call() {
        @Override
        public void call(EventSetInterface eventSet, final Object sender1, boolean isInitial) {
            // Cast once into a final local so the runnable can capture it.
            final CancelButton button = (CancelButton) sender1;

            // Uses OR, so one timeout is requested no matter how many of the three keys report an
            // init call.
            if (eventSet.hasInitCall("UiStateMenu.ENTER_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // Same delay and callback as the per-event calls, so the initial state and
                        // later changes take one path.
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
