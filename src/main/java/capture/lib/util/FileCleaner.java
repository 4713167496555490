/*
 * Deletes stale files from the files and cache roots, from two temp subfolders created on
 * construction, and from any extra directories the caller registers. performCleanup walks each
 * directory one level deep and applies, per file, the first rule that fits: a _gen number below
 * serviceProviderSerial, a temp upload whose object already has a remote ID, or a temp download
 * that is no longer pending. Temp file names embed a numeric file ID, which is parsed back and
 * looked up in the object store. expandPath maps the :FILES: and :CACHE: prefixes used by the path
 * builders onto the two roots.
 */
package capture.lib.util;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.sync.BaseFileTransferer;
import capture.lib.util.async.AsyncResult;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCleaner {
    private final File filesDir;
    private final File cacheDir;
    private final File tempUploadsDir;
    private final File tempDownloadsDir;
    private final Executor threadPoolExecutor;
    private final ObjectStore objectStore;
    private final Object lock = new Object();
    /**
     * Files whose name carries a _gen number below this value are deleted.
     */
    private final int serviceProviderSerial;
    /**
     * Set after construction and read once per cleanup pass; null means there are no extra
     * directories.
     */
    private File[] extraDirectories;
    private boolean isCleaning;

    public FileCleaner(int serviceProviderSerial, ObjectStore objectStore, Executor threadPoolExecutor, File filesDir, File cacheDir) {
        this.serviceProviderSerial = serviceProviderSerial;
        this.objectStore = objectStore;
        this.threadPoolExecutor = threadPoolExecutor;
        this.filesDir = filesDir;
        this.cacheDir = cacheDir;
        // expandPath reads filesDir and cacheDir, so these two assignments must come after theirs.
        this.tempUploadsDir = expandPath(":FILES:/temp_uploads");
        this.tempDownloadsDir = expandPath(":CACHE:/temp_downloads");

        // mkdir creates only the last level, so filesDir and cacheDir must already exist, or
        // construction throws.
        ensureDirExists(tempUploadsDir);
        ensureDirExists(tempDownloadsDir);
    }

    private static void ensureDirExists(File dir) {
        if (!dir.exists() && !dir.mkdir())
            throw new RuntimeException("error creating temp folder: " + dir);
    }

    public void setExtraCleanupDirectories(File... extraDirectories) {
        this.extraDirectories = extraDirectories;
    }

    /**
     * Runs performCleanup on the executor, and the task returns null; errors are logged inside
     * performCleanup rather than passed to the result.
     */
    public AsyncResult performCleanupAsync() {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            performCleanup();
            return null;
        });
    }

    public void performCleanup() {
        synchronized (lock) {
            // A call made while another pass is running returns at once without waiting for it.
            if (isCleaning)
                return;

            isCleaning = true;
        }

        // A throwable from any directory, such as parseInt's NumberFormatException on an over-long
        // _gen number, skips the remaining directories; the finally block still clears the flag so
        // a later call can run.
        try {
            cleanDirectory(filesDir);
            cleanDirectory(cacheDir);
            cleanDirectory(tempUploadsDir);
            cleanDirectory(tempDownloadsDir);

            // Copy the field so one pass sees a single array even if setExtraCleanupDirectories
            // replaces it meanwhile.
            File[] extraDirectories = this.extraDirectories;
            if (extraDirectories != null)
                for (File dir : extraDirectories)
                    cleanDirectory(dir);
        } catch (Throwable e) {
            Logger.exception(e, "error garbage collecting old files");
        } finally {
            synchronized (lock) {
                isCleaning = false;
            }
        }
    }

    private void cleanDirectory(File dir) {
        if (!dir.exists()) {
            Logger.info("Directory doesn't exist, so it can't be cleaned: " + dir);
            return;
        }

        if (!dir.isDirectory()) {
            Logger.error("Path isn't a directory, so it can't be cleaned: " + dir);
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            Logger.error("Directory doesn't appear to exist, so it can't be cleaned: " + dir);
            return;
        }

        Logger.debug("Cleaning directory: " + dir);
        // Only plain files at the top level are considered; subdirectories are skipped and not
        // descended into.
        for (File f : files) {
            if (f.isDirectory())
                continue;

            boolean deleteMe = false;
            // The generation rule is tried before the temp rules: with serviceProviderSerial 5,
            // report_gen3.db is deleted and report_gen5.db is kept, even inside a temp folder.
            int serial = serialForFilename(f.getName());
            if (serial >= 0) {
                deleteMe = serial < serviceProviderSerial;
            } else if (isTempUploadFile(f)) {
                deleteMe = shouldDeleteTempUploadFile(f);
            } else if (isTempDownloadFile(f)) {
                deleteMe = shouldDeleteTempDownloadFile(f);
            } // else - don't know, so don't delete

            if (deleteMe) {
                Logger.info("Deleting unused file " + f);
                try {
                    if (!f.delete())
                        Logger.warning("Failed to delete " + f);
                } catch (Exception e) {
                    Logger.warning("Failed to delete " + f);
                }
            }
        }
    }

    /**
     * find with a lazy prefix locates '_gen', then optional digits, a dot and at least one more
     * character; for example, cache_gen12.db yields group "12".
     */
    private static final Pattern serialPattern = Pattern.compile(".*?_gen(\\d*)\\..+");
    static int serialForFilename(String filename) {
        Matcher matcher = serialPattern.matcher(filename);
        if (!matcher.find())
            return -1;

        String sz = matcher.group(1);
        // A name such as cache_gen.db matches with no digits and is treated as having no
        // generation.
        if (sz == null || sz.length() == 0)
            return -1;

        return Integer.parseInt(sz);
    }

    private boolean isTempUploadFile(File f) {
        String fileName = f.getName();
        // True for the uploadfile_*.temp naming in any cleaned directory, or for any file directly
        // inside temp_uploads.
        return (fileName.startsWith("uploadfile_") && fileName.endsWith(".temp")) || f.getParentFile().equals(tempUploadsDir);
    }

    private boolean shouldDeleteTempUploadFile(File f) {
        try {
            // If the file is associated with an asset that has a remote ID, it's safe to delete
            FileObject fileObject = getFileObjectForTempFilePath(f.getAbsolutePath());
            // A name with no parseable ID gives null, so such a file is deleted, while a lookup
            // failure keeps it.
            return (fileObject == null || fileObject.hasRemoteId());
        } catch (Exception e) {
            // Something went wrong, so don't delete the file
            Logger.exception(e, "Failed to determine if file should be deleted. Will not delete it. (" + f.getAbsolutePath() + ")");
            return false;
        }
    }

    private boolean isTempDownloadFile(File f) {
        return f.getParentFile().equals(tempDownloadsDir);
    }

    private boolean shouldDeleteTempDownloadFile(File f) {
        try {
            // If the file is associated with an asset that's not currently pending download, delete the file
            FileObject fileObject = getFileObjectForTempFilePath(f.getAbsolutePath());
            // An unparseable name also yields null here, which means deletion.
            return (fileObject == null || !fileObject.isPendingDownload());
        } catch (Exception e) {
            // The file is in the temp downloads folder, so it is deleted anyway
            Logger.exception(e, "Failed to determine if file should be deleted. Deleting it anyway, since it was in the temp downloads folder. (" + f.getAbsolutePath() + ")");
            return true;
        }
    }

    /**
     * Takes the text after the last '/', strips an uploadfile_ prefix and parses the digits up to
     * the first '.' or '_'. For example, /t/uploadfile_42.temp gives 42, and /t/17_photo.jpg gives
     * 17 because the '_' at index 2 comes before the '.'. A name with neither separator, or with a
     * non-numeric prefix, gives -1.
     */
    static long getFileIdFromTempFilePath(String tempFilePath) {
        int start = tempFilePath.lastIndexOf('/');
        String fileName = tempFilePath.substring(start + 1);

        if (fileName.startsWith("uploadfile_"))
            fileName = fileName.substring("uploadfile_".length());

        // The file ID ends at the first '.' or '_', whichever comes first
        int endPos = fileName.indexOf('.');
        int altEndPos = fileName.indexOf('_');

        // Entered when there is no dot or the underscore comes first; the inner test then fails
        // only when there is no underscore either.
        if (endPos < 0 || (altEndPos >= 0 && endPos >= altEndPos)) {
            if (altEndPos < 0 || (endPos >= 0 && altEndPos >= endPos)) {
                Logger.error("unable to parse temp file name: " + tempFilePath);
                return -1;
            }
            endPos = altEndPos;
        }

        String sfileId = fileName.substring(0, endPos);
        try {
            return Long.parseLong(sfileId);
        } catch (NumberFormatException e) {
            Logger.error("unable to parse file ID from temp file name: " + tempFilePath);
            return -1;
        }
    }

    /**
     * Blocks on the object store's async lookup; its exceptions, and a ClassCastException for a
     * non-FileObject, are caught by both should-delete callers.
     */
    private FileObject getFileObjectForTempFilePath(String tempFilePath) throws InterruptedException, ExecutionException {
        // Extract the fileId from the path
        long fileId = getFileIdFromTempFilePath(tempFilePath);
        if (fileId < 0)
            return null;

        // Fetch the object from the object store
        return (FileObject) objectStore.getObjectAsync(fileId).getValue();
    }

    /**
     * Keeps the original extension only for a name with a non-leading dot and a recognised asset
     * type. For ID 42, IMG_1.JPG gives :FILES:/temp_uploads/42.JPG, while notes.txt or .jpg gives
     * 42.temp. Screenshot_a.txt keeps .txt because the prefix alone sets a type.
     */
    public String getTempUploadPath(long fileId, String fileName) {
        String extension;
        int lastDotPos = fileName.lastIndexOf('.');
        if (lastDotPos <= 0 || FileTypeUtil.assetTypeFromFileName(fileName) == 0)
            extension = ".temp";
        else
            extension = fileName.substring(lastDotPos);

        return ":FILES:/temp_uploads/" + fileId + extension;
    }

    /**
     * The id_name form lets getFileIdFromTempFilePath recover the ID from the text before the
     * first '_'.
     */
    private String getTempDownloadPath(long fileId, String fileName) {
        return ":CACHE:/temp_downloads/" + fileId + "_" +  fileName;
    }

    public File getTempDownloadFile(long fileId, String fileName) {
        fileName = BaseFileTransferer.getFileNameToStore(fileName);
        return expandPath(getTempDownloadPath(fileId, fileName));
    }

    /**
     * Expands the directory root portions of the specified path to create a full path
     *
     * @param path - partial or full path
     * @return - full path
     */
    public File expandPath(String path) {
        final String FILES_ROOT_TOKEN = ":FILES:";
        final String CACHE_ROOT_TOKEN = ":CACHE:";

        // Only a leading token is replaced; any other path, relative ones included, is used as
        // given.
        if (path.startsWith(FILES_ROOT_TOKEN)) {
            return new File(filesDir, path.substring(FILES_ROOT_TOKEN.length()));
        } else if (path.startsWith(CACHE_ROOT_TOKEN)) {
            return new File(cacheDir, path.substring(CACHE_ROOT_TOKEN.length()));
        } else
            return new File(path);
    }
}
