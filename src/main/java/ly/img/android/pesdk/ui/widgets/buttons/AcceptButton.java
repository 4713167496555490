/*
 * An icon button that confirms the open tool or saves the result. On attach it registers itself
 * for events and keeps the UiStateMenu; on detach it unregisters and drops that reference.
 * Load-state events hide it when the source is broken. Tool-change events set its visibility from
 * the current tool and pick the confirm or save icon. A click compares the ground tool id with the
 * current panel id: if they differ it notifies accept, otherwise save. The icon choice and the
 * click use the same comparison, so the icon shown matches the action taken.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

public class AcceptButton extends ImageSourceView implements View.OnClickListener {
    /**
     * Both icons are created once per button and swapped by onToolChanged, so no new ImageSource
     * is built on each change.
     */
    private final ImageSource confirmIcon = ImageSource.create(R.drawable.imgly_icon_confirm);
    private final ImageSource saveIcon = ImageSource.create(R.drawable.imgly_icon_save_compat);
    /**
     * Null until the view is attached and again after it is detached; every use checks for null
     * first.
     */
    private UiStateMenu settings;

    public AcceptButton(Context context) {
        super(context);
        init();
    }

    public AcceptButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcceptButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Starts with the save icon; onToolChanged switches to the confirm icon once a tool other
        // than the ground tool is open.
        setImageSource(saveIcon);
        setOnClickListener(this);
    }

    @OnEvent(value = "LoadState.SOURCE_INFO")
    protected void onImageBroken(LoadState loadState) {
        // INVISIBLE keeps the button's layout space while it is hidden, so neighbouring views do
        // not move when the source is broken.
        setVisibility((loadState.isSourceBroken()) ? INVISIBLE : VISIBLE);
    }

    @OnEvent(value = {"UiStateMenu.ENTER_TOOL", "UiStateMenu.LEAVE_TOOL", "UiStateMenu.LEAVE_AND_REVERT_TOOL"},
            triggerDelay = 30)
    protected void onToolChanged() {
        // With no menu state, the tool is null and the method returns without change; that covers
        // clicks before attach and after detach.
        final AbstractToolPanel tool = (settings != null) ? settings.getCurrentTool() : null;

        // A tool that is not attached is skipped, so visibility and icon keep their last values
        // until a later event arrives.
        if (tool != null && tool.isAttached()) {
            // GONE removes the button from layout when the tool cannot be accepted, unlike the
            // INVISIBLE used for a broken source.
            setVisibility(tool.isAcceptable() ? VISIBLE : GONE);

            // Example: with a sub-tool open, its panel id differs from the ground tool id and the
            // confirm icon is shown; back on the ground tool, the ids match and the save icon
            // returns.
            if (!settings.getGroundToolId().equals(settings.getCurrentPanelData().getId())) {
                setImageSource(confirmIcon);
            } else {
                setImageSource(saveIcon);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // If no StateHandler is found, the stack trace is printed and settings stays null, so
            // the button ignores events and clicks.
            final StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.registerSettingsEventListener(this);
            settings = stateHandler.getStateModel(UiStateMenu.class);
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
        // Cleared even when the StateHandler lookup fails, so no menu state is held after detach.
        settings = null;
    }

    @Override
    public void onClick(View v) {
        if (settings != null) {
            // Same comparison as in onToolChanged, so the click matches the icon: confirm sends
            // accept, save sends save.
            if (!settings.getGroundToolId().equals(settings.getCurrentPanelData().getId())) {
                settings.notifyAcceptClicked();
            } else {
                settings.notifySaveClicked();
            }
        }
    }
}
