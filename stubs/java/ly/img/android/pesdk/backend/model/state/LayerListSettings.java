// Stand-in for the editor SDK's missing part (backend.model.state.LayerListSettings): the layers of the
// session's image, in drawing order, and the selected one. The list is a revertible settings value, so
// the history sets layers (and their own settings) back.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.LayerList;

public class LayerListSettings extends ImglySettings {
  public static final class Event {
    private Event() {}

    public static final String LAYER_LIST = "LayerListSettings.LAYER_LIST";
    public static final String SELECTED_LAYER = "LayerListSettings.SELECTED_LAYER";
    public static final String RESELECTED_LAYER = "LayerListSettings.RESELECTED_LAYER";
  }

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
  private final ValueImp<LayerList> layers = new ValueImp<>(new LayerList(this), null, RevertStrategy.SETTINGS_LIST_REVERT,
      true, new String[]{Event.LAYER_LIST}, null, null, null, null, null);
  private AbsLayerSettings selected = null;

  public LayerListSettings() {
    super();
  }

  protected LayerListSettings(Parcel parcel) {
    super(parcel);
  }

  /** The layers in drawing order, the top one last. Read them between acquireLayerReadLock and releaseLayerReadLock. */
  public LayerList getLayerSettingsList() {
    return layers.getValue();
  }

  public void acquireLayerReadLock() {
    lock.readLock().lock();
  }

  public void releaseLayerReadLock() {
    lock.readLock().unlock();
  }

  /** Adds the layer on top; a singleton layer is added once. */
  public void addLayer(AbsLayerSettings layer) {
    lock.writeLock().lock();
    try {
      LayerList list = layers.getValue();
      if (list.contains(layer)) return;
      if (layer.isSingleton()) {
        for (AbsLayerSettings present : list) {
          if (present.getClass() == layer.getClass()) return;
        }
      }
      list.add(layer);
    } finally {
      lock.writeLock().unlock();
    }
    layer.onAttached();
    dispatchEvent(Event.LAYER_LIST);
  }

  public void addAndSelectLayer(AbsLayerSettings layer) {
    addLayer(layer);
    setSelected(layer);
  }

  public void removeLayer(AbsLayerSettings layer) {
    boolean removed;
    lock.writeLock().lock();
    try {
      removed = layers.getValue().remove(layer);
    } finally {
      lock.writeLock().unlock();
    }
    if (!removed) return;
    if (selected == layer) setSelected(null);
    layer.onDetached();
    dispatchEvent(Event.LAYER_LIST);
  }

  public void bringLayerToFront(AbsLayerSettings layer) {
    lock.writeLock().lock();
    try {
      LayerList list = layers.getValue();
      if (!list.remove(layer)) return;
      list.add(layer);
    } finally {
      lock.writeLock().unlock();
    }
    dispatchEvent(Event.LAYER_LIST);
  }

  public boolean isLayerAtTop(AbsLayerSettings layer) {
    LayerList list = layers.getValue();
    return !list.isEmpty() && list.get(list.topLayerIndex()) == layer;
  }

  public AbsLayerSettings getSelected() {
    return selected;
  }

  /** Selects the layer (null for none): it goes into edit mode, the one selected before leaves it. */
  public void setSelected(AbsLayerSettings layer) {
    if (layer == selected) {
      if (layer != null) dispatchEvent(Event.RESELECTED_LAYER);
      return;
    }
    AbsLayerSettings before = selected;
    selected = layer;
    if (before != null) before.setInEditMode(false);
    if (layer != null) layer.setInEditMode(true);
    dispatchEvent(Event.SELECTED_LAYER);
  }

  /** The image rect of the session changed: the engine would tell the layers it draws (there are none). */
  protected void setImageRect(EditorShowState showState) {}

  @Override
  public boolean hasNonDefaults() {
    return !layers.getValue().isEmpty();
  }

  public static final Parcelable.Creator<LayerListSettings> CREATOR = new Parcelable.Creator<LayerListSettings>() {
    @Override
    public LayerListSettings createFromParcel(Parcel source) {
      return new LayerListSettings(source);
    }

    @Override
    public LayerListSettings[] newArray(int size) {
      return new LayerListSettings[size];
    }
  };
}
