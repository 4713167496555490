/*
 * Main-thread task that calls the color option panel's setPipetteColor, posted at init when a
 * pipette color event is pending.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $ColorOptionToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final ColorOptionToolPanel panel;

    $ColorOptionToolPanel_EventAccessor$1(ColorOptionToolPanel panel) {
        super();

        this.panel = panel;
    }

    @Override()
    public void run() {
        panel.setPipetteColor();
    }
}
