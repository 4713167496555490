/*
 * Contract the slideshow screen implements. It covers showing a file list from a start index,
 * moving to edit, info, share and album screens, offline and tutorial prompts, and the comments
 * overlay. getControls returns a BaseControls, an empty base type. The album, collection and
 * main-collection control interfaces extend it, each with its own enable flags and favorite or
 * comment updates.
 */
package capture.lib.views.slideshow;

import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;

import java.util.List;

public interface SlideshowView {

  /**
   * albumId and isCollection tell the view which list the items came from.
   */
  void setItems(List<FileObject> items, int startIndex, long albumId, boolean isCollection);

  void onSaveToDeviceSelected(long fileId);

  void onDeleteLocalSelected(long fileId);

  void goToEdit(FileObject file);

  void goToInfo(long fileId);

  void goToShare(long id, boolean loggedIn);

  void performNavigation(Consumer navigation);

  void internetConnectionReactivated();

  void showOfflineMessage(boolean internet);

  void showTutorial(double timeToMoveSeekBar, boolean swipeLeft, boolean rightAfter1,
                    boolean swipeRightAfter2, boolean done);

  /**
   * The list gives the ids of the albums to offer, and onDone receives the result of the dialog.
   */
  void showAlbumListDialog(List<Long> userAlbums, AsyncResult onDone);

  void goToAlbum(long newAlbumId);

  void navigateBack();

  void showCommentsOverlay();

  boolean areCommentsVisible();

  void updateUnsyncedIconVisibility();

  void backToTab();

  SlideshowView.BaseControls getControls();

  /**
   * The binder for the share dialog is delivered asynchronously through onDone.
   */
  void openShareDialog(AsyncResult<ShareDialogBinder> onDone);

  void shareAsLink(long id);

  /**
   * base type to allow checking for specific controls eventually
   */
  public interface BaseControls {

  }

  public interface AlbumControls extends BaseControls {

    void setReaction(boolean loggedIn);

    void setOwnerLabel(String ownerLabel);

    void setCommentCount(String numberOfComments);

    void setAlbumControlsEnabled(boolean editEnabled, boolean shareEnabled,
        boolean commentsEnabled, boolean favoriteEnabled);
  }

  public interface CollectionControls extends BaseControls {

    void setFavoriteEnabled(boolean favoriteEnabled);

    void updateFavoriteIcon(boolean isFavorite);

    void setShareEnabled(boolean showShareButton);
  }

  public interface MainCollectionControls extends BaseControls {
    void updateFavoriteIcon(boolean isFavorite);

    void setFavoriteEnabled(boolean showFavoriteButton);

    void setShareEnabled(boolean isVideo);

    void externalEditEnabled(boolean isVideo);
  }
}
