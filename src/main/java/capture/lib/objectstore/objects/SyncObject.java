/*
 * Records the outcome of the last sync attempt on another stored object, as a child of that
 * object. It keeps the finish time, error code, failure count, optional resumable operation state
 * and async progress. Instances are immutable and built through Builder, whose doEnsureValid
 * reduces the operation state to a consistent pair. operationFinished looks up the target's
 * existing sync child and updates or deletes it, may rewrite a type 4 target as a FileObject, and
 * stores the result. withAsyncStatus returns a changed copy that the caller must insert.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import java.util.Arrays;

/**
 * Stores the history of syncing a specific object with the remote account.  These objects are children of the
 * object being synced.
 */
public class SyncObject extends StoredObject {

    public final double lastFinishTime;    // When the last operation finished, successfully or not
    public final int lastError;            // Error received when running last operation (if not successful)
    public final int failureCount;         // How many times this has failed

    /**
     * Only 0 or 1 survives doEnsureValid: 1 means operationState holds saved bytes and 0 means
     * there are none.
     */
    public final int operationStateType;
    /**
     * Null whenever operationStateType is 0 after validation.
     */
    public final byte [] operationState;
    /**
     * Set together with resumeOffset through withAsyncStatus; operationFinished copies both
     * unchanged from the existing record.
     */
    public final int asyncStatus;
    public final long resumeOffset;
    public final double lastStatusChangeTime; // Set to the time this object was built

    public SyncObject(Builder builder) {
        super(builder);
        lastFinishTime = builder.lastFinishTime;
        lastError = builder.lastError;
        failureCount = builder.failureCount;

        operationStateType = builder.operationStateType;
        operationState = builder.operationState;
        asyncStatus = builder.asyncStatus;
        resumeOffset = builder.resumeOffset;
        // builder.lastStatusChangeTime is ignored, so every construction stamps the current time,
        // including copies made through reset or withAsyncStatus.
        lastStatusChangeTime = TimeUtil.currentTimeSeconds();
    }

    @Override
    public String toString() {
        // operationStateType and operationState are not included in the text.
        return "{sync id:" + id + " parent:" + parent + " objectInsertionTime:" + objectInsertionTime + " lastFinishTime:" + lastFinishTime + " lastError:" + lastError +
               " failureCount:" + failureCount + " asyncStatus:" + asyncStatus + " resumeOffset:" + resumeOffset + " lastStatusChangeTime:" +
               lastStatusChangeTime + "}";
    }

    @Override
    public int getObjectType() {
        return 8;
    }

    @Override
    public void serializeData(Serializer writer) {
        super.serializeData(writer);
        // Each field is written under its own numeric tag, and unserializeData reads the same tags
        // back, so a tag must not be reused for another field.
        writer.putDouble(20, lastFinishTime);

        writer.putInt(30, lastError);
        writer.putInt(40, failureCount);
        writer.putInt(49, operationStateType);
        writer.putBytes(50, operationState);
        writer.putInt(60, asyncStatus);
        writer.putLong(61, resumeOffset);
        writer.putDouble(70, lastStatusChangeTime);
    }

    @Override
    protected boolean dataEquals(StoredObject genericOther) {
        if (!(genericOther instanceof SyncObject)) {
            return false;
        }

        SyncObject other = (SyncObject)genericOther;

        // Arrays.equals compares operationState by content and treats two nulls as equal.
        // lastStatusChangeTime is the construction time, so objects built at different moments are
        // unequal even when their sync data matches.
        return lastFinishTime == other.lastFinishTime &&
               lastError == other.lastError &&
               failureCount == other.failureCount &&
               operationStateType == other.operationStateType &&
               Arrays.equals(operationState, other.operationState) &&
               asyncStatus == other.asyncStatus &&
               resumeOffset == other.resumeOffset &&
               lastStatusChangeTime == other.lastStatusChangeTime;
    }

    public static class Builder extends StoredObject.Builder {
        public double lastFinishTime;
        public double lastStatusChangeTime;

