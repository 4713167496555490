/*
 * Callback receiving a Scrollable together with its newly entered ScrollState.
 */
package capture.app.widget;

public interface ScrollStateListener {
	public void onScrollStateChanged(Scrollable scrollable, ScrollState newState);
}
