/*
 * Immutable data for one device folder row: name, path, photo count, checked and can-be-disabled
 * flags, and a cover photo ID. The binder in this package reads these fields directly, and only
 * the id has a public getter.
 */
package capture.lib.views.settings;

public class DeviceFolderItem {
    final String name;
    final String path;
    final int photoCount;
    final boolean checked;
    final boolean canBeDisabled;
    final long coverPhotoId;
    private final long id;

    DeviceFolderItem(String name, String path, int photoCount, boolean checked,
                            boolean canBeDisabled, long coverPhotoId, long id) {
        this.name = name;
        this.path = path;
        this.photoCount = photoCount;
        this.checked = checked;
        this.canBeDisabled = canBeDisabled;
        this.coverPhotoId = coverPhotoId;
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
