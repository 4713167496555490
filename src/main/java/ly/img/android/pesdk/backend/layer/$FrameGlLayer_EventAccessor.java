/*
 * Routes frame and transform events to a FrameGlLayer given as runOn. Every handler lives in the
 * synchrony map, and the main-thread and worker-thread maps are built empty. Each event ends in
 * one or both of two layer methods, onLayerDirty and onSettingsChangeEvent. The init call reduces
 * the reported events to at most one call of each method, so a layer with many pending events is
 * notified at most twice.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $FrameGlLayer_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    /**
     * Assigned once, in the static block.
     */
    private static Call initCall;

    static {
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onSettingsChangeEvent();
            }
        });
        // Frame config and frame scale share onSettingsChangeEvent with export completion. Frame
        // opacity only marks the layer dirty.
        synchronyCalls.put("FrameSettings.FRAME_CONFIG", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onSettingsChangeEvent();
            }
        });
        synchronyCalls.put("FrameSettings.FRAME_OPACITY", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onLayerDirty();
            }
        });
        synchronyCalls.put("FrameSettings.FRAME_SCALE", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onSettingsChangeEvent();
            }
        });
        synchronyCalls.put("TransformSettings.ASPECT", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onLayerDirty();
            }
        });
        // This is the only event wired to both methods. onLayerDirty runs before
        // onSettingsChangeEvent, the same order the init call uses.
        synchronyCalls.put("TransformSettings.CROP_RECT", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onLayerDirty();
                layer.onSettingsChangeEvent();
            }
        });
        synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                FrameGlLayer layer = (FrameGlLayer) runOn;
                layer.onLayerDirty();
            }
        });
        // Left empty, because no frame event is dispatched through the main-thread or
        // worker-thread map.
        mainThreadCalls = new TreeMap<String, Call>();
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                final FrameGlLayer layer = (FrameGlLayer) runOn;
                // This first group covers every event whose handler calls onLayerDirty. For
                // example, a caller that reports only FRAME_OPACITY gets onLayerDirty and no
                // settings-change call.
                if (caller.hasInitCall("TransformSettings.ASPECT")
                        || caller.hasInitCall("TransformSettings.CROP_RECT")
                        || caller.hasInitCall("TransformSettings.CROP_RECT_TRANSLATE")
                        || caller.hasInitCall("FrameSettings.FRAME_OPACITY")) {
                    layer.onLayerDirty();
                }
                // This second group covers every event whose handler calls onSettingsChangeEvent.
                // CROP_RECT appears in both groups, so reporting it alone triggers both methods,
                // matching its live handler.
                if (caller.hasInitCall("FrameSettings.FRAME_SCALE")
                        || caller.hasInitCall("FrameSettings.FRAME_CONFIG")
                        || caller.hasInitCall("TransformSettings.CROP_RECT")
                        || caller.hasInitCall("EditorSaveState.EXPORT_DONE")) {
                    layer.onSettingsChangeEvent();
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map directly, so it is shared across instances.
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
