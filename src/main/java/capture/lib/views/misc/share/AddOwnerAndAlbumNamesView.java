/*
 * Screen callbacks AddOwnerAndAlbumNamesBinder uses to close and toggle continue.
 */
package capture.lib.views.misc.share;

import capture.lib.util.async.AsyncResult;

public interface AddOwnerAndAlbumNamesView {
  AsyncResult navigateBack();
  void setContinueButtonEnabled(boolean enable);
}
