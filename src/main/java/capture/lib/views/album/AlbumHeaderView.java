/*
 * Receives album header state one field at a time. AlbumHeaderBinder calls a setter when its value
 * changes, and on its first bind calls all of them except select mode, which it calls then only
 * when true.
 */
package capture.lib.views.album;

import capture.lib.util.Identifiable;
import java.util.List;

public interface AlbumHeaderView {
    void setHeaderVisible(boolean visible);

    void setName(String name);

    void setNamePlaceholder(String namePlaceholder);

    void setStatusText(String statusText);

    /**
     * Receives the binder's filtered list, which holds at most one user for PotM albums.
     */
    void setContributorUsers(List<? extends Identifiable> userList);

    void setContributorsVisible(boolean visible);

    void setSelectMode(boolean selectMode);

    void setDirty(boolean isDirty);

    void setEmptyPlaceholderVisible(boolean visible);

    void setEmptyPlaceholderAddPhotosButtonVisible(boolean visible);

    void setAllFilesSelectedIcon(boolean allSelected);

    void setPotmEnabled(boolean potmEnabled);

    void setHasKeptPotmAlbum(boolean hasKeptPotmAlbum);
}
