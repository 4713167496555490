/*
 * Models a stored file or directory as an immutable object that links a name and relative
 * directory path to a local source (device asset id or local file path), a remote id, a three-part
 * checksum, media metadata, group and revision ids, and a packed flags word. Changes go through
 * the nested Builder: static helpers copy an object into a fresh Builder with reset, adjust fields
 * or flag bits, and construct a new FileObject. The add helpers also allocate an id and insert the
 * result into the store. Builder.doEnsureValid applies the cross-field rules, and serializeData
 * and unserializeData share numeric field tags.
 */
package capture.lib.objectstore.objects;

import capture.lib.Asset;
import capture.lib.Checksum;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.FileCleaner;
import capture.lib.util.FileTypeUtil;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.StringInterner;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class FileObject extends StoredObject {

    /**
     * Newest modification time sorts first, and equal times fall back to reverse name order so
     * ties are still ordered. Example: comparing a file with mtime 10 to one with mtime 20 returns
     * 1, which places the mtime-20 file first.
     */
    public static final Comparator descendingModificationTime = (Comparator<FileObject>)(left, right) -> {
        double leftMTime = left.modificationTime;
        double rightMTime = right.modificationTime;
        if (leftMTime < rightMTime) {
            return 1;
        }
        if (leftMTime > rightMTime) {
            return -1;
        }
        return -left.name.compareTo(right.name);
    };

    /**
     * Same ordering as descendingModificationTime but keyed on creation time: newest first, with
     * ties broken by reverse name order.
     */
    public static final Comparator descendingCreationTime = (Comparator<FileObject>)(left, right) -> {
        double leftTimestamp = left.creationTime;
        double rightTimestamp = right.creationTime;
        if (leftTimestamp < rightTimestamp) {
            return 1;
        }
        if (leftTimestamp > rightTimestamp) {
            return -1;
        }
        return -left.name.compareTo(right.name);
    };

    /**
     * Exact reverse of descendingCreationTime: oldest creation time first, with ties broken by
     * ascending name.
     */
    public static final Comparator increasingCreationTime = (Comparator<FileObject>)(left, right) -> {
        double leftTimestamp = left.creationTime;
        double rightTimestamp = right.creationTime;
        if (leftTimestamp > rightTimestamp) {
            return 1;
        }
        if (leftTimestamp < rightTimestamp) {
            return -1;
        }
        return left.name.compareTo(right.name);
    };

    // dirPath is either an empty string, in which case the file is at the root of the parent,
    // or a relative path separated by slashes. It never ends with a slash.
    public final String dirPath;
    /**
     * Last path component; doEnsureValid requires it to be non-null and non-empty, and the
     * constructor derives assetTypeFromName from it.
     */
    public final String name;

    /**
     * Byte count, where the Builder default of -1 means no size is known. While FLAG_ESTIMATEDSIZE
     * is set the value is only an estimate, so getSize reports -1 and getSizeEstimate exposes the
     * raw number.
     */
    private final long size;

    /**
     * The three parts together form one Checksum, and all three being zero means there is no
     * checksum, which is what hasChecksum and getChecksum test. checksum1 also seeds
     * getBaseCacheKey.
     */
    public final long checksum1;
    public final long checksum2;
    public final int checksum3;

    /**
     * Device asset backing this entry; when it is set, doEnsureValid clears localFilePath, so an
     * asset id takes precedence over a local path.
     */
    public final String assetId;
    /**
     * Looked up through the object store from the asset's local path; copyAssetProperties resets
     * it to 0, so any lookup has to run after that call.
     */
    public final long deviceFolderId;
    public final int width;
    public final int height;
    public final double creationTime;
    public final double modificationTime;
    public final long duration;
    /**
     * Unexpanded path that getLocalFilePath passes through FileCleaner.expandPath. doEnsureValid
     * clears it for directories, when an asset id is set, and once a remote id exists.
     */
    private final String localFilePath;
    /**
     * High and low halves of the group UUID; when both are zero, getGroupId returns null.
     */
    public final long groupIdLo;
    public final long groupIdHi;
    /**
     * Computed from name in the constructor instead of being copied from the Builder, and never
     * serialized. getAssetType uses it when the local asset type bits in flags are 0.
     */
    public final int assetTypeFromName;
    public final long revisionIdLo;
    public final long revisionIdHi;
    /**
     * For files without a remote id, doEnsureValid replaces a value of 0 with the object insertion
     * time.
     */
    public final double remoteTimestamp;


    // Flags.
    private static final int FLAG_DIR                        = 0x00000008;
    private static final int FLAG_MANUALUPLOAD               = 0x00000010;
    private static final int FLAG_BLACKLISTED                = 0x00000020;
    private static final int FLAG_OLDERTHANFIRSTLAUNCH       = 0x00000040;
    private static final int FLAG_DEDUPDONE                  = 0x00000080;

    /**
     * Bits 0 to 2 of flags hold the local asset type, so setAssetLocalType accepts 0 to 7.
     * Elsewhere in this class, 1 is read as photo, 2 as video and 3 as screenshot.
     */
    private static final int FLAGS_ASSETTYPE_MASK            = 0x00000007;
    private static final int FLAGS_ASSETTYPE_SHIFT           = 0;

    /**
     * Bits 8 and 9 of flags hold the group type, which leaves room for values 0 to 3. A group type
     * of 0 marks an ungrouped file in toString, isLogicalFile and
     * getNonMasterFilesGroupedToSelection.
     */
    private static final int FLAGS_GROUPTYPE_MASK            = 0x00000300;
    private static final int FLAGS_GROUPTYPE_SHIFT           = 8;

    public static final int FLAG_ISMASTER                    = 0x00000400;
    public static final int FLAG_GROUPINGCHANGED             = 0x00000800;
    public static final int FLAG_MISSINGGROUPITEM            = 0x00001000;

    public static final int FLAG_UPLOADCOMPLETEINCURRENTSESSION = 0x00002000;
    /**
     * FLAG_DOWNLOADCOMPLETE is set through Builder.setDownloadDone, and doEnsureValid clears it
     * unless bit 0x4000000 is also set in flags. The per-session flag below is set by
     * withDownloadCompleteToAssetId.
     */
    public static final int FLAG_DOWNLOADCOMPLETE            = 0x00008000;

    public static final int FLAG_DOWNLOADCOMPLETEINCURRENTSESSION = 0x00004000;

    /**
     * Set by setSize(value, true), which copyAssetProperties uses when the asset reports a
     * negative size and an estimate is stored instead.
     */
    private static final int FLAG_ESTIMATEDSIZE              = 0x00010000;
    private static final int FLAG_PERMANENTCANCELRETRY       = 0x00020000;


    /**
     * The two representation flags combine as follows: original only is
     * representsOriginalResourceForAsset, both set is isOriginalWithRevision, and edited only is
     * the form that asNewRevisionOf builds for a newer revision.
     */
    private static final int FLAG_REPRESENTSORIGINALASSET = 0x00040000;
    private static final int FLAG_REPRESENTSEDITEDASSET = 0x00080000;


    public final boolean isDirectory() { return (flags & FLAG_DIR) != 0; }
    public final boolean isManualUpload() { return (flags & FLAG_MANUALUPLOAD) != 0; }
    public final boolean isBlacklisted() { return (flags & FLAG_BLACKLISTED) != 0; }
    public final boolean isOlderThanFirstLaunch() { return (flags & FLAG_OLDERTHANFIRSTLAUNCH) != 0; }
    public final boolean isDedupDone() { return (flags & FLAG_DEDUPDONE) != 0; }
    public final boolean isDownloadDone() { return (flags & FLAG_DOWNLOADCOMPLETE) != 0; }
    public final boolean isPermanentCancelRetry() { return (flags & FLAG_PERMANENTCANCELRETRY) != 0; }

    /**
     * True when either kind of local source exists: a device asset id or a local file path.
     */
    public final boolean hasLocalAsset() { return assetId != null || localFilePath != null; }
    public final boolean hasLocalFilePath() {
        return localFilePath != null;
    }
    /**
     * Callers should check hasLocalFilePath first, because a missing path throws a
     * RuntimeException instead of returning null.
     */
    public final File getLocalFilePath(FileCleaner fileCleaner) {
        if (localFilePath == null) {
            throw new RuntimeException("file has no local path!");
        }
        return fileCleaner.expandPath(localFilePath);
    }
    public double getTimeStamp(){
        return creationTime;
    }

    public float getAspectRatio(){
        // Example: 4000 by 3000 gives 1.3333. A zero height returns 1.0 instead of dividing by
        // zero.
        return height == 0 ? 1.0f : ((float) width) / height;
    }

    public boolean hasPendingOriginalResource() {
        return (flags & FLAG_REPRESENTSORIGINALASSET) != 0;
    }

    public boolean hasPendingEditedResource() {
        return (flags & FLAG_REPRESENTSEDITEDASSET) != 0;
    }

    public boolean hasRevisionId() {
        // Both halves being zero means there is no revision id, so getRevisionId returns null in
        // that case.
        return revisionIdHi != 0L || revisionIdLo != 0L;
    }

    public UUID getRevisionId() {
        if (hasRevisionId()) {
            return new UUID(revisionIdHi, revisionIdLo);
        }
        return null;
    }

    public boolean representsOriginalResourceForAsset() {
        return hasPendingOriginalResource() && !hasPendingEditedResource();
    }

    public boolean isOriginalWithRevision() {
        return hasPendingOriginalResource() && hasPendingEditedResource();
    }

    /**
     * Copies every Builder field except assetTypeFromName, which is recomputed from name on each
     * construction. A copy made through reset with a changed name therefore gets a fresh
     * name-based type.
     */
    public FileObject(FileObject.Builder builder) {
        super(builder);
        this.dirPath = StringInterner.intern(builder.dirPath);
        this.name = builder.name;
        this.size = builder.size;
        this.checksum1 = builder.checksum1;
        this.checksum2 = builder.checksum2;
        this.checksum3 = builder.checksum3;
        this.assetId = builder.assetId;
        this.deviceFolderId = builder.deviceFolderId;
        this.width = builder.width;
        this.height = builder.height;
        this.creationTime = builder.creationTime;
        this.modificationTime = builder.modificationTime;
        this.duration = builder.duration;
        this.localFilePath = builder.localFilePath;
        this.groupIdLo = builder.groupIdLo;
        this.groupIdHi = builder.groupIdHi;
        this.assetTypeFromName = FileTypeUtil.assetTypeFromFileName(name);
        this.revisionIdLo = builder.revisionIdLo;
        this.revisionIdHi = builder.revisionIdHi;
        this.remoteTimestamp = builder.remoteTimestamp;
    }

    /**
     * Creates and stores an entry for a device asset. copyAssetProperties runs first and fills
     * name, size, creation time, dimensions and grouping, and it sets deviceFolderId to 0; the
     * folder lookup that follows then overwrites that 0. For any parent other than id 2, the
     * asset's modification time is replaced with the current time.
     */
    public static FileObject addLocalAssetToParent(ObjectStore objectStore, long parentId,
                String dirPath, Asset asset, boolean manualUpload, boolean olderThanFirstLaunch,
                UUID knownRevisionId, boolean representsEditedAsset) {

        FileObject.Builder builder = new FileObject.Builder();

        builder.copyAssetProperties(asset, true, true);

        builder.owner = 3L;
        builder.parent = parentId;
        builder.id = objectStore.allocateObjectId();

        builder.dirPath = dirPath;
        builder.deviceFolderId = objectStore.getDeviceFolderIdForAsset(asset.getLocalPath());

        builder.setManualUpload(manualUpload);
        builder.setOlderThanFirstLaunch(olderThanFirstLaunch);
        if (parentId != 2L) {
            builder.modificationTime = TimeUtil.currentTimeSeconds();
        }

        // An edited asset without a known revision id represents both the original and the edited asset.
        builder.setRepresentsEditedAsset(representsEditedAsset);
        // Cases: edited with no known revision id sets both flags; edited with a known id sets the
        // edited flag only; not edited sets neither flag.
        builder.setRepresentsOriginalAsset(representsEditedAsset && knownRevisionId == null);

        builder.setRevisionId(knownRevisionId);

        FileObject obj = new FileObject(builder);
        // The object is inserted before it is returned, so the caller holds the same instance the
        // store now contains.
        objectStore.insertObject(obj);
        return obj;
    }

    /**
     * Builds a stored entry from server metadata under the given parent and owner. The remote id
     * is set before the deleted check, so setLocalOnly can clear it again for a file deleted on
     * the server.
     */
    public static FileObject addRemoteFileUnderParent(ObjectStore objectStore, long parentId,
                                        RemoteFile remoteFile, long remoteFileOwner)
    {
        FileObject.Builder builder = new FileObject.Builder();
        builder.parent = parentId;
        builder.owner = remoteFileOwner;
        builder.id = objectStore.allocateObjectId();

        builder.setRemoteId(remoteFile.id);
        builder.dirPath = remoteFile.dirPath;
        builder.name = remoteFile.name;
        builder.setDirectory(remoteFile.isDir);

        builder.setSize(remoteFile.size, false);
        builder.setChecksum(remoteFile.checksum);
        builder.width = remoteFile.width;
        builder.height = remoteFile.height;
        builder.creationTime = remoteFile.creationTime;
        builder.modificationTime = remoteFile.modificationTime;
        builder.duration = remoteFile.duration;
        builder.setRemoteTimestamp(remoteFile.timestamp);
        builder.setGroupType(remoteFile.groupType);
        builder.setGroupId(remoteFile.groupId);
        builder.setMaster(remoteFile.isMaster);

        if (remoteFile.isDeleted) {
            // setLocalOnly blacklists the entry, drops the remote id that was just set, and resets
            // the sync flags, so the file is kept as local-only.
            builder.setLocalOnly();
        }

        if (remoteFile.isScreenshot) {
            // Asset type 3 is the value isScreenshot tests for, and it is stored in the local
            // asset type bits of flags.
            builder.setAssetLocalType(3);
        }

        if(remoteFile.revisions != null && !remoteFile.revisions.isEmpty()) {
            // The last element of revisions becomes the current revision id; a null or empty list
            // leaves the revision id at zero.
            builder.setRevisionId(remoteFile.revisions.get(remoteFile.revisions.size() - 1));
        }

        FileObject obj = new FileObject(builder);
        objectStore.insertObject(obj);

        return obj;
    }

    /**
     * Registers a plain local file that has no device asset. An empty dirPath places it at the
     * root of the parent, and path becomes localFilePath. No checksum is set, so doEnsureValid
     * accepts the file only because localFilePath is non-null.
     */
    public static FileObject addLocalFileUnderParent(ObjectStore objectStore, long parentId,
                                                     String path, String name,
                                                     long size, double createTime, double lastModified,
                                                     boolean manualUpload) {
        FileObject.Builder builder = new FileObject.Builder();
        builder.parent = parentId;
        builder.owner = 3L;
        builder.id = objectStore.allocateObjectId();

        builder.dirPath = "";
        builder.name = name;
        builder.setSize(size, false);
        builder.creationTime = createTime;
        builder.modificationTime = lastModified;

        builder.localFilePath = path;
        builder.setManualUpload(manualUpload);

        FileObject obj = new FileObject(builder);
        objectStore.insertObject(obj);

        return obj;
    }

    /**
     * Debug builds print the full name, and other builds print it through removeText. When both
     * representation flags are set, the edited flag wins and " latest" is printed. A grouped
     * master prints as, for example, "group: 1 M <uuid>".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{file id:");
        sb.append(id);
        sb.append(" size:");
        sb.append(size);
        sb.append(" ctime:");
        sb.append(creationTime);
        sb.append(" mtime:");
        sb.append(modificationTime);
        sb.append(" insertiontime:");
        sb.append(objectInsertionTime);
        sb.append(" remoteTimestamp:");
        sb.append(remoteTimestamp);
        if (assetId != null) {
            sb.append(" assetId:");
            sb.append(assetId);
        }
        if (deviceFolderId != 0) {
            sb.append(" deviceFolderId:");
            sb.append(deviceFolderId);
        }
        if (hasRemoteId()) {
            sb.append(" remoteId:");
            sb.append(getRemoteId());
        }
        if (hasRevisionId()) {
            sb.append(" revisionId:");
            sb.append(getRevisionId());
        }
        if (getGroupType() != 0) {
            sb.append(" group: " + getGroupType() + (isMaster() ? " M " : " ") + getGroupId());
        }
        if (hasPendingEditedResource()) {
            sb.append(" latest");
        } else if (hasPendingOriginalResource()) {
            sb.append(" original");
        }
        if (ServiceProvider.isDebugBuild()) {
            sb.append(" filename:");
            sb.append(name);
        }
        else {
            sb.append(" filename:");
            sb.append(removeText(name));
        }
        sb.append("}");

        return sb.toString();
    }

    public long getSize() {
        // An estimated size is reported as -1, so callers can tell it apart from a measured size;
        // getSizeEstimate returns the stored value either way.
        if ((flags & FLAG_ESTIMATEDSIZE) != 0) {
            return -1;
        }
        return size;
    }

    public long getSizeEstimate() {
        return size;
    }

    // Keep the first three characters and the extension; mask everything in between
    // except digits, '_' and '-' with asterisks
    private static String removeText(String fileName) {
        // Examples: "holiday-2.png" has its last dot at index 9, so "iday-2" is masked and the
        // result is "hol****-2.png". "ab.txt" has its dot at index 2, and a name with no dot gives
        // -1; both are below 3 and are returned unchanged.
        if (fileName == null) return null;

        int end = fileName.lastIndexOf('.');
        if (end < 3) {
            return fileName;
        }
        String restOfName = fileName.substring(3, end);

        String asterisked = restOfName.replaceAll("[^0-9_\\-]", "*");
        return fileName.substring(0, 3) + asterisked + fileName.substring(end);
    }

    @Override
    public int getObjectType() {
        return 4;
    }

    @Override
    public int getDataVersion() {
        // 0: original version
        // 1: replace the float aspect ratio with int width and int height
        return 1;
    }

    @Override
    public long getBaseCacheKey() {
        // Clears the low four bits of checksum1 so that getThumbCacheKey can OR a cache type into
        // them. Example: a checksum1 of 0x1234 gives 0x1230, and the gallery thumbnail key becomes
        // 0x1231.
        return checksum1 & 0xfffffffffffffff0L;
    }

    @Override
    public long getDefaultCacheKey(int cacheType) {
        return getThumbCacheKey(cacheType);
    }

    public long getThumbCacheKey(int cacheType) {
        // Delegates to the static getThumbCacheKey with this file's base key; any cache type other
        // than FILECONTENT_CACHE_TYPE_GALLERYTHUMB yields 0.
        return getThumbCacheKey(getBaseCacheKey(), cacheType);
    }

    @Override
    public void serializeData(Serializer s) {
        super.serializeData(s);

        s.putString(5, dirPath);
        s.putString(10, name);

        s.putLong(20, size);
        s.putLong(25, checksum1);
        s.putLong(30, checksum2);
        s.putInt(35, checksum3);

        s.putString(40, assetId);
        s.putLong(41, deviceFolderId);
        s.putInt(46, width);
        s.putInt(47, height);
        s.putDouble(50, creationTime);
        s.putDouble(55, modificationTime);
        s.putLong(60, duration);
        s.putString(65, localFilePath);
        s.putLong(70, groupIdLo);
        s.putLong(71, groupIdHi);
        s.putLong(72, revisionIdLo);
        s.putLong(73, revisionIdHi);
        s.putDouble(74, remoteTimestamp);
    }

    @Override
    protected boolean dataEquals(StoredObject obj) {
        if (!(obj instanceof FileObject)) {
            return false;
        }
        FileObject casted = (FileObject)obj;
        return Objects.equal(this.dirPath, casted.dirPath) &&
            Objects.equal(this.name, casted.name) &&
            this.size == casted.size &&
            this.checksum1 == casted.checksum1 &&
            this.checksum2 == casted.checksum2 &&
            this.checksum3 == casted.checksum3 &&
            Objects.equal(this.assetId, casted.assetId) &&
            this.deviceFolderId == casted.deviceFolderId &&
            this.width == casted.width &&
            this.height == casted.height &&
            Math.abs(this.creationTime - casted.creationTime) < 0.00001 &&
            Math.abs(this.modificationTime - casted.modificationTime) < 0.00001 &&
            this.duration == casted.duration &&
            Objects.equal(this.localFilePath, casted.localFilePath) &&
            this.groupIdLo == casted.groupIdLo &&
            this.groupIdHi == casted.groupIdHi &&
            Math.abs(this.remoteTimestamp - casted.remoteTimestamp) < 0.00001;
    }

    public boolean hasChecksum() {
        return this.checksum1 != 0 || this.checksum2 != 0 || this.checksum3 != 0;
    }

    public Checksum getChecksum() {
        // Returns null instead of a zero Checksum when all three parts are zero, matching
        // hasChecksum.
        if (this.checksum1 != 0 || this.checksum2 != 0 || this.checksum3 != 0) {
            return new Checksum(this.checksum1, this.checksum2, this.checksum3);
        }
        return null;
    }

    public String getPath() {
        // Joins with a slash unless dirPath is empty. Example: "a/b" and "c.jpg" give "a/b/c.jpg",
        // while "" and "c.jpg" give "c.jpg".
        String p = this.dirPath;
        if (!p.equals("")) {
            p += "/";
        }
        p += this.name;
        return p;
    }

    public int getLocalAssetType() {
        return (flags & FLAGS_ASSETTYPE_MASK) >> FLAGS_ASSETTYPE_SHIFT;
    }

    public int getAssetType() {
        // The type from flags wins, and the name-based type is used only when flags carry 0.
        // Example: flags type 0 and name-derived type 2 give 2, which counts as a video.
        int assetType = getLocalAssetType();
        if (assetType == 0) {
            assetType = assetTypeFromName;
        }
        return assetType;
    }

    public int getGroupType() {
        return (flags & FLAGS_GROUPTYPE_MASK) >> FLAGS_GROUPTYPE_SHIFT;
    }

    public UUID getGroupId() {
        // Both halves being zero means there is no group id, and null is returned.
        if (groupIdHi == 0 && groupIdLo == 0) {
            return null;
        }
        return new UUID(groupIdHi, groupIdLo);
    }

    public boolean isMaster() { return (flags & FLAG_ISMASTER) != 0; }
    public boolean hasGroupingChanged() { return (flags & FLAG_GROUPINGCHANGED) != 0; }
    public boolean isMissingGroupItem() { return (flags & FLAG_MISSINGGROUPITEM) != 0; }

    public boolean isPhoto() { return getAssetType() == 1; }
    public boolean isVideo() { return getAssetType() == 2; }
    public boolean isScreenshot() { return getAssetType() == 3; }

    public boolean isMediaFileInMainFileCollection() {
        // True only for entries directly under parent id 2 whose asset type, from flags or derived
        // from the name, is nonzero.
        return parent == 2L && getAssetType() != 0;
    }

    // grouped files count once, through their master
    public boolean isLogicalFile() {
        return isMediaFileInMainFileCollection() && (getGroupType() == 0 || isMaster());
    }

    public String getFormattedDuration() {
        // duration is passed to the formatter as milliseconds.
        return MiscUtil.formatDurationInMilliseconds(duration);
    }

    /**
     * Mutable counterpart used to build every FileObject. The add helpers fill it from scratch,
     * and the static transforms load it through reset before changing it. doEnsureValid normalizes
     * it and rejects inconsistent combinations.
     */
    public static class Builder extends StoredObject.Builder {

        public String dirPath;
        public String name;
        /**
         * Starts at -1, meaning no size is known; doEnsureValid treats a negative size alongside a
         * checksum as invalid.
         */
        private long size = -1;
        public long checksum1;
        public long checksum2;
        public int checksum3;
        public String assetId;
        public long deviceFolderId;
        public int width;
        public int height;
        public double creationTime;
        public double modificationTime;
        public long duration;
        public String localFilePath;
        public long groupIdLo;
        public long groupIdHi;
        public long revisionIdLo;
        public long revisionIdHi;
        public double remoteTimestamp;

        public boolean hasChecksum() {
            return this.checksum1 != 0 || this.checksum2 != 0 || this.checksum3 != 0;
        }

        public void setChecksum(Checksum checksum) {
            // A null checksum clears all three parts, which is how callers remove a checksum.
            if (checksum != null) {
                this.checksum1 = checksum.part1;
                this.checksum2 = checksum.part2;
                this.checksum3 = checksum.part3;
            }
            else {
                this.checksum1 = 0;
                this.checksum2 = 0;
                this.checksum3 = 0;
            }
        }

        public final boolean isDirectory() { return (flags & FLAG_DIR) != 0; }
        public final boolean isBlacklisted() { return (flags & FLAG_BLACKLISTED) != 0; }
        public boolean hasGroupingChanged() { return (flags & FLAG_GROUPINGCHANGED) != 0; }

        public void setDirectory(boolean value) {
            if (value) {
                flags |= FLAG_DIR;
            }
            else {
                flags &= ~FLAG_DIR;
            }
        }

        public void setManualUpload(boolean value) {
            if (value) {
                flags |= FLAG_MANUALUPLOAD;
            }
            else {
                flags &= ~FLAG_MANUALUPLOAD;
            }
        }

        public void setBlacklisted(boolean value) {
            if (value) {
                flags |= FLAG_BLACKLISTED;
            }
            else {
                flags &= ~FLAG_BLACKLISTED;
            }
        }

        public void setOlderThanFirstLaunch(boolean value) {
            if (value) {
                flags |= FLAG_OLDERTHANFIRSTLAUNCH;
            }
            else {
                flags &= ~FLAG_OLDERTHANFIRSTLAUNCH;
            }
        }

        public void setDedupDone(boolean value) {
            if (value) {
                flags |= FLAG_DEDUPDONE;
            }
            else {
                flags &= ~FLAG_DEDUPDONE;
            }
        }

        public void setMaster(boolean value) {
            if (value) {
                flags |= FLAG_ISMASTER;
            }
            else {
                flags &= ~FLAG_ISMASTER;
            }
        }
        public void setGroupingChanged(boolean value) {
            if (value) {
                flags |= FLAG_GROUPINGCHANGED;
            }
            else {
                flags &= ~FLAG_GROUPINGCHANGED;
            }
        }

        public void setDownloadDone(boolean value) {
            if (value) {
                flags |= FLAG_DOWNLOADCOMPLETE;
            }
            else {
                flags &= ~FLAG_DOWNLOADCOMPLETE;
            }
        }

        public void setPermanentCancelRetry(boolean value) {
            if (value) {
                flags |= FLAG_PERMANENTCANCELRETRY;
            }
            else {
                flags &= ~FLAG_PERMANENTCANCELRETRY;
            }
        }

        /**
         * Clears pending deletion, pending creation, dedup-done, remotely-deleted and manual
         * upload in one step; setLocalOnly and applyForceSync both rely on it.
         */
        public void resetSyncFlags() {
            setPendingDeletion(false);
            setPendingCreation(false);
            setDedupDone(false);
            setRemotelyDeleted(false);
            setManualUpload(false);
        }

        /**
         * Marks the entry for manual upload and removes the blacklist and remotely-deleted marks,
         * so a file that was excluded can be queued again.
         */
        public void retryAsManualUpload() {
            setManualUpload(true);
            setBlacklisted(false);
            setRemotelyDeleted(false);
        }

        public void setAssetLocalType(int assetType) {
            // The range check keeps the value inside bits 0 to 2. A value of 8 would land on
            // FLAG_DIR at 0x8, which is why values above 7 are rejected.
            if (assetType < 0 || assetType > FLAGS_ASSETTYPE_MASK) {
                throw new IllegalArgumentException("asset type out of range");
            }
            flags = (flags & ~FLAGS_ASSETTYPE_MASK) | (assetType << FLAGS_ASSETTYPE_SHIFT);
        }

        public void setGroupType(int type) {
            // Callers must pass 0 to 3, because the value is shifted left by 8 without a range
            // check, and 4 shifted by 8 equals FLAG_ISMASTER.
            flags = (flags & ~FLAGS_GROUPTYPE_MASK) | (type << FLAGS_GROUPTYPE_SHIFT);
        }

        public void setGroupId(UUID uuid) {
            if (uuid != null) {
                this.groupIdLo = uuid.getLeastSignificantBits();
                this.groupIdHi = uuid.getMostSignificantBits();
            }
            else {
                this.groupIdLo = 0;
                this.groupIdHi = 0;
            }
        }

        public void setSize(long theSize, boolean estimated) {
            // The estimated flag is always rewritten together with the size, so passing false also
            // clears an earlier estimate.
            this.size = theSize;
            if (estimated) {
                flags |= FLAG_ESTIMATEDSIZE;
            }
            else {
                flags &= ~FLAG_ESTIMATEDSIZE;
            }
        }

        private void setLocalOnly() {
            // Blacklists the entry first, then drops the remote id, then resets the sync flags,
            // which keeps the file only on the local side.
            setBlacklisted(true);
            setRemoteId(null);
            resetSyncFlags();
        }

        public void setRepresentsOriginalAsset(boolean representsOriginalAsset) {
            if (representsOriginalAsset) {
                flags |= FLAG_REPRESENTSORIGINALASSET;
            } else {
                flags &= ~FLAG_REPRESENTSORIGINALASSET;
            }
        }

        public void setRepresentsEditedAsset(boolean representsEditedAsset) {
            if (representsEditedAsset) {
                flags |= FLAG_REPRESENTSEDITEDASSET;
            } else {
                flags &= ~FLAG_REPRESENTSEDITEDASSET;
            }
        }

        public boolean hasRevisionId() {
            return this.revisionIdLo != 0 || this.revisionIdHi != 0;
        }

        public void setRevisionId(UUID revisionId) {
            // Null stores zero in both halves, which hasRevisionId and getRevisionId read as no
            // revision.
            if (revisionId == null) {
                this.revisionIdLo = 0L;
                this.revisionIdHi = 0L;
            } else {
                this.revisionIdLo = revisionId.getLeastSignificantBits();
                this.revisionIdHi = revisionId.getMostSignificantBits();
            }
        }

        public void setRemoteTimestamp(Double remoteTimestamp) {
            this.remoteTimestamp = remoteTimestamp;
        }

        @Override
        protected void doEnsureValid() {
            if (this.owner == 0) {
                throw new IllegalArgumentException("owner can't be 0");
            }

            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            if (name.length() == 0) {
                throw new IllegalArgumentException("name is empty");
            }

            if (dirPath == null) {
                throw new IllegalArgumentException("dirPath is null");
            }
            if (dirPath.endsWith("/")) {
                throw new IllegalArgumentException("dirPath cannot end with '/'");
            }

            // Directories return early here, so the timestamp repair, the checksum rules and the
            // remote id handling below never apply to them.
            if (isDirectory()) {
                // directories carry no content properties
                localFilePath = null;
                assetId = null;
                size = 0;
                setChecksum(null);
                width = 0;
                height = 0;
                duration = 0;

                // keep only the flags that apply to directories
                flags &= 0x9bf30008;
                return;
            }

            // an asset id takes precedence over a local file path
            if (assetId != null) {
                localFilePath = null;
            }

            // Repairs a bad creation time in stages. Example: 1.6e12, read as milliseconds,
            // divided by 1000 gives 1.6e9 and only a warning is logged. If the value is still
            // invalid, a valid modification time is used, and otherwise the current time. The
            // error log prints the value after division by 1000.
            if(!FileGrouping.isTimeStampValid((long) creationTime)){
                creationTime = creationTime / 1000.0d;
                if(FileGrouping.isTimeStampValid((long) creationTime)){
                    Logger.warning("File timestamp is in unit of millisecond");
                }
                else {
                    if (FileGrouping.isTimeStampValid((long) modificationTime)) {
                        Logger.error("File with invalid creation time stamp: " + creationTime + " , correct to modification time: " + modificationTime);
                        creationTime = modificationTime;
                    } else {
                        double currentTime = System.currentTimeMillis() / 1000.0;
                        Logger.error("File with invalid creation time stamp: " + creationTime + " , correct to current time: " + currentTime);
                        creationTime = currentTime;
                    }
                }
            }

            if (hasChecksum()) {
                // A checksum with a negative size is rejected for files that have a remote id.
                // Without a remote id, the checksum and dedup-done flag are dropped instead.
                if (size < 0) {
                    if (hasRemoteId()) {
                        throw new IllegalArgumentException("file with checksum must have valid size");
                    }

                    // without a remote id the checksum can be dropped and computed again
                    Logger.error("File with checksum and no remote id doesn't have a valid size! Resetting checksum.");
                    setChecksum(null);
                    setDedupDone(false);
                }
            }
            else {
                // Without a checksum, deduplication cannot count as done, and a remote id is
                // rejected. The file then needs a local path or an asset id.
                setDedupDone(false);

                if (hasRemoteId()) {
                    throw new IllegalArgumentException("a file with remote ID must have a checksum");
                }

                // a file without checksum or remote ID needs a local source
                if (localFilePath == null && assetId == null) {
                    throw new IllegalArgumentException("a file without remoteId must have localFilePath or assetId or checksum");
                }
            }



            // This check runs before the remote id branch, so an entry with a remote id, a
            // revision id and both representation flags throws here rather than having its edited
            // flag cleared below.
            if ((flags & (FLAG_REPRESENTSORIGINALASSET | FLAG_REPRESENTSEDITEDASSET))
                    == (FLAG_REPRESENTSORIGINALASSET | FLAG_REPRESENTSEDITEDASSET)
                && hasRevisionId()) {
                    throw new IllegalArgumentException("a file cannot represent both original and edited assets while having a revisionId!");
            }

            // With a remote id, dedup-done and the local path are cleared, and a revision id also
            // removes the edited flag.
            if (hasRemoteId()) {
                setDedupDone(false);
                localFilePath = null;
                if (hasRevisionId()) {
                    setRepresentsEditedAsset(false);
                }
            } else {
                // Files without a remote id get the manual upload flag unless their parent is id
                // 2.
                if (this.parent != 2L) {
                    setManualUpload(true);
                }

                // MathUtil.equals performs the zero test on the double; an unset remote timestamp
                // is replaced with the insertion time.
                if(MathUtil.equals(this.remoteTimestamp, 0.0)){
                    setRemoteTimestamp(getObjectInsertionTime());
                }
            }

            if((flags & 0x4000000) == 0) {
                flags = flags & ~(FLAG_DOWNLOADCOMPLETE);
            }

            // Both flags are recomputed on every validation, so any values set earlier on the
            // builder are overwritten. An entry without a remote id is always pending creation.
            setPendingCreation(!hasRemoteId());
            setModified(hasGroupingChanged() && !isBlacklisted());
        }

        @Override
        public StoredObject createObject() {
            return new FileObject(this);
        }

        @Override
        public void reset(StoredObject obj) {
            super.reset(obj);

            FileObject f = (FileObject)obj;
            this.dirPath = f.dirPath;
            this.name = f.name;
            this.size = f.size;
            this.checksum1 = f.checksum1;
            this.checksum2 = f.checksum2;
            this.checksum3 = f.checksum3;
            this.assetId = f.assetId;
            this.deviceFolderId = f.deviceFolderId;
            this.width = f.width;
            this.height = f.height;
            this.creationTime = f.creationTime;
            this.modificationTime = f.modificationTime;
            this.duration = f.duration;
            this.localFilePath = f.localFilePath;
            this.groupIdLo = f.groupIdLo;
            this.groupIdHi = f.groupIdHi;
            this.revisionIdLo = f.revisionIdLo;
            this.revisionIdHi = f.revisionIdHi;
            this.remoteTimestamp = f.remoteTimestamp;
        }

        /**
         * Overwrites name, asset id, type, dimensions, modification time, duration and grouping
         * from the asset, clears the directory flag and resets deviceFolderId to 0. Size and
         * creation time are copied only when requested. A negative asset size falls back to the
         * asset's estimate, stored with the estimated flag.
         */
        public void copyAssetProperties(Asset asset, boolean updateSize, boolean updateCreationTime) {
            this.name = asset.getFileName();
            setDirectory(false);

            if (updateSize) {
                long assetSize = asset.getSize();
                if (assetSize >= 0) {
                    setSize(assetSize, false);
                }
                else {
                    setSize(asset.getSizeEstimate(), true);
                }
            }

            assetId = asset.getId();
            deviceFolderId = 0;
            setAssetLocalType(asset.getType());
            width = asset.getWidth();
            height = asset.getHeight();
            if (updateCreationTime) {
                creationTime = asset.getCreationDateInSeconds();
            }
            modificationTime = asset.getModificationDateInSeconds();
            duration = asset.getDuration();
            setGroupType(asset.getGroupType());
            setGroupId(asset.getGroupId());
            setMaster(asset.isMaster());
        }

        @Override
        public void unserializeData(Unserializer u, int dataVersion) {
            super.unserializeData(u, dataVersion);
            this.dirPath = u.getString(5, "");
            this.name = u.getString(10, "");
            this.size = u.getLong(20, 0);
            this.checksum1 = u.getLong(25, 0);
            this.checksum2 = u.getLong(30, 0);
            this.checksum3 = u.getInt(35, 0);
            this.assetId = u.getString(40, null);
            this.deviceFolderId = u.getLong(41, 0);

            // Data version 0 stored one float aspect ratio under tag 45, which MiscUtil turns into
            // a synthetic width and height.
            if (dataVersion < 1) {
                float aspectRatio = u.getFloat(45, 0.0f);
                this.width = MiscUtil.getSyntheticWidth(aspectRatio);
                this.height = MiscUtil.getSyntheticHeight(aspectRatio);
            } else {
                this.width = u.getInt(46, 0);
                this.height = u.getInt(47, 0);
            }

            this.creationTime = u.getDouble(50, 0);
            this.modificationTime = u.getDouble(55, 0);
            this.duration = u.getLong(60, 0);
            this.localFilePath = u.getString(65, null);
            this.groupIdLo = u.getLong(70, 0);
            this.groupIdHi = u.getLong(71, 0);
            this.revisionIdLo = u.getLong(72, 0L);
            this.revisionIdHi = u.getLong(73, 0L);
            this.remoteTimestamp = u.getDouble(74, 0);
        }
    }

    public static final int FILECONTENT_CACHE_TYPE_GALLERYTHUMB = 1;

    /**
     * Only the gallery thumbnail type yields a key, by ORing 1 into the cleared low bits. A zero
     * content key stays 0, and any other cache type returns 0.
     */
    public static long getThumbCacheKey(long contentcacheKey, int cacheType) {
        switch (cacheType) {
        case FILECONTENT_CACHE_TYPE_GALLERYTHUMB :
            if (contentcacheKey == 0) {
                return 0;
            }
            return contentcacheKey | cacheType;
        }
        return 0;
    }

    /**
     * Copies the object with the blacklist flag set and leaves everything else as it was.
     */
    public static FileObject blacklisted(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setBlacklisted(true);
        return new FileObject(builder);
    }

     /**
      * Copies the object through retryAsManualUpload: manual upload is set, and the blacklisted
      * and remotely-deleted marks are cleared.
      */
     public static FileObject asManualUpload(FileObject obj) {
         Builder builder = new FileObject.Builder();
         builder.reset(obj);
         builder.retryAsManualUpload();
         return new FileObject(builder);
     }

    /**
     * Builds the entry for a newer revision of prevFile under a freshly allocated id, without
     * inserting it into the store. It copies location and media fields but not the checksum,
     * remote id or other flags. It marks the entry as edited only and sets the given revision id
     * and remote timestamp.
     */
    public static FileObject asNewRevisionOf(FileObject prevFile, ObjectStore objectStore, String assetId, UUID uuid, double remoteTimestamp) {
         FileObject.Builder builder = new FileObject.Builder();
         builder.id = objectStore.allocateObjectId();
         builder.parent = prevFile.parent;
         builder.owner = prevFile.owner;

         builder.dirPath = prevFile.dirPath;
         builder.name = prevFile.name;
         builder.size = prevFile.size;

         builder.assetId = assetId;

         builder.deviceFolderId = prevFile.deviceFolderId;
         builder.width = prevFile.width;
         builder.height = prevFile.height;
         builder.creationTime = prevFile.creationTime;
         builder.modificationTime = prevFile.modificationTime;
         builder.duration = prevFile.duration;
         builder.localFilePath = prevFile.localFilePath;
         builder.groupIdLo = prevFile.groupIdLo;
         builder.groupIdHi = prevFile.groupIdHi;
         builder.remoteTimestamp = remoteTimestamp;

         builder.setGroupType(prevFile.getGroupType());
         builder.setMaster(prevFile.isMaster());
         builder.setRevisionId(uuid);
         builder.setRepresentsOriginalAsset(false);
         builder.setRepresentsEditedAsset(true);

        return new FileObject(builder);
     }

     /**
      * Same field copy as asNewRevisionOf, but the entry represents the original only and its
      * remote timestamp stays 0. It is not inserted into the store either.
      */
     public static FileObject asOriginalRevisionOf(FileObject file, ObjectStore objectStore, String assetId, UUID uuid) {
         FileObject.Builder builder = new FileObject.Builder();
         builder.id = objectStore.allocateObjectId();
         builder.parent = file.parent;
         builder.owner = file.owner;

         builder.dirPath = file.dirPath;
         builder.name = file.name;
         builder.size = file.size;

         builder.assetId = assetId;

         builder.deviceFolderId = file.deviceFolderId;
         builder.width = file.width;
         builder.height = file.height;
         builder.creationTime = file.creationTime;
         builder.modificationTime = file.modificationTime;
         builder.duration = file.duration;
         builder.localFilePath = file.localFilePath;
         builder.groupIdLo = file.groupIdLo;
         builder.groupIdHi = file.groupIdHi;

         builder.setGroupType(file.getGroupType());
         builder.setMaster(file.isMaster());
         builder.setRevisionId(uuid);
         builder.setRepresentsOriginalAsset(true);
         builder.setRepresentsEditedAsset(false);

         return new FileObject(builder);
     }

    /**
     * The caller may set both flags; doEnsureValid rejects that combination only when a revision
     * id is also present.
     */
    public static FileObject withModifiedAssets(FileObject obj, boolean representsOriginalAsset, boolean representsEditedAsset) {
         Builder builder = new FileObject.Builder();
         builder.reset(obj);
         builder.setRepresentsOriginalAsset(representsOriginalAsset);
         builder.setRepresentsEditedAsset(representsEditedAsset);
         return new FileObject(builder);
    }

    public static FileObject maybeAddRevisionId(FileObject fileObject, List<UUID> workingRevisions) {
        // With fewer than two working revisions, the same instance is returned unchanged. Example:
        // with [a, b], the copy gets revision id b, the last element.
        if (workingRevisions == null || workingRevisions.size() < 2) {
            return fileObject;
        }

        Builder builder = new FileObject.Builder();
        builder.reset(fileObject);
        builder.setRevisionId(workingRevisions.get(workingRevisions.size() - 1));
        return new FileObject(builder);
    }

    /**
     * Copies the object with dedup-done set; doEnsureValid clears it again whenever the file lacks
     * a checksum or has a remote id.
     */
    public static FileObject dedupDone(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setDedupDone(true);
        return new FileObject(builder);
    }

     /**
      * A null remote id is passed straight to setRemoteId; the other fields are copied unchanged.
      */
     public static FileObject withRemoteId(FileObject obj, UUID remoteId) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setRemoteId(remoteId);
        return new FileObject(builder);
     }

    public static FileObject withCreationTime(FileObject obj, double creationTime) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.creationTime = creationTime;
        return new FileObject(builder);
    }

    public static FileObject withAssetId(FileObject obj, String assetId) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.assetId = assetId;
        return new FileObject(builder);
    }

    /**
     * When isManualUpload is false, the existing manual upload and blacklist flags are kept. The
     * older-than-first-launch flag is always overwritten.
     */
    public static FileObject withAssetId(FileObject obj, String assetId, boolean isManualUpload, boolean isOlderThanFirstLaunch) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.assetId = assetId;
        if (isManualUpload) {
            builder.retryAsManualUpload();
        }
        builder.setOlderThanFirstLaunch(isOlderThanFirstLaunch);
        return new FileObject(builder);
    }

    /**
     * Refreshes the file from the asset through copyAssetProperties, which also sets
     * deviceFolderId to 0 in the copy.
     */
    public static FileObject withAssetProperties(FileObject prevFile, Asset asset, boolean updateSize, boolean updateCreationTime) {
        Builder builder = new FileObject.Builder();
        builder.reset(prevFile);
        builder.copyAssetProperties(asset, updateSize, updateCreationTime);
        return new FileObject(builder);
    }

    /**
     * Unlinks the device asset and clears the older-than-first-launch flag; the local path, if
     * any, is kept.
     */
    public static FileObject disconnectAsset(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.assetId = null;
        builder.setOlderThanFirstLaunch(false);
        return new FileObject(builder);
    }

    /**
     * Same as disconnectAsset, but also marks the file as representing the original; the edited
     * flag is left as it was.
     */
    public static FileObject supersededByRevision(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.assetId = null;
        builder.setOlderThanFirstLaunch(false);
        builder.setRepresentsOriginalAsset(true);
        return new FileObject(builder);
    }

    /**
     * A change from a previous positive size is logged as an error. Example: old 500 and new 700
     * logs, while an old size of 0 or -1 does not. The new size is stored as measured, not
     * estimated.
     */
    public static FileObject withChecksumAndSize(FileObject obj, Checksum checksum, long size) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);

        long oldSize = obj.size;
        if (oldSize > 0 && oldSize != size) {
            Logger.error("Updating file size: original=" + oldSize + ", new=" + size + ", file=" + obj);
        }

        builder.setChecksum(checksum);
        builder.setSize(size, false);
        return new FileObject(builder);
    }

    /**
     * Drops the checksum and dedup-done flag so both can be computed again; the size is kept.
     */
    public static FileObject clearChecksumAndDedupDoneFlag(FileObject f) {
        FileObject.Builder b = new FileObject.Builder();
        b.reset(f);
        b.setChecksum(null);
        b.setDedupDone(false);
        return new FileObject(b);
    }

    /**
     * Like clearChecksumAndDedupDoneFlag, but also stores newSize as a measured size.
     */
    public static FileObject clearChecksumAndDedupDoneFlagAndSetNewSize(FileObject f, long newSize) {
        FileObject.Builder b = new FileObject.Builder();
        b.reset(f);
        b.setChecksum(null);
        b.setDedupDone(false);
        b.setSize(newSize, false);
        return new FileObject(b);
    }

     /**
      * Sets the per-session upload flag directly on the builder's flags, because the Builder has
      * no setter for it.
      */
     public static FileObject withUploadCompleteInCurrentSessionFlag(FileObject obj) {
         Builder builder = new FileObject.Builder();
         builder.reset(obj);
         builder.flags |= FLAG_UPLOADCOMPLETEINCURRENTSESSION ;
         return new FileObject(builder);
     }

     /**
      * Records the remote id and sets the per-session upload flag in one copy.
      */
     public static FileObject withUploadCompleteToRemoteId(FileObject obj, UUID remoteId) {
         Builder builder = new FileObject.Builder();
         builder.reset(obj);
         builder.setRemoteId(remoteId);
         builder.flags |= FLAG_UPLOADCOMPLETEINCURRENTSESSION ;
         return new FileObject(builder);
     }


    /**
     * Clears pending download and sets the per-session download flag. A null assetId keeps the
     * existing asset id instead of clearing it.
     */
    public static FileObject withDownloadCompleteToAssetId(FileObject obj, String assetId) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setPendingDownload(false);
        builder.flags |= FLAG_DOWNLOADCOMPLETEINCURRENTSESSION;
        if (assetId != null) {
            builder.assetId = assetId;
        }
        return new FileObject(builder);
    }

    public static FileObject withPendingDownload(FileObject obj, boolean downloadPending) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setPendingDownload(downloadPending);
        return new FileObject(builder);
    }

    public static FileObject withDownloadDone(FileObject obj, boolean value) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setDownloadDone(value);
        return new FileObject(builder);
    }

    public static FileObject withLocalFilePath(FileObject obj, String newPath) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.localFilePath = newPath;
        return new FileObject(builder);
    }

    public static FileObject withDuration(FileObject obj, long newDuration) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.duration = newDuration;
        return new FileObject(builder);
    }

    public static FileObject withRemoteTimestamp(FileObject obj, double timestamp) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.remoteTimestamp = timestamp;
        return new FileObject(builder);
    }


    /**
     * Merges server metadata into a local entry. The remote id, checksum, size and timestamp
     * always come from the server. Duration is taken only when the local value is 0 and the remote
     * one is positive, and grouping only when the remote group type is nonzero.
     */
    public static FileObject mergedWithRemoteFile(final FileObject localFile, final RemoteFile remoteFile) {
        Builder builder = new FileObject.Builder();
        builder.reset(localFile);

        builder.setRemoteId(remoteFile.id);
        builder.setChecksum(remoteFile.checksum);
        builder.setSize(remoteFile.size, false);
        builder.setRemoteTimestamp(remoteFile.timestamp);

        if (remoteFile.isScreenshot) {
            builder.setAssetLocalType(3);
        }
        if (localFile.duration == 0 && remoteFile.duration > 0) {
            builder.duration = remoteFile.duration;
        }
        if (remoteFile.groupType != 0) {
            builder.setGroupType(remoteFile.groupType);
            builder.setGroupId(remoteFile.groupId);
            builder.setMaster(remoteFile.isMaster);
        }

        // A server-side delete turns the entry local-only. Otherwise, any earlier blacklist or
        // remotely-deleted mark is lifted.
        if (remoteFile.isDeleted) {
            builder.setLocalOnly();
        }
        else {
            builder.setRemotelyDeleted(false);
            builder.setBlacklisted(false);
        }

        // The last revision is applied when there are several, or when the single revision equals
        // the remote file id. Example: a single revision X different from the remote id leaves the
        // local revision id unchanged.
        if(remoteFile.revisions != null && !remoteFile.revisions.isEmpty() &&
                (remoteFile.revisions.size() > 1 || remoteFile.revisions.get(0).equals(remoteFile.id))) {
            builder.setRevisionId(remoteFile.revisions.get(remoteFile.revisions.size() - 1));
        }

        return new FileObject(builder);
    }

    /**
     * Copies the object through setLocalOnly: blacklisted, with no remote id and with the sync
     * flags reset.
     */
    public static FileObject asLocalOnlyFile(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setLocalOnly();
        return new FileObject(builder);
    }

    /**
     * Drops the remote id, resets the sync flags and removes the blacklist mark. Through
     * doEnsureValid, the copy then becomes pending creation again.
     */
    public static FileObject applyForceSync(FileObject file) {
        Builder builder = new FileObject.Builder();
        builder.reset(file);
        builder.setRemoteId(null);
        builder.resetSyncFlags();
        builder.setBlacklisted(false);
        return new FileObject(builder);
    }

    /**
     * Copies asset properties without size or creation time, then sets grouping changed.
     * doEnsureValid turns that flag into the modified state unless the file is blacklisted.
     */
    public static FileObject withGroupingFromAsset(FileObject file, Asset asset) {
        Builder builder = new FileObject.Builder();
        builder.reset(file);
        builder.copyAssetProperties(asset, false, false);
        builder.setGroupingChanged(true);
        return new FileObject(builder);
    }

    public static FileObject clearGroupingChanged(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.setGroupingChanged(false);
        return new FileObject(builder);
    }

    /**
     * Sets the missing-group-item bit directly, because the Builder has no setter for it.
     */
    public static FileObject setMissingGroupItem(FileObject obj) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.flags |= FLAG_MISSINGGROUPITEM;
        return new FileObject(builder);
    }

    /**
     * Returns the non-master members of every group touched by the selection, which can include
     * selected files themselves. Selection ids not found among the account files are skipped.
     */
    public static HashSet<FileObject> getNonMasterFilesGroupedToSelection( final ObjectStore objectStore, final List<Long> selectionIds) {
        HashSet<UUID> selectionGroupIds = new HashSet();
        HashSet results = new HashSet();
        SparseArray<FileObject> allFiles = objectStore.getAccountFiles(false);
        // First pass: collects the group ids of the selected files that are grouped.
        for (Long fileId : selectionIds){
            FileObject file = allFiles.get(fileId);
            if(file != null && file.getGroupType() != 0){
                selectionGroupIds.add(file.getGroupId());
            }
        }
        // Second pass: keeps grouped non-master files whose group id was collected in the first
        // pass.
        for (FileObject file : allFiles.values()){
            if(file.getGroupType() != 0 && !file.isMaster() &&
                    !results.contains(file)){
                UUID groupId = file.getGroupId();
                if(selectionGroupIds.contains(groupId)){
                    results.add(file);
                }
            }
        }
        return results;
    }

    /**
     * Recomputes deviceFolderId from the asset's local path through the object store; the other
     * fields are copied unchanged.
     */
    public static FileObject withDeviceFolderIdFromAsset(FileObject obj, Asset asset, ObjectStore objectStore) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.deviceFolderId = objectStore.getDeviceFolderIdForAsset(asset.getLocalPath());
        return new FileObject(builder);
    }

    /**
     * Copies the object with the asset's current width and height, which getAspectRatio then uses.
     */
    public static FileObject withWidthAndHeightFromAsset(FileObject obj, Asset asset) {
        Builder builder = new FileObject.Builder();
        builder.reset(obj);
        builder.width = asset.getWidth();
        builder.height = asset.getHeight();
        return new FileObject(builder);
    }

}
