/*
 * Hosts the secret settings fragment under a toolbar layout and makes the back press leave without
 * fade transitions.
 */
package capture.app.settings.secret;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import capture.app.R;
import capture.app.util.PermissionUtil;

public class SecretSettingsActivity extends PermissionUtil.PermissionUtilActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the restored fragment is reused rather than a new one being stacked on
        // top.
        SecretSettingsFragment fragment = savedInstanceState == null ? new SecretSettingsFragment()
                : (SecretSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
        setContentView(R.layout.activity_toolbar_content);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).commit();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disabling this callback first lets the dispatcher's next onBackPressed fall
                // through to the default handling instead of looping back here.
                setEnabled(false);
                getWindow().setTransitionBackgroundFadeDuration(0);
                getOnBackPressedDispatcher().onBackPressed();
                // The no_fade animation for both directions, together with zero background fade,
                // removes the exit transition.
                overridePendingTransition(R.anim.no_fade, R.anim.no_fade);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
