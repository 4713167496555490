/*
 * Base view for the post-login onboarding screens, which receives the step indicator text.
 */
package capture.lib.views.onboarding;

public interface PostLoginView {
    public void setOnboardingStepText(String text);
}
