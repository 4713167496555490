/*
 * View side of a user icon: it receives the image and the content description, and supplies a
 * factory that draws circular profile, initials and overflow-count images adapted to the view.
 */
package capture.lib.views.misc;

import capture.lib.media.Image;

public interface UserIconView {
    void setUserIconImage(Image image);

    void setUserIconContentDescription(String contentDescription);

    UserIconView.ImageFactory createViewAdaptedImageFactory();

    interface ImageFactory {
        Image createCircularProfileImage(Image image);

        Image createCircularInitialsImage(String initials, String contentDescription);

        Image createCircularOverflowCountImage(String countText);
    }
}
