/*
 * The tutorial's view closes the tutorial or pages forward one step.
 */
package capture.lib.views.onboarding;

public interface PostLoginTutorialView {
    public void close();
    public void swipeNext();
}
