/*
 * Hosts all settings screens in one FrameLayout with id container_content, which it creates in
 * code. A fresh start puts SettingsFragment there. If the launch intent carries ARG_OPTION, one
 * sub-screen is then opened above it on the back stack. onNavigateUp pops that back stack while it
 * has entries and otherwise leaves for the parent task with resumedTab set to 1.
 * handleActivityBackPressed goes straight to that parent navigation.
 */
package capture.app.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.app.inapppurchase.InAppPurchaseFragment;
import capture.app.settings.secret.SecretSettingsFragment;
import capture.app.util.NavigationUtil;

public class SettingsActivity extends OnBackPressedListenableActivity {
    public static final String ARG_OPTION = "ARG_OPTION";
    /**
     * Values read from ARG_OPTION. Any other value commits an empty transaction and leaves the
     * main settings screen showing.
     */
    public static final int OPTION_FREE_UP_SPACE = 4;
    public static final int OPTION_BUY_MORE_SPACE = 5;
    public static final int OPTION_DEVICE_FOLDERS = 6;
    public static final int OPTION_BETA = 7;
    public static final int OPTION_SECRET_SETTINGS = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment;
        if (savedInstanceState == null) {
            fragment = new SettingsFragment();
        } else {
            // After recreation the fragment manager has already restored its fragments, so the
            // existing one is found here instead of making a new one.
            fragment = getSupportFragmentManager().findFragmentById(R.id.container_content);
        }

        FrameLayout contentContainer = new FrameLayout(this);
        contentContainer.setId(R.id.container_content);
        setContentView(contentContainer);

        // A restored fragment is already added, so only a newly created SettingsFragment is added
        // here.
        if (!fragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_content, fragment)
                    .commit();
        }

        // Runs only on first creation; after recreation the restored back stack already holds the
        // sub-screen, and this check keeps a second copy from stacking.
        if (savedInstanceState == null && getIntent().hasExtra(ARG_OPTION)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            int option = getIntent().getIntExtra(ARG_OPTION, -1);
            if (option == OPTION_FREE_UP_SPACE) {
                // For example, option 4 replaces the main screen with
                // FreeUpSpaceCategoriesFragment, and popping the entry brings SettingsFragment
                // back.
                transaction.replace(R.id.container_content, new FreeUpSpaceCategoriesFragment()).addToBackStack(null);
            } else if (option == OPTION_DEVICE_FOLDERS) {
                transaction.replace(R.id.container_content, new DeviceFoldersFragment()).addToBackStack(null);
            } else if (option == OPTION_BUY_MORE_SPACE) {
                transaction.replace(R.id.container_content, new InAppPurchaseFragment()).addToBackStack(null);
            } else if (option == OPTION_BETA) {
                transaction.replace(R.id.container_content, new BetaFragment()).addToBackStack(null);
            } else if (option == OPTION_SECRET_SETTINGS) {
                transaction.replace(R.id.container_content, new SecretSettingsFragment()).addToBackStack(null);
            }

            transaction.commit();
        }
    }

    @Override
    protected void handleActivityBackPressed() {
        NavigationUtil.navigateUpOrRecreateParentTask(this, intent -> {
            intent.putExtra("resumedTab", 1);
        });
    }

    @Override
    public boolean onNavigateUp() {
        // Returns early once the activity is finishing, so a repeated up press starts no second
        // navigation.
        if (isFinishing()) {
            return true;
        }

        FragmentManager manager = getSupportFragmentManager();
        // Each call removes one entry, so a sub-screen with a preview on top needs two up presses
        // before the activity leaves.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        NavigationUtil.navigateUpOrRecreateParentTask(this, intent -> {
            intent.putExtra("resumedTab", 1);
        });
        return true;
    }
}
