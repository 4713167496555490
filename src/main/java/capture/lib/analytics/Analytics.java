/*
 * Analytics service contract that also listens for object-store change sets, serves as an
 * update-coordinator updater and is itself an event reporter, adding named-state moves, event
 * contexts, state persistence, async execution and notification tagging.
 */
package capture.lib.analytics;

import capture.lib.objectstore.ChangeSet;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.util.async.AsyncResult;

import java.util.concurrent.Callable;

public interface Analytics extends ChangeSet.ChangeListener, UpdateCoordinator.Updater, AnalyticsEvent {

  /**
   * Interface fields are implicitly public static final, so every implementation shares this
   * single array of event names.
   */
  public static String[] ENGAGEMENT_EVENTS = new String[] { "Freed up space", "Create Private album - success",
      "Create Shared album - success", "Open private album", "Open shared album", "Photos viewed fullscreen",
      "Photos shared", "Photo added to a shared album", "Photo added to a private album", "Search select filter",
      "Search lip select filter", "Photos navigation tapped", "Instants opened", "Collection opened" };

  BackendAnalytics backend();

  AnalyticsEventContext beginContext(ContextEvent contextEvent);

  void exitCurrentState();

  AnalyticsEventContext getContext(ContextEvent contextEvent);

  void moveToState(String state);

  void persistState();

  AsyncResult runAsync(Callable callable);

  void tagNotificationReceived();

}
