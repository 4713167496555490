// Stand-in for the editor SDK's missing generated module set-up (ly.img.internal.sdk_init
// InitBackendTextDesign, run by SDK_INIT): the text design module registers its designs (the
// present layouts of backend.text_design.layout) as assets.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.text_design.layout.*;

abstract class InitBackendTextDesign {
    static void init(SettingsHolderInterface settings) {
        settings.getSettingsModel(AssetConfig.class).addAsset(
                new TextDesignBlocks(),
                new TextDesignBlocksCondensed(),
                new TextDesignBlocksLight(),
                new TextDesignCelebrate(),
                new TextDesignCelebrateSimple(),
                new TextDesignEqualWidth(),
                new TextDesignEqualWidthFat(),
                new TextDesignMasked(),
                new TextDesignMaskedBadge(),
                new TextDesignMaskedSpeechBubble(),
                new TextDesignMaskedSpeechBubbleComic(),
                new TextDesignMultiline(),
                new TextDesignParticles(),
                new TextDesignRotated(),
                new TextDesignSunshine(),
                new TextDesignWatercolor()
        );
    }
}