        public int lastError;
        public int failureCount;

        public int operationStateType;
        public byte [] operationState;
        public int asyncStatus;
        public long resumeOffset;

        public Builder() {
        }

        @Override
        public StoredObject createObject() {
            return new SyncObject(this);
        }

        @Override
        public void reset(StoredObject obj) {
            super.reset(obj);
            SyncObject syncObj = (SyncObject) obj;

            lastFinishTime = syncObj.lastFinishTime;
            lastError = syncObj.lastError;
            failureCount = syncObj.failureCount;
            operationStateType = syncObj.operationStateType;
            // The array reference is shared with the source object, not copied.
            operationState = syncObj.operationState;
            asyncStatus = syncObj.asyncStatus;
            resumeOffset = syncObj.resumeOffset;
            lastStatusChangeTime = syncObj.lastStatusChangeTime;
        }

        @Override
        protected void doEnsureValid() {
            // After these four checks only two shapes remain: type 1 with non-null state and
            // lastError 0, or type 0 with null state. For example, type 1 with null state ends as
            // type 0, and type 3 with bytes ends as type 0 with null state.
            if (lastError != 0) {
                // if error != none, state should not be serialized
                operationStateType = 0;
                operationState = null;
            }
            if (operationStateType != 1) {
                operationStateType = 0;
            }
            if (operationStateType == 0) {
                operationState = null;
            }
            if (operationState == null) {
                operationStateType = 0;
            }
        }

        @Override
        public void unserializeData(Unserializer reader, int dataVersion) {
            super.unserializeData(reader, dataVersion);
            // Missing tags fall back to zero or null, so absent fields read as an empty sync
            // record.
            lastFinishTime = reader.getDouble(20, 0);

            lastError = reader.getInt(30, 0);
            failureCount = reader.getInt(40, 0);
            operationStateType = reader.getInt(49, 0);
            operationState = reader.getBytes(50, null);
            asyncStatus = reader.getInt(60, 0);
            resumeOffset = reader.getLong(61, 0);
            lastStatusChangeTime = reader.getDouble(70, 0.0);
        }
    }

