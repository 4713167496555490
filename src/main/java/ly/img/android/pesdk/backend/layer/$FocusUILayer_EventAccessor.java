/*
 * Binds event names to handler methods of a FocusUILayer that is passed in as the untyped runOn
 * target. Handlers sit in three static maps keyed by event name: one for synchrony calls, one for
 * main-thread calls, and one for worker-thread calls that stays empty. A single init call replays
 * the handlers for whichever names the caller reports through hasInitCall. In that init call,
 * events found in the main-thread map are handed to ThreadUtils.runOnMainThread, while the
 * synchrony event is called directly on the calling thread.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $FocusUILayer_EventAccessor implements EventAccessorInterface {

    /**
     * Keyed by event name. A TreeMap keeps its keys sorted, so iterating the map gives
     * alphabetical order, not the order of the put calls.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    /**
     * Assigned once, in the static block below.
     */
    private static Call initCall;

    static {
        synchronyCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                // runOn must be a FocusUILayer; any other object throws ClassCastException here.
                FocusUILayer layer = (FocusUILayer) runOn;
                layer.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
            }
        });
        mainThreadCalls = new TreeMap<String, Call>();
        // GRADIENT_RADIUS and POSITION both route to onFocusAdjust, so either kind of change
        // reaches the same layer method.
        mainThreadCalls.put("FocusSettings.GRADIENT_RADIUS", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FocusUILayer layer = (FocusUILayer) runOn;
                layer.onFocusAdjust();
            }
        });
        mainThreadCalls.put("FocusSettings.INTENSITY", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FocusUILayer layer = (FocusUILayer) runOn;
                layer.onFocusIntensityChanged();
            }
        });
        mainThreadCalls.put("FocusSettings.MODE", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FocusUILayer layer = (FocusUILayer) runOn;
                layer.onFocusModeChanged();
            }
        });
        mainThreadCalls.put("FocusSettings.POSITION", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FocusUILayer layer = (FocusUILayer) runOn;
                layer.onFocusAdjust();
            }
        });
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                final FocusUILayer layer = (FocusUILayer) runOn;
                // Called directly on the current thread, matching this event's entry in the
                // synchrony map.
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    layer.onTransformationUpdated(caller.<EditorShowState>getStateModel(EditorShowState.class));
                }
                if (caller.hasInitCall("FocusSettings.MODE")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            layer.onFocusModeChanged();
                        }
                    });
                }
                // The two names are joined by OR so that onFocusAdjust is queued once, not twice.
                // If the caller reports both GRADIENT_RADIUS and POSITION, a single runnable is
                // posted.
                if (caller.hasInitCall("FocusSettings.GRADIENT_RADIUS") || caller.hasInitCall("FocusSettings.POSITION")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            layer.onFocusAdjust();
                        }
                    });
                }
                if (caller.hasInitCall("FocusSettings.INTENSITY")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            layer.onFocusIntensityChanged();
                        }
                    });
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself, not a copy, so every accessor instance shares it.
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
