/*
 * Holds the text tool's UI settings: the option bar and quick option entries, the font list, the
 * text and background color palettes, and the defaults for font, colors and alignment. Each
 * setting is a delegated ValueImp property of ImglySettings, and an instance is built from an
 * optional Parcel or recreated through CREATOR. A callback attached to fontList rebuilds
 * fontPreviewList from scratch on every list change, so both lists stay in the same order. The
 * default font and colors resolve lazily: a value from a setter wins; otherwise the first read
 * derives one from its list and stores it, so later list edits no longer move it.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text.R
import ly.img.android.pesdk.ui.R as UiR
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * The configuration class holds the available fonts, colors and other configuration stuff of the text tools.
 */
class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Runs after the base setup so that product is available. removeAll deletes every entry with
     * the matching id, so duplicates of that id are removed as well.
     */
    override fun onCreate() {
        super.onCreate()
        if (product != IMGLYProduct.VESDK) {
            // Drop the options that are only available in VESDK
            optionList.removeAll { it.id == 13 }
        }
    }

    var optionList: DataSourceArrayList<OptionItem> by ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // The entry with id 13 stays in this default list only when onCreate finds the
                // product is VESDK.
                add(TextStickerOption(13))
                add(TextStickerOption(2))
                add(TextStickerColorOption(3, 0))
                add(TextStickerColorOption(4, 0))
                add(TextStickerAlignOption(5, Paint.Align.CENTER))
            },
            DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null
    )

    var quickOptionsList: DataSourceArrayList<OptionItem> by
    ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                add(TextStickerQuickOption(0))
                add(TextStickerQuickOption(9))
                // A SpaceFillItem sits on each side of the toggle entry, so the toggle lies
                // between the two quick options and the undo/redo pair.
                add(SpaceFillItem(1))
                add(ToggleOption(8, R.string.pesdk_text_button_bringToFront, UiR.drawable.imgly_icon_to_front))
                add(SpaceFillItem(1))
                add(HistoryOption(11, UiR.drawable.imgly_icon_undo, false))
                add(HistoryOption(12, UiR.drawable.imgly_icon_redo, false))
            },
            DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null
    )

    /**
     * The callback is attached to this initial instance only; it keeps fontPreviewList equal to
     * the FontItem entries of this list.
     */
    var fontList: DataSourceIdItemList<FontItem> by ValueImp(DataSourceIdItemList<FontItem>().apply {
        addCallback(object : DataSourceArrayList.Callback {
            // Every change notification clears fontPreviewList and rebuilds it from the whole data
            // list, not just the changed index. Example: adding C to [A, B] yields previews [A, B,
            // C], not [C] appended to stale entries.
            override fun listItemAdded(data: List<*>, index: Int) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            override fun listItemRemoved(data: List<*>, index: Int) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            // Nothing is done before a removal, because the rebuild in the matching removal
            // callback already sees the list without the removed item.
            override fun beforeListItemRemoved(data: List<*>, index: Int) {}

            override fun listInvalid(data: List<*>) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            override fun listItemChanged(data: List<*>, index: Int) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            override fun listItemsAdded(data: List<*>, index: Int, count: Int) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            override fun listItemsRemoved(data: List<*>, index: Int, count: Int) {
                fontPreviewList.clear()
                convertToFontPreviewItemList(data, fontPreviewList)
            }

            override fun beforeListItemsRemoved(data: List<*>, index: Int, count: Int) {}
        })
    }, DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)
        /**
         * The setter is private, so the instance that carries the preview callback is never
         * swapped out; the setFontList overloads change its contents instead.
         */
        private set

    /**
     * Starts empty and is filled only by the fontList callback; the private setter keeps it tied
     * to that one instance.
     */
    var fontPreviewList: DataSourceIdItemList<FontPreviewItem> by ValueImp(DataSourceIdItemList<FontPreviewItem>(),
            DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)
        private set

    /**
     * The pipette entry comes first, and defaultTextColor skips it when deriving a default.
     */
    var textColorList: DataSourceArrayList<ColorItem> by
    ValueImp(
            DataSourceArrayList<ColorItem>().apply {
                add(ColorPipetteItem(UiR.string.pesdk_common_title_pipettableColor))
                add(ColorItem(UiR.string.pesdk_common_title_whiteColor, ColorAsset(-0x1)))
                add(ColorItem(UiR.string.pesdk_common_title_grayColor, ColorAsset(-0x828283)))
                add(ColorItem(UiR.string.pesdk_common_title_blackColor, ColorAsset(-0x1000000)))
                add(ColorItem(UiR.string.pesdk_common_title_lightBlueColor, ColorAsset(-0x993301)))
                add(ColorItem(UiR.string.pesdk_common_title_blueColor, ColorAsset(-0x997901)))
                add(ColorItem(UiR.string.pesdk_common_title_purpleColor, ColorAsset(-0x799901)))
                add(ColorItem(UiR.string.pesdk_common_title_orchidColor, ColorAsset(-0x42981d)))
                add(ColorItem(UiR.string.pesdk_common_title_pinkColor, ColorAsset(-0x9a35)))
                add(ColorItem(UiR.string.pesdk_common_title_redColor, ColorAsset(-0x18afb0)))
                add(ColorItem(UiR.string.pesdk_common_title_orangeColor, ColorAsset(-0xd77ab)))
                add(ColorItem(UiR.string.pesdk_common_title_goldColor, ColorAsset(-0x1339a)))
                add(ColorItem(UiR.string.pesdk_common_title_yellowColor, ColorAsset(-0x89d)))
                add(ColorItem(UiR.string.pesdk_common_title_oliveColor, ColorAsset(-0x34009b)))
                add(ColorItem(UiR.string.pesdk_common_title_greenColor, ColorAsset(-0x63106a)))
                add(ColorItem(UiR.string.pesdk_common_title_aquamarinColor, ColorAsset(-0xab0016)))
            },
            DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null
    )
        private set

    /**
     * Because the pipette is skipped, the transparent entry with ColorAsset(0x0) is the first
     * candidate, so defaultTextBackgroundColor resolves to 0 unless another value is set first.
     */
    var textBackgroundColorList: DataSourceArrayList<ColorItem> by
    ValueImp(
            DataSourceArrayList<ColorItem>().apply {
                add(ColorPipetteItem(UiR.string.pesdk_common_title_pipettableColor))
                add(ColorItem(UiR.string.pesdk_common_title_transparentColor, ColorAsset(0x0)))
                add(ColorItem(UiR.string.pesdk_common_title_whiteColor, ColorAsset(-0x1)))
                add(ColorItem(UiR.string.pesdk_common_title_grayColor, ColorAsset(-0x828283)))
                add(ColorItem(UiR.string.pesdk_common_title_blackColor, ColorAsset(-0x1000000)))
                add(ColorItem(UiR.string.pesdk_common_title_lightBlueColor, ColorAsset(-0x993301)))
                add(ColorItem(UiR.string.pesdk_common_title_blueColor, ColorAsset(-0x997901)))
                add(ColorItem(UiR.string.pesdk_common_title_purpleColor, ColorAsset(-0x799901)))
                add(ColorItem(UiR.string.pesdk_common_title_orchidColor, ColorAsset(-0x42981d)))
                add(ColorItem(UiR.string.pesdk_common_title_pinkColor, ColorAsset(-0x9a35)))
                add(ColorItem(UiR.string.pesdk_common_title_redColor, ColorAsset(-0x18afb0)))
                add(ColorItem(UiR.string.pesdk_common_title_orangeColor, ColorAsset(-0xd77ab)))
                add(ColorItem(UiR.string.pesdk_common_title_goldColor, ColorAsset(-0x1339a)))
                add(ColorItem(UiR.string.pesdk_common_title_yellowColor, ColorAsset(-0x89d)))
                add(ColorItem(UiR.string.pesdk_common_title_oliveColor, ColorAsset(-0x34009b)))
                add(ColorItem(UiR.string.pesdk_common_title_greenColor, ColorAsset(-0x63106a)))
                add(ColorItem(UiR.string.pesdk_common_title_aquamarinColor, ColorAsset(-0xab0016)))
            },
            DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null
    )
        private set

    /**
     * Null means no color has been chosen yet; the public getters fill this field on first read.
     */
    private var defaultTextColorRaw: Int? by ValueImp<Int?>(null, Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)
    private var defaultTextBackgroundColorRaw: Int? by ValueImp<Int?>(null, Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)
    /**
     * Null until setDefaultFontId is called or defaultFontId derives the first font's id.
     */
    private var defaultFontIdValue: String? by ValueImp<String?>(null, String::class.java,
            RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)
    /**
     * Unlike the other defaults, this one is never null; it starts as CENTER.
     */
    private var defaultTextAlignmentValue: Paint.Align by ValueImp(Paint.Align.CENTER, Paint.Align::class.java,
            RevertStrategy.PRIMITIVE, true, emptyArray(), null, null, null, null, null)


    /**
     * Replaces the whole content of the existing fontList in one set call, and returns this for
     * chaining.
     */
    fun setFontList(fontList: List<FontItem>): UiConfigText {
        this.fontList.set(fontList)
        return this
    }

    /**
     * Clears first, then appends each given list in order. Example: lists [A] and [B, C] give
     * fontList [A, B, C]. Each clear and addAll goes through the same list instance, so
     * fontPreviewList follows it.
     */
    fun setFontList(vararg fontLists: List<FontItem>): UiConfigText {
        fontList.clear()
        for (list in fontLists) {
            fontList.addAll(list)
        }
        return this
    }

    /**
     * Appends to the given list without clearing it; callers clear it first. Entries that are not
     * FontItem are skipped, and each preview reuses the font's id and name.
     */
    private fun convertToFontPreviewItemList(data: List<*>, fontPreviewList: DataSourceIdItemList<FontPreviewItem>): DataSourceIdItemList<FontPreviewItem> {
        for (item in data) {
            if (item !is FontItem) continue
            fontPreviewList.add(FontPreviewItem(item.id, item.name))
        }

        return fontPreviewList
    }


    /**
     * The varargs are packed into a list, so the order of the arguments becomes the font order.
     */
    fun setFontList(vararg fontList: FontItem): UiConfigText {
        this.fontList.set(listOf(*fontList))
        return this
    }

    /**
     * Swaps the palette contents only; a default background color already derived or set is kept.
     */
    fun setTextBackgroundColorList(textBackgroundColorList: List<ColorItem>): UiConfigText {
        this.textBackgroundColorList.set(textBackgroundColorList)
        return this
    }

    fun setTextBackgroundColorList(vararg textBackgroundColorList: ColorItem): UiConfigText {
        this.textBackgroundColorList.set(listOf(*textBackgroundColorList))
        return this
    }

    /**
     * Swaps the palette contents only; a default text color already derived or set is kept.
     */
    fun setTextColorList(textColorList: List<ColorItem>): UiConfigText {
        this.textColorList.set(textColorList)
        return this
    }

    fun setTextColorList(vararg textColorList: ColorItem): UiConfigText {
        this.textColorList.set(listOf(*textColorList))
        return this
    }

    /** @return The fontId of the default font. At minimum the default font should be the first font of [UiConfigText.getFontList]*/
    val defaultFontId: String
        get() {
            // The first font's id is stored here, so later font list changes do not change the
            // default. Example: fontList [A, B] gives "A", even if A is removed afterwards.
            if (defaultFontIdValue == null) {
                defaultFontIdValue = fontList.firstOrNull()?.id
                if (defaultFontIdValue == null) {
                    throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item or set UiConfigText.setDefaultFont(String id)")
                }
            }
            return defaultFontIdValue!!
        }

    /** Set with this option a default font inside the selected font list.*/
    fun setDefaultFontId(defaultFont: String): UiConfigText {
        this.defaultFontIdValue = defaultFont
        return this
    }

    /** Set with this option a standard color that should be used, if not text color is set.*/
    fun setDefaultTextColor(color: Int): UiConfigText {
        this.defaultTextColorRaw = color
        return this
    }

    /** @return The color of the default text color. At minimum the default text color should be the first non-pipette color of [UiConfigText.getTextColorList]*/
    val defaultTextColor: Int
        get() {
            // This also returns a value cached by an earlier derivation, not only one from
            // setDefaultTextColor.
            if (defaultTextColorRaw != null) return defaultTextColorRaw!!

            if (textColorList.size > 0) {
                // First non-pipette item, or the last item if all of them are pipettes
                var item: ColorItem? = null
                // Trace: [pipette, white, gray] sets item to the pipette, continues, then sets it
                // to white and breaks, so white's color is used. If every entry is a pipette, the
                // last one is used.
                for (colorItem in textColorList) {
                    item = colorItem
                    if (colorItem !is ColorPipetteItem) break
                }
                // item is non-null here because size > 0 means the loop assigned it at least once.
                defaultTextColorRaw = item!!.data.color
                return defaultTextColorRaw!!
            }

            // Reached only when no color was set and the palette is empty.
            throw RuntimeException("The UiConfigText.textColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
        }

    /** Set with this option a standard color that should be used, if not text background color is set.*/
    fun setDefaultTextBackgroundColor(color: Int): UiConfigText {
        this.defaultTextBackgroundColorRaw = color
        return this
    }

    /** Set with this option a standard text alignment, if not text alignment is set*/
    fun setDefaultTextAlignment(defaultAlignment: Paint.Align): UiConfigText {
        defaultTextAlignmentValue = defaultAlignment
        return this
    }

    /** @return The color of the default text background color. At minimum the default text background color should be the first non-pipette color of [UiConfigText.getTextBackgroundColorList]*/
    val defaultTextBackgroundColor: Int
        get() {
            // Returns a value from setDefaultTextBackgroundColor or from an earlier read of this
            // getter.
            if (defaultTextBackgroundColorRaw != null) return defaultTextBackgroundColorRaw!!

            if (textBackgroundColorList.size > 0) {
                // First non-pipette item, or the last item if all of them are pipettes
                var item: ColorItem? = null
                // The same selection rule as defaultTextColor: the first entry that is not a
                // ColorPipetteItem, otherwise the last entry.
                for (colorItem in textBackgroundColorList) {
                    item = colorItem
                    if (colorItem !is ColorPipetteItem) break
                }
                // The derived background color is stored in defaultTextBackgroundColorRaw, which is
                // the same field setDefaultTextBackgroundColor writes to.
                defaultTextBackgroundColorRaw = item!!.data.color
                return defaultTextBackgroundColorRaw!!
            }
            throw RuntimeException("The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
        }

    /**
     * Read-only view of the stored alignment, CENTER unless setDefaultTextAlignment was called.
     */
    val defaultTextAlignment get() = defaultTextAlignmentValue

    /**
     * Always reports false, whatever the lists and defaults currently hold.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }


    /**
     * Widens visibility to public and delegates copying to ImglySettings.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigText> = object : Parcelable.Creator<UiConfigText> {

            // The parcel goes to the constructor, which hands it on to ImglySettings.
            override fun createFromParcel(source: Parcel): UiConfigText {
                return UiConfigText(source)
            }

            // Returns an array of the requested size, filled with null.
            override fun newArray(size: Int): Array<UiConfigText?> = arrayOfNulls(size)
        }
    }
}
