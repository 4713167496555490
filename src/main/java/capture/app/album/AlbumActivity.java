/*
 * Hosts a single AlbumFragment for viewing an album or opening one of its entries. On first
 * creation it copies the recognised intent extras that are actually set into the fragment's
 * arguments. Back press finishes with the shared-element transition. Leaving or deleting an album
 * returns a result to the caller, then navigates up, recreating the parent task if needed.
 */
package capture.app.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.app.util.IntentProcessor;
import capture.app.util.NavigationUtil;

import java.util.UUID;

/**
 * Used for viewing a specific existing album and deep-linking into a specific album entry.
 */
public class AlbumActivity extends OnBackPressedListenableActivity {
    public static final String TAG_FRAGMENT_ALBUM = "TAG_FRAGMENT_ALBUM";
    public static final String ARG_ALBUM_ID = "ARG_ALBUM_ID";
    public static final String ARG_ALBUM_UUID = "ARG_ALBUM_UUID";
    public static final String ARG_ENTRY_ID = "ARG_ENTRY_ID";
    public static final String ARG_ENTRY_UUID = "ARG_ENTRY_UUID";
    public static final String ARG_CREATE_MODE = "ARG_CREATE_MODE";
    public static final String ARG_SELECT_MODE = "ARG_SELECT_MODE";
    public static final String ARG_SHARE_PROMPT = "ARG_SHARE_PROMPT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_content_with_overlay);
        // After recreation the fragment manager restores the fragment with its arguments, and
        // replacing it here would throw away that restored state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Missing ids default to -1, and only positive ids are forwarded. For example, an
            // intent without ARG_ENTRY_ID gives -1, so the fragment arguments contain no entry id
            // at all.
            long albumId = intent.getLongExtra(ARG_ALBUM_ID, -1);
            UUID albumUuid = (UUID) intent.getSerializableExtra(ARG_ALBUM_UUID);
            long entryId = intent.getLongExtra(ARG_ENTRY_ID, -1);
            UUID entryUuid = (UUID) intent.getSerializableExtra(ARG_ENTRY_UUID);
            boolean createMode = intent.getBooleanExtra(ARG_CREATE_MODE, false);
            boolean withSharePrompt = intent.getBooleanExtra(ARG_SHARE_PROMPT, false);

            Bundle albumFragmentArgs = new Bundle();
            if (albumId > 0) {
                albumFragmentArgs.putLong(ARG_ALBUM_ID, albumId);
            }
            if (albumUuid != null) {
                albumFragmentArgs.putSerializable(ARG_ALBUM_UUID, albumUuid);
            }
            if (entryId > 0) {
                albumFragmentArgs.putLong(ARG_ENTRY_ID, entryId);
            }
            if (entryUuid != null) {
                albumFragmentArgs.putSerializable(ARG_ENTRY_UUID, entryUuid);
            }
            if (createMode) {
                albumFragmentArgs.putBoolean(ARG_CREATE_MODE, true);
            }
            if (withSharePrompt) {
                albumFragmentArgs.putBoolean(ARG_SHARE_PROMPT, true);
            }
            AlbumFragment fragment = new AlbumFragment();
            fragment.setArguments(albumFragmentArgs);
            // The tag lets other code find this fragment through the fragment manager.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, TAG_FRAGMENT_ALBUM).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void handleActivityBackPressed() {
        // no_fade is used for both the enter and exit animation of this finish.
        overridePendingTransition(R.anim.no_fade, R.anim.no_fade);
        supportFinishAfterTransition();
    }

    /**
     * One processor fills both the result intent and the intent used if the parent task must be
     * recreated. Either route therefore carries resumedTab 2 and the id of the album to delete.
     */
    public void leaveOrDeleteAndNavigateUpFromAlbum(long albumId) {
        IntentProcessor intentProcessor = intent -> {
            intent.putExtra("resumedTab", 2);
            intent.putExtra("albumToDelete", albumId);
        };
        Intent intent = new Intent();
        intentProcessor.handle(intent);
        // The result is set before navigating so the caller receives it when this activity
        // finishes.
        setResult(Activity.RESULT_OK, intent);
        NavigationUtil.navigateUpOrRecreateParentTask(this, intentProcessor);
    }
}
