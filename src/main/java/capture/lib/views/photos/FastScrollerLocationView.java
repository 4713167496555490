/*
 * View for one fast scroller location row, whose text is the only thing set.
 */
package capture.lib.views.photos;

public interface FastScrollerLocationView {
    void setText(String text);
}
