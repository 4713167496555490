/*
 * Maps overlay events to one of two OverlayGlLayer reactions. Intensity and blend-mode changes
 * call onRenderNeededEvent. Backdrop changes, state reverts and export completion call
 * onCacheInvalidEvent. All handlers are in the synchrony map, the main-thread and worker maps are
 * empty, and the init call runs each reaction at most once on the current thread, depending on
 * which names the caller reports.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $OverlayGlLayer_EventAccessor implements EventAccessorInterface {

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
                OverlayGlLayer layer = (OverlayGlLayer) runOn;
                layer.onCacheInvalidEvent();
            }
        });
        synchronyCalls.put("OverlaySettings.BACKDROP", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                OverlayGlLayer layer = (OverlayGlLayer) runOn;
                layer.onCacheInvalidEvent();
            }
        });
        // Blend mode and intensity only ask for a new render, unlike the cache-invalidating events
        // above and below.
        synchronyCalls.put("OverlaySettings.BLEND_MODE", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                OverlayGlLayer layer = (OverlayGlLayer) runOn;
                layer.onRenderNeededEvent();
            }
        });
        synchronyCalls.put("OverlaySettings.INTENSITY", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                OverlayGlLayer layer = (OverlayGlLayer) runOn;
                layer.onRenderNeededEvent();
            }
        });
        synchronyCalls.put("OverlaySettings.STATE_REVERTED", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                OverlayGlLayer layer = (OverlayGlLayer) runOn;
                layer.onCacheInvalidEvent();
            }
        });
        mainThreadCalls = new TreeMap<String, Call>();
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                final OverlayGlLayer layer = (OverlayGlLayer) runOn;
                // If the caller reports INTENSITY and BLEND_MODE together, onRenderNeededEvent
                // still runs only once.
                if (caller.hasInitCall("OverlaySettings.INTENSITY") || caller.hasInitCall("OverlaySettings.BLEND_MODE")) {
                    layer.onRenderNeededEvent();
                }
                // Checked after the render group, so during init onRenderNeededEvent, when due,
                // runs before onCacheInvalidEvent.
                if (caller.hasInitCall("OverlaySettings.STATE_REVERTED")
                        || caller.hasInitCall("OverlaySettings.BACKDROP")
                        || caller.hasInitCall("EditorSaveState.EXPORT_DONE")) {
                    layer.onCacheInvalidEvent();
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Hands out the shared static map itself.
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
