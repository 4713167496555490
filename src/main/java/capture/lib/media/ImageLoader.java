package capture.lib.media;

import java.io.FileNotFoundException;

/**
 * Platform image decoding and thumbnailing, used by ImageFetcher for downloaded bytes and for
 * local files.
 */
public interface ImageLoader {
    /**
     * Returns the maximum dimension for images supported on this platform.
     */
    int getSupportableImageMaxDimension();

    /**
     * Returns an Image loaded from the given image data.
     */
    Image load(byte[] imageBytes);

    /**
     * Returns a circular Image loaded from the given image data.
     * @param imageBytes full size image data array
     */
    Image loadCircular(byte[] imageBytes);

    /**
     * Returns a thumbnail Image of the image file at the given path for the given size category.
     */
    Image loadThumbnailForImage(String imagePath, int sizeCategory) throws FileNotFoundException;

    /**
     * Returns a thumbnail Image of the video file at the given path for the given size category.
     */
    Image loadThumbnailForVideo(String videoPath, int sizeCategory);
}
