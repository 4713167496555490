/*
 * Collects the asset ids and checksums of the current album's non-deleted files into two immutable
 * sets and exposes them through one selector. The selector reuses its previous result when the
 * file map instance is unchanged. Otherwise it rebuilds the sets, but it still returns the
 * previous object when the new one is equal. Downstream identity checks therefore see a change
 * only when the contents differ.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

public class CurrentAlbumFileContents {
    public final ImmutableSet<String> assetIds;
    public final ImmutableSet<String> checksums;
    /**
     * Cached at construction, since both sets are immutable and the hash cannot change afterwards.
     */
    private final int hashCode;

    private CurrentAlbumFileContents(ImmutableSet assetIds, ImmutableSet checksums) {
        this.assetIds = assetIds;
        this.checksums = checksums;
        this.hashCode = Objects.hashCode(assetIds, checksums);
    }

    public int hashCode() {
        return this.hashCode;
    }

    public boolean equals(Object other) {
        if (!(other instanceof CurrentAlbumFileContents)) {
            return false;
        } else if (other == this) {
            return true;
        } else if (other.hashCode() != this.hashCode()) {
            return false;
        } else {
            CurrentAlbumFileContents that = (CurrentAlbumFileContents) other;
            return this.assetIds.equals(that.assetIds) && this.checksums.equals(that.checksums);
        }
    }

    private static class CurrentAlbumFileContentsSelector implements Selector<CurrentAlbumFileContents> {

        public CurrentAlbumFileContentsSelector() {
        }

        public CurrentAlbumFileContents selectDerivedState(SelectorContext ctx) {
            Selector<SparseArray<FileObject>> currentAlbumFilesSelector = CurrentAlbumSelectors.nonDeletedCurrentAlbumFilesSelector;
            SparseArray<FileObject> currentAlbumFiles = (SparseArray) ctx.select(currentAlbumFilesSelector);
            CurrentAlbumFileContents prevContents = ctx.selectPrev(this);
            // Compares by reference: the same file map instance means nothing needs rebuilding.
            // prevContents is null on the first run, which forces a build.
            if (prevContents != null && ctx.selectPrev(currentAlbumFilesSelector) == currentAlbumFiles) {
                return prevContents;
            } else {
                ImmutableSet.Builder assetIds = ImmutableSet.builder();
                ImmutableSet.Builder checksums = ImmutableSet.builder();
                Iterator contents = currentAlbumFiles.values().iterator();

                while (contents.hasNext()) {
                    FileObject f = (FileObject) contents.next();
                    String assetId = f.assetId;
                    // Files without an asset id add nothing, and repeated values collapse in the
                    // set builder.
                    if (assetId != null) {
                        assetIds.add(assetId);
                    }

                    if (f.hasChecksum()) {
                        checksums.add(f.getChecksum());
                    }
                }

                CurrentAlbumFileContents result = new CurrentAlbumFileContents(assetIds.build(), checksums.build());
                // Returning the old instance when the contents match keeps the output reference
                // stable, e.g. when only a file field other than asset id or checksum changed.
                return result.equals(prevContents) ? prevContents : result;
            }
        }
    }

    public static Selector selector = new CurrentAlbumFileContentsSelector();
}
