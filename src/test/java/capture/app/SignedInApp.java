package capture.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.onboarding.LoginParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import stubserver.StubServer;

/**
 * Test support for the jobs after sign-in: the stand-in server with one account, and the app
 * (started by Robolectric from the manifest) signed in to it through the code's own test login
 * (LoginHelper.finishLogin with the test-login LoginParameters), with every host pointing at the
 * stand-in.
 */
public final class SignedInApp implements AutoCloseable {
    public static final String USER = "user";

    /** The button a user taps on each post-login screen, by the screen's tag. */
    private static final Map<String, Integer> NEXT = Map.of(
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS, R.id.allow_access,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION, R.id.allow_access,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION, R.id.use_wifi,
            TabsActivity.FRAGMENT_TAG_PHOTOS_PERMISSION_INFO, R.id.give_access,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY, R.id.postlogin_skip_button);

    public final StubServer server;
    public final ServiceProviderImpl serviceProvider;

    /**
     * Identity-based, so each request or fragment object is answered once, however many passes of
     * a wait see it.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    private SignedInApp(StubServer server, ServiceProviderImpl serviceProvider) {
        this.server = server;
        this.serviceProvider = serviceProvider;
    }

    /** Starts the stand-in on a free port and signs the app in as {@link #USER}. */
    public static SignedInApp start() throws Exception {
        // "localhost" is the host the app is pointed at.
        return start("localhost");
    }

    /**
     * As start(), with the stand-in's hosts named name (one that stubs/server/hosts gives this
     * machine) with its port.
     */
    public static SignedInApp start(String name) throws Exception {
        // A test starts the app as a new process does. Robolectric keeps statics from the earlier
        // tests of the JVM, and TabsActivity finishes any new instance while its static one of an
        // earlier test is not destroyed.
        Field tabs = TabsActivity.class.getDeclaredField("currentTabsActivity");
        // Clears that static before each start; otherwise the new TabsActivity finishes itself.
        tabs.setAccessible(true);
        tabs.set(null, null);
        // Port 0 lets the system pick a free port.
        StubServer server = StubServer.start(0, name);
        server.addAccount(USER);
        String token = server.issueToken(USER);
        String host = server.host();
        // Every device has an ANDROID_ID (the API calls send it as device_id); Robolectric sets none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The init and the sign-in run steps on the main thread, so it is idled while they work.
        ServiceProviderImpl serviceProvider = App.getApp(RuntimeEnvironment.getApplication()).waitForServiceProvider();
        // waitUntilInited blocks, so it runs off the test thread while await idles the main
        // looper. Its 60 s timeout matches await's.
        CompletableFuture<Void> inited = CompletableFuture.runAsync(() -> {
            try {
                serviceProvider.getInitService().waitUntilInited(60000);
            } catch (TimeoutException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        StartApp.await("the app's init", inited::isDone);
        // join() rethrows an init failure as a CompletionException.
        inited.join();
        AsyncResult<?> login = serviceProvider.createLoginHelper()
                .finishLogin(new LoginParameters(token, host, host, host, host, host, true, true));
        StartApp.await("the sign-in", login::isDone);
        login.getValue();
        // Runs what the sign-in left posted on the main thread before the tests begin.
        ShadowLooper.idleMainLooper();
        return new SignedInApp(server, serviceProvider);
    }

    /**
     * Taps on through the post-login screen shown over the tabs, once each, and allows what the
     * system asks, as a user does (call it while waiting for the screen wanted after them).
     */
    public void answerPostLoginScreens(Activity tabs) {
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            // Every requested permission is granted. The all-zero results array is
            // PERMISSION_GRANTED for each entry.
            shadowOf(tabs.getApplication()).grantPermissions(request.requestedPermissions);
            tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        Fragment screen = StartApp.overlay(tabs);
        // The fragment is recorded only once it is tapped, so an unresumed or unlisted screen is
        // looked at again on a later pass.
        if (screen != null && screen.isResumed() && NEXT.containsKey(screen.getTag()) && answered.add(screen)) {
            screen.requireView().findViewById(NEXT.get(screen.getTag())).performClick();
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
