/*
 * A text button that works like the icon accept button, but swaps string resources instead of
 * images. Attaching registers it with the StateHandler and stores the UiStateMenu; detaching
 * unregisters it and clears that field. A broken source makes it invisible. Tool changes set its
 * visibility from the current tool and choose the confirm or save text. A click compares the
 * ground tool id with the current panel id and notifies accept when they differ, save when they
 * match.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class AcceptTextButton extends AppCompatTextView implements View.OnClickListener {
    /**
     * Set on attach and cleared on detach; the tool handler and the click handler both return
     * early while it is null.
     */
    private UiStateMenu uiStateMenu;
    /**
     * Holds a string resource id, not text; setText(int) resolves it.
     */
    private int confirmText;
    private int saveText;

    public AcceptTextButton(Context context) {
        super(context);
        // Both ids are set in every constructor before init, because init reads saveText;
        // otherwise setText would get 0 as a resource id.
        confirmText = R.string.pesdk_editor_accept;
        saveText = R.string.pesdk_editor_save;
        init();
    }

    public AcceptTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        confirmText = R.string.pesdk_editor_accept;
        saveText = R.string.pesdk_editor_save;
        init();
    }

    public AcceptTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        confirmText = R.string.pesdk_editor_accept;
        saveText = R.string.pesdk_editor_save;
        init();
    }

    private void init() {
        // Shows the save text first; onToolChanged replaces it with confirm text once a non-ground
        // tool is current.
        setText(saveText);
        setOnClickListener(this);
    }

    @OnEvent(value = "LoadState.SOURCE_INFO")
    protected void onImageBroken(LoadState loadState) {
        // INVISIBLE keeps the text button's space, so the toolbar layout stays the same while the
        // source is broken.
        setVisibility((loadState.isSourceBroken()) ? INVISIBLE : VISIBLE);
    }

    @OnEvent(value = {"UiStateMenu.ENTER_TOOL", "UiStateMenu.LEAVE_TOOL", "UiStateMenu.LEAVE_AND_REVERT_TOOL"},
            triggerDelay = 30)
    protected void onToolChanged() {
        // No menu state means no tool, and the method does nothing.
        final AbstractToolPanel tool = (uiStateMenu != null) ? uiStateMenu.getCurrentTool() : null;

        if (tool != null && tool.isAttached()) {
            // GONE frees the layout space when the current tool is not acceptable.
            setVisibility(tool.isAcceptable() ? VISIBLE : GONE);

            // Example: with a sub-tool open its panel id differs from the ground tool id, so the
            // confirm text is shown; on the ground tool the ids are equal and the save text shows.
            if (!uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
                setText(confirmText);
            } else {
                setText(saveText);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            final StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.registerSettingsEventListener(this);
            // If the StateHandler lookup throws, the exception is printed and uiStateMenu stays
            // null, leaving the button inert.
            uiStateMenu = stateHandler.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            final StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.unregisterSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        // Cleared after the unregister attempt, even when the lookup failed.
        uiStateMenu = null;
    }

    @Override
    public void onClick(View v) {
        if (uiStateMenu != null) {
            // Uses the same id comparison as onToolChanged, so the notification sent matches the
            // text shown.
            if (!uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
                uiStateMenu.notifyAcceptClicked();
            } else {
                uiStateMenu.notifySaveClicked();
            }

        }
    }
}
