/*
 * Gathers the derived-state selectors behind the free-up-space screen, each mapping
 * FreeUpSpaceState or other selectors into one value so results chain. candidateSelector feeds
 * cutoffPositionSelector and currCategorySelector; that, filtered by the deselected ids, gives
 * selectedCurrCategorySelector and from it the selected size sum. A second chain follows a
 * deletion run: filesToDelete and the per-file state map drive the next-file lookup, the
 * more-to-check and more-to-delete flags, the list ready for deletion and the DeletionReport. The
 * timeline and cloud-shared selectors turn null inputs into empty collections before they reach
 * the candidate selector.
 */
package capture.lib.state.derived.freeupspace;

import capture.lib.Asset;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.FreeUpSpaceState;
import capture.lib.util.SparseArray;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FreeUpSpaceSelectors
{
    /**
     * Immutable snapshot of a deletion run, built by deletionReportSelector from the per-file
     * states.
     */
    public static final class DeletionReport
    {
        /** How much the deletion had progressed, from [0, 1] **/
        public final double progress;

        /** How many files were deleted up until now **/
        public final int deletedCount;

        /** How many files failed to be deleted so far **/
        public final int failedCount;

        /** How many files are to be deleted in total **/
        public final int countToDelete;

        /** The total sum size of the files deleted so far **/
        public final long deletedSumSize;

        /**
         * Copied from FreeUpSpaceState.isDeletionFinished; it is not derived from the counts.
         */
        public final boolean isFinished;


        public DeletionReport(double progress, int deletedCount, int failedCount, int countToDelete, long deletedSumSize, boolean isFinished)
        {
            this.progress = progress;
            this.deletedCount = deletedCount;
            this.failedCount = failedCount;
            this.countToDelete = countToDelete;
            this.deletedSumSize = deletedSumSize;
            this.isFinished = isFinished;
        }

        /**
         * A run counts only when it has files to delete: with countToDelete 0, both this and
         * isActiveDeletionSessionFinished are false whatever isFinished holds.
         */
        public boolean isActiveDeletionSessionInProgress()
        {
            return countToDelete > 0 && !isFinished;
        }

        public boolean isActiveDeletionSessionFinished()
        {
            return countToDelete > 0 && isFinished;
        }
    }


    /** Selects the remote timeline files by their id. The result should _never_ be null. **/
    public static final Selector remoteTimelineDataSelector = new MappingSelector<FreeUpSpaceState, Map<UUID, RemoteFile>>(FreeUpSpaceState.selector)
    {
        @Override
        public Map<UUID, RemoteFile> map(FreeUpSpaceState state)
        {
            // A null timeline becomes an empty immutable map, so the candidate check's remote
            // lookup finds nothing and no file passes it.
            return state.timeline != null ? state.timeline : ImmutableMap.of();
        }
    };

    /** Selects the files shared to the cloud. The result should _never_ be null. **/
    public static final Selector filesCloudSharedSelector = new MappingSelector<FreeUpSpaceState, List<Asset>>(FreeUpSpaceState.selector)
    {
        @Override
        public List<Asset> map(FreeUpSpaceState state)
        {
            // A null list becomes an empty immutable list, so no file is excluded as cloud-shared.
            return state.filesCloudShared != null ? state.filesCloudShared : ImmutableList.of();
        }
    };

    /**
     * Static fields initialize in textual order, and later selectors take these as constructor
     * inputs, so each selector must stay declared above every selector that uses it.
     */
    public static final Selector candidateSelector = new FreeUpSpaceCandidateSelector();
    public static final Selector categoryItemsSelector = new FreeUpSpaceCategoryItemsSelector();

    public static final Selector categorySelector = new MappingSelector<FreeUpSpaceState, Integer>(FreeUpSpaceState.selector)
    {
        @Override
        public Integer map(FreeUpSpaceState state)
        {
            return state.category;
        }
    };

    public static final Selector deletionFinishedSelector = new MappingSelector<FreeUpSpaceState, Boolean>(FreeUpSpaceState.selector)
    {
        @Override
        public Boolean map(FreeUpSpaceState state)
        {
            return state.isDeletionFinished;
        }
    };

    public static final Selector filesToDeleteSelector = new MappingSelector<FreeUpSpaceState, List<FileObject>>(FreeUpSpaceState.selector)
    {
        @Override
        public List<FileObject> map(FreeUpSpaceState state)
        {
            return state.filesToDelete;
        }
    };

    /**
     * Clamps the stored cutoff into the candidate index range. Example with 5 candidates: maxPos
     * is 4, a stored -1 becomes 5/2 = 2 and a stored 7 becomes 4; with 0 or 1 candidates the
     * result is always 0.
     */
    public static final Selector cutoffPositionSelector = new MappingSelector2<FreeUpSpaceState, List<FileObject>, Integer>(FreeUpSpaceState.selector, candidateSelector)
    {
        @Override
        public Integer map(FreeUpSpaceState state, List<FileObject> candidates)
        {
            final int maxPos = candidates.size() - 1;
            if (maxPos <= 0)
            {
                // There's no point in any cutoffPosition if there are not enough files
                return 0;
            }

            int pos = state.cutoffPosition;
            if (pos < 0)
            {
                // Initialize the position to roughly half
                pos = candidates.size() / 2;
            }

            if (pos <= maxPos)
            {
                return pos;
            }
            return maxPos;
        }
    };

    /** see FreeUpSpaceState.fileStateMap **/
    public static final Selector fileStateMapSelector = new MappingSelector<FreeUpSpaceState, SparseArray>(FreeUpSpaceState.selector)
    {
        @Override
        public SparseArray map(FreeUpSpaceState state)
        {
            return state.fileStateMap;
        }
    };

    /** Ids of the files that are currently deselected to be deleted **/
    public static final Selector deselectedFileIdsSelector = new MappingSelector<FreeUpSpaceState, ImmutableSet>(FreeUpSpaceState.selector)
    {
        @Override
        public ImmutableSet map(FreeUpSpaceState state)
        {
            return state.deselectedFileIds;
        }
    };

    public static final Selector sliderStateSelector = new FreeUpSpaceSliderStateSelector();


    /** The candidate files that are in the currently selected category, in the candidates' newest-first order **/
    public static final Selector currCategorySelector = new MappingSelector3<Integer, Integer, List<FileObject>, List<FileObject>>(categorySelector, cutoffPositionSelector, candidateSelector)
    {
        @Override
        public List<FileObject> map(Integer category, Integer cutOffPos, List<FileObject> candidates)
        {
            ArrayList<FileObject> allCurrFiles = new ArrayList<>();

            // Categories 2 and 3 split the newest-first list at cutOffPos: with 5 candidates and
            // cutoff 2, category 2 takes indices 0 and 1 and category 3 takes 2, 3 and 4.
            // Categories 4 and 5 match asset types 2 and 3, the same split the category items use,
            // and any other category value yields an empty list.
            for (int i = 0; i < candidates.size(); i++)
            {
                FileObject file = candidates.get(i);

                // (all) or (newer than the cutoff) or (older than the cutoff) or (videos) or (screenshots)
                if (category == 1 ||

                        ((category == 2) && (i < cutOffPos)) ||
                        ((category == 3) && (i >= cutOffPos)) ||

                        (category == 4 && file.getAssetType() == 2) ||
                        (category == 5 && file.getAssetType() == 3))
                {
                    allCurrFiles.add(file);
                }
            }

            return allCurrFiles;
        }
    };


    /** currCategorySelector, only filtered for selected/deselected files **/
    public static final Selector<List<FileObject>> selectedCurrCategorySelector = new MappingSelector2<List<FileObject>, ImmutableSet, List<FileObject>>(currCategorySelector, deselectedFileIdsSelector)
    {
        @Override
        public List<FileObject> map(List<FileObject> currCategory, ImmutableSet deselectedIds)
        {
            ArrayList<FileObject> selected = new ArrayList<>();

            // Filtering keeps the newest-first order of currCategory.
            for (FileObject file : currCategory)
            {
                if (!deselectedIds.contains(file.id))
                {
                    selected.add(file);
                }
            }

            return selected;
        }
    };


    /** This calculates the total sum size of the currently selected category, filtered with currently deselected files **/
    public static final Selector sumSelectedSizeSelector = new MappingSelector<List<FileObject>, Long>(selectedCurrCategorySelector)
    {
        @Override
        public Long map(List<FileObject> currCategoryFiltered)
        {
            long sum = 0;

            // Only the selected files of the current category are summed, so deselected files
            // never add to the total.
            for (FileObject file : currCategoryFiltered)
            {
                sum += file.getSize();
            }

            return sum;
        }
    };

    /** true if the thumbnail preview obscuring layer should be "visible", i.e. iff FreeUpSpaceState#previewFileId is set **/
    public static final Selector previewVisibleSelector = new MappingSelector<FreeUpSpaceState, Boolean>(FreeUpSpaceState.selector)
    {
        @Override
        public Boolean map(FreeUpSpaceState state)
        {
            // -1 marks no preview. Any other id makes the layer visible, even one outside the
            // current category, for which previewFileObjectSelector gives absent.
            return state.previewFileId != -1L;
        }
    };

    /** Gets the FileObject that is shown in the preview, or absent if it is not in the current category **/
    public static final Selector<Optional<FileObject>> previewFileObjectSelector = new MappingSelector2<FreeUpSpaceState, List<FileObject>, Optional<FileObject>>(FreeUpSpaceState.selector, currCategorySelector)
    {
        @Override
        public Optional<FileObject> map(FreeUpSpaceState state, List<FileObject> filteredFiles)
        {
            // Linear scan by getId over the current category only; the first match wins.
            for (FileObject file : filteredFiles)
            {
                if (file.getId() == state.previewFileId)
                {
                    return Optional.of(file);
                }
            }

            return Optional.absent();
        }
    };

    /** Returns at most one file that still waits to be checked: of the files to delete while a deletion runs, else of the selection **/
    public static final Selector getNextFilesReadyForChecking = new MappingSelector3<List<FileObject>, List<FileObject>, SparseArray, List<FileObject>>(selectedCurrCategorySelector, filesToDeleteSelector, fileStateMapSelector)
    {
        @Override
        public List<FileObject> map(List<FileObject> selected, List<FileObject> filesToDelete, SparseArray fileStateMap)
        {
            ArrayList<FileObject> filesInState = new ArrayList<>();

            // Find the first file that is still in the initial state
            for (FileObject file : filesToDelete.isEmpty() ? selected : filesToDelete)
            {
                int state = FreeUpSpaceState.getFileState(fileStateMap, file.id);
                if (state == 0)
                {
                    filesInState.add(file);
                    break;
                }
            }

            return filesInState;
        }
    };

    /** Returns true when any of the files to delete is still waiting to be checked or deleted. **/
    public static final Selector<Boolean> isMoreToDeleteSelector = new MappingSelector2<List<FileObject>, SparseArray, Boolean>(filesToDeleteSelector, fileStateMapSelector)
    {
        @Override
        public Boolean map(List<FileObject> filesToDelete, SparseArray fileStateMap)
        {
            for (FileObject file : filesToDelete)
            {
                // True while any file is in state 0 or 3, the states picked up by
                // getNextFilesReadyForChecking and filesReadyForDeletion; files in states 4, 5 or
                // 6 do not keep it true.
                int state = FreeUpSpaceState.getFileState(fileStateMap, file.id);

                if (state == 3 || state == 0)
                {
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Keeps every file to delete whose state is 3, in filesToDelete order.
     */
    public static final Selector<List<FileObject>> filesReadyForDeletion = new MappingSelector2<List<FileObject>, SparseArray, List<FileObject>>(filesToDeleteSelector, fileStateMapSelector)
    {
        @Override
        public List<FileObject> map(List<FileObject> filesToDelete, SparseArray fileStateMap)
        {
            ArrayList<FileObject> filteredList = new ArrayList<>();

            for (FileObject file : filesToDelete)
            {
                int state = FreeUpSpaceState.getFileState(fileStateMap, file.id);

                if (state == 3)
                {
                    filteredList.add(file);
                }
            }

            return filteredList;
        }
    };

    /**
     * Same scan as isMoreToDeleteSelector, but only state 0 counts, so it turns false once every
     * file has left state 0.
     */
    public static final Selector<Boolean> isMoreToCheckSelector = new MappingSelector2<List<FileObject>, SparseArray, Boolean>(filesToDeleteSelector, fileStateMapSelector)
    {
        @Override
        public Boolean map(List<FileObject> filesToDelete, SparseArray fileStateMap)
        {
            for (FileObject file : filesToDelete)
            {
                int state = FreeUpSpaceState.getFileState(fileStateMap, file.id);

                if (state == 0)
                {
                    return true;
                }
            }

            return false;
        }
    };


    /**
     * State 5 counts as deleted and adds its size, 6 counts as failed and 4 as pending; any other
     * state adds nothing.
     */
    public static final Selector deletionReportSelector = new MappingSelector3<List<FileObject>, SparseArray, Boolean, DeletionReport>(filesToDeleteSelector, fileStateMapSelector, deletionFinishedSelector)
    {
        @Override
        public DeletionReport map(List<FileObject> filesToDelete, SparseArray fileStateMap, Boolean isDeletionFinished)
        {
            int deletedCount = 0;
            int failureCount = 0;
            long sumDeletedSize = 0;
            int statusPendingDeletionCount = 0;

            for (FileObject file : filesToDelete)
            {
                int status = FreeUpSpaceState.getFileState(fileStateMap, file.id);

                if (status == 5)
                {
                    deletedCount += 1;
                    sumDeletedSize += file.getSize();
                }
                else if (status == 6)
                {
                    failureCount += 1;
                }
                else if (status == 4)
                {
                    statusPendingDeletionCount += 1;
                }
            }

            // Pending files count as progressed. Example: 10 files with 3 in state 5, 1 in state 6
            // and 2 in state 4 give 6/10 = 0.6, with countToDelete 10.
            double progressedCount = deletedCount + failureCount + statusPendingDeletionCount;
            double progress = progressedCount / filesToDelete.size();

            return new DeletionReport(progress, deletedCount, failureCount, filesToDelete.size(), sumDeletedSize, isDeletionFinished);
        }
    };
}
