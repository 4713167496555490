package capture.app.widget;

/**
 * Helper class for holding on to a scroll position.  Anchor can be anything.
 */
public class ScrollPos<T>{
	/**
	 * The anchor is shared, not copied, by clone().
	 */
	public T anchor;
	public int offsetY;

	public ScrollPos() {

	}

	public ScrollPos(T anchor, int offsetY) {
		this.anchor = anchor;
		this.offsetY = offsetY;
	}

	/**
	 * Shallow copy: the clone holds the same anchor object.
	 */
	@Override
	public ScrollPos<T> clone() {
		ScrollPos<T> clone = new ScrollPos<T>();
		clone.anchor = anchor;
		clone.offsetY = offsetY;
		return clone;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(anchor == null ? "null" : anchor.toString());
		sb.append('@').append(offsetY);
		return sb.toString();
	}
}
