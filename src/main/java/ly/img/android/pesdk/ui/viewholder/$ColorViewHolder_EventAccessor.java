/*
 * Routes two color-pipette state events to a ColorViewHolder by mapping each event name to a Call
 * that casts the receiver and runs its handler. Both events sit in the main-thread table, and the
 * synchronous and worker-thread tables stay empty. The four getters return these static maps, so
 * every accessor instance shares them. The init call replays the same two handlers on the main
 * thread, but only for the events that the event set reports as having an init call.
 */
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ColorViewHolder_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();
    static {
        // This static block fills mainThreadCalls, so that field must stay declared above it.
        // Static initializers run in textual order, so moving the declaration below this block
        // would leave the map null here.
        mainThreadCalls.put("ColorPipetteState.POSITION", new Call() {
            @Override
            public void call(@NonNull EventSetInterface eventSet, Object object, boolean hasFreeSlot) {
                // The cast throws ClassCastException if the registered object is not a
                // ColorViewHolder.
                ColorViewHolder receiver = (ColorViewHolder) object;
                receiver.onPositionChanged();
            }
        });
        mainThreadCalls.put("ColorPipetteState.SMOOTH_COLOR", new Call() {
            @Override
            public void call(@NonNull EventSetInterface eventSet, Object object, boolean hasFreeSlot) {
                ColorViewHolder receiver = (ColorViewHolder) object;
                receiver.onColorValueChanged();
            }
        });
    }
    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();
    @NonNull
    private static Call initCall = new Call() {
                @Override
                public void call(@NonNull final EventSetInterface eventSet, Object object, boolean hasFreeSlot) {
                    final ColorViewHolder holder = (ColorViewHolder) object;
                    // Each event is checked on its own, so an event set with an init call for the
                    // position event only posts just onPositionChanged.
                    if (eventSet.hasInitCall("ColorPipetteState.POSITION")) {
                        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                            @Override
                            public void run() {
                                holder.onPositionChanged();
                            }
                        });
                    }
                    if (eventSet.hasInitCall("ColorPipetteState.SMOOTH_COLOR")) {
                        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                            @Override
                            public void run() {
                                holder.onColorValueChanged();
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
