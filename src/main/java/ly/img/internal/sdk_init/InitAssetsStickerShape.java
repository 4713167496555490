/*
 * Registers twenty image stickers in the sticker asset map of the given settings state: fifteen
 * badges, two arrows and three sprays. The single static init method gets the AssetConfig model
 * from the SettingsHolderInterface, takes its ImageStickerAsset map, and adds one asset per
 * drawable. Each asset uses its drawable's resource name as its string id and is built in
 * colorized option mode, so all twenty share the same mode and differ only in id and image.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.sticker.shapes.R;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

abstract class InitAssetsStickerShape {
    static void init(SettingsHolderInterface state) {
        // The map is looked up once from this state's AssetConfig model and reused for all twenty
        // adds below.
        ConfigMap<ImageStickerAsset> assets = state.getSettingsModel(AssetConfig.class).getAssetMap(ImageStickerAsset.class);
        // Each id string matches the name of the drawable beside it, for example id
        // imgly_sticker_shapes_badge_01 with R.drawable.imgly_sticker_shapes_badge_01, so keep the
        // two in step when adding or renaming a sticker; what add does with a repeated id is left
        // to ConfigMap.
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_01", R.drawable.imgly_sticker_shapes_badge_01, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        // Badges are added in the written order 01, 04, 12, 06 and so on, not sorted by number, so
        // a new badge's place in this sequence is chosen by hand.
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_04", R.drawable.imgly_sticker_shapes_badge_04, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_12", R.drawable.imgly_sticker_shapes_badge_12, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_06", R.drawable.imgly_sticker_shapes_badge_06, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_13", R.drawable.imgly_sticker_shapes_badge_13, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_36", R.drawable.imgly_sticker_shapes_badge_36, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_08", R.drawable.imgly_sticker_shapes_badge_08, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_11", R.drawable.imgly_sticker_shapes_badge_11, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_35", R.drawable.imgly_sticker_shapes_badge_35, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_28", R.drawable.imgly_sticker_shapes_badge_28, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_32", R.drawable.imgly_sticker_shapes_badge_32, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_15", R.drawable.imgly_sticker_shapes_badge_15, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_20", R.drawable.imgly_sticker_shapes_badge_20, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_18", R.drawable.imgly_sticker_shapes_badge_18, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_badge_19", R.drawable.imgly_sticker_shapes_badge_19, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        // The two arrow shapes follow the fifteen badges and use the same colorized mode.
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_arrow_02", R.drawable.imgly_sticker_shapes_arrow_02, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_arrow_03", R.drawable.imgly_sticker_shapes_arrow_03, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        // The three sprays close the list, added as 01, 04, 03 in that order.
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_spray_01", R.drawable.imgly_sticker_shapes_spray_01, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_spray_04", R.drawable.imgly_sticker_shapes_spray_04, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        assets.add(new ImageStickerAsset("imgly_sticker_shapes_spray_03", R.drawable.imgly_sticker_shapes_spray_03, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
    }
}
