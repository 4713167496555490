/*
 * Callbacks to toggle selection by item id, enter select mode and finish its animation.
 */
package capture.app.widget.sectioned;

public interface SelectionDelegate {
    void                toggleSelection(long itemId);
    void                enableSelectMode();
    void                selectAnimationFinished();
}
