// Stand-in for the editor SDK's missing ui.widgets.buttons.CancelButton: leaves the tool on top of the
// editor's tool stack, reverting its changes; on the main menu it closes the editor. It shows while the
// tool can be cancelled.
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

/**
 * A cancel button that, once attached within an editor state handler's context, cancels the
 * current panel or, when that panel is the ground tool, closes the editor; clicks do nothing while
 * detached.
 */
public class CancelButton extends AppCompatTextView implements View.OnClickListener {
    private UiStateMenu uiStateMenu;

    public CancelButton(Context context) {
        this(context, null);
    }

    public CancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(android.R.string.cancel);
        setOnClickListener(this);
    }

    protected void onToolChanged() {
        AbstractToolPanel tool = uiStateMenu != null ? uiStateMenu.getCurrentTool() : null;
        if (tool != null && tool.isAttached()) {
            setVisibility(tool.isCancelable() ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.registerSettingsEventListener(this);
            uiStateMenu = stateHandler.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            StateHandler.findInViewContext(getContext()).unregisterSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        uiStateMenu = null;
    }

    @Override
    public void onClick(View v) {
        if (uiStateMenu != null) {
            if (!uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
                uiStateMenu.notifyCancelClicked();
            } else {
                uiStateMenu.notifyCloseClicked();
            }
        }
    }
}
