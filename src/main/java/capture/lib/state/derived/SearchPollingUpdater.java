/*
 * Base class for updaters that poll search-related data. A pass goes further only when the user is
 * logged in, the timeline has a remote id, the subclass's enabled selector is true and a network
 * connection exists. A disabled pass runs onDisabled instead. Fetch timing is held in
 * fetchScheduledAt, in the same seconds as TimeState. A timeline change or a retry sets it, and
 * the fetch runs once that time has passed. Subclasses supply maybeUpdateData, whose result is
 * read as a Boolean meaning the results are complete.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.TimeState;
import capture.lib.state.TimelineState;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;

import java.lang.ref.WeakReference;

abstract class SearchPollingUpdater implements UpdateCoordinator.Updater {
    /**
     * Set once, on the first pass that reaches it, and used only to spot that first pass. Later
     * passes compare against the selector's previous value instead.
     */
    private Object currTimelineFiles;
    /**
     * A value of 0 or less means no fetch is scheduled. Otherwise it is the second at or after
     * which the fetch may run.
     */
    private double fetchScheduledAt;
    private final Selector isEnabledSelector;
    private final String description;

    SearchPollingUpdater(Selector isEnabledSelector, String description) {
        this.isEnabledSelector = isEnabledSelector;
        this.description = description;
    }

    abstract AsyncResult<?> maybeUpdateData();

    abstract void onDisabled(SelectorContext context);

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        boolean isLoggedIn = context.select(SettingsState.isLoggedInSelector);
        if (!isLoggedIn) {
            return UpdateCoordinator.noop;
        }

        boolean hasRemoteIdInTimeline = (Boolean) context.select(TimelineState.hasTimelineRemoteIdSelector);
        if (!hasRemoteIdInTimeline) {
            return UpdateCoordinator.noop;
        }

        final boolean enabled = (Boolean) context.select(isEnabledSelector);
        // Held weakly, so the returned runnable does not keep the context reachable. If the
        // context has already been collected, onDisabled is skipped.
        final WeakReference<SelectorContext> selectorContext = new WeakReference<>(context);
        if (!enabled) {
            return () -> {
                SelectorContext ctx = selectorContext.get();
                if (ctx != null) {
                    onDisabled(ctx);
                }
            };
        }

        final double currSecond = context.select(TimeState.secondSelector);
        DeviceState prevState = context.selectPrev(DeviceState.selector);
        DeviceState currState = context.select(DeviceState.selector);
        // With no previous device state, the network counts as unchanged.
        NetworkConnectionType prevNetwork = prevState == null ? currState.networkConnectionType : prevState.networkConnectionType;
        NetworkConnectionType currNetwork = currState.networkConnectionType;

        if (currNetwork == NetworkConnectionType.NO_CONNECTION) {
            return UpdateCoordinator.noop;
        }

        // whenever network connection changes, reschedule fetch if already scheduled, but don't
        // start it immediately
        if (prevNetwork != currNetwork && this.fetchScheduledAt > 0) {
            this.fetchScheduledAt = currSecond;
        }

        final Object nextTimelineFiles = context.select(TimelineState.allTimelineFilesSelector);
        // The fetch is given the second read in this pass, and its retry times are based on that
        // value.
        final Runnable update = () -> this.performUpdate(currSecond);

        // nothing else to do if we just set the var without changing it
        if (this.currTimelineFiles == null) {
            this.currTimelineFiles = nextTimelineFiles;
            return update;
        }

        // This is a reference comparison, so a new but equal collection still counts as a change.
        final boolean timelineFilesChanged =
            nextTimelineFiles != context.selectPrev(TimelineState.allTimelineFilesSelector);

        // if timeline files changed, schedule a fetch up to 1m in the future, to prevent hammering
        // the API. otherwise, if a fetch is scheduled, only perform it when the scheduled date has
        // passed.
        if (timelineFilesChanged) {
            // For example, a change at second 1000 schedules the fetch for 1060. A further change
            // before then pushes it back again.
            this.fetchScheduledAt = currSecond + 60;
            return UpdateCoordinator.noop;
        } else if (this.fetchScheduledAt <= 0 || this.fetchScheduledAt > currSecond) {
            return UpdateCoordinator.noop;
        }

        return update;
    }

    private void performUpdate(double currSecond) {
        Logger.info("fetching " + description);
        // Cleared before the request, so later passes find nothing due until a callback or a
        // timeline change sets a new time.
        this.fetchScheduledAt = 0;

        this.maybeUpdateData().then(complete -> {
            // Incomplete results trigger a retry 60 seconds after the pass's second, not after the
            // completion time.
            if (!(Boolean) complete) {
                this.fetchScheduledAt = currSecond + 60;
                Logger.debug("Rescheduling fetching " + description + " because backend says results are incomplete");
            }
            return null;
        }).except(e -> {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("Network error updating " + description + ": " + e.getMessage());
            } else {
                Logger.exception(e, "Error updating " + description);
            }
            // Any failure, whether a network error or not, retries 300 seconds later, for example
            // at 1300 for a pass at second 1000.
            this.fetchScheduledAt = currSecond + 300;
            return null;
        }).ignore();
    }
}
