// Stand-in for the editor SDK's missing part (soundstripe.panels.items.SoundstripeAudioCategoryItem): the
// audio tool's category of the Soundstripe music service. The service can't be had here: the category
// holds no tracks.
package ly.img.android.pesdk.soundstripe.panels.items

import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem

open class SoundstripeAudioCategoryItem : AudioTrackCategoryItem("imgly_audio_category_soundstripe", "Soundstripe", emptyList())
