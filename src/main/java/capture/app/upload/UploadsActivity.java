/*
 * Hosts the uploads screen in one content container. On creation it wires the toolbar buttons and
 * places the statistics fragment in the container without a back-stack entry. That fragment calls
 * showErrorsOfType, which swaps in an error list for one error type and pushes that transaction on
 * the back stack. Toolbar up and system back both go through onNavigateUp, which pops that entry
 * when one exists and otherwise leaves for the parent screen.
 */
package capture.app.upload;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.util.NavigationUtil;
import capture.lib.objectstore.objects.SyncObject;

// Main container for the upload information, displays either the upload statistics,
//  or the "Upload errors" view.
public class UploadsActivity extends OnBackPressedListenableActivity {

    /**
     * Both fragments replace the same container, so at most one of these tags is attached at a
     * time.
     */
    public static final String TAG_FRAGMENT_UPLOADS = "TAG_FRAGMENT_UPLOADS";
    public static final String TAG_FRAGMENT_ERRORS = "TAG_FRAGMENT_ERRORS";

    private FrameLayout backButton;
    private FrameLayout fileObjectsButton;
    private TextView title;

    private AndroidNavigator navigator;

    /**
     * The only method receives the SyncObject of the list item that was interacted with.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SyncObject syncObject);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the buttons are wired, because the file-objects click handler uses it and
        // passes the clicked view as the source view first.
        navigator = new AndroidNavigator(this);

        // Must come before the findViewById calls; without it they return null and
        // setOnClickListener throws.
        setContentView(R.layout.activity_uploads);

        backButton = findViewById(R.id.toolbar_button_up);
        title = findViewById(R.id.toolbar_title);
        backButton.setOnClickListener(v -> onNavigateUp());

        fileObjectsButton = findViewById(R.id.toolbar_button_file_objects);
        fileObjectsButton.setOnClickListener(v -> navigator.setSourceView(v).goToSecretUploader());

        // Runs on every onCreate and replaces whatever fragment is in container_content with a
        // fresh overview.
        showOverview();
    }

    // Shows the upload statistics overview fragment
    private void showOverview() {
        UploadsFragment uploadsFragment = new UploadsFragment();

        title.setText(R.string.Uploads_Title);

        uploadsFragment.setArguments(new Bundle());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // No addToBackStack here, so the overview leaves no entry for onNavigateUp to pop.
        fragmentManager.beginTransaction()
                .replace(R.id.container_content, uploadsFragment, TAG_FRAGMENT_UPLOADS)
                .commit();
    }

    // Shows the list of sync objects with errors
    public void showErrorsOfType(int errorType) {
        ErrorListFragment errorListFragment = new ErrorListFragment();

        title.setText(R.string.Error_List_Title);

        // The error type reaches the fragment only through this argument key.
        Bundle bundle = new Bundle();
        bundle.putInt("errorType", errorType);
        errorListFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The back-stack entry lets onNavigateUp return to the overview by popping.
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container_content, errorListFragment, TAG_FRAGMENT_ERRORS)
                .addToBackStack("ErrorListFragment")
                .commit();
    }

    @Override
    protected void handleActivityBackPressed() {
        // Sends system back through the same pop-or-leave logic as the toolbar up button.
        onNavigateUp();
    }

    @Override
    public boolean onNavigateUp() {
        // Stops a second pop or parent navigation once the activity is already closing.
        if (isFinishing()) {
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The overview is never added to the back stack, so a count above 0 means an error list
        // was pushed; popping returns to the previous screen. With zero entries the activity
        // leaves.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }

        // The intent that reopens the parent gets "resumedTab" set to 1; the method returns true
        // on every path.
        NavigationUtil.navigateUpOrRecreateParentTask(this, intent -> intent.putExtra("resumedTab", 1));
        return true;
    }

}
