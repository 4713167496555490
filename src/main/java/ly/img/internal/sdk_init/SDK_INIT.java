/*
 * Hands the caller's settings holder to each Init* class in turn, in the listed sequence, on the
 * calling thread. The first static call to a class also runs that class's static initializer, if
 * it has not run yet.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

public abstract class SDK_INIT {

  /**
   * Initializes every module with the given settings holder.
   *
   * @param settings a {@link SettingsHolderInterface}
   */
  public static void init(Object settings) {
    // The parameter is typed Object, so an argument of another type fails here with
    // ClassCastException before any Init* class is called; a null value passes the cast unchanged.
    SettingsHolderInterface holderInterface = (SettingsHolderInterface)settings;

    // An exception thrown by any one of these calls ends the method, and the classes later in the
    // list are not called.
    InitUiSpriteDuration.init(holderInterface);
    InitUiFrame.init(holderInterface);
    InitAssetsFilterBasic.init(holderInterface);
    InitBackendSmartSticker.init(holderInterface);
    InitUiFilter.init(holderInterface);
    InitAssetsFontBasic.init(holderInterface);
    InitAssetsFontShared.init(holderInterface);
    InitAssetsFontsTextDesign.init(holderInterface);
    InitUiAll.init(holderInterface);
    InitBackendOverlay.init(holderInterface);
    InitUiVideoTrim.init(holderInterface);
    InitAssetsOverlayBasic.init(holderInterface);
    InitAssetsStickerShape.init(holderInterface);
    InitUiTextDesign.init(holderInterface);
    InitUiOverlay.init(holderInterface);
    InitUiVideoComposition.init(holderInterface);
    InitUiText.init(holderInterface);
    InitUiAudioComposition.init(holderInterface);
    InitAssetsFrameBasic.init(holderInterface);
    InitUiSticker.init(holderInterface);
    InitUiAdjustments.init(holderInterface);
    InitUiVideoLibrary.init(holderInterface);
    InitBackendFrame.init(holderInterface);
    InitUiFocus.init(holderInterface);
    InitUiCore.init(holderInterface);
    InitAssetsFontSmartSticker.init(holderInterface);
    InitBackendTextDesign.init(holderInterface);
    InitUiBrush.init(holderInterface);
    InitUiTransform.init(holderInterface);
    InitAssetsStickerEmoticons.init(holderInterface);
  }

}
