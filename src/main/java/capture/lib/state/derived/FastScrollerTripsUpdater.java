/*
 * Keeps the fast scroller's trip data in step with the trips setting. Whether it is enabled comes
 * from SettingsState.tripsEnabled; maybeUpdateData asks TimelineService to refresh the trips, and
 * onDisabled clears the stored trips.
 */
package capture.lib.state.derived;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.SelectorContext;
import capture.lib.services.TimelineService;
import capture.lib.state.SettingsState;
import capture.lib.state.TimelineState;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;

public class FastScrollerTripsUpdater extends SearchPollingUpdater {
  private final TimelineService timelineService;

  public FastScrollerTripsUpdater(TimelineService timelineService) {
    super(MappingSelector.map(SettingsState.selector, settingsState -> settingsState.tripsEnabled()), "trips");
    this.timelineService = timelineService;
  }

  @Override
  protected void onDisabled(SelectorContext context) {
    SparseArray fastScrollerTrips = (SparseArray) context.select(TimelineState.fastScrollerTripsSelector);
    // Clears only when trips are stored, so disabling with none present makes no service call; any
    // failure of the clear goes to logException instead of being thrown.
    if (fastScrollerTrips.size() > 0) {
      timelineService.clearFastscrollerTrips().logException("Failed to clear fastscroller trips");
    }
  }

  @Override
  AsyncResult maybeUpdateData() {
    return timelineService.updateFastscrollerTrips();
  }

}
