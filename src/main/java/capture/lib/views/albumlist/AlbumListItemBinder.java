/*
 * Turns album store state into display props for each row of the album list and applies them to
 * the row views. A chain of selectors builds them. Status texts are rebuilt only for albums whose
 * sharing flag, file count or owner changed. Albums are then filtered by the current sharing and
 * name filters into ViewProps, and sorted by the chosen ordering into the list that
 * viewPropsSelector returns. Each row's AlbumListItemBinder keeps the last ViewProps it applied
 * and pushes to the view only the fields that differ, loading or clearing the cover image through
 * its ImageBinder.
 */
package capture.lib.views.albumlist;

import capture.lib.CaptureStrings;
import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector7;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.services.PotmHelper;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.AlbumUtils;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("Guava")
public class AlbumListItemBinder {

  private final AlbumListItemView view;
  private final ImageBinder imageBinder;

  /**
   * Props applied by the last bind call; null until the first call, which makes every field get
   * set.
   */
  private ViewProps currViewProps;

  AlbumListItemBinder(AlbumListBinder albumListBinder, AlbumListItemView view) {
    this.view = view;

    // The image binder hands fetched cover images back to this row view through setCoverImage.
    imageBinder = ImageBinder.from(
      albumListBinder.imageFetcher,
      view,
      (view1, image) -> view1.setCoverImage(image));
  }

  /**
   * Each field is compared with the previous props, so calling bind again with equal props touches
   * nothing on the view.
   */
  public void bind(ViewProps viewProps) {
    boolean firstRun = currViewProps == null;

    if (firstRun || !Objects.equal(viewProps.name, currViewProps.name)) {
      boolean isAlbumNameEmpty = viewProps.name.isEmpty();
      // An empty name shows the localized unnamed label instead of a blank title.
      String titleText = isAlbumNameEmpty ? CaptureStrings.getString("Album_Unnamed") : viewProps.name;
      view.setName(titleText);
    }

    if (firstRun || !Objects.equal(viewProps.statusText, currViewProps.statusText)) {
      view.setStatusText(viewProps.statusText);
    }

    if (firstRun || !Objects.equal(viewProps.isShared, currViewProps.isShared)) {
      view.setShared(viewProps.isShared);
    }

    if (firstRun || !Objects.equal(viewProps.isPotm, currViewProps.isPotm)) {
      view.setPotm(viewProps.isPotm);
    }

    if (firstRun || !Objects.equal(viewProps.isDirty, currViewProps.isDirty)) {
      view.setDirty(viewProps.isDirty);
    }

    if (firstRun || viewProps.coverFileId != currViewProps.coverFileId) {
      // cover id 1 marks an album without files
      if (viewProps.coverFileId == 1L) {
        imageBinder.resetImageBinding();
        view.setEmptyCoverImage();
      } else {
        imageBinder.bindImage(viewProps.coverFileId, 3);
      }
    }

    // Stored last so that the next call compares against what is now on the view.
    currViewProps = viewProps;
  }

  /**
   * Immutable snapshot of one row's display data; it also carries the modification and creation
   * times that the orderings sort on, and getId exposes the album id.
   */
  public static class ViewProps implements Identifiable {

    private final long id;
    private final String name;
    private final boolean isDirty;
    private final String statusText;
    private final boolean isPotm;
    private final boolean isShared;
    private final double modificationTime;
    private final double creationTime;
    private final long coverFileId;

    private ViewProps(AlbumObject album,
                      long coverFileId,
                      boolean isDirty, String statusText) {
      id = album.id;
      // An album whose remote id equals the Potm winners id is flagged Potm and is never shown as
      // shared, even when sharing is allowed.
      isPotm = java.util.Objects.equals(PotmHelper.POTM_WINNERS, album.getRemoteId());
      isShared = album.isSharingAllowed() && !isPotm;
      name = album.getName();
      modificationTime = album.modificationTime;
      creationTime = album.creationTime;
      this.coverFileId = coverFileId;
      this.isDirty = isDirty;
      this.statusText = statusText;
    }

    @Override
    public long getId() {
      return id;
    }

  }

