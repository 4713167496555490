package capture.app;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.app.util.PermissionUtil;

import java.util.ArrayDeque;

/**
 * Back handling goes, in order, to the top pushed listener, then the fragment back stack, then
 * handleActivityBackPressed.
 */
public abstract class OnBackPressedListenableActivity extends PermissionUtil.PermissionUtilActivity implements OnBackPressedListenable {

    /**
     * Used as a stack: push and peek work on the head, so the most recently pushed listener is
     * asked first.
     */
    private final ArrayDeque<OnBackPressedListener> onBackPressedListeners = new ArrayDeque<>(4);

    /**
     * Called only when no listener consumes the press and the fragment back stack is empty.
     */
    protected abstract void handleActivityBackPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The top listener gets the first chance to consume the back press, then the fragment back stack,
        // then the activity itself.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fm = getSupportFragmentManager();

                // Run pending transactions first so the back stack count is up to date.
                fm.executePendingTransactions();

                if (!onBackPressedListeners.isEmpty()) {
                    OnBackPressedListener onBackPressedListener = onBackPressedListeners.peek();
                    // A true return consumes the press; on false, the lower listeners are never
                    // asked and handling falls through to the fragment back stack.
                    if (onBackPressedListener.onInterceptBackPressed()) {
                        return;
                    }
                }

                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    handleActivityBackPressed();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        applySafeAreaInsets();
    }

    @Override
    public void pushOnBackPressedListenable(OnBackPressedListener onBackPressedListener) {
        onBackPressedListeners.push(onBackPressedListener);
    }

    @Override
    public void popOnBackPressedListenable() {
        // Throws NoSuchElementException when the stack is empty, so each pop has to match an
        // earlier push.
        onBackPressedListeners.pop();
    }

    /**
     * Removes the first occurrence wherever it sits in the stack; does nothing if the listener is
     * absent.
     */
    public void removeOnBackPressedListenable(OnBackPressedListener onBackPressedListener) {
        onBackPressedListeners.remove(onBackPressedListener);
    }

    /**
     * Adjusts the top content view holder to accommodate system edge-to-edge features.
     */
    private void applySafeAreaInsets() {
        // Edge-to-edge handling applies only on API levels at or above VANILLA_ICE_CREAM; older
        // levels keep the default window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();

            // Defer to the application for drawing behind the system edge-to-edge UI:
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // Use the highest parent for the inset handling.
            View root = window.getDecorView().getRootView();

            // Color the background, not the bars.
            Resources res = root.getResources();
            int rootColor = res.getColor(R.color.DefaultStatusBarColor, null);

            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                // Only the top and bottom are used; left and right system bar insets are ignored.
                Insets left = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Set up the background color.
                v.setBackgroundColor(rootColor);

                //  Pad out the top and bottom to the height of the system bars to displace the content from the overlap.
                v.setPadding(0, left.top, 0, left.bottom);

               // Returning the insets unconsumed lets child views still receive them.
               return insets;
            });

            // Request an inset pass so the listener is applied.
            ViewCompat.requestApplyInsets(root);
        }
    }
}
