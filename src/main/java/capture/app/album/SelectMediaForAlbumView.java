/*
 * An album-specific media picker: a BaseSelectMediaView whose gallery and fast scroller are driven
 * by a SelectForAlbumBinder created for the given album. The binder listens for updates only while
 * the view is attached to a window. Toolbar cancel and done go to the binder, and its navigateBack
 * call is passed on to the host's OnNavigateBack. Hiding the fast scroller and the year trip lists
 * are turned into no-ops.
 */
package capture.app.album;

import android.content.Context;

import capture.app.App;
import capture.app.selectmedia.BaseSelectMediaView;
import capture.lib.util.SparseArray;
import capture.lib.views.album.SelectForAlbumBinder;
import capture.lib.views.album.SelectForAlbumView;

import com.google.j2objc.annotations.Weak;

import java.util.List;

class SelectMediaForAlbumView extends BaseSelectMediaView implements SelectForAlbumView {
  final SelectForAlbumBinder binder;
  /**
   * In Java this is an ordinary strong reference; the j2objc annotation only changes the
   * translated code.
   */
  @Weak private final OnNavigateBack onNavigateBack;

  public SelectMediaForAlbumView(Context context, long albumId, OnNavigateBack onNavigateBack) {
    super(context, true);

    // The binder has to exist before the adapters receive its galleryBinder on the next two lines.
    this.binder = App.getServiceProvider(this).createSelectForAlbumBinder(this, albumId);
    galleryAdapter.setBinder(binder.galleryBinder);
    fastScrollerAdapter.setBinderFactory(binder.galleryBinder);
    this.onNavigateBack = onNavigateBack;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with the stop in onDetachedFromWindow, so updates arrive only while the view is on
    // screen.
    binder.startListeningForUpdates();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    binder.stopListeningForUpdates();
  }

  @Override
  public void onToolbarCancel() {
    binder.onCancelTapped();
  }

  @Override
  public void onToolbarDone() {
    binder.onDoneTapped();
  }

  @Override
  public void navigateBack(int addedCount) {
    onNavigateBack.navigateBack(addedCount);
  }

  /**
   * Overriding this because we don't want this view to hide the fast scroller.
   */
  @Override public void hideFastscroller() {}

  @Override
  public void setTripListsByYearIndex(List<SparseArray> list) {
    /* Do nothing */
  }

  /**
   * Overriding this because this view shows no hide button for the fast scroller.
   */
  @Override
  public void showFastscrollerHideButton(boolean showHideButton) {}

  public interface OnNavigateBack {
    void navigateBack(int addedCount);
  }
}
