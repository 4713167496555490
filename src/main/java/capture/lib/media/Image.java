package capture.lib.media;

/**
 * A decoded image held by the platform (a Bitmap on Android), as produced by {@link ImageLoader}.
 */
public interface Image {

    /** Returns the platform image object behind this image. */
    Object getNativeObject();

    int getWidth();

    int getHeight();

    /** Returns the image encoded as JPEG. */
    byte[] getBytesCompressedAsJPEG();

    /**
     * Image size categories: 0 micro, 1 small thumbnail, 2 medium, 3 large (the 1280 px viewer
     * size), 4 original size.
     */
    final class ImageSizeUtils {
        private ImageSizeUtils() {
        }

        /**
         * Returns the pixel size for a size category: the side of the square whose area a
         * thumbnail fills. Category 4 gives Integer.MAX_VALUE, which asks the server for the
         * original size.
         */
        public static int imageSizeCategoryToPixels(int imageSizeCategory) {
            switch (imageSizeCategory) {
                case 0:
                    // Sides step 96, 384 (four times 96), 768 (twice 384), 1280.
                    return 96;
                case 1:
                    return 384;
                case 2:
                    return 768;
                case 3:
                    return 1280;
                case 4:
                    // A marker, not a real size. Squaring it as an int overflows.
                    return Integer.MAX_VALUE;
                // Any category outside 0 to 4 throws rather than falling back to some size.
                default:
                    throw new IllegalArgumentException("unknown image size category: " + imageSizeCategory);
            }
        }
    }
}
