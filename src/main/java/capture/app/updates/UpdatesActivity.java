/*
 * Shows the updates screen by placing an UpdatesFragment in a container view built in code. The
 * fragment is created only on first launch. After recreation, the instance that the fragment
 * manager restored is looked up by the container id instead. A back press leaves straight for the
 * parent task, while onNavigateUp first pops a fragment back stack entry when there is one.
 */
package capture.app.updates;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.app.util.NavigationUtil;

public class UpdatesActivity extends OnBackPressedListenableActivity {

  private Fragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null) {
      fragment = new UpdatesFragment();
    } else {
      fragment = getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    FrameLayout frameLayout = new FrameLayout(this);
    frameLayout.setId(R.id.container_content);
    setContentView(frameLayout);

    // A restored fragment is already attached, so it is not added a second time.
    if (!fragment.isAdded()) {
      getSupportFragmentManager().beginTransaction().add(R.id.container_content, fragment).commit();
    }

    getSupportFragmentManager().beginTransaction().commit();
  }

  @Override
  protected void handleActivityBackPressed() {
    navigateUp();
  }

  @Override
  public boolean onNavigateUp() {
    if (isFinishing()) {
      return true;
    }

    FragmentManager fm = getSupportFragmentManager();

      if (fm.getBackStackEntryCount() > 0) {
        fm.popBackStack();
      } else {
        navigateUp();
        return true;
      }

    return true;
  }

  private void navigateUp() {
    NavigationUtil.navigateUpOrRecreateParentTask(
        this,
        intent -> {
          intent.putExtra("resumedTab", 1);
        });
  }
}