  /**
   * Memoized map from album id to status text; inputs are compared by reference, so it recomputes
   * only when an input selector returns a new instance.
   */
  private static final Selector<SparseArray<String>> statusTextByAlbumIdSelector = new Selector<SparseArray<String>>() {
    @Override
    public SparseArray<String> selectDerivedState(SelectorContext context) {
      final SparseArray<String> prevStatusTextByAlbumId = context.<SparseArray<String>>selectPrev(this);

      final SparseArray<AlbumObject> albums = context.select(AlbumListSelectors.nonDeletedAlbumsSelector);
      final SparseArray<AlbumObject> prevAlbums = context.selectPrev(AlbumListSelectors.nonDeletedAlbumsSelector);

      final SparseArray<Integer> fileCountsByAlbumId = context.select(AlbumsState.albumFileCountsSelector);
      final SparseArray<Integer> prevFileCountsByAlbumId = context.selectPrev(AlbumsState.albumFileCountsSelector);

      final Locale locale = context.select(DeviceState.localeSelector);
      final Locale prevLocale = context.selectPrev(DeviceState.localeSelector);

      final SparseArray<UserObject> users = context.select(AlbumsState.allUsersSelector);
      final SparseArray<UserObject> prevUsers = context.selectPrev(AlbumsState.allUsersSelector);

      // With a previous result and identical inputs, the previous array is returned as is, so
      // downstream selectors see no change.
      if (prevStatusTextByAlbumId != null
        && albums == prevAlbums
        && fileCountsByAlbumId == prevFileCountsByAlbumId
        && locale == prevLocale
        && users == prevUsers) {
        return prevStatusTextByAlbumId;
      }

      return map(prevStatusTextByAlbumId, albums, prevAlbums, fileCountsByAlbumId, prevFileCountsByAlbumId, locale, prevLocale, users, prevUsers);
    }

    SparseArray<String> map(SparseArray<String> prevStatusTextByAlbumId,
                            SparseArray<AlbumObject> albums, SparseArray<AlbumObject> prevAlbums,
                            SparseArray<Integer> fileCountsByAlbumId, SparseArray<Integer> prevFileCountsByAlbumId,
                            Locale locale, Locale prevLocale,
                            SparseArray<UserObject> users, SparseArray<UserObject> prevUsers) {
      // With no previous result everything counts as new, and a locale change marks every album's
      // text for rebuilding.
      boolean hasChanged = prevStatusTextByAlbumId == null;
      boolean hasLocaleChanged = prevStatusTextByAlbumId == null || prevLocale != locale;

      SparseArray.Builder<String> statusTextByAlbumId = SparseArray.builder();
      for (AlbumObject album : albums.values()) {
        boolean sharingAllowed = album.isSharingAllowed();
        int fileCount = ensureInt(fileCountsByAlbumId.get(album.id), 0);
        UserObject ownerUser = users.get(album.owner);

        // New albums, or any album after a locale change, get fresh text; the others reuse their
        // previous text unless the sharing flag, file count or owner differ.
        if (hasLocaleChanged || !prevAlbums.containsKey(album.id)) {
          statusTextByAlbumId.put(album.id, AlbumUtils.getStatusTextForAlbumList(fileCount, sharingAllowed, ownerUser));
          hasChanged = true;
        } else {
          AlbumObject prevAlbum = prevAlbums.get(album.id);
          Integer prevFileCount = ensureInt(prevFileCountsByAlbumId.get(album.id), 0);
          UserObject prevOwnerUser = prevUsers.get(album.owner);

          boolean dataChanged = prevAlbum.isSharingAllowed() != sharingAllowed
            || prevFileCount != fileCount
            || !Objects.equal(prevOwnerUser, ownerUser);
          if (dataChanged) {
            statusTextByAlbumId.put(album.id, AlbumUtils.getStatusTextForAlbumList(fileCount, sharingAllowed, ownerUser));
            hasChanged = true;
          } else {
            statusTextByAlbumId.put(album.id, prevStatusTextByAlbumId.get(album.id));
          }
        }
      }
      // When no album needed new text, the previous array instance is returned, which keeps its
      // identity for downstream memoization.
      return hasChanged ? statusTextByAlbumId.build() : prevStatusTextByAlbumId;
    }
  };

  /**
   * A missing count becomes the default; an album with no entry in the counts map counts as 0
   * files.
   */
  private static int ensureInt(Integer value, int defaultValue) {
    return value != null ? value : defaultValue;
  }

