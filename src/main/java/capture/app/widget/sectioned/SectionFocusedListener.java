package capture.app.widget.sectioned;

/**
 * Receives the section index of the focused position.
 */
@FunctionalInterface
public interface SectionFocusedListener {
    // called when the headers are updated, with the section of the focused position
    void onSectionFocused(int sectionIndex);
}
