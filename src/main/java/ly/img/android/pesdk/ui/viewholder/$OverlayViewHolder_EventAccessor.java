/*
 * Connects the overlay intensity event to an OverlayViewHolder. The single main-thread entry casts
 * the receiver and hands it the OverlaySettings model from the event set. The synchronous and
 * worker-thread maps are empty and static, so all instances return the same objects. At init, the
 * same handler is posted to the main thread only if the event set has an init call for the
 * intensity event.
 */
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $OverlayViewHolder_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();
    static {
        // This works only because mainThreadCalls is declared before this static block; static
        // initializers run top to bottom.
        mainThreadCalls.put("OverlaySettings.INTENSITY", new Call() {
            @Override
            public void call(@NonNull EventSetInterface eventSet, Object object, boolean hasFreeSlot) {
                OverlayViewHolder receiver = (OverlayViewHolder) object;
                receiver.onValueChanged(eventSet.getStateModel(OverlaySettings.class));
            }
        });
    }
    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();
    @NonNull
    private static Call initCall = new Call() {
                @Override
                public void call(@NonNull final EventSetInterface eventSet, Object object, boolean hasFreeSlot) {
                    final OverlayViewHolder holder = (OverlayViewHolder) object;
                    // Without an init call for this event nothing is posted, and onValueChanged is
                    // not called during init.
                    if (eventSet.hasInitCall("OverlaySettings.INTENSITY")) {
                        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                            @Override
                            public void run() {
                                holder.onValueChanged(eventSet.getStateModel(OverlaySettings.class));
                            }
                        });
                    }
                }
            };

    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    public Call getInitCall() {
        return initCall;
    }
}
