// Stand-in for the editor SDK's missing ui.widgets.buttons.CancelTextButton: the CancelButton shown as a
// word in the editor's text bar.
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class CancelTextButton extends CancelButton {
    public CancelTextButton(Context context) {
        super(context);
    }

    public CancelTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onToolChanged() {
        super.onToolChanged();
    }
}