    /**
     * Records the end of a sync operation on targetObjectId, where errorCode 0 means success. A
     * missing target is ignored, and error code 9 deletes the target itself. Otherwise the
     * existing sync record is copied, or a new one is allocated under the target, failure
     * bookkeeping is applied, and the record is inserted last.
     */
    public static void operationFinished(int ownerId, ObjectStore objects, long targetObjectId, int errorCode) {
        StoredObject target = objects.getObject(targetObjectId);
        if (target == null) {
            return;
        }

        if (errorCode == 9) {
            objects.deleteObject(targetObjectId);
            return;
        }

        // A result above zero is the id of the target's existing child of type 8, this class's own
        // type; zero or below means there is none.
        long existingSyncId = objects.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, targetObjectId);
        SyncObject.Builder sync = new SyncObject.Builder();
        if (existingSyncId > 0) {
            // The target has no pending change, so its sync history is dropped and no finish time
            // is recorded.
            if(!target.isDirty()) {
                objects.deleteObject(existingSyncId);
                return;
            }
            SyncObject existingSync = (SyncObject)objects.getObject(existingSyncId);
            if (existingSync == null) {
                // The id was found but the object could not be loaded, and this is thrown rather
                // than treated as absent.
                throw new ObjectNotFoundException(existingSyncId);
            }
            sync.reset(existingSync);

            int newFailureCount = existingSync.failureCount;
            // This check runs first, so for owners 7 and 12 a type 4 target with 9 or more
            // failures takes this branch even when the repeated-error branch would also match.
            if ((ownerId == 7 || ownerId == 12) && target.getObjectType() == 4 &&
                existingSync.failureCount >= 9) {
                // Too many failures: stop retrying this file and mark its download as done.
                FileObject.Builder bTarget = new FileObject.Builder();
                bTarget.reset(target);
                bTarget.setPendingDownload(false);
                bTarget.setPermanentCancelRetry(true);
                bTarget.setDownloadDone(true);
                objects.insertObject(new FileObject(bTarget));

                // -1 is raised to 0 by the increment when errorCode is nonzero, and is set to 0 on
                // success, so the count restarts. Example: failureCount 9, ownerId 7 and errorCode
                // 3 give -1 here and 0 stored.
                newFailureCount = -1;
            }
            else if (target.getObjectType() == 4 &&
                (errorCode == 3 || errorCode == 5) &&
                existingSync.lastError == errorCode &&
                existingSync.failureCount >= 3) {
                // Repeated identical failures: drop the local data if the file exists remotely, otherwise blacklist it.
                FileObject fileObject = (FileObject)target;
                // This branch needs errorCode 3 or 5 matching the stored lastError, with at least
                // 3 earlier failures. For example, lastError 5, failureCount 3 and errorCode 5
                // match, while errorCode 3 after lastError 5 falls through to the checksum branch.
                if (fileObject.hasRemoteId()) {
                    FileObject.Builder bTarget = new FileObject.Builder();
                    bTarget.reset(target);
                    bTarget.assetId = null;
                    bTarget.localFilePath = null;
                    objects.insertObject(new FileObject(bTarget));
                }
                else {
                    FileObject.Builder fo = new FileObject.Builder();
                    fo.reset(target);
                    fo.setBlacklisted(true);
                    objects.insertObject(new FileObject(fo));
                }
            }
            else if (target.getObjectType() == 4) {
                // The file already has a checksum, so discard any in-progress operation state.
                FileObject targetFile = (FileObject)target;
                // Only the copied builder changes; the stored record keeps its state until the
                // final insert.
                if (targetFile.hasChecksum() && sync.operationStateType == 1) {
                    sync.operationStateType = 0;
                    sync.operationState = null;
                }
            }

            sync.failureCount = newFailureCount;
        } else {
            if (!target.isDirty()) {
                // Didn't have a change to the object, and no existing sync
                return;
            }
            sync.parent = targetObjectId;
            // Reached only for a dirty target without a sync child, so the new record starts with
            // zero counts and no operation state.
            sync.id = objects.allocateObjectId();
        }

        sync.lastFinishTime = TimeUtil.currentTimeSeconds();
        sync.lastError = errorCode;
        if (errorCode != 0) {
            // Example: a record with failureCount 2 and errorCode 3 is stored with 3 failures and
            // lastError 3.
            sync.failureCount++;
        }
        else {
            sync.failureCount = 0;
            if (target.getObjectType() == 4) {
                // On success, allow the file to be retried again
                FileObject.Builder targetFile = new FileObject.Builder();
                targetFile.reset(target);
                targetFile.setPermanentCancelRetry(false);
                objects.insertObject(new FileObject(targetFile));
            }
        }
        objects.insertObject(sync.createObject());
    }

    /**
     * Creates and immediately inserts an empty sync record under parent, with owner 3L and a newly
     * allocated id. Codes, counters and offsets start at zero, and operationState is null.
     */
    public static SyncObject addSyncObjectUnderParent(ObjectStore objects, long parent) {
        Builder bSync = new Builder();
        bSync.parent = parent;
        bSync.owner = 3L;
        bSync.id = objects.allocateObjectId();
        SyncObject syncObject = new SyncObject(bSync);
        objects.insertObject(syncObject);
        return syncObject;
    }

    /**
     * Returns the copy without inserting it. Fields other than the two arguments come from sync,
     * except lastStatusChangeTime, which the constructor sets to now.
     */
    public static SyncObject withAsyncStatus(SyncObject sync, int asyncStatus, long resumeOffset) {
        SyncObject.Builder bSync = new SyncObject.Builder();
        bSync.reset(sync);
        bSync.asyncStatus = asyncStatus;
        bSync.resumeOffset = resumeOffset;
        return new SyncObject(bSync);
    }
}
