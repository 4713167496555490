/*
 * The scroll phases that ScrollStateListener callbacks receive as their new state.
 */
package capture.app.widget;

public enum  ScrollState {
	IDLE,
	TOUCH_SCROLL,
	FLING,
	AUTO_SCROLL,
	OVERSCROLL
	;
}
