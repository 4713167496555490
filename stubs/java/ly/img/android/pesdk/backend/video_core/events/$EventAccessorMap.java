// Stand-in for the editor SDK's missing part (pesdk.backend.video_core.events.$EventAccessorMap): the generated table
// of the module's dispatcher (IMGLYEvents): listener class to generated accessor class.
package ly.img.android.pesdk.backend.video_core.events;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public final class $EventAccessorMap {
  private $EventAccessorMap() {}

  public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ImglyEventDispatcher.createClassAccessorsMap();
}
