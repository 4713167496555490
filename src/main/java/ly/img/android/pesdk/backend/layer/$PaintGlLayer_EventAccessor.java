/*
 * Connects editor and load events to a PaintGlLayer passed as runOn. Touch cancellation and source
 * info arrive through the synchrony map, and the world transformation arrives through the
 * main-thread map; the worker map is empty. The init call mirrors that split: it posts the
 * transformation handler through ThreadUtils.runOnMainThread and runs the other two directly on
 * the calling thread.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $PaintGlLayer_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // A canceled layer event reaches the layer through the same onTouchEnd method as a
        // finished touch.
        synchronyCalls.put("EditorShowState.CANCELED_LAYER_EVENT", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                PaintGlLayer layer = (PaintGlLayer) runOn;
                layer.onTouchEnd();
            }
        });
        synchronyCalls.put("LoadState.SOURCE_INFO", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                PaintGlLayer layer = (PaintGlLayer) runOn;
                layer.onSourceInfoEvent();
            }
        });
        mainThreadCalls = new TreeMap<String, Call>();
        // The EditorShowState model is fetched from the caller at dispatch time and passed to the
        // layer.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                PaintGlLayer layer = (PaintGlLayer) runOn;
                layer.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
            }
        });
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                // Declared final so that the anonymous runnable below can capture it.
                final PaintGlLayer layer = (PaintGlLayer) runOn;
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            // The state model is looked up when the runnable executes, not when it
                            // is posted.
                            layer.onWorldTransformationChanged(caller.<EditorShowState>getStateModel(EditorShowState.class));
                        }
                    });
                }
                // These two calls run directly. Whether they come before or after the posted
                // transformation depends on how ThreadUtils schedules the runnable.
                if (caller.hasInitCall("EditorShowState.CANCELED_LAYER_EVENT")) {
                    layer.onTouchEnd();
                }
                if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
                    layer.onSourceInfoEvent();
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map, which is shared by all instances.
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
