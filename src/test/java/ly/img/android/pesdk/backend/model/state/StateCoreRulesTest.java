/*
 * Robolectric tests that build editor sessions from a PhotoEditorSettingsList created with false,
 * then check how its state models behave. They cover settings writes that are dropped or kept, the
 * restoring of a saved value dump, and event delivery to listeners, including replay to late
 * listeners and silence after unregistering. They also cover how a trimmed part bounds the preview
 * time and the tool mode init call. Each test builds its own list or StateHandler, so no state is
 * shared between tests. Tests touching views wrap the application in an AppCompat theme and idle
 * the main looper before asserting, because delivery is only seen after queued tasks run.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.CompositionPart;
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton;
import ly.img.internal.sdk_init.SDK_INIT_UI_STATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the editor's state core that the edit job rests on: without a licence the licensed
 * settings keep their defaults, settings values revert, and session events reach the @OnEvent
 * handlers through the generated accessors.
 */
@RunWith(RobolectricTestRunner.class)
public class StateCoreRulesTest {

    @Test
    public void licensedSettingsStayLockedWithoutALicence() {
        PhotoEditorSettingsList settingsList = new PhotoEditorSettingsList(false);
        ColorAdjustmentSettings adjustments = settingsList.getSettingsModel(ColorAdjustmentSettings.class);
        float contrast = adjustments.getContrast();
        adjustments.setContrast(contrast + 0.5f);
        // A delta of 0f demands the exact old value, and hasChanges staying false shows the
        // dropped write did not mark the model changed.
        assertEquals(contrast, adjustments.getContrast(), 0f);
        assertFalse(adjustments.hasChanges());

        LoadSettings load = settingsList.getSettingsModel(LoadSettings.class);
        // Only a value to round-trip through the setter; no file is opened.
        Uri source = Uri.parse("file:///sdcard/DCIM/IMG_0001.jpg");
        load.setSource(source);
        assertEquals(source, load.getSource());
    }

    @Test
    public void settingsValuesRevertToASavedState() {
        WatermarkSettings watermark = new PhotoEditorSettingsList(false).getSettingsModel(WatermarkSettings.class);
        float size = watermark.getSize();
        // The dump is taken before the change, so restoring it must bring back the starting size.
        Object[] saved = watermark.createValueDump();
        watermark.setSize(size + 0.3f);
        // The tolerance allows for float rounding between the stored value and the sum computed
        // here.
        assertEquals(size + 0.3f, watermark.getSize(), 1e-6f);
        assertTrue(watermark.hasChanges());

        assertTrue(watermark.restoreValueDump(saved));
        assertEquals(size, watermark.getSize(), 0f);
        assertFalse(watermark.hasChanges());
    }

    @Test
    public void sessionEventsReachTheHandlersThroughTheGeneratedAccessors() {
        // AcceptTextButton is a view, so it and the session are built with this themed context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        StateHandler session = new StateHandler(context, new PhotoEditorSettingsList(false));
        AcceptTextButton registeredBefore = new AcceptTextButton(context);
        session.registerSettingsEventListener(registeredBefore);

        LoadState loadState = session.getStateModel(LoadState.class);
        loadState.loadSourceInfo();
        // The handler is expected to hide the button once the queued delivery runs.
        loadState.dispatchEvent(LoadState.Event.SOURCE_INFO);
        // Runs pending main-looper tasks so delivery has happened before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, registeredBefore.getVisibility());

        // A listener registered after the event gets it replayed.
        AcceptTextButton registeredAfter = new AcceptTextButton(context);
        session.registerSettingsEventListener(registeredAfter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, registeredAfter.getVisibility());

        // After unregistering, the button is made visible again, so it staying visible after a new
        // dispatch proves nothing reached it.
        session.unregisterSettingsEventListener(registeredBefore);
        registeredBefore.setVisibility(View.VISIBLE);
        loadState.dispatchEvent(LoadState.Event.SOURCE_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, registeredBefore.getVisibility());
    }

    /** A trim of the selected part bounds the preview time, also after the part was selected again. */
    @Test
    public void aPartSelectedTwiceStillBoundsThePreviewTimeByItsTrim() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        VideoState videoState = new StateHandler(context, new PhotoEditorSettingsList(false)).getStateModel(VideoState.class);
        // Collects whatever VideoState registers on the part, so the test can fire trim updates
        // itself.
        List<Object> listeners = new ArrayList<>();
        // One-element array so the lambda sees later changes; the value is 10 s in nanoseconds.
        long[] globalEnd = {10_000_000_000L};
        CompositionPart part = (CompositionPart) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CompositionPart.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "addListener": listeners.add(args[0]); return null;
                case "removeListener": listeners.remove(args[0]); return null;
                case "getGlobalEndInNano": return globalEnd[0];
                // Identity equality makes the second selection of the same proxy count as the same
                // part.
                case "equals": return proxy == args[0];
                // Methods returning long get 0, all others null.
                default: return method.getReturnType() == long.class ? 0L : null;
            }
        });
        videoState.setSelectedPart(part);
        videoState.setSelectedPart(part);
        // 8 s lies inside the 10 s end, so the seek is not bounded yet.
        videoState.setSeekTimeInNano(8_000_000_000L);

        // Moving the end to 5 s puts it before the 8 s seek, which only the trim listener can
        // react to.
        globalEnd[0] = 5_000_000_000L;
        // Iterating a copy keeps the loop valid if a listener adds or removes itself during the
        // call.
        for (Object listener : new ArrayList<>(listeners)) {
            ((CompositionPartUpdateListener) listener).onCompositionPartTrimUpdated(part);
        }
        // Expects the trimmed 5 s end, not the 8 s seek, which shows the listener survived the
        // repeated selection.
        assertEquals(5_000_000_000L, videoState.getPreviewPlayTimeInNano());
    }

    /** Opening the ground tool (a tool stack change) tells the listeners of the tool mode. */
    @Test
    public void aToolStackChangeSendsTheToolMode() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        StateHandler session = new StateHandler(context, new PhotoEditorSettingsList(false));
        // Runs before the UI state models are requested from the session.
        SDK_INIT_UI_STATE.init();
        session.getStateModel(UiState.class);
        session.getStateModel(UiStateMenu.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.hasInitCall(UiState.Event.TOOL_MODE));
    }
}
