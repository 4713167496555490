/*
 * Represents one path in a backup job (a metadata node) and provides static path helpers, which
 * the instance getters call with their own stored path. A path ending in "/" counts as a
 * directory, and names, parents and extensions are all derived from that string. The full
 * constructor fills a static cache that maps each internal job id to its job uid, and getJobUid
 * reads from it. invalidateJobuidCache empties the cache, and later constructions fetch each uid
 * again from MetadataDatabaseCache.
 */
package no.zenvefen.android.safestorage;

import android.webkit.MimeTypeMap;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Structure for data nodes in a backup job.
 */
public class SLFile {

    public final static String SEPARATOR = "/";
    /**
     * Shared by all instances and keyed by internal job id; each uid is fetched from the metadata
     * cache only once until the map is cleared.
     */
    private static HashMap<Long, String> sJobUids = new HashMap<Long, String>();

    public static void invalidateJobuidCache() {
        sJobUids.clear();
    }

    private String mPath; // full path to the file
    private String mChecksum;
    private long mSize;
    private long mmtime;
    private long mCtime;
    private long mInternalId;
    private long mInternalJobId;
    private String mId;
    private long mUserId;
    private boolean mMine;
    private String mCachedFormatedSize;
    private boolean mHasThumbnail;

    public SLFile(String id, String path, int mtime, int ctime, long size,
            String checksum, long internalId, long internalJobId, long userId,
            MetadataDatabaseCache mdc) {
        mId = id;
        mPath = path;
        mmtime = mtime;
        mCtime = ctime;
        mSize = size;
        mChecksum = checksum;
        mInternalId = internalId;
        mInternalJobId = internalJobId;
        mUserId = userId;
        // True when the node's owner id equals the id the metadata cache reports for the current
        // user.
        mMine = (mUserId == mdc.getMyUserId());
        // Thumbnail eligibility is computed once here, from the path and size, rather than on
        // every call.
        mHasThumbnail = hasThumbnail(path, size);
        // The database lookup happens only the first time a job id is seen; later nodes of the
        // same job reuse the stored uid.
        if (!sJobUids.containsKey(mInternalJobId)) {
            sJobUids.put(mInternalJobId, mdc.getJobUid(mInternalJobId));
        }
    }

    /**
     * Builds a root node at "/", so isDir is true; ctime, user and internal ids keep their default
     * of zero, and the job uid cache is not touched.
     */
    public SLFile(String jobid) {
        this.mId = jobid;
        this.mPath = "/";
        this.mmtime = 0;
        this.mSize = 0;
        this.mChecksum = "";
    }

    public String getId() {
        return mId;
    }

    public long getInternalId() {
        return mInternalId;
    }

    public long getInternalJobId() {
        return mInternalJobId;
    }

    public long getUserId() {
        return mUserId;
    }

    public boolean isMine() {
        return mMine;
    }

    public String getJobUid() {
        // Returns null when the cache holds no entry for this job id, for example after
        // invalidateJobuidCache.
        return sJobUids.get(mInternalJobId);
    }

    public String getPath() {
        return mPath;
    }

    /* Returns date modified as UNIX time */
    public long getMtime() {
        return mmtime;
    }

    public long getCtime() {
        return mCtime;
    }

    /* Size in B */
    public long getSize() {
        return mSize;
    }

    public String getFormatedSize() {
        // Formatted on first call and then reused.
        if (mCachedFormatedSize == null) {
            mCachedFormatedSize = getFormatedSize(mSize);
        }
        return mCachedFormatedSize;
    }

    private static String formatedString(double value, String unit) {
        // Bytes keep 0 decimals; other units show 3 minus the count of integer digits, never below
        // 0, e.g. 1.5 gives "1.50 KB" and 512.3 gives "512 KB".
        int decimals = 0;

        // No decimals for bytes
        if (!unit.equals(SIZE_NAMING[0])) {

            // Find the nr. of decimals to display based on the nr. of integers
            int integers = Integer.toString((int) value).length();

            // Max decimals is 3
            decimals = 3 - integers;

            // But if we have more than 3 integers - 0 decimals
            if (decimals < 0) {
                decimals = 0;
            }
        }
        return String.format("%." + decimals + "f %s", value, unit);
    }

    public static String getFormatedSize(long size) {
        double tempSize = size;

        // Divides by 1024 once per unit until the value drops below 1024, e.g. 1536 becomes 1.5 at
        // "KB" and is shown as "1.50 KB".
        for (String size_name : SIZE_NAMING) {
            if (tempSize < 1024) {
                return formatedString(tempSize, size_name);
            }
            tempSize /= 1024;
        }
        return formatedString(tempSize, SIZE_NAMING[SIZE_NAMING.length - 1]);
    }

    public String getChecksum() {
        return mChecksum;
    }

    public boolean isDir() {
        return isDir(mPath);
    }

    public static boolean isDir(String path) {
        return path.endsWith(SEPARATOR);
    }

    public String getFileName() {
        return getFileName(mPath);
    }

    private static String filenameFinder(String path) {
        // With no separator, lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf(SEPARATOR) + 1);
    }

    public static String getFileName(String path) {
        if (isDir(path)) {
            return "";
        }
        return filenameFinder(path);
    }

