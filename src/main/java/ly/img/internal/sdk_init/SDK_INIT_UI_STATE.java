/*
 * Forces the static initializers of the same Init* classes that SDK_INIT.init calls, in the same
 * sequence, without passing any settings holder. A class literal alone does not initialize its
 * class, so forceInit asks Class.forName to do it. A class that has already been initialized in
 * that loader is not initialized again.
 */
package ly.img.internal.sdk_init;

public abstract class SDK_INIT_UI_STATE {

  // Loads the class so that its static initializer runs.
  private static void forceInit(Class clazz) {
    try {
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (ClassNotFoundException ignore) {
    }
  }

  /**
   * Takes no arguments, so it needs no settings holder; a failing initializer in one class stops
   * the calls for the classes after it.
   */
  public static void init() {
    forceInit(ly.img.internal.sdk_init.InitUiSpriteDuration.class);
    forceInit(ly.img.internal.sdk_init.InitUiFrame.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFilterBasic.class);
    forceInit(ly.img.internal.sdk_init.InitBackendSmartSticker.class);
    forceInit(ly.img.internal.sdk_init.InitUiFilter.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFontBasic.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFontShared.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFontsTextDesign.class);
    forceInit(ly.img.internal.sdk_init.InitUiAll.class);
    forceInit(ly.img.internal.sdk_init.InitBackendOverlay.class);
    forceInit(ly.img.internal.sdk_init.InitUiVideoTrim.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsOverlayBasic.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsStickerShape.class);
    forceInit(ly.img.internal.sdk_init.InitUiTextDesign.class);
    forceInit(ly.img.internal.sdk_init.InitUiOverlay.class);
    forceInit(ly.img.internal.sdk_init.InitUiVideoComposition.class);
    forceInit(ly.img.internal.sdk_init.InitUiText.class);
    forceInit(ly.img.internal.sdk_init.InitUiAudioComposition.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFrameBasic.class);
    forceInit(ly.img.internal.sdk_init.InitUiSticker.class);
    forceInit(ly.img.internal.sdk_init.InitUiAdjustments.class);
    forceInit(ly.img.internal.sdk_init.InitUiVideoLibrary.class);
    forceInit(ly.img.internal.sdk_init.InitBackendFrame.class);
    forceInit(ly.img.internal.sdk_init.InitUiFocus.class);
    forceInit(ly.img.internal.sdk_init.InitUiCore.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsFontSmartSticker.class);
    forceInit(ly.img.internal.sdk_init.InitBackendTextDesign.class);
    forceInit(ly.img.internal.sdk_init.InitUiBrush.class);
    forceInit(ly.img.internal.sdk_init.InitUiTransform.class);
    forceInit(ly.img.internal.sdk_init.InitAssetsStickerEmoticons.class);
  }

}
