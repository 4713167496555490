/*
 * Main-thread task that calls onAspectChanged on the captured TransformToolPanel; the accessor's
 * init call posts it when the aspect event is flagged.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $TransformToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final TransformToolPanel panel;

    $TransformToolPanel_EventAccessor$2(TransformToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.onAspectChanged();
    }
}
