/*
 * Loads, resizes, rotates and inspects images for display. Photos from a Uri are decoded at a
 * reduced sample size bounded by a pixel budget. They are then rotated by their EXIF orientation
 * or, when that is absent, by the MediaStore orientation column, and failures are reported through
 * the nested exception types. Other helpers read capture times from EXIF or MediaStore, resolve a
 * content Uri to a file path, crop to a circular drawable, convert between dp and px, load
 * ImageViews on background tasks and estimate an average color.
 */
package capture.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import capture.app.App;
import capture.app.R;
import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.media.ImageInfo;
import capture.lib.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Utilities for images */
public class ImagesUtil {

  /**
   * Checked failure for photo decoding. userMessage is set only by the two-string constructor and
   * stays null for the others.
   */
  public static class PhotoProcessingException extends Exception {
    String userMessage;

    PhotoProcessingException(String message, String userMessage) {
      super(message);
      this.userMessage = userMessage;
    }

    PhotoProcessingException(String message) {
      super(message);
    }

    PhotoProcessingException(Throwable t) {
      super(t);
    }

    PhotoProcessingException(String message, Throwable t) {
      super(message, t);
    }
  }

  /**
   * Signals that opening the image failed because no network was available;
   * maybeDownsampleAndRotatePhoto raises it.
   */
  public static class MissingNetworkException extends Exception {
    MissingNetworkException(Throwable t) {
      super("Failed to retrieve image due to network issues", t);
    }
  }

  /**
   * Creates a Drawable from the input Bitmap ensuring that it is a square and rounds the edges to provide a circular
   * effect.
   */
  public static RoundedBitmapDrawable createRoundedDrawable(Bitmap input, Resources resources) {
    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The square's edge is the shorter side, so the input always covers the square fully. For
    // example, 300 x 200 gives a 200 square and a left offset of -50.
    int dstBmpEdgeSize = Math.min(inputWidth, inputHeight);

    Bitmap squareBitmap = Bitmap.createBitmap(dstBmpEdgeSize, dstBmpEdgeSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(squareBitmap);
    canvas.drawColor(resources.getColor(R.color.Black));

    // Both offsets are zero or negative. The image is drawn shifted up or left by half the
    // overflow, so the square keeps the center part.
    int leftOffset = (dstBmpEdgeSize - inputWidth) / 2;
    int topOffset = (dstBmpEdgeSize - inputHeight) / 2;
    canvas.drawBitmap(input, leftOffset, topOffset, null);

    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, squareBitmap);
    drawable.setCircular(true);
    return drawable;
  }

