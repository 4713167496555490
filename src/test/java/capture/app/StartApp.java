package capture.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The program's start (README, "Starting the program"): the replacement server on port 443, and the
 * app under Robolectric as Android starts it (the manifest's Application, then its launcher
 * activity), pointed at the server by its own settings; prints what the first screen holds.
 * Not named *Test, so the build's test run leaves it out; run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 443, so the printed https URL needs no port.
        try (StubServer server = StubServer.start(443)) {
            ActivityController<? extends Activity> launcher = launch(server.host());
            Activity activity = launcher.get();
            await("a first screen over the tabs", () -> overlay(activity) != null && overlay(activity).isResumed());
            System.out.println("Server: https://" + server.host() + "/");
            System.out.println("First screen: " + activity.getClass().getName()
                    + " showing " + overlay(activity).getClass().getSimpleName());
            System.out.print(screen(activity.getWindow().getDecorView(), ""));
            launcher.pause().stop().destroy();
        }
    }

    /**
     * Points the app (its Application already started by Robolectric from the manifest) at the server
     * through its own settings service, then starts the manifest's launcher activity.
     */
    static ActivityController<? extends Activity> launch(String host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device always has its id; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5fe2a1c03bd94e71");
        // 1100 the login server; 1020, 1010, 1030, 1032 and 1033 the app, thumb, video, search and
        // download hosts, used before sign-in
        App.getServiceProvider(app).getSettingsService().storeSettings(
                1100L, host, 1020L, host, 1010L, host, 1030L, host, 1032L, host, 1033L, host).getValue();
        // The launcher activity comes from the manifest, as Android picks it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Android starts the screen that the app's intent names: that it names this screen is checked first. */
    static <T extends Activity> ActivityController<T> started(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The fragment shown over the tabs (onboarding, sign-in, the post-login steps), if any. */
    static Fragment overlay(Activity activity) {
        // Assumes a FragmentActivity; any other activity fails the cast.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container_overlay);
    }

    /** Runs the main looper (its clock 100 ms on) while the app's background threads work, until done. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The 60 s limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each pass moves the looper clock 100 ms, so delayed posts run. The 20 ms sleep gives
            // background threads time. Looper time therefore runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * The visible texts and controls of a view tree in drawing order, one a line after the indent,
     * indented further under the controls that hold them; what an opaque view drawn later covers is
     * left out.
     */
    static String screen(View root, String indent) {
        List<View> views = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        collect(root, views, ends);
        StringBuilder out = new StringBuilder();
        ArrayDeque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
            boolean control = view.isClickable() || view instanceof EditText || view instanceof Checkable;
            // Views with no text that are not controls are skipped, and so are views wholly
            // covered by a later opaque one.
            if ((text.length() == 0 && !control) || covered(i, views, ends)) {
                continue;
            }
            // open holds the subtree ends of printed ancestors. Any ending at or before i are
            // closed, so open.size() is the indent depth.
            while (!open.isEmpty() && open.peek() <= i) {
                open.pop();
            }
            out.append(indent).append("  ".repeat(open.size())).append(view.getClass().getSimpleName());
            // Only ids whose top byte is 0x01 to 0x7f are looked up. NO_ID (-1) gives 0xff and
            // generated ids give 0, and getResourceEntryName would throw on either.
            int type = view.getId() >>> 24;
            if (type >= 0x01 && type <= 0x7f) {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            }
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            } else if (control) {
                out.append(" [control]");
            }
            if (text.length() > 0) {
                out.append(": \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            out.append('\n');
            // Skipped views are never pushed, so their children print at the skipped view's own
            // depth.
            open.push(ends.get(i));
        }
        return out.toString();
    }

    /** The shown views of a tree in drawing order, each with the index after its last descendant. */
    private static void collect(View view, List<View> views, List<Integer> ends) {
        // Hidden, fully transparent or off-screen views are left out together with their whole
        // subtree.
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        int index = views.size();
        views.add(view);
        // This placeholder is filled in once the children are collected.
        ends.add(0);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views, ends);
            }
        }
        // For example, a group at index 3 with two shown leaf children gets ends[3] = 6.
        ends.set(index, views.size());
    }

    /** Whether an opaque view drawn after views[i], and not inside it, covers it whole. */
    private static boolean covered(int i, List<View> views, List<Integer> ends) {
        Rect rect = new Rect();
        views.get(i).getGlobalVisibleRect(rect);
        // Starting at ends[i] skips i's own descendants; only views drawn later can cover it.
        for (int j = ends.get(i); j < views.size(); j++) {
            View over = views.get(j);
            Rect overRect = new Rect();
            if (over.getBackground() != null && over.getBackground().getOpacity() == PixelFormat.OPAQUE
                    && over.getAlpha() == 1f && over.getGlobalVisibleRect(overRect) && overRect.contains(rect)) {
                return true;
            }
        }
        return false;
    }
}
