/*
 * Contract for the welcome checklist: an overall progress value and the per-task fractions.
 */
package capture.lib.views.gamified;

public interface GamifiedOnboardingView {

    void setProgressPercentage(int updatedValue);

    void setCompletedTasks(double[] progress);
}
