/*
 * Describes an entry on the server as an immutable object in one of three shapes: a regular file
 * with checksum, media dimensions, grouping and revisions; a directory with no content fields; or
 * a deleted file known only by name, size, checksum and creation time. Each constructor validates
 * its required inputs, throwing IllegalArgumentException, and fixes isDir and isDeleted for its
 * shape.
 */
package capture.lib.serverapi;

import capture.lib.Checksum;

import com.google.common.collect.ImmutableList;

import java.util.UUID;

public class RemoteFile {
    public final UUID id;
    public final String dirPath;
    public final String name;
    public final UUID ownerId;
    public final boolean isDir;
    public final long size;
    public final Checksum checksum;
    public final double creationTime;
    public final double modificationTime;
    public final double timestamp;
    public final int width;
    public final int height;
    public final long duration;
    public final int groupType;
    public final UUID groupId;
    public final boolean isMaster;
    public final boolean isDeleted;
    public final boolean isScreenshot;
    public final ImmutableList<UUID> revisions;

    /**
     * Requires a non-null id, dirPath and checksum and a non-empty name; ownerId and groupId may
     * be null.
     */
    public RemoteFile(UUID id, String dirPath, String name,
               UUID ownerId, long size, Checksum checksum, double creationTime, double modificationTime, double timestamp,
               int width, int height, long duration, int groupType, UUID groupId, boolean isMaster, boolean isScreenshot, ImmutableList revisionList) {
        if (id == null) throw new IllegalArgumentException("id is null");
        if (name == null) throw new IllegalArgumentException("name is null");
        if (name.length() == 0) throw new IllegalArgumentException("name is empty");
        if (dirPath == null) throw new IllegalArgumentException("dirPath is null");
        if (checksum == null) throw new IllegalArgumentException("checksum is null");
        this.id = id;
        this.dirPath = dirPath;
        this.name = name;
        this.ownerId = ownerId;
        this.isDir = false;
        this.size = size;
        this.checksum = checksum;
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.groupType = groupType;
        this.groupId = groupId;
        this.isMaster = isMaster;
        this.isDeleted = false;
        this.isScreenshot = isScreenshot;
        // Both a null and an empty revision list are stored as null, so readers need only test for
        // null.
        this.revisions = (revisionList != null && !revisionList.isEmpty()) ? revisionList : null;
    }

    /**
     * Builds a directory: isDir is true, size and media fields are zero, checksum, groupId and
     * revisions are null.
     */
    public RemoteFile(UUID id, String dirPath, String name, UUID ownerId,
               double creationTime, double modificationTime, double timestamp) {
        if (id == null) throw new IllegalArgumentException("id is null");
        if (name == null) throw new IllegalArgumentException("name is null");
        if (name.length() == 0) throw new IllegalArgumentException("name is empty");
        if (dirPath == null) throw new IllegalArgumentException("dirPath is null");
        this.id = id;
        this.dirPath = dirPath;
        this.name = name;
        this.ownerId = ownerId;
        this.isDir = true;
        this.size = 0;
        this.checksum = null;
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.timestamp = timestamp;
        this.width = 0;
        this.height = 0;
        this.duration = 0;
        this.groupType = 0;
        this.groupId = null;
        this.isMaster = false;
        this.isDeleted = false;
        this.isScreenshot = false;
        this.revisions = null;
    }

    // Describes a deleted file.
    public RemoteFile(String name, long size, Checksum checksum, double creationTime) {
            if (name == null) throw new IllegalArgumentException("name is null");
            if (name.length() == 0) throw new IllegalArgumentException("name is empty");
            // Only the name is validated: id and ownerId are null, dirPath is empty, checksum may
            // be null, modificationTime copies creationTime and timestamp is 0.
            this.id = null;
            this.dirPath = "";
            this.name = name;
            this.ownerId = null;
            this.isDir = false;
            this.size = size;
            this.checksum = checksum;
            this.creationTime = creationTime;
            this.modificationTime = creationTime;
            this.timestamp = 0;
            this.width = 0;
            this.height = 0;
            this.duration = 0;
            this.groupType = 0;
            this.groupId = null;
            this.isMaster = false;
            this.isDeleted = true;
            this.isScreenshot = false;
            this.revisions = null;
    }
}
