/*
 * Wraps an Android Bitmap as the shared Image type, reporting its size and encoding it as JPEG on
 * demand.
 */
package capture.app.libimpl;

import android.graphics.Bitmap;

import capture.lib.media.Image;

import java.io.ByteArrayOutputStream;

/**
 * A lib Image held as an Android Bitmap; getNativeObject gives the Bitmap.
 */
public class AndroidImage implements Image {
    private final Bitmap bitmap;

    public AndroidImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Object getNativeObject() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public byte[] getBytesCompressedAsJPEG() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 out of 100; each call compresses again and returns a fresh array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
