/*
 * View for one fast scroller month row, whose text is the only thing set.
 */
package capture.lib.views.photos;

public interface FastScrollerItemView {
    void setText(String text);
}
