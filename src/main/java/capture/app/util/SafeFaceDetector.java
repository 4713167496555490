package capture.app.util;

import android.graphics.Bitmap;
import android.util.SparseArray;

import capture.lib.logger.Logger;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Wraps a face detector so that detection never fails the caller: a frame too small to hold a
 * face, or an error inside the detector, gives no faces.
 */
public class SafeFaceDetector extends Detector<Face> {
    /** frames smaller than this on either side are not handed to the detector */
    private static final int MIN_DIMENSION = 32;

    private final Detector<Face> delegate;

    public SafeFaceDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap != null ? bitmap.getWidth() : frame.getMetadata().getWidth();
        int height = bitmap != null ? bitmap.getHeight() : frame.getMetadata().getHeight();
        if (width < MIN_DIMENSION || height < MIN_DIMENSION) {
            return new SparseArray<>();
        }
        try {
            return delegate.detect(frame);
        } catch (RuntimeException e) {
            Logger.exception(e, "face detection failed");
            return new SparseArray<>();
        }
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public void release() {
        delegate.release();
    }
}
