/*
 * Shows the sharing options fragment inside the shared toolbar layout and removes the usual fade
 * when the user backs out. A fresh start creates a new fragment. After recreation, the restored
 * fragment is looked up in the content container and handed to NavigationUtil again.
 */
package capture.app.album;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import capture.app.R;
import capture.app.util.NavigationUtil;
import capture.app.util.PermissionUtil;
import capture.lib.CaptureStrings;

public class SharingOptionsActivity extends PermissionUtil.PermissionUtilActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Create or restore the main fragment. */
    SharingOptionsFragment sharingOptionsFragment;
    if (savedInstanceState == null) {
      sharingOptionsFragment = new SharingOptionsFragment();
    } else {
      // Relies on the fragment manager having already restored the fragment into
      // container_content.
      sharingOptionsFragment = (SharingOptionsFragment)
          getSupportFragmentManager().findFragmentById(R.id.container_content);
    }
    NavigationUtil.initWithToolbarLayout(this, CaptureStrings.getString("Album_ShareOptions"),
        sharingOptionsFragment, true);

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true /* enabled */) {
      @Override
      public void handleOnBackPressed() {
        // Disabling itself first means the re-dispatch below falls through to the default back
        // handling instead of calling this callback again.
        setEnabled(false);
        /* Eliminate the fade animation when backing out of the share options screen */
        getWindow().setTransitionBackgroundFadeDuration(0);
        getOnBackPressedDispatcher().onBackPressed();
        // A zero-length window fade plus the no_fade transitions replace the default exit
        // animation.
        overridePendingTransition(R.anim.no_fade, R.anim.no_fade);
      }
    };
    getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
  }
}
