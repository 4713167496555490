/*
 * Finds the most prominent face in a bitmap off the main thread and hands a head-sized rectangle
 * to a delegate. The task is run with a Bitmap and a Context. doInBackground detects faces and
 * scores each face's landmark bounding box by its size and by how close it is to the image center,
 * keeping the best one. onPostExecute widens that box to cover the whole head and passes it to the
 * delegate, which is not called when no face was found.
 */
package capture.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.util.List;

public class FaceFinderTask extends AsyncTask<Object, Void, RectF> {

  private FaceDelegate delegate;

  public FaceFinderTask(FaceDelegate delegate) {
    this.delegate = delegate;
  }

  public interface FaceDelegate {

    void notifyMostProminentFace(RectF face);
  }

  @Override
  protected RectF doInBackground(Object... objects) {
    // Arguments are positional: index 0 must be the Bitmap and index 1 the Context, otherwise the
    // casts throw.
    Bitmap bitmap = (Bitmap) objects[0];
    Context context = (Context) objects[1];
    return findFace(bitmap, context);
  }

  private RectF findFace(Bitmap bitmap, Context context) {
    FaceDetector detector = new FaceDetector.Builder(context.getApplicationContext())
        .setTrackingEnabled(false)
        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
        .build();

    Detector<Face> faceDetector = new SafeFaceDetector(detector);
    SparseArray<Face> faces = faceDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
    // Operational state is checked only after detect, so when the detector's dependencies are
    // missing findFace returns null rather than an empty result.
    if (!faceDetector.isOperational()) {
      Log.w("Vision", "Face detector dependencies are not yet available.");
      detector.release();
      return null;
    }

    float maxProminence = 0;
    RectF bestMatch = null;
    // A face wins only with a score strictly above the best so far, starting from zero, so faces
    // whose landmark box is null (score 0) are never chosen and ties keep the earlier face.
    for (int i = 0; i < faces.size(); i++) {
      RectF faceRect = getFaceRect(faces.valueAt(i));
      float prominence = getProminence(faceRect, bitmap);
      if (prominence > maxProminence) {
        maxProminence = prominence;
        bestMatch = faceRect;
      }
    }
    detector.release();
    return bestMatch;
  }

  private static float getProminence(RectF faceRect, Bitmap bitmap) {
    if (faceRect == null) {
      return 0;
    }

    float width = 0.5f * bitmap.getWidth();
    float height = 0.5f * bitmap.getHeight();

    // First check size, prefer large faces
    float absoluteProminence = MathUtil.clamp(faceRect.width() / width, faceRect.height() / height, 0.5f);

    // Then check distance from image center, prefer central faces.
    // Come up with a sensible measure for relative centrality.
    float x = (faceRect.centerX() - width) / width;
    // x and y are offsets from the image center in units of half the image size. In a 1000 x 800
    // bitmap, a face centered at (750, 400) gives x = 0.5 and y = 0, a distance of 0.5, and adds
    // 0.25 to the score.
    float y = (faceRect.centerY() - height) / height;
    float relativeDistance = Math.min(1.0f, (float) Math.sqrt(x * x + y * y));
    float relativeProminence = 1.0f - relativeDistance;

    return absoluteProminence + 0.5f * relativeProminence;
  }

  private static RectF getFaceRect(Face face) {
    Log.i("Vision", "Found face with landmark count: " + face.getLandmarks().size());
    float minX = Float.MAX_VALUE, maxX = 0, minY = Float.MAX_VALUE, maxY = 0;
    List<Landmark> landmarks = face.getLandmarks();
    for (int i = 0; i < landmarks.size(); i++) {
      Landmark landmark = landmarks.get(i);
      // Landmarks of these types are left out of the bounding rectangle
      if (!MiscUtil.anyOf(landmark.getType(), new Integer[]{3, 2, 9, 8})) {
        PointF pos = landmark.getPosition();
        minX = Math.min(minX, pos.x);
        maxX = Math.max(maxX, pos.x);
        minY = Math.min(minY, pos.y);
        maxY = Math.max(maxY, pos.y);
      }
    }
    // With no counted landmarks, min stays at Float.MAX_VALUE and max at 0, so this check returns
    // null, as it also does for a box of zero width or height.
    if (maxX > minX && maxY > minY) {
      return new RectF(minX, minY, maxX, maxY);
    } else {
      return null;
    }
  }

  @Override
  protected void onPostExecute(RectF result) {
    if (result == null) {
      return;
    }
    RectF faceRect = faceRectFromLandmarkRect(result);

    delegate.notifyMostProminentFace(faceRect);
  }

  private static RectF faceRectFromLandmarkRect(RectF landmarkRect) {

    // Each side reaches 1.4 landmark widths from the center, the top 1.8 heights above it and the
    // bottom 1.6 below it. A 100 x 100 box centered at (200, 200) becomes (60, 20, 340, 360).
    float halfHeight = 0.5f * landmarkRect.height();
    // Widen the landmark area to cover the whole head.
    float width = 2.8f * 0.5f * landmarkRect.width();

    float centerX = landmarkRect.centerX();
    float centerY = landmarkRect.centerY();

    return new RectF(centerX - width, centerY - 3.6f * halfHeight, centerX + width, centerY + 3.2f * halfHeight);
  }
}
