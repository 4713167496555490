/*
 * Hosts a SelectMediaForAlbumView for the album id found in the arguments. When the view finishes,
 * it reports how many items were added and goes back. The count reaches the target fragment
 * through a direct onActivityResult call with the select-image request code and RESULT_OK.
 */
package capture.app.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import capture.app.RequestCode;

public class SelectMediaForAlbumFragment extends Fragment implements SelectMediaForAlbumView.OnNavigateBack {
  public static final String ADDED_COUNT = "added_count";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // A missing album id falls back to 0, but the arguments Bundle itself must be present or this
    // throws.
    long albumId = getArguments().getLong("ARG_ALBUM_ID", 0L);
    return new SelectMediaForAlbumView(getActivity(), albumId, this);
  }

  @Override
  public void navigateBack(int addedCount) {
    ComponentActivity activity = getActivity();
    if (activity != null) {
      Intent intent = new Intent();
      intent.putExtra(ADDED_COUNT, addedCount);
      // Without a target fragment the count is dropped, but the back navigation below still
      // happens.
      Fragment fragment = getTargetFragment();
      if (fragment != null) {
        fragment.onActivityResult(RequestCode.ACTIVITY_SELECT_IMAGE_FROM_CAPTURE, Activity.RESULT_OK, intent);
      }
      activity.onBackPressed();
    }
  }
}
