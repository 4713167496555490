/*
 * Tests of choosing which backed-up files may be deleted to free space. The helpers build file
 * objects that each carry a remote id, a size of 100 and one shared checksum. They also build the
 * matching remote files, and proxy assets that stand in for the cloud-shared list. The first test
 * calls FreeUpSpaceCandidateSelector.map directly with a grouping, the initial undo state, the
 * remote files by id and the shared assets. The second dispatches a deletion start through a
 * StateStore and reads the next files to check through a SelectorContext.
 */
package capture.lib.state.derived.freeupspace;

import capture.lib.Asset;
import capture.lib.Checksum;
import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.SelectorContext;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

public class FreeUpSpaceCandidateSelectorTest {

    /**
     * The one checksum given to every file object and remote file built here.
     */
    private static final Checksum CHECKSUM = new Checksum("da39a3ee5e6b4b0d3255bfef95601890afd80709");

    private static FileObject backedUpFile(long id, String assetId, UUID remoteId) {
        FileObject.Builder builder = new FileObject.Builder();
        builder.id = id;
        builder.owner = 1;
        builder.parent = 1;
        // For asset-1 this gives asset-1.jpg.
        builder.name = assetId + ".jpg";
        builder.dirPath = "";
        builder.assetId = assetId;
        builder.setRemoteId(remoteId);
        builder.setSize(100, false);
        builder.setChecksum(CHECKSUM);
        return new FileObject(builder);
    }

    private static RemoteFile remote(UUID id) {
        return new RemoteFile(id, "", "a.jpg", UUID.randomUUID(), 100, CHECKSUM, 0, 0, 0, 0, 0, 0, 0, null, false, false,
                ImmutableList.of());
    }

    /** An asset that only answers getId(), as in the list of assets shared to the cloud. */
    private static Asset sharedAsset(String id) {
        // Every call on this proxy, whatever the method, returns the id string.
        return (Asset) Proxy.newProxyInstance(Asset.class.getClassLoader(), new Class<?>[] {Asset.class},
                (proxy, method, args) -> id);
    }

    @Test
    public void filesSharedToTheCloudAreNotOfferedForDeletion() {
        UUID keptRemoteId = UUID.randomUUID();
        UUID sharedRemoteId = UUID.randomUUID();
        FileObject kept = backedUpFile(1, "asset-1", keptRemoteId);
        FileObject shared = backedUpFile(2, "asset-2", sharedRemoteId);
        // One group, keyed 1, holding both files under their ids 1 and 2.
        FileGrouping.Grouping allFiles = new FileGrouping.Grouping(SparseArray.of(1L,
                new FileGrouping.Group(1, SparseArray.<FileObject>builder().put(1, kept).put(2, shared).build())));

        // Both files have a remote file in the map, so the only difference between them is that
        // asset-2 is in the shared list.
        List<FileObject> candidates = new FreeUpSpaceCandidateSelector().map(allFiles, State.createInitialState().undo,
                ImmutableMap.of(keptRemoteId, remote(keptRemoteId), sharedRemoteId, remote(sharedRemoteId)),
                Collections.singletonList(sharedAsset("asset-2")));

        assertEquals(Collections.singletonList(kept), candidates);
    }

    @Test
    public void aFileToDeleteThatTheSelectionNoLongerHoldsIsStillChecked() {
        FileObject file = backedUpFile(1, "asset-1", UUID.randomUUID());
        // The file enters a deletion through the store without ever being put in the selection, so
        // the selector has to find it from the deletion alone.
        State deleting = new StateStore(State.createInitialState())
                .dispatch(new FreeUpSpaceActions.DeletionStarted(Collections.singletonList(file)));

        Object next = new SelectorContext(new HashMap(), deleting).select(FreeUpSpaceSelectors.getNextFilesReadyForChecking);

        assertEquals(Collections.singletonList(file), next);
    }
}
