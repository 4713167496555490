/*
 * Pairs each in-progress operation with its dirty file object and returns a sparse array of
 * ActiveOperation entries keyed by the file's id. Operation progress, dirty objects and a boolean
 * setting come in as selector inputs, and map does the pairing.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector3;
import capture.lib.state.SyncState;
import capture.lib.util.SparseArray;

class ActiveOperationsForTimelineSelector extends MappingSelector3<SparseArray<Double>, SparseArray<FileObject>, Boolean, SparseArray<ActiveOperationsForTimelineSelector.ActiveOperation>> {
    public final static ActiveOperationsForTimelineSelector selector = new ActiveOperationsForTimelineSelector();

    private ActiveOperationsForTimelineSelector() {
        super(SyncState.operationProgressByIdSelector, SyncState.selectorForDirtyObjectsByIdForCategory(11),
                new SettingSelector<>(1190L, false, Boolean.class));
    }

    @Override
    public SparseArray<ActiveOperation> map(SparseArray<Double> progressById, SparseArray<FileObject> objectsById, Boolean settingDisabled) {
        SparseArray.Builder<ActiveOperation> builder = SparseArray.builder();
        // Only progress ids that have a matching dirty object produce an entry, so operations with
        // no object are silently left out.
        for (SparseArray.Entry<Double> entry : progressById.entries()) {
            FileObject dirtyObject = objectsById.get(entry.key);
            if (dirtyObject != null) {
                builder.put(dirtyObject.id, new ActiveOperation(dirtyObject, entry.value));
            }
        }
        return builder.build();
    }

    /**
     * Immutable holder for one stored object and the progress value it was paired with.
     */
    public static class ActiveOperation {
        public final StoredObject object;
        public final double progress;

        public ActiveOperation(StoredObject object, double progress) {
            this.object = object;
            this.progress = progress;
        }
    }
}
