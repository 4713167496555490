/*
 * View for a gallery section header: its title, its location text, whether it can be checked and
 * whether it is checked.
 */
package capture.lib.views.photos;

public interface GalleryHeaderView {
    void setText(String text);
    void setLocationText(String text);
    void setCheckable(boolean x);
    void setChecked(boolean x);
}
