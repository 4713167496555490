/*
 * Builds one display-props item per non-deleted album, pairing the album's name, ids and
 * modification time with its cover file id. The list stays empty until album state is initialized
 * and the setting read with key 1281 (default false) is true. The mapping selector is wrapped by
 * ValueRetainingListSelector.retainValues. equals and hashCode cover all five fields, and getId
 * exposes the album id through Identifiable.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AlbumSpotlightProps implements Identifiable {
    public final String name;
    public final long id;
    public final UUID remoteId;
    public final long coverFileId;
    public final double modificationTime;

    /**
     * Copies the album's fields once; every field is final, so the props do not change after
     * construction.
     */
    AlbumSpotlightProps(AlbumObject album, long coverFileId){
        this.name = album.getName();
        this.id = album.getId();
        remoteId = album.getRemoteId();
        this.coverFileId = coverFileId;
        this.modificationTime = album.modificationTime;
    }

    public static Selector selector = ValueRetainingListSelector.retainValues(
        new MappingSelector4<SparseArray<AlbumObject>,
                    SparseArray<FileObject>,
                    Boolean,
                    Boolean,
                    List<AlbumSpotlightProps>>(
                AlbumListSelectors.nonDeletedAlbumsSelector,
                AlbumsState.albumCoverFilesSelector,
                AlbumsState.isInitializedSelector,
                new SettingSelector<>(1281L,false, Boolean.class)) {
            @Override
            public List<AlbumSpotlightProps> map(SparseArray<AlbumObject> albums, SparseArray<FileObject> fileObjectSparseArray, Boolean isInitialized, Boolean showCarousel) {
                // Returns a fresh empty list while albums are uninitialized or the setting is off,
                // so nothing is listed until both hold.
                if(!isInitialized || !showCarousel){
                    return new ArrayList<>();
                }
                List<AlbumSpotlightProps> albumProps = new ArrayList<>();
                for (AlbumObject album:albums.values()) {
                    FileObject coverFile = fileObjectSparseArray.get(album.getId());
                    // A missing cover becomes -1, unlike the 0 used by validAlbumCoverIdsSelector;
                    // e.g. an album with no entry in the cover map gets coverFileId -1.
                    long coverFileId = coverFile !=null ? coverFile.getId() : -1;
                    AlbumSpotlightProps props = new AlbumSpotlightProps(album, coverFileId);
                    albumProps.add(props);
                }
                return albumProps;
            }
        }
    );

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlbumSpotlightProps that = (AlbumSpotlightProps) o;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, unlike ==.
        return id == that.id &&
                coverFileId == that.coverFileId &&
                Double.compare(that.modificationTime, modificationTime) == 0 &&
                Objects.equals(name, that.name) &&
                Objects.equals(remoteId, that.remoteId);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(name, id, remoteId, coverFileId, modificationTime);
    }

    @Override
    public long getId() {
        return id;
    }
}
