/*
 * Immutable record of a file on local storage: its path, name, size, and ctime and mtime as
 * doubles.
 */
package capture.lib;

public class LocalFile {
    public final String localPath;
    public final String fileName;
    public final long fileSize;
    public final double ctime;
    public final double mtime;

    public LocalFile(String localPath, String fileName, long fileSize, double ctime, double mtime) {
        this.localPath = localPath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.ctime = ctime;
        this.mtime = mtime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("local file path:").append(localPath);
        // The file name is added only in debug builds; other builds print the path alone.
        if (ServiceProvider.isDebugBuild()) {
            sb.append(" file name:").append(fileName);
        }
        sb.append("}");
        return sb.toString();
    }
}