  public static Bitmap resizeToMaxDrawable(Bitmap bitmap, Context context) {
    // nx holds the height and ny the width; the scaling call below passes them back in width,
    // height order.
    int nx = bitmap.getHeight();
    int ny = bitmap.getWidth();

    SharedPreferences appPreferences = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    // A stored value of 0, or no stored value, leaves maxTextureSize at 0 and the bitmap is
    // returned unscaled; otherwise only half the stored size is allowed.
    int maxTextureSize = appPreferences.getInt("canvas_max_bitmap_size", 0) / 2;

    if (maxTextureSize != 0) {
      // Is image too big? If so, scale it down.
      if (ny >= maxTextureSize || nx >= maxTextureSize) {

        // how much smaller is the original size compared to the max size?
        double factor = (double) maxTextureSize;
        double nxfactor = (double) nx / factor;
        double nyfactor = (double) ny / factor;
        // The divisor is the larger rounded-up ratio, which keeps the aspect ratio. With a limit
        // of 2048, a bitmap 3000 wide and 5000 high gives ratios 2.44 and 1.46, a magnitude of 3
        // and a result of 1000 x 1666.
        double magnitude = Math.max(Math.ceil(nxfactor), Math.ceil(nyfactor));
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (ny / magnitude), (int) (nx / magnitude), true);
      }
    }
    return bitmap;
  }

  @SuppressWarnings("IOResourceOpenedButNotSafelyClosed") private static Bitmap downSampleImageFromUri(Uri imageUri, int maxPixels, ContentResolver contentResolver)
      throws IOException {
    InputStream inputStream = contentResolver.openInputStream(imageUri);

    try {
      BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
      onlyBoundsOptions.inJustDecodeBounds = true;
      // The first pass reads only the dimensions. It consumes the stream, so the stream is closed
      // and reopened for the real decode.
      BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);

      inputStream.close();

      int originalWidth = onlyBoundsOptions.outWidth;
      int originalHeight = onlyBoundsOptions.outHeight;
      int resolution = originalWidth * originalHeight;
      int downSamplingDivisor = 1;
      onlyBoundsOptions.inSampleSize = 1;
      onlyBoundsOptions.inJustDecodeBounds = false;

      // Each step quarters the pixel count, so the sample size is a power of two. For example,
      // 4000 x 3000 (12M pixels) with maxPixels of 1M gives divisor 16 and sample size 4, decoding
      // about 1000 x 750.
      while (resolution / downSamplingDivisor > maxPixels) {
        downSamplingDivisor = downSamplingDivisor * 4;
      }
      int downSamplingFactor = (int) Math.round(Math.sqrt(downSamplingDivisor));
      onlyBoundsOptions.inSampleSize = downSamplingFactor;
      While:
      while (onlyBoundsOptions.inSampleSize <= 16) {
        try {
          inputStream = contentResolver.openInputStream(imageUri);

          return BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);

        } catch (OutOfMemoryError e) {
          onlyBoundsOptions.inSampleSize = onlyBoundsOptions.inSampleSize * 2;

          continue While;
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
        }
      }
      return null;
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  public static float dp2px(Context context, float dp) {
    // The scale is densityDpi over the 160 dpi baseline, so 480 dpi gives 3 and 10 dp becomes 30
    // px. Both conversions read the app's current activity.
    float scale =
        App.getApp(context).getCurrentActivity().getResources().getDisplayMetrics().densityDpi / 160.0f;
    return dp * scale;
  }

  public static float px2dp(Context context, float px) {
    return px / App.getApp(context).getCurrentActivity().getResources().getDisplayMetrics().density;
  }

  public static File getFileFromAssetUri(Uri assetUri, ContentResolver contentResolver)
      throws AssetStore.AssetDataUnavailableException {
    // empty uri scheme indicates file path, return path
    if (URLUtil.isFileUrl(assetUri.toString()) || assetUri.getScheme() == null || assetUri.getScheme().equals("")) {
      return new File(assetUri.getPath());
    }

    String path = null;
    String displayName = "[unknown]";
    // A null cursor, a missing _data column, an empty cursor or a null path each throw
    // AssetDataUnavailableException. The display name is optional and only appears in the message.
    try (Cursor cursor = contentResolver.query(assetUri, new String[] { "_data", "_display_name" }, null, null, null)) {
      if (cursor == null) {
        throw new AssetStore.AssetDataUnavailableException("Cursor is invalid for uri: " + assetUri);
      }
      int columnIndex = cursor.getColumnIndex("_display_name");
      int dataColumnIndex = cursor.getColumnIndex("_data");
      if (dataColumnIndex == -1) {
        throw new AssetStore.AssetDataUnavailableException("Data column in the index not found for uri: " + assetUri);
      }
      if (cursor.moveToFirst()) {
        path = cursor.getString(dataColumnIndex);
        if (columnIndex > -1) {
          displayName = cursor.getString(columnIndex);
        }
      } else {
        throw new AssetStore.AssetDataUnavailableException(
            "Empty cursor, assuming file was deleted for uri: " + assetUri);
      }
    }

    if (path == null) {
      throw new AssetStore.AssetDataUnavailableException(
          "Null path data for file " + displayName + " at uri " + assetUri);
    }
    return new File(path);
  }

  /** @return a data structure containing the ctime and mtime from an image Uri. */
  public static ImageInfo getImageInfoFromExif(Uri imageUri) {
    // Returns null when the file is missing or an exception is logged, and (0, 0) when neither
    // date tag is set. When only one tag is present, it fills both times.
    ImageInfo info = null;
    try {
      File file = new File(imageUri.getPath());
      if (!file.exists()) {
        return null;
      }
      String filename = file.getAbsolutePath();
      ExifInterface exif = new ExifInterface(filename);
      String ctimeString = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
      String mtimeString = exif.getAttribute(ExifInterface.TAG_DATETIME);

      if (ctimeString == null && mtimeString == null) {
        info = new ImageInfo(0, 0);
      } else {
        if (ctimeString == null) {
          ctimeString = mtimeString;
        }
        if (mtimeString == null) {
          mtimeString = ctimeString;
        }
        double ctime = TimeUtil.getEpochTimeInSecondsFromExifDateFormat(ctimeString);
        double mtime = TimeUtil.getEpochTimeInSecondsFromExifDateFormat(mtimeString);
        info = new ImageInfo(ctime, mtime);
      }
    } catch (Exception e) {
      Logger.exception(e, "Could not get Exif header for image " + imageUri.getPath());
    }
    return info;
  }

  /** @return a data structure containing the ctime and mtime from an image Uri. */
  public static ImageInfo getImageInfoFromMediaStore(Uri imageUri, ContentResolver contentResolver) {
    String ctimeColumn = MediaStore.Images.ImageColumns.DATE_TAKEN;
    String mtimeColumn = MediaStore.Images.ImageColumns.DATE_MODIFIED;

    try (Cursor c = contentResolver.query(imageUri,
        new String[] { ctimeColumn, mtimeColumn }, null, null, null)) {

      // Returns null on a null or empty cursor or when no columns came back.
      if (c == null || !c.moveToFirst() || c.getColumnCount() == 0) {
        Logger.warning("Failed to get ctime, mtime from " + imageUri);
        return null;
      }

      String ctimeString = c.getString(0);
      String mtimeString = c.getString(1);
      // DATE_TAKEN is in milliseconds while DATE_MODIFIED is in seconds.
      if (ctimeString != null) {
        // Only the taken time is divided, so 12000 ms becomes "12.0". This puts both values in
        // seconds before either is used as the other's fallback.
        ctimeString = String.valueOf(Double.parseDouble(ctimeString) / 1000);
      }
      if (ctimeString == null) {
        ctimeString = mtimeString;
      }
      if (mtimeString == null) {
        mtimeString = ctimeString;
      }
      // Reached only when both columns are null, since each fallback copies the other.
      if (ctimeString == null) {
        // Not really sure what to do in this case.
        return new ImageInfo(0, 0);
      }
      double ctime = Double.parseDouble(ctimeString);
      double mtime = Double.parseDouble(mtimeString);
      return new ImageInfo(ctime, mtime);
    }
  }

  public static Bitmap rotateBitmapAccordingToExifOrMediaStore(Uri uri, Bitmap bitmap,
      ContentResolver contentResolver) {
    // getOrientationOfImage returns 0 when the tag is absent or reading fails, which selects the
    // MediaStore path. Any EXIF value, including normal, goes through the EXIF switch.
    int orientation = getOrientationOfImage(uri, contentResolver);
    if (orientation == 0) {
      return rotateBitmapFromMediaStoreData(uri, bitmap, contentResolver);
    } else {
      return rotateBitmapFromExifData(bitmap, orientation);
    }
  }

  private static int getOrientationOfImage(Uri uri, ContentResolver contentResolver) {
    try {

      // This stream is closed when the block exits.
      try (InputStream inputStream = contentResolver.openInputStream(uri)) {
        ExifInterface exif = new ExifInterface(inputStream);

        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
      }
    } catch (Exception e) {

      Logger.exception(e, "Failed to get orientation data for profile image");
      return 0; // unknown
    }
  }

  private static Bitmap rotateBitmapFromMediaStoreData(Uri assetUri, Bitmap bitmap, ContentResolver contentResolver) {
    // Set from the first row only; a null or empty cursor or a missing column leaves it at -1.
    int orientation = -1;

    String[] orientationColumn = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
    try (Cursor cursor = contentResolver.query(assetUri, orientationColumn, null, null, null)) {

      if (cursor != null && cursor.moveToFirst()) {
        int orientationColumnIndex = cursor.getColumnIndex(orientationColumn[0]);
        if (orientationColumnIndex >= 0) {
          orientation = cursor.getInt(orientationColumnIndex);
        }
      }
    }

    Matrix matrix = new Matrix();
    // -1 means no orientation data was found, so no rotation is applied
    if (orientation != -1) {
      matrix.postRotate(orientation);
    }
    // Unlike the EXIF path, the input bitmap is not recycled here, and the caller gets a bitmap
    // built with the matrix.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  private static Bitmap rotateBitmapFromExifData(Bitmap src, int orientation) {
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        // Flip vertical is built as a 180 degree turn followed by a horizontal mirror. Transpose
        // and transverse likewise combine a quarter turn with the mirror.
        matrix.setRotate(180);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_NORMAL:
      default:
        return src;
    }
    try {
      Bitmap rotatedBitmap =
          Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
              matrix, true);
      // The source is recycled only after a successful copy; on OutOfMemoryError it is returned
      // unrotated and still usable.
      src.recycle();
      return rotatedBitmap;
    } catch (OutOfMemoryError e) {
      Logger.exception(e, "Out of memory when rotating image from exif data");
      return src;
    }
  }

  /** Sets an ImageView ({@code imageView}) image to the image (local) found at {@code localFileUri} */
  public static void setImageFromLocalUri(final ImageView imageView, Uri localFileUri) {
    AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
      @Override protected Bitmap doInBackground(Void... ignored) {
        String imagePath = localFileUri.getPath();
        Bitmap b = BitmapFactory.decodeFile(imagePath);
        if (b == null) {
          Logger.error("Failed to decode bitmap at path: " + imagePath);
          return null;
        }
        int nx = b.getWidth();
        int ny = b.getHeight();
        // Bitmaps over 2048 px on either side are rejected, and a null result leaves the view's
        // current image unchanged.
        if (ny > 2048 || nx > 2048) {
          Logger.error("Trying to set a too large bitmap: " + imagePath + ", size: " + nx + " x " + ny);
          return null;
        }
        return b;
      }

      @Override protected void onPostExecute(Bitmap result) {
        if (result != null) {
          imageView.setImageBitmap(result);
        }
      }
    };
    task.execute();
  }

  /** Sets an ImageView ({@code imageView}) image to the image (remote) found at {@code imageUrl} */
  public static void setImageFromURL(ImageView imageView, String imageUrl) {
    new AsyncTask<String, Void, Bitmap>() {
      @Override protected Bitmap doInBackground(String... input) {
        String imageUrl = input[0];
        Bitmap imageBitmap = null;
        // Any failure, including a malformed URL, yields null, which onPostExecute still passes to
        // the view.
        try (InputStream inputStream = new URL(imageUrl).openStream()) {
          imageBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return imageBitmap;
      }

      @Override protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(result);
      }
    }.execute(imageUrl);
  }

  /**
   * @return bitmap of photo at imageUri. First downsampled to retrive a bitmap of at most around maxSize pixels. Then
   * rotated according to any exif- or mediastore-rotation-data.
   */
  public static Bitmap maybeDownsampleAndRotatePhoto(Uri imageUri, int maxSize, ContentResolver contentResolver)
      throws MissingNetworkException, PhotoProcessingException, FileNotFoundException {
    if (imageUri == null) {
      throw new PhotoProcessingException("Cannot downsample image with imageUri null!");
    }
    try {
      // downSampleImageFromUri returns null when no sample size up to 16 decodes.
      Bitmap sampledBm = downSampleImageFromUri(imageUri, maxSize, contentResolver);
      if (sampledBm == null) {
        throw new PhotoProcessingException("Failed to downsample or rotate bitmap!");
      }
      return rotateBitmapAccordingToExifOrMediaStore(imageUri, sampledBm, contentResolver);
    } catch (FileNotFoundException e) {
      String errorMsg = e.getMessage();
      if (errorMsg != null && errorMsg.contains("no network connection")) {
        throw new MissingNetworkException(e);
      }
      throw e;
    } catch (IOException e){
      throw new PhotoProcessingException("Failed to downsample or rotate bitmap!", e);
    }
  }

  /**
   * Samples pixels of the bitmap and calculates the average color
   *
   * @param drawable we use bitmap dawable to access it's bitmap and hence pixels
   * @return a color object with the average color in it
   */
  public static int getAverageColor(Drawable drawable) {

    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

    float[] hsv = { 0, 0, 0 };
    float[] tempPixelHsv = { 0, 0, 0 };

    int x = bitmap.getWidth();
    int y = bitmap.getHeight();

    // iterate through some of the pixels (instead of all pixels) to avoid issues with bitmap size
    // memory complexity O(1)
    int numberOfDotsToCompute = 40;
    // Samples about 40 points per axis: a 1000 px wide bitmap steps by 25, and one narrower than
    // 40 px steps by 1.
    int rowStep = Math.max(1, x / numberOfDotsToCompute);
    int colStep = Math.max(1, y / numberOfDotsToCompute);
    for (int row = 0; row < x; row += rowStep) {
      for (int col = 0; col < y; col += colStep) {
        int color = bitmap.getPixel(row, col);
        Color.colorToHSV(color, tempPixelHsv);
        // ignore transparent pixels
        if (Color.alpha(color) > 200) {
          // ignore too close to gray pixels
          if(tempPixelHsv[1] >= 0.1) {
            hsv[0] += tempPixelHsv[0];
            hsv[1] += tempPixelHsv[1];
            hsv[2] += tempPixelHsv[2];
          }
        }
      }
    }

    // The sums are divided by the fixed 40 x 40 grid size, not by the number of pixels that passed
    // the alpha and saturation filters.
    float divisor = 40 * 40;
    hsv[0] /= divisor; // Hue
    hsv[1] /= divisor; // Sat
    hsv[2] /= divisor; // Val

    float tooMaxValue = 0.85f;
    // Value is capped at 0.85, so the returned color is never at full brightness.
    hsv[2] = Math.min(hsv[2], tooMaxValue);

    return Color.HSVToColor(hsv);
  }
}
