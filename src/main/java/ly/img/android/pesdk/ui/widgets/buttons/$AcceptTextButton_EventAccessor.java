/*
 * Connects editor events to an AcceptTextButton by mapping event keys to Call objects that cast
 * the sender and invoke its handlers. The main-thread map holds four entries, filled in the static
 * block: one for the load-state event and three for the menu tool events. The synchrony and worker
 * maps stay empty. The init call runs at registration and posts a handler to the main thread for
 * each event group whose hasInitCall check passes. The three tool events do not call the button at
 * once; they go through setTimeOut with the shared onToolChanged callback.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused, ")
public class $AcceptTextButton_EventAccessor implements EventAccessorInterface {



    // -------------------------- CALL EVENT SETS --------------------------

    final static EventSetInterface.TimeOutCallback onToolChanged = (eventSet, sender1) -> ((AcceptTextButton) sender1).onToolChanged();


    // -------------------------- SYNCHRONY CALLS --------------------------

    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returned unchanged and left empty, so this button takes no synchronous calls.
        return synchronyCalls;
    }


    // -------------------------- MAIN THREAD CALLS --------------------------

    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    static {

        // Shows or hides the text button according to the LoadState taken from the event set when
        // the event fires.
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                ((AcceptTextButton) sender1).onImageBroken(eventSet.<LoadState>getStateModel(LoadState.class));
            }
        });

        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Passes 30 to setTimeOut, the same value as triggerDelay on
                // AcceptTextButton.onToolChanged, with the static callback as the target.
                eventSet.setTimeOut(30, (AcceptTextButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                eventSet.setTimeOut(30, (AcceptTextButton) sender1, onToolChanged);
            }
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object sender1, boolean isInitial) {
                // Leaving a tool uses the same callback as entering one, so onToolChanged is where
                // the text switches between confirm and save.
                eventSet.setTimeOut(30, (AcceptTextButton) sender1, onToolChanged);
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
            // The sender is cast once and made final so the anonymous runnables below can capture
            // it.
            final AcceptTextButton button = (AcceptTextButton) sender1;

            // Only replays the load-state handler when the event set reports an init call for this
            // key; otherwise the button keeps the visibility it already has.
            if (eventSet.hasInitCall("LoadState.SOURCE_INFO")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        button.onImageBroken(eventSet.<LoadState>getStateModel(LoadState.class));
                    }
                });
            }

            // Any one of the three tool events is enough, and the OR joins them so that only one
            // timeout is requested.
            if (eventSet.hasInitCall("UiStateMenu.ENTER_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_TOOL")
                    || eventSet.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // Runs inside the main-thread runnable, matching the map above, where the
                        // tool-event calls also sit among the main-thread calls.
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
