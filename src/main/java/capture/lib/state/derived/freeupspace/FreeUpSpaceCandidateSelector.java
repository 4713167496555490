package capture.lib.state.derived.freeupspace;

import capture.lib.Asset;
import capture.lib.Checksum;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector4;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.FileGrouping;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Derives the newest-first list of local files whose remote copy matches, skipping cloud-shared
 * files and collapsing each group to its master.
 */
public class FreeUpSpaceCandidateSelector extends MappingSelector4<FileGrouping.Grouping, UndoState, Map<UUID, RemoteFile>, List<Asset>, List<FileObject>>
{
    /** Sorts files by creationTime, newest first (biggest value first) **/
    private static final Comparator<FileObject> newestFirstComparator = (fileA, fileB) -> {
        // Arguments are swapped (B before A) so larger creation times sort first; Doubles.compare
        // also orders NaN consistently.
        return Doubles.compare(fileB.creationTime, fileA.creationTime);
    };

    FreeUpSpaceCandidateSelector()
    {
        super(TimelineState.allFilesSelector,
                UndoState.selector,
                FreeUpSpaceSelectors.remoteTimelineDataSelector,
                FreeUpSpaceSelectors.filesCloudSharedSelector);
    }


    @Override
    public List<FileObject> map(FileGrouping.Grouping allFiles, UndoState undoState, Map<UUID,RemoteFile> remoteTimeline, List<Asset> filesCloudShared)
    {
        // Groups that must not be deleted: those containing any file that is not safe to delete
        HashSet<UUID> dontDeleteGroups = new HashSet<>();

        // First pass: a single unsafe member marks its whole group, so the second pass can accept
        // or reject a group by its master alone.
        for (FileObject file : allFiles)
        {
            UUID groupId = file.getGroupId();
            if (groupId != null)
            {
                // Make sure the group of this file will not be deleted, if any other file inside this group isn't safe to delete
                final boolean safeToDelete = isFileCandidateForDeletion(file, undoState, remoteTimeline);
                if (!safeToDelete)
                {
                    dontDeleteGroups.add(groupId);
                }
            }
        }


        // Collect all files in the clouds to prevent them from being deleted
        final HashSet<String> fileIdsShared = new HashSet<>();
        // A set makes the per-file shared check constant time instead of scanning the asset list
        // for every file.
        for (Asset asset : filesCloudShared)
        {
            fileIdsShared.add(asset.getId());
        }


        final ArrayList<FileObject> candidateFiles = new ArrayList<>();

        // Shared files are skipped even when they would pass every other check.
        for (FileObject file : allFiles)
        {
            // Skip files that are shared to the cloud
            if (fileIdsShared.contains(file.assetId))
            {
                continue;
            }

            final UUID groupId = file.getGroupId();
            // Non-master group members are never added; deleting the master stands for the group,
            // so each group appears at most once.
            if (groupId != null)
            {
                // Only accept the master file from a group
                if (file.isMaster() && !dontDeleteGroups.contains(groupId))
                {
                    // Every file in this group already passed the deletion check, so the master needs no further check
                    candidateFiles.add(file);
                }
            }
            else
            {
                // File is not a part of any group - it can be deleted alone if it meets other conditions
                if (isFileCandidateForDeletion(file, undoState, remoteTimeline))
                {
                    // Ungrouped files get the full check here because the first pass only looked
                    // at grouped files.
                    candidateFiles.add(file);
                }
            }
        }

        // Sort so that the newest are first
        Collections.sort(candidateFiles, newestFirstComparator);

        return candidateFiles;
    }


    /**
     * Checks if the file is safe to be deleted. This checks the following:
     * Verifies that the file has a remote id, remoteTimeline contains the file, that the file sizes match and checksums match.
     *
     * Also checks the UndoState if we are already about to delete the object
     *
     * @return true if the file is safe to delete from local storage
     */
    private static boolean isFileCandidateForDeletion(FileObject localFile, UndoState undoState, Map<UUID, RemoteFile> remoteTimeline)
    {
        // Each check below returns false on the first failure; the order only affects which test
        // ends the check early.
        if (localFile.assetId == null)
        {
            return false;
        }

        if (localFile.isPendingDeletion())
        {
            // A deletion is already pending for this file
            return false;
        }

        // A zero or negative size would let an empty local file match an empty remote record and
        // be deleted.
        if (localFile.getSize() <= 0)
        {
            // to prevent obvious rogue cases, like remote size and local size being both 0
            return false;
        }

        if (!localFile.hasChecksum())
        {
            return false;
        }

        if (!localFile.hasRemoteId())
        {
            return false;
        }

        // Both undo sets are keyed by the local id, so a file whose delete can still be undone is
        // never offered again.
        if (undoState.undoableObjectDeletes.contains(localFile.id))
        {
            return false;
        }

        if (undoState.undoableAssetDeletes.contains(localFile.id))
        {
            return false;
        }


        // The remote map is keyed by remote id, not local id; the hasRemoteId check above
        // guarantees a key exists.
        RemoteFile remoteFile = remoteTimeline.get(localFile.getRemoteId());
        if (remoteFile == null)
        {
            return false;
        }

        if (remoteFile.size != localFile.getSize())
        {
            return false;
        }

        // The remote file must have a checksum that matches the local one
        Checksum remoteChecksum = remoteFile.checksum;
        // A missing remote checksum counts as a mismatch, so only verified copies qualify.
        if (remoteChecksum == null || !remoteChecksum.equals(localFile.getChecksum()))
        {
            return false;
        }

        return true;
    }

}
