/*
 * View contract for the face-grouping screen: toggles two elements and closes.
 */
package capture.lib.views.onboarding;

public interface PostLoginFacialGroupingView extends PostLoginView {
    void showNotNowButton(boolean show);
    void showOnboardingStepText(boolean show);

    void close();
}
