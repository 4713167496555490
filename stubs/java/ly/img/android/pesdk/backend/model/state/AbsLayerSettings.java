// Stand-in for the editor SDK's missing part (backend.model.state.AbsLayerSettings): the settings of one
// layer of the session's LayerListSettings; they tell the listeners added to them about each of their
// events. The engine that creates and draws their layers (createLayer) is missing, so no layer exists.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public abstract class AbsLayerSettings extends ImglySettings {
  private final CopyOnWriteArraySet<EventListenerInterface> callbacks = new CopyOnWriteArraySet<>();
  private boolean inEditMode = false;

  /** Held while a layer is created from these settings. */
  public final ReentrantLock layerCreationLock = new ReentrantLock();

  public AbsLayerSettings() {
    super();
  }

  public AbsLayerSettings(Parcel parcel) {
    super(parcel);
  }

  /** Whether the layer is being edited (selected in its tool). */
  public boolean isInEditMode() {
    return inEditMode;
  }

  public void setInEditMode(boolean inEditMode) {
    this.inEditMode = inEditMode;
    dispatchEvent(getClass().getSimpleName() + ".EDIT_MODE");
  }

  /** Adds a listener told about each event of these settings. */
  public void addCallback(EventListenerInterface listener) {
    callbacks.add(listener);
  }

  public void removeCallback(EventListenerInterface listener) {
    callbacks.remove(listener);
  }

  @Override
  public void dispatchEvent(String event) {
    super.dispatchEvent(event);
    for (EventListenerInterface callback : callbacks) {
      callback.onStateChangeEvent(event);
    }
  }

  /** Whether only one layer of this kind can exist. */
  public boolean isSingleton() {
    return false;
  }

  /** Moves the layer to the top of the layer list. */
  public void bringToFront() {
    LayerListSettings list = getSettingsModel(LayerListSettings.class);
    list.bringLayerToFront(this);
  }

  /** How the layer draws on the canvas (flags of EditorShowState's canvas modes); null for the default. */
  public Integer layerCanvasMode() {
    return null;
  }

  /** Id of the tool that edits the layer, or null. */
  public String getLayerToolId() {
    return null;
  }

  /** Downscale of the preview while this layer is edited. */
  public float getScaleDownFactor() {
    return 1f;
  }

  /** The layer drawing these settings (for the engine, which is missing). */
  protected abstract LayerI createLayer();

  /** Drops the layer, so that the engine creates a new one (there is none). */
  public void resetLayer() {}

  /** The settings joined the layer list of a session (the engine would attach their layer). */
  public void onAttached() {}

  /** The settings left the layer list of a session (the engine would detach their layer). */
  public void onDetached() {}

  /** Called after the settings were set back to an earlier state. */
  public void revertState() {}
}
