/*
 * Main-thread runnable that hands the panel the HistoryState from its event set, so the init call
 * can run onMenuChanged on the main thread.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $SpriteDurationToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable { $SpriteDurationToolPanel_EventAccessor$1(SpriteDurationToolPanel panel, EventSetInterface esi){ this.panel = panel; this.eventSet = esi; }

public void run() {
panel.onMenuChanged(eventSet.getStateModel(HistoryState.class));
}

final SpriteDurationToolPanel panel;
final EventSetInterface eventSet;
}
