/*
 * Selects the timeline files whose remote id appears in the coffer move candidate id list and
 * returns them sorted newest first. The inputs come from the all-files, undo and candidate-id
 * selectors.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector3;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class CofferMoveCandidateSelector extends MappingSelector3<FileGrouping.Grouping, UndoState, List<UUID>, List<FileObject>>{

    CofferMoveCandidateSelector() {
        super(
            TimelineState.allFilesSelector,
            UndoState.selector,
            CofferMoveSelectors.candidateIdSelector
        );
    }


    /**
     * Arguments are swapped so that a larger creationTime sorts earlier.
     */
    private static final Comparator<FileObject> newestFirstComparator = (o1, o2) -> Doubles.compare(o2.creationTime, o1.creationTime);

    @Override
    public List<FileObject> map(FileGrouping.Grouping files, UndoState undoState, List<UUID> candidateIds) {
        List<FileObject> candidates = new ArrayList<>();

        for (FileObject file : files) {
            // Files without a remote id are skipped. The list contains check is linear, so the
            // cost grows with files times candidate ids.
            if (file.hasRemoteId() && candidateIds.contains(file.getRemoteId())) {
                candidates.add(file);
            }
        }

        // Sorts in place; Collections.sort is stable, so files with equal creation times keep
        // their timeline order.
        Collections.sort(candidates, newestFirstComparator);

        return candidates;
    }
}
