/*
 * Supplies ClientStatsReporter instances to code that needs one on demand.
 */
package capture.lib.util;

public interface ClientStatsReporterFactory {
  ClientStatsReporter createClientStatsReporter();
}
