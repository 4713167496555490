/*
 * Decodes images into AndroidImage wrappers, shrinking them while decoding so they fit in memory
 * or match a requested size. load and loadCircular decode a byte array and retry with a doubling
 * sample size whenever decoding fails. loadCircular then masks the result to a centred circle.
 * loadThumbnailForImage reads a file, measures it with a bounds-only decode, and picks a sample
 * size from either the stored maximum bitmap dimension or a size category. It then decodes the
 * file and rights it with maybeRotate using its EXIF orientation. Video thumbnails come from the
 * platform ThumbnailUtils.
 */
package capture.app.libimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.media.ImageLoader;
import capture.lib.util.MiscUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AndroidImageLoader implements ImageLoader {
    private final Context context;

    public AndroidImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public int getSupportableImageMaxDimension() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value of 0, which is also what is returned when the key was never written,
        // means no limit to loadThumbnailForImage.
        return sharedPrefs.getInt("canvas_max_bitmap_size", 0);
    }

    @Override
    public Image load(byte[] bytes) {
        if(bytes == null) throw new IllegalArgumentException("null");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inJustDecodeBounds = false;
        Bitmap bitMap = null;
        // Tries sample sizes 1, 2, 4, 8 and 16, five decodes at most, and each doubling quarters
        // the pixel count. A null result from data the decoder cannot read also doubles the size,
        // so after the attempt at 16 the size becomes 32, the loop ends, and the throw below
        // reports an out-of-memory error.
        while(bitMap == null && options.inSampleSize <= 16) {
            try {
                bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if(bitMap == null) options.inSampleSize *= 2;
            } catch (OutOfMemoryError exc) {
                options.inSampleSize *= 2;
            }
        }
        if(bitMap == null) throw new OutOfMemoryError("not enough memory to decode image");

        return new AndroidImage(bitMap);
    }

    @Override
    public Image loadCircular(byte[] bytes) {
        if(bytes == null) throw new IllegalArgumentException("null");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inJustDecodeBounds = false;
        Bitmap bitMap = null;
        while(bitMap == null && options.inSampleSize <= 16) {
            try {
                bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if(bitMap == null) options.inSampleSize *= 2;
            } catch (OutOfMemoryError exc) {
                options.inSampleSize *= 2;
            }
        }
        if(bitMap == null) throw new OutOfMemoryError("not enough memory to decode image");

        final int width = bitMap.getWidth();
        final int height = bitMap.getHeight();
        // The radius is half the shorter side, so a 300x200 bitmap gets radius 100 centred at
        // (150, 100). The circle touches the top and bottom edges, and the parts left and right of
        // it end up transparent.
        final float radius = Math.min(width, height) / 2.0f;
        final Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outBitmap);
        canvas.drawARGB(0, 0, 0, 0);

        final int color = 0xff000000;
        final Paint paint = new Paint();
        final Rect rectangle = new Rect(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // This opaque circle only serves as a mask: with SRC_IN just its alpha counts, and
        // anti-aliasing softens its edge.
        canvas.drawCircle(width / 2.0f, height / 2.0f, radius, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha. The photo shows
        // inside the circle and the cleared corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rectangles are both the full bitmap, so nothing is scaled.
        canvas.drawBitmap(bitMap, rectangle, rectangle, paint);

        return new AndroidImage(outBitmap);
    }

    @Override
    public Image loadThumbnailForImage(final String path, final int sizeCategory) throws FileNotFoundException {
        File file = new File(path);
        // A missing file is reported as a RuntimeException, not as FileNotFoundException.
        if(!file.exists()) {
            throw new RuntimeException("image does not exist: " + path);
        }

        byte [] data = MiscUtil.readFile(file);

        final BitmapFactory.Options options = new BitmapFactory.Options();

        int sampleSize;
        options.inJustDecodeBounds = true;
        // Bounds-only decode: it fills outWidth and outHeight without allocating pixels, and both
        // branches below need them.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // category 4: full size, only limited by the maximum supported bitmap dimension
        if(sizeCategory == 4) {
            final int outHeight = options.outHeight;
            final int outWidth = options.outWidth;
            final int maxDimension = getSupportableImageMaxDimension();
            // Example: a 4000x3000 image with a maximum of 2048 gives max(ceil(3000/2048),
            // ceil(4000/2048)) = 2, which decodes at 2000x1500.
            if(maxDimension != 0 && (outWidth >= maxDimension || outHeight >= maxDimension)) {
                sampleSize = Math.max((int)Math.ceil(outHeight/(double)maxDimension),
                        (int)Math.ceil(outWidth /(double)maxDimension));
            } else {
                sampleSize = 1;
            }
        } else {
            final int size = Image.ImageSizeUtils.imageSizeCategoryToPixels(sizeCategory);
            // Finds the width and height with the image's aspect ratio whose area equals
            // size*size. For size 256 and a 4000x3000 image: ar = 1.333, s = 49152, height ≈ 221.7
            // and width ≈ 295.6.
            final double ar = (double) options.outWidth / (double) options.outHeight;
            final double s = size*size/ar;
            final double scaledHeight = Math.sqrt(s);
            final double scaledWidth = ar*scaledHeight;
            sampleSize = calculateInSampleSize(options, (int) scaledWidth, (int) scaledHeight);
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        // Reuses the same options, now with the sample size set and the bounds-only flag cleared,
        // so this call returns real pixels.
        Bitmap bitMap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if(bitMap == null) {
            throw new RuntimeException("error decoding thumb nail");
        }

        // EXIF is read from the original bytes, and the decoded bitmap has not been oriented yet.
        bitMap = maybeRotate(bitMap, data);

        return new AndroidImage(bitMap);

    }

    /**
     * Builds a matrix from the EXIF orientation tag and returns a transformed copy, or the input
     * bitmap itself when no change is needed or the EXIF cannot be parsed.
     */
    private static Bitmap maybeRotate(Bitmap bitMap, byte[] data) {
        final int orientation;
        try {

            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            // A missing tag yields ORIENTATION_UNDEFINED, which falls to the default branch and
            // leaves the bitmap as it is.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Logger.exception(e, "error parsing exif");
            return bitMap;
        }

        Matrix matrix = null;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix = new Matrix();
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix = new Matrix();
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix = new Matrix();
                matrix.setScale(-1, 1);
                // postRotate applies after the mirror set by setScale, so this case mirrors first
                // and then turns the image by 90 degrees.
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix = new Matrix();
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix = new Matrix();
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix = new Matrix();
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix = new Matrix();
                matrix.setScale(-1, 1);
                matrix.postRotate(270);
                break;
            default:
        }
        if(matrix != null) {
            // For 90 and 270 degree cases the new bitmap has width and height swapped. Passing
            // false turns off filtering while transforming.
            bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, false);
        }
        return bitMap;
    }

    /**
     * Returns the largest power of two that keeps both decoded dimensions at or above the request.
     * From a 4000x3000 image with a request of 295x221, the halves 2000 and 1500 allow 2, 4 and 8.
     * At 16, 1500/16 = 93 < 221 stops the loop, so the result is 8 and the decode is 500x375.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        int inSampleSize = 1;

        // When the image is already no larger than the request in both dimensions, it is decoded
        // at full size.
        if (outHeight > reqHeight || outWidth > reqWidth) {

            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public Image loadThumbnailForVideo(String path, int sizeCategory) {
        int kind;
        // Category 0 maps to the micro kind, 1 to the mini kind, and any other value to the
        // full-screen kind.
        switch(sizeCategory) {
            case 0: kind = MediaStore.Images.Thumbnails.MICRO_KIND; break;
            case 1: kind = MediaStore.Images.Thumbnails.MINI_KIND; break;
            default: kind = MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
        }
        Bitmap bitMap = ThumbnailUtils.createVideoThumbnail(path, kind);
        // createVideoThumbnail returns null when no frame can be extracted; that case is turned
        // into an exception here.
        if(bitMap == null) throw new RuntimeException("error loading video thumbnail");
        return new AndroidImage(bitMap);
    }

}
