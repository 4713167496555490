/*
 * Computes a file's content checksum as a sync step and can resume partway from saved progress.
 * performOperation looks up the file's child sync object. If the factory's SHA-1 checksummer
 * supports resuming and that object holds a type 1 state, it rebuilds the checksummer from that
 * state and skips the bytes already hashed. While it reads the stream in 64 KiB chunks, it saves
 * progress about every 32 MiB through storeOperationState, which serializes a ChecksumState. The
 * checksum and byte count are then written through the transfer helper, and the returned runnable
 * refreshes asset properties for asset files under parent 2.
 */
package capture.lib.sync;

import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.Checksum;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.checksum.Checksummer;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Stopwatch;
import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

class FileChecksummer extends AbstractSynchronousSyncer {
    private final FileTransferHelper fileTransferHelper;

    FileChecksummer(Delegate delegate) {
        super(delegate);
        fileTransferHelper = new FileTransferHelper(delegate);
    }

    /**
     * Mutable counters shared with the stream lambda, which cannot reassign captured locals.
     * totalBytesRead counts every byte hashed, including any restored from saved state.
     * bytesReadWhenLastStored is that count at the last progress save.
     */
    static class Stats {
        long totalBytesRead;
        long bytesReadWhenLastStored;
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(final StoredObject object, CancellationToken cancellation) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException {
        final FileObject file = (FileObject) object;

        Logger.debug("Checksumming file: " + file);

        final Stopwatch stopwatch = Stopwatch.createStarted();
        final Serializer serializer = new Serializer(256);
        final Unserializer unserializer = new Unserializer(256);

        // Rejects the call before any I/O. A file that already has a checksum must not be hashed
        // again here.
        if (file.hasChecksum()) {
            throw new RuntimeException("expected file without checksum: " + file);
        }

        // Runs the lookup on the object store executor. The result is null when no child of type 8
        // exists, which the id check below detects as an id of zero or less.
        SyncObject syncObject = objectStore.runOnExecutor(() -> {
            // 8: sync object type
            long objectId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, file.id);
            if (objectId <= 0) {
                return null;
            }

            return (SyncObject) objectStore.getObject(objectId);
        }, "Getting sync object for ID " + file.getId() + " in order to perform operation").getValue();

        // Resuming needs a checksummer that can export and restore its state. When it cannot, any
        // stored state is ignored and no progress is ever saved.
        boolean canResume = checksummerFactory.createSha1Checksummer().supportsResuming();

        final Stats stats = new Stats();

        Checksummer checksummer;
        // operation state type 1: stored checksum state
        if (canResume && syncObject != null
                && syncObject.operationStateType == 1
                && syncObject.operationState != null) {

            // Example: a saved state with bytesChecksummed equal to 100 MiB restores the hash
            // midway and sets totalBytesRead to 100 MiB, so the stream below skips exactly those
            // bytes before reading.
            ChecksumState state = new ChecksumState(unserializer, syncObject.operationState);
            checksummer = checksummerFactory.createSha1Checksummer(state.checksummerState);

            stats.totalBytesRead = state.bytesChecksummed;

        } else {
            checksummer = checksummerFactory.createSha1Checksummer();
        }
        // Effectively final copy of the chosen checksummer, so the stream lambda can capture it.
        final Checksummer checksummer1 = checksummer;

        // Sets the save baseline to the resume point, so the first save comes 32 MiB after it
        // rather than at once.
        stats.bytesReadWhenLastStored = stats.totalBytesRead;

