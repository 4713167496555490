package capture.lib.views.me;

import capture.lib.media.Image;

/**
 * Profile header contract: the name, the photo image, the photo, video and album count texts, and
 * the beta badge.
 */
public interface ProfileView {
    void setName(String name);
    void setProfilePhoto(Image photo);
    void setPhotoCount(String photoText);
    void setVideoCount(String videoText);
    void setAlbumCount(String albumText);
    void setBetaStatus(boolean isBeta);
}
