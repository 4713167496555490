/*
 * Maps an event object to its registered event-set class by looking up the event's class, then
 * each superclass in turn, in this package's accessor map; init constructs this package's INIT
 * with the settings holder.
 */
package ly.img.android.pesdk.backend.frame;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.frame.events.$EventAccessorMap;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class IMGLYEvents extends ImglyEventDispatcher {
  @Keep
  public IMGLYEvents(StateHandler stateHandler) {
    super(stateHandler);
  }

  @Override
  protected Class<?> getEventSetClass(Object event) {
    // Walk up the class hierarchy until a registered accessor is found
    Class clazz = event.getClass();
    Class map = $EventAccessorMap.classAccessorsMap.get(clazz);
    // Example: an event of class B extending a registered class A misses on B, then hits on A;
    // null is returned if nothing in the chain matches.
    while (map == null) {
      clazz = clazz.getSuperclass();
      map = $EventAccessorMap.classAccessorsMap.get(clazz);
      // Object itself is still looked up before the loop stops, so a mapping for Object would be
      // returned as a fallback.
      if (clazz == null || clazz == Object.class) {
        break;
      }
    }
    return map;
  }

  @Override
  public void init(SettingsHolderInterface stateHandler) {
    new INIT(stateHandler);
  }
}