        fileTransferHelper.withStream(file, in -> {
                    if (stats.totalBytesRead > 0) {
                        // skip may return fewer bytes than requested. Because a short skip would
                        // make the hash cover the wrong bytes, it is treated as a failure and not
                        // retried.
                        long bytes = in.skip(stats.totalBytesRead);
                        if (bytes != stats.totalBytesRead) {
                            throw new RuntimeException("skipped " + bytes + " bytes; expected " + stats.totalBytesRead + " bytes");
                        }
                    }

                    byte[] buf = new byte[64 * 1024];
                    while (true) {
                        int n = in.read(buf);
                        // read returns -1 at end of stream. A return of 0 also ends the loop.
                        if (n <= 0) {
                            break;
                        }

                        stats.totalBytesRead += n;

                        checksummer1.update(buf, 0, n);

                        // A save happens only after strictly more than 32 MiB since the last one.
                        // With full 64 KiB reads, that means every 513 reads (33,619,968 bytes).
                        // Each save blocks the loop until it is stored.
                        if (canResume && stats.totalBytesRead - stats.bytesReadWhenLastStored > 32*1024*1024) {
                            stats.bytesReadWhenLastStored = stats.totalBytesRead;
                            storeOperationState(file, checksummer1, stats.totalBytesRead, serializer);
                        }
                    }

                    return null;
                }
        );

        Logger.info("checksumming took " + stopwatch);

        // An empty file, or a stream that yields nothing, is reported as not found rather than
        // given a checksum of empty input.
        if (stats.totalBytesRead == 0) {
            throw new FileNotFoundException("zero bytes read during checksumming: " + file);
        } else if (stats.totalBytesRead < 0) {
            throw new RuntimeException("negative number of bytes read during checksumming: " + file);
        }

        Checksum checksum = new Checksum(checksummer.finish());

        Logger.debug("File checksummed: " + file + " (checksum = " + checksum + ")");

        // The byte count from the stream becomes the stored size. The returned object is compared
        // with the original to detect a size change.
        FileObject updatedFile = fileTransferHelper.setChecksumAndSize(file.id, checksum, stats.totalBytesRead);

        boolean fileSizeChanged = file.getSize() != updatedFile.getSize();
        if (fileSizeChanged) {
            Logger.info("Size of file "+file.id+" changed from " + file.getSize() + " to " + updatedFile.getSize());
        }

        if (stopwatch.elapsed(TimeUnit.SECONDS) > 30) {
            Logger.info("unexpected delay when checksumming file '" + file + "', checksumming took " + stopwatch);
        }

        // The asset is fetched now, outside the returned runnable. The runnable later passes
        // !fileSizeChanged into withAssetProperties.
        if (updatedFile.assetId != null && updatedFile.parent == 2L) {
            final Asset asset = assetStore.getAsset(updatedFile.assetId);
            return () -> objectStore.modifyObject(
                    updatedFile,
                    file1 -> FileObject.withAssetProperties((FileObject) file1, asset, !fileSizeChanged, false)
            );
        } else {
            return () -> {
            };
        }
    }

    /**
     * Serializes the current hash state and byte count, then waits for the store to finish before
     * the read loop continues. It uses state type 1, the same type performOperation checks when
     * resuming. The caller's serializer is reused on each save.
     */
    @SneakyThrows
    private void storeOperationState(FileObject file, Checksummer checksummer, long bytesChecksummed, Serializer serializer) {
        byte[] operationState = new ChecksumState(checksummer, bytesChecksummed).serialize(serializer);

        fileTransferHelper.storeOperationStateAsync(file.id, operationState, 1).getValue();
    }

    /**
     * Resumable checksum progress stored under field tags 10 (checksummer state) and 20 (bytes
     * hashed). serialize and the unserializing constructor must use the same tags.
     */
    public static class ChecksumState {
        final byte[] checksummerState;
        final long bytesChecksummed;

        ChecksumState(Checksummer checksummer, long bytesChecksummed) {
            this.checksummerState = checksummer.state();
            this.bytesChecksummed = bytesChecksummed;
        }

        ChecksumState(Unserializer unserializer, byte[] bytes) {
            unserializer.initObjectUnserialization(bytes);

            // Missing fields fall back to null and 0L.
            checksummerState = unserializer.getBytes(10, null);
            bytesChecksummed = unserializer.getLong(20, 0L);
        }

        public byte[] serialize(Serializer serializer) {
            serializer.initObjectSerialization(1);
            serializer.putBytes(10, checksummerState);
            serializer.putLong(20, bytesChecksummed);
            return serializer.copyWrittenBytes();
        }
    }
}
