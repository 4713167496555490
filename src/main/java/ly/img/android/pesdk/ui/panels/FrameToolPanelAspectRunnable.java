/*
 * Carries a FrameToolPanel and its event caller so the init path can run onAspectChange on the
 * main thread. TransformSettings is looked up when run executes, not when the runnable is built.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class FrameToolPanelAspectRunnable extends ThreadUtils.MainThreadRunnable {
    final FrameToolPanel panel;
    final EventSetInterface caller;

    FrameToolPanelAspectRunnable(FrameToolPanel panel, EventSetInterface caller) {
        this.panel = panel;
        this.caller = caller;
    }

    @Override
    public void run() {
        panel.onAspectChange(caller.getStateModel(TransformSettings.class));
    }
}
