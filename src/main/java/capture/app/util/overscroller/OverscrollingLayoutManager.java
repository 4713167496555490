package capture.app.util.overscroller;

/**
 * Layout managers with an embedded {@link OverScroller} should implement this interface.
 */
public interface OverscrollingLayoutManager {

	@SuppressWarnings("WeakerAccess")
	OverScroller getOverScroller();

	/**
	 * Same signature as the androidx layout managers, so those subclasses get it without extra
	 * code.
	 */
	void scrollToPositionWithOffset(int position, int offset);

	int findFirstVisibleItemPosition();
}
