// Stand-in for the editor SDK's missing part (backend.model.state.EditorShowState): what the editor
// shows: the stage (the preview area), the image rect in it, the world transformation that fits the
// image to the stage, and the session's show events. The preview view that would draw it is part of the
// missing engine: currentPreviewDisplay stays null, so exports run headless.
package ly.img.android.pesdk.backend.model.state;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class EditorShowState extends ImglyState {
  /** Canvas mode of layers that draw on the image as it is. */
  public static final int DEFAULT_CANVAS_MODE = 0;

  /** The view that previews the session and runs its exports. */
  public interface PreviewDisplay {
    void startExport();
  }

  public static final class Event {
    private Event() {}

    public static final String IS_READY = "EditorShowState.IS_READY";
    public static final String TRANSFORMATION = "EditorShowState.TRANSFORMATION";
    public static final String IMAGE_RECT = "EditorShowState.IMAGE_RECT";
    public static final String CHANGE_SIZE = "EditorShowState.CHANGE_SIZE";
    public static final String PREVIEW_DIRTY = "EditorShowState.PREVIEW_DIRTY";
  }

  private final Rect stage = new Rect();
  private final Rect imageRect = new Rect();
  private final Transformation worldTransformation = Transformation.permanent();
  private boolean transparent = false;

  /** Whether the preview shows the image: the preview is drawn by the missing engine, so never. */
  public boolean isReady() {
    return false;
  }

  public boolean isForeground() {
    return true;
  }

  public boolean isFinishingNow() {
    return false;
  }

  public boolean getDisplayUpdatesBlocked() {
    return false;
  }

  /** The preview that runs exports: none (the engine is missing), so exports run headless. */
  public PreviewDisplay getCurrentPreviewDisplay() {
    return null;
  }

  public int getStageWidth() {
    return stage.width();
  }

  public int getStageHeight() {
    return stage.height();
  }

  /** Sets the preview area (the stage) and fits the image into it. */
  public void setPreviewSize(int x, int y, int width, int height) {
    stage.set(x, y, x + width, y + height);
    dispatchEvent(Event.CHANGE_SIZE);
    fitImageToStage(false);
  }

  public Rect getImageRect() {
    return imageRect;
  }

  public RectF getImageRectF() {
    return new RectF(imageRect);
  }

  /** The image rect is the source size, once the source info is loaded. */
  protected void invalidateImageRect(LoadState loadState) {
    if (!loadState.isSourceInfoReady()) return;
    imageRect.set(0, 0, loadState.getSourceSize().width, loadState.getSourceSize().height);
    dispatchEvent(Event.IMAGE_RECT);
    fitImageToStage(false);
  }

  protected void onImageRotationChanged(TransformSettings transformSettings) {
    fitImageToStage(false);
  }

  protected void invalidateCrop() {
    fitImageToStage(false);
  }

  /** Fits the image rect into the stage. */
  public void fitImageToStage(boolean animate) {
    fitImageToStage(MultiRect.obtain(imageRect), animate);
  }

  /** Fits the given region of the image into the stage. */
  public void fitImageToStage(RectF region, boolean animate) {
    if (stage.isEmpty() || region.isEmpty()) return;
    synchronized (worldTransformation) {
      worldTransformation.setRectToRect(region, new RectF(stage), Matrix.ScaleToFit.CENTER);
    }
    dispatchEvent(Event.TRANSFORMATION);
  }

  /** A copy of the transformation from image to screen coordinates. */
  public Transformation obtainWorldTransformation() {
    Transformation result = Transformation.obtain();
    synchronized (worldTransformation) {
      result.set(worldTransformation);
    }
    return result;
  }

  /** A copy of the transformation from image to canvas (stage) coordinates. */
  public Transformation obtainCanvasTransformation() {
    return obtainWorldTransformation();
  }

  /** The image region that the stage shows, in image coordinates. */
  public MultiRect obtainVisibleImageRegion() {
    MultiRect region = MultiRect.obtain(stage);
    Transformation inverted = obtainWorldTransformation().obtainInverted();
    inverted.mapRect(region);
    if (!region.intersect(new RectF(imageRect))) region.setEmpty();
    return region;
  }

  /** The image region visible on screen, mapped by the transformation into the result. */
  public MultiRect getVisibleImageRegion(Transformation transformation, MultiRect result) {
    result.set(obtainVisibleImageRegion());
    transformation.mapRect(result);
    return result;
  }

  /** The crop region of the image. */
  public MultiRect obtainCropRegion() {
    return getStateModel(TransformSettings.class).obtainCropRect();
  }

  public void transparencyChanged(boolean transparent) {
    this.transparent = transparent;
    callPreviewDirty();
  }

  public boolean outputWithTransparency() {
    return transparent;
  }

  /** Whether the canvas draws in the mode: it draws in the default mode. */
  public boolean hasCanvasMode(int mode) {
    return (DEFAULT_CANVAS_MODE & mode) == mode;
  }

  public void callPreviewDirty() {
    dispatchEvent(Event.PREVIEW_DIRTY);
  }
}
