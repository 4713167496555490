/*
 * Main-thread task that makes the adjustment panel re-sync its seek bar when run.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $AdjustmentToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
	final AdjustmentToolPanel panel;

	$AdjustmentToolPanel_EventAccessor$2(AdjustmentToolPanel panel) {
		super();

		this.panel = panel;
	}

	@Override()
	public void run() {
		panel.updateSeekBar();
	}
}