  /**
   * Builds ViewProps for each visible album from seven inputs: albums, cover ids, dirty album ids,
   * sharing filter, name filter, status texts and file counts.
   */
  private static final MappingSelector7<SparseArray<AlbumObject>, SparseArray<Long>,
    Set<Long>, Integer, String, SparseArray<String>,
    SparseArray<Integer>, SparseArray<ViewProps>> viewPropsByIdSelector = new MappingSelector7<>(
    AlbumListSelectors.nonDeletedAlbumsSelector,
    AlbumListSelectors.validAlbumCoverIdsSelector,
    AlbumListSelectors.idsOfAlbumsWithDirtyFilesSelector,
    AlbumsState.currentAlbumFilterSelector,
    AlbumsState.currentAlbumNameFilterStringSelector,
    statusTextByAlbumIdSelector,
    AlbumsState.albumFileCountsSelector) {
    @Override
    public SparseArray<ViewProps> map(SparseArray<AlbumObject> albums, SparseArray<Long> coverFileIds,
                                      Set<Long> dirtyAlbums, Integer albumFilter, String albumNameFilter,
                                      SparseArray<String> statusTextByAlbumId, SparseArray<Integer> fileCountsByAlbumId) {
      SparseArray.Builder<ViewProps> viewPropsById = SparseArray.builder();

      for (AlbumObject album : albums.values()) {
        Long coverFileId = coverFileIds.get(album.id);

        // filter 0 shows all albums, 1 hides shared ones, 2 hides unshared ones
        if ((albumFilter != 0
          && (albumFilter == 2 && !album.isSharingAllowed())
          || (albumFilter == 1 && album.isSharingAllowed())) || !albumNameFilter.isEmpty() && !album.getName().toUpperCase().contains(albumNameFilter.toUpperCase())) {
          // Name matching ignores case by comparing upper-cased text: the filter "trip" keeps
          // "Summer Trip" because "SUMMER TRIP" contains "TRIP".
          continue;
        }

        // The cover id is 1 for albums with no files, the mapped cover id when one is present, and
        // 0 when the album has files but no valid cover is mapped.
        ViewProps viewProps = new ViewProps(album,
          fileCountsByAlbumId.get(album.id, 0) > 0
            ? (coverFileId != null ? coverFileId : 0L)
            : 1L,
          dirtyAlbums.contains(album.id),
          statusTextByAlbumId.get(album.id));
        viewPropsById.put(album.id, viewProps);
      }

      return viewPropsById.build();
    }
  };


  /**
   * Newest modification comes first: times 200 and 100 give Double.compare 1, which is negated to
   * -1, so 200 sorts ahead.
   */
  private static final Ordering recentActivityOrdering = new Ordering<ViewProps>() {
    @Override
    public int compare(ViewProps left, ViewProps right) {
      return -Double.compare(left.modificationTime, right.modificationTime);
    }
  };

  /**
   * Newest creation comes first, by the same negated comparison.
   */
  private static final Ordering createdOrdering = new Ordering<ViewProps>() {
    @Override
    public int compare(ViewProps left, ViewProps right) {
      return -Double.compare(left.creationTime, right.creationTime);
    }
  };

  /**
   * Named albums come before unnamed ones, and unnamed albums sort among themselves by newest
   * creation; names compare with String.compareTo, which is case-sensitive, so "Zoo" sorts before
   * "apple".
   */
  private static final Ordering alphabeticalOrdering = new Ordering<ViewProps>() {
    @Override
    public int compare(ViewProps left, ViewProps right) {
      boolean noLeftName = Strings.isNullOrEmpty(left.name);
      boolean noRightName = Strings.isNullOrEmpty(right.name);
      return noLeftName
        ? (noRightName
        ? -Double.compare(left.creationTime, right.creationTime)
        : 1)
        : (noRightName
        ? -1
        : left.name.compareTo(right.name));
    }
  };

  /**
   * Maps the stored sort code to one of the three shared Ordering instances.
   */
  private static final Selector<Ordering<ViewProps>> orderingSelector = MappingSelector.map(
    AlbumsState.currentAlbumSortingSelector,
    (albumSorting) -> {
      // 1001 sorts by creation, 1002 by name, anything else by recent activity
      switch (albumSorting) {
        default:
          return recentActivityOrdering;
        case 1001:
          return createdOrdering;
        case 1002:
          return alphabeticalOrdering;
      }
    });

  public static final Selector<List<ViewProps>> viewPropsSelector = MappingSelector.map(
    viewPropsByIdSelector, orderingSelector,
    (SparseArray<ViewProps> viewPropsById, Ordering<ViewProps> ordering) -> {
      // Returns a new immutable sorted list; immutableSortedCopy is stable, so ties keep the order
      // of viewPropsById.values().
      return ordering.immutableSortedCopy(viewPropsById.values());
    });

}
