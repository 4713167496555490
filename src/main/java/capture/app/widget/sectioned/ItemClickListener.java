/*
 * Callback for a click on an item, addressed by its sectioned index.
 */
package capture.app.widget.sectioned;

@FunctionalInterface
public interface ItemClickListener {
    void onItemClick(SectionedIndex index);
}
