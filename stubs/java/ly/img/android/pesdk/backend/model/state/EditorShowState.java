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
    public static final String LAYER_TOUCH_END = "EditorShowState.LAYER_TOUCH_END";
    public static final String LAYER_DOUBLE_TAPPED = "EditorShowState.LAYER_DOUBLE_TAPPED";
    public static final String CANCELED_LAYER_EVENT = "EditorShowState.CANCELED_LAYER_EVENT";
    public static final String PAUSE = "EditorShowState.PAUSE";
    public static final String RESUME = "EditorShowState.RESUME";
    public static final String SHUTDOWN = "EditorShowState.SHUTDOWN";
  }

  private final Rect stage = new Rect();
  private final Rect imageRect = new Rect();
  private final Transformation worldTransformation = Transformation.permanent();
  private boolean ready = false;
  private boolean foreground = true;
  private boolean finishingNow = false;
  private boolean transparent = false;
  private int canvasMode = DEFAULT_CANVAS_MODE;
  private PreviewDisplay currentPreviewDisplay = null;

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
    if (ready) dispatchEvent(Event.IS_READY);
  }

  public boolean isForeground() {
    return foreground;
  }

  public void setForeground(boolean foreground) {
    this.foreground = foreground;
    dispatchEvent(foreground ? Event.RESUME : Event.PAUSE);
  }

  public boolean isFinishingNow() {
    return finishingNow;
  }

  /** The editor is closing. */
  public void shutdown() {
    finishingNow = true;
    dispatchEvent(Event.SHUTDOWN);
  }

  public boolean getDisplayUpdatesBlocked() {
    return finishingNow;
  }

  public PreviewDisplay getCurrentPreviewDisplay() {
    return currentPreviewDisplay;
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

  public boolean hasCanvasMode(int mode) {
    return (canvasMode & mode) == mode;
  }

  public void callPreviewDirty() {
    dispatchEvent(Event.PREVIEW_DIRTY);
  }
}