    public String getDirName() {
        return getDirName(mPath);
    }

    public static String getDirName(String path) {
        // For "a/b/c/", start is 5 and stop is 3, which yields "c"; for a file path such as
        // "a/b/f.txt" it yields the containing folder "b".
        int start_index = path.lastIndexOf(SEPARATOR);
        int stop_index = path.lastIndexOf(SEPARATOR, start_index - 1);
        return path.substring(stop_index + 1, start_index);
    }

    public String getFullDirPath() {
        return getFullDirPath(mPath);
    }

    public static String getFullDirPath(String path) {
        // A bare name with no separator is treated as lying in the root.
        if (!path.contains(SEPARATOR)) {
            return SEPARATOR;
        }
        return path.substring(0, path.lastIndexOf(SEPARATOR) + 1);
    }

    public String getName() {
        return getName(mPath);
    }

    public static String getName(String path) {
        if (isDir(path)) {
            return getDirName(path);
        }
        return filenameFinder(path);
    }

    public String getParent() {
        return getParent(mPath);
    }

    public static String getParent(String path) {
        if (isDir(path)) {
            if (path == SEPARATOR) {
                return "";
            }
            // The search starts before the trailing slash, so "a/b/" finds index 1 and gives "a/",
            // while "b/" finds -1 and gives "".
            int stop_index = path.lastIndexOf(SEPARATOR, path.length() - 2);
            if (stop_index == -1) {
                return "";
            }
            return path.substring(0, stop_index + 1);
        }
        // A file's parent is its containing directory, kept with its trailing slash.
        return SLFile.getFullDirPath(path);
    }

    public long getAge() {
        // mtime is in seconds, so the current milliseconds are converted before subtracting; the
        // result is the age in seconds.
        return System.currentTimeMillis() / 1000 - mmtime;
    }

    public String getMimeType() {
        return getMimeType(mPath);
    }

    public static String getFileExtension(String path) {
        // Lowercased so the result matches the lowercase extension sets and lookups.
        int lastDotIndex = path.lastIndexOf(".");

        // If the text after the dot is in another folder, return empty string
        if (lastDotIndex < path.lastIndexOf(SEPARATOR)) {
            return "";
        }
        return path.substring(lastDotIndex + 1).toLowerCase();
    }

    public static String getMimeType(String path) {
        MimeTypeMap mymap = MimeTypeMap.getSingleton();
        // MimeTypeMap returns null for an unknown or empty extension.
        return mymap.getMimeTypeFromExtension(getFileExtension(path));
    }

    public int getFileIconResource() {
        return getFileIconResource(mPath);
    }

    public static int getFileIconResource(String path) {
        return FileTypes.getIcon(getFileExtension(path));
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    public static boolean hasThumbnail(String path, long size) {
        // Directories and zero-byte files never get thumbnails.
        if (isDir(path) || size == 0) {
            return false;
        }
        return IMAGE_EXTS_SET.contains(getFileExtension(path))
                || VIDEO_EXTS_SET.contains(getFileExtension(path));
    }

    public boolean isVideo() {
        return isVideo(mPath);
    }

    public static boolean isVideo(String path) {
        return VIDEO_EXTS_SET.contains(getFileExtension(path));
    }

    /**
     * A comparator class to sort SLFiles based on their file name.
     */
    public static class SLFileNameComparator implements Comparator<SLFile> {
        /**
         * Locale-aware collation from SMLib, used for ordering the names.
         */
        private Collator mCollator = SMLib.getCollator();

        @Override
        public int compare(SLFile filea, SLFile fileb) {

            // Directories sort before files; within the same kind, names are compared, and a
            // directory's name is its last path component.
            if (filea.isDir() && !fileb.isDir()) {
                return -1;
            } else if (!filea.isDir() && fileb.isDir()) {
                return 1;
            }

            return mCollator.compare(filea.getName(), fileb.getName());
        }
    }

    // Constant strings
    public static final String[] IMAGE_EXTS = { "bmp", "cur", "dcx",
            "fli, flc", "fpx", "gbr", "gd", "gif", "ico", "im", "imt", "iptc",
            "naa", "jpeg", "jpg", "mcidas", "mic", "msp", "pcd", "pcx",
            "pixar", "png", "ppm", "sgi", "spider", "tga", "tiff", "wal",
            "xbm", "xpm", "xv", };
    /**
     * A set gives constant-time membership checks for the thumbnail and video tests.
     */
    public static final HashSet<String> IMAGE_EXTS_SET = new HashSet<String>(
            Arrays.asList(IMAGE_EXTS));
    public static final String[] VIDEO_EXTS = { "mp4", "m4v", "mov", "mpg",
            "avi", "mkv", "wmv", "3gp", "3gpp", "mpeg", "flv" };
    public static final HashSet<String> VIDEO_EXTS_SET = new HashSet<String>(
            Arrays.asList(VIDEO_EXTS));
    /**
     * Each step is a factor of 1024, and index 0 ("B") is the unit that formatedString shows
     * without decimals.
     */
    public static final String[] SIZE_NAMING = { "B", "KB", "MB", "GB", "TB",
            "PB", "EB" };
}
