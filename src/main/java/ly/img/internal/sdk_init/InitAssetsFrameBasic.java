/*
 * Registers four picture frames into the FrameAsset map of the settings' AssetConfig. Each frame
 * is a CustomPatchFrameAsset built from drawable resources of the frame.basic module. Every frame
 * passes a layout mode, then four FrameImageGroup edges, then a trailing float. Going by the
 * resource names, the edges run top, left, right, bottom. The top and bottom groups each hold one
 * image and a tile mode. The left and right groups each hold a start corner, a middle image, a
 * tile mode and an end corner, so all four corner images live in the side groups.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.frame.basic.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset;
import ly.img.android.pesdk.backend.frame.FrameImageGroup;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

import static ly.img.android.pesdk.backend.frame.FrameLayoutMode.HorizontalInside;
import static ly.img.android.pesdk.backend.frame.FrameLayoutMode.VerticalInside;
import static ly.img.android.pesdk.backend.frame.FrameTileMode.Repeat;
import static ly.img.android.pesdk.backend.frame.FrameTileMode.Stretch;

abstract class InitAssetsFrameBasic {

    static void init(SettingsHolderInterface settings) {
        ConfigMap<FrameAsset> frameAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(FrameAsset.class);

        // This is the only frame that uses HorizontalInside and Repeat on its top and bottom
        // edges. The other three use VerticalInside with Stretch on every edge. Its trailing float
        // is 0.075f, against 0.1f for the rest.
        frameAssetConfig.add(new FrameAsset("imgly_frame_dia", new CustomPatchFrameAsset(
                HorizontalInside,
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_dia_top), Repeat),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_dia_top_left), ImageSource.create(R.drawable.imgly_frame_dia_left), Stretch, ImageSource.create(R.drawable.imgly_frame_dia_bottom_left)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_dia_top_right), ImageSource.create(R.drawable.imgly_frame_dia_right), Stretch, ImageSource.create(R.drawable.imgly_frame_dia_bottom_right)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_dia_bottom), Repeat)
                ),
                0.075f));

        frameAssetConfig.add(new FrameAsset("imgly_frame_art_decor", new CustomPatchFrameAsset(
                VerticalInside,
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_art_decor_top), Stretch),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_art_decor_top_left), ImageSource.create(R.drawable.imgly_frame_art_decor_left), Stretch, ImageSource.create(R.drawable.imgly_frame_art_decor_bottom_left)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_art_decor_top_right), ImageSource.create(R.drawable.imgly_frame_art_decor_right), Stretch, ImageSource.create(R.drawable.imgly_frame_art_decor_bottom_right)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_art_decor_bottom), Stretch)
        ), 0.1f));

        // Same structure as imgly_frame_art_decor: VerticalInside and Stretch on all four edges,
        // with only the drawable names changed. Its 0.10f equals the 0.1f used above.
        frameAssetConfig.add(new FrameAsset("imgly_frame_black_passepartout", new CustomPatchFrameAsset(
                VerticalInside,
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_black_passepartout_top), Stretch),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_black_passepartout_top_left), ImageSource.create(R.drawable.imgly_frame_black_passepartout_left), Stretch, ImageSource.create(R.drawable.imgly_frame_black_passepartout_bottom_left)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_black_passepartout_top_right), ImageSource.create(R.drawable.imgly_frame_black_passepartout_right), Stretch, ImageSource.create(R.drawable.imgly_frame_black_passepartout_bottom_right)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_black_passepartout_bottom), Stretch)
        ), 0.10f));


        // Mirrors the black passepartout entry using the wood drawables. Each ImageSource.create
        // call wraps a resource id from the imported frame.basic R class, so a missing drawable
        // fails at compile time rather than at load.
        frameAssetConfig.add(new FrameAsset("imgly_frame_wood_passepartout", new CustomPatchFrameAsset(
                VerticalInside,
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_wood_passepartout_top), Stretch),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_wood_passepartout_top_left), ImageSource.create(R.drawable.imgly_frame_wood_passepartout_left), Stretch, ImageSource.create(R.drawable.imgly_frame_wood_passepartout_bottom_left)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_wood_passepartout_top_right), ImageSource.create(R.drawable.imgly_frame_wood_passepartout_right), Stretch, ImageSource.create(R.drawable.imgly_frame_wood_passepartout_bottom_right)),
                new FrameImageGroup(ImageSource.create(R.drawable.imgly_frame_wood_passepartout_bottom), Stretch)
        ), 0.10f));
    }


}
