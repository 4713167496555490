// Stand-in for the editor SDK's missing part (backend.model.state.ProgressState): the export progress of
// a session, and the events that tell the UI about it.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class ProgressState extends ImglyState {
  /** Told about the progress of a running export. */
  public interface OnResultSaveProgress {
    void onProgress(float progress);
  }

  private volatile boolean exportRunning = false;
  private OnResultSaveProgress onResultSaveProgress = null;

  public boolean isExportRunning() {
    return exportRunning;
  }

  public void setOnResultSaveProgressCallback(OnResultSaveProgress callback) {
    onResultSaveProgress = callback;
  }

  public void notifyExportStart() {
    exportRunning = true;
    dispatchEvent("ProgressState.EXPORT_START");
  }

  public void setExportProgress(float progress) {
    OnResultSaveProgress callback = onResultSaveProgress;
    if (callback != null) callback.onProgress(progress);
    dispatchEvent("ProgressState.EXPORT_PROGRESS");
  }

  /** The progress of the step {@code current} of the steps {@code start} to {@code end}. */
  public void setExportProgress(int start, int end, int current) {
    setExportProgress(end > start ? (current - start) / (float) (end - start) : 1f);
  }
}
