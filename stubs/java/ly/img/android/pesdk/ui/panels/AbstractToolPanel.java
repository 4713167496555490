// Stand-in for the editor SDK's missing ui.panels.AbstractToolPanel: a tool panel of the editor, made
// for an editor session (its StateHandler). attach() inflates its layout into the editor's panel
// container, registers its @OnEvent handlers with the session and animates it in; detach() animates it
// out and unregisters it. The settings it lists in getHistorySettings() are saved, undone and redone in
// the HistoryState at its history level; the licence feature it names (feature()) is what the main
// menu checks before it offers the tool.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;

public abstract class AbstractToolPanel {

    private final StateHandler stateHandler;
    private View toolView;
    private boolean isAttached = false;

    public AbstractToolPanel(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /** The layout of the panel's view. */
    protected abstract int getLayoutResource();

    /** The licensed feature the panel needs, or null if it needs none. */
    public Feature feature() {
        return null;
    }

    /** The editor activity of the session, if the session has one. */
    public ImgLyActivity getActivity() {
        return stateHandler.getContext() instanceof ImgLyActivity ? (ImgLyActivity) stateHandler.getContext() : null;
    }

    public FragmentManager getSupportFragmentManager() {
        return stateHandler.getContext() instanceof FragmentActivity
                ? ((FragmentActivity) stateHandler.getContext()).getSupportFragmentManager() : null;
    }

    /** The panel's view while it is attached. */
    public View getToolView() {
        return toolView;
    }

    public boolean isAttached() {
        return isAttached;
    }

    /** Before the panel's handlers are registered. */
    protected void preAttach(Context context, View view) {
    }

    /** After the panel's handlers are registered. */
    protected void onAttached(Context context, View panelView) {
    }

    /** Inflates the panel's layout into the container and shows it. */
    public View attach(ViewGroup container) {
        Context context = container.getContext();
        toolView = LayoutInflater.from(context).inflate(getLayoutResource(), container, false);
        container.addView(toolView);
        preAttach(context, toolView);
        isAttached = true;
        stateHandler.registerSettingsEventListener(this);
        onAttached(context, toolView);
        createShowAnimator(toolView).start();
        saveLocalState();
        return toolView;
    }

    protected Animator createShowAnimator(View panelView) {
        return new AnimatorSet();
    }

    protected Animator createExitAnimator(View panelView) {
        return new AnimatorSet();
    }

    /** The settings whose changes the panel records in the history; null for none. */
    protected Class<? extends StateObservable<?>>[] getHistorySettings() {
        return null;
    }

    /** The history level of the panel's undo and redo. */
    protected int getHistoryLevel() {
        return 1;
    }

    /** Records the current values of the panel's history settings as a step. */
    protected void saveLocalState() {
        if (getHistorySettings() != null) {
            stateHandler.getStateModel(HistoryState.class).save(getHistoryLevel(), getHistorySettings());
        }
    }

    /** Records the values the panel leaves behind as a step of the main history. */
    protected void saveEndState() {
        if (getHistorySettings() != null) {
            stateHandler.getStateModel(HistoryState.class).save(0, getHistorySettings());
        }
    }

    protected void undoLocalState() {
        stateHandler.getStateModel(HistoryState.class).undo(getHistoryLevel());
    }

    protected void redoLocalState() {
        stateHandler.getStateModel(HistoryState.class).redo(getHistoryLevel());
    }

    /** Sets the panel's history settings back to where they were when the panel was opened. */
    public void revertChanges() {
        if (getHistorySettings() != null) {
            stateHandler.getStateModel(HistoryState.class).revertToInitial(getHistoryLevel(), getHistorySettings());
        }
    }

    /** Shows the current state again. */
    public void refresh() {
        if (toolView != null) {
            toolView.invalidate();
        }
    }

    /** Before the panel leaves; returns the duration of its exit. */
    protected int onBeforeDetach(View panelView, boolean revertChanges) {
        return 0;
    }

    protected abstract void onDetached();

    /** After the panel left the tool stack. */
    public void onDetach() {
    }

    /** Whether the panel may be left now. */
    public boolean canDetach() {
        return true;
    }

    /** The panel refused to be left (canDetach). */
    public void onDetachPrevented(Boolean revertChanges) {
    }

    public boolean isCancelable() {
        return true;
    }

    /** Whether the panel's changes can be accepted (the accept button shows). */
    public boolean isAcceptable() {
        return true;
    }

    /** Animates the panel out of its container and unregisters its handlers. */
    public void detach(boolean revertChanges) {
        final View view = toolView;
        if (view == null) {
            return;
        }
        onBeforeDetach(view, revertChanges);
        stateHandler.unregisterSettingsEventListener(this);
        isAttached = false;
        Animator exit = createExitAnimator(view);
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
        exit.start();
        toolView = null;
        onDetached();
    }
}
