/*
 * Binds one album row of the share dialog and builds the row data the dialog lists. The static
 * helpers turn album, cover and checksum maps into ShareItemViewProps sorted newest first, with a
 * description saying how many selected items each album already holds; bind then pushes one such
 * props object into an item view, and onSelected hands the album id back to the dialog binder.
 */
package capture.lib.views.misc.share;

import capture.lib.CaptureStrings;
import capture.lib.Checksum;
import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ShareDialogItemBinder {
  private final ShareDialogBinder dialogBinder;
  private final ImageBinder imageBinder;
  private final ShareDialogView.ShareDialogItemView view;

  ShareDialogItemBinder(
      ShareDialogView.ShareDialogItemView view, ShareDialogBinder binder) {
    this.view = view;
    this.dialogBinder = binder;
    // Shares the dialog binder's image fetcher; fetched images land on this row's view.
    this.imageBinder =
        ImageBinder.from(
            binder.imageFetcher, view,
            (v, image) -> v.setImage(image));
  }

  // Share-target-specific binding methods

  private static String albumDescription(
      boolean isShared, Integer alreadyInAlbum, int totalSelected) {
    StringBuilder desc = new StringBuilder();
    // Null or zero means nothing is already included, so only the shared or private label is
    // written.
    if (alreadyInAlbum != null && alreadyInAlbum > 0) {
      // With one selected item, any match means that item is in the album.
      if (totalSelected == 1) {
        desc.append(CaptureStrings.getString("ShareDialog_Target_SingleAlreadyIncluded"));
      } else if (alreadyInAlbum < totalSelected) {
        desc.append(
            CaptureStrings.formatString("ShareDialog_Target_SomeAlreadyIncluded", alreadyInAlbum));
      } else {
        desc.append(CaptureStrings.getString("ShareDialog_Target_AllAlreadyIncluded"));
      }
      desc.append(" \u2022 ");
    }
    desc.append(
        CaptureStrings.getString(
            isShared ? "ShareDialog_Target_Shared" : "ShareDialog_Target_Private"));
    return desc.toString();
  }

  public void bind(ShareItemViewProps props) {
    // A row is disabled once the album holds every selected item, e.g. 3 of 3; 2 of 3 stays
    // enabled.
    view.setEnabled(props.alreadyInAlbum < props.selectedCount);
    // The helpers default a missing cover to -1, which lands here and shows the placeholder.
    if (props.coverId > 0) {
      imageBinder.bindImage(props.coverId, 0);
    } else {
      // Clears whatever an earlier bind on this binder requested before the placeholder is set.
      imageBinder.resetImageBinding();
      view.setPlaceholderImage();
    }
    view.setItemTitle(props.title);
    view.setItemDescription(props.description);
  }

  public void onSelected(ShareItemViewProps props) {
    // Passes the count along so the dialog binder knows how many selected items the album already
    // has.
    dialogBinder.addToAlbum(props.id, props.alreadyInAlbum);
  }

  // Conversions to dumb data containers.

  private static final Ordering ordering =
      Ordering.from(
          (ShareItemViewProps lhs, ShareItemViewProps rhs) ->
              Double.compare(rhs.modificationTime, lhs.modificationTime));

  // Album mode: every album is described as shared.
  static ImmutableList createItemViewProps(
      SparseArray albumsById,
      SparseArray albumCovers,
      SparseArray alreadyInAlbumValues,
      Integer selectedCount) {
    // Missing covers default to -1 and missing counts to 0, so every album in albumsById yields
    // exactly one row.
    List<ShareItemViewProps> props = new ArrayList<>();
    for (AlbumObject album : (Iterable<AlbumObject>) albumsById.values()) {
      long albumId = album.id;
      long coverId = (Long) albumCovers.get(albumId, Long.valueOf(-1L));
      Integer alreadyInAlbum = (Integer) alreadyInAlbumValues.get(albumId, Integer.valueOf(0));
      props.add(
          new ShareItemViewProps(
              album.id,
              coverId,
              album.getName(),
              albumDescription(true, alreadyInAlbum, selectedCount),
              album.modificationTime,
              alreadyInAlbum,
              selectedCount));
    }

    return ordering.immutableSortedCopy(props);
  }

  // AddToAlbum mode: descriptions follow each album's sharing setting.
  static ImmutableList createItemPropsForAddToAlbum(
      SparseArray albumsById,
      SparseArray albumCovers,
      SparseArray alreadyInAlbumValues,
      Integer selectedCount) {
    // Identical to createItemViewProps except that the sharing label comes from
    // album.isSharingAllowed() instead of always shared.
    List<ShareItemViewProps> props = new ArrayList<>();
    for (AlbumObject album : (Iterable<AlbumObject>) albumsById.values()) {
      long albumId = album.id;
      long coverId = (Long) albumCovers.get(albumId, Long.valueOf(-1L));
      Integer alreadyInAlbum = (Integer) alreadyInAlbumValues.get(albumId, Integer.valueOf(0));
      props.add(
          new ShareItemViewProps(
              album.id,
              coverId,
              album.getName(),
              albumDescription(album.isSharingAllowed(), alreadyInAlbum, selectedCount),
              album.modificationTime,
              alreadyInAlbum,
              selectedCount));
    }

    return ordering.immutableSortedCopy(props);
  }

  static SparseArray getAlreadyInAlbumCount(
      SparseArray itemsToChecksumsByAlbum, ImmutableSet myChecksums) {
    SparseArray.Builder counts = SparseArray.builder();
    // Every album key gets an entry, even when its count is 0.
    for (long albumId : itemsToChecksumsByAlbum.keys()) {
      // Count the album's checksums that are among myChecksums.
      int count = 0;
      // Example: album checksums {a, b, c} against myChecksums {b, c, d} gives 2; a checksum
      // stored twice in one album is counted twice.
      for (Checksum c :
          (Iterable<Checksum>) ((SparseArray) itemsToChecksumsByAlbum.get(albumId)).values()) {
        if (myChecksums.contains(c)) {
          ++count;
        }
      }
      counts.put(albumId, count);
    }

    return counts.build();
  }

  /**
   * Immutable row data; equality covers all seven fields, so a changed count or description makes
   * two rows unequal.
   */
  public static class ShareItemViewProps implements Identifiable {
    private final long id;
    private final long coverId;
    private final String title;
    private final String description;
    private final double modificationTime;
    private final int alreadyInAlbum;
    private final int selectedCount;

    public ShareItemViewProps(
        long id,
        long coverId,
        String title,
        String description,
        double modificationTime,
        int alreadyInAlbum,
        int selectedCount) {
      this.id = id;
      this.coverId = coverId;
      this.title = title;
      this.description = description;
      this.modificationTime = modificationTime;
      this.alreadyInAlbum = alreadyInAlbum;
      this.selectedCount = selectedCount;
    }

    @Override
    public long getId() {
      return id;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null || getClass() != obj.getClass()) {
        return false;
      } else {
        ShareItemViewProps that = (ShareItemViewProps) obj;
        return id == that.id
            && coverId == that.coverId
            && Double.compare(that.modificationTime, modificationTime) == 0
            && alreadyInAlbum == that.alreadyInAlbum
            && selectedCount == that.selectedCount
            && title.equals(that.title)
            && description.equals(that.description);
      }
    }

    @Override
    public int hashCode() {
      // Hashes the same seven fields equals compares, keeping the two consistent.
      return Objects.hash(
          id, coverId, title, description, modificationTime, alreadyInAlbum, selectedCount);
    }
  }
}
