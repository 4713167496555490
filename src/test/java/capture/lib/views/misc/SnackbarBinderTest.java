/*
 * Checks that SnackbarBinder.showUndoSnackbar ties the snackbar's action button and its dismissal
 * to an UndoableAction. A fake SnackbarView keeps the callbacks it is given in shown, and each
 * test then fires one of them directly. The calls list records the order of undo, commit and the
 * completion callback, along with the flag that callback receives.
 */
package capture.lib.views.misc;

import static org.junit.Assert.assertEquals;

import capture.lib.CaptureStrings;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.UndoService;
import capture.lib.util.async.AsyncResult;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class SnackbarBinderTest {

    private final List<String> calls = new ArrayList<>();
    private SnackbarView.SnackbarActions shown;

    /**
     * The fake view ignores the message, label and duration. It only keeps the callbacks so that
     * each test can fire a tap or a dismissal itself.
     */
    private final SnackbarBinder binder = new SnackbarBinder(new SnackbarView() {
        @Override public void dismiss() { }

        @Override public void showSnackbar(String message, String actionLabel, SnackbarActions callback, int duration) {
            shown = callback;
        }
    });

    private final UndoService.UndoableAction action = new UndoService.UndoableAction() {
        @Override public AsyncResult commit() {
            calls.add("commit");
            // dismissalCommits asserts right after onDismissed returns, so the completion callback
            // must already have run by then with the result returned here.
            return AsyncResult.of(null);
        }

        @Override public void undo() {
            calls.add("undo");
        }
    };

    @BeforeClass
    public static void useBuiltInStrings() {
        // Every call on this delegate returns null, so the strings are looked up with no platform
        // behind them. It is set once for the class, before any test runs.
        CaptureStrings.delegate = (PlatformDelegate) Proxy.newProxyInstance(PlatformDelegate.class.getClassLoader(),
                new Class<?>[] {PlatformDelegate.class}, (proxy, method, args) -> null);
    }

    @Test
    public void undoTapUndoesWithoutCommitting() {
        // A tap on the action records undo and then reports false to the completion callback;
        // commit is never called.
        binder.showUndoSnackbar(action, "Deleted", committed -> calls.add("committed " + committed));
        shown.onAction();
        assertEquals(List.of("undo", "committed false"), calls);
    }

    @Test
    public void dismissalCommits() {
        // A dismissal without a tap commits first and only then reports true.
        binder.showUndoSnackbar(action, "Deleted", committed -> calls.add("committed " + committed));
        shown.onDismissed();
        assertEquals(List.of("commit", "committed true"), calls);
    }
}
