/*
 * Single action for the help-me-choose popup: dismissing it.
 */
package capture.lib.views.onboarding;

public interface PostLoginHelpMeChooseView {
    void dismiss();
}
