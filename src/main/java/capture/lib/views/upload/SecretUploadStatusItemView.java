/*
 * Display contract for one upload status row; SecretUploadStatusItemBinder calls each label setter
 * only when that value changes, and calls setImage when a thumbnail arrives.
 */
package capture.lib.views.upload;

import capture.lib.media.Image;

/** Interface for representing a single upload status item */
public interface SecretUploadStatusItemView {
    void setTimestampLabel(String timestampLabel);

    void setStyle(int style);

    void setNameLabel(String nameLabel);

    void setImage(Image image);

    void setErrorLabel(String errorLabel);

    void setAttemptsLabel(String attemptsLabel);

    void setIdLabel(String idLabel);

    void setSizeLabel(String sizeLabel);

}
