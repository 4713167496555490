/*
 * Hosts the album list tab and serves as the list view's delegate for navigation. It starts and
 * stops the list binder's update listening on resume, pause and tab switches. Opening an album
 * starts an activity for result with a scale-up animation from the tapped view and sets a
 * navigating flag that makes the adapter ignore taps until the next resume. When that activity
 * returns an album id to delete, the binder is told to drop it.
 */
package capture.app.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.RequestCode;
import capture.app.TabFragment;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.lib.logger.Logger;

public class AlbumListFragment
  extends TabFragment
  implements AlbumListViewImpl.Delegate {

  public static final String DELETE_ALBUM_ID = "albumToDelete";

  private boolean navigating = false;

  private AlbumListViewImpl view;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The inflated view is kept across onCreateView calls, so inflation and the toolbar long-press
    // setup run only once, while the delegate is rebound each time.
    if (view == null) {
      view = (AlbumListViewImpl) inflater.inflate(R.layout.view_album_list, container, false);

      SecretSettingsActivator.setUpLongPressActivator(view.findViewById(R.id.albums_toolbar), getActivity(), App.getServiceProvider(this).getAppSettingsService());
    }

    view.setDelegate(this);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning from an album re-enables taps on the list.
    navigating = false;
    view.listBinder.startListeningForUpdates();
  }

  @Override
  public void onPause() {
    super.onPause();
    view.listBinder.stopListeningForUpdates();
  }

  @Override
  public void onNavigatedTo() {
    view.listBinder.startListeningForUpdates();
  }

  @Override
  public void onNavigatedFrom() {
    view.listBinder.stopListeningForUpdates();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    view.listBinder.onHiddenChanged(hidden);
  }

  @Override
  protected void scrollToTop() {
    view.scrollToTop();
  }

  @Override
  public void setModal(String title) {
    // NOP
  }

  @Override
  public void setScrollTargetId(long targetId) {
    view.listBinder.setPendingScrollTargetId(targetId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (data == null) {
      return;
    }

    Bundle bundle = data.getExtras();

    if (bundle == null) {
      return;
    }

    // Defaults to 1 when the extra is missing.
    int resumedTabIndex = bundle.getInt("resumedTab", 1);

    // The result is ignored only when both the request code and the resumed tab index differ.
    if(requestCode != RequestCode.ALBUM && resumedTabIndex != 2) {
      return;
    }

    // Ids of 0 or below, including a missing extra, count as absent.
    long deletedAlbumId = data.getLongExtra(DELETE_ALBUM_ID, 0);
    if (deletedAlbumId > 0) {
      view.listBinder.onAlbumLeftOrDeleted(deletedAlbumId);
    } else {
      Logger.warning("Couldn't get the album ID for deletion!");
    }
  }

  private void startActivity(Intent intent, View anchor) {
    FragmentActivity activity = requireActivity();
    activity.overridePendingTransition(0, 0);

    // The animation starts from a rectangle as wide as the anchor and half its height, placed at
    // the anchor's bottom edge.
    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(anchor, 0, anchor.getHeight(), anchor.getWidth(), anchor.getHeight() / 2);

    startActivityForResult(intent, RequestCode.ALBUM, activityOptions.toBundle());
  }

  @Override
  public boolean isNavigating() {
    return navigating;
  }

  @Override
  public void navigateToAlbum(View anchor, long albumId, boolean createMode) {
    // If the binder refuses the album, nothing opens and taps stay enabled.
    if (!view.listBinder.setCurrentAlbum(albumId)) {
      return;
    }

    navigating = true;

    startActivity(new Intent(getActivity(), AlbumActivity.class).putExtra("ARG_ALBUM_ID", albumId).putExtra("ARG_CREATE_MODE", createMode), anchor);
  }

}
