/*
 * Registers a single handler: when the editor's world transformation changes, the StickerGlLayer
 * given as runOn receives the current EditorShowState. The entry lives in the main-thread map, and
 * the synchrony and worker maps stay empty. When the caller reports the transformation event, the
 * init call posts the same handler through ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $StickerGlLayer_EventAccessor implements EventAccessorInterface {

    /**
     * Never filled, so getSynchronyCalls returns an empty map.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        mainThreadCalls = new TreeMap<String, Call>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void call(EventSetInterface caller, Object runOn, boolean isMainThread) {
                // runOn must be a StickerGlLayer, or the cast throws ClassCastException.
                StickerGlLayer layer = (StickerGlLayer) runOn;
                layer.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
            }
        });
        workerThreadCalls = new TreeMap<String, Call>();
        initCall = new Call() {
            @Override
            public void call(final EventSetInterface caller, Object runOn, boolean isMainThread) {
                // caller and layer must be final because the runnable below captures both.
                // getStateModel is called inside run, so it reads the state at execution time.
                final StickerGlLayer layer = (StickerGlLayer) runOn;
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            layer.onWorldTransformationChanged(caller.<EditorShowState>getStateModel(EditorShowState.class));
                        }
                    });
                }
            }
        };
    }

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
