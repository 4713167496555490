/*
 * Immutable holder for an image's creation and modification times.
 */
package capture.lib.media;

public final class ImageInfo {
    public final double creationTime;
    public final double modificationTime;

    public ImageInfo(double creationTime, double modificationTime) {
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
    }
}
