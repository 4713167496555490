/*
 * Holds the brush tool's UI settings: a colour palette, an optional default colour, hardness and
 * size bounds, and the item lists for the quick-option bar and the option bar. Each setting is a
 * property delegated to ValueImp with its initial value, value class and RevertStrategy.PRIMITIVE.
 * The Parcel constructor hands its source to ImglySettings, and CREATOR uses that constructor to
 * rebuild an instance. The setters return this, so calls can be chained. The default colour is
 * worked out lazily from the palette the first time it is read, then stored.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.BrushColorOption
import ly.img.android.pesdk.ui.panels.item.BrushOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This class holds the definition of the Brush tool.
 */
open class UiConfigBrush : ImglySettings {
    /**
     * Passes a null Parcel, so the settings keep the initial values given in their delegates.
     */
    constructor() : this(null)
    constructor(source: Parcel?) : super(source)

    /**
     * The palette lists the pipette entry first, followed by fixed ARGB colours;
     * getDefaultBrushColor skips the pipette, so the palette's order decides which colour is the
     * default.
     */
    private var colorList: DataSourceArrayList<ColorItem> by ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(0xFFFFFFFF.toInt())))
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(0xFF7D7D7D.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(0xFF000000.toInt())))
            add(ColorItem(R.string.pesdk_common_title_lightBlueColor, ColorAsset(0xFF66ccff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(0xFF6686ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_purpleColor, ColorAsset(0xFF8666ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orchidColor, ColorAsset(0xFFBD67E3.toInt())))
            add(ColorItem(R.string.pesdk_common_title_pinkColor, ColorAsset(0xFFFF65CB.toInt())))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xFFE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(0xFFF28855.toInt())))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(0xFFFECC66.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * Null until it is set directly or filled in by getDefaultBrushColor; it is nullable so that
     * "not chosen yet" can be told apart from any real colour.
     */
    private var defaultBrushColor: Int? by ValueImp(
        null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * The hardness bounds default to the range 0.01 to 1; nothing here checks that the minimum
     * stays below the maximum.
     */
    var maximumHardness: Float by ValueImp(
        1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    var minimumHardness: Float by ValueImp(
        0.01f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * The default maximum is 1f / 8f, which is 0.125, with a minimum of 0.
     */
    var maximumSize: Float by ValueImp(
        1f / 8f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    var minimumSize: Float by ValueImp(
        0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Each button carries a numeric id as its first argument; space items take up room between the
     * buttons in list order.
     */
    val quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(QuickOptionItem(
                7,
                ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_delete,
                ImageSource.create(R.drawable.imgly_icon_delete)
            ))
            add(SpaceItem(48))
            add(SpaceFillItem(1))
            add(ToggleOption(6,
                ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_bringToFront,
                ImageSource.create(R.drawable.imgly_icon_to_front)
            ))
            add(SpaceFillItem(1))
            add(HistoryOption(3, R.drawable.imgly_icon_undo, false))
            add(HistoryOption(2, R.drawable.imgly_icon_redo, false))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * The colour option comes first, followed by the size and hardness options, each with its own
     * numeric id.
     */
    val optionList: DataSourceArrayList<BrushOption> by ValueImp(
        DataSourceArrayList<BrushOption>().apply {
            add(BrushColorOption(4, 0))
            add(BrushOption(
                1,
                ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_size,
                ImageSource.create(R.drawable.imgly_icon_option_align_resize)
            ))
            add(BrushOption(
                5,
                ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_hardness,
                ImageSource.create(ly.img.android.pesdk.ui.brush.R.drawable.imgly_icon_option_hardness)
            ))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Always returns false, whatever values have been set, so these settings never count as
     * changed.
     */
    override fun hasChanges(): Boolean = false

    /**
     * Get the brush colorList
     *
     * @return the colorList
     * @see [setBrushColorList]
     */
    fun getBrushColorList(): ArrayList<ColorItem> {
        // Returns the same list the delegate holds.
        return colorList
    }

    /**
     * Replaces the Brush colors with the given ones.
     *
     * @param brushColorList the colors to set
     * @return the working instance
     */
    fun setBrushColorList(vararg brushColorList: ColorItem): UiConfigBrush {
        // Spreads the varargs into a List and makes the same set call as the List overload.
        colorList.set(listOf(*brushColorList))
        return this
    }

    /**
     * Replaces the Brush colors with the given ones.
     *
     * @param brushColorList the colors to set
     * @return the working instance
     */
    fun setBrushColorList(brushColorList: List<ColorItem>): UiConfigBrush {
        // This does not reset a default colour that is already stored, so an earlier default stays
        // in effect after the palette is replaced.
        colorList.set(brushColorList)
        return this
    }

    /**
     * Overrides the default color of the brush.
     *
     * @return the working instance
     * @see [getDefaultBrushColor]
     */
    fun setDefaultBrushColor(defaultBrushColor: Int): UiConfigBrush {
        this.defaultBrushColor = defaultBrushColor
        return this
    }

    /**
     * Get the default brush color, if no [defaultBrushColor] is set the first non-pipette color from [colorList] will be used and stored.
     *
     * @return the default Color of the brush, or white if the color list has no usable color
     */
    fun getDefaultBrushColor(): Int {
        // Once a value is stored, later calls return it directly and never read the palette again.
        return defaultBrushColor ?: run {
            // An empty palette throws rather than falling back, so the caller must provide at
            // least one item or set a default first.
            if (colorList.size <= 0) {
                throw RuntimeException("The UiConfigBrush.colorList is empty, please provide at minimum one item or set UiConfigBrush.setDefaultBrushColor(String id)")
            }

            // With the default palette, the pipette entry is skipped and the second entry's colour
            // is picked.
            val colorAsset = colorList.firstOrNull { it !is ColorPipetteItem }?.data

            // The colour is stored only when one is found. If every entry is a ColorPipetteItem,
            // -1 is returned, nothing is stored, and the next call scans the palette again.
            colorAsset?.color?.also { defaultBrushColor = it } ?: -1
        }
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    companion object {

        /**
         * The Creator that generates an instance of this class
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigBrush> = object : Parcelable.Creator<UiConfigBrush> {
            override fun createFromParcel(source: Parcel): UiConfigBrush {
                return UiConfigBrush(source)
            }

            // Returns an array filled with nulls, which the Parcel framework fills in afterwards.
            override fun newArray(size: Int): Array<UiConfigBrush?> {
                return arrayOfNulls(size)
            }
        }
    }
}
