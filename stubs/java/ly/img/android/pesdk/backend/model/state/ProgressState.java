// Stand-in for the editor SDK's missing part (backend.model.state.ProgressState): the loading and export
// progress of a session, and the events that tell the UI about it.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class ProgressState extends ImglyState {
  /** Told about the progress of a running export. */
  public interface OnResultSaveProgress {
    void onProgress(float progress);
  }

  public static final class Event {
    private Event() {}

    public static final String LOADING_START = "ProgressState.LOADING_START";
    public static final String LOADING_FINISH = "ProgressState.LOADING_FINISH";
    public static final String EXPORT_START = "ProgressState.EXPORT_START";
    public static final String EXPORT_PROGRESS = "ProgressState.EXPORT_PROGRESS";
    public static final String EXPORT_FINISH = "ProgressState.EXPORT_FINISH";
  }

  private volatile boolean exportRunning = false;
  private volatile boolean loadingRunning = false;
  private volatile float exportProgress = 0f;
  private OnResultSaveProgress onResultSaveProgress = null;

  public boolean isExportRunning() {
    return exportRunning;
  }

  public boolean isLoadingRunning() {
    return loadingRunning;
  }

  public float getExportProgress() {
    return exportProgress;
  }

  public void setOnResultSaveProgressCallback(OnResultSaveProgress callback) {
    onResultSaveProgress = callback;
  }

  public void notifyLoadingStart() {
    loadingRunning = true;
    dispatchEvent(Event.LOADING_START);
  }

  public void notifyLoadingFinish() {
    loadingRunning = false;
    dispatchEvent(Event.LOADING_FINISH);
  }

  public void notifyExportStart() {
    exportRunning = true;
    exportProgress = 0f;
    dispatchEvent(Event.EXPORT_START);
  }

  public void setExportProgress(float progress) {
    exportProgress = progress;
    OnResultSaveProgress callback = onResultSaveProgress;
    if (callback != null) callback.onProgress(progress);
    dispatchEvent(Event.EXPORT_PROGRESS);
  }

  /** The progress of the step {@code current} of the steps {@code start} to {@code end}. */
  public void setExportProgress(int start, int end, int current) {
    setExportProgress(end > start ? (current - start) / (float) (end - start) : 1f);
  }

  public void notifyExportFinish() {
    exportRunning = false;
    onResultSaveProgress = null;
    dispatchEvent(Event.EXPORT_FINISH);
  }
}
