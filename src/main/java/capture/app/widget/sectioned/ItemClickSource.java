/*
 * Lets listeners subscribe to and unsubscribe from item clicks.
 */
package capture.app.widget.sectioned;

public interface ItemClickSource {

    void removeOnItemClickListener(ItemClickListener onClick);

    void addOnItemClickListener(ItemClickListener onClick);

}
