package capture.app.widget;

/**
 * Something that can be scrolled up and down
 */
public interface Scrollable {
	void addScrollListener(ScrollListener listener);
	void removeScrollListener(ScrollListener listener);
	void setTopPadding(int top);
	void setBottomPadding(int bottom);
	/**
	 * Current vertical scroll offset; it is expected to lie between getMinOffsetY and
	 * getMaxOffsetY.
	 */
	int getOffsetY();
	int getMinOffsetY();
	int getMaxOffsetY();
	float getDensity();
}
