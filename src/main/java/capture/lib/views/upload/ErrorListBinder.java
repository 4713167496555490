/*
 * Derives from the sync state which syncs failed and groups them by error code. It feeds an
 * ErrorListView the failing syncs of the error type chosen in ErrorListState.
 * syncObjectsWithErrorSelector filters the failures, and the current-type, first-per-type and
 * count selectors all build on it. setCurrentErrorType dispatches to the store. The changed state
 * then flows back through selectDerivedState, whose Runnable pushes the list when it changed.
 */
package capture.lib.views.upload;

import capture.lib.actions.ErrorListAction;
import capture.lib.analytics.Analytics;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.ErrorListState;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.Map;

public class ErrorListBinder extends BaseUpdatingViewBinder {
    public static final Selector viewPropsSelector = new MappingSelector<Integer, ViewProps>(
            ErrorListState.currentErrorTypeSelector) {
        @Override
        public ViewProps map(Integer currentErrorType) {
            return new ViewProps(currentErrorType);
        }
    };

    /**
     * Keeps only syncs whose lastError is nonzero, keyed by sync id; an empty input gives an empty
     * array.
     */
    public static final Selector syncObjectsWithErrorSelector = new MappingSelector<SparseArray, SparseArray>(SyncState.syncsByParentSelector) {
        @Override
        public SparseArray map(SparseArray syncsByParents) {
            SparseArray.Builder result = SparseArray.builder();
            for (SyncObject sync : (Iterable<SyncObject>) syncsByParents.values()) {
                if (sync.lastError != 0) {
                    result.put(sync.id, sync);
                }
            }
            return result.build();
        }
    };

    /**
     * Filters the failing syncs to those whose lastError equals the chosen type; since the input
     * already excludes code 0, a current type of 0 yields an empty result.
     */
    public static final Selector syncObjectWithCurrentErrorTypeSelector = new MappingSelector2<SparseArray, ViewProps, SparseArray> (syncObjectsWithErrorSelector, viewPropsSelector){
        @Override
        public SparseArray map(SparseArray syncObjectsWithErrorSelector, ViewProps viewProps) {
            int currentErrorType = viewProps.currentErrorType;
            SparseArray.Builder result = SparseArray.builder();
            for (SyncObject sync : (Iterable<SyncObject>) syncObjectsWithErrorSelector.values()) {
                if(sync.lastError == currentErrorType){
                    result.put(sync.id, sync);
                }
            }
            return result.build();
        }
    };

    /**
     * Keeps one sync per distinct error code, the first met in values() order, but keys the result
     * by sync id, in HashMap iteration order. Example: values() yielding 10 and 11 with code 3,
     * then 12 with code 7, gives {10, 12}.
     */
    public static final Selector firstSyncObjectOfErrorTypeSelector = new MappingSelector<SparseArray, SparseArray>(syncObjectsWithErrorSelector) {
        @Override
        public SparseArray map(SparseArray input) {
            Map<Integer, SyncObject> syncObjectByErrorType = new HashMap<>();

            for (SyncObject sync : (Iterable<SyncObject>) input.values()) {
                if (!syncObjectByErrorType.containsKey(sync.lastError)){
                    syncObjectByErrorType.put(sync.lastError, sync);
                }
            }

            SparseArray.Builder result = SparseArray.builder();

            for (SyncObject sync : syncObjectByErrorType.values()) {
                result.put(sync.id, sync);
            }
            return result.build();
        }
    };

    /**
     * Counts failures per error code, keyed by code; input2 only sets the initial capacity, as it
     * holds one entry per code. Example: codes 3, 3, 7 give {3: 2, 7: 1}.
     */
    public static final Selector errorCountByTypeSelector = new MappingSelector2<SparseArray, SparseArray, SparseArray>(syncObjectsWithErrorSelector, firstSyncObjectOfErrorTypeSelector) {
        @Override
        public SparseArray map(SparseArray input1, SparseArray input2) {
            SparseArray result = new SparseArray(input2.size());

            for (SyncObject sync : (Iterable<SyncObject>) input1.values()) {
                Integer i = (Integer) result.get(sync.lastError);
                result.put(sync.lastError, (i == null ? 0 : i) + 1);
            }

            return result;
        }
    };

    /**
     * Total number of failing syncs, whereas errorTypesCountSelector gives the number of distinct
     * error codes.
     */
    public static final Selector errorCountSelector = new MappingSelector<SparseArray, Integer>(syncObjectsWithErrorSelector) {
        @Override
        public Integer map(SparseArray input) {
            return input.size();
        }
    };

    public static final Selector errorTypesCountSelector = new MappingSelector<SparseArray, Integer>(firstSyncObjectOfErrorTypeSelector) {
        @Override
        public Integer map(SparseArray input) {
            return input.size();
        }
    };

    /**
     * Cached view props from previous update run.
     */
    private ViewProps currViewProps;
    private SparseArray currErrors;

    private final ErrorListView view;
    private final StateStore stateStore;

    final ImageFetcher imageFetcher;

    /**
     * Each construction logs an errorListOpen event.
     */
    public ErrorListBinder(ErrorListView view, StateStore stateStore, ImageFetcher imageFetcher, UpdateCoordinator updateCoordinator, Analytics analytics) {
        super(updateCoordinator);

        this.stateStore = stateStore;
        this.imageFetcher = imageFetcher;
        this.view = view;

        analytics.errorListOpen();
    }

    public static final class ViewProps {
        private final int currentErrorType;

        ViewProps(int currentErrorType){
            this.currentErrorType = currentErrorType;
        }
    }

    /**
     * Only dispatches the action; the view changes later, when the store's new error type reaches
     * selectDerivedState.
     */
    public void setCurrentErrorType(int errorType){
        stateStore.dispatch(new ErrorListAction.SetCurrentErrorType(errorType));
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selector) {
        ViewProps viewProps = (ViewProps) selector.select(viewPropsSelector);
        SparseArray errors = (SparseArray) selector.select(syncObjectWithCurrentErrorTypeSelector);
        // Both values are compared by reference with their previous selector results, so new
        // instances always yield a Runnable.
        if (selector.selectPrev(this) != null &&
                viewProps == selector.selectPrev(viewPropsSelector)
                && errors == selector.selectPrev(syncObjectWithCurrentErrorTypeSelector)) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // A null cached props marks the first run, which always pushes; after that the list is
            // pushed only when it is unequal under equals to the cached one.
            if (currViewProps == null ||
                    ! Objects.equal(errors, currErrors)) {
                view.setErrorList(errors);
            }
            currViewProps = viewProps;
            currErrors = errors;
        };
    }
}
