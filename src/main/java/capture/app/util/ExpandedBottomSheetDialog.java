package capture.app.util;

import android.content.Context;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A simple dialog extension that, when shown, always presents itself in an expanded state.
 */

public class ExpandedBottomSheetDialog extends BottomSheetDialog {

  public ExpandedBottomSheetDialog(Context context, int theme) {
    super(context, theme);
  }

  @Override public void show() {
    // The expanded state is set on the sheet's behavior before the dialog is shown, so the sheet
    // opens fully expanded instead of at its peek height.
    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));
    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    super.show();
  }
}
