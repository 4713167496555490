/*
 * Applies sync events to the local object store: device assets found on the phone, remote files,
 * albums and shares, users, comments, reactions, account info, service messages, remote variables
 * and async upload progress. Most public methods first turn a remote UUID into a local object id
 * through the object database. They then build a replacement object with a Builder or a FileObject
 * factory and write it with insertObject, or delete the object. Local assets and remote files are
 * matched by metadata (file name, size and approximate creation time, then creation time plus
 * duration for videos), so one photo seen both on the device and on the server ends up as one
 * FileObject. Account sync writes many settings by fixed id and may call the ApiClient again for
 * external URLs, fullscreen messages and consent values. Service message and remote variable
 * updates run as a store transaction on an executor and return an AsyncResult.
 */
package capture.lib.sync;

import capture.lib.Asset;
import capture.lib.LocalFile;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.database.ObjectDatabase;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.RemoteFile;
import capture.lib.services.LogDumpService;
import capture.lib.services.PotmHelper;
import capture.lib.state.StateStore;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.util.AssetMatching;
import capture.lib.util.Either;
import capture.lib.util.FileCleaner;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChangeInserter {
  /**
   * Static, so it is shared by every instance. When it is set, the next checkRemoteAccountChanged
   * fetches fullscreen messages whatever the hash says, and resets the flag to false before
   * fetching.
   */
  public static boolean forceGetFullscreenMessages;
  private final ObjectStore objectStore;
  private final String uploadDirPath;
  private final FileCleaner fileCleaner;
  private final LogDumpService logDumpService;
  private final StateStore stateStore;
  private final UpdateCoordinator updateCoordinator;
  /**
   * Only turns on the fallback size-and-creation-time lookup in getObjectStoreMatches; it does not
   * change which list that method returns.
   */
  private final boolean isIos;
  private final AppSettingsService appSettingsService;

  public ChangeInserter(ObjectStore objectStore, String uploadDirPath, FileCleaner fileCleaner, LogDumpService logDumpService, StateStore stateStore, UpdateCoordinator updateCoordinator, AppSettingsService appSettingsService, boolean isIos) {
    this.objectStore = objectStore;
    this.uploadDirPath = uploadDirPath;
    this.fileCleaner = fileCleaner;
    this.logDumpService = logDumpService;
    this.stateStore = stateStore;
    this.updateCoordinator = updateCoordinator;
    this.appSettingsService = appSettingsService;
    this.isIos = isIos;
  }

  /**
   * A Left holds an Asset and a Right holds a LocalFile. An asset going to parent 2 goes through
   * localAssetAdded as a manual upload, so an existing or metadata-matched object is reused before
   * a new one is made. An asset for any other parent is added there directly. A local file is
   * first moved into a temp upload path, and its object is created with that sub-path. IOException
   * comes from canonicalizing or moving the file.
   */
  public FileObject addAssetOrLocalFileToFileCollectionManually(Either assetOrFile, long parentId) throws IOException {
    FileObject toSync;
    if (assetOrFile.isLeft()) {
      Asset asset = (Asset) assetOrFile.getLeft();
      if (parentId == 2L) {
        toSync = localAssetAdded(asset, true, false, false).fileObject;
      } else {
        toSync = FileObject.addLocalAssetToParent(objectStore, parentId, "", asset, true, false, null, false);
      }
    } else {
      LocalFile localFile = (LocalFile) assetOrFile.getRight();
      // The sub-path is keyed by the next object id, so each upload gets its own temp location
      // even when two files have the same name.
      String subPath = fileCleaner.getTempUploadPath(objectStore.nextObjectId(), localFile.fileName);
      File src = new File(localFile.localPath).getCanonicalFile();
      File dest = fileCleaner.expandPath(subPath).getCanonicalFile();
      // Canonical paths make different spellings of one location compare equal. Guava's Files.move
      // rejects identical source and destination, so a file that already sits in its upload slot
      // is left where it is.
      if (!src.equals(dest)) {
        Files.move(src, dest);
      }
      toSync = FileObject.addLocalFileUnderParent(objectStore, parentId, subPath, localFile.fileName, localFile.fileSize, localFile.ctime, localFile.mtime, true);
    }
    return toSync;
  }

  /**
   * Three stages in order: an object already linked to this asset id is refreshed or revised;
   * otherwise unlinked objects that match by metadata are linked to the asset; otherwise a new
   * object is added under parent 2. Only the last stage reports wasNewDiscovery as true.
   */
  public LocalAssetAddedResult localAssetAdded(Asset asset, boolean isManualUpload, boolean isAppInstalled, boolean originalResourceChanged) {
    // A manual upload never carries the app-installed flag into the objects it creates or links.
    if (isManualUpload) {
      isAppInstalled = false;
    }
    // Setting variable 20245 gates all revision handling below; when it is false, no branch
    // creates a revision or carries a remote id over.
    boolean createRevisionsForEditedPhotos = stateStore.getState().settings.getVariableAsBoolean(20245L);

    FileObject fileObject = objectStore.getAccountFileForAssetId(asset.getId());
    if (fileObject != null) {
      // Remote id and timestamp are captured before any rewrite, so a revision created later still
      // points at the uploaded version it replaces.
      UUID storedRemoveId = fileObject.getRemoteId();
      double storedRemoteTimestamp = fileObject.remoteTimestamp;
      boolean sizeMatches = AssetMatching.doesAssetMatchFileObjectSize(asset, fileObject);
      boolean filenameMatches = AssetMatching.doesAssetMatchFileObjectNameAndCTime(asset, fileObject);

      // A revision is only considered for an object that was already uploaded (it has a remote id)
      // and whose asset changed after insertion, or whose original resource the caller reports
      // changed. Example: insertion time 1000, asset modification 1200, setting on and remote id
      // present gives true.
      boolean originalModifiedAfterInserted = createRevisionsForEditedPhotos
        && storedRemoveId != null
        && (asset.getModificationDateInSeconds() > fileObject.objectInsertionTime || originalResourceChanged);
      // Same size and same name and creation time count as the same content, so the object is only
      // refreshed in place, one field group at a time.
      if (sizeMatches && filenameMatches) {
        if (isManualUpload && !fileObject.isManualUpload()) {
          // An existing child of type 8 under this file is removed before the object is converted
          // to a manual upload.
          long oldId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, fileObject.id);
          if (oldId != 0L) {
            objectStore.deleteObject(oldId);
          }
          // insertObject returns the stored object, and reassigning it lets each later
          // should-update check see the fields written by the previous step.
          fileObject = (FileObject) objectStore.insertObject(FileObject.asManualUpload(fileObject));
        }
        if (shouldUpdateGroupInfo(fileObject, asset)) {
          fileObject = (FileObject) objectStore.insertObject(FileObject.withGroupingFromAsset(fileObject, asset));
        }
        if (shouldUpdateDeviceFolderId(fileObject, asset)) {
            fileObject = (FileObject) objectStore.insertObject(FileObject.withDeviceFolderIdFromAsset(fileObject, asset, objectStore));
        }
        if (shouldUpdateWidthAndHeight(fileObject, asset)) {
          fileObject = (FileObject) objectStore.insertObject(FileObject.withWidthAndHeightFromAsset(fileObject, asset));
        }
        // Keeps the refreshed object so the superseded marker goes on it, while fileObject becomes
        // the new revision that is returned.
        FileObject fileObjectAfterAssetUpdate = fileObject;
        if (originalModifiedAfterInserted) {
          fileObject = (FileObject) objectStore.insertObject(FileObject.asNewRevisionOf(fileObject, objectStore, asset.getId(), storedRemoveId, storedRemoteTimestamp));
          objectStore.insertObject(FileObject.supersededByRevision(fileObjectAfterAssetUpdate));
          Logger.warning("Inserted revision for modified file " + fileObject.id + " with same asset id" + asset.getId());
        }
        return new LocalAssetAddedResult(fileObject, false);
      } else if (filenameMatches && originalModifiedAfterInserted) {
        FileObject revision = (FileObject) objectStore.insertObject(FileObject.asNewRevisionOf(fileObject, objectStore, asset.getId(), storedRemoveId, storedRemoteTimestamp));
        objectStore.insertObject(FileObject.supersededByRevision(fileObject));
        Logger.warning("Inserted revision for modified file " + revision.id + " with same asset id" + asset.getId());
        return new LocalAssetAddedResult(revision, false);
      } else if (storedRemoveId == null) {
        if (isManualUpload) {
          fileObject = FileObject.asManualUpload(fileObject);
        }
        return new LocalAssetAddedResult((FileObject) objectStore.insertObject(FileObject.withAssetProperties(fileObject, asset, true, true)), false);
      } else {
        objectStore.insertObject(FileObject.disconnectAsset(fileObject));
        if (createRevisionsForEditedPhotos) {
          Logger.warning("Inserted revision for modified file " + fileObject.id + " with same asset id" + asset.getId());
          return new LocalAssetAddedResult(FileObject.addLocalAssetToParent(objectStore, 2L, uploadDirPath, asset, isManualUpload, fileObject.isOlderThanFirstLaunch(), storedRemoveId, asset.hasOriginalResource()),false);
        }
        return new LocalAssetAddedResult(FileObject.addLocalAssetToParent(objectStore, 2L, uploadDirPath, asset, isManualUpload, fileObject.isOlderThanFirstLaunch(), null, false), false);
      }
    }

    // No object carries this asset id yet, so the asset is matched against stored files by name,
    // size and approximate creation time.
    FileObject linkedFile = null;
    List<FileObject> matches = getObjectStoreMatches(
      objectStore,
      asset.getFileName(),
      asset.getSize(),
      asset.getSizeEstimate(),
      asset.getCreationDateInSeconds(),
      isIos,
      asset.getGroupType()
    );
    // Every match that has no asset yet is linked to this asset; matches that already have an
    // asset id are skipped. linkedFile ends as the last one linked and is what the method returns.
    for (FileObject match : matches) {
      // Floored to whole seconds before comparing with the stored modification time: 1200.7
      // becomes 1200, so a stored 1200 does not count as older.
      double newModificationTime = Math.floor(asset.getModificationDateInSeconds());
      boolean isOlderThanAsset = match.modificationTime < newModificationTime;
      UUID remoteId = match.getRemoteId();
      double remoteTimestamp = match.remoteTimestamp;
      if (match.assetId != null) {
        continue;
      }
      linkedFile = FileObject.withAssetId(match, asset.getId(), isManualUpload, isAppInstalled);
      if (shouldUpdateGroupInfo(linkedFile, asset)) {
        linkedFile = FileObject.withGroupingFromAsset(linkedFile, asset);
      }
      if (createRevisionsForEditedPhotos) {
        // An asset with an original resource has been edited on the device. If the file is
        // uploaded, it gets a revision when it has no revision id yet or is older than the asset.
        // If it is not uploaded, it is marked as having modified resources unless an edited
        // resource is already pending.
        if (asset.hasOriginalResource()) {
          if (remoteId != null) {
            if (!match.hasRevisionId() || isOlderThanAsset) {
              objectStore.insertObject(FileObject.supersededByRevision(linkedFile));
              linkedFile = FileObject.asNewRevisionOf(linkedFile, objectStore, asset.getId(), remoteId, remoteTimestamp);
            }
          } else {
            if (!match.hasPendingEditedResource()) {
              linkedFile = FileObject.withModifiedAssets(linkedFile, true, true);
            }
          }
        } else {
          // Without an original resource, a revision is made only on the Android platform, and
          // only for an uploaded file that is older than the asset.
          if (isOlderThanAsset && "Android".equals(stateStore.getState().device.platform) && remoteId != null) {
            objectStore.insertObject(FileObject.supersededByRevision(linkedFile));
            linkedFile = FileObject.asNewRevisionOf(linkedFile, objectStore, asset.getId(), remoteId, remoteTimestamp);
          }
        }
      }
      // Writes only when linking or revision changed something, so an unchanged match is not
      // stored again.
      if (!match.equals(linkedFile)) {
        objectStore.insertObject(linkedFile);
      }
    }
    // Fallback used only when no metadata match was linked: unlinked files with the same creation
    // time and duration are linked to the asset, and the last one linked is returned.
    if (linkedFile == null) {
      List<FileObject> videoCandidates = objectStore.getAccountFilesWithCtimeAndDuration(asset.getCreationDateInSeconds(), asset.getDuration(), true);
      for (FileObject videoCandidate : videoCandidates) {
        if (videoCandidate.assetId != null) {
          continue;
        }
        linkedFile = FileObject.withAssetId(videoCandidate, asset.getId(), isManualUpload, isAppInstalled);
        Logger.info("Found matched video file " + videoCandidate + " with duration: " + videoCandidate.duration + " matches asset " + asset.getFileName() + " It is missing asset ID, so updating it with the matched asset id");
        objectStore.insertObject(linkedFile);
      }
    }
    if (linkedFile != null) {
      return new LocalAssetAddedResult(linkedFile, false);
    }
    if (createRevisionsForEditedPhotos && asset.hasOriginalResource()) {
      Logger.info("Adding new file with original and edited resources");
    }
    // Brand-new object under parent 2. The last argument asks for both original and edited
    // resources only when revisions are enabled and the asset has an original.
    FileObject fo = FileObject.addLocalAssetToParent(objectStore, 2L, uploadDirPath, asset, isManualUpload, isAppInstalled, null, createRevisionsForEditedPhotos && asset.hasOriginalResource());
    return new LocalAssetAddedResult(fo, true);
  }

  /**
   * Pairs the resulting FileObject with whether it was created fresh. Callers can tell a new
   * discovery from a reuse of an existing or matched object.
   */
  public static class LocalAssetAddedResult {
    public final FileObject fileObject;
    public final boolean wasNewDiscovery;

    private LocalAssetAddedResult(FileObject fo, boolean isNewDiscovery) {
      fileObject = fo;
      wasNewDiscovery = isNewDiscovery;
    }
  }

  /**
   * Static and shared by all instances; it only numbers the fallback log lines.
   */
  private static int foundNoMatchCounter = 0;

  /**
   * Returns the result of the name, size and approximate creation time query. When that result is
   * null or empty, and only on iOS for assets whose group type is not 1 and whose names start with
   * "IMG", a second query by size and creation time runs. That second query only produces a log
   * line; its list is never returned.
   */
  private static List<FileObject> getObjectStoreMatches(ObjectStore objectStore, String fileName, long fileSize, long estimatedSize, double approxCreationDate, boolean isIos, int groupType) {
    List<FileObject> fileObjectList = objectStore.getAccountFilesWithFileNameSizeAndApproximateCreationTime(
      fileName,
      fileSize,
      approxCreationDate
    );
    if (fileObjectList == null || fileObjectList.isEmpty()) {
      if (isIos && groupType != 1 && fileName != null && fileName.startsWith("IMG")) {
        // A non-positive exact size falls back to the estimate: size 0 with an estimate of 2048
        // queries with 2048.
        long sizeToUse = (fileSize > 0) ? fileSize : estimatedSize;
        List<FileObject> alternativeMatches = objectStore.getAccountFilesWithSizeAndCreationTime(sizeToUse, approxCreationDate);
        if (alternativeMatches != null && !alternativeMatches.isEmpty()) {
          Logger.info("[MetadataMatch] " + (++foundNoMatchCounter) + " Found no match for asset with fn: " + fileName + " size: " + fileSize + " estimatedSize: " + estimatedSize + " ctime: " + approxCreationDate + " altMatchCount: " + alternativeMatches.size());
        }
      }
    }
    return fileObjectList;
  }

  /**
   * An asset with group type 0 never triggers an update, so grouping already stored is never
   * cleared this way. Example: the asset is type 3 master and the object is type 3 non-master, so
   * this returns true.
   */
  private static boolean shouldUpdateGroupInfo(FileObject fileObject, Asset asset) {
    if (asset.getGroupType() == 0) {
      return false;
    }
    return ((asset.getGroupType() != fileObject.getGroupType()) || (asset.isMaster() != fileObject.isMaster()));
  }

  /**
   * Fills the device folder id only when it is unset (0) and the asset has a local path; a stored
   * folder id is never overwritten.
   */
  private boolean shouldUpdateDeviceFolderId(FileObject fo, Asset asset) {
    if (fo.deviceFolderId != 0L) {
        return false;
    }
    return !Strings.isNullOrEmpty(asset.getLocalPath());
  }

  /**
   * A negative stored height is treated as unknown; it is replaced only when the asset reports a
   * positive height, and a known height is never changed.
   */
  private boolean shouldUpdateWidthAndHeight(FileObject fo, Asset asset) {
    return fo.height < 0 && asset.getHeight() > 0;
  }

  /**
   * Unknown file UUIDs are logged and ignored. An id that is indexed but whose object does not
   * load throws ObjectNotFoundException.
   */
  public void updateGroupInfoFromProperties(ApiClient.FileProperties fileProperties) {
    long objectId = getDb().selectObjectIdByRemoteId(fileProperties.fileUuid);
    if (objectId <= 0) {
      Logger.error("Got properties update for non-existent file: " + fileProperties.fileUuid);
      return;
    }
    //noinspection DataFlowIssue
    FileObject fileObject = (FileObject) objectStore.getObject(objectId);
    if (fileObject == null) {
      throw new ObjectNotFoundException(objectId);
    }
    // Starting from a reset copy keeps every other field; only group type, group id and the master
    // flag come from the server.
    FileObject.Builder fileObjectBuilder = new FileObject.Builder();
    fileObjectBuilder.reset(fileObject);
    fileObjectBuilder.setGroupType(fileProperties.groupType);
    fileObjectBuilder.setGroupId(fileProperties.groupUuid);
    fileObjectBuilder.setMaster(fileProperties.isMaster);
    objectStore.insertObject(new FileObject(fileObjectBuilder));
  }

  /**
   * A file that was never uploaded is deleted entirely. An uploaded one stays as a remote file but
   * loses its asset link.
   */
  public void localAssetDeleted(FileObject fileObject) {
    if (!fileObject.hasRemoteId()) {
      objectStore.deleteObject(fileObject.id);
    } else {
      objectStore.insertObject(FileObject.withAssetId(fileObject, null));
    }
  }

  /**
   * Order matters. First, other revisions of this file are deleted. Second, a file whose remote id
   * is already known is merged. Third, under parent 2 only, the file is matched to an unuploaded
   * local object by metadata, then by creation time and duration. Otherwise it is added as a new
   * object.
   */
  public void remoteFileAdded(RemoteFile rf, long parentId, long ownerId) {
    // Removes every listed revision except the current id, so only the current revision of the
    // file stays locally.
    if (rf.revisions != null) {
      for (UUID s : rf.revisions) {
        if (!s.equals(rf.id)) {
          remoteObjectDeleted(s);
        }
      }
    }
    // A remote id already in the index always wins over metadata matching, so a re-sent file is
    // merged rather than duplicated.
    if (rf.id != null) {
      long existingId = getDb().selectObjectIdByRemoteId(rf.id);
      if (existingId > 0) {
        //noinspection DataFlowIssue
        FileObject existing = (FileObject) objectStore.getObject(existingId);
        if (existing == null) {
          throw new ObjectNotFoundException(existingId);
        }
        matchingRemoteFileAdded(existing, rf);
        return;
      }
    }

    boolean isMatch = false;
    if (parentId == 2L) {
      List<FileObject> matches = getObjectStoreMatches(objectStore, rf.name, rf.size, 0, rf.creationTime, isIos, rf.groupType);
      for (FileObject match : matches) {
        // Only local objects directly under the same parent that have not been uploaded can take
        // this remote identity.
        if (parentId != match.parent || match.hasRemoteId()) {
          continue;
        }
        //noinspection DataFlowIssue
        FileObject existing = (FileObject) objectStore.getObject(match.id);
        // Reloads the object to check its current state. A stored checksum must equal the remote
        // one, while a local object with no checksum accepts any remote file with matching
        // metadata.
        if (existing != null && !existing.hasRemoteId() && (!existing.hasChecksum() || existing.getChecksum().equals(rf.checksum))) {
          matchingRemoteFileAdded(existing, rf);
          isMatch  = true;
          break;
        }
      }

      if (!isMatch) {
        // A second candidate search by creation time and duration, called here with a false third
        // argument, unlike the true passed in localAssetAdded.
        List<FileObject> actualProblemVideos = objectStore.getAccountFilesWithCtimeAndDuration(rf.creationTime, rf.duration, false);
        for (FileObject actualProblemVideo : actualProblemVideos) {
          if (parentId == actualProblemVideo.parent && !actualProblemVideo.hasRemoteId()) {
            @SuppressWarnings("DataFlowIssue")
            FileObject existing = (FileObject) objectStore.getObject(actualProblemVideo.id);
            if (existing != null && !existing.hasRemoteId() && (!existing.hasChecksum() || existing.getChecksum().equals(rf.checksum))) {
              Logger.info("Found matching of remote file: " + rf.name + " with local file: " +  existing + " for same ctime and duration " + existing.duration);
              matchingRemoteFileAdded(existing, rf);
              isMatch = true;
              break;
            }
          }
        }
      }
    }
    // For any parent other than 2, a file with no known remote id always ends up here as a new
    // object.
    if (!isMatch) {
      FileObject.addRemoteFileUnderParent(objectStore, parentId, rf, ownerId);
    }
  }

  /**
   * Merges the remote fields into the local object and returns the stored result.
   */
  private FileObject matchingRemoteFileAdded(FileObject existing, RemoteFile rf) {
    return (FileObject) objectStore.insertObject(FileObject.mergedWithRemoteFile(existing, rf));
  }

  /**
   * For a directory, every file found under its lower-cased path (including uncommitted ones) is
   * forced to sync. A single file is forced only when its parent is 2; any other file is left
   * alone.
   */
  public void forceSync(FileObject fileOrDir) {
    if (fileOrDir.isDirectory()) {
      ArrayList<FileObject> files = objectStore.getAccountFilesUnderDirectoryUncommitted(fileOrDir.getPath().toLowerCase(), true);
      for (FileObject fileObject : files) {
        objectStore.insertObject(FileObject.applyForceSync(fileObject));
      }
    } else {
      if (fileOrDir.parent == 2L) {
        objectStore.insertObject(FileObject.applyForceSync(fileOrDir));
      }
    }
  }

  /**
   * Unknown remote ids are ignored. Objects that are not type 4 (the type cast to FileObject here)
   * are deleted directly. A directory deletes its contents before itself.
   */
  public void remoteObjectDeleted(UUID remoteId) {
    long objectId = getDb().selectObjectIdByRemoteId(remoteId);
    if (objectId <= 0) {
      return;
    }
    //noinspection DataFlowIssue
    StoredObject obj = objectStore.getObject(objectId);
    if (obj.getObjectType() != 4) {
      objectStore.deleteObject(objectId);
      return;
    }
    FileObject existing = (FileObject) obj;
    if (existing.isDirectory()) {
      ArrayList<FileObject> files = objectStore.getAccountFilesUnderDirectoryUncommitted(existing.getPath().toLowerCase(), true);
      for (FileObject fileObject : files) {
        objectStore.deleteObject(fileObject.id);
      }
      objectStore.deleteObject(objectId);
    } else {
      // A file still linked to a device asset under parent 2 becomes local-only instead of being
      // deleted, so the device copy stays tracked.
      if (existing.parent == 2L && existing.assetId != null) {
        objectStore.insertObject(FileObject.asLocalOnlyFile(existing));
      } else {
        objectStore.deleteObject(objectId);
      }
    }
  }

  /**
   * Type 2 entries are shares and go to remoteShareModified. For other types the cover and the
   * story id are resolved, an existing album is updated only if a compared field differs, and
   * otherwise a new album is created.
   */
  public AlbumObject remoteAlbumModified(ApiClient.JobEntry album) {
    if (album.type == 2) {
      return remoteShareModified(album);
    } else {
      // -1 means no cover; a lookup result of 0 is treated as not found and leaves it at -1.
      long coverFileId = -1L;
      if (album.coverId != null) {
        long coverId = getDb().selectObjectIdByRemoteId(album.coverId);
        if (coverId != 0) {
          coverFileId = coverId;
        }
      }
      long storyId = getDb().selectObjectIdByRemoteId(album.id);
      // Types 3 and 4 without a known remote id map to fixed object ids 5 and 6, so they reuse or
      // create those objects instead of getting a fresh id.
      if (storyId <= 0) {
        if (album.type == 3) {
          storyId = 5L;
        } else if (album.type == 4) {
          storyId = 6L;
        }
      }

      AlbumObject existing = null;
      if (storyId > 0) {
        existing = (AlbumObject) objectStore.getObject(storyId);
        // Fixed ids 5 and 6 may not exist yet, and then a new album is created under that id; a
        // missing object for any other id is an error.
        if (existing == null && storyId != 6L && storyId != 5L) {
          throw new ObjectNotFoundException(storyId);
        }
      }

      if (existing != null) {
        // A layout of 0 and a sort order of -1 are not compared, so such values alone never
        // trigger a rewrite.
        if (!Objects.equal(album.name, existing.remoteName)
            || coverFileId != existing.remoteCoverFileId
            || album.permissions != existing.remotePermissionFlags
            || !Objects.equal(album.appHost, existing.appHost)
            || !Objects.equal(album.thumbHost, existing.thumbHost)
            || !Objects.equal(album.videoHost, existing.videoHost)
            || !Objects.equal(album.storedPassword, existing.storedPassword)
            || !MathUtil.equals(album.ctime, existing.creationTime)
            || (album.layout != 0 && !Objects.equal(album.layout, existing.remoteLayout))
            || (album.sortOrder != -1 && !Objects.equal(album.sortOrder, existing.remoteSorting))) {
          AlbumObject.Builder albumBuilder = new AlbumObject.Builder();
          albumBuilder.reset(existing);
          // An album found through a fixed id may have no remote id, and it gets one here; a
          // different stored remote id is only logged and kept.
          if (!existing.hasRemoteId()) {
            albumBuilder.setRemoteId(album.id);
          } else if (!existing.getRemoteId().equals(album.id)) {
            Logger.error("AlbumObject remote id " + existing.getRemoteId() + " does not match remote id in job list " + album.id);
          }
          albumBuilder.remoteName = album.name;
          albumBuilder.remoteCoverFileId = coverFileId;
          albumBuilder.remotePermissionFlags = album.permissions;
          albumBuilder.creationTime = album.ctime;
          // Modification time never moves backward: local 500 and remote 400 keep 500.
          albumBuilder.modificationTime = Math.max(album.mtime, albumBuilder.modificationTime);
          albumBuilder.appHost = album.appHost;
          albumBuilder.thumbHost = album.thumbHost;
          albumBuilder.videoHost = album.videoHost;
          albumBuilder.storedPassword = album.storedPassword;
          albumBuilder.remoteLayout = album.layout;
          albumBuilder.remoteSorting = album.sortOrder;

          existing = new AlbumObject(albumBuilder);
          objectStore.insertObject(existing);
        }
        return existing;
      }

      AlbumObject.Builder albumBuilder = new AlbumObject.Builder();
      // New albums go under parent 1. The owner is resolved or created first, so the owner object
      // exists before the album refers to it.
      albumBuilder.parent = 1L;
      albumBuilder.owner = getOrCreateUser(album.owner).id;
      if (storyId > 0) {
        albumBuilder.id = storyId;
      } else {
        albumBuilder.id = objectStore.allocateObjectId();
      }
      albumBuilder.setRemoteId(album.id);
      albumBuilder.remoteName = album.name;
      albumBuilder.remoteCoverFileId = coverFileId;
      albumBuilder.remotePermissionFlags = album.permissions;
      albumBuilder.creationTime = album.ctime;
      albumBuilder.localCreationTime = TimeUtil.currentTimeSeconds();
      albumBuilder.modificationTime = album.mtime;
      albumBuilder.appHost = album.appHost;
      albumBuilder.thumbHost = album.thumbHost;
      albumBuilder.videoHost = album.videoHost;
      albumBuilder.storedPassword = album.storedPassword;
      albumBuilder.remoteLayout = album.layout;
      albumBuilder.remoteSorting = album.sortOrder;

      AlbumObject albumObject = new AlbumObject(albumBuilder);
      objectStore.insertObject(albumObject);
      return albumObject;
    }
  }

  /**
   * Only the name and the permissions are compared and updated for an existing share; a new share
   * is created with flags 1 and no cover, hosts or layout.
   */
  private AlbumObject remoteShareModified(ApiClient.JobEntry share) {
    long storyId = getDb().selectObjectIdByRemoteId(share.id);
    AlbumObject existing = null;
    if (storyId > 0) {
      existing = (AlbumObject) objectStore.getObject(storyId);
    }

    if (existing != null) {
      if (Objects.equal(share.name, existing.remoteName) && share.permissions == existing.remotePermissionFlags) {
        return existing;
      }
      AlbumObject.Builder albumBuilder = new AlbumObject.Builder();
      albumBuilder.reset(existing);
      albumBuilder.remoteName = share.name;
      albumBuilder.remotePermissionFlags = share.permissions;
      albumBuilder.modificationTime = Math.max(share.mtime, albumBuilder.modificationTime);
      existing = new AlbumObject(albumBuilder);
      objectStore.insertObject(existing);
      return existing;
    }

    AlbumObject.Builder albumBuilder = new AlbumObject.Builder();
    albumBuilder.parent = 1L;
    albumBuilder.owner = getOrCreateUser(share.owner).id;
    if (storyId > 0) {
      albumBuilder.id = storyId;
    } else {
      albumBuilder.id = objectStore.allocateObjectId();
    }
    albumBuilder.setRemoteId(share.id);
    albumBuilder.remoteName = share.name;
    albumBuilder.creationTime = share.ctime;
    albumBuilder.localCreationTime = TimeUtil.currentTimeSeconds();
    albumBuilder.modificationTime = share.mtime;
    albumBuilder.flags = 1;
    albumBuilder.remotePermissionFlags = share.permissions;

    AlbumObject albumObject = new AlbumObject(albumBuilder);
    objectStore.insertObject(albumObject);
    return albumObject;
  }

  /**
   * A null id maps to object 3. An unknown id creates a remote user with an empty name and no
   * photo, which remoteUserAdded can fill in later.
   */
  private UserObject getOrCreateUser(UUID id) {
    long userId = 3L;
    if (id != null) {
      userId = getDb().selectObjectIdByRemoteId(id);
    }
    if (userId > 0) {
      //noinspection DataFlowIssue
      UserObject existing = (UserObject) objectStore.getObject(userId);
      if (existing == null) {
        throw new ObjectNotFoundException(userId);
      }
      return existing;
    }
    return UserObject.createRemoteUser(objectStore, "", id, null);
  }

  /**
   * Reconciles the story's type-12 children, keyed by owner, against the user list. A subscribed
   * user keeps their entry or gets a new one. Every entry left in the map afterwards is deleted,
   * including those of users listed as not subscribed.
   */
  public void updateAlbumUsers(UUID remoteId, ArrayList<ApiClient.User> users) {
    long storyId = getDb().selectObjectIdByRemoteId(remoteId);
    if (storyId <= 0) {
      throw new RuntimeException("trying to add subscribers to nonexistent story");
    }

    long[] subscriptions = objectStore.getDatabase().selectObjectsOfTypeUnderParent(12, storyId);
    SparseArray<SubscriptionObject> currentSubscriptions = new SparseArray<>();
    for (long subscriptionId : subscriptions) {
      //noinspection DataFlowIssue
      SubscriptionObject subscription = (SubscriptionObject) objectStore.getObject(subscriptionId);
      if (subscription == null) {
        throw new ObjectNotFoundException(subscriptionId);
      }
      // If two subscriptions have the same owner, only the last one read is kept in the map.
      currentSubscriptions.put(subscription.owner, subscription);
    }

    for (ApiClient.User user : users) {
      // Every listed user is created or refreshed, even one who is not subscribed.
      UserObject userObject = remoteUserAdded(user);
      if (!user.subscribed) {
        continue;
      }
      if (currentSubscriptions.get(userObject.id) != null) {
        currentSubscriptions.remove(userObject.id);
        continue;
      }
      SubscriptionObject.Builder subBuilder = new SubscriptionObject.Builder();
      subBuilder.parent = storyId;
      subBuilder.owner = userObject.id;
      subBuilder.id = objectStore.allocateObjectId();
      SubscriptionObject sub = new SubscriptionObject(subBuilder);
      objectStore.insertObject(sub);
    }
    for (SubscriptionObject subscribedTo : currentSubscriptions.values()) {
      objectStore.deleteObject(subscribedTo.id);
    }
  }

  /**
   * Creates an unknown user with the listed name and photo. Object 3 is never changed from the
   * list, and other users are rewritten only when the name or photo URL differs.
   */
  private UserObject remoteUserAdded(ApiClient.User user) {
    long localId = getDb().selectObjectIdByRemoteId(user.userUuid);
    if (localId <= 0) {
      return UserObject.createRemoteUser(objectStore, user.name, user.userUuid, user.profilePhotoUrl);
    }
    //noinspection DataFlowIssue
    UserObject localUser = (UserObject) objectStore.getObject(localId);
    if (localUser == null) {
      throw new ObjectNotFoundException(localId);
    }
    if (localUser.id == 3L
        || (Objects.equal(localUser.remoteName, user.name)
            && Objects.equal(localUser.profilePhotoUrl, user.profilePhotoUrl))) {
      return localUser;
    }
    UserObject.Builder userBuilder = new UserObject.Builder();
    userBuilder.reset(localUser);
    userBuilder.remoteName = user.name;
    userBuilder.profilePhotoUrl = user.profilePhotoUrl;
    localUser = new UserObject(userBuilder);
    objectStore.insertObject(localUser);
    return localUser;
  }

  /**
   * Needs the album to exist locally and throws otherwise; the file's owner is resolved or created
   * before the file is added.
   */
  public void remoteFileInAlbumAdded(UUID storyId, RemoteFile rf) {
    long localId = getDb().selectObjectIdByRemoteId(storyId);
    if (localId <= 0) {
      throw new RuntimeException("trying to add file to unknown album");
    }

    remoteFileAdded(rf, localId, getOrCreateUser(rf.ownerId).id);
  }

  /**
   * A known comment only has its text replaced. A new comment on a file with no local copy is
   * dropped silently.
   */
  public void remoteCommentAdded(ApiClient.Comment comment) {
    long existingId = getDb().selectObjectIdByRemoteId(comment.commentUuid);
    if (existingId > 0) {
      //noinspection DataFlowIssue
      CommentObject existingComment = (CommentObject) objectStore.getObject(existingId);
      if (existingComment == null) {
        throw new ObjectNotFoundException(existingId);
      }
      CommentObject.changeCommentText(objectStore, existingComment, comment.text, false);
      return;
    }

    //noinspection DataFlowIssue
    FileObject fileObject = (FileObject) objectStore.getObjectByRemoteId(comment.fileUuid);
    if (fileObject == null) {
      return;
    }
    long commenterId = getOrCreateUser(comment.userUuid).id;

    CommentObject.addCommentToFile(objectStore, fileObject.id, comment.text, commenterId, comment.timestamp, comment.commentUuid);
  }

  /**
   * An empty type removes this user's reaction and any other type adds one. A reaction with no
   * user UUID is attributed to object 3, and a reaction on an unknown file is ignored.
   */
  public void remoteReactionAdded(ApiClient.Reaction reaction) {
    FileObject fileObject = (FileObject) objectStore.getObjectByRemoteId(reaction.fileUuid);
    if (fileObject == null) {
      return;
    }
    long commenterId;
    if (reaction.userUuid != null) {
      commenterId = getOrCreateUser(reaction.userUuid).id;
    } else {
      commenterId = 3L;
    }
    if (!"".equals(reaction.type)) {
      ReactionObject.addReactionToFile(objectStore, fileObject.id, reaction.type, commenterId, false, reaction.timestamp);
    } else {
      ReactionObject.removeReactionFromFile(objectStore, fileObject.id, commenterId, false);
    }
  }

  /**
   * Any local album whose remote id is missing from the job list is deleted. The POTM winners id
   * is added while that selector is enabled, so its album is kept. Albums still listed have their
   * remotely-deleted mark cleared.
   */
  public void checkRemoteDeletedJobs(ArrayList<ApiClient.JobEntry> jobs,
                                     HashMap<Long, AlbumObject> local) {
    HashSet<UUID> remoteJobIds = new HashSet<>();
    for (ApiClient.JobEntry job : jobs) {
      remoteJobIds.add(job.id);
    }
    if ((Boolean) updateCoordinator.createNewestSelectorContext().select(PotmHelper.enablePhotoOfTheMonthSelector)) {
      remoteJobIds.add(PotmHelper.POTM_WINNERS);
    }

    for (AlbumObject localJob : local.values()) {
      //noinspection DataFlowIssue
      if (!remoteJobIds.contains(localJob.getRemoteId())) {
        Logger.debug("Syncing down album deletion: " + localJob);
        try {
          // An album that is already gone is not an error here.
          objectStore.deleteObject(localJob.id);
        } catch (ObjectNotFoundException e) {}
      } else if (localJob.isRemotelyDeleted()) {
        objectStore.clearRemotelyDeleted(localJob.id);
      }
    }
  }

  /**
   * Updates the current user (object 3) and a series of account settings. Linked data is refetched
   * only when its hash changed. Analytics permission, beta membership and consent values are
   * synced, and error logs are uploaded when the server asks for them.
   */
  public void checkRemoteAccountChanged(ApiClient.AccountInfo accountInfo, ApiClient apiClient) {
    @SuppressWarnings("DataFlowIssue")
    UserObject currentUser = (UserObject) objectStore.getObject(3L);
    if (currentUser == null) {
      throw new ObjectNotFoundException(3L);
    }

    String currentProfilePhotoUrl = currentUser.profilePhotoUrl;
    // The profile photo URL is fetched from the server only when none is stored.
    if (currentProfilePhotoUrl == null) {
      currentProfilePhotoUrl = apiClient.getUserProfilePhotoUrl(accountInfo.uuid);
    }

    UserObject.changeUser(objectStore, currentUser.id, accountInfo.name, accountInfo.uuid, currentProfilePhotoUrl, false);

    SettingObject.updateSetting(objectStore, 1160L, String.valueOf(accountInfo.kissmetricsId));
    SettingObject.updateSetting(objectStore, 1161L, String.valueOf(accountInfo.username));
    SettingObject.updateSetting(objectStore, 1162L, String.valueOf(accountInfo.loggedInAs));
    SettingObject.updateSetting(objectStore, 1080L, String.valueOf(accountInfo.maxSpace));
    SettingObject.updateSetting(objectStore, 1090L, String.valueOf(accountInfo.usedSpace));
    SettingObject.updateSetting(objectStore, 1292L, String.valueOf(accountInfo.notAnsweredConsents));
    // The string returned by this update is the value tested by the quota branch below.
    String savedUnlimitedQuotaStatus =
        SettingObject.updateSetting(objectStore, 1200L, String.valueOf(accountInfo.hasUnlimitedQuota));
    SettingObject.updateSetting(objectStore, 1163L, String.valueOf(accountInfo.userHasOrdenAccount));
    if (!Strings.isNullOrEmpty(accountInfo.ordenAccountLinkStatus)) {
      SettingObject.updateSetting(objectStore, 1164L, accountInfo.ordenAccountLinkStatus);
    }
    SettingObject.updateSetting(objectStore, 1165L, String.valueOf(accountInfo.isReadOnlyUser));

    // Setting 1470 becomes 0 while the quota is unlimited. If the quota is no longer unlimited but
    // the returned string parses as true, the current time is recorded; otherwise 1470 is left
    // alone.
    if (accountInfo.hasUnlimitedQuota) {
      SettingObject.updateSetting(objectStore, 1470L, String.valueOf(0L));
    } else if (SafeTypeConverter.toBoolean(savedUnlimitedQuotaStatus, false)) {
      SettingObject.updateSetting(objectStore, 1470L, String.valueOf(TimeUtil.currentTimeSeconds()));
    }

    //noinspection DataFlowIssue
    SettingObject externalUrlsHash = (SettingObject) objectStore.getObject(1300L);
    String newHash = accountInfo.externalUrlsHash;
    // External URLs are refetched only when a hash is supplied and differs from the stored one, or
    // when none is stored. URLs missing from the response delete their settings, except 1291,
    // which falls back to a fixed default.
    if (newHash != null && (externalUrlsHash == null || !Objects.equal(newHash, externalUrlsHash.value))) {
      HashMap<String, String> externalUrls = apiClient.getExternalUrls();
      SettingObject.updateSetting(objectStore, 1300L, accountInfo.externalUrlsHash);

      String manageTelenorId = externalUrls.get("manage_telenor_id");
      if (manageTelenorId == null) {
        manageTelenorId = "https://manage.example/";
      }
      SettingObject.updateSetting(objectStore, 1291L, manageTelenorId);

      String support = externalUrls.get("support");
      updateOrDeleteSetting(1302L, support);

      String supportContact = externalUrls.get("support-contact");
      updateOrDeleteSetting(1303L, supportContact);

      String consent = externalUrls.get("consent");
      updateOrDeleteSetting(1304L, consent);

      String feiHotellWelcomeFaq = externalUrls.get("welcome_faq");
      updateOrDeleteSetting(1309L, feiHotellWelcomeFaq);
    }

    //noinspection DataFlowIssue
    SettingObject fullscreenMessagesHashSetting = (SettingObject) objectStore.getObject(1305L);
    String fullscreenMessagesHash = accountInfo.fullscreenMessagesHash;
    // Fetches when forced, or when a supplied hash differs from the stored one or none is stored.
    if (forceGetFullscreenMessages || (fullscreenMessagesHash != null
        && (fullscreenMessagesHashSetting == null
            || !Objects.equal(fullscreenMessagesHash, fullscreenMessagesHashSetting.value)))) {
      forceGetFullscreenMessages = false;
      Collection<FullScreenMessage> fullScreenMessages = apiClient.getFullscreenMessages();
      // The hash is stored only when every message is supported, so a batch holding an unsupported
      // message is fetched again on the next sync; an empty batch stores the hash.
      if (fullScreenMessages.stream().allMatch(FullScreenMessage::isSupported)) {
        SettingObject.updateSetting(objectStore, 1305L, accountInfo.fullscreenMessagesHash);
      }
      // Only the last message is kept in app settings; with no messages the stored key is removed.
      FullScreenMessage lastMessage = fullScreenMessages.stream().reduce((a, b) -> b).orElse(null);
      if (lastMessage == null) {
        appSettingsService.edit().remove("fullScreenMessage").apply();
      } else {
        lastMessage.storeInAppSettings(appSettingsService, "fullScreenMessage");
      }
    }

    // Analytics is off unless the server lists it.
    maybeUpdatePermittedServiceSetting(accountInfo.permittedServices, "analytics", false, 1330L);

    maybeUpdateBetaStatus(accountInfo.userGroups);

    maybeUpdateDataProtectionConsentValues(apiClient);

    if (accountInfo.uploadErrorLogs) {
      logDumpService.uploadErrorLogsToBackend().logException("Failed to upload error logs");
    }
  }

  /**
   * A null value means the server no longer provides it, so the setting is removed.
   */
  private void updateOrDeleteSetting(long settingId, String value) {
    if (value != null) {
      SettingObject.updateSetting(objectStore, settingId, value);
    } else {
      deleteObject(settingId);
    }
  }

  private void deleteObject(long id) {
    try {
      objectStore.deleteObject(id);
    } catch (ObjectNotFoundException ignored) {
      // if the object didn't exist, then everything is fine
    }
  }

  /**
   * Only the String "0" counts as refused; any other non-null value, including a non-string,
   * counts as permitted, and a missing entry uses defaultValue. The setting is written only when
   * its stored text differs.
   */
  private void maybeUpdatePermittedServiceSetting(Map permittedServices, String serviceName, boolean defaultValue, long settingId) {
    boolean isPermitted = defaultValue;
    if (permittedServices != null) {
      Object permittedObj = permittedServices.get(serviceName);
      if (permittedObj != null) {
        isPermitted = !"0".equals(permittedObj);
      }
    }
    String isPermittedString = String.valueOf(isPermitted);
    //noinspection DataFlowIssue
    SettingObject permittedObject = (SettingObject) objectStore.getObject(settingId);
    if (permittedObject == null || !Objects.equal(isPermittedString, permittedObject.value)) {
      SettingObject.updateSetting(objectStore, settingId, isPermittedString);
    }
  }

  /**
   * A null list leaves setting 1370 untouched. Otherwise the first group named "beta" decides it,
   * and if no such group exists false is written.
   */
  private void maybeUpdateBetaStatus(List userGroups) {
    if (userGroups == null) {
      return;
    }
    //noinspection DataFlowIssue
    Map betaObj = (Map) userGroups.stream().filter(obj -> "beta".equals((String) ((Map) obj).get("name")))
                                  .findFirst().orElse(null);
    boolean isBetaUser = betaObj != null && SafeTypeConverter.toBoolean(betaObj.get("is_member"));
    SettingObject.updateSetting(objectStore, 1370L, String.valueOf(isBetaUser));
  }

  /**
   * Failures are logged and not rethrown, so a consent error never aborts the rest of account
   * sync.
   */
  private void maybeUpdateDataProtectionConsentValues(ApiClient apiClient) {
    try {
      StoredObject facialRecognitionSetting = objectStore.getObject(1530L);
      StoredObject faceGroupingSetting = objectStore.getObject(1535L);
      if (facialRecognitionSetting == null && faceGroupingSetting == null) {
        // No need to sync down values if the user has never given/setup one of the relevant consent
        // types
        return;
      }

      ApiClient.DataProtectionConsentValues consentValues = apiClient.getDataProtectionConsentValues();

      // When facial recognition is marked deprecated, setting 1530 is removed and the face
      // grouping and filtering values are written instead; otherwise only 1530 is written.
      if (consentValues.isFacialRecognitionDeprecated) {
        deleteObject(1530L);
        //noinspection DataFlowIssue
        SettingObject.updateSetting(objectStore, 1535L, String.valueOf(consentValues.faceGrouping));
        SettingObject.updateSetting(objectStore, 1536L, String.valueOf(consentValues.advancedFilteringAndCategorization));
      } else {
        SettingObject.updateSetting(objectStore, 1530L, String.valueOf(consentValues.facialRecognition));
      }

      SettingObject.updateSetting(objectStore, 1531L, String.valueOf(consentValues.helpUsImprove));
      SettingObject.updateSetting(objectStore, 1532L, String.valueOf(consentValues.stayUpToDateEmail));
      SettingObject.updateSetting(objectStore, 1533L, String.valueOf(consentValues.stayUpToDatePushNotification));
      SettingObject.updateSetting(objectStore, 1534L, String.valueOf(consentValues.stayUpToDateSms));
    } catch (Exception e) {
      Logger.exception(e, "Failed to update the data protection consent values");
    }
  }

  private ObjectDatabase getDb() {
    return objectStore.getDatabase();
  }

  /**
   * The previous messages are indexed on the caller's thread; parsing, inserts and deletes run in
   * one transaction. Every current message is inserted, including unchanged ones returned as-is,
   * and existing messages absent from the server list are deleted.
   */
  public AsyncResult updateServiceMessages(ArrayList<Map> messages, SparseArray<ServiceMessageObject> existingMessages) {
    Map<UUID, ServiceMessageObject> prevByUuid = getPreviousMessagesByUuid(existingMessages);
    return objectStore.runTransactionOnExecutor(() -> {
      Map<UUID, ServiceMessageObject> currentByUuid = getUpdatedMessagesByUuid(messages, prevByUuid);
      HashSet<Long> toRemove = getRemotelyDeletedMessagesIds(existingMessages, currentByUuid);
      for (StoredObject msg : currentByUuid.values()) {
        objectStore.insertObject(msg);
      }
      for (long id : toRemove) {
        try {
          objectStore.deleteObject(id);
        } catch (ObjectNotFoundException ignoredExceptionIsFine) {}
      }
      return true;
    }, "Updating service messages");
  }

  /**
   * An existing message with a null remote id never matches a key, so it is always scheduled for
   * removal.
   */
  private HashSet<Long> getRemotelyDeletedMessagesIds(SparseArray<ServiceMessageObject> existingMessages, Map<UUID, ServiceMessageObject> currentByUuid) {
    HashSet<Long> toRemove = new HashSet<>();
    for (ServiceMessageObject existing : existingMessages.values()) {
      //noinspection DataFlowIssue
      if (!currentByUuid.containsKey(existing.getRemoteId())) {
        toRemove.add(existing.id);
      }
    }
    return toRemove;
  }

  /**
   * Messages without a remote id are left out, so they cannot be reused by parseServiceMessage.
   */
  private static Map<UUID, ServiceMessageObject> getPreviousMessagesByUuid(SparseArray<ServiceMessageObject> existingMessages) {
    Map<UUID, ServiceMessageObject> prevByUuid = new HashMap<>();
    for (ServiceMessageObject msg : existingMessages.values()) {
      UUID remoteId = msg.getRemoteId();
      if (remoteId != null) {
        prevByUuid.put(remoteId, msg);
      }
    }
    return prevByUuid;
  }

  /**
   * A message that has no uuid or fails to parse is logged and skipped, and the others are still
   * processed; if a uuid repeats, the later message replaces the earlier one.
   */
  private Map<UUID, ServiceMessageObject> getUpdatedMessagesByUuid(ArrayList<Map> messages, Map<UUID, ServiceMessageObject> prevByUuid) {
    Map<UUID, ServiceMessageObject> currentByUuid = new HashMap<>(messages.size());
    for (Map msgMap : messages) {
      ServiceMessageObject msg;
      try {
        String uuidStr = (String) msgMap.get("uuid");
        if (uuidStr == null) {
          Logger.error("Message has no remote id!");
          continue;
        }
        UUID msgUuid = MiscUtil.parseUUID(uuidStr);
        msg = parseServiceMessage(msgMap, prevByUuid.get(msgUuid));
        if (msg == null) {
          continue;
        }
      } catch (Exception e) {
        Logger.exception(e, "Failed to parse message from json");
        continue;
      }
      currentByUuid.put(msg.getRemoteId(), msg);
    }
    return currentByUuid;
  }

  /**
   * A known message with the same generation is returned untouched. Otherwise it is rebuilt from
   * the previous object, keeping its id, or created with a new id and parent and owner 3. A
   * missing options or content map makes ImmutableMap.copyOf throw, which the caller logs and
   * skips.
   */
  private ServiceMessageObject parseServiceMessage(Map msgMap, ServiceMessageObject prevMsg) {
    UUID uuid = MiscUtil.parseUUID((String) msgMap.get("uuid"));
    long generation = SafeTypeConverter.toLong(msgMap.get("generation"));
    //noinspection DataFlowIssue
    if (prevMsg != null) {
      if (!uuid.equals(prevMsg.getRemoteId())) {
        throw new IllegalArgumentException("Provided existing message does not correspond to the new data!" + "\nHad " + prevMsg.getRemoteId() + ", but got " + uuid + "!");
      }
      if (generation == prevMsg.generation) {
        return prevMsg;
      }
    }
    ServiceMessageObject.Builder objectBuilder = new ServiceMessageObject.Builder();
    if (prevMsg != null) {
      objectBuilder.reset(prevMsg);
    } else {
      objectBuilder.id = objectStore.allocateObjectId();
      objectBuilder.parent = 3L;
      objectBuilder.owner = 3L;
    }
    objectBuilder.setRemoteId(uuid);
    objectBuilder.type = (String) msgMap.get("type");
    objectBuilder.timestamp = SafeTypeConverter.toLong(msgMap.get("timestamp"));
    objectBuilder.generation = generation;
    // seen_generation defaults to -1 when absent.
    objectBuilder.setRemoteSeenGeneration(SafeTypeConverter.toLong(msgMap.get("seen_generation"), -1L));
    objectBuilder.options = ImmutableMap.copyOf((Map) msgMap.get("options"));
    objectBuilder.content = ImmutableMap.copyOf((Map) msgMap.get("content"));
    return new ServiceMessageObject(objectBuilder);
  }

  /**
   * A null list returns false without writing. Every known backend variable id starts out marked
   * for deletion; variables that arrive with a usable value are taken off that list or given an
   * update. Example: a remote "ON" for a variable whose default is "false" becomes an update to
   * "true".
   */
  public AsyncResult<Boolean> updateRemoteVariables(List<RemoteVariable<?>> remoteVariables) {
    if (remoteVariables == null) {
      return AsyncResult.of(false);
    }
    SparseArray<RemoteVariable> var = RemoteVariable.backendVars;
    int[] idMap = var.keys();

    HashSet<Long> toDelete = new HashSet<>();
    SparseArray<String> toUpdate = new SparseArray<>();
    for(int objectId : idMap) {
      toDelete.add((long) objectId);
    }
    for (RemoteVariable remoteIt : remoteVariables) {
      long keyId = 0;
      RemoteVariable inMap = null;
      String name = remoteIt.name;
      // Linear search by name; remote variables with names not in backendVars are ignored.
      for (long potKeyId : idMap) {
        RemoteVariable potentialVar = var.get(potKeyId);
        if (potentialVar.name.equals(name)) {
          //noinspection DataFlowIssue
          inMap = potentialVar;
          keyId = potKeyId;
          break;
        }
      }
      if (inMap != null) {
        String newValue = remoteIt.valueAsString();
        String lowCaseNewValue = newValue.toLowerCase();
        // An "unavailable" or "disabled" value leaves the id marked for deletion, so any stored
        // override is removed.
        if (MiscUtil.anyOf(lowCaseNewValue, "unavailable", "disabled")) {
          continue;
        }
        toDelete.remove(keyId);
        if (MiscUtil.anyOf(lowCaseNewValue, "on", "true")) {
          newValue = "true";
        } else if (MiscUtil.anyOf(lowCaseNewValue, "off", "false")) {
          newValue = "false";
        }
        // A value equal to the default is deleted rather than stored, so only overrides are kept
        // as objects.
        if (inMap.defaultValue.equals(newValue)) {
          toDelete.add(keyId);
        } else {
          //noinspection DataFlowIssue
          toUpdate.put(keyId, newValue);
        }
      }
    }
    return objectStore.runTransactionOnExecutor(() -> {
      for (long keyId : toDelete) {
        // Deletes only ids that have a stored object, so the delete cannot fail on a variable that
        // was never overridden.
        if (objectStore.getObject(keyId) != null) {
          objectStore.deleteObject(keyId);
        }
      }
      for (int keyId : toUpdate.keys()) {
        RemoteVariable.update(objectStore, keyId, toUpdate.get(keyId));
      }
      return true;
    }, "Updating remote variables");
  }

  /**
   * An empty status list changes nothing. Otherwise statuses are indexed by path, with a later
   * duplicate winning, and each sync object whose parent is a file is updated. A matching path
   * whose checksum agrees, or a file with no checksum, sets the async status and byte count.
   */
  public void updateAsyncUploadProgress(ArrayList<ApiClient.AsyncUploadProgressStatus> asyncUploadStatuses, SparseArray<SyncObject> existingSyncObjects) {
    if (!asyncUploadStatuses.isEmpty()) {
      Map<String, ApiClient.AsyncUploadProgressStatus> statusesByPath = new HashMap<>();
      for (ApiClient.AsyncUploadProgressStatus status : asyncUploadStatuses) {
        statusesByPath.put(status.path, status);
      }
      for (StoredObject obj : existingSyncObjects.values()) {
        SyncObject uploadStatus = (SyncObject) obj;
        StoredObject parentObject = objectStore.getObject(uploadStatus.parent);
        if (parentObject.getObjectType() != 4) {
          continue;
        }
        FileObject fo = (FileObject)parentObject;
        ApiClient.AsyncUploadProgressStatus matchingStatus = statusesByPath.get(fo.getPath());
        if (matchingStatus != null && (!fo.hasChecksum() || matchingStatus.fileChecksum.equals(fo.getChecksum()))) {
          Logger.debug("found matching file in async status: " + matchingStatus.status + ", for file: " + fo);
          objectStore.insertObject(SyncObject.withAsyncStatus(uploadStatus, getAsyncStatus(matchingStatus.status), matchingStatus.bytesReceived));
        } else if (uploadStatus.asyncStatus != 0) {
          if (fo.isDirty()) {
            Logger.debug("outdated syncobject: " + uploadStatus + ", for still dirty file " + fo + ", clearing async upload status");
            objectStore.insertObject(SyncObject.withAsyncStatus(uploadStatus, 0, 0L));
          } else {
            Logger.debug("outdated syncobject: " + uploadStatus + ", for uploaded file " + fo + ", clearing sync object");
            objectStore.deleteObject(uploadStatus.id);
          }
        }
      }
    }
  }

  /**
   * Unknown server strings map to 0, the same value used above when clearing a status.
   */
  private int getAsyncStatus(String statusFromServer) {
    switch (statusFromServer) {
      case "resumable":
        return 1;
      case "processing":
        return 2;
      case "uploading":
        return 3;
      default:
        return 0;
    }
  }
}
