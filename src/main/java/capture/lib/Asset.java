/*
 * Describes one media item held by a device store: its id, file name, type, group membership,
 * flags, dates, size and dimensions. It does not return the item's bytes; withStream hands an
 * InputStream to the caller's Function instead.
 */
package capture.lib;

import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.async.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface Asset {
    String getId();

    String getFileName();

    /**
     * The checked exceptions cover missing data, permission, HTTP status errors, I/O failure and
     * interruption.
     */
    void withStream(long offset, boolean original, boolean networkAccess, Function<InputStream, Void> function) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException;

    int getType();

    String getMediaUri();

    UUID getGroupId();

    int getGroupType();

    boolean hasOriginalResource();

    boolean isFavorite();

    boolean isMaster();

    boolean isUserPickBurst();

    double getCreationDateInSeconds();

    double getModificationDateInSeconds();

    long getDuration();

    int getHeight();

    int getWidth();

    long getSizeEstimate();

    long getSize();

    String getLocalPath();
}
