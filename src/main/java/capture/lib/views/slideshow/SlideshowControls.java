/*
 * Holds two flags, whether the controls are enabled and whether the user hid them, and asks the
 * platform subclass to redraw through updateVisibility when they change.
 */
package capture.lib.views.slideshow;

import capture.lib.objectstore.objects.FileObject;

/**
 * Handles the logic for showing/hiding controls in a platform agnostic way.
 */
public abstract class SlideshowControls implements SlideshowView.BaseControls {

  protected boolean controlsVisible;
  protected boolean controlsHiddenByUser;

  public abstract void updateVisibility();

  public abstract void updateAutoplayVisibility(boolean show);

  public abstract void updateNavigateBackIcon(boolean isCurrentPhotoList);

  public abstract void updateForCurrentFile(FileObject file);

  public abstract void maybeShowChromecastTooltip();

  public void setControlsEnabled(boolean show) {
    // Skips the redraw when the enabled state is unchanged. The two user-hidden setters always
    // redraw, even without a change.
    if (show != this.controlsVisible) {
      this.controlsVisible = show;
      updateVisibility();
    }
  }

  public void toggleHiddenByUser() {
    controlsHiddenByUser = !controlsHiddenByUser;
    updateVisibility();
  }

  public void setControlsHiddenByUser(boolean hidden) {
    controlsHiddenByUser = hidden;
    updateVisibility();
  }

  public boolean areControlsHiddenByUser() {
    return controlsHiddenByUser;
  }


}
