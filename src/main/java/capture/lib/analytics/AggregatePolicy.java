package capture.lib.analytics;

/**
 * Resolves the case where an {@link AnalyticsEvent} is tagged with aggregation. If the event
 * aggregates with something it will need to know if it should be sent or not.
 */
public enum AggregatePolicy {
  /** Don't send the first aggregation event even though it is aggregated with something */
  ALWAYS_AGGREGATE,
  /** First aggregation should be sent, all others should be aggregated. */
  SEND_FIRST_EVENT_THEN_AGGREGATE
}
