/*
 * Maps the three menu tool events to a CancelTextButton. Each main-thread Call casts the sender
 * and schedules the shared onToolChanged callback through setTimeOut with a delay of 30. Unlike
 * the accept buttons, it has no load-state key, so only tool changes affect it. The synchrony and
 * worker maps are returned empty. At registration the init call checks the same three keys with
 * hasInitCall and, if any is present, posts one timeout request to the main thread.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused, ")
public class $CancelTextButton_EventAccessor implements EventAccessorInterface {



    // -------------------------- CALL EVENT SETS --------------------------

    final static EventSetInterface.TimeOutCallback onToolChanged = (eventSet, sender1) -> ((CancelTextButton) sender1).onToolChanged();


    // -------------------------- SYNCHRONY CALLS --------------------------

    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Empty map; no event reaches this button synchronously.
        return synchronyCalls;
    }


    // -------------------------- MAIN THREAD CALLS --------------------------

    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {

        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Passes the button and the static callback to setTimeOut with a delay of 30, so
                // the refresh does not happen inline.
                eventSet.setTimeOut(30, (CancelTextButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Reverting a tool triggers the same deferred refresh as entering one.
                eventSet.setTimeOut(30, (CancelTextButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                eventSet.setTimeOut(30, (CancelTextButton) sender1, onToolChanged);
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
        // Returned empty, so this button gets no worker-thread calls.
        return workerThreadCalls;
    }


    // -------------------------- OTHER INTERFACE CALLS --------------------------

    private static Call initCall = new Call() {
        @Override
        public void call(EventSetInterface eventSet, final Object sender1, boolean isInitial) {
            // The final local lets the anonymous runnable below use the cast button.
            final CancelTextButton button = (CancelTextButton) sender1;

            // One match among the three keys is enough, and a single timeout is set however many
            // match.
            if (eventSet.hasInitCall("UiStateMenu.ENTER_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread through ThreadUtils, the same thread as the
                        // per-event calls in the main-thread map.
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
