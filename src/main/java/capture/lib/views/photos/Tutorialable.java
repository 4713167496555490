/*
 * Declares one callback, seenTutorial, for implementers to receive.
 */
package capture.lib.views.photos;

public interface Tutorialable {
    void seenTutorial();
}
