/*
 * Holds one album as a stored object with final fields, where the name, cover, permission flags,
 * sorting and layout each come as a local/remote pair and the local value wins until it is
 * cleared. Every change goes through the nested Builder: a helper loads the current object from
 * the ObjectStore, copies it with reset, changes one field, builds a new AlbumObject and inserts
 * it back. The builder's doEnsureValid normalizes these pairs and sets the pending-creation and
 * modified markers, which record whether local edits still differ from the remote values. Other
 * static helpers create albums and shares, copy files into an album and check the sync state for
 * dirty entries.
 */
package capture.lib.objectstore.objects;

import capture.lib.Checksum;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.state.SyncState;
import capture.lib.util.Pair;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AlbumObject extends FileCollectionObject {
    public static final int TYPE_ID = 3;


    /**
     * A null localName means no local override, and getName then falls back to remoteName.
     */
    public final String localName;

    public final String remoteName;

    /**
     * A local cover id of 0 means unset. A negative local id set at creation means the first file
     * added becomes the cover.
     */
    public final long localCoverFileId;
    public final long remoteCoverFileId;

    /**
     * A negative local value, Integer.MIN_VALUE by default in the builder, means the remote flags
     * apply.
     */
    public final int localPermissionFlags;
    public final int remotePermissionFlags;

    public final double creationTime;
    public final double localCreationTime;

    public final double modificationTime;

    public final String appHost;

    public final String thumbHost;

    public final String videoHost;

    public final String searchHost;

    public final String downloadHost;

    public final String storedPassword;

    public final String shareUrl;

    /**
     * -1 marks an unset sorting value. getSorting falls back to 0 when both values are unset.
     */
    public final int remoteSorting;
    public final int localSorting;

    /**
     * 0 marks an unset layout value. getLayout falls back to 2 when both values are unset.
     */
    public final int remoteLayout;
    public final int localLayout;

    /**
     * Copies the builder's values one by one. A later change to the builder does not reach this
     * object.
     */
    public AlbumObject(Builder builder)
    {
        super(builder);

        localName = builder.localName;
        remoteName = builder.remoteName;
        localCoverFileId = builder.localCoverFileId;
        remoteCoverFileId = builder.remoteCoverFileId;
        localPermissionFlags = builder.localPermissionFlags;
        remotePermissionFlags = builder.remotePermissionFlags;
        creationTime = builder.creationTime;
        localCreationTime = builder.localCreationTime;
        modificationTime = builder.modificationTime;
        appHost = builder.appHost;
        thumbHost = builder.thumbHost;
        videoHost = builder.videoHost;
        searchHost = builder.searchHost;
        downloadHost = builder.downloadHost;
        storedPassword = builder.storedPassword;
        shareUrl = builder.shareUrl;
        remoteSorting = builder.remoteSorting;
        localSorting = builder.localSorting;
        remoteLayout = builder.remoteLayout;
        localLayout = builder.localLayout;
    }

    @Override
    public int getObjectType()
    {
        return TYPE_ID;
    }

    public String getName()
    {
        // A local name of "" still wins over the remote name, because only null counts as unset.
        return localName != null ? localName : remoteName;
    }

    public long getCoverFileId()
    {
        // For example, local 0 and remote 42 give 42, and local 17 gives 17. A negative local id
        // is returned as it is.
        return localCoverFileId != 0 ? localCoverFileId : remoteCoverFileId;
    }

    public int getPermissionFlags() {
        // A local value of 0 counts as set and means no permissions. For example, local
        // Integer.MIN_VALUE and remote 24 give 24.
        return localPermissionFlags >= 0 ? localPermissionFlags : remotePermissionFlags;
    }

    public int getLayout() {
        if (localLayout != 0) {
            return localLayout;
        } else if (remoteLayout != 0) {
            return remoteLayout;
        }
        return 2;
    }

    public int getSorting() {
        if (localSorting != -1) {
            return localSorting;
        } else if (remoteSorting != -1) {
            return remoteSorting;
        }
        return 0;
    }

    /**
     * The static forms take raw flags, so callers can test a builder's flags or a proposed value
     * without building an album.
     */
    public static boolean areCommentsAllowed(int permissionFlags)
    {
        return (permissionFlags & 1) != 0;
    }

    public boolean areCommentsAllowed()
    {
        return areCommentsAllowed(getPermissionFlags());
    }

    public static boolean areUploadsAllowed(int permissionFlags)
    {
        return (permissionFlags & 2) != 0;
    }

    public boolean areUploadsAllowed()
    {
        return areUploadsAllowed(getPermissionFlags());
    }

    public static boolean areReactionsAllowed(int permissionFlags)
    {
        return (permissionFlags & 4) != 0;
    }

    public boolean areReactionsAllowed()
    {
        return areReactionsAllowed(getPermissionFlags());
    }

    public static boolean isAnonymousAccessAllowed(int permissionFlags)
    {
        return (permissionFlags & 0x10) != 0;
    }

    public static boolean isDiscoveryAllowed(int permissionFlags)
    {
        return (permissionFlags & 0x20) != 0;
    }

    public static boolean isSharingAllowed(int permissionFlags)
    {
        return (permissionFlags & 8) != 0;
    }

    public boolean isSharingAllowed()
    {
        return isSharingAllowed(getPermissionFlags());
    }

    /**
     * Tests bit 1 of the base flags, the same bit that createNewShareLocally sets and
     * doEnsureValid reads.
     */
    public boolean isRegularShare() {
        return (flags & 1) != 0;
    }

    @Override
    public void serializeData(Serializer serializer)
    {
        // Each field is written under a numeric tag. unserializeData reads the same tags, so a tag
        // must never change or be reused, or stored albums will load with wrong values.
        super.serializeData(serializer);

        serializer.putString(5, localName);

        serializer.putString(6, remoteName);

        serializer.putLong(10, localCoverFileId);
        serializer.putLong(11, remoteCoverFileId);

        serializer.putInt(20, localPermissionFlags);
        serializer.putInt(21, remotePermissionFlags);

        serializer.putDouble(25, creationTime);
        serializer.putDouble(26, localCreationTime);

        serializer.putDouble(30, modificationTime);

        serializer.putString(40, appHost);

        serializer.putString(45, thumbHost);

        serializer.putString(50, videoHost);

        serializer.putString(52, searchHost);

        serializer.putString(53, downloadHost);

        serializer.putString(55, storedPassword);

        serializer.putString(60, shareUrl);
        // For sorting and layout the remote value takes the higher tag, unlike the earlier pairs.
        // Keep these tags as they are.
        serializer.putInt(66, remoteSorting);
        serializer.putInt(65, localSorting);
        serializer.putInt(71, remoteLayout);
        serializer.putInt(70, localLayout);
    }

    @Override
    protected boolean dataEquals(StoredObject other)
    {
        // The superclass comparison runs first, and the instanceof check keeps the cast to
        // AlbumObject from failing.
        return super.dataEquals(other) && other instanceof AlbumObject && dataEquals((AlbumObject) other);
    }

    private boolean dataEquals(AlbumObject other)
    {
        return Objects.equal(localName, other.localName) &&
                Objects.equal(remoteName, other.remoteName) &&
                localCoverFileId == other.localCoverFileId &&
                remoteCoverFileId == other.remoteCoverFileId &&
                localPermissionFlags == other.localPermissionFlags &&
                remotePermissionFlags == other.remotePermissionFlags &&
                creationTime == other.creationTime &&
                localCreationTime == other.localCreationTime &&
                modificationTime == other.modificationTime &&
                Objects.equal(appHost, other.appHost) &&
                Objects.equal(thumbHost, other.thumbHost) &&
                Objects.equal(videoHost, other.videoHost) &&
                Objects.equal(searchHost, other.searchHost) &&
                Objects.equal(downloadHost, other.downloadHost) &&
                Objects.equal(storedPassword, other.storedPassword) &&
                Objects.equal(shareUrl, other.shareUrl) &&
                remoteSorting == other.remoteSorting &&
                localSorting == other.localSorting &&
                remoteLayout == other.remoteLayout &&
                localLayout == other.localLayout;
    }

    public static class Builder extends FileCollectionObject.Builder {
        public String localName;

        public String remoteName;

        public long localCoverFileId;
        public long remoteCoverFileId;

        /**
         * Integer.MIN_VALUE marks the flags as unset. Any negative value counts as unset in
         * getPermissionFlags.
         */
        public int localPermissionFlags = Integer.MIN_VALUE;
        public int remotePermissionFlags = Integer.MIN_VALUE;

        public double creationTime;
        public double localCreationTime;

        public double modificationTime;

        public String appHost;

        public String thumbHost;

        public String videoHost;

        public String searchHost;

        public String downloadHost;

        public String storedPassword;

        public String shareUrl;

        /**
         * -1 marks a sorting value as unset. It matches the default that unserializeData uses for
         * absent sorting tags.
         */
        public int remoteSorting = -1;
        public int localSorting = -1;

        public int remoteLayout = 0;
        public int localLayout = 0;

        public String getName()
        {
            return localName != null ? localName : remoteName;
        }

        public long getCoverFileId()
        {
            return localCoverFileId != 0 ? localCoverFileId : remoteCoverFileId;
        }
        
        public int getPermissionFlags()
        {
            return localPermissionFlags >= 0 ? localPermissionFlags : remotePermissionFlags;
        }

        @Override
        protected void doEnsureValid()
        {
            if (owner == 0) {
                throw new IllegalArgumentException("owner can't be 0");
            }

            // Trimming runs before the name comparison below, so "Trip " and "Trip" count as the
            // same name.
            if (localName != null) {
                localName = localName.trim();
            }
            if (remoteName != null) {
                remoteName = remoteName.trim();
            }

            boolean isMissingShareUrl = false;
            // A regular share always has its cover and permissions reset here: the remote flags
            // become 24, the sharing bit (8) plus the anonymous-access bit (0x10), and any local
            // flags are dropped.
            if ((flags & 1) != 0) {
                localCoverFileId = 0;
                remoteCoverFileId = -1;
                localPermissionFlags = Integer.MIN_VALUE;
                // Sharing and anonymous access.
                remotePermissionFlags = 24;
                isMissingShareUrl = shareUrl == null;
            }

            // Owned albums.
            if (owner == 3L) {
                // If localName is same than remoteName then use remoteName.
                if (sameAlbumName()) {
                    localName = null;
                }

                // If localCoverFileId is same than remoteCoverFileId then use remoteCoverFileId.
                if (localCoverFileId == remoteCoverFileId) {
                    localCoverFileId = 0;
                }

                // Reactions and anonymous access always on, discovery off.
                if ((flags & 1) == 0) {
                    // For example, effective flags 0x21 give (0x21 | 0x14) & ~0x20 = 0x15. Regular
                    // shares skip this step and keep the fixed remote flags set above.
                    localPermissionFlags = (getPermissionFlags() | 0x14) & ~0x20;
                }

                // If permissionFlags are equal then use remotePermissionFlags.
                if (localPermissionFlags == remotePermissionFlags) {
                    // This runs after the forcing step, so forced flags that happen to equal the
                    // remote flags still collapse back to unset.
                    localPermissionFlags = Integer.MIN_VALUE;
                }

                // These checks run after normalization, so a local name that equals the remote
                // name is not a problem here, because the remote name is still present.
                if (localName == null && remoteName == null) {
                    throw new IllegalArgumentException("both localTitle and remoteTitle are null");
                }

                if (localPermissionFlags < 0 && remotePermissionFlags < 0) {
                    throw new IllegalArgumentException("both localPermissionFlags and remotePermissionFlags are < 0");
                }

                // An album with no remote id has not yet been created on the remote side.
                setPendingCreation(!hasRemoteId());

                // Modified is true when any effective value differs from its remote value. For a
                // regular share the cover gives -1 against -1 and the flags give 24 against 24, so
                // only the name, the layout, the sorting or a missing share URL can make it dirty.
                boolean dirty = !Objects.equal(getName(), remoteName) ||
                        getCoverFileId() != remoteCoverFileId ||
                        getPermissionFlags() != remotePermissionFlags ||
                        isMissingShareUrl ||
                        (localLayout != 0 && remoteLayout != localLayout) ||
                        (localSorting != -1 && remoteSorting != localSorting);
                setModified(dirty);
            } else {
                // Albums owned by others may carry only remote values, and they must already exist
                // remotely.
                if (localName != null) {
                    throw new IllegalArgumentException("localName present for not-owned album");
                }

                if (localCoverFileId != 0) {
                    throw new IllegalArgumentException("localCoverFileId present for not-owned album");
                }

                if (localPermissionFlags >= 0) {
                    throw new IllegalArgumentException("localPermissionFlags present for not-owned album");
                }

                if (remoteName == null) {
                    throw new IllegalArgumentException("remoteName can't be null for not-owned album");
                }

                if (!hasRemoteId()) {
                    throw new IllegalArgumentException("remoteId must be present for not-owned album");
                }

                if (isMissingShareUrl) {
                    throw new IllegalArgumentException("non-owned regular share album must have a share URL");
                }

                // Albums owned by others are never queued for creation or upload.
                setPendingCreation(false);
                setModified(false);
            }

            // Profile and cover albums.
            if (id == 5L || id == 6L) {
                if (owner != 3L) {
                    throw new IllegalArgumentException("profile and cover albums must be owned by main user");
                }

                // Profile and cover albums are never left marked for deletion, whatever was set
                // before.
                setPendingDeletion(false);
            }
        }

        private boolean sameAlbumName()
        {
            // Both names must be present. A null name never counts as the same as the other name.
            return remoteName != null && localName != null && remoteName.equals(localName);
        }

        @Override
        public StoredObject createObject()
        {
            return new AlbumObject(this);
        }

        @Override
        public void reset(StoredObject from)
        {
            // The cast assumes that from is an AlbumObject. Any other type throws
            // ClassCastException.
            super.reset(from);

            AlbumObject a = (AlbumObject) from;
            localName = a.localName;
            remoteName = a.remoteName;
            localCoverFileId = a.localCoverFileId;
            remoteCoverFileId = a.remoteCoverFileId;
            localPermissionFlags = a.localPermissionFlags;
            remotePermissionFlags = a.remotePermissionFlags;
            creationTime = a.creationTime;
            localCreationTime = a.localCreationTime;
            modificationTime = a.modificationTime;
            appHost = a.appHost;
            thumbHost = a.thumbHost;
            videoHost = a.videoHost;
            searchHost = a.searchHost;
            downloadHost = a.downloadHost;
            storedPassword = a.storedPassword;
            shareUrl = a.shareUrl;
            remoteSorting = a.remoteSorting;
            localSorting = a.localSorting;
            remoteLayout = a.remoteLayout;
            localLayout = a.localLayout;
        }

        @Override
        public void unserializeData(Unserializer unserializer, int version)
        {
            super.unserializeData(unserializer, version);

            // An absent local name reads as null, so getName() falls back to the remote name. An
            // absent remote name reads as "".
            localName = unserializer.getString(5, null);

            // Absent sorting tags read as -1 (unset) and absent layout tags as 0 (unset), matching
            // the builder defaults.
            remoteName = unserializer.getString(6, "");

            localCoverFileId = unserializer.getLong(10, 0);

            remoteCoverFileId = unserializer.getLong(11, 0);

            // Absent permission tags read as 31, not as the unset sentinel, so an older stored
            // album gets a local override of 31.
            localPermissionFlags = unserializer.getInt(20, 31);

            remotePermissionFlags = unserializer.getInt(21, 31);

            creationTime = unserializer.getDouble(25, 0);

            localCreationTime = unserializer.getDouble(26, 0);

            modificationTime = unserializer.getDouble(30, 0);

            appHost = unserializer.getString(40, null);

            thumbHost = unserializer.getString(45, null);

            videoHost = unserializer.getString(50, null);

            searchHost = unserializer.getString(52, null);

            downloadHost = unserializer.getString(53, null);

            storedPassword = unserializer.getString(55, null);

            shareUrl = unserializer.getString(60, null);
            remoteSorting = unserializer.getInt(66, -1);
            localSorting = unserializer.getInt(65, -1);
            remoteLayout = unserializer.getInt(71, 0);
            localLayout = unserializer.getInt(70, 0);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The name is added only in debug builds, so other builds print just the ids.
        sb.append("{album id:");
        sb.append(id);
        if (hasRemoteId()) {
            sb.append(" remoteId:");
            sb.append(getRemoteId());
        }
        if (ServiceProvider.isDebugBuild()) {
            sb.append(" name:");
            sb.append(getName());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Stores a local override of the permission flags and returns the album object that the
     * store's insertObject returns. It throws ObjectNotFoundException if no object has that id.
     */
    public static AlbumObject setPermissionFlagsLocally(ObjectStore store, long albumId, int permissionFlags) {
        AlbumObject previous = (AlbumObject) store.getObject(albumId);
        if (previous == null) {
            throw new ObjectNotFoundException(albumId);
        }

        // This compares only the local value. Setting flags equal to the current remote flags,
        // with no local override, still writes a new object.
        if (permissionFlags == previous.localPermissionFlags) {
            return previous;
        }

        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(previous);

        builder.localPermissionFlags = permissionFlags;

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }

    public static AlbumObject createNewAlbumLocally(
            ObjectStore store,
            List<Long> selectedFileIds,
            boolean appendShotOns)
    {
        // Uses "" as the initial name. That name counts as set, so getName returns "" rather than
        // a remote name.
        return createNewAlbumLocally(store, selectedFileIds, appendShotOns, "");
    }

    public static AlbumObject createNewAlbumLocally(
            ObjectStore store,
            List<Long> selectedFileIds,
            boolean appendShotOns,
            String initialName)
    {
        // Builds an owned album under parent 1 with a fresh object id, inserts it together with a
        // subscription object under the album, then copies the selected files into it.
        AlbumObject.Builder builder = new AlbumObject.Builder();

        builder.parent = 1L;
        builder.id = store.allocateObjectId();
        builder.owner = 3L;

        builder.localName = initialName;

        // Negative cover id: first added file becomes the cover.
        if (selectedFileIds.size() > 0) {
            // -1 tells addFilesToAlbum to choose a cover after the copies exist. With no files
            // selected the cover stays 0 (unset).
            builder.localCoverFileId = -1L;
        }

        // 31 includes sharing, 23 leaves it out.
        if (appendShotOns) {
            builder.localPermissionFlags = 31;
        } else {
            builder.localPermissionFlags = 23;
        }

        double now = TimeUtil.currentTimeSeconds();
        // All three timestamps use one reading, so they are equal on a new album.
        builder.creationTime = now;
        builder.localCreationTime = now;
        builder.modificationTime = now;

        AlbumObject album = new AlbumObject(builder);
        // The album must be stored before the subscription and the file copies, because they use
        // album.id as their parent.
        store.insertObject(album);

        SubscriptionObject.Builder subscrBuilder = new SubscriptionObject.Builder();
        subscrBuilder.parent = album.id;
        subscrBuilder.owner = 3L;
        subscrBuilder.id = store.allocateObjectId();
        SubscriptionObject subscription = new SubscriptionObject(subscrBuilder);
        store.insertObject(subscription);

        // Returns the object from addFilesToAlbum, which can be a newer version carrying the
        // chosen cover id.
        return addFilesToAlbum(store, album, selectedFileIds);
    }

    public static AlbumObject createNewShareLocally(
            ObjectStore store,
            String localName,
            List<Long> selectedFileIds) {
        // Builds an owned album marked as a regular share (flags bit 1). No cover or permissions
        // are set here, because doEnsureValid resets those fields for shares.
        AlbumObject.Builder builder = new AlbumObject.Builder();

        builder.flags |= 1;

        builder.parent = 1L;
        builder.id = store.allocateObjectId();
        builder.owner = 3L;

        builder.localName = localName;

        double now = TimeUtil.currentTimeSeconds();
        builder.creationTime = now;
        builder.localCreationTime = now;
        builder.modificationTime = now;

        AlbumObject album = new AlbumObject(builder);
        store.insertObject(album);

        return addFilesToAlbum(store, album, selectedFileIds);
    }

    /**
     * Sets a local name override and bumps the modification time. It returns the current album
     * unchanged when the new name equals the existing local name, with null equal to null.
     */
    public static AlbumObject setAlbumNameLocally(ObjectStore store, long albumId, String name)
    {
        Logger.info("Setting album name locally");
        AlbumObject previous = (AlbumObject) store.getObject(albumId);
        if (previous == null) {
            throw new ObjectNotFoundException(albumId);
        }

        if (Objects.equal(previous.localName, name)) {
            return previous;
        }

        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(previous);

        builder.localName = name;
        builder.modificationTime = TimeUtil.currentTimeSeconds();

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }

    /**
     * Sets a local cover id and bumps the modification time. The early return compares against the
     * local value only.
     */
    public static AlbumObject setCoverFileIdLocally(
            ObjectStore store,
            long albumId,
            long coverFileId)
    {
        Logger.info("Setting cover file ID locally");
        AlbumObject previous = (AlbumObject) store.getObject(albumId);
        if (previous == null) {
            throw new ObjectNotFoundException(albumId);
        }

        if (previous.localCoverFileId == coverFileId) {
            return previous;
        }

        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(previous);

        builder.localCoverFileId = coverFileId;
        builder.modificationTime = TimeUtil.currentTimeSeconds();

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }

    /**
     * Copies the selected files into an existing album, then raises its modification time, and
     * returns the latest stored version.
     */
    public static AlbumObject addFilesToAlbumLocally(
            ObjectStore store,
            long albumId,
            List<Long> selectedFileIds)
    {
        AlbumObject object = (AlbumObject) store.getObject(albumId);
        if (object == null) {
            throw new ObjectNotFoundException(albumId);
        }

        object = addFilesToAlbum(store, object, selectedFileIds);

        // Reloads by id inside updateModifiedTime, so the cover change made by addFilesToAlbum is
        // kept.
        object = updateModifiedTime(store, object.id);

        return object;
    }

    /**
     * Adds copies of the selected files to the album, ordered by creation time, skipping any file
     * whose checksum matches a file already under the album. Grouped non-master files are added
     * the same way. Then, if the local cover id is negative, a cover is picked from the album's
     * files.
     */
    private static AlbumObject addFilesToAlbum(
            ObjectStore store,
            AlbumObject album,
            List<Long> selectedFileIds)
    {
        // Type 4: file objects.
        long[] existingFiles = store.getDatabase().selectObjectsOfTypeUnderParent(
                4, album.id);

        // This set is built once from the files present before the call and is not updated as
        // copies are added.
        HashSet<Checksum> existingCheckums = new HashSet<>();
        for (long existingFileId : existingFiles) {
            FileObject existingFile = (FileObject) store.getObject(existingFileId);
            existingCheckums.add(existingFile.getChecksum());
        }

        ArrayList<Pair<Long, Double>> fileIdsAndDates = new ArrayList<>();
        for (long fileId : selectedFileIds) {
            FileObject f = (FileObject) store.getObject(fileId);
            fileIdsAndDates.add(new Pair<>(fileId, f.creationTime));
        }

        // Sorts ascending by creation time, so the copies are inserted oldest first. For example,
        // files with times 30, 10 and 20 are added in the order 10, 20, 30.
        fileIdsAndDates.sort(Comparator.comparingDouble(a -> a.second));

        List<Long> selectedFileIdsInOrder = new ArrayList<>();
        for (int i = 0; i < fileIdsAndDates.size(); i++) {
            selectedFileIdsInOrder.add(fileIdsAndDates.get(i).first);
        }

        for (long fileId : selectedFileIdsInOrder) {
            FileObject file = (FileObject) store.getObject(fileId);
            if (file == null) {
                throw new ObjectNotFoundException(fileId);
            }
            if (!existingCheckums.contains(file.getChecksum())) {
                addFileToAlbum(store, album.id, file);
            }
        }

        // Also copies the non-master files that FileObject groups with the selection, using the
        // same checksum filter.
        for (FileObject file : FileObject.getNonMasterFilesGroupedToSelection(store, selectedFileIdsInOrder)) {
            if (!existingCheckums.contains(file.getChecksum())) {
                addFileToAlbum(store, album.id, file);
            }
        }

        // Resolves the -1 cover placeholder to the first file id returned by the database query.
        // If the album has no files, the placeholder stays.
        if (album.localCoverFileId < 0) {
            long[] files = store.getDatabase().selectObjectsOfTypeUnderParent(
                    4, album.id);
            if (files.length > 0) {
                album = setCoverFileIdLocally(store, album.id, files[0]);
            }
        }

        return album;
    }

    private static void addFileToAlbum(
            ObjectStore store,
            long albumId,
            FileObject file)
    {
        // Inserts a copy of the file under the album, not a move of the original. The copy gets a
        // new id and owner 3.
        FileObject.Builder builder = new FileObject.Builder();
        builder.reset(file);
        builder.parent = albumId;
        builder.id = store.allocateObjectId();
        builder.owner = 3L;
        // Clearing the remote id and the sync flags makes the copy a new local object that has not
        // been synced yet.
        builder.setRemoteId(null);
        builder.resetSyncFlags();
        builder.setBlacklisted(false);
        builder.dirPath = "";
        builder.modificationTime = TimeUtil.currentTimeSeconds();

        FileObject moved = new FileObject(builder);
        store.insertObject(moved);
    }

    /**
     * Loads the album by id and raises its modification time to now. It assumes the album exists.
     */
    public static AlbumObject updateModifiedTime(ObjectStore store, long albumId)
    {
        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(store.getObject(albumId));

        // Taking the maximum keeps the time from going backward when the clock reads earlier than
        // the stored value.
        builder.modificationTime = Math.max(TimeUtil.currentTimeSeconds(), builder.modificationTime);

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }

    /**
     * Uses userId directly as the album's object id. Any existing object with that id is returned
     * as it is, cast to AlbumObject.
     */
    public static AlbumObject getOrCreateUserAlbum(ObjectStore store, long userId)
    {
        AlbumObject obj = (AlbumObject) store.getObject(userId);
        if (obj != null) {
            return obj;
        }

        AlbumObject.Builder ab = new AlbumObject.Builder();
        ab.parent = 1L;
        ab.owner = 3L;
        ab.id = userId;

        ab.modificationTime = TimeUtil.currentTimeSeconds();
        ab.remoteName = "";
        // The local flags are set because the owned-album rules in doEnsureValid need at least one
        // non-negative flags value.
        ab.localPermissionFlags = 23;
        return (AlbumObject) store.insertObject(new AlbumObject(ab));
    }

    public static boolean isAlbumDirty(long albumId, SyncState state)
    {
        // Checks only dirty category 1 of the sync state, which is keyed by object id.
        return state.dirtyObjectsByIdByCategory[1].containsKey(albumId);
    }

    /**
     * True when the album itself is dirty or when any dirty object in categories 3, 4 or 6 has the
     * album as its direct parent. Objects further down the tree are not checked.
     */
    public static boolean isAlbumContentDirty(long albumId, SyncState state)
    {
        if (isAlbumDirty(albumId, state)) {
            return true;
        }

        List<StoredObject> allDirty = new ArrayList<>();
        allDirty.addAll(state.dirtyObjectsByIdByCategory[3].valueList());
        allDirty.addAll(state.dirtyObjectsByIdByCategory[4].valueList());
        allDirty.addAll(state.dirtyObjectsByIdByCategory[6].valueList());

        for (StoredObject object : allDirty) {
            if (object.parent == albumId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a local sorting override. It skips the write when the value equals the current local
     * sorting.
     */
    public static AlbumObject setSorting(ObjectStore store, long albumId, int sorting) {
        AlbumObject album = (AlbumObject) store.getObject(albumId);
        if (album == null) {
            throw new ObjectNotFoundException(albumId);
        }
        if (album.localSorting == sorting) {
            return album;
        }

        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(album);

        builder.localSorting = sorting;

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }

    /**
     * Stores a local layout override. It skips the write when the value equals the current local
     * layout, and 0 clears the override.
     */
    public static AlbumObject setLayout(ObjectStore store, long albumId, int layout) {
        AlbumObject album = (AlbumObject) store.getObject(albumId);
        if (album == null) {
            throw new ObjectNotFoundException(albumId);
        }
        if (album.localLayout == layout) {
            return album;
        }

        AlbumObject.Builder builder = new AlbumObject.Builder();
        builder.reset(album);

        builder.localLayout = layout;

        return (AlbumObject) store.insertObject(new AlbumObject(builder));
    }
}
