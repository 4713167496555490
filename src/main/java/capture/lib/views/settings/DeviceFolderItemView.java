/*
 * Row view contract: name, path, photo count and checked state, plus image display from
 * ImageBinder.ImageView.
 */
package capture.lib.views.settings;

import capture.lib.media.ImageBinder;

public interface DeviceFolderItemView extends ImageBinder.ImageView {
    void setName(String name);
    void setPath(String path);
    void setPhotoCount(int photoCount);
    void setChecked(boolean checked);
}
