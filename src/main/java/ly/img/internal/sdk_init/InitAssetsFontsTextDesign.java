/*
 * Registers 21 font entries into the FontAsset map of the settings' AssetConfig, the same asset
 * type that InitAssetsFontSmartSticker fills. Each entry pairs an id with a font file path under
 * fonts/. The id and the path are independent: the 21 ids use only 14 distinct files, so an id's
 * name does not tell which file it loads. The files are a mix of .ttf and .otf.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

abstract class InitAssetsFontsTextDesign {

    static void init(SettingsHolderInterface settings) {
        ConfigMap<FontAsset> fontAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(FontAsset.class);

        // Imgly fonts
        fontAssetConfig.add(new FontAsset("imgly_font_abril_fatface_regular", "fonts/imgly_font_abril_fatface_regular.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_allison_regular", "fonts/imgly_font_allison_regular.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_handycheera_regular", "fonts/imgly_font_handycheera_regular.otf"));
        // This id, the next one, imgly_font_cookie_regular and imgly_font_wolesbro below all load
        // the same cookie_regular file, four ids in total.
        fontAssetConfig.add(new FontAsset("imgly_font_hello_sunshine", "fonts/imgly_font_cookie_regular.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_hello_sunshine_italic", "fonts/imgly_font_cookie_regular.ttf"));
        // Points at a permanent_marker file, which no id of that name registers.
        fontAssetConfig.add(new FontAsset("imgly_font_hello_sunshine_marker", "fonts/imgly_font_permanent_marker.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_montserrat_light", "fonts/imgly_font_montserrat_light.otf"));
        fontAssetConfig.add(new FontAsset("imgly_font_ostrich_sans_heavy", "fonts/imgly_font_ostrich_sans_heavy.otf"));
        fontAssetConfig.add(new FontAsset("imgly_font_roboto_black", "fonts/imgly_font_roboto_black.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_roboto_light", "fonts/imgly_font_roboto_light.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_petit_formal_script", "fonts/imgly_font_petit_formal_script.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_rasa_500", "fonts/imgly_font_rasa_500.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_rasa_regular", "fonts/imgly_font_rasa_regular.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_sue_ellen_francisco", "fonts/imgly_font_sue_ellen_francisco.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_ultra", "fonts/imgly_font_ultra.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_cookie_regular", "fonts/imgly_font_cookie_regular.ttf"));

        // From here to the end, each id borrows a file that is also registered above under another
        // id: roboto_black, roboto_light, sue_ellen_francisco, allison_regular and cookie_regular.
        // Each entry holds its own path string, so changing one of those paths above leaves these
        // entries unchanged.
        fontAssetConfig.add(new FontAsset("imgly_font_panton_black_caps", "fonts/imgly_font_roboto_black.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_panton_light_caps", "fonts/imgly_font_roboto_light.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_summer_font_light", "fonts/imgly_font_sue_ellen_francisco.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_amberlight", "fonts/imgly_font_allison_regular.ttf"));
        fontAssetConfig.add(new FontAsset("imgly_font_wolesbro", "fonts/imgly_font_cookie_regular.ttf"));
    }


}
