/*
 * Holds the configurable option list for the sprite duration panel's quick option bar, as a
 * parcelable settings object. The single list property defaults to three groups: an empty one, a
 * play/pause toggle, and undo and redo history options. SpriteDurationToolPanel reads this list
 * through createQuickOptionList and matches clicks against the same option ids. Parcelling goes
 * through the ImglySettings parent constructor and the CREATOR below.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_PLAY_PAUSE
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_REDO
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_UNDO

/**
 * Passing null builds a fresh instance, while a parcel is handed to the ImglySettings constructor,
 * as CREATOR does. The list property below is registered through value() with a PRIMITIVE revert
 * strategy and marked as a change marker. Its first group is empty, so only the second and third
 * groups contribute options.
 */
class UiConfigSpriteDuration(parcel: Parcel? = null) : ImglySettings(parcel) {

    /*
     * The main Dock button list
     */
    val quickOptionListTrimView: DataSourceArrayList<OptionItem> by value(
            DataSourceArrayList<OptionItem>().also { list ->
                SpaceItem.fillListSpacedByGroups(list = list, groups = listOf(
                        /* Group 1 */emptyList(),
                        /* Group 2 */listOf(
                        ToggleOption(
                                OPTION_PLAY_PAUSE,
                                R.string.pesdk_editor_title_name,
                                ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                        )
                ),
                        /* Group 3 */listOf(
                        HistoryOption(
                                OPTION_UNDO,
                                R.drawable.imgly_icon_undo,
                                false
                        ),
                        HistoryOption(
                                OPTION_REDO,
                                R.drawable.imgly_icon_redo,
                                false
                        )
                )
                ))
            },
            revertStrategy = RevertStrategy.PRIMITIVE,
            isChangeMarker = true
    )

    /**
     * Always false, whatever the list holds, so this config never reports non-default values.
     */
    override fun hasNonDefaults() = false
    /**
     * Likewise always false, so edits to the option list are never reported as changes by this
     * class.
     */
    override fun hasChanges() = false


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSpriteDuration> = object : Parcelable.Creator<UiConfigSpriteDuration> {
            override fun createFromParcel(source: Parcel): UiConfigSpriteDuration {
                return UiConfigSpriteDuration(source)
            }

            override fun newArray(size: Int): Array<UiConfigSpriteDuration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
