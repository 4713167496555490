/*
 * Defers a refresh of the adjustment panel's history buttons to the main thread, reading the
 * current HistoryState from the stored event set when it runs rather than when it is built.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $AdjustmentToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
	final AdjustmentToolPanel panel;

	final EventSetInterface caller;

	$AdjustmentToolPanel_EventAccessor$1(AdjustmentToolPanel panel,
			EventSetInterface caller) {
		super();

		this.panel = panel;
		this.caller = caller;
	}

	@Override()
	public void run() {
		panel.onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class));
	}
}
