/*
 * Polls for available timeline filters while the filter-update setting is on, and clears active
 * filters when it is off. The enabled flag is mapped from the settings state and passed to the
 * base class along with the name "filters".
 */
package capture.lib.state.derived;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.SelectorContext;
import capture.lib.services.TimelineService;
import capture.lib.state.SettingsState;
import capture.lib.state.TimelineState;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableList;

public class TimelineFiltersUpdater extends SearchPollingUpdater {
  private final TimelineService timelineService;

  public TimelineFiltersUpdater(TimelineService timelineService) {
    super(MappingSelector.map(SettingsState.selector, (settings) -> settings.isUpdateFiltersEnabled()), "filters");
    this.timelineService = timelineService;
  }

  @Override
  protected void onDisabled(SelectorContext selectorContext) {
    // Deactivates only when some filter is active, so an already empty list triggers no service
    // call.
    if (!((ImmutableList) selectorContext.select(TimelineState.activeTimelineFiltersSelector)).isEmpty()) {
      timelineService.deactivateAllTimelineFilters();
    }
  }

  @Override
  AsyncResult maybeUpdateData() {
    return timelineService.updateAvailableTimelineFilters();
  }
}
