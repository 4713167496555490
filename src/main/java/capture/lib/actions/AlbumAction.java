/*
 * Each action is an immutable carrier of the payload for one album-state change. These cover the
 * first load, the current album, its contents and item, cover files, and the album list's filter,
 * sorting and name filter. Most SparseArray payloads are stored as the value returned by their
 * freeze call, so a null array throws NullPointerException at construction.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.state.AlbumsState;
import capture.lib.util.SparseArray;

/**
 * The set of actions to modify the album section of the state.
 */
public class AlbumAction {
    public static final class Initialize implements Action {
        public final SparseArray users;
        public final SparseArray albums;
        public final SparseArray albumFileChecksums;
        public final SparseArray albumCoverFiles;

        public Initialize(SparseArray users, SparseArray albums,
                          SparseArray albumFileChecksums,
                          SparseArray albumCoverFiles) {
            // users, albums and albumCoverFiles are stored after freeze(); albumFileChecksums is
            // stored exactly as passed.
            this.users = users.freeze();
            this.albums = albums.freeze();
            this.albumFileChecksums = albumFileChecksums;
            this.albumCoverFiles = albumCoverFiles.freeze();
        }
    }

    public static final class SetCurrentAlbum implements Action {
        public final long albumId;

        public SetCurrentAlbum(long albumId) {
            this.albumId = albumId;
        }
    }

    public static final class SetCurrentAlbumContents implements Action {
        public final long albumId;
        public final SparseArray albumFiles;
        public final SparseArray albumComments;
        public final SparseArray albumReactions;
        public final SparseArray subscriptions;

        /**
         * All four arrays go through freeze(), so every argument must be non-null; albumId is
         * stored as given.
         */
        public SetCurrentAlbumContents(long albumId,
                                       SparseArray albumFiles,
                                       SparseArray albumComments,
                                       SparseArray albumReactions,
                                       SparseArray subscriptions) {
            this.albumId = albumId;
            this.albumFiles = albumFiles.freeze();
            this.albumComments = albumComments.freeze();
            this.albumReactions = albumReactions.freeze();
            this.subscriptions = subscriptions.freeze();
        }
    }

    public static class SetCurrentItem implements Action {
        public final long fileId;

        public SetCurrentItem(long fileId) {
            this.fileId = fileId;
        }
    }

    public static final class ApplyFilterToAlbumList implements Action {
        /**
         * The field and the constructor parameter carry the same AlbumsState.AlbumListFilter
         * annotation.
         */
        @AlbumsState.AlbumListFilter
        public final int filterId;

        public ApplyFilterToAlbumList(@AlbumsState.AlbumListFilter int filterId) {
            this.filterId = filterId;
        }
    }

    public static final class ApplySortingToAlbumList implements Action {
        /**
         * The field and the constructor parameter carry the same AlbumsState.AlbumListSorting
         * annotation.
         */
        @AlbumsState.AlbumListSorting
        public final int sortingId;

        public ApplySortingToAlbumList(@AlbumsState.AlbumListSorting int sortingId) {
            this.sortingId = sortingId;
        }
    }

    public static final class SetCoverFiles implements Action {

        public final SparseArray albumCoverFiles;

        public SetCoverFiles(SparseArray albumCoverFiles) {
            this.albumCoverFiles = albumCoverFiles.freeze();
        }
    }

    public static final class ApplyNameFilterToAlbumList implements Action {
        public final String filterText;

        /**
         * The text is stored as passed, null included; no trimming or case change is applied.
         */
        public ApplyNameFilterToAlbumList(String filterText) {
            this.filterText = filterText;
        }
    }
}
