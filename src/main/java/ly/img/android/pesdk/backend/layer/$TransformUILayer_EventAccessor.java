/*
 * Routes named state events to the TransformUILayer handlers that react to them, split by the
 * thread each should run on. The transformation update is dispatched synchronously. The aspect and
 * rotation changes both invalidate the fit rect and go to the main thread. The init call replays
 * any event that eventSetInterface.hasInitCall reports, keeping the same thread choice.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformUILayer_EventAccessor implements EventAccessorInterface {
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap();
    private final static TreeMap<String, Call> mainThreadCalls;
    private final static TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // The handler receives the EditorShowState model looked up from the event set, so it
        // always sees the current state.
        synchronyCalls.put("EditorShowState.TRANSFORMATION", (Call) (eventSetInterface, object, needRedraw) -> {
            ((TransformUILayer) object).onTransformationUpdated(eventSetInterface
                    .<EditorShowState>getStateModel(EditorShowState.class));
        });

        mainThreadCalls = new TreeMap();
        // Neither handler here reads a state model; the event alone is enough to mark the fit rect
        // invalid.
        mainThreadCalls.put("TransformSettings.ASPECT", (Call) (eventSetInterface, object, needRedraw) -> {
            ((TransformUILayer) object).onFitRectInvalidAfterAspectChange();
        });
        mainThreadCalls.put("TransformSettings.ROTATION", (Call) (eventSetInterface, object, needRedraw) -> {
            ((TransformUILayer) object).onFitRectInvalidAfterRotation();
        });

        // Left empty, so this layer has no worker-thread handlers.
        workerThreadCalls = new TreeMap();


        // The checks run in a fixed order, transformation first, but the two main-thread posts may
        // run after this lambda returns.
        initCall = (Call) (eventSetInterface, objectRef, needRedraw) -> {
            TransformUILayer object = (TransformUILayer) objectRef;
            if (eventSetInterface.hasInitCall("EditorShowState.TRANSFORMATION")) {
                object.onTransformationUpdated(eventSetInterface.<EditorShowState>getStateModel(EditorShowState.class));
            }
            if (eventSetInterface.hasInitCall("TransformSettings.ASPECT")) {
                // The named runnable classes do the same job as the main-thread lambdas above, so
                // the init call and live events both call the same layer method on the main
                // thread.
                ThreadUtils.runOnMainThread(new $TransformUILayer_EventAccessor$1(object));
            }
            if (eventSetInterface.hasInitCall("TransformSettings.ROTATION")) {
                ThreadUtils.runOnMainThread(new $TransformUILayer_EventAccessor$2(object));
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
