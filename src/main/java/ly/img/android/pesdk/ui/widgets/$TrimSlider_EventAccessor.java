/*
 * Maps video events to a TrimSlider: a changed video list or start time calls updateVideoList, and
 * a presentation-time change calls onUpdateCurrentTime. Neither handler is passed a state model.
 * Handlers live in the main-thread map only, and the init call submits the matching runnables when
 * their keys are flagged.
 */
package ly.img.android.pesdk.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TrimSlider_EventAccessor implements EventAccessorInterface {
    private static final TreeMap<String, EventAccessorInterface.Call> synchronyCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> mainThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();
    private static final TreeMap<String, EventAccessorInterface.Call> workerThreadCalls = new TreeMap<String, EventAccessorInterface.Call>();

    static {
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (esi, object, sync) -> ((TrimSlider) object).updateVideoList());

        // A start-time change goes through the same updateVideoList call as a list change.
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (esi, object, sync) -> ((TrimSlider) object).updateVideoList());

        mainThreadCalls.put("VideoState.PRESENTATION_TIME", (esi, object, sync) -> ((TrimSlider) object).onUpdateCurrentTime());

    }

    private static Call initCall = (esi, object, isInit) -> {
        TrimSlider obj = (TrimSlider) object;

        // The current-time runnable is submitted before the video-list runnable, the reverse of
        // the order in which the map entries are declared.
        if (esi.hasInitCall("VideoState.PRESENTATION_TIME")) {
            ThreadUtils.runOnMainThread(new TrimSliderCurrentTimeRunnable(obj));
        }
        if (esi.hasInitCall("VideoCompositionSettings.VIDEO_LIST_CHANGED") || esi.hasInitCall("VideoCompositionSettings.VIDEO_START_TIME")) {
            ThreadUtils.runOnMainThread(new TrimSliderVideoListRunnable(obj));
        }
    };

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
