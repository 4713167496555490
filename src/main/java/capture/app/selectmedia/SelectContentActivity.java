/*
 * Hosts SelectContentFragment for picking media, turning the launching intent into fragment
 * arguments. Local-only and allow-multiple come from the standard intent extras, the account and
 * album options from custom boolean extras, and whether videos are excluded from the intent's
 * action, data and MIME types. A back press ends the activity with RESULT_CANCELED.
 */
package capture.app.selectmedia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.lib.logger.Logger;

/**
 * Show a grid of media content from the account and from local storage.
 */
public class SelectContentActivity extends OnBackPressedListenableActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();

            // Defaults
            boolean localOnly = false;
            boolean allowMultiple = false;
            boolean accountOnly = false;
            boolean excludeAccount = false;
            boolean excludeVideos = false;
            boolean exceptAlbumFiles = false;

            // Without an intent every option keeps its false default, so videos stay included.
            if (intent != null) {
                localOnly = intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
                allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                accountOnly = intent.getBooleanExtra("accountOnly", false);
                excludeAccount = intent.getBooleanExtra("excludeAccount", false);
                excludeVideos = !areVideosIncluded(intent);
                exceptAlbumFiles = intent.getBooleanExtra("exceptAlbumFiles", false);
            }

            setContentView(R.layout.activity_content_with_overlay);

            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores the existing one, and adding another would stack a second copy.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putBoolean("localOnly", localOnly);
                arguments.putBoolean("allowMultiple", allowMultiple);
                arguments.putBoolean("accountOnly", accountOnly);
                arguments.putBoolean("excludeAccount", excludeAccount);
                arguments.putBoolean("excludeVideos", excludeVideos);
                arguments.putBoolean("exceptAlbumFiles", exceptAlbumFiles);
                Fragment selectContentFragment = new SelectContentFragment();
                selectContentFragment.setArguments(arguments);
                getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_content, selectContentFragment)
                    .commit();
            }
        }

        private boolean areVideosIncluded(Intent intent) {
            String action = intent.getAction();
            Uri intentData = intent.getData();
            // Because && binds tighter than ||, this returns false when action and data are both
            // present and the intent is either a pick of the external images URI or any action
            // other than GET_CONTENT; e.g. ACTION_PICK on a video URI returns false here, while
            // GET_CONTENT or any intent without data goes on to the type checks.
            if (action != null
                && intentData != null
                && (action.equals(Intent.ACTION_PICK)
                && intent.getData().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                || !intent.getAction().equals(Intent.ACTION_GET_CONTENT))) {
                return false;
            }
            String dataType = intent.getType();
            if (dataType != null && dataType.contains("video")) {
                return true;
            }
            // expect an array of mime types (Intent.ACTION_GET_CONTENT)
            Bundle intentOptions = intent.getExtras();
            if (intentOptions != null) {
                String[] types = intentOptions.getStringArray(Intent.EXTRA_MIME_TYPES);
                if (types != null) {
                    for (String type : types) {
                        if (type.contains("video")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }


    @Override
    protected void handleActivityBackPressed() {
        Logger.debug("user pressed back while selecting media");
        // Reports cancellation to the caller and closes, so a back press returns no selection.
        SelectContentActivity.this.setResult(RESULT_CANCELED);
        SelectContentActivity.this.finish();
    }
}
