/*
 * Contract for views that say whether fast scrolling is allowed, optionally at a touch position,
 * and that take scaled bottom padding.
 */
package capture.app.widget;

public interface FastScrollable {
	void setBottomPaddingFromScaling(int paddingBottom);

	boolean isFastScrollingAllowed();

	boolean isFastScrollingAllowed(float touchCoordinateFromTop);
}
