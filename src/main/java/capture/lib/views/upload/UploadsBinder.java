/*
 * Drives the uploads screen from the state store. On each update cycle, selectDerivedState reads
 * the error-list, upload count, queued count, network type, weekly chart and show-error-list
 * selectors, plus one integer setting. It returns a no-op when a previous result exists and every
 * selector output equals its previous value. Otherwise it returns a Runnable that compares each
 * value with the curr fields last pushed, calls only the matching UploadsView methods, and then
 * records the new values. toggleShowErrorList flips the flag by dispatching an action, and the
 * change comes back through the selector on a later cycle.
 */
package capture.lib.views.upload;

import capture.lib.CaptureStrings;
import capture.lib.actions.UploadsAction;
import capture.lib.analytics.Analytics;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.UploadsState;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class UploadsBinder extends BaseUpdatingViewBinder {
    private final UploadsView view;

    /**
     * Wraps the show-error-list flag in a ViewProps; the typed overload does the work, and the
     * Object overload only casts.
     */
    private static final Selector viewPropsSelector = new MappingSelector(UploadsState.showErrorListSelector) {
        @Override
        public Object map(Object showErrorList) {
            return map((Boolean) showErrorList);
        }

        public ViewProps map(Boolean showErrorList) {
            return new ViewProps(showErrorList);
        }
    };

    private final SettingsState settingsState;
    private final Analytics analytics;

    /**
     * Props pushed by the last Runnable; null before the first one runs, which makes that run push
     * everything.
     */
    private ViewProps currViewProps;

    private Selector numOfUploadsSelector =
            CollectionSelectors.collectionSize(TimelineState.allTimelineFilesSelector);
    /**
     * Builds the chart data as a map. "labels" holds seven weekday abbreviations in the default
     * locale, from six days ago through today (if today is Monday they run Tuesday to Monday).
     * "serieLabels" holds the localized success and fail names, and "series" holds the success and
     * error count arrays as two rows.
     */
    private Selector uploadsStatsSelector =
            new MappingSelector(SyncState.selector) {
                @Override
                public Object map(Object syncState) {
                    return map((SyncState) syncState);
                }

                public HashMap map(SyncState syncState) {
                    HashMap stats = new HashMap<>();

                    long[][] data = new long[][] {syncState.uploadSuccessCounts, syncState.uploadErrorCounts};
                    String[] labels;
                    Date date = new Date();
                    labels = new String[] {
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,6)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,5)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,4)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,3)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,2)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(subtractDays(date,1)),
                            new SimpleDateFormat("EE", Locale.getDefault()).format(date)
                    };

                    stats.put("labels", labels);
                    stats.put("serieLabels", new String[]{
                            CaptureStrings.getString("Generic_Success"),
                            CaptureStrings.getString("Generic_Fail")
                    });
                    stats.put("series", data);

                    return stats;
                }
            };

    private StateStore stateStore;

    public UploadsBinder(UploadsView view, StateStore stateStore, UpdateCoordinator updateCoordinator, Analytics analytics) {
        super(updateCoordinator);
        this.stateStore = stateStore;
        this.view = view;
        this.analytics = analytics;

        // Held from the state at construction; numOnDevice is read from this same object on every
        // cycle.
        this.settingsState = stateStore.getState().settings;

        // Opening is reported once per binder, on construction.
        analytics.uploadsViewOpen();
    }

    public void toggleShowErrorList() {
        analytics.uploadsViewToggleShowErrorList();
        // Dispatches the opposite of the last pushed flag, or false before any props have been
        // pushed. The view only changes after the action updates state and a later cycle runs.
        boolean show = currViewProps != null && !currViewProps.showErrorList;
        stateStore.dispatch(new UploadsAction.SetShowErrorList(show));
    }

    /**
     * Moves the date back by whole calendar days in the default time zone; for example, 6 days
     * back from a Sunday gives the previous Monday.
     */
    private Date subtractDays(Date date, int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ViewProps props = (ViewProps) selectorContext.select(viewPropsSelector);
        // Read from the settings object with default 0 rather than through a selector, so it takes
        // no part in the unchanged check below.
        Integer numOnDevice = settingsState.getSettingAsInt(1185L, 0);

        Integer errorCount = (Integer) selectorContext.select(ErrorListBinder.errorCountSelector);
        SparseArray errorCountByType = (SparseArray) selectorContext.select(ErrorListBinder.errorCountByTypeSelector);
        Integer errorTypesCount = (Integer) selectorContext.select(ErrorListBinder.errorTypesCountSelector);
        SparseArray errors = (SparseArray) selectorContext.select(ErrorListBinder.firstSyncObjectOfErrorTypeSelector);

        final Integer numUploads = (Integer) selectorContext.select(numOfUploadsSelector);
        final Integer numQueued = selectorContext.select(SyncState.pendingOrPreparingUploadFilesCountSelector);

        final NetworkConnectionType connectionType =
                selectorContext.select(DeviceState.networkConnectionTypeSelector);

        HashMap uploadStats = (HashMap) selectorContext.select(uploadsStatsSelector);

        // Skips the update only when this binder has produced a result before and each selector
        // output equals its previous one by equals(); any difference returns the Runnable.
        if (selectorContext.selectPrev(this) != null &&
                props.equals(selectorContext.selectPrev(viewPropsSelector)) &&
                errorCount.equals(selectorContext.selectPrev(ErrorListBinder.errorCountSelector)) &&
                errorTypesCount.equals(selectorContext.selectPrev(ErrorListBinder.errorTypesCountSelector)) &&
                errorCountByType.equals(selectorContext.selectPrev(ErrorListBinder.errorCountByTypeSelector)) &&
                errors.equals(selectorContext.selectPrev(ErrorListBinder.firstSyncObjectOfErrorTypeSelector)) &&
                numUploads.equals(selectorContext.selectPrev(numOfUploadsSelector)) &&
                numQueued.equals(selectorContext.selectPrev(SyncState.pendingOrPreparingUploadFilesCountSelector)) &&
                connectionType.equals(selectorContext.selectPrev(DeviceState.networkConnectionTypeSelector)) &&
                uploadStats.equals(selectorContext.selectPrev(uploadsStatsSelector))) {
            return UpdateCoordinator.noop;
        }

        final NetworkConnectionType currentConnectionType = connectionType;
        // The Runnable keeps its own comparison against the curr fields, because the check above
        // compares with the previous selection, not with what the view last received.
        return () -> {
            boolean hasCurrentProps = currViewProps != null;

            if (!hasCurrentProps || !Objects.equal(props, currViewProps)) {
                view.showErrorList(props.showErrorList);
            }

            if (!hasCurrentProps ||
                    !Objects.equal(errorCount, currErrorCount) ||
                    !Objects.equal(errorTypesCount, currErrorTypesCount)) {
                view.showErrorToggle(errorCount, errorTypesCount);

                // The celebration is shown only when the counts change and the error count is
                // zero, or on the first push with zero errors, not on every cycle.
                if (errorCount == 0) {
                    view.showNoErrorCelebration();
                }
            }

            if (!hasCurrentProps || !Objects.equal(uploadStats, currUploadStats)) {
                view.populateChart(uploadStats);
            }

            // The error list is rebuilt when either the first record per error type or the
            // per-type counts change.
            if (!hasCurrentProps || !Objects.equal(errors, currErrors) ||
                    !Objects.equal(errorCountByType, currUniqueErrorCount)) {
                view.populateErrorList(errors, errorCountByType);
            }

            if (!hasCurrentProps || !Objects.equal(numOnDevice, currNumOnDevice)) {
                view.setNumberOfItemsOnDevice(numOnDevice);
            }

            if (!hasCurrentProps || !Objects.equal(numUploads, currNumUploads)) {
                view.setNumberOfItemsUploaded(numUploads);
            }

            if (!hasCurrentProps || !Objects.equal(numQueued, currNumQueued)) {
                view.setNumberOfItemsQueued(numQueued);
            }

            if (!hasCurrentProps || !Objects.equal(currentConnectionType, currConnectionType)) {
                view.setConnection(currentConnectionType);
            }

            // What was pushed is recorded only after all view calls, so the next Runnable compares
            // against the view's current contents.
            currViewProps = props;
            currErrorCount = errorCount;
            currErrorTypesCount = errorTypesCount;
            currUniqueErrorCount = errorCountByType;
            currErrors = errors;
            currUploadStats = uploadStats;
            currNumOnDevice = numOnDevice;
            currNumUploads = numUploads;
            currNumQueued = numQueued;
            currConnectionType = currentConnectionType;
        };
    }

    /**
     * Holds the show-error-list flag that the Runnable pushes and toggleShowErrorList negates.
     */
    public static final class ViewProps {
        private final Boolean showErrorList;

        ViewProps(Boolean showErrorList) {
            this.showErrorList = showErrorList;
        }
    }

    /**
     * Values last pushed to the view, written only at the end of the Runnable;
     * currUniqueErrorCount holds the per-type error counts.
     */
    private Integer currErrorCount;
    private Integer currErrorTypesCount;
    private SparseArray currUniqueErrorCount;
    private SparseArray currErrors;
    private HashMap currUploadStats;
    private Integer currNumOnDevice;
    private Integer currNumUploads;
    private Integer currNumQueued;
    private NetworkConnectionType currConnectionType;
}
