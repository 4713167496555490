// Stand-in for the editor SDK's missing generated glue of EditorActivity (ui.activity
// $EditorActivity_EventAccessor, which AccessorCollection_5bbdf6280bcfdb82a37fe6d3e5f55d79 registers):
// routes the menu's clicks to the editor activity on the main thread.
package ly.img.android.pesdk.ui.activity;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $EditorActivity_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();

    private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();

    private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();

    static {
        mainThreadCalls.put("UiStateMenu.SAVE_CLICKED", (eventSet, activity, synchron) -> ((EditorActivity) activity).onSaveClicked());
        mainThreadCalls.put("UiStateMenu.CLOSE_CLICKED", (eventSet, activity, synchron) -> ((EditorActivity) activity).onCloseClicked());
        mainThreadCalls.put("UiStateMenu.ACCEPT_CLICKED", (eventSet, activity, synchron) -> ((EditorActivity) activity).onAcceptClicked());
        mainThreadCalls.put("UiStateMenu.CANCEL_CLICKED", (eventSet, activity, synchron) -> ((EditorActivity) activity).onCancelClicked());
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
        return null;
    }
}
