/*
 * Named runnable that forwards the world transformation to a TextGlLayer. It stores the layer and
 * the event source at construction, and when run it passes the caller's EditorShowState to
 * onWorldTransformationChanged.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

class TextGlLayerMainThreadRunnable extends ThreadUtils.MainThreadRunnable {
    final TextGlLayer layer;
    final EventSetInterface caller;

    TextGlLayerMainThreadRunnable(TextGlLayer textGlLayer, EventSetInterface caller) {
        layer = textGlLayer;
        this.caller = caller;
    }

    @Override
    public void run() {
        // The state model is fetched here, when run executes, not captured in the constructor.
        layer.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
    }
}
