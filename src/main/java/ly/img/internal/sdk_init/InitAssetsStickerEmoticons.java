/*
 * Registers 58 emoticon image stickers into the ImageStickerAsset map of the settings'
 * AssetConfig. Every entry is built the same way: an id string, the drawable resource of the same
 * name from the sticker.emoticons module's R class, and the statically imported NO_OPTIONS mode.
 * No id repeats. Nothing else is read from or written to the settings holder.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.sticker.emoticons.R;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

import static ly.img.android.pesdk.backend.model.config.ImageStickerAsset.OPTION_MODE.NO_OPTIONS;

/**
 * Declared abstract with no abstract members, so it cannot be instantiated directly; its one
 * member is the static init.
 */
abstract class InitAssetsStickerEmoticons {

    /**
     * Runs top to bottom with no branching and no return value. The settings argument must be
     * non-null, because the first statement calls a method on it.
     */
    static void init(SettingsHolderInterface settings) {
        // Fetched once and reused for every add below. The ImageStickerAsset class key selects the
        // sticker map, rather than the FontAsset, FrameAsset or OverlayAsset keys that the other
        // initializers pass.
        ConfigMap<ImageStickerAsset> imageStickerAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(ImageStickerAsset.class);


        // In every entry the id string equals the R.drawable field name, so renaming a drawable
        // means editing both places on the same line. The compiler catches a stale R field but not
        // a stale id string.
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_grin", R.drawable.imgly_sticker_emoticons_grin, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_laugh", R.drawable.imgly_sticker_emoticons_laugh, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_smile", R.drawable.imgly_sticker_emoticons_smile, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_wink", R.drawable.imgly_sticker_emoticons_wink, NO_OPTIONS));
        // Distinct from imgly_sticker_emoticons_wink above. Several ids share a stem, such as wink
        // and tongue_out_wink, grin and wide_grin, cry and loud_cry, and furious and
        // steaming_furious, so search for the full id when editing.
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_tongue_out_wink", R.drawable.imgly_sticker_emoticons_tongue_out_wink, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_angel", R.drawable.imgly_sticker_emoticons_angel, NO_OPTIONS));
        // kisses here and kiss two lines down are separate stickers with separate drawables.
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_kisses", R.drawable.imgly_sticker_emoticons_kisses, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_loving", R.drawable.imgly_sticker_emoticons_loving, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_kiss", R.drawable.imgly_sticker_emoticons_kiss, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_wave", R.drawable.imgly_sticker_emoticons_wave, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_nerd", R.drawable.imgly_sticker_emoticons_nerd, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_cool", R.drawable.imgly_sticker_emoticons_cool, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_blush", R.drawable.imgly_sticker_emoticons_blush, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_duckface", R.drawable.imgly_sticker_emoticons_duckface, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_furious", R.drawable.imgly_sticker_emoticons_furious, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_angry", R.drawable.imgly_sticker_emoticons_angry, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_steaming_furious", R.drawable.imgly_sticker_emoticons_steaming_furious, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_sad", R.drawable.imgly_sticker_emoticons_sad, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_anxious", R.drawable.imgly_sticker_emoticons_anxious, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_cry", R.drawable.imgly_sticker_emoticons_cry, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_sobbing", R.drawable.imgly_sticker_emoticons_sobbing, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_loud_cry", R.drawable.imgly_sticker_emoticons_loud_cry, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_wide_grin", R.drawable.imgly_sticker_emoticons_wide_grin, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_impatient", R.drawable.imgly_sticker_emoticons_impatient, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_tired", R.drawable.imgly_sticker_emoticons_tired, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_asleep", R.drawable.imgly_sticker_emoticons_asleep, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_sleepy", R.drawable.imgly_sticker_emoticons_sleepy, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_deceased", R.drawable.imgly_sticker_emoticons_deceased, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_attention", R.drawable.imgly_sticker_emoticons_attention, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_question", R.drawable.imgly_sticker_emoticons_question, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_not_speaking_to_you", R.drawable.imgly_sticker_emoticons_not_speaking_to_you, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_sick", R.drawable.imgly_sticker_emoticons_sick, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_pumpkin", R.drawable.imgly_sticker_emoticons_pumpkin, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_boxer", R.drawable.imgly_sticker_emoticons_boxer, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_idea", R.drawable.imgly_sticker_emoticons_idea, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_smoking", R.drawable.imgly_sticker_emoticons_smoking, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_beer", R.drawable.imgly_sticker_emoticons_beer, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_skateboard", R.drawable.imgly_sticker_emoticons_skateboard, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_guitar", R.drawable.imgly_sticker_emoticons_guitar, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_music", R.drawable.imgly_sticker_emoticons_music, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_sunbathing", R.drawable.imgly_sticker_emoticons_sunbathing, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_hippie", R.drawable.imgly_sticker_emoticons_hippie, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_humourous", R.drawable.imgly_sticker_emoticons_humourous, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_hitman", R.drawable.imgly_sticker_emoticons_hitman, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_harry_potter", R.drawable.imgly_sticker_emoticons_harry_potter, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_business", R.drawable.imgly_sticker_emoticons_business, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_batman", R.drawable.imgly_sticker_emoticons_batman, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_skull", R.drawable.imgly_sticker_emoticons_skull, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_ninja", R.drawable.imgly_sticker_emoticons_ninja, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_masked", R.drawable.imgly_sticker_emoticons_masked, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_alien", R.drawable.imgly_sticker_emoticons_alien, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_wrestler", R.drawable.imgly_sticker_emoticons_wrestler, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_devil", R.drawable.imgly_sticker_emoticons_devil, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_star", R.drawable.imgly_sticker_emoticons_star, NO_OPTIONS));
        // baby_chicken and chicken, three lines apart, are two separate stickers. chicken is the
        // last add, and nothing runs after it.
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_baby_chicken", R.drawable.imgly_sticker_emoticons_baby_chicken, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_rabbit", R.drawable.imgly_sticker_emoticons_rabbit, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_pig", R.drawable.imgly_sticker_emoticons_pig, NO_OPTIONS));
        imageStickerAssetConfig.add(new ImageStickerAsset("imgly_sticker_emoticons_chicken", R.drawable.imgly_sticker_emoticons_chicken, NO_OPTIONS));
    }


}
