/*
 * Routes named state events to the TextGlLayer handlers that react to them, grouped by the thread
 * each should run on. The maps and the init call are static, so every accessor instance returns
 * the same objects. The init call runs handlers again for any event that
 * eventSetInterface.hasInitCall reports. The flip handler runs directly and the transformation
 * handler is posted to the main thread, as in the maps.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextGlLayer_EventAccessor implements EventAccessorInterface {
    /**
     * Keys are "StateClass.EVENT" strings, and the same strings are checked in the init call, so a
     * renamed key must change in both places.
     */
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap();
    private final static TreeMap<String, Call> mainThreadCalls;
    private final static TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls.put("TransformSettings.HORIZONTAL_FLIP", (Call) (eventSetInterface, object, needRedraw) -> {
            ((TextGlLayer) object).onFlipImage(eventSetInterface.
                    <TransformSettings>getStateModel(TransformSettings.class));
        });

        mainThreadCalls = new TreeMap();
        // Fetches EditorShowState through the event set rather than holding it, so the handler
        // always receives the current state model.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", (Call) (eventSetInterface, object, needRedraw) -> {
            ((TextGlLayer) object).onWorldTransformationChanged(eventSetInterface.
                    <EditorShowState>getStateModel(EditorShowState.class));
        });

        // Left empty, so no event reaches this layer on a worker thread.
        workerThreadCalls = new TreeMap();


        // objectRef is cast once, because the anonymous runnable below needs a typed
        // effectively-final reference to the layer.
        initCall = (Call) (eventSetInterface, objectRef, needRedraw) -> {
            TextGlLayer object = (TextGlLayer) objectRef;
            if (eventSetInterface.hasInitCall("EditorShowState.TRANSFORMATION")) {
                // Posting here matches the main-thread map entry for the same event, so the
                // handler runs on the same kind of thread at init as on later events.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onWorldTransformationChanged(eventSetInterface.<EditorShowState>getStateModel
                                (EditorShowState.class));
                    }
                });
            }
            // Runs on the calling thread, like its synchronous map entry, so it may finish before
            // the posted transformation handler.
            if (eventSetInterface.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                object.onFlipImage(eventSetInterface.
                        <TransformSettings>getStateModel(TransformSettings.class));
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
