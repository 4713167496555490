/*
 * Finds the event-set class for a text-design UI event by checking this package's accessor map for
 * the event's class and, failing that, each superclass in turn; init constructs four INIT objects
 * from the UI, backend text-design, font text-design and this package.
 */
package ly.img.android.pesdk.ui.text_design;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.text_design.events.$EventAccessorMap;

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
    while (map == null) {
      clazz = clazz.getSuperclass();
      map = $EventAccessorMap.classAccessorsMap.get(clazz);
      if (clazz == null || clazz == Object.class) {
        break;
      }
    }
    return map;
  }

  @Override
  public void init(SettingsHolderInterface stateHandler) {
    // All four INIT objects receive the same settings holder and are built in this order, the UI
    // one first and this package's last.
    new ly.img.android.pesdk.ui.INIT(stateHandler);
    new ly.img.android.pesdk.backend.text_design.INIT(stateHandler);
    new ly.img.android.pesdk.assets.font.text_design.INIT(stateHandler);
    new INIT(stateHandler);
  }
}
