/*
 * Wires two events to a TextDesignGlLayer given as runOn. Horizontal flips come through the
 * synchrony map with the current TransformSettings. World transformation changes come through the
 * main-thread map with the current EditorShowState, and the worker map is empty. When reported,
 * the init call replays both: it posts the transformation handler to the main thread and calls
 * onFlipImage directly.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextDesignGlLayer_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // The handler passes the whole TransformSettings model fetched from the caller, not a
        // separate flip value.
        synchronyCalls.put("TransformSettings.HORIZONTAL_FLIP", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                TextDesignGlLayer layer = (TextDesignGlLayer) runOn;
                layer.onFlipImage(caller.getStateModel(TransformSettings.class));
            }
        });
        mainThreadCalls = new TreeMap<String, Call>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                TextDesignGlLayer layer = (TextDesignGlLayer) runOn;
                layer.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
            }
        });
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                final TextDesignGlLayer layer = (TextDesignGlLayer) runOn;
                // Posted rather than called, matching this event's entry in the main-thread map.
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            layer.onWorldTransformationChanged(caller.<EditorShowState>getStateModel(EditorShowState.class));
                        }
                    });
                }
                // Runs on the calling thread, like the synchrony handler for the same event.
                if (caller.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                    layer.onFlipImage(caller.<TransformSettings>getStateModel(TransformSettings.class));
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the shared static map.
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
